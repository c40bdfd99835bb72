/*
 * Gives callers the same app-private SharedPreferences file under one fixed name, plus one shared
 * key string.
 */
package com.dalvavel.adsdk;

import android.content.Context;
import android.content.SharedPreferences;

class AdPreferences {

    static String deviceUuidKey = "v_saved_device_uuid";

    static SharedPreferences getPrefs(Context context){
        return context.getSharedPreferences("Dalvavel_Data", Context.MODE_PRIVATE);
    }

}
