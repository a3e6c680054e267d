/*
 * Declares the public contract of a WebRTC streaming client: publishing and subscribing streams,
 * local preview and capture control, chat over named channels, conference rooms and a data
 * channel. builder() returns a Red5WebrtcClientBuilder that assembles the configuration, which
 * getConfig() reads back later. Most control methods return void, so callers learn outcomes
 * through the nested listener interfaces. The nested enums name the sources, modes and connection
 * states that those calls and callbacks use.
 */
package net.renraren.android.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.renraren.android.core.Red5Renderer;
import net.renraren.android.core.model.RTCStats;
import net.renraren.android.core.model.Red5ConferenceParticipant;

import org.webrtc.RtpParameters;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;

public interface IRed5WebrtcClient {
  /**
   * Each call creates a fresh builder with its own default config, so nothing is shared between
   * two calls.
   */
  static Red5WebrtcClientBuilder builder() {
    return new Red5WebrtcClientBuilder();
  }

  /**
   * Serves both as the starting source in the config (default FRONT_CAMERA) and as the argument to
   * changeVideoSource at run time.
   */
  public enum StreamSource {
    SCREEN,
    FRONT_CAMERA,
    REAR_CAMERA,
    CUSTOM
  }

  /**
   * Enums and interfaces nested in an interface are implicitly public and static, so leaving out
   * the modifier here changes nothing.
   */
  enum IceConnectionState {
    NEW,
    CHECKING,
    CONNECTED,
    COMPLETED,
    FAILED,
    DISCONNECTED,
    CLOSED
  }

  /**
   * Unlike IceConnectionState, it has CONNECTING where that enum has CHECKING, and it has no
   * COMPLETED, so the two enums cannot be mapped to each other by ordinal.
   */
  public enum PeerConnectionState {
    NEW,
    CONNECTING,
    CONNECTED,
    DISCONNECTED,
    FAILED,
    CLOSED
  }

  /**
   * Set through the config's eventListener field. Failure callbacks carry a message string rather
   * than an exception object.
   */
  public interface Red5EventListener {
    void onPublishStarted();

    void onPublishStopped();

    void onPublishFailed(String error);

    void onSubscribeStarted();

    void onSubscribeStopped();

    void onSubscribeFailed(String error);

    void onIceConnectionStateChanged(IceConnectionState state);

    void onConnectionStateChanged(PeerConnectionState state);

    void onError(String error);

    void onPreviewStarted();

    void onPreviewStopped();

    void onLicenseValidated(boolean isValid, String message);

    /**
     * message is a JsonElement, so it may be a primitive, an array or an object. A handler has to
     * check its kind before reading fields from it.
     */
    void onChatMessageReceived(String channel, JsonElement message);

    void onChatConnected();

    void onChatDisconnected();

    void onChatSendError(String channel, String message);

    void onChatSendSuccess(String channel, Long timetoken);

    void onChatError(String error);

    void onRtcStats(RTCStats stats);
  }

  /**
   * Red5WebrtcClientConfig.mode is a String (default "live"), not this enum, and nothing in the
   * config ties the two together.
   */
  public enum Mode {
    PUBLISH,
    SUBSCRIBE
  }

  /**
   * Text and binary payloads arrive through two overloads of onDataChannelMessage. An implementer
   * must override both, since neither has a default body.
   */
  interface DataChannelListener {
    void onDataChannelOpen();

    void onDataChannelClosed();

    void onDataChannelMessage(String message);

    void onDataChannelMessage(byte[] message);

    void onDataChannelError(String error);
  }

  /**
   * onParticipantJoined passes a Red5Renderer for each participant. Later audio and video changes
   * for that participant arrive by streamName through onParticipantMediaUpdate.
   */
  interface ConferenceListener {
    void onJoinRoomSuccess(String roomId,
                           ArrayList<Red5ConferenceParticipant> participants);

    void onJoinRoomFailed(int errorCode, String roomId);

    void onParticipantJoined(String streamName,
                             String role,
                             String fullName,
                             boolean audio,
                             boolean video,
                             Red5Renderer renderer);

    void onParticipantLeft(String streamName);

    void onParticipantMediaUpdate(final String streamName,
                                  final boolean audio,
                                  final boolean video,
                                  long seq);
  }

  void publish(String publishKey);

  void publish();

  void startPreview();

  void stopPreview();

  void subscribe(String subscribeKey);

  void subscribe();

  void stopPublish();

  void stopSubscribe();

  void stop();

  void switchCamera();

  /**
   * The contract declares set*Enabled and toggleSend* as separate operations. Each has its own
   * query: isLocal*TrackEnabled for the first and isSend*Enabled for the second.
   */
  void setVideoEnabled(boolean enabled);

  void setAudioEnabled(boolean enabled);

  void toggleSendVideo(boolean enable);

  void toggleSendAudio(boolean enable);

  boolean isSendVideoEnabled();

  boolean isSendAudioEnabled();

  boolean isLocalVideoTrackEnabled();

  boolean isLocalAudioTrackEnabled();

  void changeCaptureFormat(int width, int height, int framerate);

  void changeVideoSource(StreamSource streamSource);

  void setVideoBitrate(int videoBitrate);

  /**
   * The builder already sets a starting value (config default BALANCED); this method changes it
   * after construction.
   */
  void setDegradationPreference(
      RtpParameters.DegradationPreference degradationPreference);

  /**
   * Returns nothing. The only stats type in this contract reaches callers through
   * Red5EventListener.onRtcStats.
   */
  void getStats();

  boolean isPublishing();

  boolean isSubscribing();

  boolean isReleased();

  VideoCapturer getVideoCapturer();

  void setVideoCapturer(VideoCapturer videoCapturer);

  Red5WebrtcClientConfig getConfig();

  String getVersion();

  void setVideoRenderer(SurfaceViewRenderer renderer);

  void onActivityResume();

  void release();

  /**
   * correlationId is an untyped Object, so this interface puts no limit on what callers pass.
   */
  void sendChatJsonMessage(String channel, JsonObject message, Object correlationId);

  void sendChatTextMessage(String channel, String message, Object correlationId);

  void subscribeChatChannel(String channel);

  void unsubscribeChatChannel(String channel);

  void setChatToken(String token);

  List<String> getSubscribedChatChannels();

  void disconnectChat();

  void destroyChat();

  /**
   * Takes five strings and returns nothing. The results defined for rooms are the join success and
   * failure callbacks on ConferenceListener.
   */
  void join(String roomId, String fullName, String participantId, String token, String contextId);

  void sendDataChannelMessage(String message);

  /**
   * Binary counterpart of the String overload; it mirrors the two onDataChannelMessage overloads
   * on DataChannelListener.
   */
  void sendDataChannelMessage(byte[] data);

  boolean isDataChannelOpen();

  void setDataChannelListener(DataChannelListener listener);
}
