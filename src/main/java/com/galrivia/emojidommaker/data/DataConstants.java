package com.galrivia.emojidommaker.data;

import android.net.Uri;

import com.galrivia.emojidommaker.commons.Category;

/**
 * Stores all the information used in data provider related classes
 * 
 */
public class DataConstants {

	/**
	 * Database authority that uniquely represents the entire provider.
	 */
	public static final String DB_AUTHORITY = "com.galrivia.emojidommaker.data";
	/**
	 * Database name.
	 */
	public static final String DB_NAME = "images.sqlite";
	/**
	 * Images table name.
	 */
	public static final String IMAGES_TABLE_NAME = "images";
	/**
	 * Smiley table name.
	 */
	public static final String SMILEY_TABLE_NAME = "smiley_content";
	/**
	 * Database table code.
	 */
	public static final int IMAGES_TABLE_CODE = 100;

	/**
	 * Database table code.
	 */
	public static final int SMILEY_TABLE_CODE = 200;

	/**
	 * 3rd party URI scheme for the assets folder
	 */
	public static final String TOOL_ICON_URI = "assets://tool icons/";

	/**
	 * Path prefix of the large images
	 */
	public static final String LARGE_IMAGE_URI = "images large/";
	
	/**
	 * All columns in the images table.
	 */
	public static final String COLUMN_CATEGORY = "category";
	/**
	 * These names serve as DB column names and also as XML attribute names in the saved content
	 * file.
	 */
	public static final String COLUMN_WAS_EDITED = "was_edited";
	public static final String COLUMN_TOOL_ICON = "tool_icon";
	public static final String COLUMN_HAIR_UNIQUE = "is_hair_unique";
	public static final String COLUMN_LARGE_IMAGE = "large_image";
	public static final String COLUMN_POSITION = "position";
	public static final String COLUMN_COLOR = "color";
	public static final String COLUMN_ORIG_COLOR = "orig_color";

	/**
	 * Value by which images table is to be sorted by default.
	 */
	public static final String IMAGES_SORT_ORDER = "(CASE " + COLUMN_CATEGORY + " WHEN '" + Category.Body.name() + "' THEN 1"
			+"\nWHEN '" + Category.Eyes.name() + "' THEN 2"
			+"\nWHEN '" + Category.Mouth.name() + "' THEN 3"
			+"\nWHEN '" + Category.Hair.name() + "' THEN 4"
			+"\nWHEN '" + Category.Other.name() + "' THEN 5"
			+"\nELSE 100 END) ASC, " + COLUMN_POSITION + " ASC";

	/**
	 * Value by which smiley table is to be sorted by default.
	 */
	public static final String SMILEY_SORT_ORDER = COLUMN_POSITION + " ASC";
	/**
	 * Database version key.
	 */
	public static final String DB_VERSION_KEY = "db_version";
	/**
	 * Database version value.
	 */
	public static final int DB_VERSION = 7;
	/**
	 * Content URI for the images table in the provider.
	 */
	public static final Uri IMAGES_DATA_URI = Uri.parse("content://" + DB_AUTHORITY).buildUpon().appendPath(IMAGES_TABLE_NAME).build();

	/**
	 * Content URI for the smiley table in the provider.
	 */
	public static final Uri SMILEY_DATA_URI = Uri.parse("content://" + DB_AUTHORITY).buildUpon().appendPath(SMILEY_TABLE_NAME).build();
}
