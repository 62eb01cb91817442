/*
 * Choices for random mode, used by their constant names as they stand.
 */
package com.galrivia.emojidommaker.commons;

public enum RandomModeOption {
    none,
    unique,
    moustaches,
    both
}
