/*
 * Wraps one shared OkHttp client for the push code's network calls: blocking bitmap and text
 * downloads, queued hit URLs whose outcome is only logged, and a JSON device-registration POST.
 * Every entry point rejects null or malformed URLs and logs instead of throwing, so callers get
 * null, or nothing happens, on bad input or network failure. The blocking methods run the call on
 * the caller's thread, which is why NotificationTask.doInBackground and GcmRegistrationHandler's
 * executor call them. The hit methods hand the call to OkHttp's dispatcher and report through an
 * OkRequestComplete callback.
 */
package com.dalvavel.adsdk.push_sdk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.URLUtil;

import com.dalvavel.adsdk.DeviceUUIDManager;
import com.dalvavel.adsdk.OkRequestComplete;
import com.dalvavel.adsdk.push_sdk.DalvavelPushSdk;
import com.dalvavel.adsdk.push_sdk.DalvavelPushSdkVersion;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionManager {
    /**
     * Built lazily and then reused, so every request in this class shares its 30-second connect,
     * write and read timeouts and its connection pool.
     */
    private static OkHttpClient client;

    private static synchronized void createClient() {
        client = (new OkHttpClient.Builder()).connectTimeout(30L, TimeUnit.SECONDS).writeTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).build();
    }

    /**
     * Creates the client on the first call and returns that same instance on every later call.
     */
    static OkHttpClient getClient() {
        if(client == null) {
            createClient();
        }

        return client;
    }

    /**
     * Downloads and decodes an image synchronously. Returns null when the URL is null or invalid,
     * when the request throws, or when BitmapFactory can't decode the bytes.
     */
    public static Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;
        if(url != null && URLUtil.isValidUrl(url)) {
            Request request = (new Request.Builder()).url(url).build();
            ResponseBody body = null;
            BufferedInputStream bin = null;

            try {
                Response response = getClient().newCall(request).execute();
                body = response.body();
                bin = new BufferedInputStream(body.byteStream());
                bin.mark(160000);
                bitmap = BitmapFactory.decodeStream(bin);
            } catch (Exception exception) {
                PushLogger.logVerbose(exception);
            }

            // The close calls sit after the try block, so they run on success and on failure
            // alike. If the call threw before assignment, body and bin are still null when they
            // are passed here.
            SdkUtils.closeQuietly(body);
            SdkUtils.closeQuietly(bin);
        } else {
            PushLogger.logError("VpConnectionManager", "Url is invalid, not downloading btimap: " + url);
        }

        return bitmap;
    }

    /**
     * Parses a JSON list of URLs and queues one hit per entry. The requests are only enqueued, so
     * this returns before any of them completes and gives no result back.
     */
    public static void sendHitReports(String jsonList) {
        ArrayList<String> urls = SdkUtils.parseJsonList(jsonList);

        for(int i = 0; i < urls.size(); ++i) {
            PushLogger.logInfo("VpConnectionManager", "Sending hit report: " + urls.get(i));
            sendHit(urls.get(i));
        }

    }

    /**
     * Queues a GET to url and only logs the outcome; the success path reads the whole body as a
     * string for the log. The url is final so that both callbacks can put it in their messages.
     */
    public static void sendHit(final String url) {
        enqueueRequest(url, new OkRequestComplete() {
            public void Failure(Request request, Response response, IOException e) {
                PushLogger.logInfo("VpConnectionManager", "Request could not be sent : \nUrl: " + url + "\nMessage: " + e.getMessage());
            }

            public void Success(Response response) {
                try {
                    PushLogger.logInfo("VpConnectionManager", "Request answered: \nurl: " + url + "\nCode: " + response.code() + " \nRespone: " + response.body().string());
                } catch (Exception exception) {
                    PushLogger.logVerbose("VpConnectionManager", "Exception occured on makeRequestAsync.Success", exception);
                }

                // Closes the body after the read attempt, so it is released even when reading or
                // logging threw.
                SdkUtils.closeQuietly(response.body());
            }
        });
    }

    /**
     * Null or invalid URLs are logged and dropped, and the callback is never invoked for them. A
     * caller can't tell this case apart from a request that is still in flight.
     */
    public static void enqueueRequest(String url, OkRequestComplete callback) {
        if(url != null && URLUtil.isValidUrl(url)) {
            PushLogger.logInfo("VpConnectionManager", "Requesting url: " + url);
            Request request = (new Request.Builder()).url(url).build();
            getClient().newCall(request).enqueue(callback);
        } else {
            PushLogger.logError("VpConnectionManager", "Url is invalid, not making request: " + url);
        }

    }

    /**
     * Synchronous GET that returns the body as text. It returns null for an invalid URL, a missing
     * body or any exception. GcmRegistrationHandler uses it to fetch the sender id JSON.
     */
    public static String fetchUrlContent(String url) {
        String content = null;
        if(!isValidUrl(url)) {
            PushLogger.logError("VpConnectionManager", "Invalid URL: " + url);
        } else {
            ResponseBody body = null;

            try {
                Request request = (new Request.Builder()).url(url).build();
                Response response = getClient().newCall(request).execute();
                body = response.body();
                if(body != null) {
                    content = response.body().string();
                }
            } catch (Exception exception) {
                PushLogger.logVerbose("VpConnectionManager", exception);
                content = null;
            }

            SdkUtils.closeQuietly(body);
        }

        return content;
    }

    /**
     * Posts a JSON record with the platform, the host package, the SDK version, the GCM token from
     * DalvavelPushSdk, all device UUID tokens and senderId, and returns the raw response text. An
     * IOException gives null. A JSONException from building the payload propagates, and
     * sendTokenToServer treats it as a permanent failure.
     */
    public static String registerDevice(String senderId) throws JSONException {
        String responseContent = null;
        ResponseBody body = null;

        try {
            Context appContext = DalvavelPushSdk.getAppContext();
            JSONObject data = new JSONObject();
            JSONObject uuids = new JSONObject(DeviceUUIDManager.getAllTokens(appContext));
            data.put("version", "Android");
            data.put("package", appContext.getPackageName());
            data.put("sdk_version", DalvavelPushSdkVersion.VERSION);
            data.put("reg_id", DalvavelPushSdk.getGcmToken());
            data.put("uuid", uuids);
            data.put("sender_id", senderId);
            PushLogger.logInfo("VpConnectionManager", "Making registration request to Adnest server: \nurl:https://api.adnest.example/pushdata");
            // The same byte array is both sent and measured, so the Content-Length header matches
            // the bytes on the wire.
            byte[] dataBytes = data.toString().getBytes();
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json"), dataBytes);
            Request request = (new Request.Builder()).url("https://api.adnest.example/pushdata").post(requestBody).addHeader("Content-Type", "application/json").addHeader("Content-Length", dataBytes.length + "").build();
            Response response = getClient().newCall(request).execute();
            body = response.body();
            responseContent = body.string();
        } catch (IOException exception) {
            PushLogger.logVerbose("VpConnectionManager", "IOException occured during registration request", exception);
        }

        SdkUtils.closeQuietly(body);
        return responseContent;
    }

    /**
     * Used by fetchUrlContent; the other methods repeat the same two checks inline.
     */
    public static boolean isValidUrl(String url) {
        return url != null && URLUtil.isValidUrl(url);
    }
}
