/*
 * Holds one touch pointer's coordinates, pointer id and index, plus flags for whether it is valid
 * and whether it is down.
 */
package com.galrivia.emojidommaker.commons;

import android.graphics.Point;

public class TouchPoint{
    public Point mCoordinates;
    public int mPointerId;
    public int mPointerIndex;
    public boolean mIsValid;
    public boolean mIsDown;

    /**
     * Uses -1 for id and index to mean no pointer, and starts the point as invalid and not down.
     */
    public TouchPoint(){
        mCoordinates = new Point();
        mPointerId = -1;
        mPointerIndex = -1;
        mIsValid = false;
        mIsDown = false;
    }

    /**
     * setValues leaves mIsValid and mIsDown alone, so they stay false here until a caller sets
     * them.
     */
    public TouchPoint(int x, int y, int pointerId, int pointerIndex){
        mCoordinates = new Point();
        setValues(x, y, pointerId, pointerIndex);
    }

    public void setValues(int x, int y, int pointerId, int pointerIndex){
        mCoordinates.x = x;
        mCoordinates.y = y;
        mPointerId = pointerId;
        mPointerIndex = pointerIndex;
    }

    @Override
    public String toString(){
        // Prints validity, coordinates and pointer index, but not the pointer id or the down flag.
        return String.format("Valid: %s\nX: %d\nY: %d\nindex: %d", mIsValid, mCoordinates.x, mCoordinates.y, mPointerIndex);
    }
}
