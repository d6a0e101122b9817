// Stand-in for ExoPlayer 2.11's DefaultHttpDataSource, with no decoding/playback.
package com.google.android.exoplayer2.upstream;

/**
 * Performs no HTTP requests.
 */
public final class DefaultHttpDataSource {
    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8000;
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8000;
}
