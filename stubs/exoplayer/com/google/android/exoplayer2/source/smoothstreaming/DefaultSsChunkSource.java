// Stand-in for ExoPlayer 2.11's DefaultSsChunkSource, with no decoding/playback.
package com.google.android.exoplayer2.source.smoothstreaming;

import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Factory creates no chunk sources, unlike ExoPlayer's.
 */
public final class DefaultSsChunkSource {
    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }
    }
}
