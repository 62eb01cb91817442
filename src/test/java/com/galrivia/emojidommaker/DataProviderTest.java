package com.galrivia.emojidommaker;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.galrivia.emojidommaker.data.DataConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Job 15: the content provider behind both tables, through the app's content resolver.
 */
@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void queryInsertUpdateDeleteOnBothTables() {
        assertTrue(count(DataConstants.IMAGES_DATA_URI, null) > 0);
        for (Uri uri : new Uri[]{DataConstants.IMAGES_DATA_URI, DataConstants.SMILEY_DATA_URI}) {
            ContentValues values = new ContentValues();
            values.put(DataConstants.COLUMN_CATEGORY, "Other");
            values.put(DataConstants.COLUMN_LARGE_IMAGE, "added.svg");
            values.put(DataConstants.COLUMN_TOOL_ICON, "added.png");
            values.put(DataConstants.COLUMN_POSITION, 99);
            mResolver.insert(uri, values);
            assertEquals(uri.toString(), 1, count(uri, "added.svg"));

            ContentValues colour = new ContentValues();
            colour.put(DataConstants.COLUMN_COLOR, "#123456");
            assertEquals(1, mResolver.update(uri, colour, DataConstants.COLUMN_LARGE_IMAGE + "=?",
                    new String[]{"added.svg"}));
            try (Cursor cursor = mResolver.query(uri, new String[]{DataConstants.COLUMN_COLOR},
                    DataConstants.COLUMN_LARGE_IMAGE + "=?", new String[]{"added.svg"}, null)) {
                assertTrue(cursor.moveToFirst());
                assertEquals("#123456", cursor.getString(0));
            }

            assertEquals(1, mResolver.delete(uri, DataConstants.COLUMN_LARGE_IMAGE + "=?",
                    new String[]{"added.svg"}));
            assertEquals(0, count(uri, "added.svg"));
        }
    }

    /**
     * A path the provider does not know: writes are refused, a query reads the images table.
     */
    @Test
    public void unknownUri() {
        Uri unknown = Uri.parse("content://" + DataConstants.DB_AUTHORITY + "/other");
        ContentValues values = new ContentValues();
        values.put(DataConstants.COLUMN_LARGE_IMAGE, "added.svg");
        try {
            mResolver.insert(unknown, values);
            fail("insert");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            mResolver.update(unknown, values, null, null);
            fail("update");
        } catch (UnsupportedOperationException expected) {
        }
        try {
            mResolver.delete(unknown, null, null);
            fail("delete");
        } catch (UnsupportedOperationException expected) {
        }
        assertEquals(count(DataConstants.IMAGES_DATA_URI, null), count(unknown, null));
        assertEquals(0, count(DataConstants.SMILEY_DATA_URI, "added.svg"));
    }

    /**
     * Rows with that large image, or all rows for null.
     */
    private int count(Uri uri, String largeImage) {
        String selection = largeImage == null ? null : DataConstants.COLUMN_LARGE_IMAGE + "=?";
        String[] args = largeImage == null ? null : new String[]{largeImage};
        try (Cursor cursor = mResolver.query(uri, null, selection, args, null)) {
            return cursor.getCount();
        }
    }
}
