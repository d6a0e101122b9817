// Stand-in for ExoPlayer 2.11's MediaSource, with no decoding/playback.
package com.google.android.exoplayer2.source;

import java.util.HashMap;
import java.util.Map;

public abstract class MediaSource {
    private final Map<Integer, TrackGroupArray> trackGroups = new HashMap<>();

    /**
     * A test hook not in ExoPlayer, where track groups come from loaded media.
     */
    public void setTrackGroups(int trackType, TrackGroupArray groups) {
        trackGroups.put(trackType, groups);
    }

    public TrackGroupArray getTrackGroups(int trackType) {
        return trackGroups.getOrDefault(trackType, TrackGroupArray.EMPTY);
    }
}
