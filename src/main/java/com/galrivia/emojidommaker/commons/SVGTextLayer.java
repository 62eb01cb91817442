/*
 * Groups a text layer's SVG parts: the root attributes, the text lines and the text element's
 * attributes. The file name is set separately because the constructor leaves it null.
 */
package com.galrivia.emojidommaker.commons;

import java.util.List;

public class SVGTextLayer {
    public List<SVGAttributes> mHeader;
    public List<TextLine> mText;
    public List<SVGAttributes> mTextTag;
    public String mFileName;

    public SVGTextLayer(List<SVGAttributes> header, List<TextLine> textLines, List<SVGAttributes> textTag){
        mHeader = header;
        mText = textLines;
        mTextTag = textTag;
    }
}
