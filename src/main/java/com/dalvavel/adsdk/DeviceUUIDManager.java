/*
 * Reads and writes the device UUID under one preferences key, and builds the id map sent at
 * registration, which holds only the advertising id under device_id.
 */
package com.dalvavel.adsdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the device UUID in the SDK's preferences and gives the device's ids for registration.
 */
public class DeviceUUIDManager {

    public static String getUUID(Context context) {
        // Null until saveUUID has stored a value.
        return AdPreferences.getPrefs(context).getString(AdPreferences.deviceUuidKey, null);
    }

    public static void saveUUID(Context context, String uuid) {
        // apply writes to disk in the background, but a following getUUID already sees the new
        // value.
        AdPreferences.getPrefs(context).edit().putString(AdPreferences.deviceUuidKey, uuid).apply();
    }

    public static Map<String, String> getAllTokens(Context context) {
        Map<String, String> tokens = new HashMap<>();
        tokens.put("device_id", DeviceIdentifier.getAdvertisingId(context));
        return tokens;
    }
}
