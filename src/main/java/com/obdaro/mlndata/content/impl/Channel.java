/*
 * Immutable channel record with an id, a name, a push flag and coordinates.
 * ChannelSubscriptionManager lists only channels whose push flag is set and stores their
 * subscriptions by id.
 */
package com.obdaro.mlndata.content.impl;

import com.google.common.base.MoreObjects;

/**
 * A weather or topic channel that pushes can be subscribed to (parsed by Gson).
 */
public class Channel {

    /**
     * No equals or hashCode is defined, so channels compare by identity.
     */
    private final String id;
    private final String name;
    private final boolean pushEnabled;
    private final double latitude;
    private final double longitude;

    public Channel(String id, String name, boolean pushEnabled, double latitude, double longitude) {
        this.id = id;
        this.name = name;
        this.pushEnabled = pushEnabled;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isPushEnabled() {
        return pushEnabled;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Prints every field for logs, for example Channel{id=42, name=City, pushEnabled=true,
     * latitude=1.5, longitude=2.5}.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("name", name)
                .add("pushEnabled", pushEnabled)
                .add("latitude", latitude)
                .add("longitude", longitude)
                .toString();
    }
}
