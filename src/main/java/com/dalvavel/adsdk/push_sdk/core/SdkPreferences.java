package com.dalvavel.adsdk.push_sdk.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalvavel.adsdk.push_sdk.DalvavelPushSdk;

/**
 * Dalvavel Push SDK Preferences
 */
public class SdkPreferences {

    /**
     * All SDK preferences share this one file, private to the app.
     */
    public static SharedPreferences getPrefs() {
        return DalvavelPushSdk.getAppContext().getApplicationContext()
                .getSharedPreferences("com.dalvavel.dalvavel_push_sdk", Context.MODE_PRIVATE);
    }
}
