/*
 * Holds the master push switch and the topic and weather subscription managers, all over one
 * SharedPreferences file. The two managers use distinct key prefixes, so a topic channel and a
 * weather channel with the same id keep separate flags.
 */
package com.obdaro.android.mln.push;

import android.content.SharedPreferences;

import com.obdaro.mlndata.content.impl.Channel;

import java.util.List;

public class PushManager {

    /** The settings push switch's own key. */
    public static final String PREF_PUSH_ENABLED = "ns_news_alerts";
    public static final String PREF_TOPIC_PREFIX = "PushManager.TOPIC.";
    public static final String PREF_WEATHER_PREFIX = "PushManager.WEATHER.";

    private final SharedPreferences prefs;
    private final ChannelSubscriptionManager topicManager;
    private final ChannelSubscriptionManager weatherManager;

    public PushManager(SharedPreferences prefs, List<Channel> topicChannels, List<Channel> weatherChannels) {
        this.prefs = prefs;
        // Both managers are built once here, so every caller shares these instances and their
        // prefixes.
        this.topicManager = new ChannelSubscriptionManager(prefs, PREF_TOPIC_PREFIX, topicChannels);
        this.weatherManager = new ChannelSubscriptionManager(prefs, PREF_WEATHER_PREFIX, weatherChannels);
    }

    public boolean isPushEnabled() {
        // Push counts as on until the switch is first written.
        return prefs.getBoolean(PREF_PUSH_ENABLED, true);
    }

    public void setPushEnabled(boolean enabled) {
        prefs.edit().putBoolean(PREF_PUSH_ENABLED, enabled).apply();
    }

    public ChannelSubscriptionManager getTopicManager() {
        return topicManager;
    }

    public ChannelSubscriptionManager getWeatherManager() {
        return weatherManager;
    }
}
