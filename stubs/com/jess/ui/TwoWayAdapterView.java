/*
 * Stand-in for com.jess.ui.TwoWayAdapterView of the TwoWayGridView library, which no registry serves.
 * Own code written from the app's callers: an AdapterView whose item taps go to a listener that is
 * handed this view.
 */
package com.jess.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;

public abstract class TwoWayAdapterView<T extends Adapter> extends AdapterView<T> {

    /**
     * Told of a tap on an item: the view shown for it, its adapter position and its id.
     */
    public interface OnItemClickListener {
        void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id);
    }

    private OnItemClickListener mOnItemClickListener;

    public TwoWayAdapterView(Context context) {
        super(context);
    }

    public TwoWayAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Hands a tap on the item at position to the listener; false when none is set.
     */
    @Override
    public boolean performItemClick(View view, int position, long id) {
        if (mOnItemClickListener == null) {
            return false;
        }
        playSoundEffect(SoundEffectConstants.CLICK);
        mOnItemClickListener.onItemClick(this, view, position, id);
        return true;
    }
}
