/*
 * Groups stateless helpers for dp conversion, bitmap scaling, screen size, JSON list parsing,
 * quiet closing and sender-id checks, plus two static fields driven by activity lifecycle
 * callbacks. registerLifecycle must be called with the Application before isResumed or
 * getActivityCount report anything other than their initial false and 0. PushMessageHandler reads
 * isResumed to decide between showing an ad and posting a notification.
 */
package com.dalvavel.adsdk.push_sdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.Closeable;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Helper class
 */
public class SdkUtils {
    /**
     * Holds created minus destroyed activities, counted per Activity instance.
     */
    private static int activityCount = 0;
    /**
     * This is true between an activity's resume and its pause; on a hand-over, the old activity
     * pauses before the new one resumes, so the flag ends true.
     */
    private static boolean resumed = false;

    public static int dpToPx(Context context, int dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // The cast truncates toward zero: 64 dp at density 2.625 gives 168, and 3 dp at 1.5 gives
        // 4.
        return (int) (dp * scale);
    }

    public static boolean isResumed() {
        return resumed;
    }

    /**
     * A null argument is ignored, and any exception thrown by close is swallowed.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception e) {
            // empty catch clause
        }
    }

    /**
     * Sets the longer side to maxSize and keeps the aspect ratio, shrinking or enlarging; for
     * example, 400x200 with 100 becomes 100x50, and square images take the portrait branch. A
     * maxSize of 0 or less, or a short side that rounds to 0 (1000x1 with 100), returns the input
     * bitmap unchanged.
     */
    public static Bitmap scaleBitmap(@NonNull Bitmap bitmap, int maxSize) {

        if (maxSize > 0) {
            int scaledWidth, scaledHeight;
            if (bitmap.getWidth() > bitmap.getHeight()) {
                // landscape
                scaledWidth = maxSize;
                scaledHeight = (int) (bitmap.getHeight() / (double)bitmap.getWidth() * maxSize);
            } else {
                // portrait
                scaledHeight = maxSize;
                scaledWidth = (int) (bitmap.getWidth() / (double)bitmap.getHeight() * maxSize);
            }

            if (scaledWidth > 0 && scaledHeight > 0) {
                bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
            }
        }
        return bitmap;
    }

    public static int getScreenWidth(Context context) {
        return getScreenSize(context).x;
    }

    public static int getScreenHeight(Context context) {
        return getScreenSize(context).y;
    }

    private static Point getScreenSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point screenSize = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(screenSize);
        } else {
            screenSize.x = display.getWidth();
            screenSize.y = display.getHeight();
        }

        // Swapping in landscape makes getScreenWidth and getScreenHeight report the size as in
        // portrait orientation, whichever way the device is held.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            int width = screenSize.x;
            screenSize.x = screenSize.y;
            screenSize.y = width;
        }
        return screenSize;
    }

    public static int getActivityCount() {
        return activityCount;
    }

    /**
     * Null yields an empty list, and text that is not a JSON array yields a one-element list
     * holding the raw text, so "abc" gives ["abc"]. "[\"a\",1]" gives ["a", "1"] because each
     * element is read with optString.
     */
    public static ArrayList<String> parseJsonList(String json) {
        ArrayList<String> result;
        if (json == null) {
            result = new ArrayList<>();
            return result;
        }

        result = new ArrayList<>();
        JSONArray jArray = null;
        try {
            jArray = new JSONArray(json);
        } catch (Exception ex) {
            //ignore
        }

        if (jArray != null) {
            for (int i=0; i< jArray.length();i++) {
                result.add(jArray.optString(i, ""));
            }
        } else {
            result.add(json);
        }

        return result;
    }

    public static void registerLifecycle(Application app) {
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activityCount++;
            }

            @Override public void onActivityStarted(Activity activity) {
                // ignore
            }

            @Override public void onActivityResumed(Activity activity) {
                resumed = true;
            }

            @Override public void onActivityPaused(Activity activity) {
                resumed = false;
            }

            @Override public void onActivityStopped(Activity activity) {
                // ignore
            }

            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                // ignore
            }

            @Override public void onActivityDestroyed(Activity activity) {
                activityCount--;
            }
        });
    }

    public static boolean isNumericId(String id) {
        // Accepts digits only with at least six characters: "123456" passes, while "12345" and
        // "12a456" fail.
        return id != null && id.matches("[0-9]+") && id.length() > 5;
    }

    public static void logError(String tag, String error) {
        Log.e(tag, error);
    }
}
