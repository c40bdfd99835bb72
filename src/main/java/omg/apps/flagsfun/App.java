/*
 * Startup hook that registers Crashlytics through Fabric, installs the tracker with appID, turns
 * tracker debug mode off, then installs the push SDK.
 */
package omg.apps.flagsfun;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.dalvavel.adsdk.push_sdk.DalvavelPushSdk;
import com.dalvavel.tracker.DalvavelTracker;

import io.fabric.sdk.android.Fabric;

public class App extends Application {
    String appID = "YOUR_DALVAVEL_APP_ID";

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        DalvavelTracker.install(this, this.appID);
        DalvavelTracker.setDebugMode(false);
        DalvavelPushSdk.install(this);
    }
}
