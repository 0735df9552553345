/*
 * Opens the app's SQLite database at schema version 1. On its first open, it creates the table
 * that stores one row per recording.
 */
package com.cyravo.waverec16.lite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database and creates the "data" table that DBDataDAO reads and writes.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "waverec.db";
    private static final int DB_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The id column autoincrements, so ids start at 1 and a deleted id is not handed out
        // again. Size and save time are stored as text.
        db.execSQL("CREATE TABLE data (id INTEGER PRIMARY KEY AUTOINCREMENT, filePath TEXT, title TEXT,"
                + " fileSize TEXT, saveTime TEXT, fileFormat TEXT, time INTEGER, samplingRate INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
