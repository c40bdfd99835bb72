/*
 * Sets up the push SDK once per process. install checks Play Services and then creates a single
 * instance. The constructor stores the application context statically, configures PushLogger and
 * validates the manifest. It then passes the stored sender id, the notification options and the
 * lifecycle hook to their components, and starts GCM registration last. getAppContext, getGcmToken
 * and onMessageReceived are static accessors that other code reads once install has run.
 */
package com.dalvavel.adsdk.push_sdk;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.dalvavel.adsdk.push_sdk.core.GcmRegistrationHandler;
import com.dalvavel.adsdk.push_sdk.core.PushLogger;
import com.dalvavel.adsdk.push_sdk.core.PushMessageHandler;
import com.dalvavel.adsdk.push_sdk.core.PushTokenStore;
import com.dalvavel.adsdk.push_sdk.core.SdkPreferences;
import com.dalvavel.adsdk.push_sdk.core.SdkUtils;
import com.dalvavel.adsdk.push_sdk.retry.NotificationConfig;

/**
 * DalvavelPushSdk is the main entry point of the SDK.
 * It checks the prerequisites and initializes the SDK components.
 */
public class DalvavelPushSdk {

    public static final String TAG = "DalvavelPushSdk";

    /**
     * Created at most once. Later install calls return this first instance, and any Options they
     * pass are ignored.
     */
    private static DalvavelPushSdk instance = null;

    /**
     * Null until the constructor runs. It holds the application context rather than an Activity.
     */
    private static Context appContext;

    /**
     * Initialize Dalvavel SDK with default initialization options
     *
     * @param app your Application instance
     * @return the singleton DalvavelPushSdk instance
     */
    public static DalvavelPushSdk install(Application app) {
        return initialize(app, null);
    }

    /**
     * Initialize DalvavelPushSdk with custom initialization options.
     * You can set custom notification icon, notification sound and notification vibrations via passed Options object.
     *
     * @param app     your Application instance
     * @param options initialization options
     * @return the singleton DalvavelPushSdk instance
     */
    public static DalvavelPushSdk install(Application app, Options options) {
        return initialize(app, options);
    }

    /**
     * Private method that creates Singleton DalvavelPushSdk instance object.
     *
     * @param app     your Application instance
     * @param options initialization options
     * @return the singleton DalvavelPushSdk instance
     */
    private static DalvavelPushSdk initialize(Application app, Options options) {
        // Play Services is checked on every call, even after the instance exists, so callers must
        // handle a null return.
        if (!checkPlayServices(app)) {
            SdkUtils.logError(TAG, "Google Play Services are unavailable on this device");
            return null;
        }

        if (instance == null) {
            if (options == null) {
                options = new Options();
            }
            // The instance is stored even if the constructor stopped at the manifest check. Later
            // install calls then return it without running setup again.
            instance = new DalvavelPushSdk(app, options);
        }

        return instance;
    }

    private DalvavelPushSdk(Application app, Options options) {
        appContext = app.getApplicationContext();

        PushLogger.setPackageName(appContext);
        PushLogger.setEnabled(false); // Disable logging by default
        PushLogger.registerLogLevelReceiver(appContext);

        // An invalid manifest stops here. Logging and appContext are already configured, but the
        // sender id, notification config, lifecycle hook and registration are not set up.
        if (!isManifestValid(appContext)) {
            SdkUtils.logError(TAG, "----------------------------- DalvavelPushSdk manifest declarations are invalid. Not initializing -----------------------------");
            return;
        }

        PushLogger.logInfo(TAG, "Initializing " + TAG + ".\n" +
                "VERSION: " + DalvavelPushSdkVersion.VERSION);

        // Reads the sender id from SdkPreferences, or an empty string if none is stored. It must
        // be set before registration starts below.
        final String customSenderId = SdkPreferences.getPrefs().getString("vp_dalvavel_sender_id", "");
        PushTokenStore.setSenderId(customSenderId);

        // The Options, defaulted in initialize when null, reach NotificationConfig here together
        // with the application context.
        NotificationConfig.init(options, appContext);
        SdkUtils.registerLifecycle(app);

        appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        PushTokenStore.setSentToServer(true);
        // Registration runs last, after the sender id, notification settings and lifecycle hook
        // are in place.
        GcmRegistrationHandler.start();
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. Any other code, such as service missing or
     * update required, gives false.
     */
    public static boolean checkPlayServices(Context packageContext) {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(packageContext);
        if (result != ConnectionResult.SUCCESS) {
            return false;
        }

        return true;
    }

    /**
     * Null if install has not created an instance, for example when Play Services was unavailable.
     */
    public static Context getAppContext() {
        return appContext;
    }

    public static String getGcmToken() {
        return PushTokenStore.getGcmToken();
    }

    /**
     * This method checks if AndroidManifest.xml is configured correctly.
     *
     * @param appContext application context
     * @return true if configuration is correct
     */
    private static boolean isManifestValid(Context appContext) {
        // result only goes from true to false, and all three checks always run, so every missing
        // declaration is logged in a single pass.
        boolean result = true;

        PackageManager manager = appContext.getPackageManager();
        Intent intent = new Intent(appContext, DalvavelSplashAdActivity.class);
        // An explicit intent resolves only if the splash activity is declared for this package.
        final boolean hasActivity = manager.queryIntentActivities(intent, 0).size() > 0;
        if (!hasActivity) {
            result = false;
            SdkUtils.logError(TAG, "Missing " + DalvavelSplashAdActivity.class.getName() + " in Manifest");
        }

        // Check configChanges values
        try {
            // If this fails, "VpSplashAdActivity" is not in Manifest (which means hasActivity flag should be false)
            ActivityInfo info = manager.getActivityInfo(new ComponentName(appContext, DalvavelSplashAdActivity.class), PackageManager.GET_META_DATA);
            // Both bits must be set. For example, if only orientation is declared, the masked
            // value is just CONFIG_ORIENTATION, which differs from the combined mask, so the check
            // fails.
            if ((info.configChanges & (ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE)) != (ActivityInfo.CONFIG_ORIENTATION | ActivityInfo.CONFIG_SCREEN_SIZE)) {
                result = false;
                SdkUtils.logError(TAG, "Missing android:configChanges=\"orientation|screenSize\" in Manifest for " + DalvavelSplashAdActivity.class.getName());
            }
        } catch (Exception e) {
            // A failure here is only logged and does not change result. A missing activity has
            // already been reported above.
            PushLogger.logVerbose(TAG, "Error occured during manifest checking: splash ad configChanges. Propably splash activity is not in manifest", e);
        }

        // Uses the same intent builder the SDK uses to start the service, with null data, so the
        // check matches the intent actually sent.
        Intent intentService = DalvavelPushService.getShowAdIntent(appContext, null);
        final boolean hasService = manager.queryIntentServices(intentService, 0).size() > 0;
        if (!hasService) {
            result = false;
            SdkUtils.logError(TAG, "Missing " + DalvavelPushService.class.getName() + " in Manifest");
        }

        return result;
    }

    /**
     * For custom implementations of data message based notifications receiver.
     * Invoke this method in OnMessageReceived method in custom implementations of GcmListenerService
     *
     * @param from sender of the message
     * @param data push data of the message
     */
    public static void onMessageReceived(String from, Bundle data) {
        // Same dispatch path as DalvavelGcmListenerService.
        PushMessageHandler.dispatchMessage(from, data);
    }

    /**
     * This class provides options that can optionally be passed in the initialization
     * of DalvavelPushSdk.
     */
    public static class Options {
        /**
         * Defaults: icon -1, and sound and vibration null until a setter is called.
         */
        private int notifIconResId = -1;
        private Uri notifSoundUri = null;
        private long[] notifVibratePattern = null;

        /**
         * Each setter returns this so calls can be chained.
         */
        public Options setCustomNotificationSmallIcon(int iconResId) {
            this.notifIconResId = iconResId;
            return this;
        }

        public Options setCustomNotificationSound(Context context, int rawSoundResId) {
            String baseResUriStr = "android.resource://" + context.getPackageName() + "/";
            notifSoundUri = Uri.parse(baseResUriStr + rawSoundResId);
            return this;
        }

        public Options setCustomNotificationSound(Uri soundUri) {
            notifSoundUri = soundUri;
            return this;
        }

        /**
         * The array is stored as given, not copied.
         */
        public Options setCustomVibrations(long[] vibratePattern) {
            this.notifVibratePattern = vibratePattern;
            return this;
        }

        public int getNotifIconResId() {
            return this.notifIconResId;
        }

        public Uri getNotifSoundUri() {
            return this.notifSoundUri;
        }

        public long[] getNotifVibratePattern() {
            return this.notifVibratePattern;
        }
    }
}
