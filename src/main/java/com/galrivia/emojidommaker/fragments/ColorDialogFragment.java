/*
 * Shows a color picker in a dialog and reports the chosen color through OnColorDialogListener.
 * newInstance puts the starting color into the arguments, and onCreateView reads it back, links
 * the saturation/value and opacity bars to the picker, and sets both the picker and mFillColor to
 * that color. Each change in the picker overwrites mFillColor. OK passes mFillColor to
 * onColorSelected and dismisses, while Cancel only dismisses. The listener is held in a field set
 * through setOnColorDialogListener, not in the arguments Bundle, and onDestroy calls
 * onDialogClosed on it.
 */
package com.galrivia.emojidommaker.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SVBar;
import com.galrivia.emojidommaker.R;

public class ColorDialogFragment extends DialogFragment {

    /**
     * Bundle key that newInstance writes the starting color under and onCreateView reads it back
     * from.
     */
    private static final String INITIAL_COLOR = "initial_color";

    private SVBar svBar;
    private OpacityBar opacityBar;
    private ColorPicker picker;
    /**
     * Color that OK reports. It starts as the argument color and follows every picker change, so
     * pressing OK without touching the picker returns the initial color.
     */
    private int mFillColor;
    private OnColorDialogListener mOnColorDialogListener;

    public static ColorDialogFragment newInstance(int initialColor) {
        ColorDialogFragment dialog = new ColorDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(INITIAL_COLOR, initialColor);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.color_picker_layout, container, false);
        Dialog dialog = getDialog();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mFillColor = getArguments().getInt(INITIAL_COLOR);

        picker = view.findViewById(R.id.picker);
        svBar = view.findViewById(R.id.svbar);
        opacityBar = view.findViewById(R.id.opacitybar);

        // The bars are attached and the listener is registered before setColor below, so the
        // starting color is applied with all parts in place.
        picker.addSVBar(svBar);
        picker.addOpacityBar(opacityBar);

        picker.setOnColorChangedListener(mListener);

        initHandlers(view);

        picker.setColor(mFillColor);
        // The old half of the center is set transparent and the new half to the starting color.
        picker.setOldCenterColor(Color.TRANSPARENT);
        picker.setNewCenterColor(mFillColor);
        return view;
    }

    private void initHandlers(final View view) {
        view.findViewById(R.id.text_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        view.findViewById(R.id.text_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        if (mOnColorDialogListener != null) {
            mOnColorDialogListener.onColorSelected(mFillColor);
        }
        dismiss();
    }

    private void cancel() {
        dismiss();
    }

    private ColorPicker.OnColorChangedListener mListener = new ColorPicker.OnColorChangedListener() {
        @Override
        public void onColorChanged(int color) {
            // This only records the color; nothing reaches the listener until OK calls save().
            mFillColor = color;
        }
    };

    public void setOnColorDialogListener(OnColorDialogListener listener) {
        mOnColorDialogListener = listener;
    }

    @Override
    public void onResume() {
        View dialogView = getView();
        // getView() returns the view made in onCreateView; the cast requires the dialog root to
        // carry FrameLayout params.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) dialogView.getLayoutParams();
        // Set side margins in pixels
        layoutParams.leftMargin = 25;
        layoutParams.rightMargin = 25;
        // Set top/bottom margins to 0 pixels
        layoutParams.topMargin = 0;
        layoutParams.bottomMargin = 0;
        dialogView.setLayoutParams(layoutParams);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Runs on every destroy, whether the user pressed OK, Cancel or left otherwise, so
        // onDialogClosed follows onColorSelected after OK.
        if (mOnColorDialogListener != null) {
            mOnColorDialogListener.onDialogClosed();
        }
        super.onDestroy();
    }

    /**
     * Callback for the dialog's owner. On OK, onColorSelected is called before the dismiss;
     * onDialogClosed is called from onDestroy.
     */
    public interface OnColorDialogListener {
        void onColorSelected(int color);
        void onDialogClosed();
    }

}
