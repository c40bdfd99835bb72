package com.dalvavel.adsdk.push_sdk.splashscreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.dalvavel.adsdk.AdUtils;
import com.dalvavel.adsdk.Assets;
import com.dalvavel.adsdk.DalvavelError;
import com.dalvavel.adsdk.push_sdk.DalvavelSplashAdActivity;
import com.dalvavel.adsdk.push_sdk.core.ConnectionManager;
import com.dalvavel.adsdk.push_sdk.core.PushLogger;
import com.dalvavel.adsdk.push_sdk.core.SdkUtils;

import java.lang.ref.WeakReference;
import java.util.Date;

public class VpSplashScreen {

	protected boolean destroyed = false;

	/**
	 * TAG to print log
	 */
	private final static String TAG = "VpSplashScreen";



	private boolean pageLoaded = false;
	private boolean dismissed = false; // if dismiss has been called
	private boolean adOpened = false;  // if the ad has been opened

	protected RelativeLayout rootLayout = null;
	private Dialog splashDialog = null;
    private Dialog loadingDialog = null;
	protected ImageButton closeButton = null;
	protected FrameLayout videoContainer = null; // container for webview's video player
	protected WebView webView = null;

	protected Context hostContext = null; // host context
	private SplashScreenListener listener = null; // splash screen listener
	private int customDelay = -1; // delay in seconds to dismiss splash Screen
	private SplashAdData adData = null; // ad data
	private WebChromeClient.CustomViewCallback customViewCallback = null; // custom view callback
	private String adHash = "hash"; // part of the ad hash to detect close js
	
	/**
	 * Constructor
	 *
	 * @param context
	 *            The context of the parent activity
	 * @param vpAd
	 *            The ad data
	 * @param listener
	 *            The listener
	 */
	public VpSplashScreen(Activity context, SplashAdData vpAd, SplashScreenListener listener) {
		this.hostContext = context;
		this.listener = listener;
		this.adData = vpAd;

		setupViews(); // setup views
	}


    /**
     * This method sets up the dialogs and views
     */
    private void setupViews() {
        // Set up the main dialog
		splashDialog = new Dialog(hostContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        splashDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        splashDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Back does not cancel the dialog; the key listener below decides what back does.
        splashDialog.setCancelable(false);
        splashDialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// if you press back button...
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					// if is playing html5 video...
					if (videoContainer != null && videoContainer.getVisibility() == View.VISIBLE) {
						hideCustomView(); // close video
						return false;
					} else if(webView != null && webView.canGoBack()){
						dismiss(); // close dialog
					}else{
                        dismiss();
					}
				}
                return false;
			}
		});

        rootLayout = new RelativeLayout(hostContext);
        rootLayout.setBackgroundColor(Color.TRANSPARENT);

		// Set up the close button
		closeButton = new ImageButton(hostContext);
		setButtonBackground(closeButton, Assets.closeButtonDrawable());
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

        loadingDialog = new Dialog(hostContext, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        loadingDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ProgressBar progressBar = new ProgressBar(this.hostContext);
        RelativeLayout loadingRL = new RelativeLayout(this.hostContext);
        loadingRL.setBackgroundColor(0xAA000000);
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loadingRL.addView(progressBar, progressParams);
        RelativeLayout.LayoutParams container = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        loadingDialog.setContentView(loadingRL, container);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(splashDialog!=null) {
                    // Cancelling the loading dialog with back sends a synthetic back key-up to the
                    // splash dialog. Its key listener then closes the video or dismisses, so back
                    // on either dialog behaves the same.
                    splashDialog.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0));
                }
            }
        });

        this.webView = createWebView();

		// set up video container
		this.videoContainer = new FrameLayout(hostContext);
		videoContainer.setBackgroundColor(Color.BLACK);
		videoContainer.setVisibility(View.GONE);

		// Add the views
		RelativeLayout.LayoutParams fillParent = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		rootLayout.addView(webView, fillParent);
		RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
                dpToPx(30),
                dpToPx(30));
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rootLayout.addView(closeButton, closeParams);
		FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		// Added last so the video container draws above the web view and the close button.
		rootLayout.addView(videoContainer, videoParams);

		RelativeLayout.LayoutParams dialogParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		splashDialog.setContentView(rootLayout, dialogParams); // our dialog contains rootLayout

		PushLogger.logInfo(TAG, "Splash screen created");

        // Measure and lay out the dialog's content up front with the screen size
        int width = SdkUtils.getScreenWidth(this.hostContext);
        int height = SdkUtils.getScreenHeight(this.hostContext);
        // Measures and lays out the content at screen size before the dialog is ever shown. The
        // decor view itself is left to the window: before it is added it has no ViewRootImpl, which
        // its layout needs on current Android.
        rootLayout.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        rootLayout.layout(0, 0, width, height);
        splashDialog.getWindow().getDecorView().invalidate();
        splashDialog.getWindow().getDecorView().requestLayout();
    }
	
	/**
	 * This methods creates the webView and configures the client listeners
	 * @return the created WebView
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private WebView createWebView(){
		WebView webView = new WebView(this.hostContext);
        AdUtils.configureWebView(webView);
		// The name linteriSDK is the one used by the injected scripts.
		webView.addJavascriptInterface(new JSInterface(), "linteriSDK");
		webView.setScrollBarStyle(android.view.View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setWebViewClient(createWebViewClient());
		webView.setWebChromeClient(createWebChromeClient());
		webView.setBackgroundColor(Color.WHITE);

		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(final View v, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_UP) {
					final long time = new Date().getTime();

					final Handler timerHandler = new Handler();
					timerHandler.postDelayed(new Runnable() {

						@Override
						public void run() {

							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									// Poll started on touch-up: after 100 ms, and then every 100
									// ms while less than 1000 ms have passed since the touch, read
									// the display style of the element with id 'adrad' plus
									// adHash. That is about 10 checks per touch. The destroyed
									// flag stops it once the web view is torn down.
									if(!destroyed && webView != null && webView instanceof WebView && adHash != null) {
										// The result goes to JSInterface.get, which dismisses only
										// on "none". The name linteriSDK must match the one
										// registered in createWebView.
										String js = "javascript:window.linteriSDK.get(document.getElementById('adrad" + adHash + "').style.display);";
										webView.loadUrl(js);
										// after a sec, stop with this job
										if (new Date().getTime() - time < 1000){
											timerHandler.postDelayed(this, 100);
										}
									}
								}
							});

						}
					},100);
				}
				return false;
			}
		});

		// return created WebView
		return webView;
	}

	/**
	 * This methods creates a web view client and returns it
	 * @return the web view client
	 */
	private WebViewClient createWebViewClient(){
		return new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				PushLogger.logInfo(TAG, "Should override url: " + url);

				/*
				 * Handles custom schemes for communication between the JS
				 * banner and the SDK
				 */
				if (AdUtils.isCloseUrl(url)) { // closing ad
					dismiss();
					return true;
				}

				// rest of the urls
				if(hostContext == null) return false;

				// Non-zero landingHtml keeps navigation inside the web view. adOpened stops the
				// auto-dismiss timer from closing a page the user opened. The loading dialog stays
				// until progress passes 89 or an error occurs.
				if (adData.landingHtml != 0) {
					adOpened = true;
					// show the loading dialog
					if(loadingDialog!=null && !loadingDialog.isShowing() && hostContext instanceof Activity){
						WeakReference<Activity> activityRef = new WeakReference<Activity>((Activity) hostContext);
						if(activityRef.get() != null && !activityRef.get().isFinishing())
							loadingDialog.show();
					}
					return false;
				}else{ // ad opens in external browser
					PushLogger.logInfo(TAG, "Open page url in browser.");

					// open url in browser
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(url));
					((Activity) hostContext).startActivityForResult(intent, 1111);

					// dismiss view
					dismiss();
					return true;
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				pageLoaded = true;
				// show() does nothing until this has set pageLoaded, so the listener is the cue to
				// call it.
				listener.onSplashScreenLoaded(VpSplashScreen.this);
				super.onPageFinished(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// close the loading dialog
				if(loadingDialog!=null && loadingDialog.isShowing() && hostContext instanceof Activity){
					WeakReference<Activity> activityRef = new WeakReference<Activity>((Activity) hostContext);
					if(activityRef.get() != null && !activityRef.get().isFinishing())
						loadingDialog.dismiss();
				}
				pageLoaded = false;
				listener.onSplashScreenError(VpSplashScreen.this, DalvavelError.ERROR_CREATING_VISUAL_AD);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		};
	}

	/**
	 * This methods creates a web chrome (to meet html 5 ad requirements) client and returns it
	 * @return the web chrome client
	 */
	private WebChromeClient createWebChromeClient(){
		return new WebChromeClient(){

			public void onProgressChanged(WebView view, int newProgress) {
				// close the loading dialog
				if(newProgress > 89 && loadingDialog!=null && loadingDialog.isShowing() && hostContext instanceof Activity){
					WeakReference<Activity> activityRef = new WeakReference<Activity>((Activity) hostContext);
					if(activityRef.get() != null && !activityRef.get().isFinishing())
						loadingDialog.dismiss();
				}
				super.onProgressChanged(view, newProgress);
			}

			@Override
			public void onShowCustomView(View view, CustomViewCallback callback){
				// A playing video counts as opened, so the delayed dismiss in show() leaves it
				// alone.
				adOpened = true;
				PushLogger.logInfo(TAG, "on show custom view");

				customViewCallback = callback;
				videoContainer.addView(view);
				videoContainer.setVisibility(View.VISIBLE);
				webView.setVisibility(View.GONE);

				// keep the screen on and dim the system bars
                if(hostContext instanceof Activity) {
                    final Activity act = (Activity) hostContext;
                    WindowManager.LayoutParams attrs = act.getWindow().getAttributes();
                    attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                    act.getWindow().setAttributes(attrs);
                    // setSystemUiVisibility needs API 14.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        act.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    }
                }

				if(view instanceof FrameLayout){
					View child = ((FrameLayout) view).getFocusedChild();
					if (child instanceof VideoView) {
						PushLogger.logInfo(TAG, "view is instanceof VideoView");
						// play video when video is ready to do it
						VideoView videoView = (VideoView) child;

						videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								hideCustomView(); // hide video
							}
						});
						videoView.resume();
					}else{
						// The video will start automatically in full screen so
						// we must detect when the video ends to detect this
						// and hide the fullscreen again
						PushLogger.logInfo(TAG, "view isn't instanceof VideoView: " + child);
						// The last handled video is kept in a page global. This way the play()
						// call and the 'ended' listener are added only once per video element,
						// even if this view is shown again.
						String js = "javascript:";
						js += "var _linteri_html5_video_last;"; // global
						js += "_linteri_html5_video = document.getElementsByTagName('video')[0];"; // global
						js += "if (_linteri_html5_video != undefined && _linteri_html5_video != _linteri_html5_video_last) {";
						js += "_linteri_html5_video.play();";
						js += "_linteri_html5_video_last = _linteri_html5_video;";
						js += "function _linteri_html5_video_ended() {";
						js += "linteriSDK.notifyVideoEnd();"; // call java function
						js += "}";
						js += "_linteri_html5_video.addEventListener('ended', _linteri_html5_video_ended);";
						js += "}";
						webView.loadUrl(js);
					}
				}
			}

			@Override
			public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback){
				// The requested orientation is ignored; this overload behaves like the
				// two-argument one.
				this.onShowCustomView(view, callback);
			}

			@Override
			public void onHideCustomView() {
				PushLogger.logInfo(TAG, "on hide custom view");
				hideCustomView();
			}

			@Override
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
			}
		};
	}
	
	/**
	 * Interface that contains JS functions to invoke native functions
	 *
	 */
	public class JSInterface {
		/**
		 * Dismisses the ad when the ad's element is no longer displayed
		 * @param data the display style of the ad's element
		 */
		@JavascriptInterface
		public void get(final String data) {
			// Only the exact string "none" dismisses. JavascriptInterface methods run off the main
			// thread, so view work is posted to the main looper.
			if(data.equals("none")) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						VpSplashScreen.this.dismiss(); // dismiss ad (by it's own js code)
					}
				});
			}
		}
		
		/**
		 * Called when the video has ended
		 */
		@JavascriptInterface
		public void notifyVideoEnd() {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					hideCustomView(); // hide custom view
				}
			});
		}
	}
	
	/**
	 * Does nothing unless the video container is visible, so a second call, or a call with no
	 * video, has no effect.
	 */
	private void hideCustomView(){
		if (videoContainer != null && videoContainer.getVisibility() == View.VISIBLE) {
			webView.setVisibility(View.VISIBLE);
			videoContainer.setVisibility(View.GONE);
			videoContainer.removeAllViews(); // remove any videoView
			if(customViewCallback != null)
				customViewCallback.onCustomViewHidden();
			// stop keeping the screen on and restore the system bars
            if(hostContext instanceof Activity) {
                final Activity act = (Activity) hostContext;
                WindowManager.LayoutParams attrs = act.getWindow().getAttributes();
                attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                act.getWindow().setAttributes(attrs);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    act.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                }
            }
		}
	}
	
	/**
	 * This method loads the html page on the UI thread
	 */
	public final void loadAd() {
		PushLogger.logInfo(TAG, "Loading SplashScreen ad");
		if(isNetworkAvailable()){
			PushLogger.logInfo(TAG, "Device is online");
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {

					if(adData != null && !adData.showCloseButton && closeButton != null){
						closeButton.setVisibility(View.GONE);
					}

					if(webView == null || adData == null || adData.body == null) return;

					// Finds the ad's element id in the body. adHash is the text after 'adrad' up
					// to the closing quote: for 'adradXYZ9' it becomes "XYZ9".
					// It keeps "hash" when there is no match or nothing lies between.
					int st = adData.body.indexOf("'adrad");
					if(st!=-1) {
						int end = adData.body.indexOf("'", st + 2);
						if(end!=-1)
							if(st+"'adrad".length() < end) {
								adHash = adData.body.substring(st + "'adrad".length(), end);
							}
					}
					webView.loadDataWithBaseURL(null, adData.body, "text/html", "UTF-8", null);
				}
			});
		}else{ // device not online
            listener.onSplashScreenError(this, DalvavelError.NO_INTERNET_CONNECTION);
		}
	}

	/**
	 * Returns the delay in seconds after which the splash screen is dismissed
	 */
	protected int getDelay() {
		// A custom delay overrides the ad's show value; with neither, -1 means no auto-dismiss.
		int d = -1; // default

		if(customDelay != -1){
			d = customDelay; // custom delay
		}else{
			if(adData != null){
				d = adData.show;
			}
		}

		return d;
	}

	/**
	 * This method shows the splash Screen if possible
	 */
	public final void show(){
		if(pageLoaded && splashDialog != null && !splashDialog.isShowing()){
            if (hostContext instanceof Activity) {
                WeakReference<Activity> activityRef = new WeakReference<Activity>( (Activity) hostContext);
                if (activityRef.get() != null && !activityRef.get().isFinishing()) {
                    PushLogger.logInfo(TAG, "Showing splash screen");
					splashDialog.show(); // show dialog

					// if ad has been shown report hit
					if(adData != null){
						// report ad
						ConnectionManager.sendHitReports(adData.hit);
					}

					// check if it should be closed after a while or not
					if (getDelay() != -1 && getDelay() != 0) {
						// wait until a delay time and dismiss if ad was not opened
						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {

									// if ad was not opened while the delay time, dismiss it
									if (!adOpened) {
										dismiss();
									}

							}
						},getDelay() * 1000); // milliseconds
					}
                }
            }
		}
	}
	
	/**
	 * This methods dismiss the dialog or takes back the user to the app if
	 * possible
	 */
	public final void dismiss() {
		// Runs at most once. The fields nulled below would make a second pass fail.
		if(dismissed) return; // already closed
		dismissed = true;
		
		hideCustomView(); // hide any active video

        // hostContext is cast to Activity, so it must be one, or null.
        WeakReference<Activity> activityRef = new WeakReference<Activity>((Activity) hostContext);
		if (splashDialog != null && splashDialog.isShowing()){
            if(activityRef.get() != null && !activityRef.get().isFinishing()){
                try {
                	splashDialog.dismiss();
                    if(loadingDialog!=null) loadingDialog.dismiss();
                } catch (Exception exception) {
                    PushLogger.logVerbose(exception);
                }finally{
                	// The dialog references are dropped even if dismissing throws.
                	splashDialog = null;
                    loadingDialog = null;
                }
            }
        }

		// remove webview
		destroyWebView(webView);
		
		// close activity is it's host
		if(DalvavelSplashAdActivity.class.equals(hostContext.getClass())){
			((DalvavelSplashAdActivity)hostContext).finish(); // close host activity
		}

		// clean
		closeButton.setOnClickListener(null);
		closeButton = null;
		listener = null;
		rootLayout = null;
		videoContainer = null;
		hostContext = null;
	}

	/**
	 * Destroy the webView
	 * @param localWebView
	 */
	private final void destroyWebView(WebView localWebView){
		// Set before teardown so the touch poll stops queuing script.
		destroyed = true;

		// destroy web view
		if (localWebView != null) {
			localWebView.stopLoading();
			localWebView.clearView();
			localWebView.clearCache(true);
			localWebView.clearHistory();
			localWebView.loadUrl("about:blank");
			localWebView.freeMemory();
			// The web view is detached from its parent before destroy(), which must not be called
			// on an attached view.
			if(localWebView.getParent() != null && localWebView.getParent() instanceof ViewGroup){
				((ViewGroup)localWebView.getParent()).removeView(localWebView);
			}
			localWebView.destroy();
			if(localWebView!=null && localWebView.equals(webView))
				webView = null;
		}
	}

	/**
	 * This method checks network connectivity
	 *
	 * @return true if connected, false otherwise
	 */
	public final boolean isNetworkAvailable() {
		return AdUtils.isNetworkAvailable(hostContext);
	}


	/**
	 * This methid calculates the corresponding number of pixels given the dp
	 * (density pixels)
	 *
	 * @param dp
	 *            density pixels
	 * @return pixels
	 */
	protected int dpToPx(int dp) {
		// Without a context the value is returned unscaled. At density 2.0, 30 dp gives 60 px.
		if(hostContext == null) return dp;
		// Get the screen's density scale
		final float scale = hostContext.getApplicationContext().getResources().getDisplayMetrics().density;
		// Convert the dps to pixels, based on density scale
		return (int) (dp * scale);
	}

	/**
	 * Set 'background' of button
	 * @param button
	 * @param drawable
	 */
	@SuppressLint("NewApi")
	protected void setButtonBackground(ImageButton button, Drawable drawable){
		// setBackground exists from API 16; older releases use setBackgroundDrawable.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)
			button.setBackground(drawable);
		else
			button.setBackgroundDrawable(drawable);
	}
}
