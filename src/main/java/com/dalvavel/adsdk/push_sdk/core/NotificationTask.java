/*
 * Builds and posts one push notification from a payload Bundle whose "notification_data" string
 * holds the notification JSON. The constructor parses that JSON and its type (1 text, 2 big
 * picture, 3 banner). doInBackground checks the image URLs, downloads the images and builds the
 * Notification; onPostExecute then posts it or decides whether to retry. A retry goes through
 * ExponentialBackoff with the payload and starts a new task, so the payload is the only state that
 * carries over. Two static counters, shared by all tasks, give the PendingIntent request codes and
 * the notification ids.
 */
package com.dalvavel.adsdk.push_sdk.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.webkit.URLUtil;
import android.widget.RemoteViews;

import com.dalvavel.adsdk.R;
import com.dalvavel.adsdk.push_sdk.DalvavelPushSdk;
import com.dalvavel.adsdk.push_sdk.DalvavelPushService;
import com.dalvavel.adsdk.push_sdk.retry.ExponentialBackoff;
import com.dalvavel.adsdk.push_sdk.retry.NotificationConfig;

import org.json.JSONObject;

public class NotificationTask extends AsyncTask<Void, Void, Notification> {
    /**
     * Read from DalvavelPushSdk once, when the task is constructed, and used for the notification
     * service, the package name and the PendingIntent.
     */
    private Context context = DalvavelPushSdk.getAppContext();
    /**
     * Both counters are static so that successive tasks in one process keep advancing the same
     * sequence. This one gives notify ids; requestCode gives PendingIntent request codes, and the
     * two advance independently.
     */
    private static int spareRequestCode = 180000;
    private static int requestCode = 180000;
    private Bundle payload;
    private int notificationType;
    private Bitmap largeIconBitmap;
    private Bitmap imageBitmap;
    private JSONObject notificationData;

    /**
     * A missing or malformed "notification_data" string leaves an empty JSON object, whose type
     * then defaults to -1. onPostExecute treats -1 as a failure that retrying won't fix.
     */
    public NotificationTask(Bundle payload) {
        this.payload = payload;

        try {
            this.notificationData = new JSONObject(payload.getString("notification_data", ""));
        } catch (Exception exception) {
            this.notificationData = new JSONObject();
            PushLogger.logVerbose(exception);
        }

        this.notificationType = this.notificationData.optInt("type", -1);
    }

    // Picture (2) and banner (3) types need the image; the large icon is needed only when given
    private boolean imagesDownloaded() {
        // Worked cases: type 1 without "large_icon" passes with no bitmaps at all, while type 2
        // with "large_icon" needs both bitmaps to be non-null.
        boolean imgOk = this.notificationType != 3 && this.notificationType != 2 || this.imageBitmap != null;
        boolean largeIconOk = this.notificationData.has("large_icon") && this.largeIconBitmap != null || !this.notificationData.has("large_icon");
        return imgOk && largeIconOk;
    }

    /**
     * Has the same shape as imagesDownloaded but checks the URLs before any download, so a
     * malformed URL fails at once instead of going to the retry path. For types 2 and 3 a missing
     * "img" reads as "", which isn't a valid URL.
     */
    private boolean imageUrlsValid() {
        boolean imgOk = this.notificationType != 3 && this.notificationType != 2 || URLUtil.isValidUrl(this.notificationData.optString("img", ""));
        boolean largeIconOk = this.notificationData.has("large_icon") && URLUtil.isValidUrl(this.notificationData.optString("large_icon", "")) || !this.notificationData.has("large_icon");
        return imgOk && largeIconOk;
    }

    /**
     * Runs on AsyncTask's background thread, which is why the blocking downloads in
     * ConnectionManager are made here. Returns null when a URL is invalid, when a required image
     * is missing after the downloads, or when building fails; onPostExecute sorts out which case
     * it was.
     */
    protected Notification doInBackground(Void... params) {
        Notification notification = null;
        if(!this.imageUrlsValid()) {
            PushLogger.logError("VpCreateNotificationAsyncTask", "At least one of images urls is invalid. Won\'t try to make notification");
        } else {
            try {
                if(this.notificationData.has("large_icon")) {
                    PushLogger.logInfo("VpCreateNotificationAsyncTask", "Downloading large icon...");
                    this.largeIconBitmap = ConnectionManager.downloadBitmap(this.notificationData.getString("large_icon"));
                    if(this.largeIconBitmap != null) {
                        // Only the large icon is scaled; the main image is used at its downloaded
                        // size.
                        this.largeIconBitmap = SdkUtils.scaleBitmap(this.largeIconBitmap, NotificationConfig.largeIconSize);
                    }
                }

                // The image is downloaded whenever "img" is present, including for text
                // notifications that never show it.
                if(this.notificationData.has("img")) {
                    PushLogger.logInfo("VpCreateNotificationAsyncTask", "Downloading image...");
                    this.imageBitmap = ConnectionManager.downloadBitmap(this.notificationData.getString("img"));
                }
            } catch (Exception exception) {
                // Any failure here leaves the missing bitmap null, and imagesDownloaded then
                // reports it.
                PushLogger.logVerbose(exception);
            }

            if(this.imagesDownloaded()) {
                notification = this.createNotification();
            } else {
                PushLogger.logError("VpCreateNotificationAsyncTask", "Not all images were downloaded successfully");
            }
        }

        return notification;
    }

    /**
     * A retry is scheduled only when an image is missing even though the URLs were valid and the
     * type is known; an image download that failed is the typical case. A null caused by a bad
     * type, a bad URL, or a build error after all images arrived is logged and dropped.
     * createNotification sets notificationType to -1 for an unknown type before this check runs.
     */
    protected void onPostExecute(Notification notification) {
        super.onPostExecute(notification);
        if(notification != null) {
            NotificationManager notificationManager = (NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The id comes from the spare counter, so each new notification gets a fresh id and
            // doesn't replace an earlier one until the counter wraps.
            notificationManager.notify(this.nextSpareRequestCode(), notification);
        } else if(this.imagesDownloaded() || !this.imageUrlsValid() || this.notificationType == -1) {
            PushLogger.logError("VpCreateNotificationAsyncTask", "Unexpected error occured during building notification. Trying again propably won\'t help..., won\'t try to build notification again from this data:\n" + this.payload);
        } else {
            // The payload Bundle itself serves as the retry state, and the callback starts a new
            // task from the Bundle it receives.
            ExponentialBackoff.scheduleRetry(this.payload, "vp_download_notif_img_exponential_backoff", new ExponentialBackoff.BackoffCallback() {
                public void onRetry(Bundle payload) {
                    (new NotificationTask(payload)).execute();
                }
            });
        }

    }

    /**
     * Sets the shared fields on the builder, then hands it to the builder for the payload's type.
     * Returns null if the PendingIntent can't be made, if the type is unknown, or if any builder
     * call throws.
     */
    private Notification createNotification() {
        Notification notification = null;

        try {
            PendingIntent pendingIntent = this.createPendingIntent();
            if(pendingIntent == null) {
                PushLogger.logError("VpCreateNotificationAsyncTask", "Pending intent creation failed");
            } else {
                NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this.context);
                nBuilder.setContentIntent(pendingIntent);
                nBuilder.setSmallIcon(NotificationConfig.notifIconResId);
                nBuilder.setAutoCancel(true);
                String title;
                if(this.notificationData.has("title")) {
                    title = this.notificationData.getString("title");
                } else {
                    // Without a title the app's label is used, and "-" if even the label can't be
                    // loaded.
                    PushLogger.logWarning("DalvavelPushSdk", "Notification json doesn\'t contain data for: title");

                    try {
                        ApplicationInfo appInfo = this.context.getApplicationInfo();
                        PackageManager packageManager = this.context.getPackageManager();
                        title = appInfo.loadLabel(packageManager).toString();
                    } catch (Exception exception) {
                        PushLogger.logVerbose("VpCreateNotificationAsyncTask", exception);
                        title = "-";
                    }
                }

                nBuilder.setContentTitle(title);
                if(this.notificationData.has("description")) {
                    nBuilder.setContentText(this.notificationData.optString("description", ""));
                }

                if(this.notificationData.has("large_icon")) {
                    nBuilder.setLargeIcon(this.largeIconBitmap);
                }

                if(this.notificationData.has("ticker")) {
                    nBuilder.setTicker(this.notificationData.optString("ticker", ""));
                }

                if(this.notificationData.has("priority")) {
                    nBuilder.setPriority(this.notificationData.optInt("priority", 0));
                }

                // Vibration needs the key to be present and true; a value that is present but
                // false or not a boolean gives no vibration.
                if(this.notificationData.has("vibrate") && this.notificationData.optBoolean("vibrate", false)) {
                    // A custom pattern from NotificationConfig takes precedence over the system
                    // default vibration.
                    if(NotificationConfig.notifVibratePattern != null) {
                        nBuilder.setVibrate(NotificationConfig.notifVibratePattern);
                    } else {
                        nBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                    }
                }

                if(this.notificationData.has("with_sound") && this.notificationData.optBoolean("with_sound", false)) {
                    nBuilder.setSound(NotificationConfig.notifSoundUri);
                }

                // Color.parseColor throws for an unknown color string. The exception is caught
                // here, so a bad color only drops the color instead of aborting the whole
                // notification.
                if(this.notificationData.has("color")) {
                    try {
                        nBuilder.setColor(Color.parseColor(this.notificationData.optString("color", "#000000")));
                    } catch (Exception exception) {
                        PushLogger.logVerbose("VpCreateNotificationAsyncTask", "Couldn\'t parse color", exception);
                    }
                }

                if(this.notificationData.has("when")) {
                    // The current time is used only when "when" is present but not readable as a
                    // number.
                    nBuilder.setWhen(this.notificationData.optLong("when", System.currentTimeMillis()));
                }

                if(this.notificationData.has("show_when")) {
                    nBuilder.setShowWhen(this.notificationData.optBoolean("show_when", false));
                }

                if(this.notificationData.has("group")) {
                    nBuilder.setGroup(this.notificationData.optString("group", ""));
                }

                switch(this.notificationType) {
                    case 1:
                        notification = this.buildTextNotification(nBuilder);
                        break;
                    case 2:
                        notification = this.buildBigPictureNotification(nBuilder);
                        break;
                    case 3:
                        notification = this.buildBannerNotification(nBuilder);
                        break;
                    default:
                        // Setting the type to -1 makes onPostExecute treat this failure as
                        // permanent instead of retrying it.
                        PushLogger.logError("Didn\'t receive correct notification type");
                        this.notificationType = -1;
                }
            }
        } catch (Exception exception) {
            PushLogger.logVerbose("VpCreateNotificationAsyncTask", "Coudln\'t build notification", exception);
        }

        return notification;
    }

    private Notification buildTextNotification(NotificationCompat.Builder builder) {
        PushLogger.logInfo("VpCreateNotificationAsyncTask", "Notification type: Text");
        return builder.build();
    }

    /**
     * Reuses the title and text already set on the builder, read from its mContentTitle and
     * mContentText fields, as the expanded title and summary.
     */
    private Notification buildBigPictureNotification(NotificationCompat.Builder builder) {
        PushLogger.logInfo("VpCreateNotificationAsyncTask", "Notification type: Big Picture");
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(builder);
        bigPictureStyle.setBigContentTitle(builder.mContentTitle);
        bigPictureStyle.setSummaryText(builder.mContentText);
        bigPictureStyle.bigPicture(this.imageBitmap);
        if(this.notificationData.has("large_icon")) {
            bigPictureStyle.bigLargeIcon(this.largeIconBitmap);
        }

        return bigPictureStyle.build();
    }

    /**
     * Replaces the standard content view with a custom layout that holds only the downloaded
     * image.
     */
    private Notification buildBannerNotification(NotificationCompat.Builder builder) {
        PushLogger.logInfo("VpCreateNotificationAsyncTask", "Notification type: Banner");
        RemoteViews collapsedView = new RemoteViews(this.context.getPackageName(), R.layout.layout_push_notification_vp);
        collapsedView.setImageViewBitmap(R.id.bannerImg, this.imageBitmap);
        builder.setContent(collapsedView);
        return builder.build();
    }

    /**
     * FLAG_ONE_SHOT lets the intent be used only once. A new request code on each call keeps each
     * notification's PendingIntent distinct, so a later notification doesn't overwrite the payload
     * of an earlier one.
     */
    private PendingIntent createPendingIntent() {
        Intent showAdIntent = DalvavelPushService.getShowAdIntent(this.context, this.payload);
        return PendingIntent.getService(this.context, this.nextRequestCode(), showAdIntent, PendingIntent.FLAG_ONE_SHOT);
    }

    // Cycles through 180001..190000
    private int nextRequestCode() {
        ++requestCode;
        if(requestCode > 190000) {
            requestCode = 180000;
        }

        return requestCode;
    }

    /**
     * Follows the same increment-and-wrap rule as nextRequestCode, on a separate counter used for
     * notification ids.
     */
    private int nextSpareRequestCode() {
        ++spareRequestCode;
        if(spareRequestCode > 190000) {
            spareRequestCode = 180000;
        }

        return spareRequestCode;
    }
}
