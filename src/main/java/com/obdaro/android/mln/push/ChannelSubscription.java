/*
 * Pairs a channel with whether the user is subscribed to its pushes. The package-private
 * constructor leaves creation to this package, where ChannelSubscriptionManager builds them.
 */
package com.obdaro.android.mln.push;

import com.obdaro.mlndata.content.impl.Channel;

public class ChannelSubscription {

    private final Channel channel;
    private final boolean subscribed;

    ChannelSubscription(Channel channel, boolean subscribed) {
        this.channel = channel;
        this.subscribed = subscribed;
    }

    public Channel getChannel() {
        return channel;
    }

    public boolean isSubscribed() {
        return subscribed;
    }
}
