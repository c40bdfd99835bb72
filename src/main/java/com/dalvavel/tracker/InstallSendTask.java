/*
 * Reacts to the server's reply to an install event send, unless the task was cancelled. Its
 * arguments come from the constructor varargs: index 0 is the tracker and index 1 is the stored
 * event id. A reply whose "success" field is the string "true" marks the pending install event as
 * sent, flushes the store and deletes it. Any other outcome marks the event not sent.
 */
package com.dalvavel.tracker;

class InstallSendTask extends TrackerTask {

    final DalvavelTracker tracker;

    InstallSendTask(DalvavelTracker tracker, Object... args) {
        super(args);
        this.tracker = tracker;
    }

    @Override
    public void onResult(TaskResult result) {
        if (!isCancelled()) {
            DalvavelTracker dalvavelTracker = (DalvavelTracker) getArg(0);
            Integer eventId = (Integer) getArg(1);
            EventStore store = dalvavelTracker.getEventStore();
            if (result.success) {
                // optString falls back to "" when "success" is absent, so a reply without that
                // field takes the failure path, as does a boolean or any other value whose text is
                // not exactly "true".
                if ("true".equals(result.data.optString("success", ""))) {
                    store.updateStatus(EventType.DalvavelInstall, SendStatus.Pending, eventId, SendStatus.SendCorrectly, -1);
                    store.flush();
                    store.deleteEvents(EventType.DalvavelInstall, SendStatus.SendCorrectly, eventId);
                    TrackerLog.info("Sending installation completed successfully.");
                    return;
                }
                // Re-dispatch as a failure so the error path handles the bad response
                onResult(new TaskResult(false, new IllegalStateException("Server response incorrect"), null));
                return;
            }
            store.updateStatus(EventType.DalvavelInstall, SendStatus.Pending, eventId, SendStatus.NotSend, -2);
            TrackerLog.warn("Sending installation events failed: " + result.error.getMessage());
        }
    }
}
