// Stand-in for ExoPlayer 2.11's AdsMediaSource, with no decoding/playback.
package com.google.android.exoplayer2.source.ads;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;

public final class AdsMediaSource extends MediaSource {
    private final MediaSource contentMediaSource;
    private final MediaSourceFactory adMediaSourceFactory;
    private final AdsLoader adsLoader;
    private final AdsLoader.AdViewProvider adViewProvider;

    /**
     * Only stores its parts for tests to read, while ExoPlayer's AdsMediaSource uses the loader to
     * put ads into the content.
     */
    public AdsMediaSource(MediaSource contentMediaSource, MediaSourceFactory adMediaSourceFactory,
            AdsLoader adsLoader, AdsLoader.AdViewProvider adViewProvider) {
        this.contentMediaSource = contentMediaSource;
        this.adMediaSourceFactory = adMediaSourceFactory;
        this.adsLoader = adsLoader;
        this.adViewProvider = adViewProvider;
    }

    public MediaSource getContentMediaSource() { return contentMediaSource; }
    public AdsLoader getAdsLoader() { return adsLoader; }
    public AdsLoader.AdViewProvider getAdViewProvider() { return adViewProvider; }

    public interface MediaSourceFactory {
        MediaSource createMediaSource(Uri uri);

        int[] getSupportedTypes();
    }
}
