/*
 * Holds the log file path, set once by init to log.txt in the internal files directory; null
 * before init.
 */
package com.galrivia.emojidommaker.helpers;

import android.content.Context;

public class FileHelper {


    private static String logFilePath;

    public static void init(Context context){
		if (logFilePath == null) {
			logFilePath = context.getFilesDir().getPath() + "/log.txt";
		}			
	}

    public static String getLogFilePath(){
        return logFilePath;
    }
}
