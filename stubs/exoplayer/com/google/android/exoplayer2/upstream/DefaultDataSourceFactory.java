// Stand-in for ExoPlayer 2.11's DefaultDataSourceFactory, with no decoding/playback.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

/**
 * Ignores the context and creates no data sources, unlike ExoPlayer.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final DefaultBandwidthMeter bandwidthMeter;
    private final DataSource.Factory baseDataSourceFactory;

    public DefaultDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter,
            DataSource.Factory baseDataSourceFactory) {
        this.bandwidthMeter = bandwidthMeter;
        this.baseDataSourceFactory = baseDataSourceFactory;
    }
}
