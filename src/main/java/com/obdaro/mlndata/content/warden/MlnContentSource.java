/*
 * Fetches an app description over OkNetwork and parses it with the shared Gson. It runs the
 * categories through the CategoryConverter before emitting the result, so every consumer sees only
 * filtered categories.
 */
package com.obdaro.mlndata.content.warden;

import com.obdaro.android.tools.data.DataUtils;
import com.obdaro.mlndata.content.impl.Category;
import com.obdaro.mlndata.content.impl.Channel;
import com.obdaro.mlndata.network.OkNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import rx.Observable;

/**
 * Loads an app's JSON from the content server, whose base url is the system property
 * {@code mln.content.url} (ending in a slash).
 */
public class MlnContentSource {

    private static final String DEFAULT_BASE_URL = "https://content.mln.example/";

    private final OkNetwork network;
    private final CategoryConverter converter;

    public MlnContentSource(OkNetwork network, CategoryConverter converter) {
        this.network = network;
        this.converter = converter;
    }

    /**
     * The app's JSON, its categories already through the converter.
     */
    Observable<App> getApp(String appId, ContentWarden.AppType appType) {
        // For example, appId 17 with ANDROID gives the base followed by apps/17?platform=android.
        // The appId is inserted as given, and Locale.US keeps the platform lowercase on every
        // device locale.
        String url = System.getProperty("mln.content.url", DEFAULT_BASE_URL)
                + "apps/" + appId + "?platform=" + appType.name().toLowerCase(Locale.US);
        return network.get(url).map(body -> {
            // Only the categories are converted; settings and both channel lists stay as Gson
            // parsed them.
            App app = DataUtils.gson().fromJson(body, App.class);
            app.categories = converter.convert(app.categories);
            return app;
        });
    }

    /**
     * The app's JSON as Gson parses it; absent parts are empty.
     */
    static class App {
        Map<String, String> settings = new HashMap<>();
        List<Category> categories = new ArrayList<>();
        List<Channel> weatherChannels = new ArrayList<>();
        List<Channel> topicChannels = new ArrayList<>();
    }
}
