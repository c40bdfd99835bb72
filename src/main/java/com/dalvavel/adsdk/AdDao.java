/*
 * Persists ad configuration objects in the ad table, one row per f_main_sid key, and rebuilds them
 * on read. save writes each AdConfigBuilder getter into a column, turning booleans into 1 or 0 and
 * URL lists into one string via joinList. findByMainSid reads the same columns back into a new
 * builder, reversing those steps with == 1 tests and splitList. Column positions are looked up
 * from the first query that finds a row and kept in static fields. Every database call
 * synchronizes on the shared DatabaseHelper, the same monitor the other two DAOs use.
 */
package com.dalvavel.adsdk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Data access object to retrieve data from database
 */
class AdDao {
    /**
     * Column positions in the ad table, filled by cacheColumnIndexes from a query that selects
     * every column; being static, they are shared by all AdDao instances.
     */
    private static int hashColumn;
    private static int sizeXColumn;
    private static int sizeYColumn;
    private static int delayColumn;
    private static int showColumn;
    private static int repeatColumn;
    private static int closeColumn;
    private static int intervalColumn;
    private static int errorTimeColumn;
    private static int adJsonColumn;
    private static int adJsonUrlColumn;
    private static int portUrlColumn;
    private static int landUrlColumn;
    private static int landingUrlColumn;
    private static int clicksColumn;
    private static int hitsColumn;
    private static int landingHtmlColumn;
    private static int jsSourceColumn;
    private static int debugColumn;
    private static int isParsedSuccessColumn;
    private static int isJsonNullEmptyColumn;
    private static int adTypeColumn;
    private static int publisherIdColumn;
    private static int preloadingLandUrlColumn;
    private static int preloadingPortUrlColumn;
    private static int showCloseButtonColumn;
    private static int webLandHtmlColumn;
    private static int webPortHtmlColumn;
    private static int webJsHtmlColumn;
    private static int adHeightColumn;
    private static int bodyHtmlColumn;
    /**
     * Opens the database and is the monitor every method here synchronizes on, shared with the
     * other two DAOs.
     */
    private final DatabaseHelper dbHelper;
    /**
     * Kept per instance while the indexes are static, so each new AdDao fills them again on the
     * first row it finds.
     */
    private boolean columnsCached = false;

    public AdDao(DatabaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Indexes stay valid only while dalvavel_ad keeps the columns it had when first cached.
     */
    private void cacheColumnIndexes(Cursor cursor) {
        // Called only after moveToFirst found a row, so an empty result never fills the indexes;
        // getColumnIndex returns -1 for a column the query lacks.
        if (cursor != null && !columnsCached) {
            hashColumn = cursor.getColumnIndex("f_hash");
            sizeXColumn = cursor.getColumnIndex("f_size_x");
            sizeYColumn = cursor.getColumnIndex("f_size_y");
            delayColumn = cursor.getColumnIndex("f_delay");
            showColumn = cursor.getColumnIndex("f_show");
            repeatColumn = cursor.getColumnIndex("f_repeat");
            closeColumn = cursor.getColumnIndex("f_close");
            intervalColumn = cursor.getColumnIndex("f_interval");
            errorTimeColumn = cursor.getColumnIndex("f_error_time");
            adJsonColumn = cursor.getColumnIndex("f_ad_json");
            adJsonUrlColumn = cursor.getColumnIndex("f_ad_json_url");
            portUrlColumn = cursor.getColumnIndex("f_port_url");
            landUrlColumn = cursor.getColumnIndex("f_land_url");
            landingUrlColumn = cursor.getColumnIndex("f_landing_url");
            clicksColumn = cursor.getColumnIndex("f_clicks");
            hitsColumn = cursor.getColumnIndex("f_hits");
            landingHtmlColumn = cursor.getColumnIndex("f_landing_html");
            jsSourceColumn = cursor.getColumnIndex("f_js_source");
            debugColumn = cursor.getColumnIndex("f_debug");
            isParsedSuccessColumn = cursor.getColumnIndex("f_is_parsed_success");
            isJsonNullEmptyColumn = cursor.getColumnIndex("f_is_json_null_empty");
            adTypeColumn = cursor.getColumnIndex("f_ad_type");
            publisherIdColumn = cursor.getColumnIndex("f_publisher_id");
            preloadingLandUrlColumn = cursor.getColumnIndex("f_preloading_land_url");
            preloadingPortUrlColumn = cursor.getColumnIndex("f_preloading_port_url");
            showCloseButtonColumn = cursor.getColumnIndex("f_show_close_button");
            webLandHtmlColumn = cursor.getColumnIndex("f_web_land_html");
            webPortHtmlColumn = cursor.getColumnIndex("f_web_port_html");
            webJsHtmlColumn = cursor.getColumnIndex("f_web_js_html");
            adHeightColumn = cursor.getColumnIndex("f_ad_height");
            bodyHtmlColumn = cursor.getColumnIndex("f_body_html");
            columnsCached = true;
        }
    }

    /**
     * Returns a new builder for the row whose f_main_sid equals mainSid, or null when no row
     * matches or any column read throws. DatabaseHelper passes the key with its "vad" or
     * "vad_temp" suffix already added.
     */
    public AdConfigBuilder findByMainSid(String mainSid) {
        synchronized (dbHelper) {
            // The first call to getWritableDatabase may run onCreate or onUpgrade before the
            // query.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // A null column list selects every column, which cacheColumnIndexes needs;
            // String.valueOf turns a null mainSid into the text "null", so that literal key is
            // searched.
            Cursor cursor = db.query("dalvavel_ad", null, "f_main_sid = ? ", new String[]{String.valueOf(mainSid)}, null, null, null, null);
            try {
                // Only the first matching row is read; save updates an existing key before
                // inserting, so normally one row matches.
                if (cursor.moveToFirst()) {
                    cacheColumnIndexes(cursor);
                    try {
                        // Size is null when f_size_x is NULL, and f_size_y is read only when it is
                        // not. Size is rebuilt with f_size_x then f_size_y as constructor
                        // arguments, which save fills from getPortraitWidth and
                        // getLandscapeHeight. f_ad_json and f_ad_json_url feed setPrimaryUrl and
                        // setSecondaryUrl, matching save's getPrimaryUrl and getSecondaryUrl.
                        return new AdConfigBuilder()
                                .setPlacementId(cursor.getString(hashColumn))
                                .setAdSize(cursor.isNull(sizeXColumn) ? null : new SetAdSize(cursor.getInt(sizeXColumn), cursor.getInt(sizeYColumn)))
                                .setDelay(cursor.getInt(delayColumn))
                                .setShowCount(cursor.getInt(showColumn))
                                .setRepeatCount(cursor.getInt(repeatColumn))
                                .setCloseDelay(cursor.getInt(closeColumn))
                                .setInterval(cursor.getInt(intervalColumn))
                                .setErrorStandbyMinutes(cursor.getInt(errorTimeColumn))
                                .setPrimaryUrl(cursor.getString(adJsonColumn))
                                .setSecondaryUrl(cursor.getString(adJsonUrlColumn))
                                .setBannerPortrait(cursor.getString(portUrlColumn))
                                .setBannerLandscape(cursor.getString(landUrlColumn))
                                .setLandingUrl(cursor.getString(landingUrlColumn))
                                .setClickUrls(splitList(cursor.getString(clicksColumn)))
                                .setHitUrls(splitList(cursor.getString(hitsColumn)))
                                .setLandingHtml(cursor.getInt(landingHtmlColumn))
                                .setJavascript(cursor.getString(jsSourceColumn))
                                .setDebug(cursor.getInt(debugColumn) == 1)
                                .setValid(cursor.getInt(isParsedSuccessColumn) == 1)
                                .setEmpty(cursor.getInt(isJsonNullEmptyColumn) == 1)
                                .setType(cursor.getInt(adTypeColumn))
                                .setPublisherId(cursor.getString(publisherIdColumn))
                                .setPrelandingLandscape(cursor.getString(preloadingLandUrlColumn))
                                .setPrelandingPortrait(cursor.getString(preloadingPortUrlColumn))
                                .setShowCloseButton(cursor.getInt(showCloseButtonColumn) == 1)
                                .setBodyLandscape(cursor.getString(webLandHtmlColumn))
                                .setBodyPortrait(cursor.getString(webPortHtmlColumn))
                                .setBody(cursor.getString(webJsHtmlColumn))
                                .setAdHeight(cursor.getInt(adHeightColumn))
                                .setBodyHtml(cursor.getString(bodyHtmlColumn));
                    } catch (Exception e) {
                        // The error is logged only in debug mode; control then passes through the
                        // finally block to the null return below.
                        if (AdUtils.debugEnabled) Log.v("Table", e.getMessage());
                    }
                }
            } finally {
                // Runs on every path, including the early return of the builder.
                cursor.close();
            }
            return null;
        }
    }

    /**
     * Writes ad under mainSid, updating the matching row or else inserting one, and returns true
     * if either wrote.
     */
    public boolean save(String mainSid, AdConfigBuilder ad) {
        boolean transactionResult = false;
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            // The key is written into the row so that a later update or findByMainSid with the
            // same mainSid finds it.
            values.put("f_main_sid", mainSid);
            values.put("f_hash", ad.getPlacementId());
            // With a null size both size columns are left out, so an update keeps the row's
            // earlier size and an insert leaves them NULL, which findByMainSid reads back as a
            // null size.
            if (ad.getAdSize() != null) {
                values.put("f_size_x", ad.getAdSize().getPortraitWidth());
                values.put("f_size_y", ad.getAdSize().getLandscapeHeight());
            }
            values.put("f_delay", ad.getDelay());
            values.put("f_show", ad.getShowCount());
            values.put("f_repeat", ad.getRepeatCount());
            values.put("f_close", ad.getCloseDelay());
            values.put("f_interval", ad.getInterval());
            values.put("f_error_time", ad.getErrorStandbyMinutes());
            values.put("f_ad_json", ad.getPrimaryUrl());
            values.put("f_ad_json_url", ad.getSecondaryUrl());
            values.put("f_port_url", ad.getBannerPortrait());
            values.put("f_land_url", ad.getBannerLandscape());
            values.put("f_landing_url", ad.getLandingUrl());
            // A null or empty list is stored as NULL, which findByMainSid reads back as an empty
            // list.
            values.put("f_clicks", joinList(ad.getClickUrls()));
            values.put("f_hits", joinList(ad.getHitUrls()));
            values.put("f_landing_html", ad.getLandingHtml());
            values.put("f_js_source", ad.getJavascript());
            // Booleans go in as 1 or 0 to match the == 1 tests in findByMainSid.
            values.put("f_debug", ad.isDebug() ? 1 : 0);
            values.put("f_is_parsed_success", ad.isValid() ? 1 : 0);
            values.put("f_is_json_null_empty", ad.isEmpty() ? 1 : 0);
            values.put("f_ad_type", ad.getType());
            values.put("f_publisher_id", ad.getPublisherId());
            values.put("f_preloading_land_url", ad.getPrelandingLandscape());
            values.put("f_preloading_port_url", ad.getPrelandingPortrait());
            values.put("f_show_close_button", ad.isShowCloseButton() ? 1 : 0);
            values.put("f_web_land_html", ad.getBodyLandscape());
            values.put("f_web_port_html", ad.getBodyPortrait());
            values.put("f_web_js_html", ad.getBody());
            values.put("f_ad_height", ad.getAdHeight());
            values.put("f_body_html", ad.getBodyHtml());

            // insert runs only when update matched no row, because || short-circuits, and it
            // returns -1 on failure. Example: the first save of key k updates 0 rows, inserts and
            // returns true; a second save updates 1 row and skips the insert.
            int rowsAffected = db.update("dalvavel_ad", values, "f_main_sid = ? ", new String[]{String.valueOf(mainSid)});
            if (rowsAffected != 0 || db.insert("dalvavel_ad", null, values) != -1L) {
                transactionResult = true;
            }
        }
        return transactionResult;
    }

    /**
     * Reverses joinList: null gives an empty list, otherwise the string is cut at each ;VA_SPLIT;.
     * split drops trailing empty pieces, so "a;VA_SPLIT;b;VA_SPLIT;" gives [a, b]. Copying into an
     * ArrayList makes the result resizable, unlike the fixed-size Arrays.asList view.
     */
    ArrayList<String> splitList(String s) {
        if (s == null)
            return new ArrayList<>();
        return new ArrayList<>(Arrays.asList(s.split(";VA_SPLIT;")));
    }

    /**
     * Appends each element after the separator, so [a, b, c] gives "a;VA_SPLIT;b;VA_SPLIT;c", and
     * a null or empty list gives null. A null element becomes the text "null", and an element
     * containing ;VA_SPLIT; reads back as two elements.
     */
    String joinList(List<String> list) {
        String result = null;
        if (list != null)
            for (String s : list) {
                result = result != null ? result + ";VA_SPLIT;" + s : s + "";
            }

        return result;
    }

    /**
     * Removes every row with exactly this key and returns how many were removed;
     * AdDisplayDao.deleteByHash calls it for both suffixed keys.
     */
    public int deleteByMainSid(String mainSid) {
        synchronized (dbHelper) {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            return db.delete("dalvavel_ad", "f_main_sid = ? ", new String[]{String.valueOf(mainSid)});
        }
    }
}
