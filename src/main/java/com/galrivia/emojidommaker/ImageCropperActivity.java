/*
 * Extends the image-cropping screen with a custom action bar: cancel finishes with result code 2,
 * and save disables its own button and then calls onSaveClicked from the base class.
 */
package com.galrivia.emojidommaker;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.LinearLayout;

import com.galrivia.imagecropper.CropImageActivity;

public class ImageCropperActivity extends CropImageActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        /* Set the customized Action Bar
         */
        LinearLayout layout = (LinearLayout)getLayoutInflater()
                .inflate(R.layout.cropping_actionbar_layout, null);

        View cancelButton = layout.findViewById(R.id.em_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // result code 2: cancelled by the user
                setResult(2);
                finish();
            }
        });

        View saveButton = layout.findViewById(R.id.em_save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled first so that further taps are ignored while the save
                // runs.
                view.setEnabled(false);
                onSaveClicked();
            }
        });

        ActionBar actionBar = getSupportActionBar();

        // The mask covers home, title and custom view, but only the custom flag is set, so home
        // and title are switched off.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                    ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM
                            | ActionBar.DISPLAY_SHOW_TITLE);


        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT,
                ActionBar.LayoutParams.MATCH_PARENT);

        // The inflated layout fills the whole action bar.
        actionBar.setCustomView(layout, params);
    }
}
