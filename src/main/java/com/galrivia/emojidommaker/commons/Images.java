/*
 * Describes one emoji part by its category, large-image name and tool-icon name. Public flags for
 * color, editing, text-tool and bitmap state are set directly by other code. Equality compares
 * only the two names, ignoring case for the large image.
 */
package com.galrivia.emojidommaker.commons;

public class Images {

    /**
     * Every new instance starts with this index until a caller assigns a real position.
     */
    public static final int UNPOSITIONED_INDEX = -1;

    public Category mCategory;
    public String mLargeImage;
    public String mToolIcon;
    public String mFillColor;
    public String mOriginalColor;
    public boolean mIsHairUnique;
    public boolean mIsTextTool;
    public int mPositionIndex;
    public boolean mWasEdited;
    public boolean mHasColor;
    public boolean mIsBitmap;

    public Images(Category category, String largeImage, String toolIcon){
        mCategory = category;
        mLargeImage = largeImage;
        mToolIcon = toolIcon;

        mPositionIndex = UNPOSITIONED_INDEX;
        mIsHairUnique = true;
        mWasEdited = false;
        mIsTextTool = false;
        mIsBitmap = false;
        mHasColor = false;
    }

    @Override
    public String toString(){
        return String.format("Category: %s\t" +
                "LargeImage: %s\t" +
                "ToolIcon: %s\t" +
                "PositionIndex: %d\t" +
                "HairUnique: %s\t" +
                "WasEdited: %s", mCategory.name(), mLargeImage, mToolIcon, mPositionIndex, mIsHairUnique, mWasEdited);
    }

    @Override
    public boolean equals(Object o){
        // Two items with the same names are equal whatever their flags, so list indexOf and remove
        // in the tool adapter match on names alone.
        Images other = (Images)o;
        return mLargeImage.equalsIgnoreCase(other.mLargeImage) && mToolIcon.equals(other.mToolIcon);
    }
}
