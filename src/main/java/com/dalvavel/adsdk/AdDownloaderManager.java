/*
 * Fetches everything an ad needs over one shared OkHttp client. downloadAdJson builds the
 * placement URL from the device, error_wait and optional size parameters and hands the body text
 * to a VAOkJsonStringComplete. downloadBitmap answers from BitmapCache, or else downloads, decodes
 * and caches the image. sendHit and sendClick pass each report URL to ConnectionManager. Network
 * results arrive on OkHttp's worker threads, so a caller that touches views must move back to the
 * main thread itself, as DalvavelSplashScreen does through TaskScheduler.
 */
package com.dalvavel.adsdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.util.Log;

import com.dalvavel.adsdk.push_sdk.core.ConnectionManager;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Talks to the ad server: the placement's ad json, banner bitmaps (cached in BitmapCache until
 * they expire), and the ad's hit and click reports.
 */
class AdDownloaderManager {

    private static final String AD_SERVER = "http://ads.adkit.example/placement/";

    private static OkHttpClient client;

    /**
     * Synchronized so that two first calls from different threads cannot build two clients; both
     * timeouts are 30 seconds.
     */
    private static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder().connectTimeout(30L, TimeUnit.SECONDS).readTimeout(30L, TimeUnit.SECONDS).build();
        }
        return client;
    }

    /**
     * Asks for the placement's ad with the ad size and the device id; the answer's body goes to
     * Success, a failed request or an error status to Failure.
     */
    static void downloadAdJson(Context context, AdPlacement placement, SetAdSize size, boolean debug, long groupId, int errorWaitSeconds, final VAOkJsonStringComplete callback) {
        // The URL is AD_SERVER, then the placement id, then .json, so placement abc asks for
        // AD_SERVER + abc.json with the device and error_wait query parameters appended.
        HttpUrl.Builder url = HttpUrl.get(AD_SERVER + placement.getPlacementId() + ".json").newBuilder()
                .addQueryParameter("device", DeviceIdentifier.getAdvertisingId(context))
                .addQueryParameter("error_wait", String.valueOf(errorWaitSeconds));
        if (size != null) {
            // The width comes from the size's portrait width and the height from its landscape
            // height.
            url.addQueryParameter("width", String.valueOf(size.getPortraitWidth()))
                    .addQueryParameter("height", String.valueOf(size.getLandscapeHeight()));
        }
        if (debug) Log.i("Dalvavel", "Download ad json " + url + " for group " + groupId);
        // enqueue returns at once, and both callback methods run later on an OkHttp worker thread
        // rather than on the caller's thread.
        getClient().newCall(new Request.Builder().url(url.build()).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.Failure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the body on every path, including the return for an
                // error status.
                try (ResponseBody body = response.body()) {
                    // Any status outside 2xx, such as 404, becomes a Failure that carries the
                    // code, so Success only ever sees the body of a successful answer.
                    if (!response.isSuccessful()) {
                        callback.Failure(new IOException("Ad server answered " + response.code()));
                        return;
                    }
                    callback.Success(body.string());
                } catch (IOException e) {
                    callback.Failure(e);
                }
            }
        });
    }

    /**
     * A fresh cached bitmap is answered at once; otherwise it is downloaded, decoded and cached
     * until the response's Expires date.
     */
    static void downloadBitmap(final Context context, final String url, final boolean debug, long requestId, final VAOkBitmapComplete callback) {
        // A cache hit calls Success synchronously on the caller's thread, while a download calls
        // it from an OkHttp thread, so a callback must work on either.
        Bitmap cached = BitmapCache.loadBitmap(context, url, debug);
        if (cached != null) {
            if (debug) Log.i("Dalvavel", "Bitmap from cache " + url);
            callback.Success(cached);
            return;
        }
        if (debug) Log.i("Dalvavel", "Download bitmap " + url + " for request " + requestId);
        getClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.Failure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Bitmap bitmap;
                try (ResponseBody body = response.body()) {
                    // A failed status and a body that BitmapFactory cannot decode both leave
                    // bitmap null; the body is closed before the cache write.
                    bitmap = response.isSuccessful() ? BitmapFactory.decodeStream(body.byteStream()) : null;
                }
                if (bitmap == null) {
                    callback.Failure(new IOException("No bitmap at " + url + ", code " + response.code()));
                    return;
                }
                // Only decoded bitmaps are saved, and when the response has no Expires header,
                // null is passed on to BitmapCache.
                BitmapCache.saveBitmap(context, url, response.header("Expires"), bitmap, debug);
                callback.Success(bitmap);
            }
        });
    }

    static void sendHit(Context context, AdConfig ad, boolean debug) {
        sendReports(ad.getHitUrls());
    }

    static void sendClick(AdConfig ad, boolean debug, String sourceTag) {
        sendReports(ad.getClickUrls());
    }

    /**
     * A null list sends nothing; otherwise each URL goes to ConnectionManager.sendHit in list
     * order, for hits and clicks alike.
     */
    private static void sendReports(List<String> urls) {
        if (urls != null) {
            for (String url : urls) {
                ConnectionManager.sendHit(url);
            }
        }
    }

    interface VAOkJsonStringComplete {
        void Success(@NonNull String result);

        void Failure(IOException throwable);
    }

    interface VAOkBitmapComplete {
        void Success(@NonNull Bitmap bitmap);

        void Failure(IOException throwable);
    }

    abstract static class VAOkBitmapCompleteView implements VAOkBitmapComplete {
        BitmapAdView view;

        VAOkBitmapCompleteView(BitmapAdView view) {
            this.view = view;
        }
    }

    abstract static class VAOkBitmapCompleteDisplay implements VAOkBitmapComplete {
        AdDisplay adDisplay;

        VAOkBitmapCompleteDisplay(AdDisplay adDisplay) {
            this.adDisplay = adDisplay;
        }
    }
}
