/*
 * Robolectric tests of AdDisplay's ad cycle against requests answered and recorded by
 * StandInServer. Each test places displays in a fresh activity's root and moves the main looper's
 * clock forward in simulated seconds with idle or advanceUntil. Between steps it polls with
 * TestApp.waitUntil for background work. Assertions read the display's stored state through
 * DatabaseHelper records (phase and record) and count the server's requests by path prefix. Every
 * placed display is destroyed after each test, so late answers do not leak into the next test.
 */
package com.dalvavel.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dalvavel.adsdk.AdDisplay.DisplayState;
import com.dalvavel.adsdk.events.DalvavelAdEvent;
import com.dalvavel.adsdk.events.DalvavelAdListener;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import omg.apps.flagsfun.TestApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AdDisplayTest {
    /**
     * The landing URL expected in click intents and in the landing WebViews. It is on the ad host,
     * which webBannersShowAndCloseByTheirCloseUrl expects to load inside the banner.
     */
    private static final String LANDING = "http://ads.adkit.example/landing/offer.html";

    /**
     * Robolectric's WebView never finishes a page and never takes a frame; this one reports every
     * load as finished and keeps the frame it is laid out at.
     */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        @RealObject WebView real;

        @Implementation
        @Override
        protected void setWebViewClient(WebViewClient client) {
            // Switched on before the client is set, so that every later load the WebView performs
            // calls back the client's started and finished methods as a success.
            performSuccessfulPageLoadClientCallbacks();
            super.setWebViewClient(client);
        }

        @Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            // @Direct calls View's own setFrame past the shadow, so getWidth and getHeight report
            // the frame set by layout. The web banner test relies on this when it lays out a frame
            // of 320x50.
            return reflector(ViewFrame.class, real).setFrame(left, top, right, bottom);
        }
    }

    /**
     * Reflector interface that gives LoadingWebView access to View's real setFrame.
     */
    @ForType(View.class)
    interface ViewFrame {
        @Direct
        boolean setFrame(int left, int top, int right, int bottom);
    }

    /**
     * Every display passed through place, so that tearDown can destroy them all.
     */
    private final List<AdDisplay> displays = new ArrayList<>();
    private Activity activity;
    private FrameLayout root;

    @Before
    public void setUp() {
        // A new, fully set-up activity per test, with an empty FrameLayout as its content for the
        // displays.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    // Late answers of this test's requests are dropped instead of reaching the next test.
    @After
    public void tearDown() {
        for (AdDisplay display : displays) {
            display.destroy();
        }
    }

    // Fetch, download, delay, show with hit, hide for the interval, repeat, then the next ad.
    @Test
    public void imageBannerCycle() throws Exception {
        AdDisplay display = place(new AdDisplay(activity, "image", SetAdSize.XX_LARGE));
        // Until the ad has been fetched, adView is null.
        TestApp.waitUntil(() -> display.adView != null);
        View banner = display.adView;
        // During DELAY the banner is already attached but hidden, and the image has already been
        // downloaded once.
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(DisplayState.DELAY, phase("image"));
        assertEquals(1, count("/img/banner-portrait.png"));

        // idle only runs main-looper work due within those simulated seconds; the network answers
        // are awaited separately by waitUntil.
        idle(2);
        TestApp.waitUntil(() -> shown(display) && count("/hit/image") == 1);
        assertEquals(DisplayState.SHOW, phase("image"));

        idle(10 + 2);
        TestApp.waitUntil(() -> banner.getVisibility() == View.GONE);
        assertEquals(DisplayState.INTERVAL, phase("image"));

        idle(5 + 2);
        TestApp.waitUntil(() -> shown(display) && count("/hit/image") == 2);
        // The repeat reuses the same view without fetching the placement again.
        assertSame(banner, display.adView);
        assertEquals(1, count("/placement/image.json"));

        // The last repeat preloads the next ad, which follows its interval.
        idle(8);
        TestApp.waitUntil(() -> count("/placement/image.json") == 2);
        // A different adView and a third hit show that the preloaded ad has replaced the first
        // one.
        advanceUntil(() -> shown(display) && display.adView != banner && count("/hit/image") == 3);
    }

    // Two displays in one activity each run their own cycle; neither takes the other's delay for its
    // own error retry.
    @Test
    public void twoDisplaysEachShowTheirOwnAd() throws Exception {
        AdDisplay first = place(new AdDisplay(activity, "image", SetAdSize.XX_LARGE));
        AdDisplay second = place(new AdDisplay(activity, "image-dialog", SetAdSize.XX_LARGE));
        // Each placement hash has its own stored record, so the two phases are tracked separately.
        TestApp.waitUntil(() -> phase("image") == DisplayState.DELAY && phase("image-dialog") == DisplayState.DELAY);
        // The scheduler group that the back-off tests find present during ERR_WAIT must not exist
        // for the first display while it is only in DELAY.
        assertFalse(TaskScheduler.getInstance().hasGroup(first.uniqueHash() + 111));
        idle(2);
        TestApp.waitUntil(() -> shown(first) && shown(second));
    }

    // The layout-XML constructor takes the same path; its attributes make the request.
    @Test
    public void layoutAttributesMakeTheRequest() throws Exception {
        // Map iteration order is not fixed, but each display is checked separately by its hash, so
        // the order does not matter.
        Map<String, String> sizes = Map.of("image", "TOWER", "image-dialog", "XX_LARGE_HIGH");
        for (String hash : sizes.keySet()) {
            AttributeSet attrs = Robolectric.buildAttributeSet()
                    .addAttribute(R.attr.hash, hash)
                    .addAttribute(R.attr.dalvavelAdSize, sizes.get(hash))
                    .build();
            place(new AdDisplay(activity, attrs));
        }
        TestApp.waitUntil(() -> count("/placement/image.json") == 1 && count("/placement/image-dialog.json") == 1);
        String query = requests("/placement/image.json").get(0).query;
        // The size from the layout attribute reaches the placement request's query; here TOWER is
        // sent as 468x60.
        assertTrue(query, query.contains("width=468&height=60"));
        query = requests("/placement/image-dialog.json").get(0).query;
        assertTrue(query, query.contains("width=320&height=75"));
    }

    // A downloaded banner is laid out again at its bitmap's size.
    @Test
    public void downloadedBannerIsLaidOutAtItsSize() throws Exception {
        String url = "http://ads.adkit.example/img/banner-portrait.png";
        // Built directly, without an AdDisplay, to check layout alone.
        BitmapAdView banner = new BitmapAdView(activity, url, url, 0, false, 1);
        root.addView(banner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        idle(1);
        // With WRAP_CONTENT and no bitmap yet, the banner is laid out 0 px wide.
        assertEquals(0, banner.getWidth());
        // Synchronized because the callback adds while the test thread polls the list.
        List<Integer> widths = Collections.synchronizedList(new ArrayList<>());
        banner.loadBitmap(url, url, false, new AdDownloaderManager.VAOkBitmapComplete() {
            @Override
            public void Success(Bitmap bitmap) {
                widths.add(bitmap.getWidth());
            }

            @Override
            public void Failure(IOException throwable) {
            }
        });
        // Passes only once the banner's own width has become the downloaded bitmap's width.
        TestApp.waitUntil(() -> !widths.isEmpty() && banner.getWidth() == widths.get(0));
    }

    // A store of the previous version is recreated on its first use, inside the store's lock.
    @Test
    public void storeOfAnOlderVersionIsRecreatedOnFirstUse() throws Exception {
        SQLiteDatabase old = activity.openOrCreateDatabase("dalvavel_sdk.db", 0, null);
        // An older schema version makes the helper's next open go through its version handling.
        old.setVersion(1);
        old.close();
        // Clears the helper's singleton, so that the next getInstance opens the database again
        // instead of reusing the old instance.
        TestApp.reset("com.dalvavel.adsdk.DatabaseHelper", "instance", null);
        ExecutorService thread = Executors.newSingleThreadExecutor();
        // The first use runs on another thread; if it blocked on the store's lock, the get below
        // would fail after 10 s.
        Future<AdDisplayOptions> read = thread.submit(() -> DatabaseHelper.getInstance(activity).getAdDisplay("image"));
        // The recreated store is empty, so no record exists for the hash.
        assertNull(read.get(10, TimeUnit.SECONDS));
        thread.shutdown();
    }

    // A new display resumes the stored show (no request, cached banner, no second hit);
    // stop clears the display and start resumes it again.
    @Test
    public void newDisplayResumesTheStoredShow() throws Exception {
        AdDisplay first = shownBanner("image");
        TestApp.waitUntil(() -> count("/hit/image") == 1);
        first.destroy();
        // destroy detaches the display from its parent.
        assertNull(first.getParent());

        AdDisplay second = place(new AdDisplay(activity, "image", SetAdSize.XX_LARGE));
        TestApp.waitUntil(() -> shown(second));
        second.stop();
        // stop removes the banner view and clears adView.
        TestApp.waitUntil(() -> second.getChildCount() == 0 && second.adView == null);
        second.start();
        TestApp.waitUntil(() -> shown(second));
        // The prefixes count every placement, image and hit request, so each kind happened exactly
        // once in the whole test.
        assertEquals(1, count("/placement/"));
        assertEquals(1, count("/img/"));
        assertEquals(1, count("/hit/"));
    }

    // Two clicks, one click report; landing_html 0 opens the browser.
    @Test
    public void clickIsReportedOnceAndOpensTheBrowser() throws Exception {
        AdDisplay display = shownBanner("image");
        display.adView.performClick();
        display.adView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(LANDING, intent.getDataString());
        TestApp.waitUntil(() -> count("/click/image") == 1);
        // Gives a second click report time to arrive before the total is checked.
        Thread.sleep(500);
        assertEquals(1, count("/click/"));
    }

    // landing_html 1 opens a dialog with the prelanding image over the landing page.
    @Test
    public void landingInsideShowsPrelandingAndLandingPage() throws Exception {
        AdDisplay display = shownBanner("image-dialog");
        BitmapAdView banner = (BitmapAdView) display.adView;
        TestApp.waitUntil(() -> banner.getCachedBitmap() != null);
        assertEquals(1, count("/img/prelanding-portrait.png"));

        banner.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ImageView image = dialog.findViewById(102);
        // View 102 in the dialog shows the very bitmap the banner cached.
        assertSame(banner.getCachedBitmap(), ((BitmapDrawable) image.getDrawable()).getBitmap());
        WebView landing = dialog.findViewById(101);
        assertEquals(LANDING, shadowOf(landing).getLastLoadedUrl());
        TestApp.waitUntil(() -> count("/click/image-dialog") == 1);

        // The prelanding image goes once the page is loaded; a link followed inside keeps the page.
        WebViewClient client = shadowOf(landing).getWebViewClient();
        client.onPageStarted(landing, LANDING, null);
        client.onPageFinished(landing, LANDING);
        // Once the page has finished, view 102 is gone from the dialog.
        assertNull(dialog.findViewById(102));
        String next = "http://ads.adkit.example/landing/next.html";
        // Returning true means the client handles the link itself; the same WebView stays in the
        // dialog afterwards.
        assertTrue(client.shouldOverrideUrlLoading(landing, next));
        client.onPageStarted(landing, next, null);
        client.onPageFinished(landing, next);
        assertSame(landing, dialog.findViewById(101));
    }

    // landing_html 3 opens the landing page in the navigation-bar splash.
    @Test
    @Config(shadows = LoadingWebView.class)
    public void landingInAppBrowserShowsNavigationBarSplash() throws Exception {
        AdDisplay display = shownBanner("image-splash");
        display.adView.performClick();
        TestApp.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // find is used because the WebView's id in the dialog is not known to the test.
        assertEquals(LANDING, shadowOf(find(dialog.getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
        assertTrue(dialog.findViewById(101010101).isShown());
    }

    // The close button hides the banner until its interval ends; the listener gets add and
    // remove events with the current and previous sizes.
    @Test
    public void closeButtonHidesUntilTheIntervalEndsAndListenerSeesSizes() throws Exception {
        AdDisplay display = place(new AdDisplay(activity, "image", SetAdSize.XX_LARGE));
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        display.setDalvavelAdEventListener(new DalvavelAdListener() {
            @Override
            public void onAddToDisplay(DalvavelAdEvent event) {
                events.add("add " + event.getCurrentAdSize() + " " + event.getPreviousAdSize());
            }

            @Override
            public void onRemoveFromDisplay(DalvavelAdEvent event) {
                events.add("remove " + event.getCurrentAdSize() + " " + event.getPreviousAdSize());
            }
        });
        TestApp.waitUntil(() -> display.adView != null);
        View banner = display.adView;
        idle(2);
        TestApp.waitUntil(() -> shown(display));
        display.closeButton.performClick();
        // Closing detaches the banner at once and hides the close button.
        assertNull(banner.getParent());
        assertEquals(View.GONE, display.closeButton.getVisibility());

        // 14 simulated seconds are not yet enough for the banner to return; three more are.
        idle(14);
        assertNull(banner.getParent());
        idle(3);
        TestApp.waitUntil(() -> shown(display) && events.size() == 3);
        // Three events in order: the first show, the close and the show after the interval. Each
        // event carries the size before the change as its previous size, and the first has no
        // previous size.
        assertEquals(Arrays.asList("add Point(320, 50) Point(-1, -1)", "remove Point(0, 0) Point(320, 50)",
                "add Point(320, 50) Point(320, 50)"), events);
    }

    // Custom animators replace the default fades; the interval starts when the exit one ends.
    @Test
    public void customAnimatorsRunOnShowAndHide() throws Exception {
        AdDisplay display = place(new AdDisplay(activity, "image", SetAdSize.XX_LARGE));
        List<String> started = Collections.synchronizedList(new ArrayList<>());
        Animator entry = recordStart(ObjectAnimator.ofFloat(display, "translationY", 50f, 0f), "entry", started);
        Animator exit = recordStart(ObjectAnimator.ofFloat(display, "translationY", 0f, 50f), "exit", started);
        // Set before the ad arrives, so that both the first show and the hide use these animators.
        display.setAnimation(entry, exit);
        TestApp.waitUntil(() -> display.adView != null);
        idle(2);
        TestApp.waitUntil(() -> shown(display) && started.size() == 1);
        idle(10 + 2);
        TestApp.waitUntil(() -> display.adView.getVisibility() == View.GONE);
        assertEquals(Arrays.asList("entry", "exit"), started);
        // The display ends at the exit animator's end value. Alpha stays at 1, so no default fade
        // ran.
        assertEquals(50f, display.getTranslationY(), 0f);
        assertEquals(1f, display.getAlpha(), 0f);
    }

    // Types 6 and 7 show a WebViewBannerAd sized from ad_height; its close URL closes it,
    // links to other hosts open outside.
    @Test
    @Config(shadows = LoadingWebView.class)
    public void webBannersShowAndCloseByTheirCloseUrl() throws Exception {
        Map<String, Integer> heights = Map.of("web-native", 120, "web-rewarded", 90);
        for (String hash : heights.keySet()) {
            AdDisplay display = place(new AdDisplay(activity, hash, SetAdSize.XX_LARGE));
            TestApp.waitUntil(() -> display.adView instanceof WebViewBannerAd);
            WebViewBannerAd banner = (WebViewBannerAd) display.adView;
            idle(1);
            TestApp.waitUntil(() -> shown(display) && count("/hit/" + hash) == 1);
            // Lays out a 320x50 frame, which LoadingWebView keeps. The pre-draw pass then resizes
            // the banner to the placement's height (120 or 90).
            banner.layout(0, 0, 320, 50); // the frame of a rendered page
            banner.getViewTreeObserver().dispatchOnPreDraw();
            assertEquals((int) heights.get(hash), banner.getLayoutParams().height);
            assertTrue(shadowOf(banner).getLastLoadDataWithBaseURL().data.contains("web banner"));

            WebViewClient client = shadowOf(banner).getWebViewClient();
            assertTrue(client.shouldOverrideUrlLoading(banner, "http://elsewhere.example/offer"));
            // A link to another host is taken over and started as an activity with that URL.
            assertEquals("http://elsewhere.example/offer", shadowOf(activity).getNextStartedActivity().getDataString());
            // A link that no app opens leaves the banner as it is.
            shadowOf(activity.getApplication()).checkActivities(true);
            assertTrue(client.shouldOverrideUrlLoading(banner, "unhandled-scheme://offer"));
            shadowOf(activity.getApplication()).checkActivities(false);
            // A link on the ad host returns false, so it loads inside the banner and starts no
            // activity.
            assertFalse(client.shouldOverrideUrlLoading(banner, LANDING));
            assertNull(shadowOf(activity).getNextStartedActivity());

            assertTrue(client.shouldOverrideUrlLoading(banner, "dalvavel://close"));
            // The close URL detaches the banner and clears adView, moving the placement to
            // INTERVAL.
            TestApp.waitUntil(() -> display.adView == null && banner.getParent() == null);
            assertEquals(DisplayState.INTERVAL, phase(hash));
            // The cycle goes on from the interval; the closed show's timers cut no later show short.
            advanceUntil(() -> shown(display));
            TestApp.waitUntil(() -> count("/hit/" + hash) == 2);
            // The eight extra seconds must not hide the new show.
            idle(8);
            assertTrue(shown(display));
            display.destroy();
        }
    }

    // Types 4 and 11 show their splash dialog in the cycle; closing it (button or close URL)
    // lets the cycle go on to the next splash.
    @Test
    @Config(shadows = LoadingWebView.class)
    public void fullScreenAdsShowAndTheCycleGoesOnWhenTheyClose() throws Exception {
        for (String hash : new String[] {"splash", "splash-banner"}) {
            AdDisplay display = place(new AdDisplay(activity, hash, SetAdSize.XX_LARGE));
            TestApp.waitUntil(() -> phase(hash) == DisplayState.DELAY);
            idle(1);
            TestApp.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && count("/hit/" + hash) == 1);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (hash.equals("splash")) {
                // The plain splash closes through its ImageButton.
                find(dialog.getWindow().getDecorView(), ImageButton.class).performClick();
            } else {
                WebView web = find(dialog.getWindow().getDecorView(), WebView.class);
                // The web splash closes through the close URL handed to its WebView client.
                assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "dalvavel://close"));
            }
            assertFalse(dialog.isShowing());
            // A different dialog showing, together with a second hit, is the next splash of the
            // cycle.
            advanceUntil(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing()
                    && count("/hit/" + hash) == 2);
            display.destroy();
        }
    }

    // A full-screen ad with repeats (2) shows its splash again for each repeat, then the next ad replaces it.
    @Test
    @Config(shadows = LoadingWebView.class)
    public void fullScreenAdShowsAgainForEachRepeat() throws Exception {
        place(new AdDisplay(activity, "splash-repeat", SetAdSize.XX_LARGE));
        TestApp.waitUntil(() -> phase("splash-repeat") == DisplayState.DELAY);
        idle(1);
        TestApp.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog splash = ShadowDialog.getLatestDialog();
        // Hits 2 and 3 are the two repeats: each time the same dialog is dismissed and shown
        // again, and one more hit is recorded.
        for (int hits = 2; hits <= 3; hits++) {
            int shows = hits;
            advanceUntil(() -> !splash.isShowing());
            advanceUntil(() -> splash.isShowing() && count("/hit/splash-repeat") == shows);
            assertSame(splash, ShadowDialog.getLatestDialog());
        }
        advanceUntil(() -> ShadowDialog.getLatestDialog() != splash && ShadowDialog.getLatestDialog().isShowing());
        // Only the ad that follows needs a second placement request; the repeats fetch nothing.
        assertEquals(2, count("/placement/splash-repeat.json"));
    }

    // AdMob banner (2) is added to the display; the interstitial (5) is shown and the cycle
    // goes on after onAdClosed.
    @Test
    public void adMobBannerAndInterstitial() throws Exception {
        AdDisplay banner = place(new AdDisplay(activity, "admob-banner", SetAdSize.XX_LARGE));
        // The banner type shows its ad as an AdView added to the display.
        TestApp.waitUntil(() -> banner.adView instanceof AdView);
        idle(1);
        TestApp.waitUntil(() -> shown(banner));
        banner.destroy();

        String hash = "admob-interstitial";
        place(new AdDisplay(activity, hash, SetAdSize.XX_LARGE));
        TestApp.waitUntil(() -> phase(hash) == DisplayState.DELAY);
        idle(1);
        TestApp.waitUntil(() -> phase(hash) == DisplayState.SHOW);
        // Only the stand-in's onAdClosed, posted by show(), ends the show of an interstitial.
        advanceUntil(() -> phase(hash) != DisplayState.SHOW);
        advanceUntil(() -> phase(hash) == DisplayState.SHOW);
    }

    // An empty answer waits 120 s, each failing retry doubles the wait up to 3840 s.
    @Test
    public void emptyAnswerBacksOffDoublingTo3840Seconds() throws Exception {
        AdDisplay display = place(new AdDisplay(activity, "empty", SetAdSize.XX_LARGE));
        // For example, at i = 0 the wait is 120 s and one request has been made, and after
        // idle(120) there are two. The last two entries both being 3840 show that the wait stops
        // doubling there.
        int[] waits = {120, 240, 480, 960, 1920, 3840, 3840};
        for (int i = 0; i < waits.length; i++) {
            int wait = waits[i];
            int requests = i + 1;
            // The retry group must already be scheduled before the clock moves, or idle would skip
            // past it.
            TestApp.waitUntil(() -> phase("empty") == DisplayState.ERR_WAIT && record("empty").getErrorWaitSeconds() == wait
                    && TaskScheduler.getInstance().hasGroup(display.uniqueHash() + 111));
            idle(wait);
            TestApp.waitUntil(() -> count("/placement/empty.json") == requests + 1);
        }
    }

    // A failed download of the placement (404) backs off as an empty answer does.
    @Test
    public void failedDownloadBacksOff() throws Exception {
        AdDisplay display = place(new AdDisplay(activity, "missing", SetAdSize.XX_LARGE));
        TestApp.waitUntil(() -> phase("missing") == DisplayState.ERR_WAIT && record("missing").getErrorWaitSeconds() == 120
                && TaskScheduler.getInstance().hasGroup(display.uniqueHash() + 111));
        idle(120);
        // One failed retry doubles the wait to 240, as it does for an empty answer.
        TestApp.waitUntil(() -> count("/placement/missing.json") == 2 && record("missing").getErrorWaitSeconds() == 240);
    }

    // A new display for the same placement resumes the stored wait.
    @Test
    public void newDisplayResumesTheStoredBackOff() throws Exception {
        AdDisplay first = place(new AdDisplay(activity, "empty", SetAdSize.XX_LARGE));
        TestApp.waitUntil(() -> phase("empty") == DisplayState.ERR_WAIT);
        first.destroy();

        AdDisplay second = place(new AdDisplay(activity, "empty", SetAdSize.XX_LARGE));
        // The second display schedules the retry from the stored state at once, without requesting
        // again.
        assertTrue(TaskScheduler.getInstance().hasGroup(second.uniqueHash() + 111));
        idle(110);
        // Real time for any background request to land; after 110 of the 120 seconds, none may
        // have been made.
        Thread.sleep(300);
        assertEquals(1, count("/placement/empty.json"));
        idle(10);
        // At 110 + 10 = 120 s the retry runs, and with the answer still empty, the wait doubles to
        // 240.
        TestApp.waitUntil(() -> record("empty").getErrorWaitSeconds() == 240);
        assertEquals(2, count("/placement/empty.json"));
    }

    // A web banner due while the app is in the background is not shown; the error standby
    // takes its turn and the interval follows.
    @Test
    @Config(shadows = LoadingWebView.class)
    public void webBannerDueInBackgroundGoesToErrorStandby() throws Exception {
        AdDisplay display = place(new AdDisplay(activity, "web-native", SetAdSize.XX_LARGE));
        TestApp.waitUntil(() -> display.adView instanceof WebViewBannerAd);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                activity.getPackageName(), android.os.Process.myPid(), null);
        // A cached importance for the app's own process makes the app count as being in the
        // background.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        idle(1);
        TestApp.waitUntil(() -> phase("web-native") == DisplayState.INTERVAL);
        assertEquals(View.GONE, display.adView.getVisibility());
        // The banner stays hidden and no hit is reported for a show that did not happen.
        assertEquals(0, count("/hit/"));
    }

    private AdDisplay place(AdDisplay display) {
        // WRAP_CONTENT lets each display take the size of its banner.
        root.addView(display, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        displays.add(display);
        return display;
    }

    /**
     * Places a display and waits until its first banner is on screen, with the cycle's first hit
     * on its way.
     */
    private AdDisplay shownBanner(String hash) throws Exception {
        AdDisplay display = place(new AdDisplay(activity, hash, SetAdSize.XX_LARGE));
        TestApp.waitUntil(() -> display.adView != null);
        idle(2);
        TestApp.waitUntil(() -> shown(display));
        return display;
    }

    private static Animator recordStart(Animator animator, String name, List<String> started) {
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                started.add(name);
            }
        });
        return animator;
    }

    private static boolean shown(AdDisplay display) {
        // Shown means set, attached to this very display and visible; a banner that is only hidden
        // or detached does not count.
        return display.adView != null && display.adView.getParent() == display && display.adView.getVisibility() == View.VISIBLE;
    }

    private static void idle(int seconds) {
        // Runs main-looper tasks due within the given simulated seconds; threads outside the
        // looper are not advanced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Advances the clock a second at a time, letting background work land in between. */
    private static void advanceUntil(Callable<Boolean> condition) throws Exception {
        // Checks the condition before each step. It advances at most 60 simulated seconds and
        // fails at the 61st check if the condition is still false.
        for (int second = 0; !condition.call(); second++) {
            assertTrue("Condition not met in 60 s", second < 60);
            // Real time for network answers and other background work to land before the next
            // simulated second.
            Thread.sleep(100);
            idle(1);
        }
    }

    private static AdDisplayOptions record(String hash) {
        // Reads the stored record through the shared helper instance; the result is null when
        // nothing is stored for the hash.
        return DatabaseHelper.getInstance().getAdDisplay(hash);
    }

    private static DisplayState phase(String hash) {
        AdDisplayOptions record = record(hash);
        // null means there is no stored record yet, which no DisplayState value equals.
        return record == null ? null : record.getState();
    }

    private static List<StandInServer.Exchange> requests(String pathPrefix) {
        List<StandInServer.Exchange> found = new ArrayList<>();
        // Every exchange StandInServer has recorded is checked, and only the ad host's requests
        // are kept.
        for (StandInServer.Exchange e : StandInServer.start().requests()) {
            // A prefix match, so "/hit/" counts the hits of every placement.
            if (e.host.equals("ads.adkit.example") && e.path.startsWith(pathPrefix)) {
                found.add(e);
            }
        }
        return found;
    }

    private static int count(String pathPrefix) {
        return requests(pathPrefix).size();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first and parent first, so it returns the first match in child order, or null when
        // the tree has none.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
