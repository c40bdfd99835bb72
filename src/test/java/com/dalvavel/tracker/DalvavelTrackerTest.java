/*
 * Checks through Robolectric that DalvavelTracker delivers events, transactions and its one-time
 * install event, judged only by the requests StandInServer has recorded. Before each test,
 * TestApp.onCreate has cleared those requests and the tracker's static instance, so every count
 * starts from zero. restart() nulls that static field by reflection and calls
 * DalvavelTracker.install again, which imitates a new process working on the same
 * SharedPreferences. tracked() counts matching /track requests. TestApp.waitUntil polls these
 * counts because delivery happens on other threads.
 */
package com.dalvavel.tracker;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import omg.apps.flagsfun.TestApp;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DalvavelTrackerTest {

    // Events and transactions reach the tracker server with their name (and description).
    @Test
    public void eventsAndTransactionsReachServer() throws Exception {
        DalvavelTracker.getInstance().sendEvent("Level done");
        DalvavelTracker.getInstance().sendTransaction("Bought hint", "One hint");
        // Both sends finish in the background, so the counts are polled; requiring == 1 rather
        // than >= 1 also catches a request that was sent twice.
        TestApp.waitUntil(() -> tracked("\"event\":\"Level done\"") == 1
                && tracked("\"event\":\"Bought hint\"", "\"description\":\"One hint\"") == 1);
    }

    // The install event is sent once, then deleted, and a restart does not send it again.
    @Test
    public void installEventIsSentOnceAndNotAgainOnRestart() throws Exception {
        // The install event comes from the app's own start-up, so it may still be in flight here;
        // wait until the server has seen it and the store is empty of it.
        waitUntilInstallDone(DalvavelTracker.getInstance());
        assertEquals(1, tracked("\"event\":\"install\""));

        // The new tracker reads the same store, which no longer holds the install record, so it
        // must not send install a second time.
        DalvavelTracker tracker = restart();
        // A request that does arrive shows that the new tracker is working, so the later count of
        // 1 cannot be explained by a tracker that never sends.
        tracker.sendEvent("marker");
        TestApp.waitUntil(() -> tracked("\"event\":\"marker\"") == 1);
        // Gives a duplicate install request a moment to arrive before the count is taken again.
        Thread.sleep(300);
        assertEquals(1, tracked("\"event\":\"install\""));
    }

    // A fresh install while the server is down keeps the event NotSend; the next start sends it.
    @Test
    public void installEventKeptWhileServerDownAndSentOnNextStart() throws Exception {
        // Lets the start-up install finish first, so that it cannot be sent during the outage
        // below.
        waitUntilInstallDone(DalvavelTracker.getInstance());
        // A fresh install: the app's first run, with the tracker's store empty.
        RuntimeEnvironment.getApplication().getSharedPreferences("dalvavel_tracker_events", Context.MODE_PRIVATE).edit().clear().commit();
        // start() returns the running server and stop() closes it and clears running, but the
        // proxy properties keep the old ports, so the tracker's requests fail to connect.
        StandInServer.start().stop();
        try {
            EventStore store = restart().getEventStore();
            // The send failed, so the record must stay in the store as NotSend.
            TestApp.waitUntil(() -> store.findEvents(EventType.DalvavelInstall, SendStatus.NotSend).size() == 1);
        } finally {
            // In finally, so that later tests get a server even if the wait timed out; start()
            // builds a fresh server with an empty request list and sets the proxy properties to
            // its new ports.
            StandInServer.start();
        }
        // This start finds the NotSend record and sends it. Because the new server's list began
        // empty, exactly one install request is expected.
        waitUntilInstallDone(restart());
        assertEquals(1, tracked("\"event\":\"install\""));
    }

    private static DalvavelTracker restart() {
        // Nulls the tracker's static instance field, as a new process would find it, before
        // install runs again.
        TestApp.reset("com.dalvavel.tracker.DalvavelTracker", "instance", null);
        Application app = RuntimeEnvironment.getApplication();
        return DalvavelTracker.install(app, "YOUR_DALVAVEL_APP_ID");
    }

    private static void waitUntilInstallDone(DalvavelTracker tracker) throws Exception {
        EventStore store = tracker.getEventStore();
        // Done means the server saw install at least once and the store holds no DalvavelInstall
        // record in any of the three statuses.
        TestApp.waitUntil(() -> tracked("\"event\":\"install\"") >= 1
                && store.findEvents(EventType.DalvavelInstall, SendStatus.NotSend).isEmpty()
                && store.findEvents(EventType.DalvavelInstall, SendStatus.Pending).isEmpty()
                && store.findEvents(EventType.DalvavelInstall, SendStatus.SendCorrectly).isEmpty());
    }

    private static long tracked(String... bodyParts) {
        // Counts every recorded request, whatever its method, to /track on the tracker host whose
        // body contains all the fragments. With no fragments, allMatch is true and every such
        // request counts.
        return StandInServer.start().requests().stream().filter(r -> r.host.equals("tracker.dalvavel.example")
                && r.path.equals("/track") && Arrays.stream(bodyParts).allMatch(r.body::contains)).count();
    }
}
