// Stand-in for ExoPlayer 2.11's ExoPlayer, with no decoding/playback.
package com.google.android.exoplayer2;

public interface ExoPlayer {
    int getRendererType(int index);
}
