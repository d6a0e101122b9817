// Stand-in for ExoPlayer 2.11's ExoPlayerFactory, with no decoding/playback.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public final class ExoPlayerFactory {
    public static SimpleExoPlayer newSimpleInstance(Context context, DefaultRenderersFactory renderersFactory,
            DefaultTrackSelector trackSelector, DefaultLoadControl loadControl, Object drmSessionManager,
            DefaultBandwidthMeter bandwidthMeter) {
        // Only the renderer types and the track selector are kept; ExoPlayer also uses the other
        // arguments.
        return new SimpleExoPlayer(renderersFactory.getRendererTypes(), trackSelector);
    }
}
