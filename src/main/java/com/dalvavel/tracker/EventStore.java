/*
 * Persists tracker events in a private SharedPreferences file, as one JSON array plus a running id
 * counter. The constructor loads both into memory, and the methods then work on the in-memory
 * list. flush() rewrites the whole array and the counter in one commit. addEvent and deleteEvents
 * flush by themselves, but updateStatus does not, so a status change survives a restart only if
 * flush() runs after it. Every method that reads or changes the list is synchronized on the store,
 * so callers on different threads see one consistent list.
 */
package com.dalvavel.tracker;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the tracker's events (id, type, status and the last argument given with a status change)
 * across restarts. Status changes stay in memory until flush(); deleting writes at once.
 */
class EventStore {
    /**
     * Preference key of the JSON array; each element is an object with id, type, status and arg.
     */
    private static final String EVENTS_KEY = "events";
    /**
     * Preference key of the counter, written with every flush, so ids keep growing across restarts
     * and a deleted event's id is never handed out again.
     */
    private static final String NEXT_ID_KEY = "next_id";

    private final SharedPreferences prefs;
    /**
     * The in-memory copy that every query reads; between flushes it can be ahead of what is
     * stored.
     */
    private final List<Event> events = new ArrayList<>();
    /**
     * The id the next added event gets; 1 on a fresh store, which hasRecorded relies on.
     */
    private int nextId;

    EventStore(Context context) {
        prefs = context.getSharedPreferences("dalvavel_tracker_events", Context.MODE_PRIVATE);
        // Read on its own, so the counter still holds even when the array below fails to parse.
        nextId = prefs.getInt(NEXT_ID_KEY, 1);
        try {
            // A missing key reads as "[]", so a fresh install starts with an empty list.
            JSONArray stored = new JSONArray(prefs.getString(EVENTS_KEY, "[]"));
            for (int i = 0; i < stored.length(); i++) {
                JSONObject e = stored.getJSONObject(i);
                // valueOf throws IllegalArgumentException for a type or status name that no enum
                // constant has; it is caught below together with JSONException.
                events.add(new Event(e.getInt("id"), EventType.valueOf(e.getString("type")),
                        SendStatus.valueOf(e.getString("status")), e.getInt("arg")));
            }
        } catch (JSONException | IllegalArgumentException e) {
            TrackerLog.warn("Stored events unreadable, starting empty: " + e.getMessage());
            // One unreadable element drops the whole list, including the elements already added.
            // The stored string is left as it is until the next flush overwrites it with the new
            // list.
            events.clear();
        }
    }

    /**
     * Whether any event was ever recorded here, even one deleted since.
     */
    synchronized boolean hasRecorded() {
        // For example, a fresh store has nextId 1 and answers false. After one addEvent, nextId is
        // 2 and the answer stays true even if that event is deleted.
        return nextId > 1;
    }

    /**
     * Adds an event and writes the store; returns its id.
     */
    synchronized int addEvent(EventType type, SendStatus status) {
        // Post-increment gives this event the current counter value, and the counter has already
        // moved on when flush writes it. New events start with arg 0.
        Event event = new Event(nextId++, type, status, 0);
        events.add(event);
        flush();
        return event.id;
    }

    /**
     * Returns the matching ids in the order they were added, and an empty list when nothing
     * matches.
     */
    synchronized List<Integer> findEvents(EventType type, SendStatus status) {
        List<Integer> ids = new ArrayList<>();
        for (Event event : events) {
            if (event.type == type && event.status == status) {
                ids.add(event.id);
            }
        }
        return ids;
    }

    /**
     * Changes the event with this id and type only while it has status from.
     */
    synchronized void updateStatus(EventType type, SendStatus from, int eventId, SendStatus to, int arg) {
        // Ids come from one counter, so at most one event matches. No match leaves everything
        // unchanged without any signal to the caller.
        for (Event event : events) {
            if (event.id == eventId && event.type == type && event.status == from) {
                event.status = to;
                // arg is overwritten on every status change, so only the argument of the latest
                // change is kept.
                event.arg = arg;
            }
        }
    }

    /**
     * Removes only the event that matches id, type and status together, so an event whose status
     * has since changed stays.
     */
    synchronized void deleteEvents(EventType type, SendStatus status, int eventId) {
        Iterator<Event> it = events.iterator();
        while (it.hasNext()) {
            Event event = it.next();
            if (event.id == eventId && event.type == type && event.status == status) {
                it.remove();
            }
        }
        // Writes even when nothing was removed, which also persists any status changes made by
        // updateStatus since the last flush.
        flush();
    }

    synchronized void flush() {
        JSONArray stored = new JSONArray();
        try {
            for (Event event : events) {
                // Enum names are stored so that the constructor can restore them with valueOf.
                // Renaming a constant makes stored entries unreadable.
                stored.put(new JSONObject().put("id", event.id).put("type", event.type.name())
                        .put("status", event.status.name()).put("arg", event.arg));
            }
        } catch (JSONException e) {
            TrackerLog.warn("Events not written: " + e.getMessage());
            // Returning before the edit leaves the preferences holding the previous contents.
            return;
        }
        // commit writes synchronously, and the list and the counter go out in one edit, so they
        // are stored together.
        prefs.edit().putString(EVENTS_KEY, stored.toString()).putInt(NEXT_ID_KEY, nextId).commit();
    }

    /**
     * id and type are fixed once an event exists; only status and arg change, through
     * updateStatus.
     */
    private static final class Event {
        final int id;
        final EventType type;
        SendStatus status;
        int arg;

        Event(int id, EventType type, SendStatus status, int arg) {
            this.id = id;
            this.type = type;
            this.status = status;
            this.arg = arg;
        }
    }
}
