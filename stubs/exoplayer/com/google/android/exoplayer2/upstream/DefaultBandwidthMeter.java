// Stand-in for ExoPlayer 2.11's DefaultBandwidthMeter, with no decoding/playback.
package com.google.android.exoplayer2.upstream;

/**
 * Measures no bandwidth.
 */
public final class DefaultBandwidthMeter {
}
