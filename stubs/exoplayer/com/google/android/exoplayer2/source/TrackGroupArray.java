// Stand-in for ExoPlayer 2.11's TrackGroupArray, with no decoding/playback.
package com.google.android.exoplayer2.source;

public final class TrackGroupArray {
    public static final TrackGroupArray EMPTY = new TrackGroupArray(0);

    public final int length;

    /**
     * Takes a bare count, while ExoPlayer's constructor takes the TrackGroup objects.
     */
    public TrackGroupArray(int length) {
        this.length = length;
    }

    public boolean isEmpty() {
        return length == 0;
    }
}
