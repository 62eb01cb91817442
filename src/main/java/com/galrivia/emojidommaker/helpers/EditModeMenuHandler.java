/*
 * Builds the edit screen's custom action bar and forwards its buttons to the owning
 * EditModeFragment: cancel, save, help, undo, add text and colour. initActionBar must run before
 * any enable or disable call, because it assigns the undo and colour buttons those methods use.
 * Undo and colour start disabled and are greyed to half alpha; the fragment calls enableUndo and
 * enableColor when they apply. The help and colour dialogs go through back-stacked transactions
 * tagged "dialog", replacing any earlier one. A text-layer counter starting at 1 is kept here and
 * moved only by callers.
 */
package com.galrivia.emojidommaker.helpers;

import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galrivia.emojidommaker.R;
import com.galrivia.emojidommaker.commons.Images;
import com.galrivia.emojidommaker.fragments.AddTextFragment;
import com.galrivia.emojidommaker.fragments.ColorDialogFragment;
import com.galrivia.emojidommaker.fragments.EditModeFragment;
import com.galrivia.emojidommaker.fragments.GuidePopupDialogFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditModeMenuHandler {

    private final Logger logger = LoggerFactory.getLogger(EditModeMenuHandler.class);

    private EditModeFragment mFragment;
    private ImageView mUndoButton;
    private ImageView mColorButton;
    private ImageView mSaveButton;
    /**
     * Starts at 1 and changes only through updateTextLayersCount, which may add a negative amount.
     */
    private int mTextLayersCount;
    /**
     * Kept so refreshActionBar can reattach the same layout without inflating it again.
     */
    private RelativeLayout actionBarLayout;

    public EditModeMenuHandler(EditModeFragment fragment) {
        mFragment = fragment;
        mTextLayersCount = 1;
    }

    /**
     * Inflates the layout with no parent and attaches it as a full-size custom view, then wires
     * each button.
     */
    public void initActionBar() {
        //  set custom layout
        LayoutInflater inflater = mFragment.getMainActivity().getLayoutInflater();
        actionBarLayout = (RelativeLayout) inflater.inflate(R.layout.em_menu_layout, null);

        //  cancel and save buttons
        actionBarLayout.findViewById(R.id.em_cancel_button).setOnClickListener(new View.OnClickListener() {
                                                                                   @Override
                                                                                   public void onClick(
                                                                                           View v) {
                                                                                       //  "cancel" and back button are the same thing in edit mode
                                                                                       mFragment.getMainActivity().onBackPressed();
                                                                                   }
                                                                               });
        mSaveButton = actionBarLayout.findViewById(R.id.em_save_button);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               saveEdits();
                                           }
                                       });

        ActionBar actionBar = mFragment.getMainActivity().getSupportActionBar();

        // The mask covers custom, home and title, but only custom is set, so the home icon and
        // title are hidden.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM |
                ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setCustomView(actionBarLayout, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT));

        //  Add onClick listener for help button
        actionBarLayout.findViewById(R.id.em_help_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showGuidePopup();
            }
        });

        //  undo button
        mUndoButton = actionBarLayout.findViewById(R.id.em_undo_button);
        mUndoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undo();
            }
        });
        // Undo starts unavailable until the fragment calls enableUndo.
        disableUndo();

        //  add text button
        actionBarLayout.findViewById(R.id.em_text_mode_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addTextLayer(null);
            }
        });

        //  colour button
        mColorButton = actionBarLayout.findViewById(R.id.em_color_button);
        mColorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorDialog();
            }
        });
        // Colour starts unavailable until the fragment calls enableColor.
        disableColor();
    }

    public void refreshActionBar() {
        mFragment.getMainActivity().getSupportActionBar().setCustomView(actionBarLayout);
    }

    /**
     * Restores the view first, then disables save so repeated taps cannot start a second save
     * task; nothing here enables it again.
     */
    private void saveEdits() {
        mFragment.restoreViewAtPosition();
        if (mSaveButton != null) {
            mSaveButton.setEnabled(false);
        }
        mFragment.startSaveTask();
        logger.info("saveEdits()");
    }

    /**
     * Does nothing while the guide overlay is visible. Otherwise it removes any "dialog" fragment
     * and puts the popup on the back stack, so Back dismisses it.
     */
    public void showGuidePopup() {
        if (!mFragment.isGuideOverlayVisible()) {
            FragmentTransaction fragmentTransaction =
                    mFragment.getMainActivity().getSupportFragmentManager().beginTransaction();
            Fragment prev = mFragment.getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                fragmentTransaction.remove(prev);
            }
            fragmentTransaction.addToBackStack(null);

            GuidePopupDialogFragment popup = new GuidePopupDialogFragment();
            popup.show(fragmentTransaction, "dialog");
        }
    }


    private void showColorDialog() {
        //  show colour choice dialog

        FragmentTransaction fragmentTransaction =
                mFragment.getMainActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = mFragment.getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }
        fragmentTransaction.addToBackStack(null);

        // Opens seeded with the current fill colour; choosing a colour calls setFillColor(color,
        // true), and closing without a choice does nothing.
        ColorDialogFragment colorPicker = ColorDialogFragment.newInstance(mFragment.getFillColor());
        colorPicker.setTargetFragment(mFragment, 0);
        colorPicker.setOnColorDialogListener(new ColorDialogFragment.OnColorDialogListener() {
            @Override
            public void onDialogClosed() {

            }

            @Override
            public void onColorSelected(int color) {
                mFragment.setFillColor(color, true);
            }
        });

        colorPicker.show(fragmentTransaction, "dialog");
        logger.info("showColorDialog()");
    }

    /**
     * Undo goes back one step, then stays disabled until the fragment enables it again.
     */
    private void undo() {
        mFragment.undoLastAction();
        disableUndo();
        logger.info("undo()");
    }

    /**
     * Full alpha marks enabled; from Jelly Bean on setImageAlpha is used, older versions fall back
     * to setAlpha.
     */
    public void enableUndo() {
        mUndoButton.setEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mUndoButton.setImageAlpha(255);
        } else {
            mUndoButton.setAlpha(255);
        }
    }

    public void disableUndo() {
        mUndoButton.setEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mUndoButton.setImageAlpha(128);
        } else {
            mUndoButton.setAlpha(128);
        }
    }

    /**
     * Fits a square of the frame's shorter side, centred: a 1080x1500 frame gives side 1080, top
     * margin 210 and side margin 0. A null layer adds new text, while editTextLayer passes an
     * existing one. The fragment is added over fragment_layout on the back stack.
     */
    private void addTextLayer(Images layer) {
        FragmentTransaction fragmentTransaction =
                mFragment.getMainActivity().getSupportFragmentManager().beginTransaction();
        FrameLayout frame = mFragment.getFrameLayout();
        int width = frame.getWidth();
        int height = frame.getHeight();
        int smallerSide = width < height ? width : height;
        int topMargin = (height - smallerSide) / 2;
        int sideMargin = (width - smallerSide) / 2;
        AddTextFragment addText = AddTextFragment.newInstance(smallerSide, topMargin, sideMargin, layer);
        addText.setTargetFragment(mFragment, 0);
        fragmentTransaction.add(R.id.fragment_layout, addText);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        logger.info("addTextLayer()");
    }

    public void editTextLayer(Images layer) {
        addTextLayer(layer);
        logger.info("editTextLayer()");
    }

    public int getTextLayersCount() {
        return mTextLayersCount;
    }

    public void updateTextLayersCount(int toAdd) {
        mTextLayersCount += toAdd;
    }

    public void enableColor() {
        mColorButton.setEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mColorButton.setImageAlpha(255);
        } else {
            mColorButton.setAlpha(255);
        }
        logger.info("enableColor()");
    }

    /**
     * Half alpha (128) greys the button out while it is disabled.
     */
    public void disableColor() {
        mColorButton.setEnabled(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mColorButton.setImageAlpha(128);
        } else {
            mColorButton.setAlpha(128);
        }
        logger.info("disableColor()");
    }

}
