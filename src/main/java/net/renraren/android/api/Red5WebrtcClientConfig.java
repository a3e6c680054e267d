/*
 * Holds every setting a client is built with as public mutable fields. Code can read or assign
 * them directly, as well as through Red5WebrtcClientBuilder. Fields with an initializer start at
 * the value written beside them; the rest start as null, false or 0. The constructor seeds
 * iceServers with three public STUN servers, and later additions are appended after them.
 * getVersion reports a fixed SDK version string.
 */
package net.renraren.android.api;

import android.app.Activity;
import android.media.projection.MediaProjection;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.RtpParameters;
import org.webrtc.SurfaceViewRenderer;

public class Red5WebrtcClientConfig {
  /**
   * A separate literal from BuildConfig.VERSION_NAME. The two hold the same text, but neither is
   * read from the other, so changing one leaves the other unchanged.
   */
  private static final String VERSION = "red5-android-sdk-2.1.0.2-release.b112.red5cloud";
  public Activity activity;
  public String serverIp;
  public String streamManagerHost;
  public String nodeGroup = "default";
  public String streamManagerAdminUsername;
  public String streamManagerAdminPassword;
  public String userName;
  public String password;
  public String token;
  public int port = 5080;
  public String streamName = "myStream";
  public String appName = "live";
  public String authToken;
  public boolean signalEnabled = true;
  public String mode = "live";
  public boolean enableDataChannel = true;
  public int keyFramerate = 3000;
  public boolean videoEnabled = true;
  public boolean audioEnabled = true;
  public int videoWidth = 1280;
  public int videoHeight = 720;
  public int videoFps = 30;
  public int videoBitrate = 1500;
  /**
   * Both start at 0. Nothing in the config checks that min is at most max or that either value is
   * positive.
   */
  public int maxVideoBitrate = 0;
  public int minVideoBitrate = 0;
  public RtpParameters.DegradationPreference degradationPreference =
      RtpParameters.DegradationPreference.BALANCED;
  public String videoCodec = "H264";
  public IRed5WebrtcClient.StreamSource videoSource = IRed5WebrtcClient.StreamSource.FRONT_CAMERA;
  /**
   * A mutable list that the constructor fills first, and builder methods only append to it. To use
   * only your own servers, clear this list through getConfig() first.
   */
  public List<PeerConnection.IceServer> iceServers = new ArrayList<>();
  public boolean trickleIceEnabled = true;
  /**
   * Typed as SurfaceViewRenderer, although the builder's setter for it takes a Red5Renderer.
   */
  public SurfaceViewRenderer videoRenderer;
  public RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
  public MediaProjection mediaProjection;
  public IRed5WebrtcClient.Red5EventListener eventListener;
  public boolean hwCodecAcceleration = true;
  public boolean useHardwareAcousticEchoCanceler = true;
  public boolean useHardwareNoiseSuppressor = true;
  public boolean noAudioProcessing = false;
  public boolean customAudioFeed = false;
  public boolean initiateBeforeStream = true;
  public boolean bluetoothEnabled = false;
  public boolean reconnectionEnabled = false;
  public String licenseKey;
  public String dtlsSetup;
  public String pubnubPublishKey;
  public String pubnubSubscribeKey;
  public String chatToken;
  public String chatUserId;
  public boolean forceHwDecoder = false;
  public IRed5WebrtcClient.DataChannelListener dataChannelListener;
  public IRed5WebrtcClient.ConferenceListener conferenceListener;
  public int iceGatheringTimeoutMs = 3000;
  public boolean statsCollectorEnabled = true;
  public int statsPollingIntervalMs = 2000;
  /**
   * The three STUN entries are added on every construction, before any builder call can run. They
   * therefore come before any server the builder appends.
   */
  public Red5WebrtcClientConfig() {
    iceServers.add(
        PeerConnection.IceServer.builder("stun:stun.l.google.com:19302")
            .createIceServer());
    iceServers.add(
        PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302")
            .createIceServer());
    iceServers.add(
        PeerConnection.IceServer.builder("stun:stun2.l.google.com:19302")
            .createIceServer());
  }

  /**
   * Static, so the version can be read without building a config or a client.
   */
  public static String getVersion() {
    return VERSION;
  }
}
