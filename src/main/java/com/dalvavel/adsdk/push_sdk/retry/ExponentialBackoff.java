/*
 * Schedules a callback on the shared scheduler after a delay that doubles on each call. The last
 * delay is kept under a caller-chosen key inside the Bundle itself, so passing the same Bundle
 * back on every retry makes the wait grow.
 */
package com.dalvavel.adsdk.push_sdk.retry;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.dalvavel.adsdk.AdTask;
import com.dalvavel.adsdk.TaskScheduler;
import com.dalvavel.adsdk.push_sdk.core.PushLogger;

import java.util.concurrent.TimeUnit;

/**
 * Util for performing operations with exponential backoff strategy
 */
public class ExponentialBackoff {

    public static void scheduleRetry(Bundle data, @NonNull String key, @NonNull BackoffCallback callback) {
        scheduleRetry(data,key,false,callback);
    }

    public static void scheduleRetry(Bundle data, @NonNull final String key, boolean infinite, final @NonNull BackoffCallback callback) {
        Bundle newData = data;
        if (newData == null) {
            PushLogger.logInfo("ExponentialBackoff", "Null bundle passed to ExponentialBackoff during operation: <" + key + ">, creating new one.");
            newData = new Bundle();
        }
        // With no stored value, the first wait is 60000 ms. A non-infinite task then waits
        // 60000·2^n ms, up to 61440000 ms, which allows eleven attempts before the next doubling
        // passes the one-day limit.
        int backoffTimeInMs = newData.getInt(key, 30000) * 2;
        // Once past the limit, an infinite task stays at one attempt per day, since the stored cap
        // doubles past the limit again on every call.
        if (backoffTimeInMs > 86400000 && infinite) {
            PushLogger.logWarning("ExponentialBackoff", "Reached max backoff time. It's infinite task though - won't double wait time");
            backoffTimeInMs = 86400000; //backoff is capped at once per day
        }

        if (backoffTimeInMs > 86400000 && !infinite) {
            PushLogger.logWarning("ExponentialBackoff", "Reached max backoff time and it's not infinite task. Won't try again for:\n" +
                    key + "\ndata: " + newData);
            return;
        }

        PushLogger.logWarning("ExponentialBackoff", "Will try operation " + key +" again in: " + backoffTimeInMs + " ms, for data:\n" + newData);
        final Bundle retryBundle = newData;
        final int backoffCopy = backoffTimeInMs;
        AdTask task = new AdTask(9000001L) {
            @Override
            public void run() {
                // The delay is written only when the task runs, just before the callback receives
                // the same Bundle object, so the stored value matches the wait that has just
                // elapsed.
                retryBundle.putInt(key, backoffCopy);
                callback.onRetry(retryBundle);
            }
        };
        TaskScheduler.getScheduler().schedule(task, backoffTimeInMs, TimeUnit.MILLISECONDS);
    }

    /**
     * Callback for retry requests
     */
    public static abstract class BackoffCallback {
        abstract public void onRetry(Bundle data);
    }
}
