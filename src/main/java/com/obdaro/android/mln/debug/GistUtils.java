/*
 * Uploads text as a secret gist. postGist builds a deferred call that runs only on subscription.
 * The call serializes the request with the shared Gson, POSTs it on the io scheduler and delivers
 * the returned page address on the main thread. Every failure reaches the subscriber as onError,
 * whether it comes from building the body, from HTTP or from parsing the reply.
 */
package com.obdaro.android.mln.debug;

import com.obdaro.android.tools.data.DataUtils;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public final class GistUtils {

    private static final String GISTS_URL = "https://api.github.com/gists";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private GistUtils() {
    }

    /**
     * Posts a secret one-file gist off the main thread and emits its html_url on the main thread.
     */
    public static Observable<String> postGist(final String description, final String fileName, final String content) {
        return Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws IOException {
                // ImmutableMap.of throws on null keys or values, so a null description, fileName
                // or content fails the call with onError before any request is sent.
                String body = DataUtils.gson().toJson(ImmutableMap.of(
                        "description", description,
                        "public", false,
                        "files", ImmutableMap.of(fileName, ImmutableMap.of("content", content))));
                Request request = new Request.Builder()
                        .url(GISTS_URL)
                        .post(RequestBody.create(JSON, body))
                        .build();
                // A new client is built for each call. Try-with-resources closes the response
                // whether the body was read or an exception was thrown.
                try (Response response = new OkHttpClient().newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("Gist post failed with HTTP " + response.code());
                    }
                    return DataUtils.gson().fromJson(response.body().string(), JsonObject.class)
                            .get("html_url").getAsString();
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
