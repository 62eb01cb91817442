package com.galrivia.imagecropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the picture named by the "image-path" extra under a square frame that is moved by
 * dragging it and resized by dragging its bottom right corner. onSaveClicked writes the framed
 * square back to the same file in the "outputFormat" extra.
 */
public class CropImageActivity extends AppCompatActivity {

    /**
     * Pictures are decoded at most this many pixels on their longer side, so they can be drawn.
     */
    private static final int MAX_SIDE = 2048;

    private String mImagePath;
    private boolean mCrop;
    private Bitmap.CompressFormat mOutputFormat;
    private boolean mScale;
    private boolean mScaleUpIfNeeded;
    private Bitmap mBitmap;
    private CropView mCropView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        mImagePath = extras.getString("image-path");
        // Only the string "true" turns cropping on; a boolean extra does not.
        mCrop = "true".equals(extras.getString("crop"));
        // A missing outputFormat falls back to JPEG.
        mOutputFormat = (Bitmap.CompressFormat) extras.getSerializable("outputFormat");
        if (mOutputFormat == null) {
            mOutputFormat = Bitmap.CompressFormat.JPEG;
        }
        mScale = extras.getBoolean("scale", false);
        mScaleUpIfNeeded = extras.getBoolean("scaleUpIfNeeded", false);

        // The sample size is the power of two that brings the longer side under MAX_SIDE, e.g. 2
        // for a 4000x3000 photo, which is then decoded as 2000x1500.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Decodes only the size; an unreadable file leaves outWidth and outHeight at -1, so the
        // loop does not run and the second decode returns null.
        BitmapFactory.decodeFile(mImagePath, options);
        options.inSampleSize = 1;
        // Integer division: a 4096-wide picture gives 4096 / 2 = 2048, not above MAX_SIDE, so it
        // stops at 2.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        mBitmap = BitmapFactory.decodeFile(mImagePath, options);
        // Finishing without setResult leaves the caller with RESULT_CANCELED.
        if (mBitmap == null) {
            Log.i("CropImageActivity", "cannot decode " + mImagePath);
            finish();
            return;
        }

        mCropView = new CropView(this, mBitmap, mCrop);
        setContentView(mCropView);
    }

    /**
     * Writes the framed square (the whole picture when "crop" is not "true") to the picture's
     * file. It keeps its own pixel size; with "scale" it gets the size the frame has on screen,
     * larger than its own only with "scaleUpIfNeeded". Finishes with RESULT_OK once written.
     */
    protected void onSaveClicked() {
        Bitmap cropped = mBitmap;
        if (mCrop) {
            RectF frame = mCropView.mFrame;
            int side = (int) frame.width();
            // Truncating left and side keeps left + side inside the picture, because moveFrame
            // keeps the frame within it.
            cropped = Bitmap.createBitmap(mBitmap, (int) frame.left, (int) frame.top, side, side);
        }

        // Picture pixels times view scale, e.g. a 1000-px square shown at 0.5 is 500 wide; 0
        // before layout.
        int shownWidth = (int) (cropped.getWidth() * mCropView.getViewScale());
        // Before layout shownWidth is 0 and no scaling happens; without scaleUpIfNeeded it only
        // shrinks.
        if (mScale && shownWidth > 0 && (shownWidth < cropped.getWidth() || mScaleUpIfNeeded)) {
            cropped = Bitmap.createScaledBitmap(cropped, shownWidth,
                    shownWidth * cropped.getHeight() / cropped.getWidth(), true);
        }

        try {
            // Overwrites the source picture in place.
            FileOutputStream outputStream = new FileOutputStream(mImagePath);
            // PNG ignores the quality of 90.
            cropped.compress(mOutputFormat, 90, outputStream);
            outputStream.close();
            // On a failed write no result is set and the caller gets RESULT_CANCELED.
            setResult(RESULT_OK);
        } catch (IOException e) {
            Log.i("CropImageActivity", "IOException " + e.getMessage());
        }
        finish();
    }

    /**
     * Draws the picture fitted into the view and, with cropping on, the frame over it with the
     * outside dimmed. The frame is kept in picture pixels, so it does not depend on the view size.
     */
    static class CropView extends View {

        private static final int HANDLE_DP = 40;

        private Bitmap mBitmap;
        private boolean mShowFrame;
        /**
         * In picture pixels; package-private so onSaveClicked reads it.
         */
        RectF mFrame;
        private float mMinSide;
        private RectF mShown = new RectF();
        private Paint mDimPaint;
        private Paint mFramePaint;
        private boolean mResizing;
        private float mLastX;
        private float mLastY;

        /**
         * The frame starts as the largest centred square and never gets smaller than a tenth of
         * the picture's shorter side.
         */
        CropView(Context context, Bitmap bitmap, boolean showFrame) {
            super(context);
            mBitmap = bitmap;
            mShowFrame = showFrame;
            // E.g. 2000x1500 starts with a 1500 square at left 250, top 0.
            float side = Math.min(bitmap.getWidth(), bitmap.getHeight());
            float left = (bitmap.getWidth() - side) / 2;
            float top = (bitmap.getHeight() - side) / 2;
            mFrame = new RectF(left, top, left + side, top + side);
            // E.g. 150 for a 1500 shorter side.
            mMinSide = side / 10;

            mDimPaint = new Paint();
            // ARGB: black at alpha 0x99, about 60 %.
            mDimPaint.setColor(0x99000000);
            mFramePaint = new Paint();
            mFramePaint.setColor(Color.WHITE);
            mFramePaint.setStyle(Paint.Style.STROKE);
            // 3 dp, converted to pixels for this screen.
            mFramePaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
            setBackgroundColor(Color.BLACK);
        }

        /**
         * View pixels per picture pixel; 0 before the view is laid out.
         */
        float getViewScale() {
            // mShown stays empty until onSizeChanged, which gives 0.
            return mShown.width() / mBitmap.getWidth();
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // the picture is fitted and centred, e.g. 2000x1500 into 1000x1000 is shown at 0.5
            float scale = Math.min((float) w / mBitmap.getWidth(), (float) h / mBitmap.getHeight());
            float left = (w - mBitmap.getWidth() * scale) / 2;
            float top = (h - mBitmap.getHeight() * scale) / 2;
            mShown.set(left, top, left + mBitmap.getWidth() * scale, top + mBitmap.getHeight() * scale);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // A null source rectangle draws the whole bitmap scaled into mShown.
            canvas.drawBitmap(mBitmap, null, mShown, null);
            if (mShowFrame) {
                float scale = getViewScale();
                // Frame converted from picture pixels to view pixels.
                RectF frame = new RectF(mShown.left + mFrame.left * scale, mShown.top + mFrame.top * scale,
                        mShown.left + mFrame.right * scale, mShown.top + mFrame.bottom * scale);
                // Top and bottom strips span the full width; the side strips only span the frame's
                // height, so no area is dimmed twice.
                canvas.drawRect(mShown.left, mShown.top, mShown.right, frame.top, mDimPaint);
                canvas.drawRect(mShown.left, frame.bottom, mShown.right, mShown.bottom, mDimPaint);
                canvas.drawRect(mShown.left, frame.top, frame.left, frame.bottom, mDimPaint);
                canvas.drawRect(frame.right, frame.top, mShown.right, frame.bottom, mDimPaint);
                canvas.drawRect(frame, mFramePaint);
            }
        }

        /**
         * A touch near the frame's bottom right corner resizes it, any other one moves it.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float scale = getViewScale();
            // Returning false before layout or without a frame lets the touch go elsewhere.
            if (!mShowFrame || scale <= 0) {
                return false;
            }
            // touch position in picture pixels
            float x = (event.getX() - mShown.left) / scale;
            float y = (event.getY() - mShown.top) / scale;

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The 40 dp grab zone in picture pixels, e.g. density 2 at scale 0.5 gives
                    // 160.
                    float handle = HANDLE_DP * getResources().getDisplayMetrics().density / scale;
                    // Decided once per gesture, at the down event.
                    mResizing = Math.abs(x - mFrame.right) < handle && Math.abs(y - mFrame.bottom) < handle;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mResizing) {
                        // Averaging the two deltas makes a diagonal drag resize: +10 across and
                        // +20 down grows the side by 15.
                        moveFrame(0, 0, ((x - mLastX) + (y - mLastY)) / 2);
                    } else {
                        moveFrame(x - mLastX, y - mLastY, 0);
                    }
                    invalidate();
                    break;
                default:
                    break;
            }
            // Updated on every event, the down one included, so the first move is measured from
            // the touch point.
            mLastX = x;
            mLastY = y;
            return true;
        }

        /**
         * Resizing keeps the top left corner and stops at the picture's edges; moving keeps the
         * size and is stopped by the edges.
         */
        private void moveFrame(float dx, float dy, float dSide) {
            // Growth is clipped so the right and bottom edges stay in the picture.
            float side = Math.min(mFrame.width() + dSide,
                    Math.min(mBitmap.getWidth() - mFrame.left, mBitmap.getHeight() - mFrame.top));
            side = Math.max(side, mMinSide);
            // Moving is clamped so the whole frame stays inside the picture.
            float left = Math.max(0, Math.min(mFrame.left + dx, mBitmap.getWidth() - side));
            float top = Math.max(0, Math.min(mFrame.top + dy, mBitmap.getHeight() - side));
            mFrame.set(left, top, left + side, top + side);
        }
    }
}
