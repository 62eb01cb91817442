/*
 * Shows a guide popup as a dialog with a transparent background, no title, no dimming behind it,
 * and closing on a touch outside. In Arabic locales the title and message are right-aligned.
 * onResume sets 20-pixel side margins on the root view before the dialog resumes.
 */
package com.galrivia.emojidommaker.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galrivia.emojidommaker.R;

public class GuidePopupDialogFragment extends DialogFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.guide_dialog_fragment, container, false);
        Dialog dialog = getDialog();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setCanceledOnTouchOutside(true);

        // Align dialog text to the right side for Arabic only
        if (getResources().getConfiguration().locale.getLanguage().equals("ar")) {
            TextView dialogCaption = view.findViewById(R.id.guide_title);
            TextView dialogMessage = view.findViewById(R.id.guide_message);
            dialogCaption.setGravity(Gravity.RIGHT);
            dialogMessage.setGravity(Gravity.RIGHT);
        }
        return view;
    }

    @Override
    public void onResume() {
        View dialogView = getView();
        // The cast requires FrameLayout params. The margins are raw pixels that are not scaled for
        // density, so the visible gap changes with screen density.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) dialogView.getLayoutParams();
        // Set side margins in pixels
        layoutParams.leftMargin = 20;
        layoutParams.rightMargin = 20;
        dialogView.setLayoutParams(layoutParams);
        super.onResume();
    }

}
