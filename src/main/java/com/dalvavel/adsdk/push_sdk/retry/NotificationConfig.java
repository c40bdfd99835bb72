/*
 * Holds notification appearance settings in public static fields that init fills from the SDK
 * options. It falls back to the app's launcher icon and the system default notification sound, and
 * the fields keep 0 and null until init runs.
 */
package com.dalvavel.adsdk.push_sdk.retry;

import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.dalvavel.adsdk.R;
import com.dalvavel.adsdk.push_sdk.DalvavelPushSdk;
import com.dalvavel.adsdk.push_sdk.core.PushLogger;
import com.dalvavel.adsdk.push_sdk.core.SdkUtils;

/**
 * Manages notification configuration
 */
public class NotificationConfig {
    public static int notifIconResId;
    public static Uri notifSoundUri;
    public static long[] notifVibratePattern;
    public static int largeIconSize;

    public static void init(@NonNull DalvavelPushSdk.Options options, Context context) {
        notifIconResId = options.getNotifIconResId();
        notifSoundUri = options.getNotifSoundUri();
        // The vibrate pattern has no fallback, so whatever the options return is kept as is.
        notifVibratePattern = options.getNotifVibratePattern();
        // Pixel size of a 64 dp large icon; for example, 128 at density 2.
        largeIconSize = SdkUtils.dpToPx(context, 64);

        // An icon id of -1 from the options means none was chosen.
        if (notifIconResId == -1)
            notifIconResId = getDefaultIconResId(context);

        if (notifSoundUri == null)
            notifSoundUri = getDefaultSoundUri();
    }

    /**
     * Falls back to the app's own launcher icon, then to the bundled SDK icon if that lookup
     * fails or the app declares no icon (0).
     */
    private static int getDefaultIconResId(Context context) {
        int iconResId = -1;
        try {
            iconResId = context.getApplicationContext().getPackageManager().getApplicationInfo(context.getApplicationContext().getPackageName(), 0).icon;
        } catch (Exception ex) {
            PushLogger.logVerbose(ex);
        }
        return iconResId > 0 ? iconResId : R.mipmap.vp_default_icon;
    }

    private static Uri getDefaultSoundUri() {
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }
}
