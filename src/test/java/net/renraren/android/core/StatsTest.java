package net.renraren.android.core;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import net.renraren.android.core.model.RTCStats;
import net.renraren.android.core.model.RemoteParticipantStats;

import org.junit.Test;
import org.webrtc.RTCStatsReport;

public class StatsTest extends ClientTestBase {

    @Test
    public void capturedFramesShowUpAsSentBytesAndBitRate() {
        Red5WebrtcClient client = build(builder("stats").setStatsPollingIntervalMs(200));
        client.startPublish();
        await("a sent bit rate", () -> events.values.stream().anyMatch(v -> v instanceof RTCStats
                && ((RTCStats) v).txVideoBytes > 0 && ((RTCStats) v).txVideoKBitRate > 0));
        client.stopPublish();
        awaitEvent("publishStopped");
        pause(300);
        long polls = events.list.stream().filter("stats"::equals).count();
        pause(1000);
        assertEquals(polls, events.list.stream().filter("stats"::equals).count());
    }

    private static RTCStatsReport report(long timestampMs, String type, Object... members) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < members.length; i += 2) {
            map.put((String) members[i], members[i + 1]);
        }
        Map<String, org.webrtc.RTCStats> stats = new HashMap<>();
        stats.put("s", new org.webrtc.RTCStats(timestampMs * 1000, type, "s", map));
        return new RTCStatsReport(timestampMs * 1000, stats);
    }

    @Test
    public void collectorComputesRatesLossAndParticipants() {
        StatsCollector collector = new StatsCollector();
        collector.resetCounters();
        collector.processReport(report(10000, "outbound-rtp", "kind", "video", "ssrc", 1L,
                "packetsSent", BigInteger.valueOf(100), "bytesSent", BigInteger.valueOf(100000)));
        collector.processReport(report(12000, "outbound-rtp", "kind", "video", "ssrc", 1L,
                "packetsSent", BigInteger.valueOf(297), "bytesSent", BigInteger.valueOf(225000)));
        collector.processReport(report(12000, "remote-inbound-rtp", "kind", "video", "ssrc", 1L, "packetsLost", 3));
        RTCStats stats = collector.buildStats();
        assertEquals(500, stats.txVideoKBitRate);
        assertEquals(225000, stats.txVideoBytes);
        assertEquals(1, stats.txPacketLossRate);

        Map<String, RTCStatsReport> participants = new HashMap<>();
        participants.put("alice", report(13000, "inbound-rtp", "kind", "video", "ssrc", 2L, "trackIdentifier", "track-a",
                "packetsReceived", 95L, "packetsLost", 5, "bytesReceived", BigInteger.valueOf(4000)));
        collector.processParticipantReports(participants);
        RemoteParticipantStats alice = collector.buildStats().participantStats.get("alice");
        assertEquals(5, alice.packetLossRate);
        assertEquals(4000, alice.rxBytes);

        // Cumulative counters: a track's later report replaces its bytes in the totals.
        participants.put("alice", report(14000, "inbound-rtp", "kind", "video", "ssrc", 2L, "trackIdentifier", "track-a",
                "bytesReceived", BigInteger.valueOf(6000)));
        collector.processParticipantReports(participants);
        collector.processReport(report(14000, "inbound-rtp", "kind", "audio", "ssrc", 3L, "trackIdentifier", "audio-a",
                "bytesReceived", BigInteger.valueOf(1000)));
        collector.processReport(report(15000, "inbound-rtp", "kind", "audio", "ssrc", 3L, "trackIdentifier", "audio-a",
                "bytesReceived", BigInteger.valueOf(1500)));
        stats = collector.buildStats();
        assertEquals(6000, stats.rxVideoBytes);
        assertEquals(1500, stats.rxAudioBytes);
    }
}
