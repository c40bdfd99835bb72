/*
 * Shows ads from push data on the IntentService worker thread. startActionShowAd wraps the bundle
 * in an intent built by getShowAdIntent. onHandleIntent accepts only SHOW_AD_ACTION and hands the
 * bundle to handlePushData, which branches on AdTypeReader's value. Type 5 opens the splash ad
 * activity, launching the host app first if no activity is counted. Type 4 opens a URL in a viewer
 * and then sends hit reports. All other types are ignored.
 */
package com.dalvavel.adsdk.push_sdk;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.dalvavel.adsdk.push_sdk.core.AdTypeReader;
import com.dalvavel.adsdk.push_sdk.core.ConnectionManager;
import com.dalvavel.adsdk.push_sdk.core.PushLogger;
import com.dalvavel.adsdk.push_sdk.core.SdkUtils;

/**
 * An {@link IntentService} subclass that shows ads received in push data
 * on a separate handler thread.
 */
public class DalvavelPushService extends IntentService {

    public static final String SHOW_AD_ACTION = "vp_show_ad";
    /**
     * DalvavelSplashAdActivity reads the same key as a literal, so the two must stay in sync.
     */
    private static final String PUSH_DATA_EXTRA_PARAM = "vp_push_data";

    /**
     * Starts this service to show the ad from the given push data. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startActionShowAd(Context context, Bundle pushData) {
        // IntentService runs queued intents one at a time on its worker thread.
        context.startService(getShowAdIntent(context, pushData));
    }

    public static Intent getShowAdIntent(Context context, Bundle pushData) {
        Intent intent = new Intent(context, DalvavelPushService.class);
        intent.setAction(SHOW_AD_ACTION);
        // A null bundle is allowed here, as the manifest check does; handlePushData rejects it
        // when the intent is handled.
        intent.putExtra(PUSH_DATA_EXTRA_PARAM, pushData);

        return intent;
    }

    public DalvavelPushService() {
        super("DalvavelPushService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents with any other action are dropped without logging.
            if (action != null && SHOW_AD_ACTION.equals(action)) {
                Bundle pushData = intent.getBundleExtra(PUSH_DATA_EXTRA_PARAM);
                handlePushData(pushData);
            }
        }
    }

    /**
     * Shows the ad described by the push data, depending on its ad type.
     */
    private void handlePushData(Bundle pushData) {
        if (pushData == null) {
            PushLogger.logError("DalvavelPushService", "Received invalid push data");
            return;
        }

        // arrival_time is read only for this log line and may be null.
        PushLogger.logInfo("DalvavelPushService", "Received Show Ad Action intent with data that arrived on: " + pushData.getString("arrival_time"));

        // Values other than 5 and 4 match no case and are dropped.
        int adType = AdTypeReader.getAdType(pushData);
        switch (adType) {
            // splash screen ad
            case 5: {
                showSplashAd(pushData);
            }
            break;
            // weblink ad
            case 4: {
                showWeblinkAd(pushData);

                // Hit reports are sent whether or not the viewer opened, since showWeblinkAd
                // catches its own failures. A missing "hit" key passes null.
                final String hitUrl = pushData.getString("hit");
                ConnectionManager.sendHitReports(hitUrl);
            }
            break;
        }
    }

    private void showWeblinkAd(Bundle pushData) {
        PushLogger.logInfo("DalvavelPushService", "Showing Weblink Ad");

        // The URL comes from the "app_notification" key; for splash ads, the same key holds a JSON
        // string instead.
        String urlStr = pushData.getString("app_notification", null);
        if (urlStr != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
                // NEW_TASK is needed because the activity is started from a Service context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                // For example, a URI that no installed app can handle fails here and is only
                // logged at verbose level.
                PushLogger.logVerbose("DalvavelPushService", "Propably received bad url to weblink ad", e);
            }
        } else {
            PushLogger.logError("DalvavelPushService", "Bad url");
        }
    }

    private void showSplashAd(Bundle pushData) {
        try {
            PushLogger.logInfo("DalvavelPushService", "Preparing SplashScreen Ad");

            // A count of zero or below is taken to mean the app is not running. The launcher
            // activity starts first, so the splash ad opens above the app's own task.
            if (SdkUtils.getActivityCount() <= 0) {
                PushLogger.logInfo("DalvavelPushService", "App was not running before, starting main activity first...");
                PackageManager packageManager = getPackageManager();
                Intent startIntent = packageManager.getLaunchIntentForPackage(getApplicationContext().getPackageName());
                if (startIntent != null) {
                    startIntent.setAction(Intent.ACTION_MAIN);
                    startIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                    startIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startIntent);
                } else {
                    PushLogger.logError("DalvavelPushService", "Couldn't get launch intent");
                    // Without a launch intent, the splash ad is not shown.
                    return;
                }
            }

            PushLogger.logInfo("DalvavelPushService", "Launching SplashAdActivity...");
            Intent intent = new Intent(this, DalvavelSplashAdActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The bundle is passed on under the same key that the activity reads.
            intent.putExtra(PUSH_DATA_EXTRA_PARAM, pushData);
            startActivity(intent);
        } catch (Exception e) {
            // Any failure while launching is logged at verbose level only.
            PushLogger.logVerbose("DalvavelPushService", e);
        }
    }
}
