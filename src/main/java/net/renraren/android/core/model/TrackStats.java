/*
 * Holds one track's WebRTC statistics as plain fields. A producer fills it through the setters,
 * and readers take counters and totals back through the getters; no logic links one field to
 * another. The two boolean flags say whether the values describe a video or an audio track, and
 * nothing here stops both from being set. Counters are cumulative as reported, so rates come from
 * the difference between two snapshots and averages come from dividing a total by its count.
 */
package net.renraren.android.core.model;

import java.math.BigInteger;

/**
 * Statistics of one audio or video track, sent or received. The 64-bit counters that WebRTC
 * reports as BigInteger start at zero, so readers never meet null.
 */
public class TrackStats {

    /**
     * Names the track these numbers belong to; it stays null until setTrackId is called.
     */
    private String trackId;
    private boolean videoTrackStats;
    private boolean audioTrackStats;
    /**
     * Sampling time of this snapshot, and the denominator for rates between two snapshots: if
     * bytesReceived rises by 50000 while timeMs rises by 1000, the rate is 50000 * 8 bits per
     * second, which is 400 kbit/s.
     */
    private long timeMs;
    private long packetsSent;
    /**
     * The zero default holds only until a setter runs, because each BigInteger setter stores its
     * argument as given, including null.
     */
    private BigInteger bytesSent = BigInteger.ZERO;
    private long packetsReceived;
    private BigInteger bytesReceived = BigInteger.ZERO;
    /**
     * Kept signed because RTCP's cumulative loss count can drop below zero when duplicate packets
     * arrive.
     */
    private long packetsLost;
    private double jitter;
    private double roundTripTime;
    private double targetBitrate;
    /**
     * Running sum over sent packets, so the mean delay is the total divided by packetsSent: 2.0
     * over 400 packets gives 0.005 per packet.
     */
    private double totalPacketSendDelay;
    private long firCount;
    private long pliCount;
    private long nackCount;
    private long framesEncoded;
    private long framesSent;
    private long framesDecoded;
    private long framesReceived;
    private long framesDropped;
    private long freezeCount;
    /**
     * Divided by freezeCount it gives the mean freeze length: 1.5 over 3 freezes is 0.5. The pause
     * pair below works the same way.
     */
    private double totalFreezesDuration;
    private long pauseCount;
    private double totalPausesDuration;
    /**
     * Sum of quantizer values over frames, so the average is qpSum divided by the matching frame
     * count: 300 over 10 frames gives 30.
     */
    private long qpSum;
    private String decoderImplementation;
    /**
     * With the squared total it gives the spread of frame spacing. For delays 0.03, 0.03 and 0.06,
     * the total is 0.12 (mean 0.04) and the squared total is 0.0054 (mean square 0.0018), so the
     * variance is 0.0018 - 0.0016 = 0.0002.
     */
    private double totalInterFrameDelay;
    private double totalSquaredInterFrameDelay;
    private BigInteger concealmentEvents = BigInteger.ZERO;
    private long concealedSamples;
    /**
     * A subset of concealedSamples: the concealed samples that were silent.
     */
    private long silentConcealedSamples;
    /**
     * Samples that the receive jitter buffer added to slow playout down;
     * removedSamplesForAcceleration counts the samples it dropped to speed playout up.
     */
    private long insertedSamplesForDeceleration;
    private long removedSamplesForAcceleration;
    /**
     * WebRTC reports the audio level on a 0 to 1 scale, and this field keeps the number as given.
     */
    private double audioLevel;

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public void setVideoTrackStats(boolean videoTrackStats) {
        this.videoTrackStats = videoTrackStats;
    }

    public void setAudioTrackStats(boolean audioTrackStats) {
        this.audioTrackStats = audioTrackStats;
    }

    public void setTimeMs(long timeMs) {
        this.timeMs = timeMs;
    }

    public long getPacketsSent() {
        return packetsSent;
    }

    public void setPacketsSent(long packetsSent) {
        this.packetsSent = packetsSent;
    }

    public void setBytesSent(BigInteger bytesSent) {
        this.bytesSent = bytesSent;
    }

    public long getPacketsReceived() {
        return packetsReceived;
    }

    public void setPacketsReceived(long packetsReceived) {
        this.packetsReceived = packetsReceived;
    }

    public BigInteger getBytesReceived() {
        return bytesReceived;
    }

    public void setBytesReceived(BigInteger bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    public long getPacketsLost() {
        return packetsLost;
    }

    public void setPacketsLost(long packetsLost) {
        this.packetsLost = packetsLost;
    }

    public double getJitter() {
        return jitter;
    }

    public void setJitter(double jitter) {
        this.jitter = jitter;
    }

    public double getRoundTripTime() {
        return roundTripTime;
    }

    public void setRoundTripTime(double roundTripTime) {
        this.roundTripTime = roundTripTime;
    }

    public void setTargetBitrate(double targetBitrate) {
        this.targetBitrate = targetBitrate;
    }

    public void setTotalPacketSendDelay(double totalPacketSendDelay) {
        this.totalPacketSendDelay = totalPacketSendDelay;
    }

    public void setFirCount(long firCount) {
        this.firCount = firCount;
    }

    public void setPliCount(long pliCount) {
        this.pliCount = pliCount;
    }

    public void setNackCount(long nackCount) {
        this.nackCount = nackCount;
    }

    public void setFramesEncoded(long framesEncoded) {
        this.framesEncoded = framesEncoded;
    }

    public void setFramesSent(long framesSent) {
        this.framesSent = framesSent;
    }

    public long getFramesDecoded() {
        return framesDecoded;
    }

    public void setFramesDecoded(long framesDecoded) {
        this.framesDecoded = framesDecoded;
    }

    public long getFramesReceived() {
        return framesReceived;
    }

    public void setFramesReceived(long framesReceived) {
        this.framesReceived = framesReceived;
    }

    public long getFramesDropped() {
        return framesDropped;
    }

    public void setFramesDropped(long framesDropped) {
        this.framesDropped = framesDropped;
    }

    public long getFreezeCount() {
        return freezeCount;
    }

    public void setFreezeCount(long freezeCount) {
        this.freezeCount = freezeCount;
    }

    public double getTotalFreezesDuration() {
        return totalFreezesDuration;
    }

    public void setTotalFreezesDuration(double totalFreezesDuration) {
        this.totalFreezesDuration = totalFreezesDuration;
    }

    public long getPauseCount() {
        return pauseCount;
    }

    public void setPauseCount(long pauseCount) {
        this.pauseCount = pauseCount;
    }

    public double getTotalPausesDuration() {
        return totalPausesDuration;
    }

    public void setTotalPausesDuration(double totalPausesDuration) {
        this.totalPausesDuration = totalPausesDuration;
    }

    public void setQpSum(long qpSum) {
        this.qpSum = qpSum;
    }

    public String getDecoderImplementation() {
        return decoderImplementation;
    }

    public void setDecoderImplementation(String decoderImplementation) {
        this.decoderImplementation = decoderImplementation;
    }

    public void setTotalInterFrameDelay(double totalInterFrameDelay) {
        this.totalInterFrameDelay = totalInterFrameDelay;
    }

    public void setTotalSquaredInterFrameDelay(double totalSquaredInterFrameDelay) {
        this.totalSquaredInterFrameDelay = totalSquaredInterFrameDelay;
    }

    public BigInteger getConcealmentEvents() {
        return concealmentEvents;
    }

    public void setConcealmentEvents(BigInteger concealmentEvents) {
        this.concealmentEvents = concealmentEvents;
    }

    public long getConcealedSamples() {
        return concealedSamples;
    }

    public void setConcealedSamples(long concealedSamples) {
        this.concealedSamples = concealedSamples;
    }

    public long getSilentConcealedSamples() {
        return silentConcealedSamples;
    }

    public void setSilentConcealedSamples(long silentConcealedSamples) {
        this.silentConcealedSamples = silentConcealedSamples;
    }

    public void setInsertedSamplesForDeceleration(long insertedSamplesForDeceleration) {
        this.insertedSamplesForDeceleration = insertedSamplesForDeceleration;
    }

    public void setRemovedSamplesForAcceleration(long removedSamplesForAcceleration) {
        this.removedSamplesForAcceleration = removedSamplesForAcceleration;
    }

    public double getAudioLevel() {
        return audioLevel;
    }

    public void setAudioLevel(double audioLevel) {
        this.audioLevel = audioLevel;
    }
}
