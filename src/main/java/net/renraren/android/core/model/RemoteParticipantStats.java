/*
 * A mutable record of receive-side statistics for one remote participant, filled in field by field
 * by callers and printed by toString. Counts of bytes, frames and samples are long; rates, packet
 * loss and rtt are int; durations, jitter and audio level are double. All of them start at zero.
 */
package net.renraren.android.core.model;

/**
 * RemoteParticipantStats class for storing remote participant statistics.
 */
public class RemoteParticipantStats {
    public String participantId;
    public long rxBytes;
    public long rxAudioBytes;
    public long rxVideoBytes;
    public int rxKBitRate;
    public int rxAudioKBitRate;
    public int rxVideoKBitRate;
    public int packetLossRate;
    public int rtt;
    public double jitter;
    public long framesReceived;
    public long framesDropped;
    public long framesDecoded;
    public long freezeCount;
    public double totalFreezesDuration;
    public long pauseCount;
    public double totalPausesDuration;
    public String decoderImplementation;
    public long concealmentEvents;
    public long concealedSamples;
    public long silentConcealedSamples;
    public double audioLevel;

    /**
     * Leaves participantId null, and toString then prints it as 'null' in single quotes.
     */
    public RemoteParticipantStats() {}

    /**
     * Sets only participantId. Every statistic still starts at zero, and decoderImplementation
     * starts as null.
     */
    public RemoteParticipantStats(String participantId) {
        this.participantId = participantId;
    }

    @Override
    public String toString() {
        // The printed label is ParticipantStats, not the class name, so searches of log output
        // must use that prefix. The two string fields are wrapped in single quotes.
        return "ParticipantStats{" +
                "participantId='" + participantId + '\'' +
                ", rxBytes=" + rxBytes +
                ", rxAudioBytes=" + rxAudioBytes +
                ", rxVideoBytes=" + rxVideoBytes +
                ", rxKBitRate=" + rxKBitRate +
                ", rxAudioKBitRate=" + rxAudioKBitRate +
                ", rxVideoKBitRate=" + rxVideoKBitRate +
                ", packetLossRate=" + packetLossRate +
                ", rtt=" + rtt +
                ", jitter=" + jitter +
                ", framesReceived=" + framesReceived +
                ", framesDropped=" + framesDropped +
                ", framesDecoded=" + framesDecoded +
                ", freezeCount=" + freezeCount +
                ", totalFreezesDuration=" + totalFreezesDuration +
                ", pauseCount=" + pauseCount +
                ", totalPausesDuration=" + totalPausesDuration +
                ", decoderImplementation='" + decoderImplementation + '\'' +
                ", concealmentEvents=" + concealmentEvents +
                ", concealedSamples=" + concealedSamples +
                ", silentConcealedSamples=" + silentConcealedSamples +
                ", audioLevel=" + audioLevel +
                '}';
    }
}
