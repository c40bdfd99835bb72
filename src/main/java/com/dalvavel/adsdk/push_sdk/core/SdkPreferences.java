package com.dalvavel.adsdk.push_sdk.core;

import android.content.SharedPreferences;

import com.dalvavel.adsdk.push_sdk.DalvavelPushSdk;

/**
 * Dalvavel Push SDK Preferences
 */
public class SdkPreferences {

    /**
     * Mode 0 is private to the app. All SDK preferences share this one file.
     */
    public static SharedPreferences getPrefs() {
        return DalvavelPushSdk.getAppContext().getApplicationContext()
                .getSharedPreferences("com.dalvavel.dalvavel_push_sdk", 0);
    }
}
