/*
 * Wraps one loaded app description and serves its already filtered categories, its settings and
 * its push channels. Instances come only from createForApp, which maps each app the source emits
 * to a new warden.
 */
package com.obdaro.mlndata.content.warden;

import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.SettingRetriever;
import com.obdaro.mlndata.content.impl.Category;
import com.obdaro.mlndata.content.impl.Channel;
import com.google.common.base.Optional;

import java.util.List;

import rx.Observable;

/**
 * One app's content and settings, as loaded from the content server.
 */
public class ContentWarden implements ContentRetriever, SettingRetriever {

    public enum AppType { ANDROID }

    private final MlnContentSource.App app;

    private ContentWarden(MlnContentSource.App app) {
        this.app = app;
    }

    /**
     * Emits the warden for {@code appId}, or the load's error.
     */
    public static Observable<ContentWarden> createForApp(MlnContentSource source, String appId, AppType appType) {
        // Errors from the source pass through unchanged as onError.
        return source.getApp(appId, appType).map(ContentWarden::new);
    }

    @Override
    public List<Category> getCategories() {
        // Returns the live list from the app, not a copy.
        return app.categories;
    }

    @Override
    public Optional<String> getSettingForKey(String key) {
        // A key missing from the JSON, or mapped to null, gives absent.
        return Optional.fromNullable(app.settings.get(key));
    }

    public List<Channel> getWeatherChannels() {
        return app.weatherChannels;
    }

    public List<Channel> getTopicChannels() {
        return app.topicChannels;
    }
}
