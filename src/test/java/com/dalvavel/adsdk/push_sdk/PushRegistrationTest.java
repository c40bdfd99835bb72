/*
 * Tests the SDK's push registration as App.onCreate drives it. The sender id is fetched over HTTPS
 * from the config host, and then the InstanceID token is POSTed to /pushdata on the api host. A
 * token refresh through DalvavelInstanceIDListenerService registers again and reuses the sender
 * id. A refused registration is retried on TaskScheduler's scheduler, and GcmRegistrationHandler's
 * static registering flag stays set until the retry runs. The tests also cover PushLogger's
 * interceptor, which gets messages only after the log-level broadcast.
 */
package com.dalvavel.adsdk.push_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.dalvavel.adsdk.TaskScheduler;
import com.dalvavel.adsdk.push_sdk.core.GcmRegistrationHandler;
import com.dalvavel.adsdk.push_sdk.core.PushLogger;
import com.dalvavel.adsdk.push_sdk.core.PushTokenStore;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import omg.apps.flagsfun.TestApp;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {

    /**
     * The sender id StandInServer hands out; every registration must carry it.
     */
    private static final String SENDER_ID = "123456789012";

    // App.onCreate installed the SDK: sender id -> InstanceID token -> accepted registration. The
    // manifest check accepts the splash activity's orientation|screenSize beside the mcc|mnc the platform adds.
    @Test
    public void installRegistersDeviceWithGcmToken() throws Exception {
        // App start has already sent the first registration; the test only waits for it.
        List<JSONObject> posts = awaitRegistrations(1);

        assertTrue(requested("GET", "config.adnest.example", "/push_sdk/sender_id.json"));
        // The sender id and the registration go over HTTPS only.
        assertTrue(StandInServer.start().requests().stream().filter(r -> r.host.endsWith("adnest.example")).allMatch(r -> r.secure));
        JSONObject body = posts.get(0);
        assertEquals("omg.apps.flagsfun", body.getString("package"));
        assertEquals(SENDER_ID, body.getString("sender_id"));
        assertEquals(DalvavelPushSdk.getGcmToken(), body.getString("reg_id"));
        assertFalse(DalvavelPushSdk.getGcmToken().isEmpty());
        // The device id is sent inside a nested uuid object.
        assertFalse(body.getJSONObject("uuid").getString("device_id").isEmpty());
    }

    // A token refresh registers again; the sender id, fetched less than a week ago, is reused.
    @Test
    public void tokenRefreshRegistersAgain() throws Exception {
        awaitRegistrations(1);

        refreshToken();

        List<JSONObject> posts = awaitRegistrations(2);
        // Both registrations send the same token.
        assertEquals(posts.get(0).getString("reg_id"), posts.get(1).getString("reg_id"));
        // Only one sender-id request, so the refresh reused it.
        assertEquals(1, StandInServer.start().requests().stream()
                .filter(r -> r.path.equals("/push_sdk/sender_id.json")).count());
    }

    // A registration the server refuses (empty token) is retried after 60 s, and is not finished meanwhile.
    @Test
    public void refusedRegistrationIsRetriedWithBackoff() throws Exception {
        // The accepted token, kept to restore later.
        String token = awaitRegistrations(1).get(0).getString("reg_id");
        // Empties the stored token for this sender, so the next registration sends an empty
        // reg_id, which the server refuses.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.google.android.gms.iid.stand_in", 0).edit()
                .putString("token|" + SENDER_ID + "|GCM", "").commit();
        BlockingQueue<Runnable> queue = ((ScheduledThreadPoolExecutor) TaskScheduler.getScheduler()).getQueue();
        // A snapshot of the queue, so the retry can be told apart as a new task.
        List<Runnable> before = new ArrayList<>(queue);

        refreshToken();
        awaitRegistrations(2);
        // The retry is a new task on the scheduler due in 60 s (less the time since it was scheduled).
        Callable<Optional<Runnable>> retryTask = () -> queue.stream().filter(r -> !before.contains(r)
                && ((RunnableScheduledFuture<?>) r).getDelay(TimeUnit.MILLISECONDS) > 55000).findFirst();
        TestApp.waitUntil(() -> retryTask.call().isPresent());
        RunnableScheduledFuture<?> retry = (RunnableScheduledFuture<?>) retryTask.call().get();
        // The delay never exceeds 60 s.
        assertTrue(retry.getDelay(TimeUnit.MILLISECONDS) <= 60000);
        // While the retry is pending the registration counts as unfinished.
        assertTrue(registering());
        // Once the server would accept, run the retry now instead of in 60 s: the token is sent again.
        PushTokenStore.setGcmToken(token);
        // Removed from the queue first so it can't also run when its 60 s are up.
        queue.remove(retry);
        TaskScheduler.getExecutor().execute(retry);
        // The third post is the retry and carries the restored token.
        assertEquals(token, awaitRegistrations(3).get(2).getString("reg_id"));
    }

    // Logging is off until the log-level broadcast; then the host's interceptor sees the messages.
    @Test
    public void logLevelBroadcastSwitchesLoggingOnForInterceptor() throws Exception {
        awaitRegistrations(1);
        List<String> seen = new CopyOnWriteArrayList<>();
        // The three-argument form returns true for each message it collects; the form with a
        // throwable returns false.
        PushLogger.setLogInterceptor(new PushLogger.LogInterceptor() {
            @Override
            public boolean intercept(int level, String tag, String message) {
                seen.add(level + " " + tag + " " + message);
                return true;
            }

            @Override
            public boolean intercept(int level, String tag, String message, Throwable throwable) {
                return false;
            }
        });
        refreshToken();
        // No message reaches the interceptor while logging is off.
        assertTrue(seen.isEmpty());

        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.dalvavel.log_level_broadcast_action").putExtra("log_level", Log.INFO));
        // The receiver runs on the main looper, so it must idle before the level takes effect.
        shadowOf(Looper.getMainLooper()).idle();
        refreshToken();
        // After the INFO broadcast the refresh's message reaches the interceptor with its level
        // and tag.
        assertTrue(seen.toString(), seen.contains(
                Log.INFO + " DalvavelPushSdk.VpInstanceIDListenerService Recieved token refresh command."));
    }

    private static void refreshToken() {
        Robolectric.buildService(DalvavelInstanceIDListenerService.class).create().get().onTokenRefresh();
    }

    /**
     * The flag is static, hence the null owner.
     */
    private static boolean registering() throws ReflectiveOperationException {
        Field f = GcmRegistrationHandler.class.getDeclaredField("registering");
        f.setAccessible(true);
        return f.getBoolean(null);
    }

    /** Waits for that many /pushdata POSTs and, for an accepted last one, the end of the registration. */
    private static List<JSONObject> awaitRegistrations(int count) throws Exception {
        TestApp.waitUntil(() -> registrations().size() >= count);
        List<JSONObject> posts = registrations();
        // An empty reg_id means a refused post whose retry keeps registering set, so waiting for
        // it to clear would hang.
        if (!posts.get(count - 1).optString("reg_id").isEmpty()) {
            TestApp.waitUntil(() -> !registering());
        }
        return posts;
    }

    private static List<JSONObject> registrations() {
        // Only POSTs to /pushdata on the api host count; a body that is not JSON fails the test.
        return StandInServer.start().requests().stream()
                .filter(r -> r.method.equals("POST") && r.host.equals("api.adnest.example") && r.path.equals("/pushdata"))
                .map(r -> {
                    try {
                        return new JSONObject(r.body);
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                })
                .collect(Collectors.toList());
    }

    private static boolean requested(String method, String host, String path) {
        // The method, host and path must all match.
        return StandInServer.start().requests().stream()
                .anyMatch(r -> r.method.equals(method) && r.host.equals(host) && r.path.equals(path));
    }
}
