/*
 * Logs under one tag. Info messages appear only while the static debug flag is true, and warnings
 * are always logged.
 */
package com.dalvavel.tracker;

import android.util.Log;

/**
 * The tracker's log: info only in debug mode, warnings always.
 */
class TrackerLog {
    private static final String TAG = "DalvavelTracker";
    /**
     * Static and shared by all callers; it is read on every info call, so setting it takes effect
     * at once.
     */
    static boolean debug = false;

    static void info(String message) {
        if (debug) {
            Log.i(TAG, message);
        }
    }

    static void warn(String message) {
        Log.w(TAG, message);
    }
}
