/*
 * Tests that a DalvavelSplashScreen loads its placement through loadAd and reports one outcome to
 * the listener. They also check that it shows its HTML in a dialog, reports a hit, and closes by
 * its button, the close URL, its navigation bar or its timer. Every load goes through load(),
 * which clears the shared outcomes list and waits for the listener's first entry. StandInServer's
 * request log serves to count what the screen asked for, by exact path.
 */
package com.dalvavel.adsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import omg.apps.flagsfun.TestApp;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DalvavelSplashScreenTest {

    /**
     * The page the navigation-bar tests put in the web view's history; open-in-browser must pass
     * this same URL on in its intent.
     */
    private static final String LANDING = "http://ads.adkit.example/landing/offer.html";

    /**
     * JUnit makes a new instance for each test, so every test gets its own set-up activity and its
     * own dialogs.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * The listener appends callbacks here in arrival order, and load() returns only index 0.
     */
    private final List<Object> outcomes = new ArrayList<>();
    /**
     * Success is recorded as the string "complete" and failure as the DalvavelError itself, so one
     * assertEquals checks either outcome.
     */
    private final DalvavelSplashScreenListener listener = new DalvavelSplashScreenListener() {
        @Override
        public void onLoadRequestComplete(DalvavelSplashScreen splash) {
            outcomes.add("complete");
        }

        @Override
        public void onLoadRequestError(DalvavelSplashScreen splash, DalvavelError error) {
            outcomes.add(error);
        }
    };

    @Test
    public void loadsShowsReportsItsHitAndClosesOnItsButton() throws Exception {
        DalvavelSplashScreen splash = splash("splash");
        assertEquals("complete", load(splash));

        splash.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog and the web view inside it must both be shown, not only the dialog.
        assertTrue(dialog.isShowing() && splash.webView.isShown());
        // The ad's HTML reaches the web view through loadDataWithBaseURL, so its data must carry
        // the placement's body.
        assertTrue(shadowOf(splash.webView).getLastLoadDataWithBaseURL().data.contains("<p>splash ad</p>"));
        // The hit is sent off the test thread, so this polls; the count must be exactly one, so
        // showing does not report twice.
        TestApp.waitUntil(() -> requests("/hit/splash") == 1);

        // The same dialog instance is checked after the click, so this proves the button dismisses
        // the dialog that show() opened.
        splash.closeButton.performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void navigationBarButtonsActOnTheWebView() throws Exception {
        // Same four false flags as the plain screen; only the subclass differs, adding the
        // navigation bar.
        DalvavelSplashScreen splash = new DalvavelSplashScreenWithNavigationBar(activity, "splash-browser", listener, false, false, false, false);
        assertEquals("complete", load(splash));
        splash.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With the bar present the close button is gone, so the bar's own button is the way to
        // close.
        assertEquals(View.GONE, splash.closeButton.getVisibility());
        ShadowWebView web = shadowOf(splash.webView);
        // landing_html 3: the landing page opens inside the splash
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(splash.webView, LANDING));
        // Two entries leave one page to go back to and make LANDING the current URL, which
        // open-in-browser sends.
        web.pushEntryToHistory("about:blank");
        web.pushEntryToHistory(LANDING);

        // The bar is looked up in the container by its id; its children are used by index below.
        ViewGroup bar = splash.container.findViewById(101010101);
        bar.getChildAt(0).performClick();
        bar.getChildAt(1).performClick();
        bar.getChildAt(2).performClick();
        // Children 0, 1 and 2 each act once on the web view, in the order back, forward, reload.
        assertEquals(List.of(1, 1, 1), List.of(web.getGoBackInvocations(), web.getGoForwardInvocations(), web.getReloadInvocations()));

        // Child 3 starts an ACTION_VIEW intent for the current history URL and also dismisses the
        // dialog.
        bar.getChildAt(3).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(LANDING, browser.getDataString());
        assertFalse(dialog.isShowing());

        // The dialog is shown again so the click on child 5 can be seen to close it.
        splash.show();
        bar.getChildAt(5).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void openInBrowserFromAnApplicationContextStartsANewTask() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // An application is not an activity, so the screen is built without ever being shown and
        // only the bar's intent is checked.
        DalvavelSplashScreen splash = new DalvavelSplashScreenWithNavigationBar(application, "splash-browser", listener, false, false, false, false);
        assertEquals("complete", load(splash));
        // One entry is enough here: only the current URL is passed on.
        shadowOf(splash.webView).pushEntryToHistory(LANDING);
        ViewGroup bar = splash.container.findViewById(101010101);
        bar.getChildAt(3).performClick();
        Intent browser = shadowOf(application).getNextStartedActivity();
        assertEquals(LANDING, browser.getDataString());
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a non-activity context,
        // so the intent must carry it.
        assertTrue((browser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void closeUrlAndShowTimeCloseTheSplash() throws Exception {
        DalvavelSplashScreen splash = splash("splash");
        load(splash);
        splash.show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The close URL is intercepted (true), so the web view never loads it, and the dialog
        // closes.
        assertTrue(shadowOf(splash.webView).getWebViewClient().shouldOverrideUrlLoading(splash.webView, "dalvavel://close"));
        assertFalse(dialog.isShowing());

        splash.show();
        // The splash still shows at 4 s of main-looper time and is gone one second later, so its
        // show time ends within that second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void withoutNetworkNothingIsAsked() throws Exception {
        // With no active network the load fails before any request, which the zero count for the
        // placement JSON proves.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertEquals(DalvavelError.NO_INTERNET_CONNECTION, load(splash("splash")));
        assertEquals(0, requests("/placement/splash.json"));
    }

    @Test
    public void unusableAnswersStartAnErrorStandby() throws Exception {
        // Each placement ends in the listed error: "missing" in SERVER_ANSWER_IS_INCORRECT,
        // "image" and "empty" in RECEIVED_DATA_IS_INCORRECT.
        assertEquals(DalvavelError.SERVER_ANSWER_IS_INCORRECT, load(splash("missing")));
        assertEquals(DalvavelError.RECEIVED_DATA_IS_INCORRECT, load(splash("image")));
        assertEquals(DalvavelError.RECEIVED_DATA_IS_INCORRECT, load(splash("empty")));
        // within the standby a new load asks nothing
        assertEquals(DalvavelError.SERVER_ANSWER_IS_INCORRECT, load(splash("empty")));
        // Two loads of "empty" but one request, so the second was answered without the network and
        // gave a different error than the first.
        assertEquals(1, requests("/placement/empty.json"));
    }

    private DalvavelSplashScreen splash(String hash) {
        // All four flags false, as for every plain screen in these tests.
        return new DalvavelSplashScreen(activity, hash, listener, false, false, false, false);
    }

    /** Loads the screen's ad, its web view (which Robolectric does not load) finishing the page. */
    private Object load(DalvavelSplashScreen splash) throws Exception {
        // Cleared first so an outcome left from an earlier load in the same test is never
        // returned.
        outcomes.clear();
        // Must come before loadAd so the page load that loadAd sets off already ends in the
        // finished callbacks.
        shadowOf(splash.webView).performSuccessfulPageLoadClientCallbacks();
        splash.loadAd();
        // The outcome arrives asynchronously; this blocks until the listener has recorded at least
        // one.
        TestApp.waitUntil(() -> !outcomes.isEmpty());
        return outcomes.get(0);
    }

    private static long requests(String path) {
        // Counts every recorded request whose path equals the given one exactly; the query string
        // or host plays no part.
        return StandInServer.start().requests().stream().filter(r -> r.path.equals(path)).count();
    }
}
