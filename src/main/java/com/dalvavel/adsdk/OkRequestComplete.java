/*
 * Adapts OkHttp's two callbacks to Success and Failure. Success gets every response whatever its
 * status, so checking the code and closing the body are left to the subclass.
 */
package com.dalvavel.adsdk;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

/**
 * An OkHttp callback that hands the outcome of a request to Success or Failure.
 */
public abstract class OkRequestComplete implements Callback {

    public abstract void Failure(Request request, Response response, IOException e);

    public abstract void Success(Response response);

    @Override
    public void onFailure(Call call, IOException e) {
        // A transport failure has no response, so null is passed.
        Failure(call.request(), null, e);
    }

    @Override
    public void onResponse(Call call, Response response) {
        Success(response);
    }
}
