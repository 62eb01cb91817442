/*
 * Part categories an Images entry is filed under; blank tool-strip placeholders use Body.
 */
package com.galrivia.emojidommaker.commons;

public enum Category {
    Body,
    Eyes,
    Mouth,
    Hair,
    Other,
    Accessories,
    Moustache,
    Earrings
}
