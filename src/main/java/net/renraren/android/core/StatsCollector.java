/*
 * Gathers WebRTC statistics reports into running figures for sent and received media and turns
 * them into a summary object when asked. Both processReport and processParticipantReports feed
 * parseStatsReport, which sorts each entry by type and kind. Outbound-rtp, remote-inbound-rtp and
 * media-source entries update publishStats; inbound-rtp entries replace per-track records in
 * subscribeStats; remote-outbound-rtp entries add round-trip times to received tracks.
 * processParticipantReports first records which participant each received track belongs to, and
 * fillParticipantStats uses that to group tracks when buildStats runs. buildStats reads the shared
 * counters, computes receive rates against the window left by its previous call or by
 * resetCounters, and adds memory figures once a context is set.
 */
package net.renraren.android.core;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import net.renraren.android.core.model.PublishStats;
import net.renraren.android.core.model.RemoteParticipantStats;
import net.renraren.android.core.model.SubscribeStats;
import net.renraren.android.core.model.TrackStats;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

/**
 * Parses the WebRTC stats report and provides simple access to statistics for app and classes
 * that use WebRTC
 */
public class StatsCollector {

    /**
     * Read only by buildStats to query device and process memory; while it is null the memory
     * fields of each summary keep their defaults.
     */
    public Context context;

    /**
     * Copied as-is into every summary built, starting at 1.
     */
    public int users = 1;

    /**
     * Set by resetCounters and used by buildStats as the start of totalDuration. Until
     * resetCounters runs it stays 0, so the duration counts from the zero point of
     * System.currentTimeMillis.
     */
    public long startTimeMs;
    public long pendingCount = 0;
    public long pendingBytes = 0;

    // Audio and video byte counters since the counters were reset.
    public long txAudioBytes = 0;
    /**
     * The tx pair is overwritten with the cumulative bytesSent of the latest outbound entry, while
     * the rx pair grows by per-track deltas from inbound entries. So a reset tx value is replaced
     * by the full cumulative count at the next outbound entry, whereas rx keeps counting from 0.
     */
    public long txVideoBytes = 0;
    public long rxAudioBytes = 0;
    public long rxVideoBytes = 0;

    // Data from which to compute the receive rate, measured at intervals.
    public long lastRxAudioBytes = 0;
    public long lastRxVideoBytes = 0;
    /**
     * Moved forward only when buildStats computes a rate over at least one whole second.
     */
    public long lastRateTimeMs = 0;

    /**
     * Figures for the locally sent audio and video tracks, plus the last-known sent byte counts
     * that serve as the baseline for the sent bitrates.
     */
    public PublishStats publishStats = new PublishStats();
    /**
     * Timestamp, in milliseconds, of the last entry seen by the previous parseStatsReport call; it
     * is where the interval for the sent bitrates starts.
     */
    public double lastTimestampMs;
    public double lastAudioLevel;
    /**
     * Per-track received figures, kept in separate audio and video maps keyed by track identifier.
     */
    public SubscribeStats subscribeStats = new SubscribeStats();
    /**
     * Maps a received track identifier to the participant id under whose report it arrived.
     * processParticipantReports fills it and resetCounters does not clear it, so mappings persist
     * across builds.
     */
    public Map<String, String> trackParticipantMap = new HashMap<>();

    /**
     * Leaves every field at its initializer; startTimeMs and lastRateTimeMs stay 0 until
     * resetCounters runs.
     */
    public StatsCollector() {
    }

    /**
     * Walks every entry of one report and dispatches on its type and its kind member. Entries
     * without an ssrc member are ignored for every rtp type. The casts expect 64-bit counters as
     * BigInteger, times and rates as Double and packetsLost as Integer.
     */
    private void parseStatsReport(RTCStatsReport rtcStatsReport) {
        double timestampMs = 0;
        for (Map.Entry<String, RTCStats> stat : rtcStatsReport.getStatsMap().entrySet()) {
            RTCStats entry = stat.getValue();
            // Microseconds to milliseconds, e.g. 1500000 becomes 1500.0. Each entry overwrites it,
            // so the value kept after the loop comes from the last entry iterated.
            timestampMs = entry.getTimestampUs() / 1000.0;
            if ("outbound-rtp".equals(entry.getType())) {
                // The interval is measured against the last entry timestamp of the previous report,
                // in fractional seconds. A gap of 0 is taken as 1 so the bitrate division never
                // divides by zero.
                double durationSec = (timestampMs - lastTimestampMs) / 1000.0;
                if (durationSec == 0) {
                    durationSec = 1;
                }
                if ("audio".equals(entry.getMembers().get("kind"))) {
                    if (entry.getMembers().containsKey("ssrc")) {
                        TrackStats audioStats = publishStats.getAudioTrackStats();
                        audioStats.setPacketsSent(((BigInteger) entry.getMembers().get("packetsSent")).longValue());
                        BigInteger bytesSent = (BigInteger) entry.getMembers().get("bytesSent");
                        audioStats.setBytesSent(bytesSent);
                        audioStats.setTimeMs((long) timestampMs);
                        // Takes the cumulative count itself, not a difference.
                        txAudioBytes = bytesSent.longValue();
                        if (entry.getMembers().containsKey("targetBitrate")) {
                            audioStats.setTargetBitrate((Double) entry.getMembers().get("targetBitrate"));
                        }
                        if (entry.getMembers().containsKey("totalPacketSendDelay")) {
                            audioStats.setTotalPacketSendDelay((Double) entry.getMembers().get("totalPacketSendDelay"));
                        }
                        // Calculate the bit rate
                        long byteDiff = bytesSent.longValue() - publishStats.getLastKnownAudioBytesSent();
                        // For example, 125000 new bytes over 2 s gives 62500 * 8 = 500000 bit/s.
                        publishStats.setAudioBitrate((long) (8 * (byteDiff /durationSec)));
                        // Storing the new count only after the difference is taken makes the next
                        // report's difference cover just the bytes sent since this one.
                        publishStats.setLastKnownAudioBytesSent(bytesSent.longValue());
                    }
                } else if ("video".equals(entry.getMembers().get("kind"))) {
                    if (entry.getMembers().containsKey("ssrc")) {
                        // This updates the same TrackStats object each time, and each member is
                        // checked first, so a member missing from this entry leaves the earlier
                        // value in place.
                        TrackStats videoStats = publishStats.getVideoTrackStats();
                        if (entry.getMembers().containsKey("firCount")) {
                            videoStats.setFirCount(toLong(entry.getMembers().get("firCount")));
                        }
                        if (entry.getMembers().containsKey("pliCount")) {
                            videoStats.setPliCount(toLong(entry.getMembers().get("pliCount")));
                        }
                        if (entry.getMembers().containsKey("nackCount")) {
                            videoStats.setNackCount(toLong(entry.getMembers().get("nackCount")));
                        }
                        if (entry.getMembers().containsKey("packetsSent")) {
                            videoStats.setPacketsSent(((BigInteger) entry.getMembers().get("packetsSent")).longValue());
                        }
                        if (entry.getMembers().containsKey("bytesSent")) {
                            BigInteger bytesSent = (BigInteger) entry.getMembers().get("bytesSent");
                            videoStats.setBytesSent(bytesSent);
                            // As with audio, the cumulative count replaces txVideoBytes outright.
                            txVideoBytes = bytesSent.longValue();
                            // Calculate the bit rate
                            long byteDiff = bytesSent.longValue() - publishStats.getLastKnownVideoBytesSent();
                            // Same formula as audio, e.g. 300000 new bytes over 1.5 s gives 200000
                            // * 8 = 1600000 bit/s.
                            publishStats.setVideoBitrate((long) (8 * (byteDiff /durationSec)));
                            publishStats.setLastKnownVideoBytesSent(bytesSent.longValue());
                        }
                        if (entry.getMembers().containsKey("framesEncoded")) {
                            videoStats.setFramesEncoded(toLong(entry.getMembers().get("framesEncoded")));
                        }
                        if (entry.getMembers().containsKey("framesSent")) {
                            videoStats.setFramesSent(toLong(entry.getMembers().get("framesSent")));
                        }
                        if (entry.getMembers().containsKey("targetBitrate")) {
                            videoStats.setTargetBitrate((Double) entry.getMembers().get("targetBitrate"));
                        }
                        if (entry.getMembers().containsKey("totalPacketSendDelay")) {
                            videoStats.setTotalPacketSendDelay((Double) entry.getMembers().get("totalPacketSendDelay"));
                        }
                        videoStats.setTimeMs((long) timestampMs);
                    }

                }
            } else if ("remote-inbound-rtp".equals(entry.getType())) {
                // Remote-inbound-rtp entries carry the far end's view of what this side sends, so
                // loss, jitter and round-trip time go into the publish track stats, not into a
                // received track.
                if ("video".equals(entry.getMembers().get("kind"))) {
                    if (entry.getMembers().containsKey("ssrc")) {
                        // getPublishStats returns the same publishStats field that the audio
                        // branch uses directly.
                        TrackStats videoStats = getPublishStats().getVideoTrackStats();
                        if (entry.getMembers().containsKey("packetsLost")) {
                            videoStats.setPacketsLost((Integer) entry.getMembers().get("packetsLost"));
                        }
                        if (entry.getMembers().containsKey("jitter")) {
                            videoStats.setJitter((Double) entry.getMembers().get("jitter"));
                        }
                        if (entry.getMembers().containsKey("roundTripTime")) {
                            videoStats.setRoundTripTime((Double) entry.getMembers().get("roundTripTime"));
                        }
                    }
                } else if ("audio".equals(entry.getMembers().get("kind"))) {
                    if (entry.getMembers().containsKey("ssrc")) {
                        TrackStats audioStats = publishStats.getAudioTrackStats();
                        if (entry.getMembers().containsKey("packetsLost")) {
                            audioStats.setPacketsLost((Integer) entry.getMembers().get("packetsLost"));
                        }
                        if (entry.getMembers().containsKey("jitter")) {
                            audioStats.setJitter((Double) entry.getMembers().get("jitter"));
                        }
                        if (entry.getMembers().containsKey("roundTripTime")) {
                            audioStats.setRoundTripTime((Double) entry.getMembers().get("roundTripTime"));
                        }
                    }
                }
            } else if ("remote-outbound-rtp".equals(entry.getType())) {
                // Remote-outbound-rtp round-trip time is stored on a received track.
                if ("video".equals(entry.getMembers().get("kind"))) {
                    if (entry.getMembers().containsKey("ssrc")) {
                        // The ssrc is not compared. Each track is looked up again by its own id,
                        // and at the first one found the round-trip time is set and the loop
                        // stops. So per entry only one video track, the first in map iteration
                        // order, gets it, and an empty map leaves everything unchanged.
                        for (TrackStats trackStats : subscribeStats.getVideoTrackStatsMap().values()) {
                            String trackId = trackStats.getTrackId();
                            TrackStats track = subscribeStats.getVideoTrackStatsMap().get(trackId);
                            if (track != null) {
                                if (entry.getMembers().containsKey("roundTripTime")) {
                                    track.setRoundTripTime((Double) entry.getMembers().get("roundTripTime"));
                                }
                                break; // Exit the loop
                            }
                        }
                    }
                } else if ("audio".equals(entry.getMembers().get("kind"))) {
                    if (entry.getMembers().containsKey("ssrc")) {
                        // Same rule as the video loop: only the first audio track found receives
                        // the round-trip time.
                        for (TrackStats trackStats : subscribeStats.getAudioTrackStatsMap().values()) {
                            String trackId = trackStats.getTrackId();
                            TrackStats track = subscribeStats.getAudioTrackStatsMap().get(trackId);
                            if (track != null) {
                                if (entry.getMembers().containsKey("roundTripTime")) {
                                    track.setRoundTripTime((Double) entry.getMembers().get("roundTripTime"));
                                }
                                break; // Exit the loop
                            }
                        }
                    }
                }
            } else if ("inbound-rtp".equals(entry.getType())) {
                if ("video".equals(entry.getMembers().get("kind"))) {
                    if (entry.getMembers().containsKey("ssrc")) {
                        // A fresh TrackStats is built for every entry and replaces the stored one
                        // below, so members absent from this entry are not carried over from the
                        // previous report.
                        TrackStats videoStats = new TrackStats();
                        videoStats.setVideoTrackStats(true);
                        if (entry.getMembers().containsKey("firCount")) {
                            videoStats.setFirCount(toLong(entry.getMembers().get("firCount")));
                        }
                        if (entry.getMembers().containsKey("pliCount")) {
                            videoStats.setPliCount(toLong(entry.getMembers().get("pliCount")));
                        }
                        if (entry.getMembers().containsKey("nackCount")) {
                            videoStats.setNackCount(toLong(entry.getMembers().get("nackCount")));
                        }
                        if (entry.getMembers().containsKey("jitter")) {
                            videoStats.setJitter((Double) entry.getMembers().get("jitter"));
                        }
                        if (entry.getMembers().containsKey("packetsLost")) {
                            videoStats.setPacketsLost((Integer) entry.getMembers().get("packetsLost"));
                        }
                        if (entry.getMembers().containsKey("packetsReceived")) {
                            videoStats.setPacketsReceived(toLong(entry.getMembers().get("packetsReceived")));
                        }
                        if (entry.getMembers().containsKey("bytesReceived")) {
                            BigInteger bytesReceived = (BigInteger) entry.getMembers().get("bytesReceived");
                            videoStats.setBytesReceived(bytesReceived);
                            // bytesReceived is cumulative per track, so only what the track received
                            // since its previous entry is added onto rxVideoBytes, which sums all
                            // tracks.
                            TrackStats previous = subscribeStats.getVideoTrackStatsMap().get(entry.getMembers().get("trackIdentifier"));
                            // For example, a stored 40000 and a new 52000 add 12000, and a track
                            // seen for the first time adds its whole count. The lookup has to run
                            // before the put below, or it would find this entry itself.
                            rxVideoBytes += bytesReceived.longValue() - (previous != null ? previous.getBytesReceived().longValue() : 0);
                        }
                        if (entry.getMembers().containsKey("framesEncoded")) {
                            videoStats.setFramesEncoded(toLong(entry.getMembers().get("framesEncoded")));
                        }
                        if (entry.getMembers().containsKey("framesDecoded")) {
                            videoStats.setFramesDecoded(toLong(entry.getMembers().get("framesDecoded")));
                        }
                        if (entry.getMembers().containsKey("framesReceived")) {
                            videoStats.setFramesReceived(toLong(entry.getMembers().get("framesReceived")));
                        }
                        if (entry.getMembers().containsKey("framesDropped")) {
                            videoStats.setFramesDropped(toLong(entry.getMembers().get("framesDropped")));
                        }
                        if (entry.getMembers().containsKey("totalFreezesDuration")) {
                            videoStats.setTotalFreezesDuration((Double) entry.getMembers().get("totalFreezesDuration"));
                        }
                        if (entry.getMembers().containsKey("pauseCount")) {
                            videoStats.setPauseCount(toLong(entry.getMembers().get("pauseCount")));
                        }
                        if (entry.getMembers().containsKey("totalPausesDuration")) {
                            videoStats.setTotalPausesDuration((Double) entry.getMembers().get("totalPausesDuration"));
                        }
                        if (entry.getMembers().containsKey("freezeCount")) {
                            videoStats.setFreezeCount(toLong(entry.getMembers().get("freezeCount")));
                        }
                        if (entry.getMembers().containsKey("qpSum")) {
                            videoStats.setQpSum(toLong(entry.getMembers().get("qpSum")));
                        }
                        if (entry.getMembers().containsKey("decoderImplementation")) {
                            videoStats.setDecoderImplementation((String) entry.getMembers().get("decoderImplementation"));
                        }
                        if (entry.getMembers().containsKey("totalInterFrameDelay")) {
                            videoStats.setTotalInterFrameDelay((Double) entry.getMembers().get("totalInterFrameDelay"));
                        }
                        if (entry.getMembers().containsKey("totalSquaredInterFrameDelay")) {
                            videoStats.setTotalSquaredInterFrameDelay((Double) entry.getMembers().get("totalSquaredInterFrameDelay"));
                        }
                        videoStats.setTimeMs((long) timestampMs);
                        // Only entries with a trackIdentifier are stored, so only those reach
                        // fillParticipantStats and the loss-rate loop in buildStats.
                        if (entry.getMembers().containsKey("trackIdentifier")) {
                            String trackId = (String) entry.getMembers().get("trackIdentifier");
                            videoStats.setTrackId(trackId);
                            subscribeStats.getVideoTrackStatsMap().put(trackId, videoStats);
                        }
                    }
                } else if ("audio".equals(entry.getMembers().get("kind"))) {
                    if (entry.getMembers().containsKey("ssrc")) {
                        // Built fresh per entry just like the video record, so it also replaces
                        // the stored record wholesale.
                        TrackStats audioStats = new TrackStats();
                        audioStats.setAudioTrackStats(true);
                        if (entry.getMembers().containsKey("packetsLost")) {
                            audioStats.setPacketsLost((Integer) entry.getMembers().get("packetsLost"));
                        }
                        if (entry.getMembers().containsKey("jitter")) {
                            audioStats.setJitter((Double) entry.getMembers().get("jitter"));
                        }
                        if (entry.getMembers().containsKey("roundTripTime")) {
                            audioStats.setRoundTripTime((Double) entry.getMembers().get("roundTripTime"));
                        }
                        if (entry.getMembers().containsKey("concealmentEvents")) {
                            audioStats.setConcealmentEvents((BigInteger) entry.getMembers().get("concealmentEvents"));
                        }
                        if (entry.getMembers().containsKey("bytesReceived")) {
                            BigInteger bytesReceived = (BigInteger) entry.getMembers().get("bytesReceived");
                            audioStats.setBytesReceived(bytesReceived);
                            TrackStats previous = subscribeStats.getAudioTrackStatsMap().get(entry.getMembers().get("trackIdentifier"));
                            // Same delta rule as video: only bytes received since this track's
                            // stored record are added to rxAudioBytes.
                            rxAudioBytes += bytesReceived.longValue() - (previous != null ? previous.getBytesReceived().longValue() : 0);
                        }
                        if (entry.getMembers().containsKey("concealedSamples")) {
                            audioStats.setConcealedSamples(((BigInteger) entry.getMembers().get("concealedSamples")).longValue());
                        }
                        if (entry.getMembers().containsKey("silentConcealedSamples")) {
                            audioStats.setSilentConcealedSamples(((BigInteger) entry.getMembers().get("silentConcealedSamples")).longValue());
                        }
                        if (entry.getMembers().containsKey("insertedSamplesForDeceleration")) {
                            audioStats.setInsertedSamplesForDeceleration(((BigInteger) entry.getMembers().get("insertedSamplesForDeceleration")).longValue());
                        }
                        if (entry.getMembers().containsKey("removedSamplesForAcceleration")) {
                            audioStats.setRemovedSamplesForAcceleration(((BigInteger) entry.getMembers().get("removedSamplesForAcceleration")).longValue());
                        }
                        if (entry.getMembers().containsKey("audioLevel")) {
                            audioStats.setAudioLevel((Double) entry.getMembers().get("audioLevel"));
                        }
                        if (entry.getMembers().containsKey("trackIdentifier")) {
                            String trackId = (String) entry.getMembers().get("trackIdentifier");
                            audioStats.setTrackId(trackId);
                            subscribeStats.getAudioTrackStatsMap().put(trackId, audioStats);
                        }
                    }
                }
            } else if ("media-source".equals(entry.getType())) {
                // Media-source entries describe the local capture source, so this level belongs to
                // the sent audio; buildStats reports it as localAudioLevel.
                Map map = entry.getMembers();
                if (map.containsKey("audioLevel")) {
                    lastAudioLevel = (double) map.get("audioLevel");
                    publishStats.setLocalAudioLevel((Double) map.get("audioLevel"));
                }
            }
        }
        // Saved after the loop, so the next call measures its bitrate intervals from the last
        // entry of this report. Within processParticipantReports each participant's report moves
        // it on in turn.
        lastTimestampMs = timestampMs;
    }

    /**
     * Turns numeric members of differing boxed types into a long. Null or any other type gives 0,
     * and a BigInteger beyond long range keeps only its low 64 bits, as longValue does.
     */
    private long toLong(Object value) {
        if (value instanceof Long) {
            return (long) value;
        } else if (value instanceof BigInteger) {
            return ((BigInteger) value).longValue();
        } else if (value instanceof Integer) {
            return ((Integer) value).longValue();
        } else {
            return 0;
        }
    }

    /**
     * Builds one RemoteParticipantStats per participant from the stored received tracks and
     * attaches the map to the given summary. Video tracks are handled before audio, so audio
     * jitter and RTT fill in only where video left them at 0. When a participant has several video
     * tracks, each one overwrites the same fields, and the last in map iteration order wins.
     */
    private void fillParticipantStats(net.renraren.android.core.model.RTCStats rtcStats) {
        // Gather per-participant statistics
        Map<String, RemoteParticipantStats> participantStats = new HashMap<>();
        for (Map.Entry<String, TrackStats> entry : subscribeStats.getVideoTrackStatsMap().entrySet()) {
            String trackId = entry.getKey();
            //  the value is a TrackStats object
            TrackStats videoTrack = entry.getValue();
            // no mapping? then use the trackid
            String participantId = trackParticipantMap.getOrDefault(trackId, trackId);
            RemoteParticipantStats stats = participantStats.get(participantId);
            if (stats == null) {
                stats = new RemoteParticipantStats(participantId);
                participantStats.put(participantId, stats);
            }
            // Assigned, not added, so a second track of the same kind replaces this value rather
            // than adding to it.
            stats.rxVideoBytes = videoTrack.getBytesReceived().longValue();
            stats.framesReceived = videoTrack.getFramesReceived();
            stats.framesDropped = videoTrack.getFramesDropped();
            stats.framesDecoded = videoTrack.getFramesDecoded();
            stats.freezeCount = videoTrack.getFreezeCount();
            stats.totalFreezesDuration = videoTrack.getTotalFreezesDuration();
            stats.pauseCount = videoTrack.getPauseCount();
            stats.totalPausesDuration = videoTrack.getTotalPausesDuration();
            stats.decoderImplementation = videoTrack.getDecoderImplementation();
            stats.jitter = videoTrack.getJitter();

            // Seconds to whole milliseconds, truncated, e.g. 0.0425 gives 42.
            stats.rtt = (int) (videoTrack.getRoundTripTime() * 1000);

            long packetsRcv = videoTrack.getPacketsReceived();
            long packetsLost = videoTrack.getPacketsLost();
            
            // Calculate packet loss rate only when packets were received or lost
            if (packetsRcv > 0 || packetsLost > 0) {
                // Loss as a whole percent of packets expected, e.g. 5 lost and 95 received gives
                // 500 / 100 = 5; integer division turns 2.9% into 2. The guard keeps the divisor
                // above zero.
                int packetLossRate = (int) ((packetsLost * 100) / (packetsRcv + packetsLost));
                stats.packetLossRate = packetLossRate;
            }
        }
        for (Map.Entry<String, TrackStats> entry : subscribeStats.getAudioTrackStatsMap().entrySet()) {
            String trackId = entry.getKey();
            //  the value is a TrackStats object
            TrackStats audioTrack = entry.getValue();
            // no mapping? then use the trackid
            String participantId = trackParticipantMap.getOrDefault(trackId, trackId);
            RemoteParticipantStats stats = participantStats.get(participantId);
            if (stats == null) {
                stats = new RemoteParticipantStats(participantId);
                participantStats.put(participantId, stats);
            }
            // Cumulative bytes of the audio track, summed with the video bytes below into rxBytes.
            stats.rxAudioBytes = audioTrack.getBytesReceived().longValue();
            stats.concealmentEvents = audioTrack.getConcealmentEvents().longValue();
            stats.concealedSamples = audioTrack.getConcealedSamples();
            stats.silentConcealedSamples = audioTrack.getSilentConcealedSamples();
            stats.audioLevel = audioTrack.getAudioLevel();
            if (stats.jitter == 0) {
                // use audio jitter if there is no video
                stats.jitter = audioTrack.getJitter();
            }
            if (stats.rtt == 0) {
                // use audio fields if there is no video
                stats.rtt = (int) (audioTrack.getRoundTripTime() * 1000);
            }
        }
        // sum the total bytes
        for (RemoteParticipantStats stats : participantStats.values()) {
            // The total is taken after both loops, so it covers the audio and video tracks of each
            // participant.
            stats.rxBytes = stats.rxAudioBytes + stats.rxVideoBytes;
        }
        // Replaces any map already on the summary object.
        rtcStats.participantStats = participantStats;
    }

    /**
     * Process and gather statistics from RTCStatsReport object
     * @param stats the report to process
     */
    public void processReport(RTCStatsReport stats) {
        // Only parses; nothing is summarised until buildStats is called.
        parseStatsReport(stats);
    }

    /**
     * Process and gather statistics from RTCStats in participants map
     * @param stats reports keyed by participant id
     */
    public void processParticipantReports(Map<String, RTCStatsReport> stats) {
        // A null or empty map leaves all state unchanged.
        if (stats != null && !stats.isEmpty()) {
            for (Map.Entry<String, RTCStatsReport> entry : stats.entrySet()) {
                // grab the data
                String participantId = entry.getKey();
                RTCStatsReport rpStats = entry.getValue();
                Map<String, RTCStats> rptStatsMap = rpStats.getStatsMap();
                for (Map.Entry<String, RTCStats> statEntry : rptStatsMap.entrySet()) {
                    // parse the stats entries
                    RTCStats stat = statEntry.getValue();
                    if ("inbound-rtp".equals(stat.getType())) {
                        if (stat.getMembers().containsKey("trackIdentifier")) {
                            // The mapping is recorded for the whole report before it is parsed. A
                            // track id that later arrives under another participant is remapped to
                            // that one.
                            String trackId = (String) stat.getMembers().get("trackIdentifier");
                            // map the track to a participant id
                            trackParticipantMap.put(trackId, participantId);
                        }
                    }
                }
                // The whole report is parsed, outbound entries included, so each participant's
                // report updates the same publishStats and lastTimestampMs.
                parseStatsReport(rpStats);
            }
        }
    }

    public PublishStats getPublishStats() {
        return publishStats;
    }

    /*
        Used to determine memory usage.

     */
    public void setContext(Context context) {
        this.context = context;
    }

    /*
     * Initialize counters that computed fields are based on.
     */
    public void resetCounters() {
        // Only the totals and rate baselines restart. publishStats with its last-known sent byte
        // counts, lastTimestampMs and trackParticipantMap are left as they are, so sent bitrates
        // continue from their previous baseline.
        startTimeMs                 = System.currentTimeMillis();
        pendingCount                = 0;
        pendingBytes                = 0;
        txAudioBytes                = 0;
        txVideoBytes                = 0;
        rxAudioBytes				= 0;
        rxVideoBytes				= 0;	
        lastRxAudioBytes			= 0;
        lastRxVideoBytes			= 0;
        // The received totals restart too, so no track's earlier bytes are subtracted.
        subscribeStats.getVideoTrackStatsMap().clear();
        subscribeStats.getAudioTrackStatsMap().clear();
        // The receive-rate window restarts here, so the first buildStats after a reset measures
        // from this moment.
        lastRateTimeMs				= System.currentTimeMillis();
    }

    /**
     * Builds a new summary from the shared counters. It also has side effects: when at least one
     * whole second has passed, it advances the receive-rate baselines.
     */
    public net.renraren.android.core.model.RTCStats buildStats() {
        net.renraren.android.core.model.RTCStats rtcStats = new net.renraren.android.core.model.RTCStats();

        // Whole seconds since startTimeMs, truncated.
        rtcStats.totalDuration = (int) ((System.currentTimeMillis() - startTimeMs) / 1000);
        // The int casts keep only the low 32 bits, so byte counts above Integer.MAX_VALUE, about
        // 2.1 GB, wrap.
        rtcStats.txAudioBytes = (int)txAudioBytes;
        rtcStats.txVideoBytes = (int)txVideoBytes;
        rtcStats.txBytes = rtcStats.txAudioBytes + rtcStats.txVideoBytes;
        rtcStats.rxAudioBytes = (int)rxAudioBytes;
        rtcStats.rxVideoBytes = (int)rxVideoBytes;
        rtcStats.rxBytes = rtcStats.rxAudioBytes + rtcStats.rxVideoBytes;

        // Bit/s to kbit/s, truncated, e.g. 499999 gives 499.
        rtcStats.txAudioKBitRate = (int)(publishStats.getAudioBitrate() / 1000);
        rtcStats.txVideoKBitRate = (int)(publishStats.getVideoBitrate() / 1000);
        rtcStats.txKBitRate = rtcStats.txAudioKBitRate + rtcStats.txVideoKBitRate;
        // Compute received bit rates
        long currentTimeMillis = System.currentTimeMillis();
        // Whole seconds since the last rate window, truncated, e.g. 1999 ms gives 1.
        long tsecs = (currentTimeMillis- lastRateTimeMs) / 1000;

        if (tsecs > 0) {
            // For example, 250000 new bytes over 2 s gives 2000000 / 2000 = 1000 kbit/s.
            rtcStats.rxAudioKBitRate = (int) (((rxAudioBytes- lastRxAudioBytes) * 8) / (tsecs * 1000));
            rtcStats.rxVideoKBitRate = (int) (((rxVideoBytes- lastRxVideoBytes) * 8) / (tsecs * 1000));
            rtcStats.rxKBitRate = rtcStats.rxAudioKBitRate + rtcStats.rxVideoKBitRate;
            lastRxAudioBytes = rxAudioBytes;
            lastRxVideoBytes = rxVideoBytes;
            lastRateTimeMs = currentTimeMillis;
        } else {
            // With less than a second since the last window, the rates read 0 and the baselines
            // are kept, so the next call measures across the longer interval.
            rtcStats.rxAudioKBitRate = 0;
            rtcStats.rxVideoKBitRate = 0;
            rtcStats.rxKBitRate = 0;
        }
        rtcStats.users = users;

        // The level comes from the last media-source entry parsed.
        rtcStats.localAudioLevel = publishStats.getLocalAudioLevel();

        // process packet loss and RTT, based on video info
        TrackStats videoStats = publishStats.getVideoTrackStats();
        if (videoStats != null) {
            // use video rtt as rtt
            rtcStats.lastmileDelay = (int) (videoStats.getRoundTripTime() * 1000);
            // use video rtt as gateway rtt too
            rtcStats.gatewayRtt = (int) (videoStats.getRoundTripTime() * 1000);
            long packetsSent = videoStats.getPacketsSent();
            long packetsLost = videoStats.getPacketsLost();
            // For example, 990 sent and 10 lost gives 1000 / 1000 = 1 percent. While nothing has
            // been sent, the rate keeps its default.
            if (packetsSent > 0) {
                rtcStats.txPacketLossRate = (int) ((packetsLost * 100) / (packetsSent + packetsLost));
            }
        }
        // Only the first video track in map iteration order that has received packets sets
        // rxPacketLossRate; if none has, it keeps its default.
        for (TrackStats videoTrack : subscribeStats.getVideoTrackStatsMap().values()) {
            long packetsRcv = videoTrack.getPacketsReceived();
            long packetsLost = videoTrack.getPacketsLost();
            if (packetsRcv > 0) {
                rtcStats.rxPacketLossRate = (int) ((packetsLost * 100) / (packetsRcv + packetsLost));
                // use first track only
                break;
            }
        }

        // Gather per-participant statistics
        fillParticipantStats(rtcStats);

        // Memory figures are added only when a context was given through setContext.
        if (context != null) {
            final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                final ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                long totalMemory = memoryInfo.totalMem;
                // Used memory is total minus available, e.g. 4096 MB total with 1024 MB available
                // gives 75.0 percent.
                long memoryUsed = totalMemory - memoryInfo.availMem;
                if (totalMemory > 0) {
                    rtcStats.memoryTotalUsageRatio = 100.0 * memoryUsed / totalMemory;
                }
                // Asks for the memory of this process alone, so the result array holds at most the
                // one entry read below.
                int pid = android.os.Process.myPid();
                final int[] pids = new int[1];
                pids[0] = pid;
                final Debug.MemoryInfo[] miarray = activityManager.getProcessMemoryInfo(pids);
                if ((miarray != null) && (miarray.length > 0)) {
                    // Total PSS is reported in kB.
                    int totalPss = miarray[0].getTotalPss();
                    rtcStats.memoryAppUsageInKbytes = totalPss;
                    if (totalMemory > 0) {
                        // The kB are turned into bytes to match totalMem, e.g. 204800 kB out of 4
                        // GiB gives about 4.88 percent.
                        rtcStats.memoryAppUsageRatio = totalPss * 1024.0 * 100.0 / totalMemory;
                    }
                }
            }
        }

        // Each call returns a new object, so earlier summaries are not changed by later calls.
        return rtcStats;
    }

}
