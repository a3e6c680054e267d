// Stand-in for Google's WebRTC for Android (org.webrtc), whose native engine loads only on devices: members the library calls, with the real signatures.
package org.webrtc;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.webrtc.audio.AudioDeviceModule;

public class PeerConnectionFactory {
  public static class InitializationOptions {
    public static class Builder {
      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }

    public static Builder builder(Context applicationContext) {
      return new Builder();
    }
  }

  public static class Builder {
    /**
     * The audio device module and both codec factories are dropped here; the library builds its
     * media engine from them.
     */
    public Builder setAudioDeviceModule(AudioDeviceModule audioDeviceModule) {
      return this;
    }

    public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
      return this;
    }

    public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      return new PeerConnectionFactory();
    }
  }

  /** Every callback of the connections made here comes from this thread, as from the real signalling thread. */
  final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "signaling_thread");
    thread.setDaemon(true);
    return thread;
  });

  public static void initialize(InitializationOptions options) {}

  public static Builder builder() {
    return new Builder();
  }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    return new PeerConnection(this, rtcConfig, observer);
  }

  public VideoSource createVideoSource(boolean isScreencast) {
    return new VideoSource();
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    VideoTrack track = new VideoTrack(id);
    track.source = source;
    source.tracks.add(track);
    return track;
  }

  public AudioSource createAudioSource(MediaConstraints constraints) {
    return new AudioSource();
  }

  public AudioTrack createAudioTrack(String id, AudioSource source) {
    return new AudioTrack(id);
  }

  /**
   * A fixed codec list replaces what the device's encoders support: opus at 111 for audio, and
   * VP8, VP9, H264 and AV1 for video.
   */
  public RtpCapabilities getRtpSenderCapabilities(MediaStreamTrack.MediaType mediaType) {
    List<RtpCapabilities.CodecCapability> codecs = new ArrayList<>();
    if (mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO) {
      codecs.add(codec(111, "opus", mediaType, 48000));
    } else {
      codecs.add(codec(96, "VP8", mediaType, 90000));
      codecs.add(codec(98, "VP9", mediaType, 90000));
      codecs.add(codec(102, "H264", mediaType, 90000));
      codecs.add(codec(35, "AV1", mediaType, 90000));
    }
    return new RtpCapabilities(codecs);
  }

  private static RtpCapabilities.CodecCapability codec(int payloadType, String name, MediaStreamTrack.MediaType kind, int clockRate) {
    RtpCapabilities.CodecCapability codec = new RtpCapabilities.CodecCapability();
    codec.preferredPayloadType = payloadType;
    codec.name = name;
    codec.kind = kind;
    codec.clockRate = clockRate;
    return codec;
  }

  public void dispose() {
    signalingThread.shutdown();
  }
}
