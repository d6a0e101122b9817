// Stand-in for ExoPlayer 2.11's DefaultLoadControl, with no decoding/playback.
package com.google.android.exoplayer2;

/**
 * This stub holds no buffering policy, while ExoPlayer's DefaultLoadControl decides when the
 * player buffers.
 */
public class DefaultLoadControl {
}
