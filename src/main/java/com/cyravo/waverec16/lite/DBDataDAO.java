/*
 * Maps DBData objects to and from the "data" table of a SQLiteDatabase that the caller opens and
 * passes in. Every finder copies the current cursor row into a new DBData column by column,
 * reading each value by column name. findNext and findPrev walk the whole table in id order to
 * find the neighbour of a given id. The query and delete methods catch SQLiteException and report
 * failure as null, an empty list or -1, while insert and update let exceptions through. closeDB
 * closes the shared handle, so no other method can be used after it.
 */
package com.cyravo.waverec16.lite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;

public class DBDataDAO {

    private static final String TABLE_NAME = "data";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_FILE_PATH = "filePath";
    private static final String COLUMN_TITLE = "title";
    private static final String COLUMN_FILE_SIZE = "fileSize";
    private static final String COLUMN_SAVE_TIME = "saveTime";
    private static final String COLUMN_FILE_FORMAT = "fileFormat";
    private static final String COLUMN_TIME = "time";
    private static final String COLUMN_SAMPLING_RATE = "samplingRate";
    /**
     * Projection used by every query; values are read back with getColumnIndex by name, so this
     * order does not have to match the table.
     */
    private static final String[] COLUMNS = {COLUMN_ID, COLUMN_FILE_PATH, COLUMN_TITLE, 
                    COLUMN_FILE_SIZE, COLUMN_SAVE_TIME, COLUMN_FILE_FORMAT, COLUMN_TIME, COLUMN_SAMPLING_RATE};
    /**
     * Not opened here; closeDB closes this same handle for everyone who shares it.
     */
    private final SQLiteDatabase db;
    
    public DBDataDAO(SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * After this, any further call on this object fails because the handle is closed.
     */
    public void closeDB() {
        db.close();
    }
    
    /**
     * The id is left out so the database assigns it. SQLiteDatabase.insert returns the new row id,
     * or -1 if the insert fails.
     */
    public long insert(DBData data) {
        final ContentValues values = new ContentValues();
        values.put(COLUMN_FILE_PATH, data.getFilePath());
        values.put(COLUMN_TITLE, data.getTitle());
        values.put(COLUMN_FILE_SIZE, data.getFileSize());
        values.put(COLUMN_SAVE_TIME, data.getSaveTime());
        values.put(COLUMN_FILE_FORMAT, data.getFileFormat());
        values.put(COLUMN_TIME, data.getTime());
        values.put(COLUMN_SAMPLING_RATE, data.getSamplingRate());
        return db.insert(TABLE_NAME, null, values);
    }

    /**
     * Writes every column except id and returns the number of rows changed, which is 0 when no row
     * has data's id.
     */
    public int update(DBData data) {
        final ContentValues values = new ContentValues();
        values.put(COLUMN_FILE_PATH, data.getFilePath());
        values.put(COLUMN_TITLE, data.getTitle());
        values.put(COLUMN_FILE_SIZE, data.getFileSize());
        values.put(COLUMN_SAVE_TIME, data.getSaveTime());
        values.put(COLUMN_FILE_FORMAT, data.getFileFormat());
        values.put(COLUMN_TIME, data.getTime());
        values.put(COLUMN_SAMPLING_RATE, data.getSamplingRate());
        // The id is joined into the clause as text instead of a bound argument; because it is an
        // int, only digits and a minus sign can appear.
        String selection = COLUMN_ID + " = \"" + data.getId() + "\"";
        return db.update(TABLE_NAME, values, selection, null);
    }

    /**
     * Returns all rows in ascending id order. The list is empty for an empty table or an early
     * error, and if an exception stops the loop partway, the rows already read are still returned.
     */
    public ArrayList<DBData> findAll() {
        ArrayList<DBData> dataList = new ArrayList<DBData>();
        Cursor cursor = null;

        try {
            cursor = db.query(TABLE_NAME, COLUMNS, null, null, null, null, COLUMN_ID);
            while (cursor.moveToNext()) {
                DBData data = new DBData();
                data.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
                data.setFilePath(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_PATH)));
                data.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
                data.setFileSize(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_SIZE)));
                data.setSaveTime(cursor.getString(cursor.getColumnIndex(COLUMN_SAVE_TIME)));
                data.setFileFormat(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_FORMAT)));
                data.setTime(cursor.getInt(cursor.getColumnIndex(COLUMN_TIME)));
                data.setSamplingRate(cursor.getInt(cursor.getColumnIndex(COLUMN_SAMPLING_RATE)));
                dataList.add(data);
            }
        } catch (SQLiteException e) {
        } catch (IllegalStateException e) {
        } finally {
            // Runs on every path, including the two caught exceptions, so the cursor is always
            // released.
            if (cursor != null) cursor.close();
        }
        return dataList;
    }

    /**
     * Matches on filePath, not title, and returns the first matching row or null.
     */
    public DBData findByName(String file_path) {
        DBData data = null;
        String selection = COLUMN_FILE_PATH + " = ?";
        // String.valueOf turns a null path into the text "null", so a null argument searches for
        // that literal instead of throwing.
        String[] selectionArgs = {String.valueOf(file_path)};

        try {
            Cursor cursor = db.query(TABLE_NAME, COLUMNS, selection, selectionArgs, null, null, null);
            if (cursor.moveToNext()) {
                data = new DBData();
                data.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
                data.setFilePath(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_PATH)));
                data.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
                data.setFileSize(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_SIZE)));
                data.setSaveTime(cursor.getString(cursor.getColumnIndex(COLUMN_SAVE_TIME)));
                data.setFileFormat(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_FORMAT)));
                data.setTime(cursor.getInt(cursor.getColumnIndex(COLUMN_TIME)));
                data.setSamplingRate(cursor.getInt(cursor.getColumnIndex(COLUMN_SAMPLING_RATE)));
            }
            cursor.close();
        } catch (SQLiteException e) {
        }
        return data;
    }

    /**
     * Returns null when no row has this id or the query throws.
     */
    public DBData findById(int id) {
        DBData data = null;
        String selection = COLUMN_ID + " = \"" + id + "\"";

        try {
            Cursor cursor = db.query(TABLE_NAME, COLUMNS, selection, null, null, null, null);
            if (cursor.moveToNext()) {
                data = new DBData();
                data.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
                data.setFilePath(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_PATH)));
                data.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
                data.setFileSize(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_SIZE)));
                data.setSaveTime(cursor.getString(cursor.getColumnIndex(COLUMN_SAVE_TIME)));
                data.setFileFormat(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_FORMAT)));
                data.setTime(cursor.getInt(cursor.getColumnIndex(COLUMN_TIME)));
                data.setSamplingRate(cursor.getInt(cursor.getColumnIndex(COLUMN_SAMPLING_RATE)));
            }
            cursor.close();
        } catch (SQLiteException e) {
        }
        return data;
    }
    
    /**
     * No ORDER BY is given, so "first" is whatever row SQLite returns first. Returns null on an
     * empty table.
     */
    public DBData findFirst() {
        DBData data = null;
        try {
            Cursor cursor = db.query(TABLE_NAME, COLUMNS, null, null, null, null, null);
            if (cursor.moveToNext()) {
                data = new DBData();
                data.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
                data.setFilePath(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_PATH)));
                data.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
                data.setFileSize(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_SIZE)));
                data.setSaveTime(cursor.getString(cursor.getColumnIndex(COLUMN_SAVE_TIME)));
                data.setFileFormat(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_FORMAT)));
                data.setTime(cursor.getInt(cursor.getColumnIndex(COLUMN_TIME)));
                data.setSamplingRate(cursor.getInt(cursor.getColumnIndex(COLUMN_SAMPLING_RATE)));
            }
            cursor.close();
        } catch (SQLiteException e) {
        }
        return data;
    }
    
    /**
     * Scans the rows in id order until it finds id, then steps one row forward. Example with ids
     * 2, 5, 9: id 5 gives the row with id 9, id 9 gives null because no row follows, and id 6
     * gives null because the scan ends without a match.
     */
    public DBData findNext(int id) {
        DBData data = null;
        try {
            Cursor cursor = db.query(TABLE_NAME, COLUMNS, null, null, null, null, COLUMN_ID);
            while (cursor.moveToNext()) {
                boolean find = false;
                if (cursor.getInt(cursor.getColumnIndex(COLUMN_ID)) == id) {
                    find = true;
                }
                if (find) {
                    // This moves the same cursor the while loop uses, which is why the method
                    // returns right away in both branches instead of going on scanning.
                    if (cursor.moveToNext()) {
                        data = new DBData();
                        data.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
                        data.setFilePath(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_PATH)));
                        data.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
                        data.setFileSize(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_SIZE)));
                        data.setSaveTime(cursor.getString(cursor.getColumnIndex(COLUMN_SAVE_TIME)));
                        data.setFileFormat(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_FORMAT)));
                        data.setTime(cursor.getInt(cursor.getColumnIndex(COLUMN_TIME)));
                        data.setSamplingRate(cursor.getInt(cursor.getColumnIndex(COLUMN_SAMPLING_RATE)));
                        cursor.close();
                        return data;
                    } else {
                        cursor.close();
                        return null;
                    }
                }
            }
            cursor.close();
        } catch (SQLiteException e) {
        }
        return data;
    }
    
    /**
     * Mirror of findNext that steps one row back. With ids 2, 5, 9: id 5 gives the row with id 2,
     * and id 2 gives null because moveToPrevious fails on the first row.
     */
    public DBData findPrev(int id) {
        DBData data = null;
        try {
            Cursor cursor = db.query(TABLE_NAME, COLUMNS, null, null, null, null, COLUMN_ID);
            while (cursor.moveToNext()) {
                boolean find = false;
                if (cursor.getInt(cursor.getColumnIndex(COLUMN_ID)) == id) {
                    find = true;
                }
                if (find) {
                    if (cursor.moveToPrevious()) {
                        data = new DBData();
                        data.setId(cursor.getInt(cursor.getColumnIndex(COLUMN_ID)));
                        data.setFilePath(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_PATH)));
                        data.setTitle(cursor.getString(cursor.getColumnIndex(COLUMN_TITLE)));
                        data.setFileSize(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_SIZE)));
                        data.setSaveTime(cursor.getString(cursor.getColumnIndex(COLUMN_SAVE_TIME)));
                        data.setFileFormat(cursor.getString(cursor.getColumnIndex(COLUMN_FILE_FORMAT)));
                        data.setTime(cursor.getInt(cursor.getColumnIndex(COLUMN_TIME)));
                        data.setSamplingRate(cursor.getInt(cursor.getColumnIndex(COLUMN_SAMPLING_RATE)));
                        cursor.close();
                        return data;
                    } else {
                        cursor.close();
                        return null;
                    }
                }
            }
            cursor.close();
        } catch (SQLiteException e) {
        }
        return data;
    }
    
    /**
     * Returns the number of rows removed (0 if none had this id) or -1 if SQLiteException was
     * thrown.
     */
    public int deleteById(int id) {
        int del_count = -1;
        String selection = COLUMN_ID + " = \"" + id + "\"";

        try {
            del_count = db.delete(TABLE_NAME, selection, null);
        } catch (SQLiteException e) {
        }
        return del_count;
    }

    /**
     * Removes every row with this filePath, not just the first one.
     */
    public int deleteByName(String file_path) {
        int del_count = -1;
        String selection = COLUMN_FILE_PATH + " = ?";
        String[] selectionArgs = {String.valueOf(file_path)};

        try {
            del_count = db.delete(TABLE_NAME, selection, selectionArgs);
        } catch (SQLiteException e) {
        }
        return del_count;
    }
    
    /**
     * With a null where clause, SQLiteDatabase.delete removes every row but reports 0, so a
     * successful call returns 0 whatever the row count. -1 still marks an exception.
     */
    public int deleteAll() {
        int del_count = -1;
        try {
            del_count = db.delete(TABLE_NAME, null, null);
        } catch (SQLiteException e) {
        }
        return del_count;
    }
}
