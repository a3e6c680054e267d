// Stand-in for Google's WebRTC for Android (org.webrtc), whose native engine loads only on devices: members the library calls, with the real signatures.
package org.webrtc;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Builds offers from the transceivers and data channel added, gathers one host candidate after
 * setLocalDescription (gathering completes only when no STUN or TURN server has to be asked),
 * then, once an answer with media is set, goes CHECKING and CONNECTED and fires onAddTrack for
 * each section the answer sends. Stats come from what the video sources were fed.
 */
public class PeerConnection {
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

  public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

  public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

  public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

  public enum TcpCandidatePolicy { ENABLED, DISABLED }

  public enum KeyType { RSA, ECDSA }

  public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    default void onConnectionChange(PeerConnectionState newState) {}

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    default void onIceCandidateError(IceCandidateErrorEvent event) {}

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    default void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {}

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}

    default void onRemoveTrack(RtpReceiver receiver) {}
  }

  public static class IceServer {
    public final List<String> urls;
    public final String username;
    public final String password;

    private IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(String uri) {
      return new Builder(uri);
    }

    public static class Builder {
      private final String uri;
      private String username = "";
      private String password = "";

      private Builder(String uri) {
        this.uri = uri;
      }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer(Arrays.asList(uri), username, password);
      }
    }
  }

  public static class RTCConfiguration {
    public IceTransportsType iceTransportsType = IceTransportsType.ALL;
    public List<IceServer> iceServers;
    public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
    public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
    public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
    public KeyType keyType = KeyType.ECDSA;
    public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
    public int iceCandidatePoolSize;
    public boolean disableIPv6OnWifi;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  private final PeerConnectionFactory factory;
  private final RTCConfiguration config;
  private final Observer observer;
  private final List<RtpTransceiver> transceivers = new ArrayList<>();
  private final String iceUfrag = UUID.randomUUID().toString().substring(0, 8);
  private final String icePwd = UUID.randomUUID().toString().replace("-", "");
  private DataChannel dataChannel;
  private volatile SessionDescription localDescription;
  private volatile boolean closed;

  PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
    this.factory = factory;
    this.config = config;
    this.observer = observer;
  }

  public SessionDescription getLocalDescription() {
    return localDescription;
  }

  public DataChannel createDataChannel(String label, DataChannel.Init init) {
    // Label and init are ignored, and only the latest channel is kept, so a second call replaces
    // the first in offers and state changes; the library keeps each channel with its own label and
    // settings.
    return call(() -> dataChannel = new DataChannel(label, factory.signalingThread));
  }

  public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
    MediaStreamTrack.MediaType type = MediaStreamTrack.VIDEO_TRACK_KIND.equals(track.kind())
        ? MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO : MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
    return call(() -> newTransceiver(type, track, init));
  }

  public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
    return call(() -> newTransceiver(mediaType, null, init));
  }

  private RtpTransceiver newTransceiver(MediaStreamTrack.MediaType type, MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
    RtpTransceiver transceiver = new RtpTransceiver(String.valueOf(transceivers.size()), type, track, init,
        factory.getRtpSenderCapabilities(type).codecs);
    transceivers.add(transceiver);
    return transceiver;
  }

  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    factory.signalingThread.execute(() -> {
      if (closed) {
        sdpObserver.onCreateFailure("PeerConnection is closed");
        return;
      }
      // Only mandatory OfferToReceiveAudio or OfferToReceiveVideo set to "true" take effect here,
      // each adding one receive-only transceiver when none of that kind exists; optional
      // constraints are ignored.
      for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
        boolean audio = pair.getKey().equals("OfferToReceiveAudio");
        if ((audio || pair.getKey().equals("OfferToReceiveVideo")) && "true".equals(pair.getValue())) {
          MediaStreamTrack.MediaType type = audio ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
          if (transceivers.stream().noneMatch(t -> t.mediaType == type)) {
            newTransceiver(type, null, new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY));
          }
        }
      }
      sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildOffer()));
    });
  }

  private String buildOffer() {
    StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    int sections = transceivers.size() + (dataChannel != null ? 1 : 0);
    sdp.append("a=group:BUNDLE");
    for (int i = 0; i < sections; i++) {
      sdp.append(' ').append(i);
    }
    sdp.append("\r\n");
    for (RtpTransceiver t : transceivers) {
      boolean video = t.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
      sdp.append("m=").append(video ? "video" : "audio").append(" 9 UDP/TLS/RTP/SAVPF");
      for (RtpCapabilities.CodecCapability codec : t.codecs) {
        sdp.append(' ').append(codec.preferredPayloadType);
      }
      sdp.append("\r\n");
      appendTransport(sdp, t.mid);
      sdp.append("a=").append(t.init.direction.name().toLowerCase().replace("_", "")).append("\r\na=rtcp-mux\r\n");
      for (RtpCapabilities.CodecCapability codec : t.codecs) {
        sdp.append("a=rtpmap:").append(codec.preferredPayloadType).append(' ').append(codec.name).append('/')
            .append(codec.clockRate).append(video ? "" : "/2").append("\r\n");
      }
      MediaStreamTrack track = t.sender.track();
      if (track != null) {
        String stream = t.init.streamIds.isEmpty() ? "-" : t.init.streamIds.get(0);
        sdp.append("a=msid:").append(stream).append(' ').append(track.id()).append("\r\n");
        sdp.append("a=ssrc:").append(ssrc(t)).append(" cname:stand-in\r\n");
      }
    }
    if (dataChannel != null) {
      sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n");
      appendTransport(sdp, String.valueOf(transceivers.size()));
      sdp.append("a=sctp-port:5000\r\n");
    }
    return sdp.toString();
  }

  /**
   * The fingerprint is a fixed value rather than one from a certificate made for this connection,
   * as in the library, and the config's key type is ignored.
   */
  private void appendTransport(StringBuilder sdp, String mid) {
    sdp.append("c=IN IP4 0.0.0.0\r\na=ice-ufrag:").append(iceUfrag).append("\r\na=ice-pwd:").append(icePwd)
        .append("\r\na=fingerprint:sha-256 00:11:22:33:44:55:66:77:88:99:AA:BB:CC:DD:EE:FF:00:11:22:33:44:55:66:77:88:99:AA:BB:CC:DD:EE:FF")
        .append("\r\na=setup:actpass\r\na=mid:").append(mid).append("\r\n");
  }

  /**
   * SSRCs here come from the mid, so mid "0" gives 1000 and mid "2" gives 1002, where the library
   * picks them at random.
   */
  private static long ssrc(RtpTransceiver transceiver) {
    return 1000L + Integer.parseInt(transceiver.mid);
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    factory.signalingThread.execute(() -> {
      if (closed) {
        sdpObserver.onSetFailure("PeerConnection is closed");
        return;
      }
      localDescription = sdp;
      // The state is HAVE_LOCAL_OFFER whatever the description's type, where the library follows
      // the type given.
      observer.onSignalingChange(SignalingState.HAVE_LOCAL_OFFER);
      sdpObserver.onSetSuccess();
      observer.onIceGatheringChange(IceGatheringState.GATHERING);
      // One loopback host candidate replaces the device's gathered addresses; its port is 50000
      // plus the low ten bits of the ufrag hash, so from 50000 to 51023.
      String candidate = "candidate:1 1 udp 2122260223 127.0.0.1 " + (50000 + (iceUfrag.hashCode() & 0x3ff)) + " typ host generation 0";
      localDescription = new SessionDescription(sdp.type, sdp.description.replace("a=mid:", "a=candidate:" + candidate.substring(10) + "\r\na=mid:"));
      observer.onIceCandidate(new IceCandidate("0", 0, candidate));
      boolean askServers = config.iceServers.stream().anyMatch(server -> !server.urls.isEmpty());
      // With any server URL configured, gathering stays in GATHERING for good, while the library
      // finishes once the servers answer or time out.
      if (!askServers) {
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
      }
    });
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    factory.signalingThread.execute(() -> {
      // Only the presence of "m=" is checked, where the library parses the whole description and
      // rejects malformed ones.
      if (closed || !sdp.description.contains("m=")) {
        sdpObserver.onSetFailure(closed ? "PeerConnection is closed" : "Failed to set remote answer sdp: no media section");
        return;
      }
      observer.onSignalingChange(SignalingState.STABLE);
      sdpObserver.onSetSuccess();
      for (String section : sdp.description.split("\r\nm=")) {
        boolean sends = section.contains("a=sendonly") || section.contains("a=sendrecv");
        int mid = section.indexOf("a=mid:");
        if (sends && mid >= 0) {
          String id = section.substring(mid + 6).split("\r\n")[0].trim();
          transceivers.stream().filter(t -> t.mid.equals(id))
              .forEach(t -> observer.onAddTrack(t.receiver, new MediaStream[0]));
        }
      }
      // States jump to CONNECTED at once, with no connectivity checks.
      observer.onIceConnectionChange(IceConnectionState.CHECKING);
      observer.onConnectionChange(PeerConnectionState.CONNECTING);
      observer.onIceConnectionChange(IceConnectionState.CONNECTED);
      observer.onConnectionChange(PeerConnectionState.CONNECTED);
      if (dataChannel != null) {
        dataChannel.setState(DataChannel.State.OPEN);
      }
    });
  }

  public void getStats(RTCStatsCollectorCallback callback) {
    factory.signalingThread.execute(() -> {
      long now = System.currentTimeMillis() * 1000;
      Map<String, RTCStats> stats = new HashMap<>();
      for (RtpTransceiver t : transceivers) {
        Map<String, Object> members = new HashMap<>();
        String kind = t.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? "video" : "audio";
        members.put("kind", kind);
        members.put("ssrc", ssrc(t));
        MediaStreamTrack track = t.sender.track();
        // Only send-only video and receive-only transceivers get entries, all of rtp kinds; the
        // library also reports codec, transport and candidate stats.
        if (t.init.direction == RtpTransceiver.RtpTransceiverDirection.SEND_ONLY && track instanceof VideoTrack) {
          VideoSource source = ((VideoTrack) track).source;
          long frames = source == null ? 0 : source.framesCaptured;
          long bytes = source == null ? 0 : source.bytesCaptured;
          members.put("packetsSent", BigInteger.valueOf((bytes + 1199) / 1200));
          members.put("bytesSent", BigInteger.valueOf(bytes));
          members.put("framesEncoded", frames);
          members.put("framesSent", frames);
          stats.put("OT" + t.mid, new RTCStats(now, "outbound-rtp", "OT" + t.mid, members));
        } else if (t.init.direction == RtpTransceiver.RtpTransceiverDirection.RECV_ONLY) {
          members.put("trackIdentifier", t.receiver.track().id());
          members.put("bytesReceived", BigInteger.ZERO);
          members.put("packetsReceived", 0L);
          members.put("packetsLost", 0);
          members.put("jitter", 0.0);
          stats.put("IT" + t.mid, new RTCStats(now, "inbound-rtp", "IT" + t.mid, members));
        }
      }
      callback.onStatsDelivered(new RTCStatsReport(now, stats));
    });
  }

  public void close() {
    call(() -> {
      if (!closed) {
        closed = true;
        if (dataChannel != null) {
          dataChannel.setState(DataChannel.State.CLOSED);
        }
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
        observer.onConnectionChange(PeerConnectionState.CLOSED);
        observer.onSignalingChange(SignalingState.CLOSED);
      }
      return null;
    });
  }

  public void dispose() {
    close();
  }

  /** Runs the work on the signalling thread and waits for it, as the real API calls do. */
  private <T> T call(Callable<T> work) {
    try {
      if (Thread.currentThread().getName().equals("signaling_thread")) {
        return work.call();
      }
      Future<T> result = factory.signalingThread.submit(work);
      return result.get();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
