package com.galrivia.emojidommaker.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps a prebuilt SQLite file from the assets at the app's database path and opens it directly,
 * so onCreate and onUpgrade have nothing to do.
 */
public class DatabaseHelper extends SQLiteOpenHelper{
    //The Android's default system path of your application database.
    private String mDbPath;

    private SQLiteDatabase mImagesDB;

    private Context mContext;

    public DatabaseHelper(Context context) {
        // Version 7 here must match the "db_version" preference value written in copyDataBase and
        // checked in createDataBase, or the file is recopied on every start.
        super(context, "images.sqlite", null, DataConstants.DB_VERSION);
        this.mContext = context;
        init();
    }

    private void init() {
        mDbPath = mContext.getDatabasePath("images.sqlite").getPath();
        try {
            createDataBase();
        } catch (IOException e) {
            // Cannot be reached from here, since createDataBase turns copy failures into an Error
            // itself.
            throw new Error("Unable to create database");
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Copies the bundled database from the assets, deleting an existing one of another version first.
     */
    public void createDataBase() throws IOException {

        // A missing file always leads to a copy; an existing file is recopied only when its
        // stored version is not the current one.
        boolean dbExist = checkDataBase();

        if (dbExist) {
            //database exists, check if has current version
            if(DataConstants.DB_VERSION != PreferenceManager.getDefaultSharedPreferences(mContext).getInt("db_version", 1)) {
                // A failed delete only logs; the copy below still overwrites the file in place.
                if (!new File(mDbPath).delete()) {
                    Log.w("DatabaseHelper", "Unable to update database");
                }
                dbExist = false;
            }
        }

        if (!dbExist) {
            try {
                //copy database
                copyDataBase();
            } catch (IOException e) {
                throw new Error("Error copying database");
            }
        }
    }
    /**
     * Checks whether the database file exists.
     * @return true if it exists, false if it doesn't
     */
    private boolean checkDataBase() {
        return new File(mDbPath).exists();
    }

    /**
     * Copies the database from the assets folder to the application's database path and stores its version.
     * */
    private void copyDataBase() throws IOException {
        // The parent directory can be absent on a fresh install, and FileOutputStream would fail
        // without it.
        String outputDirName = mContext.getDatabasePath("images.sqlite").getParent();

        File outputDir = new File(outputDirName);
        if (!outputDir.exists()) {
            if (!outputDir.mkdir()) throw new IOException("Unable to create database directory");
        }

        InputStream localDb = null;
        OutputStream db = null;

        try {
            localDb = mContext.getAssets().open("images.sqlite");
            db = new FileOutputStream(mDbPath);
            byte[] buffer = new byte[1024];
            int length;
            while ((length = localDb.read(buffer)) > 0) {
                db.write(buffer, 0, length);
            }

            db.flush();

            // The version is stored only after every byte has been written and flushed, so a copy
            // that fails partway leaves the old version value in place.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
            editor.putInt("db_version", DataConstants.DB_VERSION);
            editor.commit();
        } catch(IOException e){
            // Read and write errors are logged and passed on; the version is not stored, so the
            // next start recopies the file.
            Log.e("coping database error", e.getMessage());
            throw e;
        } finally{
            if ( localDb != null ) {
                try {
                    localDb.close();
                } catch (IOException e) {
                    Log.e("coping database error", e.getMessage());
                }
            }
            if ( db != null ) {
                try {
                    db.close();
                } catch (IOException e) {
                    Log.e("coping database error", e.getMessage());
                }
            }
        }
    }

    public void openDatabase() throws SQLException {
        //Open the database
        mImagesDB = SQLiteDatabase.openDatabase(mDbPath, null, SQLiteDatabase.OPEN_READWRITE);
    }
    @Override
    public synchronized void close() {
        if(mImagesDB != null) {
            mImagesDB.close();
        }
        super.close();
    }
}
