/*
 * Two separate HashMaps hold TrackStats per key for video and audio; the getters return the live
 * maps, so callers add, replace and remove entries directly.
 */
package net.renraren.android.core.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Statistics of the subscribed tracks, keyed by track identifier.
 */
public class SubscribeStats {

    private final Map<String, TrackStats> videoTrackStatsMap = new HashMap<>();
    private final Map<String, TrackStats> audioTrackStatsMap = new HashMap<>();

    public Map<String, TrackStats> getVideoTrackStatsMap() {
        return videoTrackStatsMap;
    }

    public Map<String, TrackStats> getAudioTrackStatsMap() {
        return audioTrackStatsMap;
    }
}
