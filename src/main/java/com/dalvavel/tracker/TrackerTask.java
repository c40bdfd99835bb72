/*
 * Posts one JSON event to a URL through a single OkHttpClient shared by all tasks. Subclasses keep
 * their arguments in the task and implement onResult. Callers build a task, then call send, and
 * the result arrives later on an OkHttp thread. The Call is kept so that isCancelled can report on
 * it.
 */
package com.dalvavel.tracker;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * One request to the tracker server. It is built with its arguments, posts its JSON and gets the
 * server's answer in onResult.
 */
abstract class TrackerTask {
    private static final MediaType JSON = MediaType.parse("application/json");
    /**
     * One client for all tasks, so its connection pool and dispatcher threads are shared.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private final Object[] args;
    /**
     * Written under the task's lock so that isCancelled reads it consistently; it stays null until
     * send has run.
     */
    private Call call;

    TrackerTask(Object... args) {
        this.args = args;
    }

    Object getArg(int index) {
        // Throws ArrayIndexOutOfBoundsException for an index beyond the arguments given to the
        // constructor.
        return args[index];
    }

    synchronized boolean isCancelled() {
        // false before send, because there is no call yet.
        return call != null && call.isCanceled();
    }

    abstract void onResult(TaskResult result);

    /**
     * Posts the event; runs off the main thread, on OkHttp's threads.
     */
    void send(String url, JSONObject event) {
        Request request = new Request.Builder().url(url).post(RequestBody.create(JSON, event.toString())).build();
        synchronized (this) {
            call = client.newCall(request);
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                onResult(new TaskResult(false, e, null));
            }

            @Override
            public void onResponse(Call call, Response response) {
                JSONObject answer;
                try {
                    // Any HTTP status counts as success as long as the body parses as a JSON
                    // object. A non-JSON or unreadable body becomes a failure carrying that
                    // exception.
                    answer = new JSONObject(response.body().string());
                } catch (Exception e) {
                    onResult(new TaskResult(false, e, null));
                    return;
                } finally {
                    // Closes the response on both paths before onResult runs; the answer has
                    // already been read into a JSONObject at that point.
                    response.close();
                }
                onResult(new TaskResult(true, null, answer));
            }
        });
    }
}
