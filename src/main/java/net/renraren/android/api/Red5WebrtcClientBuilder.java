/*
 * Collects client settings into a single Red5WebrtcClientConfig through chained setters. Each
 * setter writes one config field, or appends to iceServers, and returns this. build() then hands
 * that config to the Red5WebrtcClient constructor. No setter checks its argument, so nulls and
 * zero or negative numbers are stored as given, and any checking falls to the client. The builder
 * keeps exactly one config for its lifetime, and build() and getConfig() both expose that same
 * instance rather than a copy. Setters called after build() therefore still modify the object the
 * built client received.
 */
package net.renraren.android.api;

import android.app.Activity;
import android.media.projection.MediaProjection;

import net.renraren.android.core.Red5Renderer;
import net.renraren.android.core.Red5WebrtcClient;

import org.webrtc.PeerConnection;
import org.webrtc.RendererCommon;
import org.webrtc.RtpParameters;

public class Red5WebrtcClientBuilder {
  /**
   * Created once per builder with the config's own defaults, including three STUN servers. Nothing
   * here reassigns it, build() included.
   */
  private Red5WebrtcClientConfig config = new Red5WebrtcClientConfig();
  public Red5WebrtcClientBuilder() {}

  /**
   * Can be called more than once. Every client built from this builder receives the same config
   * object, so their settings are not independent of each other.
   */
  public Red5WebrtcClient build() {
    return new Red5WebrtcClient(config);
  }

  public Red5WebrtcClientBuilder setActivity(Activity activity) {
    config.activity = activity;
    return this;
  }

  public Red5WebrtcClientBuilder setServerIp(String serverIp) {
    config.serverIp = serverIp;
    return this;
  }

  public Red5WebrtcClientBuilder setStreamManagerHost(String streamManagerHost) {
    config.streamManagerHost = streamManagerHost;
    return this;
  }

  public Red5WebrtcClientBuilder setNodeGroup(String nodeGroup) {
    config.nodeGroup = nodeGroup;
    return this;
  }

  public Red5WebrtcClientBuilder setStreamManagerAdminUsername(String streamManagerAdminUsername) {
    config.streamManagerAdminUsername = streamManagerAdminUsername;
    return this;
  }

  public Red5WebrtcClientBuilder setStreamManagerAdminPassword(String streamManagerAdminPassword) {
    config.streamManagerAdminPassword = streamManagerAdminPassword;
    return this;
  }

  public Red5WebrtcClientBuilder setUserName(String userName) {
    config.userName = userName;
    return this;
  }

  public Red5WebrtcClientBuilder setPassword(String password) {
    config.password = password;
    return this;
  }

  public Red5WebrtcClientBuilder setToken(String token) {
    config.token = token;
    return this;
  }

  /**
   * Stored as given; the config default is 5080, and no range check is made here.
   */
  public Red5WebrtcClientBuilder setPort(int port) {
    config.port = port;
    return this;
  }

  public Red5WebrtcClientBuilder setStreamName(String streamName) {
    config.streamName = streamName;
    return this;
  }

  public Red5WebrtcClientBuilder setAppName(String appName) {
    config.appName = appName;
    return this;
  }

  public Red5WebrtcClientBuilder setAuthToken(String authToken) {
    config.authToken = authToken;
    return this;
  }

  public Red5WebrtcClientBuilder setSignalEnabled(boolean signalEnabled) {
    config.signalEnabled = signalEnabled;
    return this;
  }

  /**
   * mode is a free-form String (default "live") rather than IRed5WebrtcClient.Mode. Nothing here
   * checks it against that enum's values.
   */
  public Red5WebrtcClientBuilder setMode(String mode) {
    config.mode = mode;
    return this;
  }

  public Red5WebrtcClientBuilder setDataChannelEnabled(boolean enableDataChannel) {
    config.enableDataChannel = enableDataChannel;
    return this;
  }

  public Red5WebrtcClientBuilder setKeyFramerate(int keyFramerate) {
    config.keyFramerate = keyFramerate;
    return this;
  }

  public Red5WebrtcClientBuilder setVideoEnabled(boolean videoEnabled) {
    config.videoEnabled = videoEnabled;
    return this;
  }

  public Red5WebrtcClientBuilder setAudioEnabled(boolean audioEnabled) {
    config.audioEnabled = audioEnabled;
    return this;
  }

  public Red5WebrtcClientBuilder setVideoWidth(int videoWidth) {
    config.videoWidth = videoWidth;
    return this;
  }

  public Red5WebrtcClientBuilder setVideoHeight(int videoHeight) {
    config.videoHeight = videoHeight;
    return this;
  }

  public Red5WebrtcClientBuilder setVideoFps(int videoFps) {
    config.videoFps = videoFps;
    return this;
  }

  public Red5WebrtcClientBuilder setVideoBitrate(int videoBitrate) {
    config.videoBitrate = videoBitrate;
    return this;
  }

  /**
   * The config defaults for both max and min are 0. These setters do not check that min stays at
   * or below max.
   */
  public Red5WebrtcClientBuilder setMaxVideoBitrate(int maxVideoBitrate) {
    config.maxVideoBitrate = maxVideoBitrate;
    return this;
  }

  public Red5WebrtcClientBuilder setMinVideoBitrate(int minVideoBitrate) {
    config.minVideoBitrate = minVideoBitrate;
    return this;
  }

  public Red5WebrtcClientBuilder setVideoCodec(String videoCodec) {
    config.videoCodec = videoCodec;
    return this;
  }

  public Red5WebrtcClientBuilder setVideoSource(IRed5WebrtcClient.StreamSource videoSource) {
    config.videoSource = videoSource;
    return this;
  }

  /**
   * Appends rather than replaces. The three default STUN entries stay in the list, and adding the
   * same server twice leaves two entries.
   */
  public Red5WebrtcClientBuilder addIceServer(PeerConnection.IceServer iceServer) {
    config.iceServers.add(iceServer);
    return this;
  }

  /**
   * Accepts a Red5Renderer but stores it in a SurfaceViewRenderer field. This compiles only
   * because Red5Renderer is a SurfaceViewRenderer subtype, and the config keeps no record that the
   * narrower type was given.
   */
  public Red5WebrtcClientBuilder setVideoRenderer(Red5Renderer videoRenderer) {
    config.videoRenderer = videoRenderer;
    return this;
  }

  public Red5WebrtcClientBuilder setScalingType(RendererCommon.ScalingType scalingType) {
    config.scalingType = scalingType;
    return this;
  }

  public Red5WebrtcClientBuilder setMediaProjection(MediaProjection mediaProjection) {
    config.mediaProjection = mediaProjection;
    return this;
  }

  public Red5WebrtcClientBuilder setEventListener(IRed5WebrtcClient.Red5EventListener eventListener) {
    config.eventListener = eventListener;
    return this;
  }

  public Red5WebrtcClientBuilder setHwCodecAcceleration(boolean hwCodecAcceleration) {
    config.hwCodecAcceleration = hwCodecAcceleration;
    return this;
  }

  public Red5WebrtcClientBuilder setUseHardwareAcousticEchoCanceler(boolean useHardwareAcousticEchoCanceler) {
    config.useHardwareAcousticEchoCanceler = useHardwareAcousticEchoCanceler;
    return this;
  }

  public Red5WebrtcClientBuilder setUseHardwareNoiseSuppressor(boolean useHardwareNoiseSuppressor) {
    config.useHardwareNoiseSuppressor = useHardwareNoiseSuppressor;
    return this;
  }

  public Red5WebrtcClientBuilder setNoAudioProcessing(boolean noAudioProcessing) {
    config.noAudioProcessing = noAudioProcessing;
    return this;
  }

  public Red5WebrtcClientBuilder setCustomAudioFeed(boolean customAudioFeed) {
    config.customAudioFeed = customAudioFeed;
    return this;
  }

  public Red5WebrtcClientBuilder setInitiateBeforeStream(boolean initiateBeforeStream) {
    config.initiateBeforeStream = initiateBeforeStream;
    return this;
  }

  public Red5WebrtcClientBuilder setBluetoothEnabled(boolean bluetoothEnabled) {
    config.bluetoothEnabled = bluetoothEnabled;
    return this;
  }

  public Red5WebrtcClientBuilder setReconnectionEnabled(boolean reconnectionEnabled) {
    config.reconnectionEnabled = reconnectionEnabled;
    return this;
  }

  /**
   * Stored unchanged. The config default is null, and the builder neither checks nor transforms
   * the key.
   */
  public Red5WebrtcClientBuilder setLicenseKey(String licenseKey) {
    config.licenseKey = licenseKey;
    return this;
  }

  /**
   * Config default is 3000. Zero or negative values are stored as given.
   */
  public Red5WebrtcClientBuilder setIceGatheringTimeoutMs(int iceGatheringTimeoutMs) {
    config.iceGatheringTimeoutMs = iceGatheringTimeoutMs;
    return this;
  }

  /**
   * A free-form String with a null default. The builder does not check it against any set of
   * allowed values.
   */
  public Red5WebrtcClientBuilder setDtlsSetup(String dtlsSetup) {
    config.dtlsSetup = dtlsSetup;
    return this;
  }

  public Red5WebrtcClientBuilder setForceHwDecoder(boolean force) {
    config.forceHwDecoder = force;
    return this;
  }

  public Red5WebrtcClientBuilder setPubnubPublishKey(String pubnubPublishKey) {
    config.pubnubPublishKey = pubnubPublishKey;
    return this;
  }

  public Red5WebrtcClientBuilder setPubnubSubscribeKey(String pubnubSubscribeKey) {
    config.pubnubSubscribeKey = pubnubSubscribeKey;
    return this;
  }

  public Red5WebrtcClientBuilder setChatToken(String chatToken) {
    config.chatToken = chatToken;
    return this;
  }

  public Red5WebrtcClientBuilder setChatUserId(String chatUserId) {
    config.chatUserId = chatUserId;
    return this;
  }

  /**
   * Builds the IceServer at once from a single URI and its credentials, then appends it the same
   * way addIceServer does. Despite the name, it does not replace an earlier TURN entry, so calling
   * it twice yields two servers.
   */
  public Red5WebrtcClientBuilder setTurnServer(String turnServerUri, String username, String password) {
    config.iceServers.add(PeerConnection.IceServer.builder(turnServerUri).setUsername(username).setPassword(password).createIceServer());
    return this;
  }

  public Red5WebrtcClientBuilder setDataChannelListener(IRed5WebrtcClient.DataChannelListener dataChannelListener) {
    config.dataChannelListener = dataChannelListener;
    return this;
  }

  public Red5WebrtcClientBuilder setConferenceListener(IRed5WebrtcClient.ConferenceListener conferenceListener) {
    config.conferenceListener = conferenceListener;
    return this;
  }

  /**
   * Sets the starting preference only (config default BALANCED).
   * IRed5WebrtcClient.setDegradationPreference is the run-time counterpart.
   */
  public Red5WebrtcClientBuilder setDegradationPreference(RtpParameters.DegradationPreference degradationPreference) {
    config.degradationPreference = degradationPreference;
    return this;
  }

  /**
   * Config default is 2000. Stored as given, with no lower bound.
   */
  public Red5WebrtcClientBuilder setStatsPollingIntervalMs(int statsPollingIntervalMs) {
    config.statsPollingIntervalMs = statsPollingIntervalMs;
    return this;
  }

  public Red5WebrtcClientBuilder setStatsCollectorEnabled(boolean enabled) {
    config.statsCollectorEnabled = enabled;
    return this;
  }

  public Red5WebrtcClientBuilder setTrickleIceEnabled(boolean enabled) {
    config.trickleIceEnabled = enabled;
    return this;
  }

  /**
   * Returns the live config, not a copy. Edits made through it affect later build() calls and the
   * config already passed to clients built earlier.
   */
  public Red5WebrtcClientConfig getConfig() {
    return config;
  }
}
