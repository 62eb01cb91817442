package com.galrivia.emojidommaker.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;

public class Utils {

    /**
     * The URI under which another app may read or write the file. From Android 7.0 a file URI may
     * not leave the app, so it is a content URI of the manifest's FileProvider (only the folders
     * in xml/file_paths); before that a plain file URI.
     */
    public static Uri getUri(File file, Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match the provider's in the manifest; a file outside its
            // configured paths makes getUriForFile throw IllegalArgumentException.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        }
        return Uri.fromFile(file);
    }
}
