// Stand-in for ExoPlayer 2.11's SsMediaSource, with no decoding/playback.
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Only stores the URI and both factories; ExoPlayer's version fetches the manifest and loads
 * chunks through them.
 */
public final class SsMediaSource extends MediaSource {
    private final Uri uri;
    private final DefaultSsChunkSource.Factory chunkSourceFactory;
    private final DataSource.Factory manifestDataSourceFactory;

    SsMediaSource(Uri uri, DefaultSsChunkSource.Factory chunkSourceFactory,
            DataSource.Factory manifestDataSourceFactory) {
        this.uri = uri;
        this.chunkSourceFactory = chunkSourceFactory;
        this.manifestDataSourceFactory = manifestDataSourceFactory;
    }

    public static final class Factory {
        private final DefaultSsChunkSource.Factory chunkSourceFactory;
        private final DataSource.Factory manifestDataSourceFactory;

        public Factory(DefaultSsChunkSource.Factory chunkSourceFactory, DataSource.Factory manifestDataSourceFactory) {
            this.chunkSourceFactory = chunkSourceFactory;
            this.manifestDataSourceFactory = manifestDataSourceFactory;
        }

        public SsMediaSource createMediaSource(Uri uri) {
            return new SsMediaSource(uri, chunkSourceFactory, manifestDataSourceFactory);
        }
    }
}
