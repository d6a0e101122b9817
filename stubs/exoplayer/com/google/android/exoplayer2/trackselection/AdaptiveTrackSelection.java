// Stand-in for ExoPlayer 2.11's AdaptiveTrackSelection, with no decoding/playback.
package com.google.android.exoplayer2.trackselection;

/**
 * Performs no adaptation.
 */
public final class AdaptiveTrackSelection {
    public static final class Factory {
    }
}
