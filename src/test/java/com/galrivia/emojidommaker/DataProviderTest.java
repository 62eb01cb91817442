/*
 * Runs the app's content provider through the Robolectric application's content resolver. One test
 * inserts, updates, reads back and deletes a row in both the images and smiley tables. Another
 * checks that a newly built DatabaseHelper keeps a row written through the provider. A third
 * checks how a path the provider does not map is handled. All three share the resolver field and
 * the count helper, which counts rows by large image name.
 */
package com.galrivia.emojidommaker;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.galrivia.emojidommaker.data.DataConstants;
import com.galrivia.emojidommaker.data.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The content provider behind both tables, through the app's content resolver.
 */
@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {

    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void queryInsertUpdateDeleteOnBothTables() {
        // The images table already holds rows before anything is inserted.
        assertTrue(count(DataConstants.IMAGES_DATA_URI, null) > 0);
        // The same insert, update, query and delete steps run once per URI.
        for (Uri uri : new Uri[]{DataConstants.IMAGES_DATA_URI, DataConstants.SMILEY_DATA_URI}) {
            ContentValues values = new ContentValues();
            values.put(DataConstants.COLUMN_CATEGORY, "Other");
            values.put(DataConstants.COLUMN_LARGE_IMAGE, "added.svg");
            values.put(DataConstants.COLUMN_TOOL_ICON, "added.png");
            values.put(DataConstants.COLUMN_POSITION, 99);
            mResolver.insert(uri, values);
            // "added.svg" is a name only this test writes, so exactly one match shows the insert
            // reached this table; the URI string is the failure message that tells the two passes
            // apart.
            assertEquals(uri.toString(), 1, count(uri, "added.svg"));

            ContentValues colour = new ContentValues();
            colour.put(DataConstants.COLUMN_COLOR, "#123456");
            // update returns the number of rows changed, so 1 means the selection matched only the
            // new row.
            assertEquals(1, mResolver.update(uri, colour, DataConstants.COLUMN_LARGE_IMAGE + "=?",
                    new String[]{"added.svg"}));
            // Only the colour column is asked for, so index 0 of the cursor is that column.
            try (Cursor cursor = mResolver.query(uri, new String[]{DataConstants.COLUMN_COLOR},
                    DataConstants.COLUMN_LARGE_IMAGE + "=?", new String[]{"added.svg"}, null)) {
                assertTrue(cursor.moveToFirst());
                assertEquals("#123456", cursor.getString(0));
            }

            assertEquals(1, mResolver.delete(uri, DataConstants.COLUMN_LARGE_IMAGE + "=?",
                    new String[]{"added.svg"}));
            // After the delete no row of that name is left, so the table ends as it began.
            assertEquals(0, count(uri, "added.svg"));
        }
    }

    /**
     * The next start keeps the database it finds, rows written since the copy included.
     */
    @Test
    public void writtenRowsOutliveTheNextStart() {
        ContentValues values = new ContentValues();
        values.put(DataConstants.COLUMN_CATEGORY, "Other");
        values.put(DataConstants.COLUMN_LARGE_IMAGE, "kept.svg");
        values.put(DataConstants.COLUMN_TOOL_ICON, "kept.png");
        values.put(DataConstants.COLUMN_POSITION, 0);
        mResolver.insert(DataConstants.SMILEY_DATA_URI, values);

        Context app = RuntimeEnvironment.getApplication();
        // Opening the file straight from disk, read-only, shows the table as the helper left it,
        // without the provider in between.
        new DatabaseHelper(app); // as the next start's provider does
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("images.sqlite").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.query(DataConstants.SMILEY_TABLE_NAME, null, DataConstants.COLUMN_LARGE_IMAGE + "=?",
                     new String[]{"kept.svg"}, null, null, null)) {
            assertEquals(1, cursor.getCount());
        }
    }

    /**
     * A path the provider does not know: writes are refused, a query reads the images table.
     */
    @Test
    public void unknownUri() {
        // A path under the provider's own authority that the provider does not map.
        Uri unknown = Uri.parse("content://" + DataConstants.DB_AUTHORITY + "/other");
        ContentValues values = new ContentValues();
        values.put(DataConstants.COLUMN_LARGE_IMAGE, "added.svg");
        try {
            // fail is reached only if the insert does not throw.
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
        // A query on the unknown path returns as many rows as the images table.
        assertEquals(count(DataConstants.IMAGES_DATA_URI, null), count(unknown, null));
        // The refused insert left no row behind in the smiley table.
        assertEquals(0, count(DataConstants.SMILEY_DATA_URI, "added.svg"));
    }

    /**
     * Rows with that large image, or all rows for null.
     */
    private int count(Uri uri, String largeImage) {
        // A null name gives a null selection and null arguments, so the query has no WHERE clause
        // and counts every row.
        String selection = largeImage == null ? null : DataConstants.COLUMN_LARGE_IMAGE + "=?";
        String[] args = largeImage == null ? null : new String[]{largeImage};
        try (Cursor cursor = mResolver.query(uri, null, selection, args, null)) {
            return cursor.getCount();
        }
    }
}
