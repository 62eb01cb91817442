/*
 * Shows a dialog that invites the user to rate the app, listing three options through
 * RatingInvitationItemAdapter. The window is set up like the guide popup: transparent background,
 * no title, no dimming, and it closes on an outside touch. A click on a row dismisses the dialog
 * and then acts by position. The first two rows call the MenuHandler of the target fragment, which
 * must be a MainMakerFragment. The last row turns the invitation off through PopupDialogs.
 */
package com.galrivia.emojidommaker.fragments;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galrivia.emojidommaker.R;
import com.galrivia.emojidommaker.adapters.RatingInvitationItemAdapter;
import com.galrivia.emojidommaker.helpers.PopupDialogs;

public class RatingInvitationDialogFragment extends DialogFragment
        implements AdapterView.OnItemClickListener {

    /**
     * These positions must match the order of the items array in onCreateView; reordering one
     * without the other changes what each row does.
     */
    public static final int MENU_ITEM_RATE_EMOJIDOM = 0;
    public static final int MENU_ITEM_SEND_FEEDBACK = 1;
    public static final int MENU_ITEM_DONT_SHOW = 2;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rating_invitation_dialog_fragment, container, false);
        Dialog dialog = getDialog();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.setCanceledOnTouchOutside(true);

        // Align dialog text to the right side for Arabic only
        if (getResources().getConfiguration().locale.getLanguage().equals("ar")) {
            // Only the caption is right-aligned for Arabic; the list rows keep their adapter's
            // layout.
            TextView dialogCaption = view.findViewById(R.id.rating_invitation_caption);
            dialogCaption.setGravity(Gravity.RIGHT);
        }

        // This order fixes the row positions that the MENU_ITEM constants refer to.
        String[] items = {
                getResources().getString(R.string.rating_invitation_rate_emojidom),
                getResources().getString(R.string.rating_invitation_send_feedback),
                getResources().getString(R.string.rating_invitation_dont_show)
        };
        RatingInvitationItemAdapter adapter = new RatingInvitationItemAdapter(getActivity(), items);
        ListView list = view.findViewById(R.id.rating_invitations_listview);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        View dialogView = getView();
        // Same 20-pixel side margins as the guide popup, applied before the dialog resumes.
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) dialogView.getLayoutParams();
        // Set side margins in pixels
        layoutParams.leftMargin = 20;
        layoutParams.rightMargin = 20;
        dialogView.setLayoutParams(layoutParams);
        super.onResume();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A position outside 0 to 2 matches no case, so nothing happens and the dialog stays open.
        switch (position) {
            case MENU_ITEM_RATE_EMOJIDOM:
                dismiss();
                ((MainMakerFragment) getTargetFragment()).getMenuHandler().rateApp();
                break;
            case MENU_ITEM_SEND_FEEDBACK:
                dismiss();
                ((MainMakerFragment) getTargetFragment()).getMenuHandler().sendFeedback();
                break;
            case MENU_ITEM_DONT_SHOW:
                dismiss();
                // This saves the choice through PopupDialogs and does not use the target fragment.
                PopupDialogs.setRatingInvitationEnabled((AppCompatActivity) getActivity(), false);
                break;
        }
    }
}
