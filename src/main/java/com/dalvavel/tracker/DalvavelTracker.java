/*
 * install builds the single tracker and runs the install flow once. sendEvent and sendTransaction
 * build the same JSON body, with app id, package, device id, event name and current time, add a
 * description for transactions, and hand it to a TrackerTask on TaskScheduler's background pool.
 * Install events are tracked through EventStore, which holds their send status, while other events
 * only log their outcome.
 */
package com.dalvavel.tracker;

import android.app.Application;
import android.content.Context;

import com.dalvavel.adsdk.DeviceIdentifier;
import com.dalvavel.adsdk.TaskScheduler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's analytics client: the install event (sent once, kept until the server took it),
 * events and transactions, all posted to the tracker server off the main thread.
 */
public class DalvavelTracker {
    private static final String TRACKER_URL = "http://tracker.dalvavel.example/track";

    private static DalvavelTracker instance;

    private final Context context;
    private final String appId;
    private final EventStore eventStore;

    private DalvavelTracker(Application app, String appId) {
        this.context = app.getApplicationContext();
        this.appId = appId;
        this.eventStore = new EventStore(context);
    }

    /**
     * Makes the tracker, records the install event on the app's first run and sends every install
     * event not sent yet.
     */
    public static synchronized DalvavelTracker install(Application app, String appId) {
        // Only the first call builds the tracker and sends install events; later calls return it
        // and ignore their app and appId.
        if (instance == null) {
            instance = new DalvavelTracker(app, appId);
            instance.sendInstallEvents();
        }
        return instance;
    }

    /**
     * Null until install has been called.
     */
    public static DalvavelTracker getInstance() {
        return instance;
    }

    public static void setDebugMode(boolean debug) {
        TrackerLog.debug = debug;
    }

    EventStore getEventStore() {
        return eventStore;
    }

    private void sendInstallEvents() {
        // The install event is added only when hasRecorded is false; unsent events from earlier
        // runs are retried by the loop below.
        if (!eventStore.hasRecorded()) {
            eventStore.addEvent(EventType.DalvavelInstall, SendStatus.NotSend);
        }
        for (Integer eventId : eventStore.findEvents(EventType.DalvavelInstall, SendStatus.NotSend)) {
            // Marked Pending before the send is queued, so a later findEvents for NotSend no
            // longer returns this id.
            eventStore.updateStatus(EventType.DalvavelInstall, SendStatus.NotSend, eventId, SendStatus.Pending, 0);
            TrackerLog.info("Sending installation event " + eventId);
            send(new InstallSendTask(this, this, eventId), "install", null);
        }
    }

    public void sendEvent(String name) {
        send(new LogTask(), name, null);
    }

    public void sendTransaction(String name, String description) {
        send(new LogTask(), name, description);
    }

    private void send(final TrackerTask task, final String event, final String description) {
        // Building and sending run on a pool thread, never on the caller's thread.
        TaskScheduler.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject()
                            .put("app_id", appId)
                            .put("package", context.getPackageName())
                            .put("device_id", DeviceIdentifier.getAdvertisingId(context))
                            .put("event", event)
                            .put("time", System.currentTimeMillis());
                    if (description != null) {
                        body.put("description", description);
                    }
                    task.send(TRACKER_URL, body);
                } catch (JSONException e) {
                    // A JSON failure reaches the task as an unsuccessful result that carries the
                    // exception and no data.
                    task.onResult(new TaskResult(false, e, null));
                }
            }
        });
    }

    /**
     * Events and transactions are not kept: their outcome is only logged.
     */
    private static class LogTask extends TrackerTask {
        @Override
        void onResult(TaskResult result) {
            // Counts as sent only when the request succeeded and the answer's success field reads
            // as the string true; any other value, or a missing field, logs a warning with the
            // error's message if there is one.
            if (result.success && "true".equals(result.data.optString("success", ""))) {
                TrackerLog.info("Event sent.");
            } else {
                TrackerLog.warn("Sending event failed" + (result.error != null ? ": " + result.error.getMessage() : "."));
            }
        }
    }
}
