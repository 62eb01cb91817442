/*
 * Ties a usage count to the string resource of the nag message shown at that count.
 */
package com.galrivia.emojidommaker.commons;

import com.galrivia.emojidommaker.R;

public enum NagScreens {
    FIRST(6, R.string.nag_screen_first_body),
    SECOND(16, R.string.nag_screen_second_body),
    THIRD(29, R.string.nag_screen_third_body),
    FOURTH(49, R.string.nag_screen_fourth_body),
    FIFTH(25, R.string.nag_screen_fifth_body);

    public int count;
    public int messageResId;

    NagScreens(int count, int messageResId){
        this.count = count;
        this.messageResId = messageResId;
    }

    /**
     * Requires an exact match on count. Any count without an entry, such as 7, falls back to
     * FIFTH, which is also the exact match for 25.
     */
    public static NagScreens findByCount(int count){
        for(NagScreens screen : values()){
            if(screen.count == count){
                return screen;
            }
        }
        //returns the average fifth option
        return FIFTH;
    }
}
