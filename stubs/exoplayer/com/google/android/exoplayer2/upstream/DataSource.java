// Stand-in for ExoPlayer 2.11's DataSource, with no decoding/playback.
package com.google.android.exoplayer2.upstream;

/**
 * Declares no methods.
 */
public interface DataSource {
    interface Factory {
    }
}
