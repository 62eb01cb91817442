package com.galrivia.emojidommaker.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import com.galrivia.emojidommaker.commons.Images;
import com.galrivia.emojidommaker.commons.TouchPoint;

/**
 * View for displaying editable svg/png graphic
 *
 */
public class EditableImageView extends ImageView {

	/**
	 * Lower bound for the scale multiplier; setScale rejects any step that would land at or below
	 * it.
	 */
	static final float MIN_SCALE_VAL = 0.5f;

	/**
	 * Corners of the image rectangle after rotation and scaling about the pivot, in view
	 * coordinates; onDraw rebuilds them and isPointInROI reads them.
	 */
	private PointF mTopLeft;
	private PointF mTopRight;
	private PointF mBotLeft;
	private PointF mBotRight;

	/**
	 * Pivot for rotation and scaling; it is set only in onSizeChanged, so translation does not
	 * move it.
	 */
	private int mPivotX;
	private int mPivotY;
	private int mLeft;
	private int mRight;
	private int mBottom;
	private int mTop;

	private int mWidth;
	private int mHeight;

	private float mRotation;
	/**
	 * The fields ending in 0 hold the state stored by saveState and restored by revertEdits.
	 */
	private float mRotation0; //rotation at the snapback point
	private float mScale0;
	private float mTranslationX0;
	private float mTranslationY0;
	private float mScale = 1f;
	private float mTranslationX = 0f;
	private float mTranslationY = 0f;
	/**
	 * Holds up to three active pointers; a free slot is null. A fourth touch is dropped by
	 * addTouchPoint.
	 */
	private TouchPoint[] mPtsOfContact = new TouchPoint[3];

	private Rect mRectInvalidate; //smallest square that contains ROI. Used to make execution faster
	private Rect mPaintedArea; //usual rectangle
	private Bitmap mBitmap;
	private Picture mPicture;

	private boolean mIsOriginalImage;
	private boolean mIsActive;
	private boolean mIsLocked;
	private Images mImage;
	private String mFillColor;

	/**
	 * Constructor
	 * @param context current context
	 */
	@SuppressLint("NewApi")
	public EditableImageView(Context context) {
		super(context);
		initCoordinates();
		mPtsOfContact[0] = null;
		mPtsOfContact[1] = null;
		mRectInvalidate = new Rect();
		mPaintedArea = new Rect(mLeft, mTop, mRight, mBottom);
		mIsActive = false;
		mIsLocked = false;
		// The software layer is needed for canvas.drawPicture, which hardware-accelerated canvases
		// may not support on some API levels.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// set view to specified size maintaining aspect ratio
		int smallestSize = widthSize > heightSize ? heightSize : widthSize;
		setMeasuredDimension(smallestSize, smallestSize);
	}

	/** {@inheritDoc} */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// adjust the image view widths to maintain aspect ratio
		int size = w > h ? h : w;
		
		// The square is centred in the given area. For example, w=300 and h=200 give size 200,
		// mLeft 50 and mTop 0.
		mLeft = (w - size) / 2;
		mTop = (h - size) / 2;
		mWidth = size;
		mHeight = size;
		// The pivot is the centre of the square; with the numbers above it is (150, 100).
		mPivotX = mLeft + mWidth / 2;
		mPivotY = mTop + mHeight / 2;
		// The parent is given the square size, not the raw w and h.
		super.onSizeChanged(size, size, oldw, oldh);
	}

	/** {@inheritDoc} */
	@Override
	public void setImageDrawable(Drawable drawable) {
		// Only a PictureDrawable is accepted; any other Drawable throws ClassCastException here.
		// The picture is kept so that onDraw can draw it into mPaintedArea.
		mPicture = ((PictureDrawable) drawable).getPicture();

		super.setImageDrawable(drawable);
	}
	
	/** {@inheritDoc} */
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// The bitmap is kept for onDraw, which draws it stretched into mPaintedArea.
		mBitmap = bitmap;
		super.setImageDrawable(new BitmapDrawable(getResources(), mBitmap));
	}
	
	/**
	 * @return is image original
	 */
	public boolean getIsOriginalImage() {
		return mIsOriginalImage;
	}
	
	/**
	 * Set is image original
	 * @param isOriginal
	 */
	public void setIsOriginalImage(boolean isOriginal) {
		mIsOriginalImage = isOriginal;
	}
	
	/**
	 * @return is image active
	 */
	public boolean getIsActive() {
		return mIsActive;
	}

	/**
	 * Sets is active
	 */
	public void setIsActive(boolean active) {
		mIsActive = active;
	}
	
	/**
	 * @return is image locked
	 */
	public boolean getIsLocked() {
		return mIsLocked;
	}
	
	/**
	 * Sets is locked
	 */
	public void setIsLocked(boolean locked) {
		mIsLocked = locked;
	}

	/**
	 * Recomputes the unrotated, unscaled image rectangle, centred in the view and shifted by the
	 * current translation.
	 */
	private void initCoordinates() {
		mLeft = (int) ((getWidth() - mWidth) / 2 + mTranslationX);
		mTop = (int) ((getHeight() - mHeight) / 2 + mTranslationY);
		mRight = mLeft + mWidth;
		mBottom = mTop  + mHeight;
		mPaintedArea = new Rect(mLeft, mTop, mRight, mBottom);
	}
	
    /**
     * Gets center of current ROI
     * @return center
     */
    public Point getCenterImage() {
    	return new Point(mPivotX, mPivotY);
    }

	/** {@inheritDoc} */
	@Override
	protected void onDraw(Canvas canvas) {
		// The rectangle is rebuilt before transformROI so that the corners and hit testing match
		// the current translation.
		initCoordinates();

		transformROI();
		setAreaToInvalidate();

		canvas.save();

		// Scale is applied before rotation about the same pivot, so for drawing it does not matter
		// which comes first. transformROI rotates first and then scales.
		canvas.scale(mScale, mScale, mPivotX, mPivotY);
		canvas.rotate(mRotation, mPivotX, mPivotY);

		// If both a picture and a bitmap are set, both are drawn, with the bitmap on top.
		if (mPicture != null) {
			canvas.drawPicture(mPicture, mPaintedArea);
		}

		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, null, mPaintedArea, null);
		}
		
		canvas.restore();
	}
	
	/**
	 * Rotates and then scales the four corners about the pivot. The winding is TL, TR, BR, BL,
	 * which isPointInROI relies on.
	 */
	private void transformROI() {
		mTopLeft = getRotatedPoint(mLeft, mTop, mPivotX, mPivotY, mRotation);
		mTopRight = getRotatedPoint(mRight, mTop, mPivotX, mPivotY, mRotation);
		mBotLeft = getRotatedPoint(mLeft, mBottom, mPivotX, mPivotY, mRotation);
		mBotRight = getRotatedPoint(mRight, mBottom, mPivotX, mPivotY, mRotation);
		mTopLeft = getScaledPoint(mTopLeft.x, mTopLeft.y, mPivotX, mPivotY, mScale);
		mTopRight = getScaledPoint(mTopRight.x, mTopRight.y, mPivotX, mPivotY, mScale);
		mBotLeft = getScaledPoint(mBotLeft.x, mBotLeft.y, mPivotX, mPivotY, mScale);
		mBotRight = getScaledPoint(mBotRight.x, mBotRight.y, mPivotX, mPivotY, mScale);
	}
	
	/**
	 * size is the length of the transformed left edge. The invalidate rect extends that far on
	 * each side of the transformed rectangle's centre, so it covers any rotation.
	 */
	private void setAreaToInvalidate() {
		int size  = (int) Math.sqrt(((int) Math.pow(mBotLeft.x - mTopLeft.x, 2)) + ((int) Math.pow(mBotLeft.y - mTopLeft.y, 2)));
		int xCenter = (int) ((mTopLeft.x + mBotRight.x) / 2);
		int yCenter = (int) ((mTopLeft.y + mBotRight.y) / 2);
		mRectInvalidate.left = xCenter - size;
		mRectInvalidate.top = yCenter - size;
		mRectInvalidate.bottom = yCenter + size;
		mRectInvalidate.right = xCenter + size;
	}
	
	/**
	 * Scales the point about the pivot: p*s - pivot*(s-1) = pivot + (p - pivot)*s. For example,
	 * with pivot 100, s=2 and p=150, the result is 200.
	 */
	private PointF getScaledPoint(float ptX, float ptY, int pivotX, int pivotY, float scale) {
		PointF result = new PointF();
		float scaleMinusOne = scale - 1f;
		float deltaX = pivotX * scaleMinusOne;
		float deltaY = pivotY * scaleMinusOne;
		result.x = ptX * scale - deltaX;
		result.y = ptY * scale - deltaY;
		
		return result;
	}
	
	/**
	 * The angle is in degrees. Results are truncated to whole pixels. With angle 0 the point is
	 * returned unchanged, without the trig calls.
	 */
	private PointF getRotatedPoint(int ptX, int ptY, int pivotX, int pivotY, float angle) {
		PointF p = new PointF();
		float s = 0;
	 	float c = 0;
	 	if (angle != 0f) {
	 		angle = (float) (angle  * Math.PI / 180);
		 	s= (float) Math.sin(angle);
		 	c= (float) Math.cos(angle);
		 	float tmpX = ptX - pivotX;
		 	float tmpY = ptY - pivotY;
		 	p.x = (int) ((tmpX * c - tmpY * s) + pivotX);
		 	p.y = (int) ((tmpX * s + tmpY * c) + pivotY);
	 	} else {
		 	p.x = ptX;
		 	p.y = ptY;
	 	 }
		  
		return p;
	}

	/**
	 * This is the z component of the cross product (end - start) x (touch - start), computed on
	 * truncated coordinates. Its sign tells which side of the line the touch point lies on, and 0
	 * means it is on the line.
	 */
	private int getPointOrientationAboutLine(PointF ptStart, PointF ptEnd, PointF ptTouch) {
		return ((int) (ptEnd.x) - (int) ptStart.x) * ((int) ptTouch.y - (int) ptStart.y) 
				- ((int) ptTouch.x - (int) ptStart.x) * ((int) ptEnd.y - (int) ptStart.y);
	}
	
	/**
	 * Checks is point belongs to ROI
	 * @param x point coordinate
	 * @param y point coordinate
	 * @return true if yes, false otherwise
	 */
	public boolean isPointInROI(int x, int y) {
		// Before the first onDraw the corner fields are null, and this call throws.
		PointF ptTouch = new PointF(x, y);
		int topOrientation = getPointOrientationAboutLine(mTopLeft, mTopRight, ptTouch);
		int rightOrientation = getPointOrientationAboutLine(mTopRight, mBotRight, ptTouch);
		int bottomOrientation = getPointOrientationAboutLine(mBotRight, mBotLeft, ptTouch);
		int leftOrientation = getPointOrientationAboutLine(mBotLeft, mTopLeft, ptTouch);

		// A point counts as inside when it lies on the same side of all four edges, or on an edge,
		// for the clockwise screen winding TL→TR→BR→BL.
		return topOrientation >= 0 && rightOrientation >= 0 && bottomOrientation >= 0 && leftOrientation >= 0;
	}
	
	/**
	 * Sets current rotation angle in degrees
	 * @param rotation current rotation angle in degrees
	 */
	public void setAngle(float rotation) {
		mRotation = rotation;
		// Only the last computed area is invalidated. That area is based on the previous
		// transform.
		invalidate(mRectInvalidate);
	}
	
	/**
	 * @return current rotation angle in degrees
	 */
	public float getAngle() {
		return mRotation;
	}
	
	/**
	 * Sets current scale multiplier
	 * @param direction as the int
	 * @param scaleVal the scaling step
	 */
	public void setScale(int direction, float scaleVal) {
		if (!mIsLocked) {
			// direction is expected to be +1 or -1. A rejected step still triggers a redraw.
			float scale = mScale + direction  * scaleVal;
			if (scale > MIN_SCALE_VAL) {
				mScale = scale;
			}
			invalidate();
		}
	}

	/**
	 * @return current scale multiplier
	 */
	public float getScale() {
		return mScale;
	}
	
	/**
	 * Translates ROI to dx and dy
	 * @param dx 
	 * @param dy
	 */
	public void translate(int dx, int dy) {
		if (!mIsLocked) {
			mTranslationX += dx;
			mTranslationY += dy;
			invalidate();
		}
	}

	/** {@inheritDoc} */
	@Override
	public float getTranslationX() {
		return mTranslationX;
	}

	/** {@inheritDoc} */
	@Override
	public float getTranslationY() {
		return mTranslationY;
	}

	/**
	 * Redraws ROI
	 */
	public void refresh() {
		invalidate(mRectInvalidate);
	}
	
	/**
	 * Reverts appearance to the hold point
	 */
	public void revertEdits() {
		mRotation = mRotation0;
		mScale = mScale0;
		mTranslationX = mTranslationX0;
		mTranslationY = mTranslationY0;
		invalidate();
	}	
	
	/**
	 * Saves current image state
	 */
	public void saveState() {
		mRotation0 = mRotation;
		mScale0 = mScale;
		mTranslationX0 = mTranslationX;
		mTranslationY0 = mTranslationY;
	}
	
	/**
	 * Adds touch point
	 * @param pt
	 */
	public void addTouchPoint(TouchPoint pt) {
		for (int i = 0; i < mPtsOfContact.length; i++) {
			if (mPtsOfContact[i] == null) {
				mPtsOfContact[i] = pt;
				break;
			}
		}
	} 
	
	/**
	 * Removes touch point
	 * @param pointerId
	 */
	public void removeTouchPoint(int pointerId) {
		for (int i = 0; i < mPtsOfContact.length; i++) {
			if (mPtsOfContact[i] != null && mPtsOfContact[i].mPointerId == pointerId) {
				mPtsOfContact[i] = null;
				break;
			} 
		}
		// Dropping below three pointers always clears the lock.
		if (getCountPointsOfContact() < 3) {
			mIsLocked = false;
		}
	}
	
	/**
	 * Gets control points count
	 * @return points count
	 */
	public int getCountPointsOfContact() {
		int counter = 0;
		for (int i = 0; i < mPtsOfContact.length; i++) {
			if (mPtsOfContact[i] != null) {
				counter++;
			}
		}
		return counter;
	}
	
	/**
	 * @return all stored control points
	 */
	public TouchPoint[] getPointsOfContact() {
		// Returns the internal array itself, with null slots; changes made by the caller affect
		// this view.
		return mPtsOfContact;
	}
	
	/**
	 * @return fill color
	 */
	public String getFillColor() {
		return mFillColor;
	}
	
	/**
	 * Sets fill color
	 * @param color hex string
	 */
	public void setFillColor(String color) {
		mFillColor = color;
	}

	/**
	 * @return image model
	 */
	public Images getImage() {
		return mImage;
	}
	
	/**
	 * Sets image model
	 * @param images
	 */
	public void setImage(Images images) {
		mImage = images;
	}

}
