/*
 * Result of one request, built by TrackerTask: success carries the parsed answer and a null error,
 * and failure carries the error and null data.
 */
package com.dalvavel.tracker;

import org.json.JSONObject;

/**
 * The outcome of a tracker request: success with the server's answer, or the error.
 */
class TaskResult {
    final boolean success;
    final Throwable error;
    final JSONObject data;

    TaskResult(boolean success, Throwable error, JSONObject data) {
        this.success = success;
        this.error = error;
        this.data = data;
    }
}
