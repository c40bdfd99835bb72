package com.dalvavel.adsdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.util.Log;

import java.lang.reflect.Method;

public class Utils {

    /**
     * Clear the bitmap cache.
     * @param context
     */
    @WorkerThread
    public static synchronized void forceClearBitmapCache(@NonNull Context context, boolean debugMode) {
        if (debugMode) {
            Log.i("Dalvavel", "Force clear bitmap cache");
        }

        BitmapCache.clearCache(context, debugMode);
    }

    /**
     * Clean all tables SQLite and recreate their schemes
     * @param context
     */
    @WorkerThread
    public static synchronized void forceClearStore(@NonNull Context context, boolean debugMode) {
        if (debugMode) {
            Log.i("Dalvavel", "Force clear store");
        }

        // Called with the context before the no-argument getInstance() calls below; its return
        // value is not used.
        DatabaseHelper.getInstance(context);
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        DatabaseHelper.getInstance().recreateTables(db);
    }

    /**
     * Clear cache and all tables SQLite
     * @param context
     */
    @WorkerThread
    public static synchronized void forceClearAll(@NonNull Context context, boolean debugMode) {
        // All three methods lock the Utils class. These nested calls work because Java monitors
        // are reentrant.
        forceClearStore(context, debugMode);
        forceClearBitmapCache(context, debugMode);
    }



    private static void requestPermissionsCompat(@NonNull Activity activity, @NonNull String[] array, int requestCode) {
        // Calls ActivityCompat.requestPermissions() through reflection, ignoring any failure
        try {
            // Looked up by name, so the SDK needs no compile-time support-library dependency. If
            // the class is absent, nothing is requested and the activity gets no
            // onRequestPermissionsResult callback.
            Class activityCompatClass = Class.forName("android.support.v4.app.ActivityCompat");
            if (activityCompatClass != null) {
                Method requestPermissionsMethod = activityCompatClass.getMethod("requestPermissions", Activity.class, String[].class, int.class);
                if (requestPermissionsMethod != null) {
                    requestPermissionsMethod.invoke(null, activity, array, requestCode);
                }
            }
        } catch (Exception ignore) {}
    }

    private static boolean hasPhonePermission(Context context) {
        // Either permission counts as granted, though the request methods only ask for
        // READ_PHONE_STATE.
        return AdUtils.hasPermission(context, Manifest.permission.READ_PHONE_STATE) || AdUtils.hasPermission(context, Manifest.permission.READ_SMS);
    }

    private static boolean hasLocationPermission(Context context) {
        // Coarse or fine location both count; only coarse is ever requested.
        return AdUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) || AdUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Requests the phone permission if you use sendPhone.
     * @param activity activity for callback in onRequestPermissionsResult
     * @param requestCode request code which comes to your activity in onRequestPermissionsResult
     */
    public static void requestPermissionsForSendPhone(@NonNull Activity activity, int requestCode) {
        if (!hasPhonePermission(activity)) {
            requestPermissionsCompat(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, requestCode);
        }
    }

    /**
     * Requests the location permission if you use sendCellId.
     * @param activity activity for callback in onRequestPermissionsResult
     * @param requestCode request code which comes to your activity in onRequestPermissionsResult
     */
    public static void requestPermissionsForSendCellId(@NonNull Activity activity, int requestCode) {
        if (!hasLocationPermission(activity)) {
            requestPermissionsCompat(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, requestCode);
        }
    }

    /**
     * Requests the permissions if you use sendPhone and sendCellId.
     * @param activity activity for callback in onRequestPermissionsResult
     * @param requestCode request code which comes to your activity in onRequestPermissionsResult
     */
    public static void requestAllPermissions(@NonNull Activity activity, int requestCode) {
        // With both missing, one combined request is made, so the activity receives a single
        // onRequestPermissionsResult. If everything is already granted, nothing is requested and
        // no callback arrives.
        if (!hasPhonePermission(activity) && !hasLocationPermission(activity)) {
            requestPermissionsCompat(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE}, requestCode);
        } else if (!hasPhonePermission(activity)) {
            requestPermissionsForSendPhone(activity, requestCode);
        } else if (!hasLocationPermission(activity)) {
            requestPermissionsForSendCellId(activity, requestCode);
        }
    }
}
