// Stand-in for ExoPlayer 2.11's DefaultTrackSelector, with no decoding/playback.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DefaultTrackSelector {
    private Parameters parameters = new Parameters(new HashMap<>(), new HashSet<>());
    private MappedTrackInfo currentMappedTrackInfo;

    /**
     * Ignores the factory argument, whereas ExoPlayer's selector uses it to create track
     * selections.
     */
    public DefaultTrackSelector(AdaptiveTrackSelection.Factory trackSelectionFactory) {
    }

    public MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }

    public void onSelectionActivated(MappedTrackInfo mappedTrackInfo) {
        currentMappedTrackInfo = mappedTrackInfo;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public ParametersBuilder buildUponParameters() {
        return new ParametersBuilder(parameters.overrides, parameters.disabledRenderers);
    }

    /**
     * Only replaces the stored parameters, whereas ExoPlayer's version also asks the player to
     * select tracks again when they change.
     */
    public void setParameters(ParametersBuilder builder) {
        parameters = new Parameters(builder.overrides, builder.disabledRenderers);
    }

    private static Map<Integer, Map<TrackGroupArray, SelectionOverride>> copy(
            Map<Integer, Map<TrackGroupArray, SelectionOverride>> overrides) {
        Map<Integer, Map<TrackGroupArray, SelectionOverride>> copy = new HashMap<>();
        for (Map.Entry<Integer, Map<TrackGroupArray, SelectionOverride>> entry : overrides.entrySet()) {
            copy.put(entry.getKey(), new HashMap<>(entry.getValue()));
        }
        return copy;
    }

    public static final class MappedTrackInfo {
        private final TrackGroupArray[] trackGroups;

        public MappedTrackInfo(TrackGroupArray[] trackGroups) {
            this.trackGroups = trackGroups;
        }

        public int getRendererCount() {
            return trackGroups.length;
        }

        public TrackGroupArray getTrackGroups(int rendererIndex) {
            return trackGroups[rendererIndex];
        }
    }

    public static final class Parameters {
        private final Map<Integer, Map<TrackGroupArray, SelectionOverride>> overrides;
        private final Set<Integer> disabledRenderers;

        Parameters(Map<Integer, Map<TrackGroupArray, SelectionOverride>> overrides, Set<Integer> disabledRenderers) {
            this.overrides = copy(overrides);
            this.disabledRenderers = new HashSet<>(disabledRenderers);
        }

        public SelectionOverride getSelectionOverride(int rendererIndex, TrackGroupArray groups) {
            Map<TrackGroupArray, SelectionOverride> rendererOverrides = overrides.get(rendererIndex);
            return rendererOverrides == null ? null : rendererOverrides.get(groups);
        }

        public boolean getRendererDisabled(int rendererIndex) {
            return disabledRenderers.contains(rendererIndex);
        }
    }

    public static final class ParametersBuilder {
        private final Map<Integer, Map<TrackGroupArray, SelectionOverride>> overrides;
        private final Set<Integer> disabledRenderers;

        ParametersBuilder(Map<Integer, Map<TrackGroupArray, SelectionOverride>> overrides, Set<Integer> disabledRenderers) {
            this.overrides = copy(overrides);
            this.disabledRenderers = new HashSet<>(disabledRenderers);
        }

        /**
         * This and the other builder setters return nothing, whereas ExoPlayer's return the
         * builder for chaining.
         */
        public void clearSelectionOverrides(int rendererIndex) {
            overrides.remove(rendererIndex);
        }

        public void setRendererDisabled(int rendererIndex, boolean disabled) {
            if (disabled) {
                disabledRenderers.add(rendererIndex);
            } else {
                disabledRenderers.remove(rendererIndex);
            }
        }

        public void setSelectionOverride(int rendererIndex, TrackGroupArray groups, SelectionOverride override) {
            overrides.computeIfAbsent(rendererIndex, index -> new HashMap<>()).put(groups, override);
        }
    }

    public static final class SelectionOverride {
        public final int groupIndex;
        public final int[] tracks;

        /**
         * Keeps the caller's array as given, whereas ExoPlayer copies and sorts the track indices.
         */
        public SelectionOverride(int groupIndex, int... tracks) {
            this.groupIndex = groupIndex;
            this.tracks = tracks;
        }
    }
}
