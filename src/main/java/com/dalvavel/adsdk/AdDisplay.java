package com.dalvavel.adsdk;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.dalvavel.adsdk.debug.DalvavelCountdown;
import com.dalvavel.adsdk.events.DalvavelAdEvent;
import com.dalvavel.adsdk.events.DalvavelAdListener;
import com.dalvavel.adsdk.events.DalvavelAdSimpleListener;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public final class AdDisplay extends RelativeLayout {

    public static final int DEFAULT_TIME = -1;
    /**
     * Sentinel one above Long.MIN_VALUE, far from any real clock reading; pausedAt holds it
     * whenever no pause is waiting to be subtracted, and scheduleNextStep puts it back after using
     * a pause time.
     */
    public static final long UNDEFINE_TIME = -9223372036854775807L;
    /**
     * Shared by all displays. uniqueHash hands out ids from it in steps of 1000, starting at
     * 101000, so a display's task ids (up to uniqueHash() + 111) never reach the next display's.
     */
    private static long uniqueCounter = 100000L;
    /**
     * Wrap-content parameters centred in this layout, rebuilt by restoreState and
     * startWithoutConfig and used whenever adView is attached; it stays null until one of those
     * runs.
     */
    private RelativeLayout.LayoutParams adLayout;
    /**
     * True while a teardown task in stopAd or releaseViews is running; load callbacks, postDelay
     * and many timer tasks check it and drop their work. stopAd sets it back to false when done,
     * start() clears it too, and after releaseViews it stays true.
     */
    private boolean destroyed = false;
    /**
     * Set by start(), restoreState and startWithoutConfig, and cleared by stop(), stopAd and
     * releaseViews; scheduleInterval schedules the interval end only while it is true.
     */
    private boolean started = false;
    /**
     * Set by hideAd and cleared by preDelay, so a close-button click that lands during the exit
     * fade is ignored.
     */
    private boolean adHiding = false;
    /**
     * Mirrors the record's closed flag. While true, postDelay does not re-attach image and web
     * banner ads and onAdRemoved skips its listener call; onIntervalEnd clears it for the next
     * repetition.
     */
    private boolean userClosed = false;
    /**
     * Set only by releaseViews; once set, scheduleRetry schedules nothing.
     */
    private boolean released = false;
    /**
     * Measured sizes passed to the listener's add and remove events. Both start at (-1, -1), and a
     * measured (0, 0) is never copied into previousSize, so the previous size keeps the last
     * non-empty measurement.
     */
    private Point previousSize = new Point(-1, -1);
    private Point currentSize = new Point(-1, -1);
    /**
     * readAttributes sets "BANNER"; showPendingAd routes to showHtmlAd instead of attaching adView
     * only when this equals "DRAWER".
     */
    private String adType = "BANNER";
    /**
     * Repetitions done of the current ad, read back from and saved to the record's show count.
     */
    private int showCount = 0;
    /**
     * Counts landing pages in flight in the in-app dialog's WebView; the placeholder image is
     * removed when the count drops to 0.
     */
    int pageLoads = 0;
    /**
     * Current error back-off in seconds, 0 when none. computeErrorWait raises it from 0 to 120,
     * 240 and so on up to 3840 and stops doubling there; resetErrorWait zeroes it once an ad
     * reaches its delay phase.
     */
    private int errorWaitSeconds = 0;
    /**
     * SHOW_DEFAULT means each click uses the ad's own landing setting; any other value replaces
     * that setting in setupClickListener.
     */
    DalvavelLandingHtml landingMode = DalvavelLandingHtml.SHOW_DEFAULT;
    /**
     * Phase lengths in seconds that, when not -1, replace the current ad's delay, show and
     * interval values in the getters below.
     */
    private int delayOverride = -1;
    private int showOverride = -1;
    private int intervalOverride = -1;
    /**
     * Set when a load fills a pending slot and cleared when showPendingAd consumes it.
     * runAfterShow fetches again when it is set but every pending slot is empty, and starts the
     * error standby when it is clear.
     */
    private boolean adReady = false;
    /**
     * When true, a view or splash that finishes loading is shown at once through showPendingAd, or
     * resumes scheduleNextStep when it came from createAdView. When false, it waits in its slot
     * until the cycle reaches onIntervalEnd or runAfterShow.
     */
    private boolean requestShow = false;
    /**
     * Lets only the first click of each shown ad be reported; setupClickListener resets it for
     * every new show.
     */
    boolean firstClick = true;
    private AdLifecycle.Phase state = AdLifecycle.Phase.Init;
    /**
     * Set by stop(). UNDEFINE_TIME means not paused.
     */
    private long pausedAt = UNDEFINE_TIME;
    /**
     * Start of the current show in milliseconds; scheduleRunAfterShow and the splash close handler
     * subtract it from now to find how much show time is left. restoreState loads it from the
     * record's start time, whatever phase that start belonged to.
     */
    private long lastShownAt = 0L;
    /**
     * Stays -1 until uniqueHash() hands out this display's group id, and is never changed after
     * that.
     */
    private long hashId = -1L;
    /**
     * Holds the landing page that showHtmlAd loads when the ad's landing mode is 2.
     */
    private WebView preloadWebView;
    /**
     * WebView of the in-app landing dialog; each new click destroys the previous one before
     * building another.
     */
    WebView landingWebView;
    private WebView hiddenWebView;
    /**
     * Landing dialog for SHOW_INSIDE_APP clicks, created on first use and reused after that; both
     * teardowns dismiss it.
     */
    Dialog dialog;
    /**
     * Custom entry and exit animators. Null means the 1 s alpha fade from getDefaultEntryAnimation
     * or getDefaultExitAnimation is used, and preDelay adds their durations into the record's end
     * time.
     */
    private Animator entryAnimator;
    private Animator exitAnimator;
    /**
     * Ad config of the shown slot; swapAds replaces it with nextAd, and the phase getters fall
     * back to it.
     */
    AdConfig currentAd;
    /**
     * Config of the pending ad, also stored as the placement's temp ad so restoreState can rebuild
     * it.
     */
    private AdConfig nextAd;
    /**
     * View of the shown ad. It stays in this field while repetitions remain, even after being
     * removed from the layout, so the next repetition can show it again.
     */
    View adView;
    /**
     * Loaded but not yet shown view. Each ready callback fills one of tempAdView,
     * pendingSplashScreen and pendingInterstitial and clears the other two.
     */
    private View tempAdView;
    protected ImageButton closeButton;
    /**
     * Interstitial for the shown slot; postDelay shows it and, when it is closed, schedules the
     * rest of the show.
     */
    private InterstitialAd interstitial;
    private InterstitialAd pendingInterstitial;
    /**
     * Shown and pending splash screens; stop(), destroy() and both teardown tasks close them with
     * closeSplash(false).
     */
    private DalvavelSplashScreen splashScreen;
    private DalvavelSplashScreen pendingSplashScreen;
    /**
     * Receives add and remove events carrying the display's new and previous sizes; null disables
     * them.
     */
    DalvavelAdListener adListener;
    /**
     * Placement id, size, debug flag and request options. initAd and readAttributes set it, and
     * releaseViews's teardown clears it.
     */
    AdPlacement adRequest;
    /**
     * Sent with the first click report in setupClickListener.
     */
    String sourceTag;

    /**
     * Delegates to the three-argument constructor; defStyleRes is not used.
     */
    @TargetApi(21)
    public AdDisplay(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        this(context, attrs, defStyleAttr);
    }

    /**
     * Code constructor with a fixed size; the send flags, debug mode and AdMob test mode are all
     * off.
     */
    public AdDisplay(@NonNull Context context, @NonNull String hash, @NonNull SetAdSize adSize) {
        this(context, hash, adSize, false, false, false);
    }

    /**
     * Same as the seven-argument size constructor, with AdMob test mode off.
     */
    public AdDisplay(@NonNull Context context, @NonNull String hash, @NonNull SetAdSize adSize
            , boolean sendNumber, boolean sendCellId, boolean debugMode) {
        this(context, hash, adSize, sendNumber, sendCellId, debugMode, false);
    }

    /**
     * Fill-screen variant with AdMob test mode off; fillScreenSize must be true.
     */
    public AdDisplay(@NonNull Context context, @NonNull String hash, boolean fillScreenSize,
            boolean sendNumber, boolean sendCellId, boolean debugMode) {
        this(context, hash, fillScreenSize, sendNumber, sendCellId, debugMode, false);
    }

    /**
     * Only the layout editor may use this constructor, since no placement hash can be given
     * through it; at run time it throws.
     */
    public AdDisplay(Context context) {
        super(context);
        if (!this.isInEditMode()) {
            throw new IllegalArgumentException(
                    "This constructor is not supported by Dalvavel SDK");
        }
    }

    // Id of this display's task group; error retry tasks use uniqueHash() + 111.
    public long uniqueHash() {
        // Locks on the class rather than the display because uniqueCounter is static and shared,
        // so two displays created on different threads cannot get the same id. The first call
        // fixes hashId, and later calls return that same value.
        synchronized (this.getClass()) {
            if (this.hashId == -1L) {
                this.hashId = uniqueCounter += 1000;
            }

            return this.hashId;
        }
    }

    /**
     * Layout-inflation constructor with no default style.
     */
    public AdDisplay(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflated from XML. The database singleton is set up with the context before readAttributes
     * and restoreState call the no-argument getInstance(). restoreState starts the cycle at once,
     * so the ad begins loading without start() being called.
     */
    public AdDisplay(@NonNull Context context, @NonNull AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!this.isInEditMode()) {
            DatabaseHelper.getInstance(context);
            String hash = this.readAttributes(context, attrs, defStyle);
            this.restoreState(hash);
        }
    }

    /**
     * Builds the placement from the given size and starts the cycle immediately through initAd and
     * restoreState.
     */
    public AdDisplay(@NonNull Context context, @NonNull String hash, @NonNull SetAdSize adSize,
            boolean sendNumber, boolean sendCellId, boolean debugMode, boolean adMobTestMode) {
        super(context);
        if (!this.isInEditMode()) {
            this.initAd(context, hash, false, adSize, sendNumber, sendCellId, debugMode, adMobTestMode);
        }
    }

    /**
     * Only fillScreenSize == true is accepted. The (0, 0) size passed on here is not used, because
     * initAd takes screenSize() instead. In edit mode neither value does anything.
     */
    public AdDisplay(@NonNull Context context, @NonNull String hash, boolean fillScreenSize,
            boolean sendNumber, boolean sendCellId, boolean debugMode, boolean adMobTestMode) {
        super(context);
        if (fillScreenSize && !this.isInEditMode()) {
            this.initAd(context, hash, true, new SetAdSize(0, 0), sendNumber, sendCellId, debugMode, adMobTestMode);
        } else if (!fillScreenSize && !this.isInEditMode()) {
            throw new IllegalArgumentException(
                    "Illegal fillScreenSize value (fillScreenSize = false). Use other constructor, or set fillScreenSize to true.");
        }

    }

    /**
     * Fill-screen mode replaces size with the short and long screen sides. The database singleton
     * is initialised with the context before restoreState reads the record. restoreState marks the
     * display started and begins loading, so a display built in code runs without start().
     */
    private void initAd(Context context, String hash, boolean fillScreenSize, SetAdSize size,
            boolean sendNumber, boolean sendCellId, boolean debug, boolean adMobTestMode) {
        if (debug) {
            Log.i("Dalvavel", "Create ad display from java code");
        }

        SetAdSize actualSize = fillScreenSize ? this.screenSize() : size;
        DatabaseHelper.getInstance(context);
        this.adRequest = new AdPlacement(hash, actualSize, sendNumber, sendCellId, debug, adMobTestMode);
        this.restoreState(hash);
    }

    /**
     * Returns the stored record for the hash, or creates one seeded from the current fields: state
     * UNDEFINED, start time now and end time now + 3840000 ms. A new record is saved before it is
     * returned, so callers can edit it and save it again under the same key.
     */
    private AdDisplayOptions loadAdRecord(String hash) {
        AdDisplayOptions rec = DatabaseHelper.getInstance().getAdDisplay(hash);
        if (rec == null) {
            rec = (new AdDisplayOptions()).setErrorWaitSeconds(this.errorWaitSeconds).setShowCount(this.showCount)
                    .setEndTime(System.currentTimeMillis() + 3840000L).setHash(hash)
                    .setState(AdDisplay.DisplayState.UNDEFINED).setStartTime(System.currentTimeMillis());
            DatabaseHelper.getInstance().saveAdDisplay(hash, rec);
        }

        return rec;
    }

    /**
     * Each getter returns seconds: the override when it is not -1, otherwise the current ad's
     * value, otherwise 0. getShowTime reads the ad's getShowCount() as the show length; callers
     * multiply by 1000 or pass TimeUnit.SECONDS.
     */
    private int getDelayTime() {
        return this.delayOverride != -1 ? this.delayOverride : (this.currentAd != null ? this.currentAd.getDelay() : 0);
    }

    private int getShowTime() {
        return this.showOverride != -1 ? this.showOverride : (this.currentAd != null ? this.currentAd.getShowCount() : 0);
    }

    private int getIntervalTime() {
        return this.intervalOverride != -1 ? this.intervalOverride : (this.currentAd != null ? this.currentAd.getInterval() : 0);
    }

    /**
     * Requires the display to be attached; releaseViews removes it from its parent, so start()
     * after destroy() throws. It acts only when not started, and each non-editor constructor sets
     * started through restoreState, so a call straight after construction does nothing; it resumes
     * after stop(). With a placement, the stored cycle is restored; without one, a fresh ad is
     * fetched.
     */
    public void start() {
        if (this.adRequest != null && this.adRequest.isDebug()) {
            Log.i("Dalvavel", "Start AdDisplay (started == " + this.started + "). " + this.adRequest.getPlacementId());
        }

        if (this.getParent() == null) {
            throw new IllegalStateException("AdDisplay started after destroy");
        } else {
            if (!this.started) {
                this.destroyed = false;
                this.started = true;
                if (this.adView != null && this.adView instanceof AdView) {
                    ((AdView) this.adView).pause();
                }

                if (this.tempAdView != null && this.tempAdView instanceof AdView) {
                    ((AdView) this.tempAdView).pause();
                }

                if (this.adRequest != null) {
                    this.restoreState(this.adRequest.getPlacementId());
                } else {
                    this.startWithoutConfig();
                }
            }

        }
    }

    /**
     * The stop time goes into pausedAt, so scheduleNextStep later counts the cycle only up to the
     * pause. stopAd then cancels this display's timers and tears down its views while keeping
     * adRequest, which lets start() restore from the record.
     */
    public void stop() {
        if (this.adRequest != null && this.adRequest.isDebug()) {
            Log.i("Dalvavel", "Stop AdDisplay (started == " + this.started + "). " + this.adRequest.getPlacementId());
        }

        this.started = false;
        this.pausedAt = System.currentTimeMillis();
        if (this.splashScreen != null) {
            this.splashScreen.closeSplash(false);
        }

        if (this.pendingSplashScreen != null) {
            this.pendingSplashScreen.closeSplash(false);
        }

        this.stopAd();
    }

    /**
     * Splash screens are closed before releaseViews, which clears the placement, cancels the
     * timers and removes the display from its parent.
     */
    public void destroy() {
        if (this.adRequest != null && this.adRequest.isDebug()) {
            Log.i("Dalvavel", "Destroy AdDisplay. " + this.adRequest.getPlacementId());
        }
        if (this.splashScreen != null) {
            this.splashScreen.closeSplash(false);
        }

        if (this.pendingSplashScreen != null) {
            this.pendingSplashScreen.closeSplash(false);
        }

        this.releaseViews();
    }

    /**
     * Reads the placement from XML attributes and returns the raw hash, or null when it is absent
     * or attrs is null. The size is chosen in this order: fillScreenWidth, then the custom pair
     * when both widths are non-zero, then the named size, then LARGE. Animations are inflated
     * before the TypedArray is recycled.
     */
    @SuppressLint("NewApi")
    private String readAttributes(Context context, AttributeSet attrs, int defStyle) {
        String hash;
        if (attrs != null) {
            TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AdDisplay, defStyle, 0);
            hash = ta.getString(R.styleable.AdDisplay_hash);
            String adSize = ta.getString(R.styleable.AdDisplay_dalvavelAdSize);
            int portraitWidth = ta.getInt(R.styleable.AdDisplay_customAdPortraitWidth, 0);
            int landscapeWidth = ta.getInt(R.styleable.AdDisplay_customAdLandscapeWidth, 0);
            boolean fillScreenWidth = ta.getBoolean(R.styleable.AdDisplay_fillScreenWidth, false);
            boolean debugMode = ta.getBoolean(R.styleable.AdDisplay_debugMode, false);
            boolean adMobTestMode = ta.getBoolean(R.styleable.AdDisplay_adMobTestMode, false);
            if (debugMode) {
                Log.i("Dalvavel", "Create ad display from layout xml");
            }

            int entryAnimRes = ta.getResourceId(R.styleable.AdDisplay_entryAnimation, 0);
            int exitAnimRes = ta.getResourceId(R.styleable.AdDisplay_exitAnimation, 0);
            this.loadAnimations(context, entryAnimRes, exitAnimRes);
            boolean sendNumber = ta.getBoolean(R.styleable.AdDisplay_sendNumber, false);
            boolean sendCellId = ta.getBoolean(R.styleable.AdDisplay_sendCellId, false);
            // Recycle only after the last attribute read; the array must not be read afterwards.
            ta.recycle();
            SetAdSize dalvavelAdSize;
            if (fillScreenWidth) {
                dalvavelAdSize = this.screenSize();
            } else if (portraitWidth != 0 && landscapeWidth != 0) {
                dalvavelAdSize = new SetAdSize(portraitWidth, landscapeWidth);
            } else if (adSize != null) {
                // An unrecognised name falls back to MEDIUM, while a missing attribute gives LARGE
                // below.
                dalvavelAdSize = adSize.equals("XX_LARGE") ? SetAdSize.XX_LARGE : (adSize.equals("X_LARGE") ? SetAdSize.X_LARGE : (adSize.equals("LARGE") ? SetAdSize.LARGE : (adSize.equals("LARGE_HIGH") ? SetAdSize.LARGE_HIGH : (adSize.equals("MEDIUM") ? SetAdSize.MEDIUM : (adSize.equals("MEDIUM_HIGH") ? SetAdSize.MEDIUM_HIGH : (adSize.equals("SMALL") ? SetAdSize.SMALL : (adSize.equals("SMALL_HIGH") ? SetAdSize.SMALL_HIGH : (adSize.equals("HANDLE") ? SetAdSize.HANDLE : (adSize.equals("TOWER") ? SetAdSize.TOWER : (adSize.equals("TOWER_LARGE") ? SetAdSize.TOWER_LARGE : (adSize.equals("XX_LARGE_HIGH") ? SetAdSize.XX_LARGE_HIGH : SetAdSize.MEDIUM)))))))))));
            } else {
                dalvavelAdSize = SetAdSize.LARGE;
            }

            // The placement gets an empty hash when none was set, while the method still returns
            // null for restoreState.
            String placementHash = hash != null ? hash : "";
            this.adRequest = new AdPlacement(placementHash, dalvavelAdSize, sendNumber, sendCellId, debugMode, adMobTestMode);
            if (this.adRequest.getAdSize() != null) {
                if (debugMode) {
                    Log.i("Dalvavel", "Ad size is not null");
                }
            } else if (debugMode) {
                Log.i("Dalvavel", "Ad size is null");
            }

            this.adType = "BANNER";
        } else {
            hash = null;
        }

        return hash;
    }

    /**
     * Inflated animators target this display, so they move or fade the whole layout. A resource id
     * of 0 means the attribute was absent, and the default fade stays in use.
     */
    private void loadAnimations(Context context, int entryAnimRes, int exitAnimRes) {
        Animator animator;
        if (entryAnimRes != 0) {
            animator = AnimatorInflater.loadAnimator(context, entryAnimRes);
            animator.setTarget(this);
            this.entryAnimator = animator;
        }

        if (exitAnimRes != 0) {
            animator = AnimatorInflater.loadAnimator(context, exitAnimRes);
            animator.setTarget(this);
            this.exitAnimator = animator;
        }

    }

    /**
     * Returns (short side, long side) in either orientation. 1080×1920 in portrait stays as is,
     * and 1920×1080 in landscape is swapped back to 1080, 1920. This matches the (portrait width, landscape width) order of the custom size.
     */
    private SetAdSize screenSize() {
        Display display = ((WindowManager) this.getContext().getApplicationContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        int width;
        int height;
        // Before API 13, the deprecated width and height getters are the only way to read the
        // display size.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            width = display.getWidth();
            height = display.getHeight();
        } else {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
            height = size.y;
        }

        SetAdSize screenSize = new SetAdSize(width, height);
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenSize = new SetAdSize(height, width);
        }

        return screenSize;
    }

    /**
     * Fetches and shows an ad right away without reading the stored record.
     */
    private void startWithoutConfig() {
        this.started = true;
        this.adLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.adLayout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        // requestShow is set so that onViewReady shows the fetched ad at once.
        this.requestShow = true;
        this.createDalvavelAd();
    }

    /**
     * Rebuilds the cycle from the stored record. An error wait that is still running resumes with
     * its remaining time; an expired one wipes the ad state so a fresh ad is fetched. With a
     * stored ad, a DELAY phase rebuilds the view without showing it and replays the timers, a SHOW
     * phase rebuilds the view and lets the load callback replay them, and any other phase goes
     * straight to scheduleNextStep. The method is synchronized so that two calls on one display
     * cannot interleave their field writes.
     */
    private synchronized void restoreState(@NonNull String hash) {
        this.started = true;
        this.adLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.adLayout.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        AdDisplayOptions adOptions = this.loadAdRecord(hash);
        this.showCount = adOptions.getShowCount();
        this.userClosed = adOptions.isClosed();
        this.errorWaitSeconds = adOptions.getErrorWaitSeconds();
        this.lastShownAt = adOptions.getStartTime();
        AdDisplay.DisplayState lastState = adOptions.getState();
        // The shown and pending configs come back from separate stored entries: getAd holds what
        // preDelay saved, and getTempAd holds what setNextAd saved.
        AdConfigBuilder adConfigTemp = DatabaseHelper.getInstance().getAd(adOptions.getHash());
        if (adConfigTemp != null) {
            this.currentAd = new AdConfig(adConfigTemp);
        }

        AdConfigBuilder adTemp = DatabaseHelper.getInstance().getTempAd(adOptions.getHash());
        if (adTemp != null) {
            this.nextAd = new AdConfig(adTemp);
        }

        // Milliseconds since the stored phase began, capped at Integer.MAX_VALUE (about 24 days) so
        // that the int does not overflow.
        int delay = (int) Math.min(System.currentTimeMillis() - adOptions.getStartTime(), Integer.MAX_VALUE);
        // For example, with errorWaitSeconds 240 and a record started 100 s ago, 240000 - 100000 =
        // 140000 ms remain. scheduleRetry(140000) is called, and computeErrorWait passes the
        // positive value through unchanged.
        if (lastState.equals(AdDisplay.DisplayState.ERR_WAIT) && this.errorWaitSeconds * 1000 - delay > 0) {
            this.requestShow = true;
            this.scheduleRetry(this.errorWaitSeconds * 1000 - delay);
        } else {
            // The wait is over, so the old ad, the pending ad, the repetition count and the
            // back-off are discarded, and the branch below fetches a new ad.
            if (lastState.equals(AdDisplay.DisplayState.ERR_WAIT)) {
                lastState = AdDisplay.DisplayState.UNDEFINED;
                this.currentAd = null;
                this.nextAd = null;
                this.showCount = 0;
                this.userClosed = false;
                this.errorWaitSeconds = 0;
            }

            if (this.currentAd != null) {
                // requestShow stays false so that createAdView's callback does not replay the
                // cycle a second time; scheduleNextStep is called here directly instead.
                if (lastState.equals(AdDisplay.DisplayState.DELAY)) {
                    this.requestShow = false;
                    this.createAdView(lastState, adOptions.getStartTime());
                    this.scheduleNextStep(lastState, adOptions.getStartTime());
                } else if (lastState.equals(AdDisplay.DisplayState.SHOW)) {
                    // Here the timers are replayed from createAdView's callback once the view
                    // exists, so the SHOW branch of scheduleNextStep finds adView set when
                    // postDelay runs.
                    this.requestShow = true;
                    this.createAdView(lastState, adOptions.getStartTime());
                } else {
                    this.requestShow = true;
                    this.scheduleNextStep(lastState, adOptions.getStartTime());
                }
            } else {
                this.requestShow = true;
                this.createDalvavelAd();
            }

        }
    }

    /**
     * Turns a stored phase and its start time into the right timer. Elapsed time is reduced by any
     * pause, phases that already passed are skipped, and the remaining time of the phase reached
     * is scheduled. For example, with delay 5 s, show 30 s, interval 60 s, unlimited repeats and
     * DELAY stored 100 s ago: 100000 - 5000 = 95000 enters SHOW, minus 30000 = 65000 enters
     * INTERVAL, and minus 60000 = 5000 counts one repetition and returns to DELAY. There 5000 -
     * 5000 = 0 is not negative, so postDelay is scheduled after 0 ms.
     */
    private void scheduleNextStep(AdDisplay.DisplayState step, final long startTime) {
        long currentTime = System.currentTimeMillis();
        long timePast = currentTime - startTime;
        int delay = this.getDelayTime() * 1000;
        int show = this.getShowTime() * 1000;
        int interval = this.getIntervalTime() * 1000;
        // A pending pause is consumed once: timePast becomes pausedAt - startTime, so time spent
        // stopped does not count. For example, a start 100 s ago and a stop 40 s ago leave 60 s of
        // elapsed time.
        if (this.pausedAt != UNDEFINE_TIME) {
            timePast -= currentTime - this.pausedAt;
            this.pausedAt = UNDEFINE_TIME;
        }

        if (this.currentAd != null) {
            // Interstitials and banners with no show time restart their SHOW phase from zero; the
            // loop then keeps SHOW, because 0 - 0 is not negative.
            if (step.equals(AdDisplay.DisplayState.SHOW) && (this.currentAd.getType() == AdConfig.TYPE_INTERSTITIAL || this.currentAd.getType() == AdConfig.TYPE_BANNER) && show == 0) {
                timePast = 0L;
            }

            // Skip over the phases that already elapsed while the display was not running.
            do {
                if (step.equals(AdDisplay.DisplayState.DELAY) && delay - timePast < 0L) {
                    timePast -= delay;
                    step = AdDisplay.DisplayState.SHOW;
                }

                if (step.equals(AdDisplay.DisplayState.SHOW) && show - timePast < 0L) {
                    timePast -= show;
                    step = AdDisplay.DisplayState.INTERVAL;
                }

                if (!step.equals(AdDisplay.DisplayState.INTERVAL) || interval - timePast >= 0L) {
                    break;
                }

                // Each fully elapsed interval counts as one finished repetition. The loop goes
                // back to DELAY only while time is left and repeats remain, otherwise it drops to
                // UNDEFINED, which fetches a new ad. A repeat count of 0 leaves the loop after one
                // pass; -1 (unlimited) always goes back to DELAY.
                if (this.currentAd.getRepeatCount() == -1 || this.currentAd.getRepeatCount() > this.showCount) {
                    ++this.showCount;
                    timePast -= interval;
                    if (timePast >= 0L && (this.currentAd.getRepeatCount() == -1 || this.currentAd.getRepeatCount() > this.showCount)) {
                        step = AdDisplay.DisplayState.DELAY;
                    } else {
                        timePast = 0L;
                        step = AdDisplay.DisplayState.UNDEFINED;
                    }
                } else {
                    timePast = 0L;
                    step = AdDisplay.DisplayState.UNDEFINED;
                }
            } while (this.currentAd.getRepeatCount() != 0 && (this.currentAd.getRepeatCount() == -1 || this.currentAd.getRepeatCount() > this.showCount));
        }

        final AdDisplay.DisplayState finalStep = step;
        switch (finalStep) {
            case DELAY:
                if (this.adRequest != null && this.adRequest.isDebug()) {
                    // The countdown's last argument is 0 for delay, 1 for show and 2 for interval,
                    // here and in the timer methods below.
                    DalvavelCountdown.startCountdown((int) ((delay - timePast) / 1000L), this.adRequest.getPlacementId(), 0);
                }

                TaskScheduler.getInstance().scheduleTask(new AdTask.DisplayAdTask(this, this.uniqueHash()) {
                    @Override
                    public void run() {
                        this.display.postDelay();
                    }
                }, delay - timePast, TimeUnit.MILLISECONDS);
                break;
            case SHOW:
                if (this.adRequest != null && this.adRequest.isDebug()) {
                    DalvavelCountdown.startCountdown((int) ((show - timePast) / 1000L), this.adRequest.getPlacementId(), 1);
                }

                // preloadTime is in seconds: 15 s before the show ends, or 80 % of the show when
                // that would be 0 or less. For example, a show of 30 gives 15, and a show of 10
                // gives round(8.0) = 8.
                int preloadTime = 0;
                if (this.currentAd != null) {
                    preloadTime = this.getShowTime() - 15;
                    if (preloadTime <= 0) {
                        preloadTime = (int) Math.round(this.getShowTime() * 0.8D);
                    }
                }

                // The preload fetch is scheduled when its moment has already passed, when the next
                // ad is an interstitial or banner with no pending splash, or when no pending view
                // exists yet. Math.max clamps the wait, so a preload point that has already passed
                // runs at once.
                if (preloadTime * 1000 < timePast || this.nextAd != null && (this.nextAd.getType() == AdConfig.TYPE_INTERSTITIAL || this.nextAd.getType() == AdConfig.TYPE_BANNER) && this.pendingSplashScreen == null || this.tempAdView == null) {
                    TaskScheduler.getInstance().scheduleTask(new AdTask.DisplayAdTask(this, this.uniqueHash()) {
                        @Override
                        public void run() {
                            if (!this.display.destroyed) {
                                if (this.display.nextAd != null) {
                                    this.display.requestShow = false;
                                    this.display.createTempAd(null);
                                } else {
                                    this.display.requestShow = false;
                                    this.display.createDalvavelAd();
                                }
                            }

                        }
                    }, Math.max(preloadTime * 1000 - timePast, 0L), TimeUnit.MILLISECONDS);
                }

                // The ad is put back on screen without a hit, a new show timer or the entry
                // animation; the show's end comes from the task below, timed with the remaining
                // show time.
                this.postDelay(false, false, false);
                TaskScheduler.getInstance().scheduleTask(new AdTask.DisplayAdTask(this, this.uniqueHash()) {
                    @Override
                    public void run() {
                        this.display.checkAfterShow();
                    }
                }, show - timePast, TimeUnit.MILLISECONDS);
                break;
            case INTERVAL:
                // During the interval, nothing loaded now is shown at once; the interval end picks
                // it up.
                this.requestShow = false;
                final long intervalDelay = interval - timePast;
                // With repetitions left, the current view is rebuilt for the next round, after
                // first loading the pending ad when one is stored. If that load fails,
                // scheduleRetry takes over and the interval end is not scheduled here.
                if (this.hasRemainingShows()) {
                    if (this.nextAd != null) {
                        this.createTempAd(new DalvavelAdSimpleListener() {
                            @Override
                            public void onError() {
                            }

                            @Override
                            public void onComplete() {
                                AdDisplay.this.createAdView(finalStep, startTime);
                                AdDisplay.this.scheduleInterval(intervalDelay);
                            }
                        });
                    } else {
                        this.createAdView(finalStep, startTime);
                        this.scheduleInterval(intervalDelay);
                    }
                } else if (this.currentAd != null) {
                    if (this.nextAd != null) {
                        this.createTempAd(new DalvavelAdSimpleListener() {
                            @Override
                            public void onError() {
                            }

                            @Override
                            public void onComplete() {
                                AdDisplay.this.scheduleInterval(intervalDelay);
                            }
                        });
                    } else {
                        this.createDalvavelAd();
                        this.scheduleInterval(intervalDelay);
                    }
                }
                break;
            // Any other phase, such as UNDEFINED after a finished cycle, fetches a fresh ad and
            // shows it on arrival.
            default:
                this.requestShow = true;
                this.createDalvavelAd();
        }

    }

    /**
     * Skips scheduling once the display is stopped or released, because load callbacks can arrive
     * after stop().
     */
    private void scheduleInterval(long intervalDelay) {
        if (this.started) {
            if (this.adRequest != null && this.adRequest.isDebug()) {
                DalvavelCountdown.startCountdown((int) (intervalDelay / 1000L), this.adRequest.getPlacementId(), 2);
            }

            TaskScheduler.getInstance().scheduleTask(
                    new AdTask.DisplayAdTask(this, this.uniqueHash()) {
                        @Override
                        public void run() {
                            this.display.onIntervalEnd();
                        }
                    }, intervalDelay, TimeUnit.MILLISECONDS);
        }

    }

    /**
     * Cancels this display's task group and posts the teardown under group id 1, which no
     * display's uniqueHash() can produce, so the cancel above does not remove it. The teardown
     * keeps adRequest and sets destroyed back to false at the end, so start() can rebuild from the
     * record.
     */
    private void stopAd() {
        synchronized (this) {
            this.started = false;
            TaskScheduler.getInstance().cancelGroup(this.uniqueHash(), true);
            TaskScheduler.getInstance().post(
                    new AdTask.DisplayAdTask(this, 1L) {
                        @Override
                        public void run() {
                            // Inside the task, this refers to the task object, so the lock taken
                            // here is the task's own monitor, not the display's.
                            synchronized (this) {
                                if (this.display != null && !this.display.destroyed) {
                                    this.display.setOnClickListener(null);
                                    // destroyed stays true while the views are torn down, so load
                                    // callbacks that land in between drop their results.
                                    this.display.destroyed = true;
                                    this.display.destroyWebView(this.display.preloadWebView);
                                    this.display.destroyWebView(this.display.landingWebView);
                                    this.display.destroyWebView(this.display.hiddenWebView);
                                    if (this.display.dialog != null) {
                                        this.display.dialog.dismiss();
                                    }

                                    if (this.display.tempAdView != null && this.display.tempAdView instanceof WebView) {
                                        ((WebViewBannerAd) this.display.tempAdView).removePreDrawListener(null);
                                        this.display.destroyWebView((WebView) this.display.tempAdView);
                                    }

                                    if (this.display.adView != null && this.display.adView instanceof WebView) {
                                        ((WebViewBannerAd) this.display.adView).removePreDrawListener(null);
                                        this.display.destroyWebView((WebView) this.display.adView);
                                    }

                                    if (this.display.splashScreen != null) {
                                        this.display.splashScreen.closeSplash(false);
                                        this.display.splashScreen = null;
                                    }

                                    if (this.display.pendingSplashScreen != null) {
                                        this.display.pendingSplashScreen.closeSplash(false);
                                        this.display.pendingSplashScreen = null;
                                    }

                                    // Views are removed from the layout before the AdMob views are
                                    // paused and every slot is cleared; a later start() reloads
                                    // from the stored record.
                                    this.display.removeAllViews();
                                    if (this.display.adView != null && this.display.adView instanceof AdView) {
                                        ((AdView) this.display.adView).pause();
                                    }

                                    if (this.display.tempAdView != null && this.display.tempAdView instanceof AdView) {
                                        ((AdView) this.display.tempAdView).pause();
                                    }

                                    this.display.tempAdView = null;
                                    this.display.nextAd = null;
                                    this.display.adView = null;
                                    this.display.currentAd = null;
                                    DalvavelCountdown.cancelCountdown();
                                    this.display.destroyed = false;
                                }

                            }
                        }
                    });
        }
    }

    /**
     * Final release. Timers are cancelled in both forms, and the teardown runs inline on the main
     * thread or is posted otherwise. Unlike stopAd, it also destroys AdMob views, recycles
     * bitmaps, clears adRequest and removes the display from its parent, and destroyed stays true
     * afterwards. released then blocks scheduleRetry, and the missing parent makes start() throw.
     */
    protected void releaseViews() {
        synchronized (this) {
            this.started = false;
            this.released = true;
            TaskScheduler.getInstance().cancelGroup(this.uniqueHash());
            TaskScheduler.getInstance().cancelGroup(this.uniqueHash(), true);
            AdTask destroy = new AdTask.DisplayAdTask(this, 1L) {
                @Override
                public void run() {
                    synchronized (this) {
                        if (this.display != null && !this.display.destroyed) {
                            this.display.setOnClickListener(null);
                            this.display.destroyed = true;
                            this.display.destroyWebView(this.display.preloadWebView);
                            this.display.destroyWebView(this.display.landingWebView);
                            this.display.destroyWebView(this.display.hiddenWebView);
                            if (this.display.dialog != null) {
                                this.display.dialog.dismiss();
                            }

                            if (this.display.splashScreen != null) {
                                this.display.splashScreen.closeSplash(false);
                                this.display.splashScreen = null;
                            }

                            if (this.display.pendingSplashScreen != null) {
                                this.display.pendingSplashScreen.closeSplash(false);
                                this.display.pendingSplashScreen = null;
                            }

                            this.display.removeAllViews();
                            if (this.display.tempAdView != null && this.display.tempAdView instanceof WebViewBannerAd) {
                                ((WebViewBannerAd) this.display.tempAdView).removePreDrawListener(null);
                                this.display.destroyWebView((WebView) this.display.tempAdView);
                            }

                            if (this.display.adView != null && this.display.adView instanceof WebViewBannerAd) {
                                ((WebViewBannerAd) this.display.adView).removePreDrawListener(null);
                                this.display.destroyWebView((WebView) this.display.adView);
                            }

                            // Detaching here is what makes a later start() throw its
                            // IllegalStateException.
                            if (this.display.getParent() != null && this.display.getParent() instanceof ViewGroup) {
                                ((ViewGroup) this.display.getParent()).removeView(this.display);
                            }

                            if (this.display.tempAdView != null && this.display.tempAdView instanceof BitmapAdView) {
                                ((BitmapAdView) this.display.tempAdView).recycleBitmaps();
                            }

                            if (this.display.adView != null && this.display.adView instanceof BitmapAdView) {
                                ((BitmapAdView) this.display.adView).recycleBitmaps();
                            }

                            if (this.display.adView != null && this.display.adView instanceof AdView) {
                                ((AdView) this.display.adView).destroy();
                            }

                            if (this.display.tempAdView != null && this.display.tempAdView instanceof AdView) {
                                ((AdView) this.display.tempAdView).destroy();
                            }

                            this.display.tempAdView = null;
                            this.display.nextAd = null;
                            this.display.adView = null;
                            this.display.currentAd = null;
                            this.display.adRequest = null;
                            DalvavelCountdown.cancelCountdown();
                        }

                    }
                }
            };
            if (AdUtils.isMainThread()) {
                destroy.run();
                destroy.release();
            } else {
                if (this.adRequest != null && this.adRequest.isDebug()) {
                    Log.w("Dalvavel", "Calling destroy not on main thread, this might cause memory leak.");
                }

                TaskScheduler.getInstance().post(destroy);
            }
        }

    }

    /**
     * Swaps in plain clients so the ad's handlers get no further callbacks, then stops and blanks
     * the page, detaches the view and destroys it. A null argument is ignored, and a
     * NullPointerException during teardown is swallowed.
     */
    private void destroyWebView(WebView webView) {
        if (webView != null) {
            try {
                webView.setWebChromeClient(new WebChromeClient());
                webView.setWebViewClient(new WebViewClient());
                webView.setOnClickListener(null);
                webView.stopLoading();
                webView.clearView();
                webView.clearCache(true);
                webView.clearHistory();
                webView.loadUrl("about:blank");
                webView.freeMemory();
                if (webView.getParent() != null && webView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) webView.getParent()).removeView(webView);
                }

                webView.removeAllViews();
                webView.destroy();
            } catch (NullPointerException ignored) {
            }
        }

    }

    /**
     * Loads the already chosen nextAd into a view, splash or interstitial, and hands the result to
     * the matching ready method. That method fills the pending slot and shows it if requestShow is
     * set. The listener then gets onComplete; a null display in a callback or a failed load gives
     * onError, and a failure also starts scheduleRetry with its doubled back-off.
     */
    private void createTempAd(final DalvavelAdSimpleListener listener) {
        if (this.adRequest != null && this.adRequest.isDebug()) {
            Log.i("Dalvavel", "Start create temp ad view");
        }

        TaskScheduler.getInstance().schedule(new AdLoadTask(this, uniqueHash(), this.getContext(),
                this.nextAd, this.adRequest, this.landingMode, this.errorWaitSeconds) {
            @Override
            public void onAdViewCreated(AdDisplay display, View view) {
                super.onAdViewCreated(display, view);
                if (display != null) {
                    display.onViewReady(view);
                    if (listener != null) {
                        listener.onComplete();
                    }
                } else if (listener != null) {
                    listener.onError();
                }

            }

            @Override
            public void onInterstitialCreated(AdDisplay display, InterstitialAd interstitialAd) {
                super.onInterstitialCreated(display, interstitialAd);
                if (display != null) {
                    display.onInterstitialReady(interstitialAd);
                    if (listener != null) {
                        listener.onComplete();
                    }
                } else if (listener != null) {
                    listener.onError();
                }

            }

            @Override
            public void onSplashScreenCreated(AdDisplay display, DalvavelSplashScreen splash) {
                super.onSplashScreenCreated(display, splash);
                if (display != null) {
                    display.onSplashReady(splash);
                    if (listener != null) {
                        listener.onComplete();
                    }
                } else if (listener != null) {
                    listener.onError();
                }

            }

            @Override
            public void onAdFailed(AdDisplay display) {
                super.onAdFailed(display);
                if (display != null) {
                    display.scheduleRetry(-1);
                }

                if (listener != null) {
                    listener.onError();
                }

            }

            @Override
            public void onAppInBackground(AdDisplay display) {
                super.onAppInBackground(display);
            }
        }, 0L, TimeUnit.MILLISECONDS);
    }

    /**
     * Rebuilds the view for currentAd directly into the shown slot, replacing any old adView, and
     * then replays the cycle with the captured step and start time. Views and splashes replay only
     * when requestShow is set; an interstitial always replays and clears the pending view and
     * splash. Failures go to scheduleRetry.
     */
    private void createAdView(final AdDisplay.DisplayState step, final long startTime) {
        if (this.adRequest != null && this.adRequest.isDebug()) {
            Log.i("Dalvavel", "Start create ad view");
        }

        TaskScheduler.getInstance().schedule(new AdLoadTask(this, uniqueHash(), this.getContext(),
                this.currentAd, this.adRequest, this.landingMode, this.errorWaitSeconds) {
            @Override
            public void onAdViewCreated(AdDisplay display, View view) {
                super.onAdViewCreated(display, view);
                if (display != null && !display.destroyed) {
                    if (display.adView != null) {
                        display.removeView(display.adView);
                        display.adView = null;
                    }

                    display.adView = view;
                    if (display.requestShow) {
                        TaskScheduler.getInstance().post(new AdTask.DisplayAdTask(display, AdDisplay.this.uniqueHash()) {
                            @Override
                            public void run() {
                                this.display.scheduleNextStep(step, startTime);
                            }
                        });
                    }

                }
            }

            @Override
            public void onInterstitialCreated(AdDisplay display, InterstitialAd interstitialAd) {
                super.onInterstitialCreated(display, interstitialAd);
                if (display != null && !AdDisplay.this.destroyed) {
                    display.tempAdView = null;
                    display.pendingSplashScreen = null;
                    display.interstitial = interstitialAd;
                    TaskScheduler.getInstance().post(new AdTask.DisplayAdTask(display, AdDisplay.this.uniqueHash()) {
                        @Override
                        public void run() {
                            this.display.scheduleNextStep(step, startTime);
                        }
                    });
                }
            }

            @Override
            public void onSplashScreenCreated(final AdDisplay display, final DalvavelSplashScreen splash) {
                super.onSplashScreenCreated(display, splash);
                if (display != null && !display.destroyed) {
                    display.splashScreen = splash;
                    if (display.requestShow) {
                        TaskScheduler.getInstance().post(new AdTask.DisplayAdTask(display, AdDisplay.this.uniqueHash()) {
                            @Override
                            public void run() {
                                this.display.scheduleNextStep(step, startTime);
                            }
                        });
                    }

                }
            }

            @Override
            public void onAdFailed(AdDisplay display) {
                super.onAdFailed(display);
                if (display != null) {
                    display.scheduleRetry(-1);
                }

            }

            @Override
            public void onAppInBackground(AdDisplay display) {
                super.onAppInBackground(display);
            }
        }, 0L, TimeUnit.MILLISECONDS);
    }

    /**
     * Fetches a new ad without a config. onDalvavelAdCreated stores the returned config as nextAd,
     * and the view, interstitial or splash callback fills the matching pending slot. Failures
     * start the back-off through scheduleRetry(-1).
     */
    private void createDalvavelAd() {
        if (this.adRequest != null && this.adRequest.isDebug()) {
            Log.i("Dalvavel", "Start create dalvavel ad and adView");
        }

        TaskScheduler.getInstance().schedule((new AdLoadTask(this, this.uniqueHash(), this.getContext(),
                this.adRequest, this.landingMode, this.errorWaitSeconds) {
            @Override
            public void onDalvavelAdCreated(AdDisplay display, AdConfig adConfig) {
                super.onDalvavelAdCreated(display, adConfig);
                if (display != null) {
                    display.setNextAd(adConfig);
                }

            }

            @Override
            public void onAdViewCreated(AdDisplay display, View view) {
                super.onAdViewCreated(display, view);
                if (display != null) {
                    display.onViewReady(view);
                }

            }

            @Override
            public void onInterstitialCreated(AdDisplay display, InterstitialAd interstitialAd) {
                super.onInterstitialCreated(display, interstitialAd);
                if (display != null) {
                    display.onInterstitialReady(interstitialAd);
                }

            }

            @Override
            public void onSplashScreenCreated(AdDisplay display, DalvavelSplashScreen splash) {
                super.onSplashScreenCreated(display, splash);
                if (display != null) {
                    display.onSplashReady(splash);
                }

            }

            @Override
            public void onAdFailed(AdDisplay display) {
                super.onAdFailed(display);
                if (display != null) {
                    display.scheduleRetry(-1);
                }

            }

            @Override
            public void onAppInBackground(AdDisplay display) {
                super.onAppInBackground(display);
            }
        }), 0L, TimeUnit.MILLISECONDS);
    }

    /**
     * A non-null config is also saved as the temp ad under its placement id, which restoreState
     * reads back with getTempAd.
     */
    private void setNextAd(AdConfig ad) {
        this.nextAd = ad;
        if (this.nextAd != null) {
            DatabaseHelper.getInstance().saveTempAd(this.nextAd.getPlacementId(), new AdConfigBuilder(this.nextAd));
        }

    }

    /**
     * Fills the slot only while the display is not torn down, and drops any pending splash or
     * interstitial. With requestShow set, the swap is posted rather than done here.
     */
    private void onViewReady(View view) {
        if (!this.destroyed) {
            this.tempAdView = view;
            this.pendingSplashScreen = null;
            this.pendingInterstitial = null;
            this.adReady = true;
            if (this.adRequest != null && this.adRequest.isDebug()) {
                Log.i("Dalvavel", "isRequestShowAd: " + this.requestShow);
            }

            if (this.requestShow) {
                TaskScheduler.getInstance().post(new AdTask.DisplayAdTask(this, uniqueHash()) {
                    @Override
                    public void run() {
                        this.display.showPendingAd();
                    }
                });
            }

        }
    }

    /**
     * Same as onViewReady but for an interstitial. The show runs through the Activity's UI thread,
     * so the display's context must be an Activity whenever requestShow is set.
     */
    private void onInterstitialReady(InterstitialAd interstitialAd) {
        if (!this.destroyed) {
            this.tempAdView = null;
            this.pendingSplashScreen = null;
            this.pendingInterstitial = interstitialAd;
            this.adReady = true;
            if (this.adRequest.isDebug()) {
                Log.i("Dalvavel", "isRequestShowAd: " + this.requestShow);
            }

            if (this.requestShow) {
                ((Activity) this.getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AdDisplay.this.showPendingAd();
                    }
                });
            }

        }
    }

    /**
     * Same as onViewReady but for a splash screen; the splash replaces any pending view or
     * interstitial.
     */
    private void onSplashReady(DalvavelSplashScreen splash) {
        if (!this.destroyed) {
            this.tempAdView = null;
            this.pendingSplashScreen = splash;
            this.pendingInterstitial = null;
            this.adReady = true;
            if (this.adRequest != null && this.adRequest.isDebug()) {
                Log.i("Dalvavel", "isRequestShowAd: " + this.requestShow);
            }

            if (this.requestShow) {
                TaskScheduler.getInstance().post(new AdTask.DisplayAdTask(this, uniqueHash()) {
                    @Override
                    public void run() {
                        this.display.showPendingAd();
                    }
                });
            }

        }
    }

    /**
     * A waitMillis of -1 comes from failed loads and makes computeErrorWait start or double the
     * back-off. A positive value comes from restoreState, is the rest of a stored wait, and is
     * used as is. The pending ad is discarded in memory and in the database, and the retry task is
     * tagged uniqueHash() + 111 so other methods can see that an error wait is running.
     */
    private void scheduleRetry(int waitMillis) {
        if (!this.released) {
            if (this.adRequest != null && this.adRequest.isDebug() && waitMillis > 0) {
                Log.d("Dalvavel", "Still waiting on error. Seconds left: " + waitMillis / 1000 + ". " + this.adRequest.getPlacementId());
            }

            if (this.adRequest != null) {
                DatabaseHelper.getInstance().deleteTempAd(this.adRequest.getPlacementId());
            }

            this.nextAd = null;
            if (this.tempAdView != null) {
                if (this.tempAdView.getParent() != null) {
                    ((ViewGroup) this.tempAdView.getParent()).removeView(this.tempAdView);
                }

                this.tempAdView = null;
            }

            // Any earlier pending retry is replaced before the new one is scheduled.
            if (TaskScheduler.getInstance().hasGroup(this.uniqueHash() + 111L)) {
                TaskScheduler.getInstance().replaceGroup(this.uniqueHash(), this.uniqueHash() + 111L, true);
            }

            TaskScheduler.getInstance().scheduleTask(new AdTask.DisplayAdTask(this, this.uniqueHash(), this.uniqueHash() + 111L) {
                @Override
                public void run() {
                    if (this.display.currentAd != null && this.display.currentAd.isDebug()) {
                        Log.v("Dalvavel", "onDalvavel parse error. " + this.display.currentAd.getPlacementId());
                    }

                    // The retried ad is flagged for immediate show when the ad has a show time and
                    // the stored phase is not INTERVAL; otherwise requestShow keeps its value, so
                    // during an interval the ad waits for the interval end.
                    if (this.display.getShowTime() != 0 && AdDisplay.this.loadAdRecord(AdDisplay.this.adRequest.getPlacementId()).getState() != AdDisplay.DisplayState.INTERVAL) {
                        this.display.requestShow = true;
                    }

                    this.display.createDalvavelAd();
                }
            }, this.computeErrorWait(waitMillis), TimeUnit.MILLISECONDS);
        }
    }

    // Without a remaining wait, doubles the error back-off (from 120 s) and stores it.
    private int computeErrorWait(int delay) {
        if (delay <= 0) {
            if (this.errorWaitSeconds == 0) {
                this.errorWaitSeconds = 120;
            } else if (this.errorWaitSeconds < 3840) {
                this.errorWaitSeconds *= 2;
            }

            if (this.adRequest != null && this.adRequest.isDebug()) {
                Log.i("Dalvavel", "Will wait: " + this.errorWaitSeconds + " seconds until next try. " + this.adRequest.getPlacementId());
            }

            // The ERR_WAIT record with the current start time lets restoreState resume the
            // remaining wait if the display is rebuilt.
            AdDisplayOptions rec = this.loadAdRecord(this.adRequest.getPlacementId());
            rec.setState(AdDisplay.DisplayState.ERR_WAIT).setStartTime(System.currentTimeMillis())
                    .setEndTime(System.currentTimeMillis() + 3840000L).setErrorWaitSeconds(this.errorWaitSeconds);
            DatabaseHelper.getInstance().saveAdDisplay(this.adRequest.getPlacementId(), rec);
            delay = this.errorWaitSeconds * 1000;
        }

        return delay;
    }

    /**
     * Called from preDelay when an ad reaches its delay phase, so one successful cycle clears the
     * back-off. The stored record is rewritten only while it is still in ERR_WAIT, and it then
     * becomes UNDEFINED.
     */
    private void resetErrorWait() {
        if (this.errorWaitSeconds > 0) {
            if (this.adRequest != null && this.adRequest.isDebug()) {
                Log.i("Dalvavel", "Reseting error wait time. " + this.adRequest.getPlacementId());
            }

            this.errorWaitSeconds = 0;
            if (this.adRequest != null) {
                AdDisplayOptions rec = this.loadAdRecord(this.adRequest.getPlacementId());
                if (rec.getState().equals(AdDisplay.DisplayState.ERR_WAIT)) {
                    rec.setState(AdDisplay.DisplayState.UNDEFINED).setErrorWaitSeconds(this.errorWaitSeconds);
                    DatabaseHelper.getInstance().saveAdDisplay(this.adRequest.getPlacementId(), rec);
                }
            }
        }

    }

    /**
     * preDelay writes the DELAY record before the timer starts. The task also carries id
     * uniqueHash() + 11. An earlier show's end and preload timers still pending (a show cut short,
     * e.g. when a ready ad is shown at once) are cancelled first.
     */
    private void startDelayTimer() {
        TaskScheduler.getInstance().replaceGroup(this.uniqueHash(), this.uniqueHash() + 22L, false);
        this.preDelay();
        if (this.adRequest != null && this.adRequest.isDebug()) {
            Log.i("Dalvavel", "Start delay timer. " + this.adRequest.getPlacementId());
            DalvavelCountdown.startCountdown(this.getDelayTime(), this.adRequest.getPlacementId(), 0);
        }

        // Fires after the delay in seconds and runs the full postDelay: hit, show timer and entry
        // animation.
        TaskScheduler.getInstance().scheduleTask(new AdTask.DisplayAdTask(this, this.uniqueHash(), 11L + this.uniqueHash()) {
            @Override
            public void run() {
                this.display.postDelay();
            }
        }, this.getDelayTime(), TimeUnit.SECONDS);
    }

    /**
     * Schedules a fetch of the next ad during the show, but only once the current ad has used up
     * its repetitions (repeat count not -1 and no more than showCount), since otherwise the same
     * ad is shown again. The timing matches scheduleNextStep: 15 s before the end of the show, or
     * at 80 % of it. The task carries uniqueHash() + 22, so startDelayTimer and closeAdView cancel
     * it together with the show timer.
     */
    private void startPreloadTimer() {
        if (this.currentAd != null && this.currentAd.getRepeatCount() != -1 && this.currentAd.getRepeatCount() <= this.showCount) {
            if (this.adRequest != null && this.adRequest.isDebug()) {
                Log.i("Dalvavel", "Start preload next ad timer. " + this.adRequest.getPlacementId());
            }

            int preloadTime = 0;
            if (this.currentAd != null) {
                preloadTime = this.getShowTime() - 15;
                if (preloadTime <= 0) {
                    preloadTime = (int) Math.round(this.getShowTime() * 0.8D);
                }
            }

            TaskScheduler.getInstance().scheduleTask(new AdTask.DisplayAdTask(this, this.uniqueHash(), this.uniqueHash() + 22L) {
                @Override
                public void run() {
                    if (!this.display.destroyed) {
                        this.display.createDalvavelAd();
                    }

                }
            }, preloadTime, TimeUnit.SECONDS);
        }
    }

    /**
     * Writes the SHOW record through recordShowStart and, for ads that end on a timer, schedules
     * checkAfterShow after the show time. Ads for which recordShowStart returns false end from
     * their own close callbacks instead, such as the interstitial's onAdClosed.
     */
    private void startShowTimer() {
        if (this.adRequest != null && this.adRequest.isDebug()) {
            Log.i("Dalvavel", "Start show timer. " + this.adRequest.getPlacementId());
            DalvavelCountdown.startCountdown(this.getShowTime(), this.adRequest.getPlacementId(), 1);
        }

        // The end timer is also skipped once a teardown has begun.
        if (this.recordShowStart() && !this.destroyed) {
            TaskScheduler.getInstance().scheduleTask(new AdTask.DisplayAdTask(this, this.uniqueHash(), this.uniqueHash() + 22L) {
                @Override
                public void run() {
                    this.display.checkAfterShow();
                    if (this.display.currentAd != null && this.display.currentAd.isDebug()) {
                        Log.w("Dalvavel", "Post Show. " + this.display.currentAd.getPlacementId());
                    }

                }
            }, this.getShowTime(), TimeUnit.SECONDS);
        }
    }

    /**
     * Writes the INTERVAL record and sends the remove event through onAdRemoved, then calls
     * onIntervalEnd after the interval in seconds.
     */
    private void startIntervalTimer() {
        this.onAdRemoved();
        if (this.adRequest != null && this.adRequest.isDebug()) {
            Log.i("Dalvavel", "Start interval timer. " + this.adRequest.getPlacementId());
            DalvavelCountdown.startCountdown(this.getIntervalTime(), this.adRequest.getPlacementId(), 2);
        }

        TaskScheduler.getInstance().scheduleTask(new AdTask.DisplayAdTask(this, this.uniqueHash()) {
            @Override
            public void run() {
                this.display.onIntervalEnd();
            }
        }, this.getIntervalTime(), TimeUnit.SECONDS);
    }

    /**
     * Records the DELAY phase and saves the current ad config, so a rebuilt display resumes at the
     * delay. It first clears adHiding and the error back-off; the end time estimates how long all
     * of the ad's repetitions last.
     */
    public void preDelay() {
        if (this.currentAd != null) {
            long entryTime = 0L;
            if (this.entryAnimator != null) {
                entryTime += this.entryAnimator.getDuration();
            } else {
                entryTime += this.getDefaultEntryAnimation().getDuration();
            }

            long animationTimeMs = this.exitAnimator != null ? entryTime + this.exitAnimator.getDuration() : entryTime + this.getDefaultExitAnimation().getDuration();
            // Clearing adHiding re-enables close clicks.
            this.adHiding = false;
            this.resetErrorWait();
            AdDisplayOptions rec = this.loadAdRecord(this.adRequest.getPlacementId());
            rec.setErrorWaitSeconds(this.errorWaitSeconds).setState(AdDisplay.DisplayState.DELAY)
                    .setClosed(this.userClosed).setStartTime(System.currentTimeMillis());
            // With no show time, the record allows one hour per show: a repeat count of 2 gives 3
            // × 3600000 ms. Otherwise one cycle is the two animation durations plus delay, show
            // and interval; with the default 1 s fades, 5 s, 30 s, 60 s and a repeat count of 2,
            // that is (2000 + 95000) × 3 = 291000 ms. A repeat count of 0 or -1 counts as one
            // show.
            if (this.getShowTime() == 0) {
                long currentTime = System.currentTimeMillis();
                rec.setEndTime((this.currentAd.getRepeatCount() > 0 ? this.currentAd.getRepeatCount() + 1 : 1) * 3600000 + currentTime);
            } else {
                long currentTime = System.currentTimeMillis();
                rec.setEndTime((animationTimeMs + (this.getDelayTime() + this.getShowTime() + this.getIntervalTime()) * 1000)
                        * (this.currentAd.getRepeatCount() > 0 ? this.currentAd.getRepeatCount() + 1 : 1) + currentTime);
            }

            DatabaseHelper.getInstance().saveAdDisplay(this.adRequest.getPlacementId(), rec);
            DatabaseHelper.getInstance().saveAd(this.adRequest.getPlacementId(), new AdConfigBuilder(this.currentAd));
        }

    }

    /**
     * Full show after the delay timer: sends the hit, starts the show timer and plays the entry
     * animation.
     */
    public void postDelay() {
        this.postDelay(true, true, true);
    }

    /**
     * Shows the current ad in two posted steps. If the app is in the background and the ad is not
     * an image ad, nothing is shown, and the error standby starts unless a retry is already
     * waiting. Otherwise the ad is shown by kind: an attached view for AdMob, image and web
     * banners, a splash screen, or an interstitial. An ad whose close delay is 0 is not shown, and
     * a view ad then fetches another. showTimer then starts the show timer and, once repetitions
     * are used up, the preload timer.
     */
    public void postDelay(final boolean adHit, final boolean showTimer, final boolean animate) {
        TaskScheduler.getInstance().schedule(new AdTask.DisplayAdTask(this, this.uniqueHash()) {
            @Override
            public void run() {
                if (AdUtils.isAppInBackground(this.display.getContext())
                        && (this.display.currentAd == null || this.display.currentAd.getType() != AdConfig.TYPE_IMAGE)) {
                    TaskScheduler.getInstance().post(new AdTask.DisplayAdTask(this.display, this.groupId) {
                        @Override
                        public void run() {
                            if (!TaskScheduler.getInstance().hasGroup(this.display.uniqueHash() + 111L)) {
                                this.display.scheduleErrorRetryShow();
                            }

                        }
                    });
                } else {
                    TaskScheduler.getInstance().post(new AdTask.DisplayAdTask(this.display, this.groupId) {
                        @Override
                        public void run() {
                            if (!this.display.destroyed) {
                                if (this.display.adRequest != null && this.display.adRequest.isDebug()) {
                                    Log.i("Dalvavel", "Run after delay. " + this.display.adRequest.getPlacementId());
                                }

                                if (this.display.adListener != null) {
                                    // The event waits for the next draw so the measured size
                                    // reflects the attached ad; the listener removes itself after
                                    // its first call, so each run sends one add event.
                                    this.display.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                        @Override
                                        public boolean onPreDraw() {
                                            if (display.currentSize.x != 0 || display.currentSize.y != 0) {
                                                display.previousSize = display.currentSize;
                                            }

                                            display.currentSize = new Point(AdDisplay.this.getMeasuredWidth(), AdDisplay.this.getMeasuredHeight());
                                            display.adListener.onAddToDisplay(new DalvavelAdEvent(display, new Point(display.currentSize), new Point(display.previousSize)));
                                            display.getViewTreeObserver().removeOnPreDrawListener(this);
                                            display.requestLayout();
                                            return true;
                                        }
                                    });
                                }

                                // Only the full postDelay sends a hit, and interstitial and banner
                                // types never send one here.
                                if (adHit && this.display.currentAd != null && this.display.currentAd.getType() != AdConfig.TYPE_INTERSTITIAL && this.display.currentAd.getType() != AdConfig.TYPE_BANNER) {
                                    AdDownloaderManager.sendHit(this.display.getContext(), this.display.currentAd, this.display.adRequest != null && this.display.adRequest.isDebug());
                                }

                                if (this.display.adView != null && this.display.currentAd != null && this.display.getShowTime() != 0) {
                                    if (this.display.currentAd.getCloseDelay() != 0) {
                                        // AdMob banners are attached and made fully visible at
                                        // once, with no close button and no entry animation.
                                        if (this.display.currentAd.getType() == AdConfig.TYPE_ADMOB_BANNER && this.display.adView instanceof AdView && this.display.currentAd.getPublisherId() != null) {
                                            if (this.display.currentAd != null && this.display.currentAd.isDebug()) {
                                                Log.i("Dalvavel", "Request admob");
                                            }

                                            // A view still held by another parent is detached
                                            // first, since addView throws for a child that already
                                            // has a parent.
                                            if (!this.display.equals(this.display.adView.getParent()) && this.display.adView.getParent() != null) {
                                                ((ViewGroup) this.display.adView.getParent()).removeView(this.display.adView);
                                            }

                                            if (this.display.adView.getParent() == null) {
                                                AdDisplay.this.addView(this.display.adView, AdDisplay.this.adLayout);
                                            }

                                            this.display.adView.setAlpha(1.0F);
                                            this.display.setAlpha(1.0F);
                                            this.display.adView.setVisibility(View.VISIBLE);
                                        } else if (this.display.currentAd.getType() == AdConfig.TYPE_IMAGE) {
                                            // After a user close, the image stays hidden for the
                                            // rest of this repetition.
                                            if (!this.display.userClosed) {
                                                if (this.display.currentAd != null && this.display.currentAd.isDebug()) {
                                                    Log.i("Dalvavel", "Show dalvavel ad. " + this.display.currentAd.getPlacementId());
                                                }

                                                if (!this.display.equals(this.display.adView.getParent()) && this.display.adView.getParent() != null) {
                                                    ((ViewGroup) this.display.adView.getParent()).removeView(this.display.adView);
                                                }

                                                if (this.display.adView.getParent() == null) {
                                                    this.display.addView(this.display.adView, this.display.adLayout);
                                                }

                                                if (this.display.closeButton == null || !this.display.equals(this.display.closeButton.getParent())) {
                                                    this.display.addCloseButton();
                                                }

                                                if (this.display.currentAd.isShowCloseButton() && this.display.closeButton != null && this.display.equals(this.display.closeButton.getParent())) {
                                                    this.display.bringChildToFront(this.display.closeButton);
                                                    this.display.closeButton.setVisibility(View.VISIBLE);
                                                }

                                                this.display.adView.setVisibility(View.VISIBLE);
                                                // The view is measured at exactly 300 × 300 pixels
                                                // before its click listener and entry animation are
                                                // set up.
                                                this.display.adView.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
                                                this.display.setupClickListener();
                                                if (animate) {
                                                    this.display.playEntryAnimation();
                                                } else {
                                                    this.display.adView.setAlpha(1.0F);
                                                    this.display.setAlpha(1.0F);
                                                }
                                            }
                                        } else if ((this.display.currentAd.getType() == AdConfig.TYPE_WEB_BANNER || this.display.currentAd.getType() == AdConfig.TYPE_JS_WEB_BANNER) && !this.display.userClosed) {
                                            if (this.display.currentAd != null && this.display.currentAd.isDebug()) {
                                                Log.i("Dalvavel", "Show dalvavel webview/JSwebview ad. " + this.display.currentAd.getPlacementId());
                                            }

                                            if (!this.display.equals(this.display.adView.getParent()) && this.display.adView.getParent() != null) {
                                                ((ViewGroup) this.display.adView.getParent()).removeView(this.display.adView);
                                            }

                                            if (this.display.adView.getParent() == null) {
                                                this.display.addView(this.display.adView, this.display.adLayout);
                                            }

                                            if (this.display.closeButton == null || !this.display.equals(this.display.closeButton.getParent())) {
                                                this.display.addCloseButton();
                                            }

                                            if (this.display.currentAd.isShowCloseButton() && this.display.closeButton != null && this.display.equals(this.display.closeButton.getParent())) {
                                                this.display.bringChildToFront(this.display.closeButton);
                                                this.display.closeButton.setVisibility(View.VISIBLE);
                                            }

                                            this.display.adView.setVisibility(View.VISIBLE);
                                            if (animate) {
                                                this.display.playEntryAnimation();
                                            } else {
                                                this.display.adView.setAlpha(1.0F);
                                                this.display.setAlpha(1.0F);
                                            }
                                        }
                                    } else if (this.display.currentAd.getType() != AdConfig.TYPE_INTERSTITIAL && this.display.currentAd.getType() != AdConfig.TYPE_BANNER) {
                                        this.display.createDalvavelAd();
                                    }
                                } else if (this.display.splashScreen != null && this.display.currentAd.getCloseDelay() != 0) {
                                    if (AdUtils.isAppInForeground(this.display.getContext())) {
                                        if (this.display.currentAd != null && this.display.currentAd.isDebug()) {
                                            Log.i("Dalvavel", "Show Dalvavel Splash Screen. " + this.display.currentAd.getPlacementId());
                                        }

                                        // Closing the splash still leaves the cycle waiting out
                                        // the rest of the ad's getShowCount() seconds. For
                                        // example, a 30 s show closed after 12 s runs runAfterShow
                                        // 18000 ms later, and one closed after 40 s runs it at
                                        // once, since the elapsed time is capped at the show
                                        // length.
                                        this.display.splashScreen.setDalvavelButtonsListener(new DalvavelSplashScreen.DalvavelButtonsListener() {
                                            @Override
                                            public void onCloseClick(DalvavelSplashScreen dalvavelSplashScreen) {
                                                if (display.currentAd != null) {
                                                    long timePast = Math.min(System.currentTimeMillis() - display.lastShownAt, display.currentAd.getShowCount() * 1000);
                                                    long timeLeft = display.currentAd.getShowCount() * 1000 - timePast;
                                                    TaskScheduler.getInstance().scheduleTask(new AdTask.DisplayAdTask(display, AdDisplay.this.uniqueHash()) {
                                                        @Override
                                                        public void run() {
                                                            this.display.runAfterShow();
                                                        }
                                                    }, timeLeft, TimeUnit.MILLISECONDS);
                                                }

                                            }
                                        });
                                        // Reloads and shows the splash, passing adHit on to
                                        // showAd.
                                        this.display.splashScreen.reloadWebView();
                                        this.display.splashScreen.showAd(adHit);
                                    } else if (this.display.currentAd != null && this.display.currentAd.isDebug()) {
                                        Log.i("DalvavelSDK", "App in Background. Splash Screen not show. " + this.display.currentAd.getPlacementId());
                                    }
                                } else if (this.display.interstitial != null && this.display.currentAd.getCloseDelay() != 0) {
                                    if (AdUtils.isAppInForeground(this.display.getContext())) {
                                        // A loaded interstitial is shown now; otherwise it is
                                        // shown from onAdLoaded. In both cases, closing it
                                        // schedules runAfterShow for whatever is left of the show
                                        // time.
                                        if (this.display.interstitial.isLoaded()) {
                                            Log.i("test", "show interstitial.");
                                            this.display.interstitial.show();
                                            this.display.interstitial.setAdListener(new AdListener() {
                                                @Override
                                                public void onAdClosed() {
                                                    super.onAdClosed();
                                                    TaskScheduler.getInstance().post(new AdTask.DisplayAdTask(display, groupId) {
                                                        @Override
                                                        public void run() {
                                                            this.display.scheduleRunAfterShow();
                                                        }
                                                    });
                                                }
                                            });
                                        } else {
                                            Log.i("test", "set ad listener to interstitial.");
                                            this.display.interstitial.setAdListener(new AdListener() {
                                                @Override
                                                public void onAdLoaded() {
                                                    Log.i("test", "show interstitial from listener.");
                                                    display.interstitial.show();
                                                }

                                                @Override
                                                public void onAdClosed() {
                                                    super.onAdClosed();
                                                    TaskScheduler.getInstance().post(new AdTask.DisplayAdTask(AdDisplay.this, AdDisplay.this.uniqueHash()) {
                                                        @Override
                                                        public void run() {
                                                            this.display.scheduleRunAfterShow();
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    }
                                } else {
                                    // No view, splash or interstitial could be shown, so
                                    // requestShow makes the next ready ad show as soon as it
                                    // arrives.
                                    this.display.requestShow = true;
                                }
                            }

                            if (showTimer) {
                                this.display.startShowTimer();
                                // Preloading needs a show time (or an interstitial or banner with
                                // none), a non-zero close delay, and a repeat count of 0 or one
                                // already reached by showCount; startPreloadTimer then checks the
                                // repeat count again.
                                if (this.display.currentAd != null && (this.display.getShowTime() != 0 || this.display.getShowTime() == 0 && (this.display.currentAd.getType() == AdConfig.TYPE_INTERSTITIAL || AdDisplay.this.currentAd.getType() == AdConfig.TYPE_BANNER)) && this.display.currentAd.getCloseDelay() != 0 && (this.display.currentAd.getRepeatCount() == 0 || this.display.currentAd.getRepeatCount() <= this.display.showCount)) {
                                    this.display.startPreloadTimer();
                                }
                            }

                        }
                    });
                }

            }
        }, 0L, TimeUnit.MILLISECONDS);
    }

    /**
     * Writes the SHOW record with the current time as lastShownAt. Returns false for AdMob
     * interstitials, and for interstitial or banner ads with no show time, whose end is not timed
     * here.
     */
    private boolean recordShowStart() {
        boolean ret = false;
        if (this.adRequest != null) {
            // The SHOW record is written whenever a placement exists, even when the method returns
            // false.
            this.lastShownAt = System.currentTimeMillis();
            AdDisplayOptions rec = this.loadAdRecord(this.adRequest.getPlacementId());
            rec.setErrorWaitSeconds(this.errorWaitSeconds).setState(AdDisplay.DisplayState.SHOW).setStartTime(this.lastShownAt);
            DatabaseHelper.getInstance().saveAdDisplay(this.adRequest.getPlacementId(), rec);
        }

        if (this.currentAd == null || (this.getShowTime() != 0 || this.currentAd.getType() != AdConfig.TYPE_INTERSTITIAL && this.currentAd.getType() != AdConfig.TYPE_BANNER) && this.currentAd.getType() != AdConfig.TYPE_ADMOB_INTERSTITIAL) {
            ret = true;
        }

        return ret;
    }

    /**
     * Ends the show only for types that close on a timer. Interstitial, banner and AdMob
     * interstitial ads are left alone, as are ads with no show time or no close delay.
     */
    private void checkAfterShow() {
        if (!this.destroyed && this.currentAd != null && this.getShowTime() != 0) {
            if (this.currentAd.getCloseDelay() != 0) {
                if (this.currentAd.getType() != AdConfig.TYPE_INTERSTITIAL && this.currentAd.getType() != AdConfig.TYPE_BANNER && this.currentAd.getType() != AdConfig.TYPE_ADMOB_INTERSTITIAL) {
                    this.runAfterShow();
                }
            }
        }
    }

    private void scheduleRunAfterShow() {
        // Works like the splash close handler: elapsed show time is capped at the show length, so
        // a late close gives 0. For example, a 30 s show whose interstitial closes after 45 s runs
        // runAfterShow at once.
        long timePast = Math.min(System.currentTimeMillis() - this.lastShownAt, this.currentAd.getShowCount() * 1000);
        long timeLeft = this.currentAd.getShowCount() * 1000 - timePast;
        TaskScheduler.getInstance().scheduleTask(new AdTask.DisplayAdTask(this, this.uniqueHash()) {
            @Override
            public void run() {
                this.display.runAfterShow();
            }
        }, timeLeft, TimeUnit.MILLISECONDS);
    }

    /**
     * While shows remain, the same ad is hidden for the interval, and AdMob banners are hidden at
     * once with a 1 ms fade. Otherwise a ready pending ad goes through hideAd so the interval ends with
     * a swap. If no ad is ready, the error standby starts. If adReady is set but the slots are
     * empty, a fresh ad is fetched and shown on arrival.
     */
    private void runAfterShow() {
        if (this.adRequest != null && this.adRequest.isDebug()) {
            Log.i("Dalvavel", "Run after show. " + this.adRequest.getPlacementId());
        }

        // The repeat count must also be non-zero: with 0, hasRemainingShows is still true at
        // showCount 0, but the ad moves on to the next one instead.
        if (this.hasRemainingShows() && this.currentAd.getRepeatCount() != 0) {
            // AdMob banners are hidden at once and go straight to the interval, without hideAd's
            // exit animation.
            if (this.currentAd.getType() == AdConfig.TYPE_ADMOB_BANNER && this.adView != null) {
                this.adView.setVisibility(View.GONE);
                Animation animation = new AlphaAnimation(1.0F, 0.0F);
                animation.setDuration(1L);
                this.adView.startAnimation(animation);
                this.startIntervalTimer();
            } else {
                this.hideAd();
            }
        } else if (this.tempAdView == null && this.pendingSplashScreen == null && this.pendingInterstitial == null || !this.adReady) {
            if (this.adReady) {
                this.requestShow = true;
                this.createDalvavelAd();
            } else {
                this.scheduleErrorRetryShow();
            }
        } else {
            this.hideAd();
        }

    }

    /**
     * Writes the INTERVAL record and sends one remove event on the next draw. After a user close,
     * the event is skipped, because onCloseClicked already sent it.
     */
    private void onAdRemoved() {
        if (this.adRequest != null) {
            AdDisplayOptions rec = this.loadAdRecord(this.adRequest.getPlacementId());
            rec.setErrorWaitSeconds(this.errorWaitSeconds).setState(AdDisplay.DisplayState.INTERVAL).setStartTime(System.currentTimeMillis());
            DatabaseHelper.getInstance().saveAdDisplay(this.adRequest.getPlacementId(), rec);
        }

        if (this.adListener != null && !this.userClosed) {
            this.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (AdDisplay.this.currentSize.x != 0 || AdDisplay.this.currentSize.y != 0) {
                        AdDisplay.this.previousSize = AdDisplay.this.currentSize;
                    }

                    AdDisplay.this.currentSize = new Point(AdDisplay.this.getMeasuredWidth(), AdDisplay.this.getMeasuredHeight());
                    AdDisplay.this.adListener.onRemoveFromDisplay(new DalvavelAdEvent(AdDisplay.this, new Point(AdDisplay.this.currentSize), new Point(AdDisplay.this.previousSize)));
                    AdDisplay.this.getViewTreeObserver().removeOnPreDrawListener(this);
                    AdDisplay.this.requestLayout();
                    return true;
                }
            });
        }

    }

    /**
     * Closes one repetition: the count is increased and stored with phase UNDEFINED and start time
     * 0, and the close flag is cleared. With repetitions left, the same view goes through
     * updateBitmapAd into the next delay. Otherwise a pending ad is shown, or a new one fetched,
     * unless an error retry tagged +111 is waiting.
     */
    private void onIntervalEnd() {
        if (!this.destroyed) {
            ++this.showCount;
            if (this.adRequest != null) {
                AdDisplayOptions rec = this.loadAdRecord(this.adRequest.getPlacementId());
                rec.setErrorWaitSeconds(this.errorWaitSeconds).setShowCount(this.showCount).setState(AdDisplay.DisplayState.UNDEFINED).setStartTime(0L);
                DatabaseHelper.getInstance().saveAdDisplay(this.adRequest.getPlacementId(), rec);
            }

            if (this.adRequest != null && this.adRequest.isDebug()) {
                Log.i("Dalvavel", "Run after interval, adShowCounter = " + this.showCount + ". " + this.adRequest.getPlacementId());
            }

            this.userClosed = false;
            if (this.hasRemainingShows()) {
                this.updateBitmapAd();
            } else if (this.tempAdView == null && this.pendingSplashScreen == null && this.pendingInterstitial == null) {
                if (this.adRequest != null && !TaskScheduler.getInstance().hasGroup(this.uniqueHash() + 111L)) {
                    this.requestShow = true;
                    this.createDalvavelAd();
                }
            } else if (!TaskScheduler.getInstance().hasGroup(this.uniqueHash() + 111L)) {
                this.showPendingAd();
            }

        }
    }

    /**
     * Moves every pending slot into the shown slot and clears the pending ones; the previous view
     * is removed from the layout whenever one exists.
     */
    private void swapAds() {
        if (this.currentAd != null && this.currentAd.isDebug()) {
            Log.i("Dalvavel", "adView class: " + this.adView + " / tempAdView class: " + this.tempAdView);
        }

        if (this.adView != null) {
            this.removeView(this.adView);
            if (!this.hasRemainingShows()) {
                this.adView = null;
            }
        }

        this.adView = this.tempAdView;
        this.tempAdView = null;
        this.currentAd = this.nextAd;
        // showPendingAd sets showCount to 0 before calling this, so nextAd and its stored temp
        // record are kept unless the new current ad is null or has a repeat count below -1.
        if (!this.hasRemainingShows()) {
            if (this.adRequest != null) {
                DatabaseHelper.getInstance().deleteTempAd(this.adRequest.getPlacementId());
            }

            this.nextAd = null;
        }

        this.splashScreen = this.pendingSplashScreen;
        this.pendingSplashScreen = null;
        this.interstitial = this.pendingInterstitial;
        this.pendingInterstitial = null;
    }

    /**
     * Shows whatever pending ad exists. If an error retry is waiting, the retry group is replaced
     * and hideAd ends the current show instead, so the pending ad comes up through the interval
     * path. Otherwise the repetition count restarts at 0 and is stored, the slots are swapped, a
     * view is attached with its close button, and updateBitmapAd hides it and starts the delay
     * timer, after which postDelay reveals it.
     */
    final void showPendingAd() {
        if (this.adRequest != null && this.adRequest.isDebug()) {
            Log.i("Dalvavel", "Request show ad. " + this.adRequest.getPlacementId());
        }

        if (this.tempAdView != null) {
            if (this.adRequest != null && this.adRequest.isDebug()) {
                Log.i("Dalvavel", "Request normal ad");
            }

            if (TaskScheduler.getInstance().hasGroup(this.uniqueHash() + 111L)) {
                TaskScheduler.getInstance().replaceGroup(this.uniqueHash(), this.uniqueHash() + 111L, true);
                this.hideAd();
            } else {
                this.requestShow = false;
                this.adReady = false;
                this.showCount = 0;
                if (this.adRequest != null) {
                    AdDisplayOptions rec = this.loadAdRecord(this.adRequest.getPlacementId());
                    rec.setErrorWaitSeconds(this.errorWaitSeconds).setShowCount(this.showCount);
                    DatabaseHelper.getInstance().saveAdDisplay(this.adRequest.getPlacementId(), rec);
                }

                this.swapAds();
                this.clearLayout();
                if (this.adType.equals("DRAWER")) {
                    this.showHtmlAd();
                } else if (this.adView != null) {
                    // Interstitial and banner types are not attached to the layout.
                    if (this.currentAd != null && (this.currentAd.getType() != AdConfig.TYPE_INTERSTITIAL && this.currentAd.getType() != AdConfig.TYPE_BANNER)) {
                        this.addView(this.adView, this.adLayout);
                        if (this.closeButton == null || !this.equals(this.closeButton.getParent())) {
                            this.addCloseButton();
                        }

                        if (this.currentAd.isShowCloseButton() && this.closeButton != null && this.equals(this.closeButton.getParent())) {
                            this.bringChildToFront(this.closeButton);
                            this.closeButton.setVisibility(View.VISIBLE);
                        }
                    }

                    this.updateBitmapAd();
                }
            }
        } else if (this.pendingSplashScreen != null) {
            if (this.adRequest != null && this.adRequest.isDebug()) {
                Log.i("Dalvavel", "Request splash screen ad");
            }

            if (TaskScheduler.getInstance().hasGroup(this.uniqueHash() + 111L)) {
                TaskScheduler.getInstance().replaceGroup(this.uniqueHash(), this.uniqueHash() + 111L, true);
                this.hideAd();
            } else {
                this.requestShow = false;
                this.adReady = false;
                this.showCount = 0;
                if (this.adRequest != null) {
                    AdDisplayOptions rec = this.loadAdRecord(this.adRequest.getPlacementId());
                    rec.setErrorWaitSeconds(this.errorWaitSeconds).setShowCount(this.showCount);
                    DatabaseHelper.getInstance().saveAdDisplay(this.adRequest.getPlacementId(), rec);
                }

                this.swapAds();
                this.clearLayout();
                this.updateBitmapAd();
            }
        } else if (this.pendingInterstitial != null) {
            if (this.adRequest != null && this.adRequest.isDebug()) {
                Log.i("Dalvavel", "Request interstitial ad");
            }

            if (TaskScheduler.getInstance().hasGroup(this.uniqueHash() + 111L)) {
                TaskScheduler.getInstance().replaceGroup(this.uniqueHash(), this.uniqueHash() + 111L, true);
                this.hideAd();
            } else {
                this.requestShow = false;
                this.adReady = false;
                this.showCount = 0;
                if (this.adRequest != null) {
                    AdDisplayOptions rec = this.loadAdRecord(this.adRequest.getPlacementId());
                    rec.setErrorWaitSeconds(this.errorWaitSeconds).setShowCount(this.showCount);
                    DatabaseHelper.getInstance().saveAdDisplay(this.adRequest.getPlacementId(), rec);
                }

                this.swapAds();
                this.clearLayout();
                this.updateBitmapAd();
            }
        } else {
            // No pending ad exists yet, so the next one to load is shown on arrival.
            this.requestShow = true;
        }

    }

    /**
     * Unless the ad's standby is -1, schedules hideAd after that many minutes as a retry tagged
     * uniqueHash() + 111, and hideAd then ends the current show and starts the interval.
     * requestShow is set so that an ad loading in the meantime shows at once.
     */
    private void scheduleErrorRetryShow() {
        if (this.currentAd.getErrorStandbyMinutes() != -1) {
            if (this.adRequest != null && this.adRequest.isDebug()) {
                Log.i("Dalvavel", "Start count time in case error. " + this.adRequest.getPlacementId());
            }

            this.requestShow = true;
            if (TaskScheduler.getInstance().hasGroup(this.uniqueHash() + 111L)) {
                TaskScheduler.getInstance().replaceGroup(this.uniqueHash(), this.uniqueHash() + 111L, true);
            }

            TaskScheduler.getInstance().scheduleTask(new AdTask.DisplayAdTask(this, this.uniqueHash(), this.uniqueHash() + 111L) {
                @Override
                public void run() {
                    if (this.display.adRequest != null && this.display.adRequest.isDebug()) {
                        Log.i("Dalvavel", "Run after in case error timer end. " + this.display.adRequest.getPlacementId());
                    }

                    this.display.requestShow = true;
                    this.display.hideAd();
                }
            }, this.currentAd.getErrorStandbyMinutes(), TimeUnit.MINUTES);
        }
    }

    /**
     * Sends the hit and shows the ad. With landing mode 2, the landing URL is loaded into
     * preloadWebView inside the display; otherwise adView is attached with its click listener.
     * Either way, scheduleAdRetry starts after one full cycle of delay, show and interval seconds,
     * with the ad's repeat count.
     */
    private void showHtmlAd() {
        AdDownloaderManager.sendHit(this.getContext(), this.currentAd, this.adRequest.isDebug());
        if (this.currentAd.getLandingHtml() == 2) {
            try {
                if (this.preloadWebView == null) {
                    this.preloadWebView = new WebView(this.getContext());
                    AdUtils.configureWebView(this.preloadWebView);
                }

                this.preloadWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (AdDisplay.this.adRequest != null && AdDisplay.this.adRequest.isDebug()) {
                            Log.i("Page start", "on page start");
                        }

                        // Links marked target=_blank open in an outside app through ACTION_VIEW,
                        // and other links load in the same WebView. Returning true tells the
                        // WebView that the URL was handled here.
                        if (url.contains("target=_blank")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            view.getContext().startActivity(intent);
                        } else {
                            view.loadUrl(url);
                        }

                        return true;
                    }
                });
                this.preloadWebView.loadUrl(this.currentAd.getLandingUrl());
                this.addView(this.preloadWebView);
                TaskScheduler.getInstance().scheduleTask(new AdTask.DisplayAdTask(this, this.uniqueHash()) {
                    @Override
                    public void run() {
                        if (!this.display.destroyed) {
                            this.display.scheduleAdRetry(this.display.currentAd, this.display.currentAd.getRepeatCount());
                        }

                    }
                }, this.getIntervalTime() + this.getShowTime() + this.getDelayTime(), TimeUnit.SECONDS);
            } catch (Exception ex) {
                if (this.adRequest != null && this.adRequest.isDebug()) {
                    ex.printStackTrace();
                }
            }
        } else {
            this.addView(this.adView, this.adLayout);
            this.setupClickListener();
            TaskScheduler.getInstance().scheduleTask(new AdTask.DisplayAdTask(this, this.uniqueHash()) {
                @Override
                public void run() {
                    if (!this.display.destroyed) {
                        this.display.scheduleAdRetry(this.display.currentAd, this.display.currentAd.getRepeatCount());
                    }

                }
            }, this.getIntervalTime() + this.getShowTime() + this.getDelayTime(), TimeUnit.SECONDS);
        }

    }

    /**
     * Each click sends the first-click report, then opens the landing page by mode: the in-app
     * browser splash, the in-app dialog, or an outside app through ACTION_VIEW when a landing URL
     * exists.
     */
    private void setupClickListener() {
        this.firstClick = true;
        if (this.adView != null) {
            this.adView.setOnClickListener(new ContextClickListener(this.getContext()) {
                @Override
                public void onClick(View v) {
                    if (AdDisplay.this.firstClick) {
                        AdDownloaderManager.sendClick(AdDisplay.this.currentAd, AdDisplay.this.adRequest.isDebug(), AdDisplay.this.sourceTag);
                        AdDisplay.this.firstClick = false;
                    }

                    if (AdDisplay.this.adRequest != null && AdDisplay.this.adRequest.isDebug()) {
                        Log.i("Dalvavel - redirect", AdDisplay.this.currentAd.getLandingUrl());
                    }

                    int usedLandingValue = AdDisplay.this.currentAd.getLandingHtml();
                    // A non-default landingMode overrides the ad's own landing value.
                    if (!AdDisplay.this.landingMode.equals(DalvavelLandingHtml.SHOW_DEFAULT)) {
                        usedLandingValue = AdDisplay.this.landingMode.getValue();
                    }

                    // If the in-app browser fails to load, a load error posts showPendingAd so the
                    // next pending ad comes up.
                    if (usedLandingValue == DalvavelLandingHtml.SHOW_INSIDE_APP_BROWSER.getValue()) {
                        DalvavelSplashScreenListener splashListener = new DalvavelSplashScreenListener() {
                            @Override
                            public void onLoadRequestError(DalvavelSplashScreen dalvavelSplashScreen, DalvavelError error) {
                                TaskScheduler.getInstance().post(new AdTask.DisplayAdTask(AdDisplay.this, AdDisplay.this.uniqueHash()) {
                                    @Override
                                    public void run() {
                                        this.display.showPendingAd();
                                    }
                                });
                            }

                            @Override
                            public void onLoadRequestComplete(DalvavelSplashScreen dalvavelSplashScreen) {
                                dalvavelSplashScreen.show();
                            }
                        };
                        DalvavelSplashScreenWithNavigationBar splash = new DalvavelSplashScreenWithNavigationBar(this.getClickContext(), AdDisplay.this.currentAd, splashListener, AdDisplay.this.adRequest.isDebug());
                        splash.loadAd();
                    } else if (usedLandingValue == DalvavelLandingHtml.SHOW_INSIDE_APP.getValue()) {
                        // Dialog layout, from back to front: the image ad's cached bitmap as a
                        // placeholder, the landing WebView, and a 50 × 50 "X" button at the top
                        // right that cancels the dialog. This mode expects adView to be a
                        // BitmapAdView.
                        try {
                            if (AdDisplay.this.dialog == null) {
                                // The dialog is kept and reused. requestWindowFeature has to be
                                // called before the content is set.
                                AdDisplay.this.dialog = new Dialog(this.getClickContext());
                                AdDisplay.this.dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            }

                            FrameLayout content = new FrameLayout(this.getClickContext());
                            final RelativeLayout contentLayout = new RelativeLayout(this.getClickContext());
                            RelativeLayout.LayoutParams buttonLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                            buttonLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                            RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            imageParams.gravity = Gravity.CENTER;
                            ImageView image = new ImageView(this.getClickContext());
                            image.setId(102);
                            image.setImageBitmap(((BitmapAdView) AdDisplay.this.adView).getCachedBitmap());
                            image.setLayoutParams(imageParams);
                            Button closeButton = new Button(this.getClickContext());
                            closeButton.setBackgroundColor(Color.parseColor("#70000000"));
                            closeButton.setTextColor(Color.parseColor("#ffffff"));
                            closeButton.setHeight(50);
                            closeButton.setWidth(50);
                            closeButton.setText("X");
                            closeButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AdDisplay.this.dialog.cancel();
                                }
                            });
                            // Only one landing WebView is kept; the previous one is destroyed
                            // before a new one is built.
                            if (AdDisplay.this.landingWebView != null) {
                                AdDisplay.this.destroyWebView(AdDisplay.this.landingWebView);
                            }

                            AdDisplay.this.landingWebView = new WebView(this.getClickContext());
                            AdUtils.configureWebView(AdDisplay.this.landingWebView);
                            AdDisplay.this.landingWebView.setId(101);
                            AdDisplay.this.landingWebView.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {
                                    --AdDisplay.this.pageLoads;
                                    // Drop the placeholder image once all pending pages have loaded.
                                    if (AdDisplay.this.pageLoads == 0) {
                                        contentLayout.removeView(image);
                                    }

                                    super.onPageFinished(view, url);
                                }

                                @Override
                                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                    // The first page load does not pass through
                                    // shouldOverrideUrlLoading, so the count is raised to at least
                                    // 1 here. For example, one start and one overridden link give
                                    // 2, and two finished calls bring the count back to 0, which
                                    // removes the image.
                                    AdDisplay.this.pageLoads = Math.max(AdDisplay.this.pageLoads, 1);
                                    super.onPageStarted(view, url, favicon);
                                }

                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    ++AdDisplay.this.pageLoads;
                                    if (url.contains("target=_blank")) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setData(Uri.parse(url));
                                        view.getContext().startActivity(intent);
                                    } else {
                                        view.loadUrl(url);
                                    }

                                    return true;
                                }
                            });
                            AdDisplay.this.landingWebView.loadUrl(AdDisplay.this.currentAd.getLandingUrl());
                            contentLayout.addView(image, 0);
                            if (AdDisplay.this.landingWebView.getParent() != null && AdDisplay.this.landingWebView.getParent() instanceof ViewGroup) {
                                ((ViewGroup) AdDisplay.this.landingWebView.getParent()).removeView(AdDisplay.this.landingWebView);
                            }

                            contentLayout.addView(AdDisplay.this.landingWebView, 1);
                            contentLayout.addView(closeButton, 2, buttonLayout);
                            content.addView(contentLayout, contentParams);
                            AdDisplay.this.dialog.setContentView(content);
                            AdDisplay.this.dialog.show();
                            image.setVisibility(View.VISIBLE);
                        } catch (Exception ex) {
                            if (AdDisplay.this.adRequest != null && AdDisplay.this.adRequest.isDebug()) {
                                ex.printStackTrace();
                            }
                        }
                    } else if (AdDisplay.this.currentAd != null && AdDisplay.this.currentAd.getLandingUrl() != null) {
                        String uri = AdDisplay.this.currentAd.getLandingUrl();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(uri));
                        this.getClickContext().startActivity(intent);
                    }

                }
            });
        }
    }

    /**
     * Builds a fresh 1 s alpha animator on the whole display for each call, so no listener from an
     * earlier hide stays attached; hideAd adds its own listener to the exit animator.
     */
    private Animator getDefaultEntryAnimation() {
        ObjectAnimator showAnimation = ObjectAnimator.ofFloat(this, "alpha", 0.0F, 1.0F);
        showAnimation.setDuration(1000L);
        showAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        return showAnimation;
    }

    private Animator getDefaultExitAnimation() {
        ObjectAnimator hideAnimation = ObjectAnimator.ofFloat(this, "alpha", 1.0F, 0.0F);
        hideAnimation.setDuration(1000L);
        hideAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        return hideAnimation;
    }

    /**
     * A view fades in through the custom or default entry animator; with no view, the splash
     * screen is shown while the app is in the foreground.
     */
    private void playEntryAnimation() {
        if (this.adView != null) {
            if (this.entryAnimator != null) {
                this.entryAnimator.start();
            } else {
                this.getDefaultEntryAnimation().start();
            }
        } else if (this.splashScreen != null && AdUtils.isAppInForeground(this.getContext())) {
            this.splashScreen.show();
        }

    }

    /**
     * Marks a hide in progress, which blocks close clicks. Splash and interstitial ads start the
     * interval after 500 ms; a splash is kept while it has shows left. An attached view fades out
     * and starts it from the animation listener, and a view that is not attached starts it at once.
     */
    private void hideAd() {
        this.adHiding = true;
        if (this.adView == null && this.splashScreen != null) {
            this.splashScreen.closeSplash(false);
            if (!this.hasRemainingShows()) {
                this.splashScreen = null;
            }
            TaskScheduler.getInstance().scheduleTask(new AdTask.DisplayAdTask(this, this.uniqueHash()) {
                @Override
                public void run() {
                    this.display.startIntervalTimer();
                }
            }, 500L, TimeUnit.MILLISECONDS);
        } else if (this.adView == null && this.interstitial != null) {
            this.interstitial = null;
            TaskScheduler.getInstance().scheduleTask(new AdTask(this.uniqueHash()) {
                @Override
                public void run() {
                    AdDisplay.this.startIntervalTimer();
                }
            }, 500L);
        } else {
            if (this.adView != null && this.equals(this.adView.getParent())) {
                if (this.exitAnimator != null) {
                    this.exitAnimator.addListener(this.createAnimationListener());
                    this.exitAnimator.start();
                } else {
                    Animator defaultAnimator = this.getDefaultExitAnimation();
                    defaultAnimator.addListener(this.createAnimationListener());
                    defaultAnimator.start();
                }

                // The INTERVAL record is written as soon as the exit fade starts; onAdRemoved
                // writes it again when the fade's listener starts the interval timer.
                AdDisplayOptions rec = this.loadAdRecord(this.adRequest.getPlacementId());
                rec.setErrorWaitSeconds(this.errorWaitSeconds).setState(AdDisplay.DisplayState.INTERVAL)
                        .setStartTime(System.currentTimeMillis());
                DatabaseHelper.getInstance().saveAdDisplay(this.adRequest.getPlacementId(), rec);
            } else {
                if (this.adView != null) {
                    this.adView.setVisibility(View.GONE);
                    if (this.closeButton != null) {
                        this.closeButton.setVisibility(View.GONE);
                    }

                    // The view is dropped only when no repetitions remain; otherwise it stays
                    // hidden for the next round.
                    if (!this.hasRemainingShows()) {
                        if (this.adView instanceof BitmapAdView) {
                            ((BitmapAdView) this.adView).setLocked(true);
                            this.removeView(this.adView);
                            ((BitmapAdView) this.adView).setLocked(false);
                        } else {
                            this.removeView(this.adView);
                        }

                        this.adView = null;
                    }
                }

                this.startIntervalTimer();
            }

        }
    }

    /**
     * Uses >=, so a repeat count of 2 allows shows at showCount 0, 1 and 2, three in all, matching
     * the repeat count + 1 used by preDelay; -1 means unlimited.
     */
    private boolean hasRemainingShows() {
        return this.currentAd != null && (this.currentAd.getRepeatCount() == -1 || this.currentAd.getRepeatCount() >= this.showCount);
    }

    /**
     * Drops the shown view and starts the interval right away, in place of the show's own end
     * and preload timers (task id uniqueHash() + 22).
     */
    public void closeAdView() {
        TaskScheduler.getInstance().post(new AdTask.DisplayAdTask(this, this.uniqueHash()) {
            @Override
            public void run() {
                if (this.display.adView != null) {
                    this.display.adView.setVisibility(View.GONE);
                    if (this.display.closeButton != null) {
                        this.display.closeButton.setVisibility(View.GONE);
                    }

                    this.display.removeView(this.display.adView);
                    this.display.adView = null;
                }

                TaskScheduler.getInstance().replaceGroup(this.display.uniqueHash(), this.display.uniqueHash() + 22L, false);
                this.display.startIntervalTimer();
            }
        });
    }

    /**
     * Counts down whole cycles of delay + show + interval seconds: a positive count reschedules
     * itself with one less, 0 fetches a fresh ad through startWithoutConfig, and -1 stops. For
     * example, with a repeat count of 2 and a 95 s cycle, showHtmlAd's task at 95 s schedules the
     * first check at 190 s, then 285 s and 380 s, where the count reaches 0 and a new ad is
     * fetched.
     */
    private void scheduleAdRetry(final AdConfig config, final int retries) {
        TaskScheduler.getInstance().scheduleTask(new AdTask.DisplayAdTask(this, this.uniqueHash()) {
            int remainingRetries;

            {
                this.remainingRetries = retries;
            }

            @Override
            public void run() {
                if (!this.display.destroyed && this.remainingRetries != -1) {
                    if (this.remainingRetries > 0) {
                        this.display.scheduleAdRetry(config, this.remainingRetries - 1);
                    } else {
                        this.display.startWithoutConfig();
                    }
                }

            }
        }, this.getIntervalTime() + this.getShowTime() + this.getDelayTime(), TimeUnit.SECONDS);
    }

    /**
     * Starts the next delay with the shown view hidden. An image ad whose bitmap is not loaded yet
     * starts the download, and a failed download hides the close button. The close button and view
     * stay GONE until postDelay reveals them, and startDelayTimer runs even when no view exists.
     */
    private void updateBitmapAd() {
        if (this.adView != null) {
            if (this.adView instanceof BitmapAdView && ((BitmapAdView) this.adView).image == null && this.currentAd != null) {
                ((BitmapAdView) this.adView).loadBitmap(this.currentAd.getBannerPortrait(), this.currentAd.getBannerLandscape(), this.currentAd.isDebug(), new AdDownloaderManager.VAOkBitmapCompleteDisplay(this) {
                    @Override
                    public void Success(@NonNull Bitmap bitmap) {
                        this.adDisplay = null;
                    }

                    @Override
                    public void Failure(IOException ex) {
                        if (this.adDisplay != null) {
                            TaskScheduler.getInstance().post(new AdTask.DisplayAdTask(this.adDisplay, this.adDisplay.uniqueHash()) {
                                @Override
                                public void run() {
                                    if (this.display != null && this.display.closeButton != null) {
                                        this.display.closeButton.setVisibility(View.GONE);
                                    }

                                }
                            });
                            this.adDisplay = null;
                        }

                    }
                });
            }

            if (this.closeButton != null && this.equals(this.closeButton.getParent())) {
                this.bringChildToFront(this.closeButton);
                this.closeButton.setVisibility(View.GONE);
            }

            this.adView.setVisibility(View.GONE);
        }

        this.startDelayTimer();
    }

    /**
     * Replaces the entry animation; unlike loadAnimations, no target is set here, so the caller
     * chooses what it animates.
     */
    public void setAnimationEntry(@NonNull Animator entryAnimation) {
        this.entryAnimator = entryAnimation;
    }

    public void setAnimationEntryToDefault() {
        this.entryAnimator = null;
    }

    /**
     * Replaces the exit animation. hideAd adds a listener to it on each run, and that listener
     * removes all listeners from the animator when it ends.
     */
    public void setAnimationExit(@NonNull Animator exitAnimation) {
        this.exitAnimator = exitAnimation;
    }

    public void setAnimationExitToDefault() {
        this.exitAnimator = null;
    }

    public void setAnimation(@NonNull Animator entryAnimation, @NonNull Animator exitAnimation) {
        this.entryAnimator = entryAnimation;
        this.exitAnimator = exitAnimation;
    }

    public void setAnimationToDefault() {
        this.entryAnimator = null;
        this.exitAnimator = null;
    }

    /**
     * Each hideAd run adds a new listener to the exit animator. When the animation ends, the
     * listener posts a task that hides the view, drops it when no repetitions remain, starts the
     * interval timer and then clears every listener on the animator, so a reused custom animator
     * does not start the interval twice on its next run.
     */
    private Animator.AnimatorListener createAnimationListener() {
        return new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(final Animator animator) {
                if (AdDisplay.this.currentAd != null && AdDisplay.this.currentAd.isDebug()) {
                    Log.i("Dalvavel", "Animation finished, hiding ad banner.. " + AdDisplay.this.currentAd.getPlacementId());
                }

                TaskScheduler.getInstance().post(new AdTask.DisplayAdTask(AdDisplay.this, AdDisplay.this.uniqueHash()) {
                    @Override
                    public void run() {
                        if (this.display.currentAd != null && this.display.currentAd.isDebug()) {
                            Log.v("Animation", "OnAnimationEnd. " + this.display.currentAd.getPlacementId());
                        }

                        if (this.display.adView != null) {
                            this.display.adView.setVisibility(View.GONE);
                            if (this.display.closeButton != null) {
                                this.display.closeButton.setVisibility(View.GONE);
                            }

                            if (!this.display.hasRemainingShows()) {
                                this.display.removeView(this.display.adView);
                                this.display.adView = null;
                            }
                        }

                        this.display.startIntervalTimer();
                        animator.removeAllListeners();
                    }
                });
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        };
    }

    private void clearLayout() {
    }

    /**
     * Add and remove events are delivered from pre-draw callbacks in postDelay, onAdRemoved and
     * onCloseClicked.
     */
    public void setDalvavelAdEventListener(@NonNull DalvavelAdListener listener) {
        this.adListener = listener;
    }

    public void removeDalvavelAdEventListener() {
        this.adListener = null;
    }

    /**
     * Replaces any earlier button. The button starts hidden and sits top-right, 50×30 dp with 30
     * dp of left padding.
     */
    private void addCloseButton() {
        if (this.closeButton != null && this.closeButton.getParent() != null) {
            ((ViewGroup) this.closeButton.getParent()).removeView(this.closeButton);
            this.closeButton = null;
        }

        this.closeButton = new ImageButton(this.getContext());
        this.closeButton.setVisibility(View.GONE);
        AdUtils.setButtonBackground(this.closeButton, null);
        this.closeButton.setImageDrawable(Assets.closeButtonDrawable());
        this.closeButton.setPadding(AdUtils.dpToPx(this.getContext(), 30), 0, 0, 0);
        this.closeButton.setScaleType(ImageView.ScaleType.FIT_START);
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AdDisplay.this.adHiding) {
                    AdDisplay.this.onCloseClicked();
                }

            }
        });
        RelativeLayout.LayoutParams closeParam = new RelativeLayout.LayoutParams(
                AdUtils.dpToPx(this.getContext(), 50), AdUtils.dpToPx(this.getContext(), 30));
        closeParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        this.addView(this.closeButton, closeParam);
    }

    /**
     * Stores the user close in the record, removes the view from the layout (keeping it in the
     * field while repetitions remain), hides the close button and sends one remove event on the
     * next draw. The cycle's timers keep running, and userClosed keeps image and web ads hidden
     * until onIntervalEnd clears it.
     */
    private void onCloseClicked() {
        this.userClosed = true;
        AdDisplayOptions rec = this.loadAdRecord(this.adRequest.getPlacementId());
        rec.setClosed(this.userClosed).setErrorWaitSeconds(this.errorWaitSeconds);
        DatabaseHelper.getInstance().saveAdDisplay(this.adRequest.getPlacementId(), rec);
        if (this.adView != null) {
            this.removeView(this.adView);
            if (!this.hasRemainingShows()) {
                this.adView = null;
            }
        }

        if (this.closeButton != null) {
            this.closeButton.setVisibility(View.GONE);
        }

        if (this.adListener != null) {
            this.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    if (AdDisplay.this.currentSize.x != 0 || AdDisplay.this.currentSize.y != 0) {
                        AdDisplay.this.previousSize = AdDisplay.this.currentSize;
                    }

                    AdDisplay.this.currentSize = new Point(AdDisplay.this.getMeasuredWidth(), AdDisplay.this.getMeasuredHeight());
                    AdDisplay.this.adListener.onRemoveFromDisplay(new DalvavelAdEvent(AdDisplay.this, new Point(AdDisplay.this.currentSize), new Point(AdDisplay.this.previousSize)));
                    AdDisplay.this.getViewTreeObserver().removeOnPreDrawListener(this);
                    AdDisplay.this.requestLayout();
                    return true;
                }
            });
        }

    }

    /**
     * Phases stored in the record. DELAY, SHOW and INTERVAL make up the cycle, ERR_WAIT marks a
     * running error back-off, and UNDEFINED leads to a fresh ad being fetched.
     */
    enum DisplayState {
        DELAY,
        SHOW,
        INTERVAL,
        ERR_WAIT,
        UNDEFINED
    }

    /**
     * Click listener that keeps the context given at creation; setupClickListener builds the
     * dialog, the splash and the intents from it.
     */
    abstract class ContextClickListener implements View.OnClickListener {
        Context context;

        public ContextClickListener(Context context) {
            this.context = context;
        }

        public Context getClickContext() {
            return this.context;
        }
    }
}
