/*
 * Keeps a crop rectangle inside the padded content area of an image view and draws it as a stroked
 * outline. setScale grows or shrinks the rectangle on all sides and translate moves it; both go
 * through checkBounds. checkBounds clamps the float corners and copies them into the integer Rect
 * that onDraw paints and getCroppingRect returns. While locked, both calls do nothing. A
 * three-slot array records touch points that callers add and remove by pointer id.
 */
package com.galrivia.emojidommaker.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galrivia.emojidommaker.R;
import com.galrivia.emojidommaker.commons.TouchPoint;

public class CroppingImageView extends ImageView {

	private int mPivotY;
	private int mPivotX;
	private int mBottom;
	private int mRight;
	private int mHeight;
	private int mWidth;
	private int mTop;
	private int mLeft;
	/**
	 * The corners exist only after the first size change, so setScale and translate need a
	 * laid-out view.
	 */
	private PointF mBotRight;
	private PointF mTopLeft;

	private Paint mPaint;
	private Rect mCroppingBorder;
	private boolean mIsActive;
	private boolean mIsLocked;

	/** touch points currently in contact with the view */
	private TouchPoint[] mPtsOfContact = new TouchPoint[3];
	
	static final float MIN_SCALE_VAL = 0.5f;
	static final int STROKE_WIDTH = 6;

	public CroppingImageView(Context context) {
		super(context);
		init();
	}

	public CroppingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CroppingImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		initCoordinates();
		mPaint = new Paint();
		mPaint.setColor(getResources().getColor(R.color.selected_tool_border));
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(STROKE_WIDTH);
		mPtsOfContact[0] = null;
		mPtsOfContact[1] = null;
		mCroppingBorder = new Rect();
		mIsActive = false;
		mIsLocked = false;
	}

	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		mHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// This must follow the width and height update: init ran with both at zero, so the right
		// and bottom edges only become real here.
		initCoordinates();
		mPivotX = mLeft + mWidth / 2;
		mPivotY = mTop + mHeight / 2;
		// The box starts as the full content area inset by 3 px, half the stroke width.
		mTopLeft = new PointF(mLeft + 3, mTop + 3);
		mBotRight = new PointF(mRight - 3, mBottom - 3);
		
		checkBounds(false);
		
		super.onSizeChanged(w, h, oldw, oldh);
	}

	public boolean getIsActive() { return mIsActive; }
	public void setIsActive(boolean isActive) {
		this.mIsActive = isActive;
	}

	public boolean getIsLocked() {
		return mIsLocked;
	}

	public void setIsLocked(boolean isLocked) {
		this.mIsLocked = isLocked;
	}

	private void initCoordinates(){
		mLeft = getPaddingLeft();
		mTop = getPaddingTop();
		mRight = mLeft + mWidth;
		mBottom = mTop + mHeight;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		canvas.drawRect(mCroppingBorder, mPaint);
	}

	/**
	 * A positive delta grows the box by that many pixels on each side and a negative one shrinks
	 * it; checkBounds then clips it and enforces the minimum size.
	 */
	public void setScale(int deltaSize) {
		if (!mIsLocked) {
			mTopLeft.x -= deltaSize;
			mTopLeft.y -= deltaSize;
			mBotRight.x += deltaSize;
			mBotRight.y += deltaSize;
			checkBounds(false);
		}
	}

	public void translate(int deltaX, int deltaY) {
		if (!mIsLocked) {
			mTopLeft.x += deltaX;
			mTopLeft.y += deltaY;
			mBotRight.x += deltaX;
			mBotRight.y += deltaY;
			// Moving mode shifts the box back instead of clipping it, so a drag keeps the box's
			// size.
			checkBounds(true);
		}
	}

	/**
	 * Keeps the cropping border inside the view; when moving it is shifted back,
	 * otherwise it is clipped and kept at a minimum size around the pivot.
	 */
	private void checkBounds(boolean movingCropBorder) {
		// With mLeft 0 and corners at x -10 and 90, moving gives 0 and 100, while resizing clips
		// to 0 and 90.
		if (mLeft > mTopLeft.x) {
			if (movingCropBorder) mBotRight.x += mLeft - mTopLeft.x;
			mTopLeft.x = mLeft;
		}
		if (mTop > mTopLeft.y) {
			if (movingCropBorder) mBotRight.y += mTop - mTopLeft.y;
			mTopLeft.y = mTop;
		}
		if (mRight < mBotRight.x) {
			if (movingCropBorder) mTopLeft.x -= mBotRight.x - mRight;
			mBotRight.x = mRight;
		}
		if (mBottom < mBotRight.y) {
			if (movingCropBorder) mTopLeft.y -= mBotRight.y - mBottom;
			mBotRight.y = mBottom;
		}
		if (!movingCropBorder) {
			// The minimum box is centred on the view's middle, not on the current box. With a 400
			// px content width and no padding, minSize is 40, and a left edge beyond 160 snaps the
			// box to x 160 to 240.
			int minSize = mWidth / 10;
			if (mTopLeft.x > mPivotX - minSize) {
				mBotRight.x = mPivotX + minSize;
				mTopLeft.x = mPivotX - minSize;
			}
			if (mTopLeft.y > mPivotY - minSize) {
				mBotRight.y = mPivotY - minSize;
				mTopLeft.y = mPivotY - minSize;
			}
			if (mBotRight.x < mPivotX + minSize) {
				mTopLeft.x = mPivotX - minSize;
				mBotRight.x = mPivotX + minSize;
			}
			if (mBotRight.y < mPivotY + minSize) {
				mTopLeft.y = mPivotY - minSize;
				mBotRight.y = mPivotY + minSize;
			}	
		}
		mCroppingBorder.set((int) mTopLeft.x, (int) mTopLeft.y, (int) mBotRight.x, (int) mBotRight.y);
		invalidate();
	}

	/**
	 * Returns the live Rect, which later moves and resizes overwrite.
	 */
	public Rect getCroppingRect() {
		return mCroppingBorder;
	}

	/**
	 * Fills the first empty slot; when all three slots are taken, the point is dropped silently.
	 */
	public void addTouchPoint(TouchPoint touchPoint) {
		// Find the instance not initialized 
		for (int i = 0; i < mPtsOfContact.length; i++) {
			if (mPtsOfContact[i] == null) {
				 mPtsOfContact[i] = touchPoint;
				 break;
			}
		}	
	}
	
	public void removeTouchPoint(int id) {
		// find the instance and remove it by initializing
		for (int i = 0; i < mPtsOfContact.length; i++) {
			if (mPtsOfContact[i] != null && mPtsOfContact[i].mPointerId == id) {
				mPtsOfContact[i] = null;
				break;
			}
		}	
	}
	
	public int getCountPointsOfContact() {
		// count points of contact 
		int count = 0;
		for (int i = 0; i < mPtsOfContact.length; i++) {
			if (mPtsOfContact[i] != null) count++;
		}
		return count;
	}

	/**
	 * Returns the array itself, with empty slots as null.
	 */
	public TouchPoint[]  getPointsOfContact() {
		return mPtsOfContact;
	}
}
