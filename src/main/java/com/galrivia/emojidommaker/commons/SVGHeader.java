/*
 * Builds the attribute list for an SVG root element. It declares a 1024 by 1024 pixel canvas at
 * the origin with the SVG and XLink namespaces.
 */
package com.galrivia.emojidommaker.commons;

import java.util.ArrayList;
import java.util.List;

public class SVGHeader {

    private static String VERSION = "version";
    private static String XMLNS = "xmlns";
    private static String XMLNS_XLINK = "xmlns:xlink";
    private static String X = "x";
    private static String Y = "y";
    private static String WIDTH = "width";
    private static String HEIGHT = "height";
    private static String VIEWBOX = "viewBox";
    private static String ENABLE_BACKGROUND = "enable-background";
    private static String XML_SPACE = "xml:space";

    /**
     * A new list is built on each call, so changes a caller makes never reach other callers.
     * Entries keep this insertion order.
     */
    public static List<SVGAttributes> getHeaderAttrs() {
        List<SVGAttributes> toReturn = new ArrayList<>();

        toReturn.add(new SVGAttributes(VERSION, "1.1"));
        toReturn.add(new SVGAttributes(XMLNS, "http://www.w3.org/2000/svg"));
        toReturn.add(new SVGAttributes(XMLNS_XLINK, "http://www.w3.org/1999/xlink"));
        toReturn.add(new SVGAttributes(X, "0px"));
        toReturn.add(new SVGAttributes(Y, "0px"));
        toReturn.add(new SVGAttributes(WIDTH, "1024px"));
        toReturn.add(new SVGAttributes(HEIGHT, "1024px"));
        // The viewBox matches the width and height, so one user unit maps to one pixel. Resizing
        // means updating width, height, viewBox and enable-background together.
        toReturn.add(new SVGAttributes(VIEWBOX, "0 0 1024 1024"));
        toReturn.add(new SVGAttributes(ENABLE_BACKGROUND, "new 0 0 1024 1024"));
        toReturn.add(new SVGAttributes(XML_SPACE, "preserve"));

        return toReturn;
    }
}
