package com.galrivia.emojidommaker.helpers;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Makes one saved file known to the media store, so it shows in the gallery.
 */
public class SingleFileMediaScanner {

    /**
     * The scan runs in the background; the mime type is guessed from the file extension.
     */
    public SingleFileMediaScanner(Context context, File file) {
        // No callback is passed, so the caller never learns when the scan ends or whether it
        // succeeded.
        MediaScannerConnection.scanFile(context, new String[]{ file.getAbsolutePath() }, null, null);
    }
}
