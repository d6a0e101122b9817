/*
 * OkHttp interceptor that stamps every request with one User-Agent, built once from version, OS
 * release and app id.
 */
package com.obdaro.mlndata.network.util;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Sets the app's User-Agent header on every request.
 */
public class OkUserAgent implements Interceptor {

    private final String userAgent;

    public OkUserAgent(String osRelease, String appId, String version) {
        this.userAgent = String.format("MobileLocalNews/%s (Android %s; AppId %s)", version, osRelease, appId);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header() replaces any User-Agent already on the request rather than adding a second one.
        return chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build());
    }
}
