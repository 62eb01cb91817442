/*
 * Keeps the smiley_content table and an XML copy of it under the edited-layers directory in step.
 * addImagesToSmile empties the table, inserts one row per image and then rewrites the whole file,
 * while updateSmiley changes rows by position without touching the file. restoreSmileyContent
 * parses the file into a sparse array and hands it to addImagesToSmile, so a restore also rewrites
 * the file it read. The XML attributes carry the same names as the table columns.
 */
package com.galrivia.emojidommaker.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.support.v4.util.SparseArrayCompat;
import android.util.Log;
import android.util.Xml;

import com.galrivia.emojidommaker.commons.Category;
import com.galrivia.emojidommaker.commons.Images;
import com.galrivia.emojidommaker.helpers.BitmapUtils;
import com.galrivia.emojidommaker.helpers.SVGHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A helper class that simplifies manipulation with content provider data
 *
 */
public class DataWrapper {

	/**
	 * Used only for the missing fill colour notice; I/O and parse errors go to android Log
	 * instead.
	 */
	private final Logger logger = LoggerFactory.getLogger(DataWrapper.class);

	Context mContext;
	ContentResolver mContentResolver;
	private static final String IMAGES_TAG = "images";
	private static final String IMAGE_ITEM_TAG = "item";
	private static final String CONTENT_FILE = "smiley_content.xml";

	/**
	 * Default constructor.
	 * @param context current context
	 */
	public DataWrapper(Context context) {
		mContentResolver = context.getContentResolver();
		mContext = context;
	}

	/**
	 * Adds images to the smiley table.
	 *
	 * @param imagesSparse sparse array of images to add to the smiley table
	 */
	public void addImagesToSmile(SparseArrayCompat<Images> imagesSparse) {
		// Deleting every row first makes the table hold exactly the given images; nothing is
		// merged with earlier rows.
		cleanData();
		// One ContentValues is reused for every row; each pass puts all eight columns, so no value
		// from the previous image is left over.
		ContentValues data = new ContentValues();
		Images item;
		for (int i = 0; i < imagesSparse.size(); i++) {
			item = imagesSparse.valueAt(i);
			data.put(DataConstants.COLUMN_POSITION, item.mPositionIndex);
			data.put(DataConstants.COLUMN_CATEGORY, item.mCategory.toString());
			data.put(DataConstants.COLUMN_LARGE_IMAGE, item.mLargeImage);
			data.put(DataConstants.COLUMN_TOOL_ICON, item.mToolIcon);
			data.put(DataConstants.COLUMN_HAIR_UNIQUE, item.mIsHairUnique ? 1 : 0);
			data.put(DataConstants.COLUMN_WAS_EDITED, item.mWasEdited ? 1 : 0);
			// Images without colour store SQL NULL in both colour columns, whatever mFillColor
			// holds.
			data.put(DataConstants.COLUMN_COLOR, item.mHasColor? item.mFillColor : null);
			data.put(DataConstants.COLUMN_ORIG_COLOR, item.mHasColor? item.mOriginalColor : null);
			mContentResolver.insert(DataConstants.SMILEY_DATA_URI, data);
		}
		// The file is written after every insert has been issued, from the same array, so it lists
		// the same items as the table.
		saveContentToFile(imagesSparse);
	}

	/**
	 * Updates image in the smiley table.
	 *
	 * @param image image to update
	 */
	public void updateSmiley(Images image) {
		ContentValues data = new ContentValues();

		data.put(DataConstants.COLUMN_POSITION, image.mPositionIndex);
		data.put(DataConstants.COLUMN_CATEGORY, image.mCategory.toString());
		data.put(DataConstants.COLUMN_LARGE_IMAGE, image.mLargeImage);
		data.put(DataConstants.COLUMN_TOOL_ICON, image.mToolIcon);
		data.put(DataConstants.COLUMN_HAIR_UNIQUE, image.mIsHairUnique);
		// Any update marks the row edited, whatever mWasEdited holds on the image.
		data.put(DataConstants.COLUMN_WAS_EDITED, true);
		data.put(DataConstants.COLUMN_COLOR,
			image.mHasColor ? image.mFillColor : null);
		data.put(DataConstants.COLUMN_ORIG_COLOR,
			image.mHasColor ? image.mOriginalColor : null);

		// Rows are matched by position only, so every row with that position index is rewritten;
		// if none match, nothing changes.
		mContentResolver.update(DataConstants.SMILEY_DATA_URI, data,
			DataConstants.COLUMN_POSITION + "=" + image.mPositionIndex,
			null);
	}

	/**
	 * Saves smiley content to file
	 */
	private void saveContentToFile(SparseArrayCompat<Images> imagesSparse) {
		XmlSerializer serializer = Xml.newSerializer();
		// Turns on indented output; restoreSmileyContent passes over the added whitespace because
		// it acts only on start tags.
		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", IMAGES_TAG);
			Images image;
			for (int i = 0; i < imagesSparse.size(); i++) {
				image = imagesSparse.valueAt(i);
				serializer.startTag("", IMAGE_ITEM_TAG);
				serializer.attribute("", DataConstants.COLUMN_POSITION, String.valueOf(image.mPositionIndex));
				serializer.attribute("", DataConstants.COLUMN_CATEGORY, image.mCategory.toString());
				serializer.attribute("", DataConstants.COLUMN_LARGE_IMAGE, image.mLargeImage);
				serializer.attribute("", DataConstants.COLUMN_TOOL_ICON, image.mToolIcon);
				serializer.attribute("", DataConstants.COLUMN_HAIR_UNIQUE, String.valueOf(image.mIsHairUnique ? 1 : 0));
				serializer.attribute("", DataConstants.COLUMN_WAS_EDITED, String.valueOf(image.mWasEdited ? 1 : 0));
				// Without colour both colour attributes are written as empty strings, which
				// restore reads back as mHasColor false.
				serializer.attribute("", DataConstants.COLUMN_COLOR, image.mHasColor ? image.mFillColor : "");
				serializer.attribute("", DataConstants.COLUMN_ORIG_COLOR, image.mHasColor ? image.mOriginalColor : "");
				serializer.endTag("", IMAGE_ITEM_TAG);
			}
			serializer.endTag("", IMAGES_TAG);
			serializer.endDocument();
			BitmapUtils.checkEditsDirectoryExistence(mContext);
			File file = new File(BitmapUtils.PATH_TO_EDITED_LAYERS, CONTENT_FILE);
			SVGHelper.writeSVGToFile(file, writer.toString());
		} catch (IOException e) {
			Log.e("DataWrapper saveContentToFile",  e.getMessage());
		}
	}

	/**
	 * Restores smiley content to DB from XML file
	 * @param context current context
	 */
	public void restoreSmileyContent(Context context) {
		BitmapUtils.checkEditsDirectoryExistence(mContext);
		File file = new File(BitmapUtils.PATH_TO_EDITED_LAYERS, CONTENT_FILE);
		// With no saved file the method does nothing and the table keeps its rows.
		if (file.exists()) {
			SparseArrayCompat<Images> imagesSparse = new SparseArrayCompat<Images>();
			try {
				BufferedInputStream input = new BufferedInputStream(new FileInputStream(file));
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(input, null);
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.nextTag();
				Images newImage;
				int counter = 0;
				while (parser.next() != XmlPullParser.END_DOCUMENT) {
					if (parser.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}
					if (parser.getName().equalsIgnoreCase(IMAGE_ITEM_TAG)) {
						// Starts from a bare Images; any attribute missing from the item leaves
						// that field as constructed.
						newImage = new Images(null, null, null);
						String attrName;
						String attrValue;
						int attrCount = parser.getAttributeCount();
						for (int i = 0; i < attrCount; i++) {
							attrName = parser.getAttributeName(i);
							attrValue = parser.getAttributeValue(i);
							if (attrName.equalsIgnoreCase(DataConstants.COLUMN_POSITION)) {
								newImage.mPositionIndex = Integer.parseInt(attrValue);
							} else if (attrName.equalsIgnoreCase(DataConstants.COLUMN_CATEGORY)) {
								newImage.mCategory = Category.valueOf(attrValue);
							} else if (attrName.equalsIgnoreCase(DataConstants.COLUMN_LARGE_IMAGE)) {
								newImage.mLargeImage = attrValue;
							} else if (attrName.equalsIgnoreCase(DataConstants.COLUMN_TOOL_ICON)) {
								newImage.mToolIcon = attrValue;
							} else if (attrName.equalsIgnoreCase(DataConstants.COLUMN_HAIR_UNIQUE)) {
								// Any non-zero number reads as true, so "1" and "2" both give
								// true.
								newImage.mIsHairUnique = Integer.parseInt(attrValue) == 0 ? false : true;
							} else if (attrName.equalsIgnoreCase(DataConstants.COLUMN_WAS_EDITED)) {
								newImage.mWasEdited = Integer.parseInt(attrValue) == 0 ? false : true;
							} else if (attrName.equalsIgnoreCase(DataConstants.COLUMN_COLOR)) {
								if (!attrValue.equals("")) {
									newImage.mHasColor = true;
									newImage.mFillColor = attrValue;
								} else {
									newImage.mHasColor = false;
								}
							} else {
								if (!attrValue.equals("")) {
									newImage.mOriginalColor = attrValue;
								}
							}
						}
						if (newImage.mFillColor == null) {
							logger.info("DataWrapper.restoreSmileyContent() " + newImage.mLargeImage);
							logger.info("DataWrapper.restoreSmileyContent() mFillColor is set to null");
						}
						// Keys run 0, 1, 2 in document order, so valueAt in addImagesToSmile
						// inserts and rewrites the items in the order they appeared in the file.
						imagesSparse.put(counter++, newImage);
					} else {
						SVGHelper.skip(parser);
					}
				}
				input.close();
			} catch (XmlPullParserException e) {
				Log.e("DataWrapper restoreSmileyContent",  e.getMessage());
				return;
			} catch (IOException e) {
				Log.e("DataWrapper restoreSmileyContent",  e.getMessage());
				return;
			}
			// A parse error returns above, leaving the table and the file as they are.
			addImagesToSmile(imagesSparse);
		}
	}

	/**
	 * Deletes all the data in the smiley table.
	 */
	public void cleanData() {
		// A null selection deletes every row of smiley_content; the provider then notifies
		// observers of SMILEY_DATA_URI.
		mContentResolver.delete(DataConstants.SMILEY_DATA_URI, null, null);
	}
}
