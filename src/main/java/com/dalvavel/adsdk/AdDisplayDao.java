/*
 * Saves and loads per-hash display state: start and end times, state name, closed flag, show count
 * and error wait. findByHash treats a row whose end time is nonzero and already past as expired.
 * It removes that row through deleteByHash, which first clears the ad rows stored under the hash's
 * "vad" and "vad_temp" keys. Because Java monitors are reentrant, deleteByHash can run inside
 * findByHash's synchronized block and still enter AdDao's lock on the same helper.
 */
package com.dalvavel.adsdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Stores one display-state row per f_hash in dalvavel_ad_display. A read that finds an expired row
 * deletes it, together with the ads stored under the same hash.
 */
class AdDisplayDao {
    private final DatabaseHelper dbHelper;
    private boolean columnsCached = false;

    /**
     * Static column positions shared by all instances, filled from the first query that returns a
     * row.
     */
    private static int hashColumn;
    private static int timestampColumn;
    private static int stateColumn;
    private static int isClosedColumn;
    private static int expiresColumn;
    private static int addCountColumn;
    private static int errorWaitColumn;

    public AdDisplayDao(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    private void cacheColumnIndexes(Cursor cursor) {
        if (cursor != null && !columnsCached) {
            hashColumn = cursor.getColumnIndex("f_hash");
            timestampColumn = cursor.getColumnIndex("f_timestamp");
            stateColumn = cursor.getColumnIndex("f_state");
            isClosedColumn = cursor.getColumnIndex("f_is_closed");
            expiresColumn = cursor.getColumnIndex("f_expires");
            addCountColumn = cursor.getColumnIndex("f_add_count");
            // This column alone lacks the f_ prefix; the name must match the table definition in
            // DatabaseHelper.
            errorWaitColumn = cursor.getColumnIndex("currentErrorWaitTimeSeconds");
            columnsCached = true;
        }
    }

    /**
     * Returns null when no row matches, when any column read throws, or when the row has expired.
     * Example: f_expires 1000 read at time 5000 is expired and deleted; f_expires 0 never expires.
     */
    public AdDisplayOptions findByHash(String hash) {
        AdDisplayOptions adDisplayOptions = null;
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            Cursor cursor = db.query("dalvavel_ad_display", null, "f_hash = ? ", new String[]{String.valueOf(hash)}, null, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    cacheColumnIndexes(cursor);
                    try {
                        adDisplayOptions = new AdDisplayOptions()
                                .setHash(cursor.getString(hashColumn))
                                .setEndTime(cursor.getLong(expiresColumn))
                                .setState(parseState(cursor.getString(stateColumn)))
                                .setClosed(cursor.getInt(isClosedColumn) == 1)
                                .setShowCount(cursor.getInt(addCountColumn))
                                .setErrorWaitSeconds(cursor.getInt(errorWaitColumn))
                                .setStartTime(cursor.getLong(timestampColumn));
                    } catch (Exception e) {
                        adDisplayOptions = null;
                    }
                    // The comparison with System.currentTimeMillis only holds if f_expires is
                    // stored in epoch milliseconds.
                    long time = System.currentTimeMillis();
                    if (adDisplayOptions != null && adDisplayOptions.getEndTime() < time && adDisplayOptions.getEndTime() != 0) {
                        try {
                            deleteByHash(hash);
                            adDisplayOptions = null;
                        } catch (Exception e) {
                            // the expiry check below tries again
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
        // Runs after the lock is released, with a fresh clock reading; a delete failure here is
        // not caught and reaches the caller.
        long time = System.currentTimeMillis();
        if (adDisplayOptions != null && adDisplayOptions.getEndTime() < time && adDisplayOptions.getEndTime() != 0) {
            deleteByHash(hash);
            adDisplayOptions = null;
        }
        return adDisplayOptions;
    }

    /**
     * Updates the row matching hash, else inserts one. The stored f_hash comes from
     * options.getHash(), so a different hash rekeys the row.
     */
    public boolean save(String hash, AdDisplayOptions options) {
        boolean transactionResult = false;
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("f_hash", options.getHash());
            values.put("f_timestamp", options.getStartTime());
            // Stored by enum name, which parseState maps back; getState() must not be null, since
            // name() is called on it.
            values.put("f_state", options.getState().name());
            values.put("f_is_closed", options.isClosed() ? 1 : 0);
            values.put("f_expires", options.getEndTime());
            values.put("f_add_count", options.getShowCount());
            values.put("currentErrorWaitTimeSeconds", options.getErrorWaitSeconds());

            // insert runs only when update matched no row; -1 from insert leaves the result false.
            int rowsAffected = db.update("dalvavel_ad_display", values, "f_hash = ? ", new String[]{String.valueOf(hash)});
            if (rowsAffected != 0 || db.insert("dalvavel_ad_display", null, values) != -1L) {
                transactionResult = true;
            }
        }
        return transactionResult;
    }

    /**
     * Compares each constant's name in turn; a null or unknown name matches none and yields
     * UNDEFINED instead of an exception.
     */
    public AdDisplay.DisplayState parseState(String state) {
        AdDisplay.DisplayState[] states = AdDisplay.DisplayState.values();
        for (AdDisplay.DisplayState s : states) {
            if (s.name().equals(state)) {
                return s;
            }
        }
        return AdDisplay.DisplayState.UNDEFINED;
    }

    /**
     * Ad rows go before the display row, each delete taking the helper's monitor on its own; only
     * the count of display rows removed is returned.
     */
    int deleteByHash(String hash) {
        // also drop the stored ads that belong to this hash
        dbHelper.adDao.deleteByMainSid(hash + "vad");
        dbHelper.adDao.deleteByMainSid(hash + "vad_temp");
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            return db.delete("dalvavel_ad_display", "f_hash = ? ", new String[]{String.valueOf(hash)});
        }
    }
}
