/*
 * An editable text box drawn inside a square area of side mMaxWidth, with a translucent backdrop,
 * a border and two side handles that the user drags to move the box or change its width. Lines are
 * split by calculateLinebreakPosition and painted by onDraw with mTextPaint, while initCoordinates
 * keeps the EditText's own padding in step so its cursor lines up. Each draw rebuilds the border,
 * text and touch rectangles through transformCoords, and onTouchEvent hit-tests against them, so
 * touches use the geometry of the latest draw. Pointers are tracked both in a map keyed by pointer
 * id and in a three-slot array. One-finger moves drag or resize the box, and two-finger moves
 * resize it by the change in finger distance. getTextLines and getFontSize report positions and
 * size scaled to a width of 1024.
 */
package com.galrivia.emojidommaker.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.galrivia.emojidommaker.R;
import com.galrivia.emojidommaker.commons.TextLine;
import com.galrivia.emojidommaker.commons.TouchPoint;
import com.galrivia.emojidommaker.fragments.AddTextFragment;
import com.galrivia.emojidommaker.helpers.TypeFaces;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class DoneEditText extends EditText {
    /**
     * Supplies the initial width and shows or hides the keyboard; the touch and back-key paths
     * call it directly, so setContainerFragment must run before those events arrive.
     */
    private AddTextFragment mContainerFragment;

    /**
     * Side of the square drawing area in pixels. The clip rectangle uses it for both width and
     * height, and it is the reference that is scaled to 1024 for exported values.
     */
    private int mMaxWidth;
    /**
     * Width of the text column. Line breaking, the border and the right padding all come from it,
     * and resize keeps it strictly between 4 * mInitialPadding and mMaxWidth.
     */
    private int mWidth;
    /**
     * Pixel line height, read from the EditText after each setTextSize; each line sits this far
     * below the previous one.
     */
    private int mLineHeight;
    /**
     * mTop and mLeft are recomputed by initCoordinates as mInitialPadding plus the current
     * translation.
     */
    private int mTop;
    private int mLeft;

    /**
     * Offset of the box from its resting position; moveTextToTop zeroes it, and
     * restoreTextPosition puts the saved values back.
     */
    private int mTranslationX;
    private int mTranslationY;

    /**
     * Rebuilt by transformCoords on each draw: the drawn border, the inner area whose taps open
     * the keyboard, and the wider area whose touches start a drag.
     */
    private Rect mBorderRect;
    private Rect mTextArea;
    private Rect mBorderArea;
    private TextPaint mTextPaint;
    private Paint mBorderPaint;
    /**
     * Set by a touch-down in the border area and cleared by the next up; while it is set, every
     * down continues the drag.
     */
    private boolean mIsRepositioning;
    private ResizingState mResizingState;

    /**
     * 15 dp in pixels; it sets the resting offset, the outer touch margin and the minimum width.
     */
    private int mInitialPadding;
    private int mPadding;

    private enum ResizingState {
        LEFT_RESIZING,
        RIGHT_RESIZING,
        NOT_RESIZING
    }

    /**
     * Every pointer seen so far, by id. An up keeps the entry but marks it invalid, so later moves
     * ignore it.
     */
    private Hashtable<Integer, TouchPoint> mPointersMap;
    /**
     * Up to three active pointers in touch-down order; the two-finger branch reads slots 0 and 1.
     */
    private TouchPoint[] mPtsOfContact = new TouchPoint[3];

    private Rect mLeftFringeRect;
    private Rect mRightFringeRect;
    /**
     * Carried from one calculateLinebreakPosition call to the next: it is set on the first line
     * and decides whether later lines are cut at a space.
     */
    private int mMaxLineLenght;
    /**
     * Set while the box is moved to the top, so restoreTextPosition knows there is a saved
     * position to put back.
     */
    private boolean mNeedRestorePosition;
    private Point mTopLeftPosition;
    private int mHandlerRadius;
    private int mFringeRectWidth;

    public DoneEditText(Context context) {
        super(context);
        init();
    }

    public DoneEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DoneEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Converts fixed dp sizes to pixels with the display density. At density 2, mInitialPadding is
     * 30 px, mPadding 15 px and the fringe width 80 px.
     */
    private void init() {
        final float scale = getResources().getDisplayMetrics().density;
        mTranslationX = 0;
        mTranslationX = 0;
        mMaxLineLenght = 0;
        mPointersMap = new Hashtable<Integer, TouchPoint>();
        mPtsOfContact[0] = null;
        mPtsOfContact[1] = null;

        mBorderPaint = new Paint();
        mBorderPaint.setColor(getResources().getColor(R.color.selected_tool_border));
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(2);

        mTextPaint = new TextPaint();
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setColor(getResources().getColor(R.color.selected_tool_border));
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setSubpixelText(true);

        mBorderRect = new Rect();
        mTextArea = new Rect();
        mBorderArea = new Rect();
        mIsRepositioning = false;
        mResizingState = ResizingState.NOT_RESIZING;
        mInitialPadding = (int) (15.f * scale);
        mPadding = mInitialPadding / 2;

        mNeedRestorePosition = false;
        mTopLeftPosition = new Point();
        mHandlerRadius = getResources().getDimensionPixelSize(R.dimen.text_tool_handler_radius);
        mFringeRectWidth = (int)(40.f * scale);
    }

    /**
     * Sets the EditText padding so its own text column starts at the translated top-left and is
     * mWidth wide. With mMaxWidth 1000, mLeft 30 and mWidth 600, the right padding is 370.
     */
    private void initCoordinates() {
        mLeft = mInitialPadding + mTranslationX;
        mTop = mInitialPadding + mTranslationY;
        int right = mMaxWidth - mLeft - mWidth;
        int bottom = mInitialPadding;
        setPadding(mLeft, mTop, right, bottom);
    }


    /**
     * Derives the rectangles from the number of laid-out lines. With mTop 30, mLineHeight 40, text
     * size 32 and two lines, bottom is 30 + 80 + 16 = 126. The border lies mPadding outside the
     * text, the tap area mPadding inside it, and the drag area 2 * mInitialPadding beyond it.
     */
    private void transformCoords(int lines) {

        int bottom = this.mTop + mLineHeight * lines + (int)(getTextSize() / 2);
        mBorderRect.set(mLeft - mPadding, mTop - mPadding, 
                            mLeft + mWidth + mPadding, bottom + mPadding);
        mTextArea.set(mLeft + mPadding, mTop + mPadding,
                        mLeft + mWidth - mPadding, bottom - mPadding);
        mBorderArea.set(mLeft - mInitialPadding * 2, mTop - mInitialPadding * 2,
                            mBorderRect.right + mInitialPadding * 2,
                            mBorderRect.bottom + mInitialPadding * 2);

        // Strips mFringeRectWidth wide at the two edges of the drag area. onTouchEvent tests them
        // before the text area, so a touch near either edge starts a resize instead of editing.
        mLeftFringeRect = new Rect(mBorderArea.left, mBorderArea.top, mBorderArea.left + mFringeRectWidth, mBorderArea.bottom);
        mRightFringeRect = new Rect(mBorderArea.right - mFringeRectWidth, mBorderArea.top, mBorderArea.right, mBorderArea.bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Padding is refreshed first, so the cursor drawn by the superclass matches the current
        // translation and width.
        initCoordinates();
        canvas.clipRect(0, 0, mMaxWidth, mMaxWidth);
        String textToDraw = getText().toString();
        // Translucent grey backdrop over the clipped square.
        canvas.drawARGB(191, 191, 191, 191);

        // i ends as the number of drawn lines; empty text counts as one line, so the border still
        // has the height of one line.
        int i = 0;
        if (length() > 0) {
            i = 0;
            while (textToDraw.length() > 0) {
                int linebreak_position = calculateLinebreakPosition(textToDraw, i);
                String line_to_draw = textToDraw.substring(0, linebreak_position);
                // The baseline sits half a line plus half the text size below the top of its line.
                // With mTop 30, mLineHeight 40 and text size 32, the second line (i = 1) gets 30 +
                // 40 + 20 + 16 = 106.
                canvas.drawText(line_to_draw, mLeft, mTop + mLineHeight * i + mLineHeight / 2 + getTextSize() / 2,
                        mTextPaint);
                // Each pass drops the drawn prefix. calculateLinebreakPosition returns at least
                // one character, so the loop ends.
                textToDraw = textToDraw.substring(line_to_draw.length(), textToDraw.length());
                i++;
            }
        } else {
            i = 1;
        }
        transformCoords(i);
        canvas.drawRect(mBorderRect, mBorderPaint);

        Paint handlePaint = new Paint();
        handlePaint.setColor(getResources().getColor(R.color.selected_tool_border));
        handlePaint.setStyle(Paint.Style.FILL);
        // Filled handles sit on the left and right border edges, at half the border's height.
        canvas.drawCircle(mBorderRect.left, mBorderRect.top + (int)((float) (mBorderRect.bottom - mBorderRect.top) * 0.5), mHandlerRadius, handlePaint);
        canvas.drawCircle(mBorderRect.right, mBorderRect.top + (int) ((float) (mBorderRect.bottom - mBorderRect.top) * 0.5), mHandlerRadius, handlePaint);
        // The superclass draws after the custom text, so its cursor appears on top.
        super.onDraw(canvas);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // A back-key release while focused puts a moved box back and hides the keyboard. Returning
        // false leaves the event unconsumed, so its normal dispatch goes on.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (isFocused()) {
                restoreTextPosition();
                mContainerFragment.hideKeyboard();
                return false;
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // Losing focus returns the box to its place before moveTextToTop. Gaining focus while
        // mTranslationY is beyond 70% of getTop() + mMaxWidth moves the box to the top first.
        if (!gainFocus) {
            restoreTextPosition();
        } else {
            if (mTranslationY > (getTop() + mMaxWidth) * 0.7f) {
                moveTextToTop();
            }
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    public void setContainerFragment(AddTextFragment containerFragment) {
        mContainerFragment = containerFragment;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // By default the text width is the view width minus the padding on both sides; the
        // fragment's initial width replaces it when that width is positive.
        mWidth = w - mInitialPadding * 2;
        if (mContainerFragment != null) {
            int tmpWidth = mContainerFragment.getInitialWidth();
            if (tmpWidth > 0) {
                mWidth = tmpWidth;
            }
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public void setMaxWidth(int maxWidth) {
        mMaxWidth = maxWidth;
        super.setMaxWidth(maxWidth);
    }

    public void setFieldWidth(int width) {
        mWidth = width;
    }

    public int getFieldWidth() {
        return mWidth;
    }

    public void setCustomFont(String fontname) {
        // The EditText and mTextPaint get the same typeface, so the custom-drawn text and the
        // EditText's own layout use one font.
        Typeface typeface = TypeFaces.get(getContext(), fontname);
        setTypeface(typeface);
        mTextPaint.setTypeface(typeface);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        // After the superclass fills the editor attributes, this forces the visible-password
        // variation. It sets the action to Done when the action bits overlap it, and clears the
        // no-enter flag so the Enter key carries the action.
        int variation = outAttrs.inputType & InputType.TYPE_MASK_VARIATION;
        if (variation != InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
            // Masking with the class bits clears the variation and flags, so only the text class
            // and the visible-password variation are left.
            outAttrs.inputType &= InputType.TYPE_MASK_CLASS;
            outAttrs.inputType |= InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        }
        int action = outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION;
        if ((action & EditorInfo.IME_ACTION_DONE) != 0) {
            outAttrs.imeOptions ^= action;
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;
        }
        int isNoEnter = EditorInfo.IME_FLAG_NO_ENTER_ACTION & outAttrs.imeOptions;
        if (isNoEnter != 0) {
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }
        return conn;
    }

    /**
     * Only mTextPaint gets the colour. The EditText's own text colour becomes 0, a fully
     * transparent ARGB value, so only the custom-drawn text shows.
     */
    public void setFillColor(int fillColor) {
        mTextPaint.setColor(fillColor);
        setTextColor(0);
    }

    public int getTranslateX() {
        return mTranslationX;
    }

    public int getTranslateY() {
        return mTranslationY;
    }

    /**
     * Repeats the onDraw layout without drawing and returns each line with its left edge and
     * baseline scaled to a 1024-wide space. With mMaxWidth 512 the scale is 2, so mLeft 30 becomes
     * 60. Empty text gives an empty list.
     */
    public List<TextLine> getTextLines() {
        List<TextLine> textLines = new ArrayList<TextLine>();
        String textToDraw =  getText().toString();
        final float dp_scale = 1024.0f / mMaxWidth;
        int i = 0;
        if (length() > 0) {
            i = 0;
            while (textToDraw.length() > 0) {
                int linebreak_position = calculateLinebreakPosition(textToDraw, i);
                String line_to_draw = textToDraw.substring(0, linebreak_position);
                float left = mLeft * dp_scale;
                float top = (mTop + mLineHeight * i + mLineHeight / 2 + getTextSize() / 2) * dp_scale;

                textLines.add(new TextLine(line_to_draw, left, top));

                textToDraw = textToDraw.substring(line_to_draw.length(), textToDraw.length());
                i++;
            }
        }

        return textLines;
    }

    /**
     * Returns how many characters of text form the line numbered startingPos. It also updates
     * mMaxLineLenght, so callers must pass line numbers in order, starting from 0.
     */
    private int calculateLinebreakPosition(String text, int startingPos) {
        // breakText measures how many characters fit in mWidth, but a line always takes at least
        // its first character. On a line that is not the last, the break moves to just after the
        // last space, so words are not split.
        int linebreak_position = Math.max(Character.charCount(text.codePointAt(0)),
                mTextPaint.breakText(text, true, mWidth, null));
        String line_to_draw = text.substring(0, linebreak_position);

        boolean isLastLine = text.length() <= linebreak_position;

        // Only lines longer than one character that are not the last can move back to a space; a
        // line with no space is cut mid-word at the measured width. On later lines, the cut moves
        // to a space only when the measured length reaches mMaxLineLenght.
        if (linebreak_position > 1 && !isLastLine) {
            if (line_to_draw.contains(" ")) {
                int lastSpaceIndex = line_to_draw.lastIndexOf(' ');
                // Suppose mWidth fits ten characters and the text is "hello world again".
                // breakText gives 10, and "hello worl" has its last space at 5, so the line ends
                // at 6 and mMaxLineLenght is 6. For "world again", 10 is at least 6, so that line
                // also ends at 6, and "again" is the last line.
                if (startingPos == 0) {
                    mMaxLineLenght = lastSpaceIndex + 1;
                    linebreak_position = mMaxLineLenght;
                } else {
                    if (linebreak_position >= mMaxLineLenght) {
                        mMaxLineLenght = lastSpaceIndex + 1;
                        linebreak_position = mMaxLineLenght;
                    }
                }
            }
        }

        return linebreak_position;
    }

    @Override
    public void setTextSize(float size) {
        // The size is in sp, as super.setTextSize treats it; multiplying by scaledDensity gives
        // mTextPaint the same pixel size. mLineHeight is read only after the superclass has
        // applied the new size.
        final float scale = getResources().getDisplayMetrics().scaledDensity;
        mTextPaint.setTextSize(size * scale);
        super.setTextSize(size);
        mLineHeight = getLineHeight();
    }

    /**
     * Pixel text size scaled to the 1024-wide space used by getTextLines.
     */
    public float getFontSize() {
        return mTextPaint.getTextSize() * (1024.0f / mMaxWidth);
    }

    public void setUnderlined(boolean is_underlined) {
        mTextPaint.setUnderlineText(is_underlined);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) { 
        // Returns true for every touch it does not hand to the superclass, so the view keeps
        // receiving the whole gesture.
        int x = (int)event.getX();
        int y = (int)event.getY();
        int action = event.getAction();
        int pointerCount = event.getPointerCount();
        int actionCode = action & MotionEvent.ACTION_MASK;

        // Folds ACTION_POINTER_DOWN (5) and ACTION_POINTER_UP (6) into ACTION_DOWN (0) and
        // ACTION_UP (1), so a second finger goes through the same down and up branches.
        if (actionCode < 7 && actionCode > MotionEvent.ACTION_OUTSIDE) {
            actionCode -= 5;
        }

        // Index of the pointer behind this event, taken from the action's pointer bits when
        // several fingers are down, and 0 otherwise.
        int actionIndex = 0;
        if (pointerCount > 1) {
            actionIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >>> 
                            MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        }

        int pointerId = event.getPointerId(actionIndex);

        switch (actionCode) {
            case MotionEvent.ACTION_DOWN: {
                // The fringe rectangles are created by transformCoords during onDraw, so this hit
                // test relies on the view having been drawn.
                if (mLeftFringeRect.contains(x, y)) {  //left resizing
                    mResizingState = ResizingState.LEFT_RESIZING;
                    handleActionDown(actionIndex, pointerId, event);
                    break;
                } else if (mRightFringeRect.contains(x, y)) {  //right resizing
                    mResizingState = ResizingState.RIGHT_RESIZING;
                    handleActionDown(actionIndex, pointerId, event);
                    break;
                } else {
                    mResizingState = ResizingState.NOT_RESIZING;
                }

                // A tap in the text area outside a drag goes to the superclass, which places the
                // cursor. A tap in the lower third first moves the box to the top, then the
                // keyboard is shown.
                if (mTextArea.contains(x, y) && !mIsRepositioning) {
                    if (y > getHeight() - getHeight() / 3) {
                        moveTextToTop();
                    }
                    mContainerFragment.showKeyboard();
                    return super.onTouchEvent(event);
                } else if (mBorderArea.contains(x, y) || mIsRepositioning) {
                    mContainerFragment.hideKeyboard();
                    mIsRepositioning = true;
                    restoreTextPosition();
                    handleActionDown(actionIndex, pointerId, event);
                } else {
                    restoreTextPosition();
                    mContainerFragment.hideKeyboard();
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                // Ending a resize releases its pointer. If a drag also ends, the second
                // handleActionUp finds that pointer already invalid and skips removal.
                if (mResizingState != null) {
                    if (mResizingState != ResizingState.NOT_RESIZING) {
                        handleActionUp(actionIndex, pointerId, event);
                    }
                    mResizingState = ResizingState.NOT_RESIZING;
                }

                if (mIsRepositioning) {
                    mIsRepositioning = false;
                    handleActionUp(actionIndex, pointerId, event);
                } else if (mTextArea.contains(x, y)) {
                    mContainerFragment.showKeyboard();
                    return super.onTouchEvent(event);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Moves are applied only while resizing or dragging; other moves are consumed
                // without effect.
                boolean isResizing = mResizingState != null;
                isResizing = (isResizing && (mResizingState != ResizingState.NOT_RESIZING));
                if (isResizing || mIsRepositioning) {
                    handleActionMove(pointerCount, event);
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (mResizingState != null) {
                    // Cancel only clears the resizing state.
                    mResizingState = ResizingState.NOT_RESIZING;
                }
            }
        }
        return true;
    }

    /**
     * Saves the current translation and zeroes it, putting the text mInitialPadding from the
     * top-left. The flag lets the next restoreTextPosition undo this once.
     */
    private void moveTextToTop() {
        mTopLeftPosition.set(mTranslationX, mTranslationY);
        mTranslationX = mTranslationY = 0;
        mNeedRestorePosition = true;
    }

    /**
     * Does nothing unless moveTextToTop has run since the last restore. initCoordinates runs so
     * the padding follows the restored offset before the next draw.
     */
    private void restoreTextPosition() {
        if (mNeedRestorePosition) {
            mTranslationX = mTopLeftPosition.x;
            mTranslationY = mTopLeftPosition.y;
            initCoordinates();
            mNeedRestorePosition = false;
        }
    }

    /**
     * Records the pointer at its down position in both mPtsOfContact and mPointersMap; an id seen
     * before gets a fresh, valid record.
     */
    private void handleActionDown(int actionIndex, int pointerId, MotionEvent event) {
        int x = (int)event.getX(actionIndex);
        int y = (int)event.getY(actionIndex);

        TouchPoint pointer = new TouchPoint(x, y, pointerId, actionIndex);
        pointer.mIsValid = false;
        pointer.mIsDown = true;

        // The slot array and the map hold the same TouchPoint object, so the coordinates updated on
        // every move are the ones a pinch measures from.
        addTouchPoint(pointer);

        pointer.mIsValid = true;
        mPointersMap.put(pointerId, pointer);

    }

    /**
     * Removes the pointer from the slot array only while it is valid, then keeps it in the map as
     * up and invalid, so repeated ups for the same id change nothing further.
     */
    private void handleActionUp(int actionIndex, int pointerId, MotionEvent event) {
        TouchPoint pointer = mPointersMap.get(pointerId);
        if (pointer != null) {
            if (pointer.mIsValid) {
                removeTouchPoint(pointerId);
            }
            pointer.mIsValid = false;
            pointer.mIsDown = false;
            mPointersMap.put(pointerId, pointer);
        }
    }

    /**
     * Compares each valid pointer's new position with its stored one and applies the step. The new
     * position is stored even when a resize is refused, so steps never build up.
     */
    private void handleActionMove(int pointerCount, MotionEvent event) {
        for (int i = 0; i < pointerCount; i++) {
            int pointerId = event.getPointerId(i);
            int x = (int) event.getX(i);
            int y = (int) event.getY(i);
            TouchPoint pointer = mPointersMap.get(pointerId);

            if (pointer != null && pointer.mIsValid) {
                TouchPoint otherPointer;

                int dX = x - pointer.mCoordinates.x;
                int dY = y - pointer.mCoordinates.y;
                // A move is applied when dX or dY is non-zero, so a purely horizontal or purely
                // vertical step counts too.
                if ((dX != 0 || dY != 0) && (Math.abs(dX) >= 1 || Math.abs(dY) >= 1)) {
                    final int pCount = event.getPointerCount();
                    invalidate();

                    try {
                        if (pCount == 1) {
                            // A left resize widens by -dX and shifts by dX, which keeps the right
                            // edge fixed. Dragging 10 px left gives dX -10, width +10 and left
                            // -10. If resize refuses the new width, the shift is skipped too.
                            if (mResizingState == ResizingState.LEFT_RESIZING) {
                                if (resize(-dX)) {
                                    translateXAxis(dX);
                                }
                            } else if (mResizingState == ResizingState.RIGHT_RESIZING) {
                                resize(dX);
                            } else {
                                if (mIsRepositioning) {
                                    translate(dX, dY);
                                }
                            }
                        } else if (pCount == 2) {
                            // With two fingers, the other pointer is the one in mPtsOfContact that
                            // is not the moving pointer, at its latest coordinates.
                            if (mPtsOfContact[0].mPointerId != pointerId)
                                otherPointer = mPtsOfContact[0];
                            else
                                otherPointer = mPtsOfContact[1];
                            // Suppose the other finger is at (0, 0) and this one moves from (30,
                            // 40) to (60, 80). The distances are 50 and 100, so the width grows by
                            // 50 if resize accepts it.
                            float oldDist = getDistance(otherPointer.mCoordinates.x,
                                    otherPointer.mCoordinates.y, pointer.mCoordinates.x,
                                    pointer.mCoordinates.y);
                            float newDist = getDistance(otherPointer.mCoordinates.x,
                                    otherPointer.mCoordinates.y, x, y);
                            float diffDist = newDist - oldDist;
                            resize(diffDist);
                        }
                    } catch (Exception e) {
                        // do nothing atm
                    }
                }

                pointer.mCoordinates.x = x;
                pointer.mCoordinates.y = y;
                mPointersMap.put(pointerId, pointer);
            }
        }
    }

    /**
     * Fills the first empty slot; a fourth pointer finds none and is kept only in mPointersMap.
     */
    private void addTouchPoint(TouchPoint touchPoint) {
        for (int i = 0; i < mPtsOfContact.length; i++) {
            if (mPtsOfContact[i] == null) {
                mPtsOfContact[i] = touchPoint;
                break;
            }
        }
    }

    /**
     * Clears the first slot holding this id and leaves the others in place, so the filled slots
     * need not be contiguous.
     */
    private void removeTouchPoint(int pointerId) {
        for (int i = 0; i < mPtsOfContact.length; i++) {
            if (mPtsOfContact[i] != null && mPtsOfContact[i].mPointerId == pointerId) {
                mPtsOfContact[i] = null;
                break;
            }
        }
    }

    /**
     * X moves without limit. A Y step is taken whole or dropped, never clamped: it needs
     * mTranslationY + y + mInitialPadding above 0, and mTranslationY + y below mMaxWidth -
     * mLineHeight - 2 * mInitialPadding. With mInitialPadding 30 and mTranslationY -20, a step of
     * -15 gives -5 and is dropped.
     */
    public void translate(int x, int y) {
        mTranslationX += x;
        if (mTranslationY + y + mInitialPadding > 0 && 
                mTranslationY + y < mMaxWidth - mLineHeight - 2 * mInitialPadding) {
            mTranslationY += y;
        }
        invalidate();
    }

    /**
     * Shifts the box sideways only while a resize is in progress; the left-edge resize uses it.
     */
    private void translateXAxis(float x) {
        boolean isResizing = mResizingState != null;
        isResizing = (isResizing && (mResizingState != ResizingState.NOT_RESIZING));
        if (isResizing) {
            mTranslationX += x;
            invalidate();
        }
    }

    /**
     * Takes the change only if the new width stays strictly between 4 * mInitialPadding and
     * mMaxWidth. The compound assignment truncates the float sum, so 600 + 0.7 stays 600. The
     * result tells callers whether the width changed.
     */
    private boolean resize(float dimension) {
        if (mWidth + dimension < mMaxWidth && mWidth + dimension > 4 * mInitialPadding) {
            mWidth += dimension;
            invalidate();
            return true;
        }
        return false;
    }

    /**
     * Euclidean distance between two integer points; the squares are summed as ints before the
     * square root.
     */
    private float getDistance(int x1, int y1, int x2, int y2) {
        int differencesX = x2 - x1;
        int differencesY = y2 - y1;
        return (float) Math.sqrt(differencesX * differencesX + differencesY
                * differencesY);
    }

}
