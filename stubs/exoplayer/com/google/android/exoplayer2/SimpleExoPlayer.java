// Stand-in for ExoPlayer 2.11's SimpleExoPlayer, with no decoding/playback.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public class SimpleExoPlayer implements ExoPlayer {
    private final int[] rendererTypes;
    private final DefaultTrackSelector trackSelector;

    SimpleExoPlayer(int[] rendererTypes, DefaultTrackSelector trackSelector) {
        this.rendererTypes = rendererTypes;
        this.trackSelector = trackSelector;
    }

    @Override
    public int getRendererType(int index) {
        return rendererTypes[index];
    }

    /**
     * Passes the source's preset track groups to the selector at once, while ExoPlayer prepares by
     * loading media asynchronously.
     */
    public void prepare(MediaSource mediaSource) {
        TrackGroupArray[] trackGroups = new TrackGroupArray[rendererTypes.length];
        for (int i = 0; i < rendererTypes.length; i++) {
            trackGroups[i] = mediaSource.getTrackGroups(rendererTypes[i]);
        }
        trackSelector.onSelectionActivated(new DefaultTrackSelector.MappedTrackInfo(trackGroups));
    }
}
