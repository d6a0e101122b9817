// Stand-in for ExoPlayer 2.11's AdsLoader, with no decoding/playback.
package com.google.android.exoplayer2.source.ads;

import android.view.View;
import android.view.ViewGroup;

public interface AdsLoader {
    interface AdViewProvider {
        ViewGroup getAdViewGroup();

        View[] getAdOverlayViews();
    }
}
