/*
 * Holds the latest publish-side statistics as plain mutable state: two TrackStats objects created
 * once and marked in the constructor, plus bit rates, byte counters and a local audio level that
 * callers set. Nothing here computes a value, so whatever updates the stats writes through the
 * setters and through the returned TrackStats objects.
 */
package net.renraren.android.core.model;

/**
 * Statistics of the published stream: one TrackStats for audio and one for video, the send bit
 * rates in bit/s and the byte counters the rates are measured from.
 */
public class PublishStats {

    /**
     * Final and never replaced, so each getter call returns the same instance and changes made
     * through it show in this object.
     */
    private final TrackStats audioTrackStats = new TrackStats();
    private final TrackStats videoTrackStats = new TrackStats();
    private long audioBitrate;
    private long videoBitrate;
    private long lastKnownAudioBytesSent;
    private long lastKnownVideoBytesSent;
    /**
     * Unlike the other numeric fields this is a double; it reads 0.0 until set.
     */
    private double localAudioLevel;

    public PublishStats() {
        audioTrackStats.setAudioTrackStats(true);
        videoTrackStats.setVideoTrackStats(true);
    }

    public TrackStats getAudioTrackStats() {
        return audioTrackStats;
    }

    public TrackStats getVideoTrackStats() {
        return videoTrackStats;
    }

    public long getAudioBitrate() {
        return audioBitrate;
    }

    public void setAudioBitrate(long audioBitrate) {
        this.audioBitrate = audioBitrate;
    }

    public long getVideoBitrate() {
        return videoBitrate;
    }

    public void setVideoBitrate(long videoBitrate) {
        this.videoBitrate = videoBitrate;
    }

    public long getLastKnownAudioBytesSent() {
        return lastKnownAudioBytesSent;
    }

    public void setLastKnownAudioBytesSent(long lastKnownAudioBytesSent) {
        this.lastKnownAudioBytesSent = lastKnownAudioBytesSent;
    }

    public long getLastKnownVideoBytesSent() {
        return lastKnownVideoBytesSent;
    }

    public void setLastKnownVideoBytesSent(long lastKnownVideoBytesSent) {
        this.lastKnownVideoBytesSent = lastKnownVideoBytesSent;
    }

    public double getLocalAudioLevel() {
        return localAudioLevel;
    }

    public void setLocalAudioLevel(double localAudioLevel) {
        this.localAudioLevel = localAudioLevel;
    }
}
