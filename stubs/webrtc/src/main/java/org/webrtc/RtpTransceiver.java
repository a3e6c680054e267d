// Stand-in for Google's WebRTC for Android (org.webrtc), whose native engine loads only on devices: members the library calls, with the real signatures.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Pairs a sender holding the given track with a receiver whose new track gets a random id.
 * setCodecPreferences stores a copy and always reports success, unlike WebRTC, which can reject
 * unsupported codecs.
 */
public class RtpTransceiver {
  public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }

  public static final class RtpTransceiverInit {
    final RtpTransceiverDirection direction;
    final List<String> streamIds;

    public RtpTransceiverInit() {
      this(RtpTransceiverDirection.SEND_RECV);
    }

    public RtpTransceiverInit(RtpTransceiverDirection direction) {
      this(direction, Collections.emptyList());
    }

    public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds) {
      this.direction = direction;
      this.streamIds = new ArrayList<>(streamIds);
    }
  }

  final String mid;
  final MediaStreamTrack.MediaType mediaType;
  final RtpTransceiverInit init;
  final RtpSender sender;
  final RtpReceiver receiver;
  volatile List<RtpCapabilities.CodecCapability> codecs;

  RtpTransceiver(String mid, MediaStreamTrack.MediaType mediaType, MediaStreamTrack track, RtpTransceiverInit init, List<RtpCapabilities.CodecCapability> codecs) {
    this.mid = mid;
    this.mediaType = mediaType;
    this.init = init;
    this.sender = new RtpSender(track);
    boolean video = mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
    String trackId = UUID.randomUUID().toString();
    this.receiver = new RtpReceiver(video ? new VideoTrack(trackId) : new AudioTrack(trackId));
    this.codecs = codecs;
  }

  public RtpSender getSender() {
    return sender;
  }

  public RtcError setCodecPreferences(List<RtpCapabilities.CodecCapability> codecs) {
    this.codecs = new ArrayList<>(codecs);
    return RtcError.success();
  }
}
