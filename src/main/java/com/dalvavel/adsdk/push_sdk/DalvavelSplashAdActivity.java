/*
 * Shows a splash ad over a transparent, centered empty layout with the action bar hidden. It reads
 * the push bundle from the intent extras and parses the JSON in its "app_notification" string.
 * From that it builds SplashAdData and a VpSplashScreen, whose listener shows the ad on load and
 * finishes the activity on error. Every failure path in onCreate finishes the activity, and
 * onDestroy dismisses any splash screen that was created.
 */
package com.dalvavel.adsdk.push_sdk;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.dalvavel.adsdk.DalvavelError;
import com.dalvavel.adsdk.push_sdk.core.PushLogger;
import com.dalvavel.adsdk.push_sdk.splashscreen.SplashAdData;
import com.dalvavel.adsdk.push_sdk.splashscreen.SplashScreenListener;
import com.dalvavel.adsdk.push_sdk.splashscreen.VpSplashScreen;

import org.json.JSONObject;

public class DalvavelSplashAdActivity extends Activity {

    /**
     * Kept so onDestroy can dismiss it. It stays null if onCreate finished early.
     */
    private VpSplashScreen splashScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PushLogger.logInfo("VpSplashAdActivity", "Creating VpSplashAdActivity");
        LinearLayout layout = new LinearLayout(this);
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.setGravity(Gravity.CENTER);
        setContentView(layout);

        // getActionBar returns null under themes without an action bar, hence the check.
        ActionBar actionBar = this.getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            PushLogger.logError("VpSplashAdActivity", "Intent has no extras (no push data)");
            finish();
            return;
        }

        try {
            // This key must match PUSH_DATA_EXTRA_PARAM in DalvavelPushService.
            Bundle pushData = extras.getBundle("vp_push_data");
            if (pushData == null) {
                PushLogger.logError("VpSplashAdActivity", "Passed push data is null");
                finish();
                return;
            }

            // The value must be a JSON string holding a nested "app_notification" object, whose
            // "hit" is copied to the top level, or "" if absent. For example,
            // {"app_notification":{"hit":"h"}} gains "hit":"h". A missing string or nested object
            // throws here, and the catch below finishes the activity.
            JSONObject pushDataJson = new JSONObject(pushData.getString("app_notification"));
            pushDataJson.put("hit", pushDataJson.getJSONObject("app_notification").optString("hit", ""));

            SplashAdData ad = new SplashAdData(pushDataJson);
            splashScreen = new VpSplashScreen(DalvavelSplashAdActivity.this, ad, new SplashScreenListener() {
                @Override
                public void onSplashScreenLoaded(VpSplashScreen splashScreen) {
                    splashScreen.show();
                    PushLogger.logInfo("VpSplashAdActivity", "Splashscreen load request complete");
                }

                @Override
                public void onSplashScreenError(VpSplashScreen splashScreen, DalvavelError error) {
                    // A load error closes the transparent activity, so nothing stays on screen.
                    finish();
                    PushLogger.logInfo("VpSplashAdActivity", "Splashscreen load request failed with error: " + error.toString());
                }
            });
            splashScreen.loadAd();
        } catch (Exception e) {
            PushLogger.logVerbose("VpSplashAdActivity", e);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (splashScreen != null) {
            // The reference is cleared after dismissing, so a repeated onDestroy does nothing.
            splashScreen.dismiss();
            splashScreen = null;
        }
        super.onDestroy();
    }
}
