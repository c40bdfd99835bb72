/*
 * Robolectric creates this class in place of App, so that App's real start-up runs once per test
 * against state left clean. onCreate first waits out the background work of the previous test,
 * then clears StandInServer's recorded requests and resets by reflection the static fields the
 * SDKs keep, and only then calls App.onCreate. It also gives the tests waitUntil, which alternates
 * running the main looper with polling a condition, and reset, which writes any static field given
 * its class and field name.
 */
package omg.apps.flagsfun;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalvavel.adsdk.TaskScheduler;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import okhttp3.OkHttpClient;

import standin.StandInServer;

/**
 * The test host's application: App itself, started the way a device starts it, after the
 * stand-in server is up and the SDKs' process-wide state of an earlier test is cleared (under
 * Robolectric every test shares one process).
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        // Must come first: a task of the last test that finished after the resets could write old
        // state back or add requests to this test's list.
        awaitEarlierWork();
        // On the first test, start() also starts the server and sets the proxy properties, before
        // App's start-up makes any request.
        StandInServer.start().clearRequests();
        // Resets the SDKs' static state, which survives from test to test in the shared process,
        // before App.onCreate starts the SDKs again.
        reset("com.dalvavel.adsdk.push_sdk.DalvavelPushSdk", "instance", null);
        reset("com.dalvavel.adsdk.push_sdk.DalvavelPushSdk", "appContext", null);
        reset("com.dalvavel.adsdk.push_sdk.core.GcmRegistrationHandler", "registering", false);
        reset("com.dalvavel.adsdk.push_sdk.core.PushTokenStore", "senderId", "");
        reset("com.dalvavel.adsdk.push_sdk.core.PushTokenStore", "gcmToken", "");
        reset("com.dalvavel.adsdk.push_sdk.core.PushTokenStore", "sentToServer", false);
        reset("com.dalvavel.adsdk.push_sdk.core.PushLogger", "logInterceptor", null);
        reset("com.dalvavel.adsdk.push_sdk.core.SdkUtils", "activityCount", 0);
        reset("com.dalvavel.adsdk.push_sdk.core.SdkUtils", "resumed", false);
        reset("com.dalvavel.tracker.DalvavelTracker", "instance", null);
        reset("com.dalvavel.adsdk.DatabaseHelper", "instance", null);
        reset("com.dalvavel.adsdk.TaskScheduler", "instance", null);
        reset("com.dalvavel.adsdk.AdUtils", "debugEnabled", false);
        reset("com.dalvavel.adsdk.AdUtils", "loggingEnabled", false);
        reset("com.dalvavel.adsdk.debug.DalvavelCountdown", "loggingEnabled", false);
        // App's own start-up runs only after every reset above.
        super.onCreate();
    }

    /**
     * Drops the background tasks an earlier test left scheduled and waits (at most ten seconds) for
     * those still running and for its HTTP calls, so that none of them reaches this test.
     */
    private static void awaitEarlierWork() {
        // The cast needs getScheduler to return a ScheduledThreadPoolExecutor; with any other type
        // it throws ClassCastException.
        ScheduledThreadPoolExecutor scheduler = (ScheduledThreadPoolExecutor) TaskScheduler.getScheduler();
        // After ten seconds the loop stops without an error, and the test goes on with whatever
        // work is still running.
        long end = System.currentTimeMillis() + 10000;
        try {
            do {
                // The queue is cleared on every pass, because tasks still running can schedule new
                // ones.
                scheduler.getQueue().clear();
                Thread.sleep(10);
            } while ((scheduler.getActiveCount() > 0 || runningCalls() > 0) && System.currentTimeMillis() < end);
        } catch (InterruptedException | ReflectiveOperationException e) {
            // Interruption, or a class or client field that cannot be found, aborts the start-up.
            throw new IllegalStateException(e);
        }
    }

    private static int runningCalls() throws ReflectiveOperationException {
        // Sums the running and queued calls of the static OkHttpClient field named client in each
        // of these classes. A null client counts as 0.
        int calls = 0;
        for (String owner : new String[] {"com.dalvavel.tracker.TrackerTask", "com.dalvavel.adsdk.AdDownloaderManager",
                "com.dalvavel.adsdk.push_sdk.core.ConnectionManager"}) {
            // Each class must declare a static field client of type OkHttpClient; otherwise the
            // lookup throws, or the cast throws ClassCastException.
            OkHttpClient client = (OkHttpClient) staticField(owner, "client").get(null);
            calls += client == null ? 0 : client.dispatcher().runningCallsCount() + client.dispatcher().queuedCallsCount();
        }
        return calls;
    }

    /**
     * Runs the main looper's due tasks until the condition holds, while background threads and the
     * stand-in server do their part; fails after ten seconds.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Each pass runs the main looper's due tasks, so that callbacks posted from background
        // threads are delivered, then tests the condition and sleeps 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The deadline is checked after the condition, so a condition met on the last pass
            // still passes.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Writes a static field of any access, given by class and field name. A missing class or
     * field, or a static final one, ends in IllegalStateException; a value of the wrong type ends
     * in IllegalArgumentException, which is not caught.
     */
    public static void reset(String className, String field, Object value) {
        try {
            staticField(className, field).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field staticField(String className, String field) throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared by that very class, not inherited ones.
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        return f;
    }
}
