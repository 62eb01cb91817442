/*
 * Draws a category tab as a radio button: a background fill, a centred icon, and an edge line that
 * shows the selected colour only while checked. The constructor sets the line thickness and loads
 * the icon. onSizeChanged shrinks that icon to fit beside the line, and onDraw reads the fields
 * both steps set. Orientation is read once at construction and chooses the fit axis and the edge
 * the line runs along.
 */
package com.galrivia.emojidommaker.controls;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.RadioButton;

import com.galrivia.emojidommaker.R;

/**
 * Custom radio button for the category selection
 * Draws an icon and a line whose color marks its selected state
 */
public class CategoryRadioButton extends RadioButton {

	private float mLineWidth;
	private Paint mLinePaint;
	private Bitmap mImageBitmap;
	private int mBitmapWidth;
	private int mBitmapHeight;
	private int mWidth;
	private int mHeight;
	/** 1: portrait, 2: landscape */
	private int mOrientation;

	public CategoryRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public CategoryRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	/**
	 * Density and screen-size buckets are tested in order and the first match wins; a high-density
	 * normal-size screen falls through to 15 px, which landscape raises to 22.5 px.
	 */
	private void init(Context context, AttributeSet attrs) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		Configuration config = getResources().getConfiguration();
		mOrientation = config.orientation;
		int screenSize = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		if (metrics.densityDpi < DisplayMetrics.DENSITY_MEDIUM){
			mLineWidth = 5;
		} else if (metrics.densityDpi == DisplayMetrics.DENSITY_TV
				&& screenSize <= Configuration.SCREENLAYOUT_SIZE_LARGE){
			mLineWidth = 30;
		} else if (metrics.densityDpi < DisplayMetrics.DENSITY_HIGH
				&& screenSize <= Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			mLineWidth = 8;
		} else if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
			mLineWidth = 30;
		} else {
			mLineWidth = 15;
		}
		if (mOrientation == Configuration.ORIENTATION_LANDSCAPE) mLineWidth *= 1.5;

		mLinePaint = new Paint();
		mLinePaint.setAntiAlias(true);
		mLinePaint.setStyle(Paint.Style.FILL);
		mLinePaint.setStrokeWidth(mLineWidth);
		mLinePaint.setColor(getResources().getColor(R.color.categories_tab_bg));

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CategoryRadioButton, 0, 0);
		// Only attribute index 0 is read; the drawable must be a BitmapDrawable or the cast fails,
		// and its size is cached for the fit in onSizeChanged.
		mImageBitmap = ((BitmapDrawable) a.getDrawable(0)).getBitmap();
		mBitmapWidth = mImageBitmap.getWidth();
		mBitmapHeight = mImageBitmap.getHeight();
		a.recycle();
	}
	
	/**
	 * Takes whatever size the parent offers and ignores the spec modes, so the button never sizes
	 * itself to its icon.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) { 
		int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int desiredHeight = MeasureSpec.getSize(heightMeasureSpec); 
		setMeasuredDimension(desiredWidth, desiredHeight);
	} 
	
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mWidth = getWidth();
		mHeight = getHeight();

		float scale;
		if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
			// The icon may fill 85% of the height left after the line. For a 100 px bitmap, an 95
			// px view and a 15 px line, 100 / 68 gives a scale of about 1.47.
			scale = mBitmapHeight / ((mHeight - mLineWidth) * 0.85f);
		} else {
			// In landscape the icon width must fit into the width left beside the vertical line.
			scale = mBitmapWidth / (mWidth - mLineWidth);
		}

		// The icon is only ever shrunk; the scaled bitmap replaces the field, so a later size
		// change starts from the already shrunk copy.
		if (scale > 1) {
			mImageBitmap = Bitmap.createScaledBitmap(
					mImageBitmap, (int) (mBitmapWidth / scale), (int) (mBitmapHeight / scale), true);
			mBitmapWidth = mImageBitmap.getWidth();
			mBitmapHeight = mImageBitmap.getHeight();
		}
		
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawColor(getResources().getColor(R.color.categories_tab_bg));

		// An unchecked button draws the line in the background colour, so the line is hidden
		// rather than skipped.
		if (isChecked()) {
			mLinePaint.setColor(getResources().getColor(R.color.selected_tool_border));
		} else {
			mLinePaint.setColor(getResources().getColor(R.color.categories_tab_bg));
		}
		if (null != mImageBitmap) {
			canvas.drawBitmap(mImageBitmap, (mWidth - mBitmapWidth) / 2, (mHeight - mBitmapHeight) / 2, null);
		}
		// Portrait draws along the bottom edge, landscape along the right edge, matching the axis
		// the icon was fitted on.
		if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
			canvas.drawLine(0, mHeight, mWidth, mHeight, mLinePaint);
		} else {
			canvas.drawLine(mWidth, 0, mWidth, mHeight, mLinePaint);
		}
	}
}
