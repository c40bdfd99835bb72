/*
 * Receives GCM messages and, after the base class handling, passes each sender and data bundle
 * unchanged to PushMessageHandler.dispatchMessage.
 */
package com.dalvavel.adsdk.push_sdk;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.dalvavel.adsdk.push_sdk.core.PushMessageHandler;

public class DalvavelGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);
        PushMessageHandler.dispatchMessage(from, data);
    }
}
