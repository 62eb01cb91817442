package com.galrivia.emojidommaker.commons;

/**
 * One line of a text layer with the start of its baseline, in the 1024-wide SVG space.
 */
public class TextLine {

    public String mText;
    public float mX;
    public float mY;

    /**
     * x and y are where the baseline starts, not the top of the text.
     */
    public TextLine(String text, float x, float y) {
        mText = text;
        mX = x;
        mY = y;
    }
}
