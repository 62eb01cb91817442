package com.galrivia.emojidommaker.util;

import android.os.Build;

/**
 * Facts about the platform the app runs on.
 */
public class AppInfo {

    /**
     * Runtime permissions apply from Android 6.0 (API 23) on.
     */
    public static boolean hasMarshmallow() {
        // VERSION_CODES.M is 23; true on Marshmallow and every later release.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
