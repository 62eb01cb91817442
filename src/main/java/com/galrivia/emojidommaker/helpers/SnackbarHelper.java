/*
 * Builds and shows Snackbars that share one look: yellow action text, at most two message lines,
 * and a tap on the bar dismisses it while no action button is visible. The make methods only build
 * the bar and leave show to the caller. The show methods build it with the medium or long
 * duration, show it at once and log its text.
 */
package com.galrivia.emojidommaker.helpers;

import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import com.galrivia.emojidommaker.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to show the Snackbar popups.
 */
public class SnackbarHelper {

    private static final int SNACKBAR_MAX_LINES = 2;

    private static final Logger sLogger = LoggerFactory.getLogger(SnackbarHelper.class);

    /**
     * These durations go to Snackbar.make, which takes -2 as its indefinite length and other
     * values as milliseconds.
     */
    public static final short INDEFINITE_SNACK = -2;
    public static final short LONG_SNACK = 5000;
    public static final short MED_SNACK = 3500;
    public static final short SHORT_SNACK = 2000;

    public static Snackbar showBaseSnackbar(View mainView, String text) {
        Snackbar snackbar = makeSnackbar(mainView, text, MED_SNACK);
        snackbar.show();
        sLogger.debug("Snackbar shown: \"" + text + "\"");
        return snackbar;
    }

    /**
     * Callers must call show() themselves; the message view is looked up by the design library's
     * snackbar_text id to cap its line count.
     */
    public static Snackbar makeSnackbar(View mainView, String text, int length) {
        sLogger.debug("Snackbar was made with text : " + text);
        Snackbar snackbar = Snackbar.make(mainView, text, length);
        snackbar.setActionTextColor(Color.YELLOW);
        View snackbarView = snackbar.getView();
        makeSnackbarDismissableIfNoAction(snackbar, snackbarView);
        TextView tv = snackbarView.findViewById(R.id.snackbar_text);
        tv.setMaxLines(SNACKBAR_MAX_LINES);
        return snackbar;
    }

    public static Snackbar makeSnackbar(@NonNull View mainView, @StringRes int resId, int length) {
        // The string is resolved only for the log line; Snackbar.make resolves resId itself.
        String text = mainView.getContext().getString(resId);
        sLogger.debug("Snackbar was made with text : " + text);
        Snackbar snackbar = Snackbar.make(mainView, resId, length);
        snackbar.setActionTextColor(Color.YELLOW);
        View snackbarView = snackbar.getView();
        makeSnackbarDismissableIfNoAction(snackbar, snackbarView);
        TextView tv = snackbarView.findViewById(R.id.snackbar_text);
        tv.setMaxLines(SNACKBAR_MAX_LINES);
        return snackbar;
    }

    /**
     * Visibility is checked at tap time, so an action added with setAction after make, which shows
     * the action button, turns tap-to-dismiss off for that bar.
     */
    private static void makeSnackbarDismissableIfNoAction(final Snackbar snackbar, final View snackbarView) {
		snackbarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (snackbarView.findViewById(R.id.snackbar_action).getVisibility() != View.VISIBLE) {
					snackbar.dismiss();
				}
			}
		});
	}

    public static Snackbar showBaseSnackbar(View mainView, @StringRes int resId) {
    	Snackbar snackbar = makeSnackbar(mainView, resId, MED_SNACK);
	    snackbar.show();
    	sLogger.debug("Snackbar shown: \"" + mainView.getResources().getString(resId) + "\"");
    	return snackbar;
    }

    public static Snackbar showLongSnackbar(View mainView, @StringRes int resId) {
    	Snackbar snackbar = makeSnackbar(mainView, resId, LONG_SNACK);
	    snackbar.show();
    	sLogger.debug("Snackbar shown: \"" + mainView.getResources().getString(resId) + "\"");
    	return snackbar;
    }
    
    public static Snackbar showLongSnackbar(View mainView, String text) {
        Snackbar snackbar = makeSnackbar(mainView, text, LONG_SNACK);
        snackbar.show();
        sLogger.debug("Snackbar shown: \"" + text + "\"");
        return snackbar;
    }

}
