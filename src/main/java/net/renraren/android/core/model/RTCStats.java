/*
 * A mutable record of call-wide statistics. Every figure is a public field that starts at zero and
 * is written directly by the collecting code, with no checks on range or consistency.
 * Per-participant figures go in participantStats, a map from a string key to
 * RemoteParticipantStats. toString prints both levels in one string.
 */
package net.renraren.android.core.model;

import java.util.HashMap;
import java.util.Map;

/**
 * RTCStats class for storing statistics data.
 */
public class RTCStats {
    public int totalDuration;
    /**
     * Byte counters in this class are int, so each holds at most 2,147,483,647. The
     * per-participant byte counts in RemoteParticipantStats are long.
     */
    public int txBytes;
    public int rxBytes;
    public int txAudioBytes;
    public int txVideoBytes;
    public int rxAudioBytes;
    public int rxVideoBytes;
    public int txKBitRate;
    public int rxKBitRate;
    public int txAudioKBitRate;
    public int rxAudioKBitRate;
    public int txVideoKBitRate;
    public int rxVideoKBitRate;
    public int users;
    public int lastmileDelay;
    public int txPacketLossRate;
    public int rxPacketLossRate;
    public double cpuTotalUsage;
    public double cpuAppUsage;
    public int gatewayRtt;
    public double memoryAppUsageRatio;
    public double memoryTotalUsageRatio;
    public int memoryAppUsageInKbytes;
    public double localAudioLevel;

    /**
     * Created empty together with the object, so it is non-null unless reassigned. HashMap is not
     * synchronized, so filling it on one thread while another reads or prints it needs outside
     * coordination.
     */
    public Map<String, RemoteParticipantStats> participantStats = new HashMap<>();

    @Override
    public String toString() {
        // The map prints through its own toString, which calls RemoteParticipantStats.toString for
        // each value in HashMap order, and that order is not fixed. localAudioLevel is printed
        // after the map, although it is declared before it.
        return "RTCStats{" +
                "totalDuration=" + totalDuration +
                ", txBytes=" + txBytes +
                ", rxBytes=" + rxBytes +
                ", txAudioBytes=" + txAudioBytes +
                ", txVideoBytes=" + txVideoBytes +
                ", rxAudioBytes=" + rxAudioBytes +
                ", rxVideoBytes=" + rxVideoBytes +
                ", txKBitRate=" + txKBitRate +
                ", rxKBitRate=" + rxKBitRate +
                ", txAudioKBitRate=" + txAudioKBitRate +
                ", rxAudioKBitRate=" + rxAudioKBitRate +
                ", txVideoKBitRate=" + txVideoKBitRate +
                ", rxVideoKBitRate=" + rxVideoKBitRate +
                ", users=" + users +
                ", lastmileDelay=" + lastmileDelay +
                ", txPacketLossRate=" + txPacketLossRate +
                ", rxPacketLossRate=" + rxPacketLossRate +
                ", cpuTotalUsage=" + cpuTotalUsage +
                ", cpuAppUsage=" + cpuAppUsage +
                ", gatewayRtt=" + gatewayRtt +
                ", memoryAppUsageRatio=" + memoryAppUsageRatio +
                ", memoryTotalUsageRatio=" + memoryTotalUsageRatio +
                ", memoryAppUsageInKbytes=" + memoryAppUsageInKbytes +
                ", participantStats=" + participantStats +
                ", localAudioLevel=" + localAudioLevel +
                '}';
    }
}
