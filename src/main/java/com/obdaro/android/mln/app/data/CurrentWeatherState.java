package com.obdaro.android.mln.app.data;

import android.location.Location;

import com.obdaro.android.mln.BuildConfig;
import com.obdaro.android.mln.application.MobileLocalNews;
import com.obdaro.mlndata.content.impl.Channel;
import com.google.common.base.Optional;

import java.util.List;

public class CurrentWeatherState {

    private final List<Channel> weatherChannels;

    public CurrentWeatherState(List<Channel> weatherChannels) {
        this.weatherChannels = weatherChannels;
    }

    public Channel getDefaultChannel() {
        return nearest(BuildConfig.DEFAULT_LATITUDE, BuildConfig.DEFAULT_LONGITUDE).or(new Channel(BuildConfig.APP_ID,
                BuildConfig.APP_NAME, false, BuildConfig.DEFAULT_LATITUDE, BuildConfig.DEFAULT_LONGITUDE));
    }

    public Optional<Channel> getResolvedLocationChannel() {
        Location location = MobileLocalNews.getDetectedLocation();
        return location == null ? Optional.<Channel>absent() : nearest(location.getLatitude(), location.getLongitude());
    }

    public Optional<String> getUserActivatedChannelId() {
        return Optional.absent();
    }

    private Optional<Channel> nearest(double latitude, double longitude) {
        Channel nearest = null;
        float nearestDistance = Float.MAX_VALUE;
        float[] distance = new float[1];
        for (Channel channel : weatherChannels) {
            Location.distanceBetween(latitude, longitude, channel.getLatitude(), channel.getLongitude(), distance);
            if (distance[0] < nearestDistance) {
                nearest = channel;
                nearestDistance = distance[0];
            }
        }
        return Optional.fromNullable(nearest);
    }
}
