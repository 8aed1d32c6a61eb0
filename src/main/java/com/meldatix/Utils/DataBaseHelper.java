/*
 * Builds the SQLite database on first open by running each statement of a bundled SQL asset, then
 * serves the screens' queries and writes. Every query and write goes through openDataBase, which
 * SQLiteOpenHelper opens or reopens as needed, so no method needs an explicit open first. After
 * close, the next call reopens the database. Every query result passes through first before it is
 * returned, and the caller owns the Cursor and must close it.
 */
package com.meldatix.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The app's one local database: categories (with favourite flag and hit count), saved searches,
 * reminders and bookmarks. It is built on first open from the SQL in assets/meldatix.sql.
 * Every Cursor comes back on its first row (after the last when empty).
 */
public class DataBaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "meldatix.db";
    private static final String DB_SQL = "meldatix.sql";

    private final Context myContext;
    private SQLiteDatabase myDataBase;

    public DataBaseHelper(Context context) {
        // Version 1; raising it would make SQLiteOpenHelper call onUpgrade on databases that
        // already exist.
        super(context, DB_NAME, null, 1);
        // The application context is kept, so a long-lived helper does not hold on to an Activity.
        myContext = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql;
        // onCreate cannot throw IOException, so a missing or unreadable asset is rethrown
        // unchecked and the open fails.
        try {
            sql = readSql();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Statements are split at every ';', so the asset may use ';' only between statements;
        // blank pieces are skipped, e.g. "CREATE ...; INSERT ...;\n" runs two statements and drops
        // the trailing whitespace.
        for (String statement : sql.split(";")) {
            if (statement.trim().length() > 0) {
                db.execSQL(statement);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Reads the whole asset in 4 KB chunks and decodes it as UTF-8; the stream is closed even when
     * reading fails.
     */
    private String readSql() throws IOException {
        InputStream in = myContext.getAssets().open(DB_SQL);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * True once the file exists on disk, which the first open (running onCreate) produces.
     */
    public boolean checkDataBase() {
        return myContext.getDatabasePath(DB_NAME).exists();
    }

    /**
     * Opening forces onCreate on first use; closing at once leaves the database built but not held
     * open.
     */
    public void createDataBase() throws IOException {
        getWritableDatabase();
        close();
    }

    public SQLiteDatabase openDataBase() {
        myDataBase = getWritableDatabase();
        return myDataBase;
    }

    /**
     * myDataBase is cleared too, so it does not keep pointing at a closed handle.
     */
    @Override
    public synchronized void close() {
        super.close();
        myDataBase = null;
    }

    /**
     * The result of moveToFirst is ignored, so callers must check getCount or isAfterLast before
     * reading columns.
     */
    private Cursor first(Cursor cursor) {
        cursor.moveToFirst();
        return cursor;
    }

    // Categories

    public Cursor fetchAllRecords() {
        return first(openDataBase().rawQuery("SELECT * FROM Categories", null));
    }

    public Cursor fetchdefault() {
        // SETDEFAULT is compared as the text '1', which matches the string updateDefault writes.
        return first(openDataBase().rawQuery("SELECT * FROM Categories WHERE SETDEFAULT = '1'", null));
    }

    /** The opened categories, most opened first. */
    public Cursor getCatname() {
        return first(openDataBase().rawQuery("SELECT * FROM Categories WHERE HITCOUNT > 0 ORDER BY HITCOUNT DESC", null));
    }

    /** Column 0 is the category's hit count. */
    public Cursor getcount(String name) {
        // A name with no row gives an empty cursor.
        return first(openDataBase().rawQuery("SELECT HITCOUNT FROM Categories WHERE CATEGORIES = ?", new String[]{name}));
    }

    /**
     * Sets the count instead of adding to it: a caller that reads 4 through getcount passes 5. A
     * name with no row changes nothing.
     */
    public void updatecount(int count, String name) {
        ContentValues values = new ContentValues();
        values.put("HITCOUNT", count);
        openDataBase().update("Categories", values, "CATEGORIES = ?", new String[]{name});
    }

    /** flag 1 makes the category a favourite, 0 removes it. */
    public void updateDefault(String name, int flag) {
        ContentValues values = new ContentValues();
        // Stored as a string so that the text comparison in fetchdefault matches.
        values.put("SETDEFAULT", String.valueOf(flag));
        openDataBase().update("Categories", values, "CATEGORIES = ?", new String[]{name});
    }

    // Saved searches

    public Cursor fetchSavedSearchRecords() {
        return first(openDataBase().rawQuery("SELECT * FROM SavedSearch", null));
    }

    /**
     * Each call adds a row, even for a repeated query; remove(query) deletes every row with the
     * same text.
     */
    public void addSavedSearchrecord(String query) {
        ContentValues values = new ContentValues();
        values.put("search_query", query);
        openDataBase().insert("SavedSearch", null, values);
    }

    public void remove(String query) {
        openDataBase().delete("SavedSearch", "search_query = ?", new String[]{query});
    }

    // Reminders

    public Cursor fetchReminderRecords() {
        return first(openDataBase().rawQuery("SELECT * FROM Reminder", null));
    }

    public void addRemindrecord(String title, String address, String reference) {
        ContentValues values = new ContentValues();
        values.put("TITTLE", title);
        values.put("ADDRESS", address);
        values.put("REFERENCE", reference);
        openDataBase().insert("Reminder", null, values);
    }

    /**
     * Matches on title and address together, the same key that delete uses.
     */
    public Cursor getReminddetail(String title, String address) {
        return first(openDataBase().rawQuery("SELECT * FROM Reminder WHERE TITTLE = ? AND ADDRESS = ?", new String[]{title, address}));
    }

    public void delete(String title, String address) {
        openDataBase().delete("Reminder", "TITTLE = ? AND ADDRESS = ?", new String[]{title, address});
    }

    // Bookmarks

    public Cursor fetchBookmarkRecords() {
        return first(openDataBase().rawQuery("SELECT * FROM Bookmark", null));
    }

    public void addBookmark(String title, String address, int img, String dist, double lat, double lon, boolean temp, String reference) {
        ContentValues values = new ContentValues();
        values.put("TITTLE", title);
        values.put("ADDRESS", address);
        values.put("IMG", img);
        values.put("DIST", dist);
        values.put("LAT", lat);
        values.put("LON", lon);
        // The boolean is stored as the text "true" or "false".
        values.put("TEMP", String.valueOf(temp));
        values.put("REFERENCE", reference);
        openDataBase().insert("Bookmark", null, values);
    }

    /** Removes the bookmark of that name and address. */
    public void remove(String title, String address, int img, String dist, double lat, double lon, boolean temp) {
        openDataBase().delete("Bookmark", "TITTLE = ? AND ADDRESS = ?", new String[]{title, address});
    }
}
