/*
 * Collects stateless helpers for views, threads, app state, connectivity and AdMob requests. Each
 * works only from its arguments and the Android services it queries, apart from the two public
 * debug flags that any code may set.
 */
package com.dalvavel.adsdk;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.ads.AdRequest;

import java.util.List;

/**
 * Helpers shared by the ad and push SDKs.
 */
public class AdUtils {

    public static boolean debugEnabled = false;
    public static boolean loggingEnabled = false;

    /**
     * The command an ad's HTML sends to close the ad.
     */
    private static final String CLOSE_URL = "dalvavel://close";

    /**
     * Truncates toward zero: at density 2.75, 50 dp is 137.5 and gives 137, and 30 dp is 82.5 and
     * gives 82.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    public static void setButtonBackground(View button, Drawable drawable) {
        button.setBackground(drawable);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void configureWebView(WebView webView) {
        // JavaScript and DOM storage let the ad's HTML run its scripts, and overview mode with a
        // wide viewport scales the page to the view's width.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Only the first process whose name equals the package is looked at, and it counts only at
     * IMPORTANCE_FOREGROUND; a null process list or no match means false.
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (context.getPackageName().equals(process.processName)) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static boolean isAppInBackground(Context context) {
        return !isAppInForeground(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
        // A network that is still connecting already counts as available; no active network means
        // false.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * An ad is shown only while the app is in the foreground and online.
     */
    public static boolean canShowAd(Context context) {
        return isAppInForeground(context) && isNetworkAvailable(context);
    }

    public static boolean isCloseUrl(String url) {
        // This is a prefix test, so the close URL followed by any path or query also closes the
        // ad; null never does.
        return url != null && url.startsWith(CLOSE_URL);
    }

    public static boolean hasPermission(Context context, String permission) {
        // checkCallingOrSelfPermission grants when either this app or a process calling in over
        // IPC holds the permission.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * AdMob test mode: requests are made as from the emulator, a test device.
     */
    public static void applyRequestOptions(AdRequest.Builder builder) {
        builder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
    }
}
