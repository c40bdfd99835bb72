/*
 * Tests the path of a push through the SDK, from DalvavelGcmListenerService.onMessageReceived to
 * what the user sees. The listener drops pushes from a foreign sender or with bad data. In the
 * foreground it starts DalvavelPushService with the data under "vp_push_data"; in the background
 * it posts a notification that starts that service when tapped. The push service opens a web link
 * with ACTION_VIEW or starts DalvavelSplashAdActivity, whose VpSplashScreen web view and close
 * button are read by reflection. Image downloads and hits are checked in StandInServer's request
 * log.
 */
package com.dalvavel.adsdk.push_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.dalvavel.adsdk.R;
import com.dalvavel.adsdk.push_sdk.core.PushTokenStore;
import com.dalvavel.adsdk.push_sdk.splashscreen.VpSplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import omg.apps.flagsfun.QuestionActivity;
import omg.apps.flagsfun.TestApp;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    /**
     * Must equal the sender id the app registered at start; pushes from any other sender are
     * dropped.
     */
    private static final String SENDER_ID = "123456789012";
    private static final String SPLASH_URL = "http://ads.adkit.example/push/splash.json";
    private static final String LINK = "http://ads.adkit.example/landing";
    /**
     * Notification data of type 1 with a title and description, used wherever the content does not
     * matter.
     */
    private static final String TEXT = "{\"type\":1,\"title\":\"Hello\",\"description\":\"Flags\"}";

    // Only pushes from the registered sender with valid data are taken; type 5 fetches its splash data.
    @Test
    public void pushIsCheckedAndSplashDataDownloaded() throws Exception {
        appOnScreen();

        // Called straight on DalvavelPushSdk with another sender id, so this push must be ignored.
        DalvavelPushSdk.onMessageReceived("999999999999", push("4", LINK, TEXT));
        // A web-link push whose link is not a URL is dropped.
        receive(push("4", "not a url", TEXT));
        // Push type "3" is dropped as well.
        receive(push("3", LINK, TEXT));
        receive(push("5", SPLASH_URL, TEXT));

        // The three rejected pushes started nothing, so the first started service belongs to the
        // type 5 push.
        Bundle shown = pushData(nextStartedService());
        assertEquals("5", shown.getString("app_notification_type"));
        // For type 5 the listener has replaced app_notification with the splash data downloaded
        // from the push's URL.
        assertTrue(shown.getString("app_notification").contains("push splash"));
        assertTrue(requested("/push/splash.json"));
        // No second service was started.
        assertNull(app().getNextStartedService());
    }

    // In the foreground a web link push opens its link and reports its hits.
    @Test
    public void foregroundWeblinkOpensLinkAndReportsHits() throws Exception {
        appOnScreen();
        receive(push("4", LINK, TEXT));

        // The push service, run on the listener's intent, starts the activity that views the
        // push's link.
        Intent view = runPushService(nextStartedService());

        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(LINK, view.getDataString());
        // The hit comes from the push's "hit" list and is sent asynchronously, so this polls.
        TestApp.waitUntil(() -> requested("/hit/push-weblink"));
    }

    // In the foreground a splash push opens the splash activity, which shows the HTML and reports its hit;
    // the ad's close link closes it.
    @Test
    public void foregroundSplashShowsHtmlDialogAndCloses() throws Exception {
        appOnScreen();
        receive(push("5", SPLASH_URL, TEXT));
        Intent splash = runPushService(nextStartedService());

        // The push service's intent targets the splash activity, which showSplash checks before
        // building it.
        DalvavelSplashAdActivity activity = showSplash(splash);

        WebView webView = webViewOf(activity);
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("push splash"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Unlike the splash with a navigation bar, this splash shows its close button.
        assertEquals(View.VISIBLE, closeButtonOf(activity).getVisibility());
        // This hit path is not in push()'s hit list.
        TestApp.waitUntil(() -> requested("/hit/push-splash"));
        // The close URL is intercepted and finishes the activity rather than being loaded.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "dalvavel://close"));
        assertTrue(activity.isFinishing());
    }

    // landing_html 0 opens a link in the browser and closes; 1 keeps it inside, and an opened ad outlives "show";
    // an ad left alone closes after "show" seconds.
    @Test
    public void splashLandingAndAutoDismiss() throws Exception {
        // landing_html 0: a link click leaves the web view, starts the browser with that link and
        // finishes the activity.
        DalvavelSplashAdActivity browser = showSplash(splashIntent(0));
        WebView webView = webViewOf(browser);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, LINK));
        assertEquals(LINK, app().getNextStartedActivity().getDataString());
        assertTrue(browser.isFinishing());

        DalvavelSplashAdActivity inside = showSplash(splashIntent(1));
        webView = webViewOf(inside);
        // landing_html 1: the link loads inside the web view (false), which counts as the ad being
        // opened.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, LINK));
        DalvavelSplashAdActivity idle = showSplash(splashIntent(1));
        // "show" is 5 in splashIntent, so the untouched splash is still open after 4 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(idle.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // By 6 s the untouched splash has closed itself.
        assertTrue(idle.isFinishing());
        // The opened splash has lived through the same 6 s but stays open, so opening the ad stops
        // the timer.
        assertFalse(inside.isFinishing());
    }

    // After a touch the splash polls its ad's element, id 'adrad' and the hash in the body; an ad that hides
    // itself closes the splash.
    @Test
    public void splashClosesWhenItsAdHidesItself() throws Exception {
        DalvavelSplashAdActivity activity = showSplash(splashIntent(1));
        WebView webView = webViewOf(activity);
        // An ACTION_UP starts the polling; this is what a touch on the ad looks like to the
        // splash.
        webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The first poll runs on the main looper within 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        // The poll loads a javascript URL that looks up the element with the id used in
        // splashIntent's body.
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("document.getElementById('adradQZ42')"));
        ((VpSplashScreen.JSInterface) shadowOf(webView).getJavascriptInterface("linteriSDK")).get("none");
        // The activity does not finish until the main looper has run after the report.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    // In the background a push becomes a notification with its downloaded images; tapping it shows the ad
    // through the push service.
    @Test
    public void backgroundPushPostsNotificationThatShowsAdWhenTapped() throws Exception {
        // Pausing the activity puts the app in the background, so pushes become notifications
        // instead of starting the service.
        appOnScreen().pause();
        receive(push("4", LINK, "{\"type\":2,\"title\":\"Flags\",\"description\":\"Quiz\","
                + "\"img\":\"http://ads.adkit.example/push/picture.png\","
                + "\"large_icon\":\"http://ads.adkit.example/push/icon.png\"}"));

        // The notification is posted after its images are downloaded, so this waits for it.
        Notification notification = awaitNotifications(1).get(0);
        assertEquals("Flags", notification.extras.getString(Notification.EXTRA_TITLE));
        // The "img" URL becomes the big picture and "large_icon" becomes the large icon.
        assertNotNull(notification.extras.getParcelable(Notification.EXTRA_PICTURE));
        assertNotNull(notification.getLargeIcon());
        assertTrue(requested("/push/picture.png") && requested("/push/icon.png"));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap goes back through DalvavelPushService, as in the foreground case.
        assertEquals(DalvavelPushService.class.getName(), tap.getComponent().getClassName());
        assertEquals(LINK, runPushService(tap).getDataString());
    }

    // A text notification needs no image; a banner notification shows its image in the SDK's layout.
    @Test
    public void textAndBannerNotifications() throws Exception {
        appOnScreen().pause();
        receive(push("4", LINK, TEXT));
        // Here the type 3 is inside notification_data, a different field from the dropped
        // app_notification_type "3".
        receive(push("4", LINK, "{\"type\":3,\"img\":\"http://ads.adkit.example/push/banner.png\"}"));

        List<Notification> posted = awaitNotifications(2);
        // Only the banner uses the SDK's own notification layout.
        assertEquals(1, posted.stream().filter(n -> n.contentView != null
                && n.contentView.getLayoutId() == R.layout.layout_push_notification_vp).count());
        // The text notification shows its description as its text.
        assertTrue(posted.stream().anyMatch(n -> "Flags".equals(n.extras.getString(Notification.EXTRA_TEXT))));
        assertTrue(requested("/push/banner.png"));
    }

    /**
     * Waits until the app's start has stored SENDER_ID, since pushes are checked against it, then
     * puts the app's activity on screen; the controller is returned so a test can pause it.
     */
    private static ActivityController<QuestionActivity> appOnScreen() throws Exception {
        TestApp.waitUntil(() -> SENDER_ID.equals(PushTokenStore.getSenderId()));
        return Robolectric.buildActivity(QuestionActivity.class).setup();
    }

    /**
     * Builds the push data under the keys the listener reads: type, link or splash URL,
     * notification content and a hit list.
     */
    private static Bundle push(String type, String notification, String notificationData) {
        Bundle data = new Bundle();
        data.putString("app_notification_type", type);
        data.putString("app_notification", notification);
        data.putString("notification_data", notificationData);
        data.putString("hit", "[\"http://ads.adkit.example/hit/push-weblink\"]");
        return data;
    }

    private static void receive(Bundle data) {
        // A new listener service is created for each push.
        Robolectric.buildService(DalvavelGcmListenerService.class).create().get().onMessageReceived(SENDER_ID, data);
    }

    private static Bundle pushData(Intent intent) {
        return intent.getBundleExtra("vp_push_data");
    }

    /**
     * Builds the splash activity's intent directly, carrying inline splash JSON with the body,
     * show time and landing_html.
     */
    private static Intent splashIntent(int landingHtml) {
        Bundle data = new Bundle();
        data.putString("app_notification", "{\"app_notification\":{\"body\":\"<div id='adradQZ42'><a href='x'>ad</a></div>\","
                + "\"show\":5,\"landing_html\":" + landingHtml + "}}");
        return new Intent(RuntimeEnvironment.getApplication(), DalvavelSplashAdActivity.class)
                .putExtra("vp_push_data", data);
    }

    /** Creates the splash activity, which loads its HTML, and finishes the page load as the WebView would. */
    private static DalvavelSplashAdActivity showSplash(Intent intent) throws Exception {
        // Proves the intent is for the splash activity before building it.
        assertEquals(DalvavelSplashAdActivity.class.getName(), intent.getComponent().getClassName());
        DalvavelSplashAdActivity activity = Robolectric.buildActivity(DalvavelSplashAdActivity.class, intent)
                .setup().get();
        // Checked at creation so later isFinishing checks show the result of what the test did.
        assertFalse("splash activity closed on creation", activity.isFinishing());
        WebView webView = webViewOf(activity);
        // Called by hand because Robolectric does not load pages.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, null);
        return activity;
    }

    private static WebView webViewOf(DalvavelSplashAdActivity activity) throws Exception {
        // VpSplashScreen keeps its web view in a private field of the activity's private
        // splashScreen, so both are read by reflection.
        return (WebView) field(VpSplashScreen.class, "webView", field(DalvavelSplashAdActivity.class, "splashScreen", activity));
    }

    private static View closeButtonOf(DalvavelSplashAdActivity activity) throws Exception {
        return (View) field(VpSplashScreen.class, "closeButton", field(DalvavelSplashAdActivity.class, "splashScreen", activity));
    }

    /**
     * Reads a private field on owner, or a static one if owner is null.
     */
    private static Object field(Class<?> type, String name, Object owner) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    private static Intent nextStartedService() throws Exception {
        // A one-element array lets the lambda hand the found intent out.
        Intent[] started = new Intent[1];
        // getNextStartedService consumes what it returns, so each call yields the next service
        // started.
        TestApp.waitUntil(() -> (started[0] = app().getNextStartedService()) != null);
        return started[0];
    }

    /** Runs the push service on the intent, as the system would, and gives the activity it starts. */
    private static Intent runPushService(Intent intent) throws Exception {
        // Runs onCreate and then onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(DalvavelPushService.class, intent).create().startCommand(0, 1);
        Intent[] started = new Intent[1];
        TestApp.waitUntil(() -> (started[0] = app().getNextStartedActivity()) != null);
        return started[0];
    }

    private static List<Notification> awaitNotifications(int count) throws Exception {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for at least count notifications; it may return more.
        TestApp.waitUntil(() -> shadowOf(manager).getAllNotifications().size() >= count);
        return shadowOf(manager).getAllNotifications();
    }

    private static boolean requested(String path) {
        // Matches on host as well as path, so only requests to the ad host count.
        return StandInServer.start().requests().stream()
                .anyMatch(r -> r.host.equals("ads.adkit.example") && r.path.equals(path));
    }
}
