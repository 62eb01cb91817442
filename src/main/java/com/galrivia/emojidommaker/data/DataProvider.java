/*
 * Serves the images and smiley_content tables of one SQLite database to content resolvers,
 * choosing the table from the URI path. getType turns a URI into a table name, and delete, insert
 * and update pass that name straight to the database, so they throw for any URI it does not know.
 * Every write notifies observers of the given URI, and query registers its cursor on that same
 * URI, so open cursors are told to reload after each change.
 */
package com.galrivia.emojidommaker.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/*
 * Content provider for the images and smiley tables
 */
public class DataProvider extends ContentProvider {

	private final UriMatcher mUriMatcher;
	/**
	 * Set in onCreate; every data method below reads it.
	 */
	private DatabaseHelper mDataHelper;

	public DataProvider() {
		mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		mUriMatcher.addURI(DataConstants.DB_AUTHORITY, DataConstants.IMAGES_TABLE_NAME, DataConstants.IMAGES_TABLE_CODE);
		mUriMatcher.addURI(DataConstants.DB_AUTHORITY, DataConstants.SMILEY_TABLE_NAME, DataConstants.SMILEY_TABLE_CODE);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDataHelper.getWritableDatabase();
		int numRows = db.delete(getType(uri), selection, selectionArgs);

		getContext().getContentResolver().notifyChange(uri, null);
		return numRows;
	}

	/**
	 * Returns a table name rather than a MIME type; delete, insert and update use it to pick the
	 * table.
	 */
	@Override
	public String getType(Uri uri) {
		switch (mUriMatcher.match(uri)) {
		case DataConstants.IMAGES_TABLE_CODE:
			return DataConstants.IMAGES_TABLE_NAME;
		case DataConstants.SMILEY_TABLE_CODE:
			return DataConstants.SMILEY_TABLE_NAME;
		default:
			throw new UnsupportedOperationException("Table not found");
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mDataHelper.getWritableDatabase();
		// db.insert returns -1 on failure, and that value ends up in the returned URI.
		long rowId = db.insert(getType(uri), null, values);

		getContext().getContentResolver().notifyChange(uri, null);

		return ContentUris.withAppendedId(uri, rowId);
	}

	@Override
	public boolean onCreate() {
		mDataHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String tableName = null;
		switch (mUriMatcher.match(uri)) {
		case DataConstants.IMAGES_TABLE_CODE:
			tableName = DataConstants.IMAGES_TABLE_NAME;
			break;
		case DataConstants.SMILEY_TABLE_CODE:
			tableName = DataConstants.SMILEY_TABLE_NAME;
			break;
		// Unlike getType, an unmatched URI here falls back to the images table instead of
		// throwing.
		default:
			tableName = DataConstants.IMAGES_TABLE_NAME;
		}
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		SQLiteDatabase db = mDataHelper.getReadableDatabase();
		qb.setTables(tableName);
		Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDataHelper.getWritableDatabase();
		int numRows = db.update(getType(uri), values, selection, selectionArgs);

		getContext().getContentResolver().notifyChange(uri, null);

		return numRows;
	}

}
