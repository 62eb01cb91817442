/*
 * Stand-in for com.jess.ui.TwoWayGridView of the TwoWayGridView library, which no registry serves.
 * Own code written from the app's callers: the adapter's views in square cells along one scrolling
 * axis, sideways in portrait and up and down in landscape, with setNumRows (portrait) or
 * setNumColumns (landscape) cells across it, one by default. Items fill across first (column by
 * column in portrait). Each item keeps its own child (no recycling), so child i is item i and the
 * first visible position is always 0. A drag along the axis scrolls; a tap reports its item.
 */
package com.jess.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;

public class TwoWayGridView extends TwoWayAdapterView<ListAdapter> {

    private ListAdapter mAdapter;
    private int mNumRows = 1;
    private int mNumColumns = 1;
    private boolean mHorizontal = true;
    private int mCellSize;
    private int mContentLength;
    private int mSelectedPosition = -1;
    /** Item to bring into view at the next layout, or -1. */
    private int mPendingSelection = -1;
    private final int mTouchSlop;
    private float mDownPos;
    private float mLastPos;
    private boolean mDragging;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fillChildren();
        }

        @Override
        public void onInvalidated() {
            fillChildren();
        }
    };

    public TwoWayGridView(Context context) {
        this(context, null);
    }

    public TwoWayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
        }
        fillChildren();
    }

    /**
     * Rows across the sideways (portrait) strip; -1 leaves that axis open.
     */
    public void setNumRows(int numRows) {
        mNumRows = numRows;
        requestLayout();
    }

    /**
     * Columns across the up-and-down (landscape) strip; -1 leaves that axis open.
     */
    public void setNumColumns(int numColumns) {
        mNumColumns = numColumns;
        requestLayout();
    }

    @Override
    public int getFirstVisiblePosition() {
        return 0;
    }

    @Override
    public View getSelectedView() {
        return getChildAt(mSelectedPosition);
    }

    /**
     * Scrolls the item at position to the start of the strip, as far as the strip goes.
     */
    @Override
    public void setSelection(int position) {
        mSelectedPosition = position;
        mPendingSelection = position;
        if (isLayoutRequested() || mCellSize == 0) {
            requestLayout();
        } else {
            scrollToPendingSelection();
        }
    }

    private void fillChildren() {
        removeAllViewsInLayout();
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            View child = mAdapter.getView(i, null, this);
            LayoutParams params = child.getLayoutParams();
            addViewInLayout(child, -1, params != null ? params : generateDefaultLayoutParams(), true);
        }
        requestLayout();
        invalidate();
    }

    private int cellsAcross() {
        return Math.max(1, mHorizontal ? mNumRows : mNumColumns);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mHorizontal = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        int acrossSpec = mHorizontal ? heightMeasureSpec : widthMeasureSpec;
        int alongSpec = mHorizontal ? widthMeasureSpec : heightMeasureSpec;
        int acrossPadding = mHorizontal ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight();
        int alongPadding = mHorizontal ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
        int cellsAcross = cellsAcross();
        int across = MeasureSpec.getSize(acrossSpec) - acrossPadding;
        if (MeasureSpec.getMode(acrossSpec) != MeasureSpec.EXACTLY) {
            // wrap_content: cells as large as the largest item asks
            int largest = 0;
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(unspecified, unspecified);
                largest = Math.max(largest, mHorizontal ? child.getMeasuredHeight() : child.getMeasuredWidth());
            }
            across = MeasureSpec.getMode(acrossSpec) == MeasureSpec.AT_MOST
                    ? Math.min(across, largest * cellsAcross) : largest * cellsAcross;
        }
        mCellSize = Math.max(0, across / cellsAcross);
        int cellSpec = MeasureSpec.makeMeasureSpec(mCellSize, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(cellSpec, cellSpec);
        }
        mContentLength = (getChildCount() + cellsAcross - 1) / cellsAcross * mCellSize;
        int alongSize = resolveSize(mContentLength + alongPadding, alongSpec);
        int acrossSize = resolveSize(Math.max(0, across) + acrossPadding, acrossSpec);
        setMeasuredDimension(mHorizontal ? alongSize : acrossSize, mHorizontal ? acrossSize : alongSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cellsAcross = cellsAcross();
        for (int i = 0; i < getChildCount(); i++) {
            int along = i / cellsAcross * mCellSize;
            int across = i % cellsAcross * mCellSize;
            int left = getPaddingLeft() + (mHorizontal ? along : across);
            int top = getPaddingTop() + (mHorizontal ? across : along);
            getChildAt(i).layout(left, top, left + mCellSize, top + mCellSize);
        }
        if (mPendingSelection >= 0) {
            scrollToPendingSelection();
        } else {
            scrollAlong(mHorizontal ? getScrollX() : getScrollY());
        }
    }

    private void scrollToPendingSelection() {
        scrollAlong(mPendingSelection / cellsAcross() * mCellSize);
        mPendingSelection = -1;
    }

    /**
     * Scrolls to offset along the strip's axis, kept within its content.
     */
    private void scrollAlong(int offset) {
        int shown = mHorizontal ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom();
        int clamped = Math.max(0, Math.min(offset, mContentLength - shown));
        if (mHorizontal) {
            scrollTo(clamped, 0);
        } else {
            scrollTo(0, clamped);
        }
    }

    /**
     * The items have no touch handling of their own: the strip takes every touch for drags and taps.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float pos = mHorizontal ? ev.getX() : ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownPos = pos;
                mLastPos = pos;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(pos - mDownPos) > mTouchSlop) {
                    mDragging = true;
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (mDragging) {
                    scrollAlong((mHorizontal ? getScrollX() : getScrollY()) - Math.round(pos - mLastPos));
                }
                mLastPos = pos;
                break;
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    tapAt(ev.getX() + getScrollX(), ev.getY() + getScrollY());
                }
                mDragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return true;
    }

    /**
     * Reports the item whose cell holds the point (in content coordinates), if any.
     */
    private void tapAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                performItemClick(child, i, mAdapter.getItemId(i));
                return;
            }
        }
    }
}
