/*
 * Handles an instance ID token refresh by logging it and calling GcmRegistrationHandler.start
 * again, the same registration step the SDK runs at the end of initialization.
 */
package com.dalvavel.adsdk.push_sdk;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.dalvavel.adsdk.push_sdk.core.GcmRegistrationHandler;
import com.dalvavel.adsdk.push_sdk.core.PushLogger;

public class DalvavelInstanceIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        PushLogger.logInfo("VpInstanceIDListenerService", "Recieved token refresh command.");
        GcmRegistrationHandler.start();
    }
}
