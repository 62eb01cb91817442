/*
 * One SVG attribute as a public name and value pair.
 */
package com.galrivia.emojidommaker.commons;

public class SVGAttributes {

    public String mName;
    public String mValue;

    public SVGAttributes(String name, String value) {
        mName = name;
        mValue = value;
    }
}
