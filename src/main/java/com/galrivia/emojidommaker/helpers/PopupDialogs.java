package com.galrivia.emojidommaker.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AppCompatActivity;

public class PopupDialogs {

    public static final String PREF_SETTINGS_CACHED_DATE = "";

    public static final String SHARE_COUNT = "share_count";
    public static final String SAVE_SHARE_COUNT = "save_share_count";

    public static final String IS_RATING_INVITATION_ENABLED = "is_rating_invitation_enabled";

    /**
     * This is the interval between rating prompts, applied with % to the save/share count.
     */
    public static final int RATING_INVITATION_COUNT = 15;

    /**
     * Writes the value of the save/share counter into preferences.
     * Writes using commit, instead of apply.
     *
     * @param shareCount the value of the counter
     */
    public static void setSaveShareCount(AppCompatActivity appCompatActivity, int shareCount) {
        SharedPreferences.Editor editor = appCompatActivity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putInt(SAVE_SHARE_COUNT, shareCount);
        editor.commit();
    }

    /**
     * Retrieves the value of the save/share counter from preferences.
     *
     * @return the value of the counter
     */
    public static int getSaveShareCount(AppCompatActivity appCompatActivity) {
        int count = appCompatActivity.getPreferences(Context.MODE_PRIVATE).getInt(SAVE_SHARE_COUNT, 0);
        // a saturated counter is reduced modulo the rating invitation count
        if (count == Integer.MAX_VALUE) {
            return count % RATING_INVITATION_COUNT;
        } else {
            return count;
        }
    }

    /**
     * Reads the value for enabling/disabling Rating Invitation popup from
     * preferences.
     *
     * @return the boolean value whether to enable or disable the popup
     */
    public static boolean isRatingInvitationEnabled(AppCompatActivity appCompatActivity) {
        return appCompatActivity.getPreferences(Context.MODE_PRIVATE).getBoolean(
                IS_RATING_INVITATION_ENABLED, true);
    }

    /**
     * Writes the value for enabling/disabling Rating Invitation popup only into preferences.
     * Writes using commit, instead of apply.
     */
    public static void setRatingInvitationEnabled(AppCompatActivity appCompatActivity, boolean isEnabled) {
        SharedPreferences.Editor editor = appCompatActivity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putBoolean(IS_RATING_INVITATION_ENABLED, isEnabled);
        editor.commit();
    }
}
