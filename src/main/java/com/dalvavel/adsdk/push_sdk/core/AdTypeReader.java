/*
 * Parses the Bundle's "app_notification_type" string as an int, giving -1 when absent; non-numeric
 * text throws NumberFormatException.
 */
package com.dalvavel.adsdk.push_sdk.core;

import android.os.Bundle;

/**
 * Reads ad type from Bundle
 */
public class AdTypeReader {

    public static int getAdType(Bundle data) {
        return Integer.parseInt(data.getString("app_notification_type", Integer.toString(-1)));
    }
}
