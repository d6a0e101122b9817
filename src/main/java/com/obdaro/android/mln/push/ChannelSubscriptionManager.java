/*
 * Reads and writes per-channel push subscription flags in SharedPreferences. There is one instance
 * per key prefix, and PushManager builds both of them over the same prefs.
 */
package com.obdaro.android.mln.push;

import android.content.SharedPreferences;

import com.obdaro.mlndata.content.impl.Channel;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * The subscriptions to one kind of channel, each kept as a boolean under keyPrefix + channel id.
 */
public class ChannelSubscriptionManager {

    private final SharedPreferences prefs;
    private final String keyPrefix;
    private final List<Channel> channels;

    ChannelSubscriptionManager(SharedPreferences prefs, String keyPrefix, List<Channel> channels) {
        this.prefs = prefs;
        this.keyPrefix = keyPrefix;
        this.channels = channels;
    }

    public List<ChannelSubscription> getAllSubscriptions() {
        List<ChannelSubscription> subscriptions = new ArrayList<>();
        // Channels with push disabled are left out, and a channel that was never set reads as
        // unsubscribed. For example, prefix PushManager.TOPIC. and id 42 read the key
        // PushManager.TOPIC.42.
        for (Channel channel : channels) {
            if (channel.isPushEnabled()) {
                subscriptions.add(new ChannelSubscription(channel, prefs.getBoolean(keyPrefix + channel.getId(), false)));
            }
        }
        return subscriptions;
    }

    public void setSubscribed(String channelId, boolean subscribed) {
        Timber.i("Setting subscription of %s%s to %s", keyPrefix, channelId, subscribed);
        // apply updates the in-memory prefs at once and writes to disk later, so a following
        // getAllSubscriptions already sees the change. The id is not checked against channels.
        prefs.edit().putBoolean(keyPrefix + channelId, subscribed).apply();
    }
}
