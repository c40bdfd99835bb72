/*
 * Receives push messages, filters them, and turns each accepted one into either an ad shown at
 * once or a notification. dispatchMessage drops messages until the token is recorded as sent,
 * moves itself off the main thread, checks the sender against the stored numeric sender id, stamps
 * the arrival time and passes the Bundle to handleData. handleData validates the Bundle and, for
 * splash ads (type 5), downloads the real content, retrying with exponential backoff when that
 * fails. showOrNotify then uses the resumed flag kept by SdkUtils to pick the foreground path or
 * the notification path.
 */
package com.dalvavel.adsdk.push_sdk.core;

import android.os.Bundle;
import android.webkit.URLUtil;

import com.dalvavel.adsdk.AdUtils;
import com.dalvavel.adsdk.TaskScheduler;
import com.dalvavel.adsdk.push_sdk.DalvavelPushSdk;
import com.dalvavel.adsdk.push_sdk.DalvavelPushService;
import com.dalvavel.adsdk.push_sdk.retry.ExponentialBackoff;

import java.util.Date;

/**
 * Handles incoming push messages
 */
public class PushMessageHandler {

    public static void dispatchMessage(final String sender, final Bundle data) {
        // Messages arriving before then are dropped, not queued, so nothing retries them later.
        if (!PushTokenStore.isSentToServer()) {
            PushLogger.logError("VpMessageHandler", "DalvavelPushSdk is not initialized");
            return;
        }
        // Re-posting onto the scheduler keeps validation and the blocking splash download off the
        // main thread; the recursive call passes this check and continues.
        if (AdUtils.isMainThread()) {
            TaskScheduler.getScheduler().execute(new Runnable() {
                @Override
                public void run() {
                    dispatchMessage(sender, data);
                }
            });
            return;
        }

        // A null sender makes isFromDalvavel false, so it is logged as foreign. The "corrupted"
        // branch is reached only for a matching sender with null data.
        if (sender == null || data == null || !isFromDalvavel(sender)) {
            if (!isFromDalvavel(sender)) {
                PushLogger.logInfo("VpMessageHandler", "Message is not from Venidmob: \n" + sender + "\n" + data);
            } else {
                PushLogger.logWarning("VpMessageHandler", "Received data is corrupted: \n" + sender + "\n" + data);
            }

            return;
        }

        // Kept as Date.toString() text in the same Bundle, so it travels on into the ad, the
        // notification or any backoff retry.
        data.putString("arrival_time", new Date(System.currentTimeMillis()).toString());
        PushLogger.logInfo("VpMessageHandler", "Received PUSH DATA: \nFrom: " + sender + "\nData: " + data.toString());
        handleData(data);
    }

    private static boolean isFromDalvavel(String from) {
        // Every message is rejected while the stored sender id fails isNumericId; for example,
        // "12345" matches nothing even when from equals it.
        return SdkUtils.isNumericId(PushTokenStore.getSenderId()) && PushTokenStore.getSenderId().equals(from);
    }

    private static void handleData(Bundle data) {
        if (!isDataValid(data)) {
            PushLogger.logError("VpMessageHandler", "Push data is invalid");
            return;
        }

        // type 5: splash screen ad
        if (AdTypeReader.getAdType(data) == 5) {
            PushLogger.logInfo("VpMessageHandler", "Ad is of type Splashscreen, must download additional data...");
            // For splash ads this key first holds the URL to fetch, which isDataValid has already
            // checked with URLUtil.
            String adUrl = data.getString("app_notification", null);
            if (adUrl == null) {
                PushLogger.logError("VpMessageHandler", "Can't get Splash ad url in json. Should be with key: app_notification");
                return;
            }

            String content = ConnectionManager.fetchUrlContent(adUrl);
            PushLogger.logInfo("VpMessageHandler", "Received Splashscreen data:\n" + content);
            // This is a plain substring test, not a JSON parse. The URL is overwritten only on
            // success, so a retry still finds the URL under the key.
            if (content != null && content.contains("app_notification")) {
                data.putString("app_notification", content);
                showOrNotify(data);
            } else {
                PushLogger.logError("VpMessageHandler", "Received Splashscreen data doesn't contain key: app_notification. Will try again...");
                retryProcessing(data);
            }
        } else {
            showOrNotify(data);
        }
    }

    private static void retryProcessing(Bundle data) {
        // The last delay is stored under this key inside the same Bundle, so repeated failures
        // wait 60 s, then 120 s, 240 s and so on, until ExponentialBackoff's limit stops further
        // tries.
        ExponentialBackoff.scheduleRetry(data, "vp_process_push_data_exponential_backoff", new ExponentialBackoff.BackoffCallback() {
            @Override
            public void onRetry(Bundle data) {
                handleData(data);
            }
        });
    }

    /**
     * Every check runs even after one fails, so all problems are logged; any failure makes the
     * result false. A non-numeric type throws from getAdType here instead of returning false.
     */
    private static boolean isDataValid(Bundle data) {
        boolean valid = true;

        if (!URLUtil.isValidUrl(data.getString("app_notification", ""))) {
            PushLogger.logError("VpMessageHandler", "Invalid url under app_notification");
            valid = false;
        }

        // only ad types 4 and 5 are accepted
        int adType = AdTypeReader.getAdType(data);
        if (adType != 4 &&
                adType != 5) {
            PushLogger.logError("VpMessageHandler", "Invalid ad type");
            valid = false;
        }

        if (!data.containsKey("notification_data")) {
            PushLogger.logError("VpMessageHandler", "Data doesn't contain notification data");
            valid = false;
        }
        return valid;
    }

    private static void showOrNotify(Bundle data) {
        // The flag changes only after SdkUtils.registerLifecycle has been called; without it, the
        // flag stays false and every message becomes a notification.
        if (SdkUtils.isResumed()) {
            PushLogger.logInfo("VpMessageHandler", "App is in foreground, showing ad immidietly");
            showAd(data);
        } else {
            PushLogger.logInfo("VpMessageHandler", "App is in background, creating notification...");
            createNotification(data);
        }
    }

    private static void showAd(Bundle data) {
        DalvavelPushService.startActionShowAd(DalvavelPushSdk.getAppContext(), data);
    }

    private static void createNotification(Bundle data) {
        // isDataValid only checked containsKey, so a key mapped to null still reaches this branch.
        String notifDataJson = data.getString("notification_data", null);
        if (notifDataJson != null) {
            new NotificationTask(data).executeOnExecutor(TaskScheduler.getScheduler());
        } else {
            PushLogger.logError("VpMessageHandler", "Can't find notification data");
        }
    }
}
