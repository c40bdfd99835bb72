/*
 * Loads one ad and reports the outcome to an AdDisplay through the on* hooks, which in this class
 * only log or do nothing. When built without an AdConfig, run() posts a JSON download for the
 * placement. Success then parses the answer into adInfo and executes this same task again, so the
 * second run dispatches on the ad type. Each type path builds its view or ad inside a task posted
 * to TaskScheduler and reports through a hook. The fields context, appContext and display are
 * shared with those posted tasks and listeners, and each path sets them to null once it has
 * reported; adStarted tells the end of run() whether a posted task still needs them.
 */
package com.dalvavel.adsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;

/**
 * Used to load an ad and hand it to the display when ready.
 * <p>
 * This class keeps 2 contexts: the context it was given, used to create the ad views,
 * and its application context, used for the foreground checks.
 */
class AdLoadTask extends AdTask implements AdDownloaderManager.VAOkJsonStringComplete  {
    /**
     * Context that ad views are created from; set to null once the path that used it has finished
     * with it.
     */
    private Context context;
    /**
     * Taken once in the constructor and used for the foreground checks, including the rechecks
     * inside posted tasks.
     */
    private Context appContext;
    /**
     * Null means the ad JSON still has to be downloaded; Success fills it in before the task runs
     * again.
     */
    private AdConfig adInfo;
    private AdPlacement placement;
    /**
     * Receiver passed to every hook; most paths set it to null right after reporting, so a later
     * report would pass null.
     */
    private AdDisplay display;
    private DalvavelLandingHtml landingMode;
    boolean debugLog = false;
    /**
     * Only passed on to downloadAdJson.
     */
    int errorWaitSeconds;

    /**
     * Set to true when a type path hands the shared references to posted work; while it stays
     * false, the end of run() clears them itself.
     */
    boolean adStarted = false;

    /**
     * Takes an already parsed config; debugLog comes from it, or is false when it is null. The
     * context must not be null, since getApplicationContext is called on it.
     */
    public AdLoadTask(AdDisplay display, long taskId, final Context context, final AdConfig adInfo, final AdPlacement placement, DalvavelLandingHtml landingMode, int errorWaitSeconds) {
        super(taskId);
        this.context = context;
        this.appContext = context.getApplicationContext();
        this.adInfo = adInfo;
        this.placement = placement;
        if (adInfo != null)
            debugLog = adInfo.isDebug();
        else debugLog = false;
        this.landingMode = landingMode;
        this.display = display;
        this.errorWaitSeconds = errorWaitSeconds;
    }

    /**
     * Leaves adInfo null, so the first run downloads the JSON for the placement; debugLog comes
     * from the placement.
     */
    public AdLoadTask(AdDisplay display, final long taskId, final Context context, final AdPlacement placement, DalvavelLandingHtml landingMode, int errorWaitSeconds) {
        super(taskId);
        this.context = context;
        this.appContext = context.getApplicationContext();
        this.placement = placement;
        if (placement != null)
            debugLog = placement.isDebug();
        else debugLog = false;
        this.landingMode = landingMode;
        this.display = display;
        this.errorWaitSeconds = errorWaitSeconds;
    }

    /**
     * Called for a valid config before the type dispatch; does nothing here.
     */
    public void onDalvavelAdCreated(AdDisplay display, AdConfig ad) {}

    public void onAdViewCreated(AdDisplay display, View view) {
        if (debugLog)
            Log.i("Dalvavel-CreateThread", "AdView created");
    }

    public void onInterstitialCreated(AdDisplay display, InterstitialAd ad) {
        if (debugLog)
            Log.i("Dalvavel-CreateThread", "Interstitial created");
    }

    public void onSplashScreenCreated(AdDisplay display, DalvavelSplashScreen splash) {
        if (debugLog)
            Log.i("Dalvavel-CreateThread", "Dalvavel splash screen created");
    }

    /**
     * Does nothing here; reached on no network, an invalid config, a bitmap failure, a splash
     * screen error, an AdMob banner load failure and a JSON download failure.
     */
    public void onAdFailed(AdDisplay display) { }

    public void onAppInBackground(AdDisplay display) {
        if (debugLog)
            Log.i("Dalvavel-CreateThread", "App in background, waiting for resume.");
    }

    @Override
    public void run() {
        // In the background nothing is loaded; onAppInBackground reports it and the references are
        // cleared at the end.
        if (AdUtils.isAppInForeground(this.appContext)) {
            // The download path needs a placement; with both adInfo and placement null, control
            // falls to the final else and reports onAdFailed.
            if (this.adInfo == null && this.placement != null) {
                if (AdUtils.isNetworkAvailable(context)) {
                    // loads the ad json; this task runs again once it arrives
                    TaskScheduler.getInstance().post(new AdTask(this.groupId) {
                        @Override
                        public void run() {
                            // This task is the callback, so Success or Failure below decides the
                            // next step.
                            AdDownloaderManager.downloadAdJson(context, placement, placement.getAdSize(), debugLog, groupId, errorWaitSeconds, AdLoadTask.this);
                        }
                    });
                } else onAdFailed(display);
                // Returning skips the clearing at the end, both after posting the download and
                // after the no-network failure, so the callback still finds context, placement and
                // display.
                return;
            } else if (this.adInfo != null && this.adInfo.valid) {
                onDalvavelAdCreated(display, this.adInfo);
                if (debugLog)
                    Log.i("Dalvavel-CreateThread", "post dalvavel ad created");

                // A valid config whose type matches none of the branches below reports nothing,
                // and adStarted stays false.
                if (this.adInfo.getType() == AdConfig.TYPE_IMAGE) {
                    if (debugLog)
                        Log.i("Dalvavel-CreateThread", "Ad type: DalvavelAd");
                    // Set before loading, so the end of run() does not also clear the references.
                    adStarted = true;

                    // load the bitmap
                    final BitmapAdView bitmapAd = new BitmapAdView(context, this.adInfo.getPrelandingLandscape(), this.adInfo.getPrelandingPortrait(), this.adInfo.getLandingHtml(), debugLog, groupId);
                    // Loading starts here on this thread; the view is only reported from the task
                    // posted on success.
                    bitmapAd.loadBitmap(this.adInfo.getBannerPortrait(), this.adInfo.getBannerLandscape(), debugLog, new AdDownloaderManager.VAOkBitmapComplete() {
                        @Override
                        public void Success(@NonNull final Bitmap anImage) {
                            TaskScheduler.getInstance().post(new AdTask(groupId) {
                                @Override
                                public void run() {
                                    onAdViewCreated(display, bitmapAd);
                                    display = null;
                                }
                            });
                        }

                        @Override
                        public void Failure(final IOException e) {
                            if (e != null) {
                                final String s = e.getMessage();
                                // A null exception, or one whose message is "Canceled", reports
                                // nothing; any other failure hides a visible close button and then
                                // reports onAdFailed.
                                if (!("Canceled".equals(s))) {
                                    TaskScheduler.getInstance().post(new AdTask(groupId) {
                                        @Override
                                        public void run() {
                                            if (display != null) {
                                                if (display.closeButton != null && display.closeButton.getVisibility() == View.VISIBLE)
                                                    display.closeButton.setVisibility(View.GONE);
                                            }
                                            onAdFailed(display);
                                            display = null;
                                        }
                                    });
                                }
                            }
                        }
                    });
                    // The bitmap callbacks use only display and groupId, so both contexts can be
                    // dropped once loadBitmap has been called.
                    context = null;
                    appContext = null;
                } else if (this.adInfo.getType() == AdConfig.TYPE_INTERSTITIAL || this.adInfo.getType() == AdConfig.TYPE_BANNER) {
                    if (debugLog)
                        Log.i("Dalvavel-CreateThread", "Ad type: Dalvavel Splash Screen Ad");
                    adStarted = true;
                    TaskScheduler.getInstance().post(new AdTask(this.groupId) {
                        @Override
                        public void run() {
                            // Rechecked because the posted task runs later, and the app may have
                            // left the foreground by then.
                            if (AdUtils.isAppInForeground(appContext)) {
                                DalvavelSplashScreenListener dalvavelSplashScreenListener = new DalvavelSplashScreenListener() {

                                    @Override
                                    public void onLoadRequestError(DalvavelSplashScreen dalvavelSplashScreen, DalvavelError error) {
                                        //splash screen load request failed
                                        onAdFailed(display);
                                        display = null;
                                    }

                                    @Override
                                    public void onLoadRequestComplete(DalvavelSplashScreen dalvavelSplashScreen) {
                                        //load request complete
                                        onSplashScreenCreated(display, dalvavelSplashScreen);
                                        display = null;
                                    }
                                };

                                // && binds tighter than ||, so the navigation bar version is
                                // chosen when landingMode is SHOW_INSIDE_APP_BROWSER. It is also
                                // chosen when landingMode is SHOW_DEFAULT and the config's landing
                                // html equals SHOW_INSIDE_APP_BROWSER's value. For example,
                                // SHOW_DEFAULT with such a config takes the second term and gets
                                // the navigation bar.
                                if (!landingMode.equals(DalvavelLandingHtml.SHOW_DEFAULT) && landingMode.equals(DalvavelLandingHtml.SHOW_INSIDE_APP_BROWSER) || landingMode.equals(DalvavelLandingHtml.SHOW_DEFAULT) && adInfo.getLandingHtml() == DalvavelLandingHtml.SHOW_INSIDE_APP_BROWSER.getValue()) {
                                    new DalvavelSplashScreenWithNavigationBar(context, adInfo, dalvavelSplashScreenListener, debugLog).loadAd();
                                } else {
                                    new DalvavelSplashScreen(context, adInfo, dalvavelSplashScreenListener, debugLog).loadAd();
                                }
                            }
                            // Cleared after loadAd has been called; display stays set until the
                            // listener reports, and stays set if the app was in the background.
                            context = null;
                            appContext = null;
                        }
                    });
                } else if (this.adInfo.getType() == AdConfig.TYPE_ADMOB_BANNER) {
                    if (debugLog)
                        Log.i("Dalvavel-CreateThread", "Ad type: AdMob");
                    adStarted = true;
                    TaskScheduler.getInstance().post(new AdTask(this.groupId) {
                        @Override
                        public void run() {
                            if (AdUtils.isAppInForeground(appContext)) {
                                final AdView view = new AdView(context);

                                // Without a placement the size falls back to the standard AdMob
                                // banner.
                                if (placement != null)
                                    view.setAdSize(placement.getAdSize().getAdmobSize());
                                else
                                    view.setAdSize(AdSize.BANNER);

                                view.setAdUnitId(adInfo.getPublisherId());

                                view.setAdListener(new AdListener() {
                                    @Override
                                    public void onAdLoaded() {
                                        super.onAdLoaded();
                                        // References are cleared only once the load has an
                                        // outcome, because the AdView was created from context.
                                        onAdViewCreated(display, view);
                                        context = null;
                                        appContext = null;
                                        display = null;
                                    }

                                    @Override
                                    public void onAdFailedToLoad(int i) {
                                        super.onAdFailedToLoad(i);

                                        onAdFailed(display);

                                        context = null;
                                        appContext = null;
                                        display = null;
                                    }
                                });

                                AdRequest.Builder b = new AdRequest.Builder();
                                // Request options are applied only when the placement asks for
                                // them.
                                if (placement != null && placement.hasRequestOptions()) {
                                    AdUtils.applyRequestOptions(b);
                                }
                                view.loadAd(b.build());
                            } else {
                                context = null;
                                appContext = null;
                                display = null;
                            }
                        }
                    });
                } else if (this.adInfo.getType() == AdConfig.TYPE_ADMOB_INTERSTITIAL) {
                    if (debugLog)
                        Log.i("Dalvavel-CreateThread", "Ad type: AdMob Interstitial");
                    adStarted = true;
                    TaskScheduler.getInstance().post(new AdTask(this.groupId) {
                        @Override
                        public void run() {
                            if (AdUtils.isAppInForeground(appContext)) {
                                final InterstitialAd ad = new InterstitialAd(context);

                                ad.setAdUnitId(adInfo.getPublisherId());

                                AdRequest.Builder b = new AdRequest.Builder();
                                if (placement != null && placement.hasRequestOptions()) {
                                    AdUtils.applyRequestOptions(b);
                                }
                                ad.loadAd(b.build());

                                // Reported right after loadAd is called, before the interstitial
                                // has finished loading; no listener is set here, so this task
                                // never reports the load outcome.
                                onInterstitialCreated(display, ad);
                            }
                            context = null;
                            appContext = null;
                            display = null;
                        }
                    });
                } else if (this.adInfo.getType() == AdConfig.TYPE_WEB_BANNER || this.adInfo.getType() == AdConfig.TYPE_JS_WEB_BANNER) {
                    if (debugLog)
                        Log.i("Dalvavel-CreateThread", "Ad type: DalvavelWebviewBannerAd");
                    // Network is checked before posting; without it the failure is reported at
                    // once and adStarted stays false, so the references are cleared below.
                    if (AdUtils.isNetworkAvailable(this.context)) {
                        adStarted = true;
                        TaskScheduler.getInstance().post(new AdTask(this.groupId) {
                            @Override
                            public void run() {
                                if (AdUtils.isAppInForeground(appContext)) {
                                    // create the view based on the data
                                    WebViewBannerAd webBannerAd;
                                    // JavaScript web banners use a single body, while web banners get
                                    // separate portrait and landscape bodies.
                                    if (adInfo.getType() == AdConfig.TYPE_JS_WEB_BANNER)
                                        webBannerAd = new WebViewBannerAd(context, adInfo.getBody(), adInfo.getAdHeight(), adInfo.getPlacementId(), debugLog);
                                    else
                                        webBannerAd = new WebViewBannerAd(context, adInfo.getBodyPortrait(), adInfo.getBodyLandscape(), adInfo.getAdHeight(), adInfo.getPlacementId(), debugLog);

                                    onAdViewCreated(display, webBannerAd);
                                    display = null;
                                }
                                context = null;
                                appContext = null;
                            }
                        });
                    } else onAdFailed(display);
                }

            } else onAdFailed(display);
        } else onAppInBackground(display);

        // Reached when no path took the references: background, invalid config, no network for a
        // web banner, or an unmatched type.
        if (!adStarted) {
            context = null;
            appContext = null;
            display = null;
        }
    }

    @Override
    public void Success(@NonNull String result) {
        // parse, and run this task again to display the ad
        this.adInfo = new AdConfig(result, placement);
        // The task is executed again with adInfo set, so run() dispatches on the parsed type, or
        // reports onAdFailed if the new config is not valid.
        TaskScheduler.getInstance().execute(this);
    }

    /**
     * A failed json download reports onAdFailed, as an empty or invalid answer does, and clears
     * the references.
     */
    @Override
    public void Failure(IOException throwable) {
        onAdFailed(display);
        context = null;
        appContext = null;
        display = null;
    }
}
