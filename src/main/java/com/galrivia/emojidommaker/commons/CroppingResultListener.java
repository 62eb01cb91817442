/*
 * Callback pair through which a cropping step reports success or failure.
 */
package com.galrivia.emojidommaker.commons;

public interface CroppingResultListener {
    void onCroppingSuccess();

    void onCroppingFail();
}
