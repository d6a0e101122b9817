/*
 * Implements OkNetwork over a shared OkHttpClient, turning each GET into an Observable that emits
 * the body text.
 */
package com.obdaro.mlndata.network;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rx.Observable;

/**
 * Runs each GET synchronously on the subscribing thread.
 */
public class OkHttpNetworkClient implements OkNetwork {

    private final OkHttpClient client;

    public OkHttpNetworkClient(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public Observable<String> get(final String url) {
        // fromCallable defers the request until subscription, and each subscription sends the
        // request again.
        return Observable.fromCallable(() -> {
            Request request = new Request.Builder().url(url).get().build();
            try (Response response = client.newCall(request).execute()) {
                // Non-2xx codes become an IOException delivered as onError. The body is read fully
                // before try-with-resources closes the response.
                if (!response.isSuccessful()) {
                    throw new IOException("GET " + url + " failed with HTTP " + response.code());
                }
                return response.body().string();
            }
        });
    }
}
