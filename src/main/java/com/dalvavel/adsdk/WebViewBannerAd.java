/*
 * A WebView banner that shows ad HTML, given either as one string or as a portrait and landscape
 * pair chosen by orientation at construction. setup applies shared WebView settings and a
 * semi-transparent black background. It also installs a client that routes links, a pre-draw size
 * listener and a touch listener. The HTML is loaded only after the view is attached under an
 * AdDisplay and AdUtils.canShowAd allows it. Once the page has finished loading and the view has a
 * non-zero size, the pre-draw listener fixes the layout height and removes itself.
 */
package com.dalvavel.adsdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.util.concurrent.TimeUnit;

public class WebViewBannerAd extends WebView {

    private String portraitHtml;
    private String landscapeHtml;

    private static String TAG = "Adkit WebviewBannerAd";

    private static String adHost = "ads.adkit.example";

    private String currentHtml;
    private String adId;
    private final String heightKey = "vmAdHeight";
    /**
     * The height from the ad config. Any value above 0 takes precedence over the measured height
     * when sizing.
     */
    private int jsonHeight = 0;

    @SuppressWarnings("FieldCanBeLocal")
    private int jsHeight = 0;
    private ViewTreeObserver.OnPreDrawListener preDrawListener;
    private boolean measured = false;
    private ViewTreeObserver observer;
    /**
     * Set in the client's onPageFinished. Sizing waits for it, so the height is fixed only after
     * the page has loaded.
     */
    private boolean pageLoaded = false;

    boolean debug;

    public WebViewBannerAd(Context context, String html, int adHeight, String placementId,boolean debug) {
        super(context);

        this.debug = debug;
        jsonHeight = adHeight;
        adId = placementId;
        setCurrentHtml(html);
        setup();
        if(debug)Log.i(TAG, "Webview banner javascript type.");
    }

    public WebViewBannerAd(Context context, String portraitHtml, String landscapeHtml, int adHeight, String placementId, boolean debug) {
        super(context);

        this.debug = debug;
        jsonHeight = adHeight;
        adId = placementId;
        this.portraitHtml = portraitHtml;
        this.landscapeHtml = landscapeHtml;
        selectHtml();
        setup();
        if(debug) Log.i(TAG, "Webview banner simple type.");
    }

    private void setup(){
        AdUtils.configureWebView(this);
        setWebViewClient(createClient());
        // Black with alpha 0xBB, about 73% opaque.
        setBackgroundColor(Color.parseColor("#BB000000"));
        initSizing();
        disableTouch();
        initLayout();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Loads only when the direct parent is an AdDisplay; under any other parent this method
        // never loads the HTML. The canShowAd check runs in a task scheduled with no delay, and
        // only loadHtml is posted to the UI thread, where WebView calls belong.
        if(!measured && getParent() instanceof AdDisplay) {
            TaskScheduler.getInstance().schedule(new AdTask.DisplayAdTask((AdDisplay) getParent(),
                    ((AdDisplay) getParent()).uniqueHash()) {
                @Override
                public void run() {
                    if (AdUtils.canShowAd(display.getContext()))
                        TaskScheduler.getInstance().runOnUiThread(new AdTask.DisplayAdTask(display, groupId) {
                            @Override
                            public void run() {
                                loadHtml();
                            }
                        });
                }
            }, 0, TimeUnit.MILLISECONDS);
        }
    }

    @SuppressWarnings("EmptyMethod")
    private void initLayout() {
    }

    private void initSizing(){
        addSizeListener();
    }

    /**
     * Orientation is read once, at construction.
     */
    private void selectHtml(){
        int orientation = getResources().getConfiguration().orientation;

        if(orientation == Configuration.ORIENTATION_LANDSCAPE) {
            currentHtml = landscapeHtml;
        }else{
            currentHtml = portraitHtml;
        }
    }

    private void setCurrentHtml(String currentHtml) {
        this.currentHtml = currentHtml;
    }

    private void loadHtml(){
        // With a null base URL the page gets the about:blank origin, so relative links in the HTML
        // have no host to resolve against.
        loadDataWithBaseURL(null, currentHtml, "text/html", "UTF-8", null);
    }

    private WebViewClient createClient(){
        return new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // A close URL asks the parent AdDisplay to close and stops the load. If the parent
                // is not an AdDisplay, the cast throws, the error is swallowed and the URL falls
                // through to the checks below.
                if(AdUtils.isCloseUrl(url)){
                    try {
                        ((AdDisplay) getParent()).closeAdView();
                        return true;
                    }catch (Exception e){
                        if(debug) e.printStackTrace();
                    }

                }
                // Returning true keeps the WebView from loading the URL. A URL containing adHost
                // anywhere, query included, gets the default client answer of false, so the
                // WebView loads it. Every other URL goes to openUrl and is never loaded in the
                // banner.
                boolean ret = true;
                if(url.contains(adHost)){
                    ret = super.shouldOverrideUrlLoading(view, url);
                }else {
                    openUrl(url);
                }

                return ret;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pageLoaded = true;
                super.onPageFinished(view, url);
            }



            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if(debug){
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Log.i(TAG, "Recieved error while loading WebviewAd. ERROR CODE: " + error.getErrorCode());
                    }else {
                        Log.i(TAG, "Recieved error while loading WebviewAd. ERROR: " + error);
                    }
                }

                super.onReceivedError(view, request, error);
            }
        };
    }

    private void openUrl(String uri){
        // Needs an Activity context, because starting an activity from another context without
        // FLAG_ACTIVITY_NEW_TASK throws. With any other context the link is dropped silently.
        if(getContext() instanceof Activity){
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            try {
                getContext().startActivity(browserIntent);
            } catch (ActivityNotFoundException e) {
                // No app opens this link; the ad stays as it is.
                if(debug) e.printStackTrace();
            }
        }
    }

    private void applySize(int width, int height, ViewTreeObserver.OnPreDrawListener listener){
        // The view must already have RelativeLayout.LayoutParams, or this cast throws. Only the
        // height changes: 1080 by 300 with adHeight 150 becomes 1080 by 150.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.width = width;
        params.height = height;
        setLayoutParams(params);
        // Removing the listener makes the size apply once. Otherwise every frame would reset the
        // layout params and request another layout.
        removePreDrawListener(listener);
        requestLayout();
        onSizeApplied();
    }

    @SuppressWarnings("EmptyMethod")
    private void onSizeApplied(){

    }

    private void addSizeListener(){
        // Clears any earlier listener first, so repeated calls do not stack listeners.
        removePreDrawListener(null);

        observer = getViewTreeObserver();
        preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int actualHeight = getHeight();
                int actualWidth = getWidth();

                if((actualHeight != 0 && actualWidth != 0) && pageLoaded){
                    if(jsonHeight > 0 ){
                        if(debug) Log.i(TAG, "Setting size from json: " + actualWidth +", "+ jsonHeight);
                        applySize(actualWidth, jsonHeight, this);
                    }else if(jsHeight > 0){
                        if(debug) Log.i(TAG, "Setting size from javascript: " + actualWidth +", "+ jsHeight);
                        applySize(actualWidth, jsHeight, this);
                    }else if(!measured){
                        if(debug) Log.i(TAG, "Setting size from measure: " + actualWidth +", "+ actualHeight);
                        applySize(actualWidth, actualHeight, this);
                    }
                }

                // Returning true lets every frame draw, whether or not a size was applied.
                return true;
            }
        };
        observer.addOnPreDrawListener(preDrawListener);

    }

    private void disableTouch(){
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false leaves each touch unconsumed, so it still reaches the WebView's
                // own handling.
                return false;
            }
        });
    }

    /**
     * A ViewTreeObserver can stop being alive, for example once the view joins a window's tree. A
     * stored observer that is no longer alive is therefore dropped, and the view's current
     * observer is used instead. Both branches end with observer null, but only the first also
     * clears preDrawListener.
     */
    public void removePreDrawListener(ViewTreeObserver.OnPreDrawListener listener){
        if(observer != null && !observer.isAlive()){
            Log.v("Adkit", "Could not remove view tree observer callback. Reason: ViewTreeObserver is no longer alive, will try with actual tree view observer this might be possibly not remove the callback");
            observer = null;
        }

        if(observer != null && observer.isAlive()){
            try {
                if (preDrawListener != null) {
                    observer.removeOnPreDrawListener(preDrawListener);
                }
                if (listener != null) {
                    observer.removeOnPreDrawListener(listener);
                }
            }catch (Exception e){}

            observer = null;
            preDrawListener = null;


        }else {
            observer = getViewTreeObserver();
            if (preDrawListener != null) {
                observer.removeOnPreDrawListener(preDrawListener);
            }

            if (listener != null) {
                observer.removeOnPreDrawListener(listener);
            }
            observer = null;
        }
    }

}
