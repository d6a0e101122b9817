// Stand-in for ExoPlayer 2.11's IMA extension ImaAdsLoader: it loads no ads, with no decoding/playback.
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import android.net.Uri;

import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.android.exoplayer2.source.ads.AdsLoader;

public final class ImaAdsLoader implements AdsLoader {
    private final Uri adTagUri;
    private final AdEvent.AdEventListener adEventListener;
    private boolean released;

    ImaAdsLoader(Uri adTagUri, AdEvent.AdEventListener adEventListener) {
        this.adTagUri = adTagUri;
        this.adEventListener = adEventListener;
    }

    public Uri getAdTagUri() { return adTagUri; }
    public AdEvent.AdEventListener getAdEventListener() { return adEventListener; }
    public boolean isReleased() { return released; }

    /**
     * Only records the release; the real loader releases its IMA resources.
     */
    public void release() {
        released = true;
    }

    public static final class Builder {
        private AdEvent.AdEventListener adEventListener;

        public Builder(Context context) {
        }

        public void setAdEventListener(AdEvent.AdEventListener adEventListener) {
            this.adEventListener = adEventListener;
        }

        public ImaAdsLoader buildForAdTag(Uri adTagUri) {
            return new ImaAdsLoader(adTagUri, adEventListener);
        }
    }
}
