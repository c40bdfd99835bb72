/*
 * Drives a full-screen ad from load to close. loadAd fills the web view either from the given
 * AdConfig or from a download, and onPageFinished sets pageLoaded and tells the listener once.
 * showAd then opens the dialog, sends the hit and may schedule an automatic close, and closeSplash
 * tears it all down. Download results come back on an OkHttp thread and are posted to the main
 * thread through TaskScheduler with this screen's groupId; closeSplash cancels by that id, so late
 * results and pending timers are dropped after a close. On the hash path, failures also store an
 * error standby record in DatabaseHelper.
 */
package com.dalvavel.adsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * A full-screen ad: a dialog around a web view showing the ad's HTML, with a close button. It is
 * made either for an ad that was already downloaded or for a placement hash, whose ad loadAd()
 * downloads first. After a failed load the hash-based screen waits out the error standby before
 * it asks the server again.
 */
public class DalvavelSplashScreen {

    /**
     * Told when the splash screen is closed by the user or by its own show time.
     */
    public interface DalvavelButtonsListener {
        void onCloseClick(DalvavelSplashScreen dalvavelSplashScreen);
    }

    /**
     * Standby after a failed load when there is no ad to give one.
     */
    private static final int DEFAULT_ERROR_STANDBY_MINUTES = 2;
    /**
     * Shared by all screens: each new screen adds 100, so the first gets 900100 and the next
     * 900200, which leaves room for the timer's groupId + 1.
     */
    private static long splashCounter = 900000L;

    protected Context context;
    protected WebView webView;
    protected RelativeLayout container;
    protected ImageButton closeButton;

    private final long groupId;
    private final boolean debug;
    private final String hash;
    private AdPlacement placement;
    private AdConfig ad;
    private Dialog dialog;
    private DalvavelSplashScreenListener listener;
    private DalvavelButtonsListener buttonsListener;
    private boolean pageLoaded = false;

    /**
     * An ad-based screen keeps placement null, so startErrorStandby does nothing and
     * isBannerLanding may apply; the hash is taken from the ad.
     */
    public DalvavelSplashScreen(@NonNull Context context, @NonNull AdConfig ad, @NonNull DalvavelSplashScreenListener listener, boolean debug) {
        this.context = context;
        this.ad = ad;
        this.hash = ad.getPlacementId();
        this.listener = listener;
        this.debug = debug;
        this.groupId = nextGroupId();
        setupViews();
    }

    public DalvavelSplashScreen(@NonNull Context context, @NonNull String hash, @NonNull DalvavelSplashScreenListener listener, boolean sendNumber, boolean sendCellId, boolean debugMode, boolean adMobTestMode) {
        this.context = context;
        this.hash = hash;
        this.listener = listener;
        this.debug = debugMode;
        this.groupId = nextGroupId();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        this.placement = new AdPlacement(hash, new SetAdSize(metrics.widthPixels, metrics.heightPixels), sendNumber, sendCellId, debugMode, adMobTestMode);
        setupViews();
    }

    /**
     * Synchronized because screens may be created on different threads, so two screens never get
     * the same group id.
     */
    private static synchronized long nextGroupId() {
        return splashCounter += 100;
    }

    private void setupViews() {
        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancelable, so the back key does not dismiss the dialog: only the close button, the
        // close URL, a browser hand-off or the show-time timer end the splash.
        dialog.setCancelable(false);

        container = new RelativeLayout(context);
        webView = new WebView(context);
        AdUtils.configureWebView(webView);
        webView.setBackgroundColor(Color.WHITE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return openUrlInBrowser(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Reloads for a new show report nothing: the load request completed once.
                if (!pageLoaded && listener != null) {
                    pageLoaded = true;
                    listener.onLoadRequestComplete(DalvavelSplashScreen.this);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Unlike onPageFinished, this is not gated by pageLoaded, so every failing load
                // reports to the listener.
                if (listener != null) {
                    listener.onLoadRequestError(DalvavelSplashScreen.this, DalvavelError.ERROR_CREATING_VISUAL_AD);
                }
            }
        });
        webView.setWebChromeClient(createChromeClient());
        container.addView(webView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        closeButton = new ImageButton(context);
        closeButton.setImageDrawable(Assets.closeButtonDrawable());
        closeButton.setScaleType(ImageButton.ScaleType.FIT_CENTER);
        AdUtils.setButtonBackground(closeButton, null);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSplash(true);
            }
        });
        // A 50 by 30 dp button in the top right corner; because it is added after the web view, it
        // is drawn above it.
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(AdUtils.dpToPx(context, 50), AdUtils.dpToPx(context, 30));
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        container.addView(closeButton, closeParams);

        dialog.setContentView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Subclasses may override this or the onWebProgress hook; the default client only forwards the
     * progress, from 0 to 100.
     */
    protected WebChromeClient createChromeClient() {
        return new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                onWebProgress(view, newProgress);
            }
        };
    }

    protected void onWebProgress(WebView view, int newProgress) {
    }

    /**
     * The close URL closes the splash. A landing page loads inside when the ad's landing_html is 1
     * or 3; any other value sends it to the browser and closes the splash.
     */
    protected boolean openUrlInBrowser(WebView view, String url) {
        if (AdUtils.isCloseUrl(url)) {
            closeSplash(true);
            return true;
        }
        if (ad != null && (ad.getLandingHtml() == DalvavelLandingHtml.SHOW_INSIDE_APP.getValue() || ad.getLandingHtml() == DalvavelLandingHtml.SHOW_INSIDE_APP_BROWSER.getValue())) {
            // Returning false lets the web view load the landing URL itself.
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A context that is not an activity needs FLAG_ACTIVITY_NEW_TASK to start an activity.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        // Closes with false, so the buttons listener is not told when the ad hands off to the
        // browser.
        closeSplash(false);
        return true;
    }

    public void setDalvavelButtonsListener(DalvavelButtonsListener buttonsListener) {
        this.buttonsListener = buttonsListener;
    }

    public void loadAd() {
        // Checked first, so when offline there is no download, no standby check and no HTML load;
        // only the error is reported.
        if (!AdUtils.isNetworkAvailable(context)) {
            reportError(DalvavelError.NO_INTERNET_CONNECTION);
            return;
        }
        // An ad given to the constructor is never downloaded again; it goes straight into the web
        // view.
        if (ad != null) {
            if (isBannerLanding()) {
                webView.loadUrl(ad.getLandingUrl());
            } else {
                loadHtml();
            }
            return;
        }
        final DatabaseHelper store = DatabaseHelper.getInstance(context);
        // A non-null record from DatabaseHelper for this hash makes the load fail without asking
        // the server.
        if (store.getSplashScreen(hash) != null) {
            if (debug) Log.i("Dalvavel", "Splash screen in error standby. " + hash);
            reportError(DalvavelError.SERVER_ANSWER_IS_INCORRECT);
            return;
        }
        // From here error_wait is always sent as 0.
        AdDownloaderManager.downloadAdJson(context, placement, placement.getAdSize(), debug, groupId, 0, new AdDownloaderManager.VAOkJsonStringComplete() {
            @Override
            public void Success(@NonNull String result) {
                // The JSON is parsed here on the OkHttp thread; only the assignment and the HTML
                // load are posted to the main thread, where the WebView must be used.
                final AdConfig downloaded = new AdConfig(result, placement);
                TaskScheduler.getInstance().post(new AdTask.SplashAdTask(DalvavelSplashScreen.this, groupId, -1) {
                    @Override
                    public void run() {
                        if (splashScreen != null) {
                            splashScreen.ad = downloaded;
                            splashScreen.loadHtml();
                        }
                    }
                });
            }

            @Override
            public void Failure(IOException throwable) {
                // The ad is still null here, so the standby takes the default 2 minutes, and its
                // record is stored before the listener hears of the failure.
                TaskScheduler.getInstance().post(new AdTask.SplashAdTask(DalvavelSplashScreen.this, groupId, -1) {
                    @Override
                    public void run() {
                        if (splashScreen != null) {
                            splashScreen.startErrorStandby();
                            splashScreen.reportError(DalvavelError.SERVER_ANSWER_IS_INCORRECT);
                        }
                    }
                });
            }
        });
    }

    private void loadHtml() {
        // Only valid interstitial or banner ads get HTML; anything else stores the standby and
        // reports bad data, and for an ad-based screen the standby step does nothing.
        if (!ad.valid || (ad.getType() != AdConfig.TYPE_INTERSTITIAL && ad.getType() != AdConfig.TYPE_BANNER)) {
            startErrorStandby();
            reportError(DalvavelError.RECEIVED_DATA_IS_INCORRECT);
            return;
        }
        // The close button stays visible unless the ad asks to hide it, and nothing here makes it
        // visible again.
        if (!ad.isShowCloseButton()) {
            closeButton.setVisibility(View.GONE);
        }
        // A null base URL loads the HTML as data, and link taps still go through
        // shouldOverrideUrlLoading.
        webView.loadDataWithBaseURL(null, currentHtml(), "text/html", "UTF-8", null);
    }

    /**
     * An image banner given here is AdDisplay's landing (landing_html 3): the screen shows the
     * banner's landing page, not a full-screen ad of its own.
     */
    private boolean isBannerLanding() {
        return placement == null && ad.valid && ad.getType() == AdConfig.TYPE_IMAGE;
    }

    private String currentHtml() {
        boolean landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        String html = landscape ? ad.getBodyLandscape() : ad.getBodyPortrait();
        // When the body for the current orientation is null, the general body is used instead.
        return html != null ? html : ad.getBody();
    }

    /**
     * Only a hash-based screen keeps a standby: until it expires, loadAd asks nothing.
     */
    private void startErrorStandby() {
        if (placement == null) {
            return;
        }
        // An ad with errorStandbyMinutes 5 gives an end time 300000 ms after now and
        // errorWaitSeconds 300; without an ad, or with 0, the default gives 120000 ms and 120 s.
        int minutes = ad != null && ad.getErrorStandbyMinutes() > 0 ? ad.getErrorStandbyMinutes() : DEFAULT_ERROR_STANDBY_MINUTES;
        long now = System.currentTimeMillis();
        DatabaseHelper.getInstance(context).saveSplashScreen(hash, new AdLoadOptions().setHash(hash).setStartTime(now)
                .setEndTime(now + TimeUnit.MINUTES.toMillis(minutes)).setErrorWaitSeconds(minutes * 60));
    }

    private void reportError(DalvavelError error) {
        if (debug) Log.i("Dalvavel", "Splash screen load failed: " + error + ". " + hash);
        if (listener != null) {
            listener.onLoadRequestError(this, error);
        }
    }

    /**
     * Loads the ad's HTML again, so a kept splash shows afresh.
     */
    public void reloadWebView() {
        if (ad != null && webView != null) {
            webView.loadDataWithBaseURL(null, currentHtml(), "text/html", "UTF-8", null);
        }
    }

    public void show() {
        showAd(true);
    }

    /**
     * Shows the splash over the activity; an ad with a show time closes itself after it.
     */
    public void showAd(boolean adHit) {
        // Does nothing until onPageFinished has set pageLoaded, and a second call while the dialog
        // is showing sends no second hit.
        if (dialog == null || dialog.isShowing() || !pageLoaded) {
            return;
        }
        dialog.show();
        if (isBannerLanding()) {
            // The banner reported its own hit when it was shown, and its landing page stays open.
            return;
        }
        if (adHit) {
            AdDownloaderManager.sendHit(context, ad, debug);
        }
        // A show count of 5 closes the splash, with the buttons listener notified, 5 seconds after
        // it is shown; 0 or less keeps it open until it is closed by hand.
        if (ad.getShowCount() > 0) {
            // Runs on the main thread and is created with this screen's groupId, which closeSplash
            // cancels by.
            TaskScheduler.getInstance().scheduleTask(new AdTask.SplashAdTask(this, groupId, groupId + 1) {
                @Override
                public void run() {
                    if (splashScreen != null) {
                        splashScreen.closeSplash(true);
                    }
                }
            }, ad.getShowCount(), TimeUnit.SECONDS);
        }
    }

    /**
     * Dismisses the splash; with true the buttons listener is told, so a display's cycle goes on.
     */
    public void closeSplash(boolean notify) {
        // Cancelled first, so a pending timer or queued load result cannot run against the
        // dismissed screen; a task that is already running is left to finish.
        TaskScheduler.getInstance().cancelGroup(groupId);
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The listener is told even when the dialog was not showing.
        if (notify && buttonsListener != null) {
            buttonsListener.onCloseClick(this);
        }
    }
}
