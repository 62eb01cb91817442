/*
 * Dialog for choosing text size, font family and the bold, italic and underline flags, opened with
 * values packed by newInstance. onCreateView reads those arguments into the seek bar, the radio
 * group and the checkboxes, whose listeners copy each change into fields. OK turns that state back
 * into a size and passes everything to the target fragment, which must be an AddTextFragment;
 * Cancel only dismisses. When the dialog is destroyed, however it was closed, the target is asked
 * to show the keyboard.
 */
package com.galrivia.emojidommaker.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.galrivia.emojidommaker.R;
import com.galrivia.emojidommaker.helpers.TypeFaces;

public class TextFontDialogFragment extends DialogFragment{

    private static final String FONT_ID = "font_id";
    private static final String FONT_SIZE = "font_size";
    private static final String FONT_BOLD = "font_bold";
    private static final String FONT_ITALIC = "font_italic";
    private static final String FONT_UNDERLINED = "font_underlined";
    /**
     * Size gap between seek bar steps, also used as the offset for the smallest size; see
     * initFontSize and save.
     */
    public static final int TEXT_SIZE_STEP = 10;


    /**
     * Working copies of the choices, seeded from the arguments in onCreateView and updated by the
     * listeners until save reads them.
     */
    private boolean mBold;
    private boolean mItalic;
    private boolean mUnderlined;
    private int mFontId;


    View mView;
    SeekBar mTextSizeSeekBar;

    /**
     * The values go into arguments, so they survive recreation; a recreated view starts from these
     * again, not from unsaved edits.
     */
    public static TextFontDialogFragment newInstance(int fontSize, int fontId, boolean bold, boolean italic, boolean underlined){
        TextFontDialogFragment dialogFragment = new TextFontDialogFragment();
        Bundle arg = new Bundle();
        arg.putInt(FONT_SIZE, fontSize);
        arg.putInt(FONT_ID, fontId);
        arg.putBoolean(FONT_BOLD, bold);
        arg.putBoolean(FONT_ITALIC, italic);
        arg.putBoolean(FONT_UNDERLINED, underlined);
        dialogFragment.setArguments(arg);

        return dialogFragment;
    }


    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.size_style_layout, container, false);
        Dialog dialog = getDialog();
        // Transparent window background so the inflated layout gives the dialog its look, with no
        // title bar.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        initFontSize();
        initFontFamily();
        initFontDecorations();

        mView.findViewById(R.id.text_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        mView.findViewById(R.id.text_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        return mView;
    }

    private void initFontFamily() {
        // Each button shows its own typeface and, when checked, records its own id in mFontId.
        RadioButton blackFontButton = mView.findViewById(R.id.r_black_radiobutton);
        blackFontButton.setTypeface(TypeFaces.get(getActivity(), "fonts/Roboto_Bold.ttf"));
        blackFontButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mFontId = R.id.r_black_radiobutton;
                }
            }
        });

        RadioButton regularFontButton = mView.findViewById(R.id.r_regular_radiobutton);
        regularFontButton.setTypeface(TypeFaces.get(getActivity(), "fonts/Roboto_Regular.ttf"));
        regularFontButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mFontId = R.id.r_regular_radiobutton;
                }
            }
        });

        RadioButton thinFontButton = mView.findViewById(R.id.r_thin_radiobutton);
        thinFontButton.setTypeface(TypeFaces.get(getActivity(), "fonts/Roboto_Thin.ttf"));
        thinFontButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mFontId = R.id.r_thin_radiobutton;
                }
            }
        });

        RadioGroup radioGroup = mView.findViewById(R.id.font_radiogroup);

        // The listeners are attached before check(), so selecting the initial button runs its
        // listener and sets mFontId; with no argument the regular button is chosen.
        int checkedId = getArguments().getInt(FONT_ID, R.id.r_regular_radiobutton);
        radioGroup.check(checkedId);
    }

    private void initFontDecorations(){

        Bundle args = getArguments();

        // The flags are read before the checkboxes are set, and the listeners then keep them in
        // step with the user's taps.
        mBold = args.getBoolean(FONT_BOLD, false);
        mItalic = args.getBoolean(FONT_ITALIC, false);
        mUnderlined = args.getBoolean(FONT_UNDERLINED, false);

        CheckBox boldCheckbox = mView.findViewById(R.id.bold_checkbox);
        boldCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mBold = isChecked;
            }
        });

        boldCheckbox.setChecked(mBold);

        CheckBox italicCheckBox = mView.findViewById(R.id.italic_checkbox);
        italicCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mItalic = isChecked;
            }
        });

        italicCheckBox.setChecked(mItalic);

        CheckBox underlineCheckBox = mView.findViewById(R.id.underlined_checkbox);
        underlineCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mUnderlined = isChecked;
            }
        });

        underlineCheckBox.setChecked(mUnderlined);

    }


    private void initFontSize() {

        mTextSizeSeekBar = mView.findViewById(R.id.text_size_seekbar);
        // Five positions, 0 to 4, map to sizes 20 to 60 in steps of 10.
        mTextSizeSeekBar.setMax(4);

        int textSize = getArguments().getInt(FONT_SIZE);
        // Inverse of save: size 30 gives 30/10 - 2 = 1, and sizes between steps round down, so 35
        // also gives 1. A missing size reads as 0 and gives -2, which the seek bar clamps to 0.
        textSize = (textSize/TEXT_SIZE_STEP) - 2; //progress starts from 0
        mTextSizeSeekBar.setProgress(textSize);
    }



    /**
     * The target fragment must be an AddTextFragment set as target, or the cast fails.
     */
    private void save(){

        // Progress 1 gives 1*10 + 20 = 30; progress 4 gives 60.
        int textSize = mTextSizeSeekBar.getProgress() * TEXT_SIZE_STEP + TEXT_SIZE_STEP*2;

        ((AddTextFragment)getTargetFragment()).setTextSizeStyle(mFontId, textSize, mBold, mItalic, mUnderlined);
        dismiss();
    }

    private void cancel(){

        dismiss();
    }

    /**
     * Runs after OK, Cancel or any other dismissal, so the keyboard is requested back on every
     * close; this also needs the target fragment.
     */
    @Override
    public void onDestroy(){
        ((AddTextFragment)getTargetFragment()).showKeyboard();
        super.onDestroy();
    }

}
