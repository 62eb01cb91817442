/*
 * Kinds of edit that can be recorded as the latest action: adding text, changing color or editing
 * an image.
 */
package com.galrivia.emojidommaker.commons;

public enum LastAction {
    AddText,
    ChangeColor,
    EditImage
}
