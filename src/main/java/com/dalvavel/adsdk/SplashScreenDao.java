/*
 * Saves and loads splash-screen timing per hash: start and end times, closed flag and error wait.
 * findByHash drops a row whose nonzero end time is before the current time and returns null for
 * it. It checks once inside the lock on the DatabaseHelper and once after, as AdDisplayDao does.
 * Unlike that class, deleteByHash here removes only the splash row.
 */
package com.dalvavel.adsdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Splash screen data access object to retrieve data from database
 */
class SplashScreenDao {
    private final DatabaseHelper dbHelper;
    private boolean columnsCached = false;

    /**
     * Static column positions shared by all instances, filled from the first query that returns a
     * row.
     */
    private static int hashColumn;
    private static int timestampColumn;
    private static int isClosedColumn;
    private static int expiresColumn;
    private static int errorWaitColumn;

    public SplashScreenDao(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    private void cacheColumnIndexes(Cursor cursor) {
        if (cursor != null && !columnsCached) {
            hashColumn = cursor.getColumnIndex("f_hash");
            timestampColumn = cursor.getColumnIndex("f_timestamp");
            isClosedColumn = cursor.getColumnIndex("f_is_closed");
            expiresColumn = cursor.getColumnIndex("f_expires");
            errorWaitColumn = cursor.getColumnIndex("currentErrorWaitTimeSeconds");
            columnsCached = true;
        }
    }

    /**
     * Returns null for no match, a column read that throws, or an expired row; an end time of 0
     * means no expiry. Example: f_expires 2000 read at time 3000 deletes the row and returns null.
     */
    public AdLoadOptions findByHash(String hash) {
        AdLoadOptions adLoadOptions = null;
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor cursor = db.query("vandimob_splash_screen", null, "f_hash = ? ", new String[]{String.valueOf(hash)}, null, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    cacheColumnIndexes(cursor);
                    try {
                        adLoadOptions = new AdLoadOptions()
                                .setHash(cursor.getString(hashColumn))
                                .setEndTime(cursor.getLong(expiresColumn))
                                .setClosed(cursor.getInt(isClosedColumn) == 1)
                                .setErrorWaitSeconds(cursor.getInt(errorWaitColumn))
                                .setStartTime(cursor.getLong(timestampColumn));
                    } catch (Exception e) {
                        adLoadOptions = null;
                    }
                    long time = System.currentTimeMillis();
                    if (adLoadOptions != null && adLoadOptions.getEndTime() < time && adLoadOptions.getEndTime() != 0) {
                        try {
                            deleteByHash(hash);
                            adLoadOptions = null;
                        } catch (Exception e) {
                            // the expiry check below tries again
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
        // Second check outside the lock with a fresh clock; if the earlier delete threw, this one
        // retries without a catch.
        long time = System.currentTimeMillis();
        if (adLoadOptions != null && adLoadOptions.getEndTime() < time && adLoadOptions.getEndTime() != 0) {
            deleteByHash(hash);
            adLoadOptions = null;
        }
        return adLoadOptions;
    }

    /**
     * Updates first, inserts when no row matched hash. f_hash is written from options.getHash(),
     * not from hash.
     */
    public boolean save(String hash, AdLoadOptions options) {
        boolean transactionResult = false;
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("f_hash", options.getHash());
            values.put("f_timestamp", options.getStartTime());
            values.put("f_is_closed", options.isClosed() ? 1 : 0);
            values.put("f_expires", options.getEndTime());
            values.put("currentErrorWaitTimeSeconds", options.getErrorWaitSeconds());
            // Example: saving hash h with options hash h2 changes h's row to f_hash h2, so a later
            // findByHash(h) misses it.
            int rowsAffected = db.update("vandimob_splash_screen", values, "f_hash = ? ", new String[]{String.valueOf(hash)});
            if (rowsAffected != 0 || db.insert("vandimob_splash_screen", null, values) != -1L) {
                transactionResult = true;
            }
        }
        return transactionResult;
    }

    /**
     * Returns how many splash rows had exactly this hash; no ad rows are touched.
     */
    int deleteByHash(String hash) {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            return db.delete("vandimob_splash_screen", "f_hash = ? ", new String[]{String.valueOf(hash)});
        }
    }
}
