/*
 * Runs one WebRTC session at a time, publishing camera, screen or custom video over WHIP or
 * receiving a stream over WHEP, with preview, data channel, stats, room joining and chat around
 * it. publish, subscribe and join first pass checkLicense, then queue work on a single-thread
 * executor that holds the session fields: startSession builds the peer connection,
 * createDataChannelAndOffer sets the local offer, and sendOffer POSTs it and applies the 201
 * answer. WebRTC and OkHttp callbacks hop back onto the executor and drop themselves when their
 * peer connection is no longer current. Listener events go to the main looper; release ends
 * everything and shuts the executor.
 */
package net.renraren.android.core;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioManager;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pubnub.api.models.consumer.PNStatus;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.renraren.android.api.IRed5WebrtcClient;
import net.renraren.android.api.PubnubClientListener;
import net.renraren.android.api.Red5WebrtcClientConfig;
import net.renraren.android.core.model.RTCStats;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.CapturerObserver;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.HardwareVideoDecoderFactory;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpCapabilities;
import org.webrtc.RtpParameters;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;
import org.webrtc.audio.AudioDeviceModule;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * The client behind IRed5WebrtcClient. One peer connection at a time publishes over WHIP or
 * subscribes over WHEP; its work runs on the executor, WebRTC calls back on its signalling thread,
 * and every Red5EventListener call is posted to the main thread.
 */
public class Red5WebrtcClient implements IRed5WebrtcClient {
    private static final String TAG = "Red5WebrtcClient";

    /**
     * Shared, mutable settings: publish, subscribe, join, changeCaptureFormat, changeVideoSource
     * and others write into it, so values set by one call carry over into later sessions.
     */
    public Red5WebrtcClientConfig config;
    public EglBase eglBase;
    public PeerConnectionFactory peerConnectionFactory;
    public AudioDeviceModule audioDeviceModule;
    /**
     * Bound to the main looper; carries every listener notification, renderer init and release,
     * the ICE gathering timeout and the stats polling timer.
     */
    public Handler mainHandler;
    /**
     * One thread, so queued tasks run strictly in submission order; the session fields are read
     * and written from its tasks, which is what keeps their updates in sequence.
     */
    public ExecutorService executor;
    public OkHttpClient httpClient;
    public StatsCollector statsCollector;
    public ChatClient chatClient;
    public ConferenceManager conferenceManager;

    /**
     * Connection of the running session, null between sessions; startSession treats non-null as a
     * session already running, and callbacks compare the connection they captured with it to spot
     * a replaced session.
     */
    public volatile PeerConnection peerConnection;
    public DataChannel dataChannel;
    public RtpSender videoSender;
    public RtpSender audioSender;
    /**
     * Set by the SDP observers once the answer is applied; trickle candidates wait for it.
     */
    public volatile boolean remoteDescriptionSet;
    /**
     * Trickle candidates gathered before the answer was applied and resourceUrl known; filled and
     * emptied only on the executor, cleared by flushIceCandidates and by endSession.
     */
    public final List<IceCandidate> pendingIceCandidates = new ArrayList<>();
    /**
     * Built from the answer's Location header; target of trickle PATCHes and of the DELETE in
     * endSession, null before the answer or when Location is unusable.
     */
    public String resourceUrl;
    /**
     * Guards sendOffer, which both the gathering-complete event and the gathering timeout can
     * reach; reset for each new offer.
     */
    public boolean offerSent;
    /**
     * Pending main-thread task that sends the offer without waiting for ICE gathering to finish;
     * removed once the offer goes out or the session ends.
     */
    public Runnable iceGatheringTimeout;
    public Runnable statsPoller;
    /**
     * Role of the current or last session: picks WHIP or WHEP, the SDP observer for the answer,
     * and which failure and stop paths act.
     */
    public boolean isPublisher;
    /**
     * Set only once the peer connection reports CONNECTED, not when publish is called; read from
     * any thread through isPublishing.
     */
    public volatile boolean publishing;
    public volatile boolean subscribing;
    public volatile boolean released;

    public SurfaceTextureHelper surfaceTextureHelper;
    public VideoCapturer videoCapturer;
    /**
     * Capturer handed in by setVideoCapturer for the CUSTOM source; this class never disposes it.
     */
    public VideoCapturer customVideoCapturer;
    public VideoSource videoSource;
    public VideoTrack localVideoTrack;
    public AudioSource audioSource;
    public AudioTrack localAudioTrack;
    public VideoTrack remoteVideoTrack;
    /**
     * Last renderer that was given init, so each renderer is initialised once although tracks are
     * attached to it many times.
     */
    public SurfaceViewRenderer initializedRenderer;
    public CustomVideoCapturer blackFrameCapturer;
    public BlackFrameSource blackFrameSource;
    /**
     * True while the video source is fed, by the capturer or, with sending video off, by black
     * frames.
     */
    public boolean capturing;
    /**
     * Lets stopPreview act only after startPreview, and stop calling it twice report
     * onPreviewStopped at most once.
     */
    public boolean previewing;
    /**
     * Volatile because toggleSendVideo writes it on the caller's thread before the executor reads
     * it in startCapture.
     */
    public volatile boolean sendVideoEnabled = true;
    public volatile boolean sendAudioEnabled = true;

    public Red5WebrtcClient(Red5WebrtcClientConfig config) {
        this.config = config;
        // Every listener callback and renderer call is posted through this handler, so they always
        // run on the main thread whatever thread raised them.
        mainHandler = new Handler(Looper.getMainLooper());
        // A single thread serialises all session, capture and renderer bookkeeping; see the field
        // notes above.
        executor = Executors.newSingleThreadExecutor();
        httpClient = new OkHttpClient();
        eglBase = EglBase.create();
        statsCollector = new StatsCollector();
        statsCollector.setContext(config.activity);

        // WebRTC must be initialised before the factory below is built.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(config.activity).createInitializationOptions());
        EglBase.Context eglContext = eglBase.getEglBaseContext();
        // With hardware acceleration the default encoder factory is used with Intel VP8 and H.264
        // High profile enabled; otherwise encoding is software only.
        VideoEncoderFactory encoderFactory = config.hwCodecAcceleration
                ? new DefaultVideoEncoderFactory(eglContext, true, true) : new SoftwareVideoEncoderFactory();
        // forceHwDecoder wins over hwCodecAcceleration; with neither set, decoding is software
        // only.
        VideoDecoderFactory decoderFactory = config.forceHwDecoder ? new HardwareVideoDecoderFactory(eglContext)
                : config.hwCodecAcceleration ? new DefaultVideoDecoderFactory(eglContext) : new SoftwareVideoDecoderFactory();
        audioDeviceModule = JavaAudioDeviceModule.builder(config.activity)
                .setUseHardwareAcousticEchoCanceler(config.useHardwareAcousticEchoCanceler)
                .setUseHardwareNoiseSuppressor(config.useHardwareNoiseSuppressor)
                .createAudioDeviceModule();
        peerConnectionFactory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(encoderFactory)
                .setVideoDecoderFactory(decoderFactory)
                .setAudioDeviceModule(audioDeviceModule)
                .createPeerConnectionFactory();

        // Chat is built only when a non-empty subscribe key is set; if construction throws, the
        // error goes to onChatError and chatClient stays null, so later chat calls report that
        // chat is not set up.
        if (config.pubnubSubscribeKey != null && !config.pubnubSubscribeKey.isEmpty()) {
            try {
                chatClient = new ChatClient(config.chatUserId, config.pubnubPublishKey, config.pubnubSubscribeKey, config.chatToken, config.activity, new ChatListener());
            } catch (RuntimeException e) {
                notifyListener(l -> l.onChatError(e.getMessage()));
            }
        }
    }

    /**
     * Reads the listener when the event is raised and posts the call to the main thread; with no
     * listener the event is dropped, and events arrive in the order they were posted.
     */
    private void notifyListener(Consumer<Red5EventListener> event) {
        Red5EventListener listener = config.eventListener;
        if (listener != null) {
            mainHandler.post(() -> event.accept(listener));
        }
    }

    /**
     * Same pattern as notifyListener, but for the data channel listener, which
     * setDataChannelListener can change at any time.
     */
    private void notifyDataChannel(Consumer<DataChannelListener> event) {
        DataChannelListener listener = config.dataChannelListener;
        if (listener != null) {
            mainHandler.post(() -> event.accept(listener));
        }
    }

    // ---- licence ----

    /**
     * Runs onValid only when the licence check passes or is not required; otherwise reports
     * onLicenseValidated(false, reason) and hands the reason to onRefused.
     */
    private void checkLicense(Runnable onValid, Consumer<String> onRefused) {
        // onValid runs on the caller's thread when no check is needed and on an OkHttp callback
        // thread after a successful check, so its targets must hand their work to the executor
        // themselves.
        boolean required;
        try {
            required = StringObfuscator.getNativeLicenseRequired();
        } catch (UnsatisfiedLinkError e) {
            // When the flag cannot be read because its native library is missing, the licence is
            // treated as required.
            required = true;
        }
        if (!required) {
            onValid.run();
            return;
        }
        // A null or empty key is refused at once, without any network call.
        if (config.licenseKey == null || config.licenseKey.isEmpty()) {
            refuseLicense("No license key set", onRefused);
            return;
        }
        try {
            // Request body is a JSON object with the key and this client's version, POSTed to the
            // service URL.
            JSONObject body = new JSONObject();
            body.put("licenseKey", config.licenseKey);
            body.put("version", getVersion());
            Request request = new Request.Builder().url(StringObfuscator.getServiceUrl())
                    .post(RequestBody.create(body.toString(), MediaType.parse("application/json"))).build();
            httpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    refuseLicense("License check failed: " + e.getMessage(), onRefused);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try (Response resp = response) {
                        JSONObject answer = new JSONObject(resp.body().string());
                        // Valid only when the status is 200 and the body's "valid" field is true;
                        // a body that is not JSON throws and ends in the catch below as a failed
                        // check.
                        if (resp.code() == 200 && answer.optBoolean("valid", false)) {
                            String message = answer.optString("message", "License valid");
                            notifyListener(l -> l.onLicenseValidated(true, message));
                            onValid.run();
                        } else {
                            // Reason carries the status code and any server message, for example
                            // "License refused: 403 expired".
                            refuseLicense("License refused: " + resp.code() + " " + answer.optString("message", ""), onRefused);
                        }
                    } catch (Exception e) {
                        refuseLicense("License check failed: " + e.getMessage(), onRefused);
                    }
                }
            });
        } catch (Exception e) {
            // Covers failures while building the request, such as a malformed service URL, before
            // any network call is made.
            refuseLicense("License check failed: " + e.getMessage(), onRefused);
        }
    }

    /**
     * Logs the reason, reports onLicenseValidated(false, reason), then hands it to onRefused,
     * which for publish and subscribe also raises onPublishFailed or onSubscribeFailed.
     */
    private void refuseLicense(String reason, Consumer<String> onRefused) {
        Log.e(TAG, reason);
        notifyListener(l -> l.onLicenseValidated(false, reason));
        onRefused.accept(reason);
    }

    // ---- publish and subscribe ----

    @Override
    public void publish(String publishKey) {
        // The stream name stays in config, so a later publish or subscribe with no argument reuses
        // it.
        config.streamName = publishKey;
        publish();
    }

    @Override
    public void publish() {
        checkLicense(this::startPublish, this::failPublish);
    }

    @Override
    public void subscribe(String subscribeKey) {
        config.streamName = subscribeKey;
        subscribe();
    }

    @Override
    public void subscribe() {
        checkLicense(this::startSubscribe, this::failSubscribe);
    }

    /**
     * Where publish goes on once the licence check passes.
     */
    void startPublish() {
        executor.execute(() -> {
            // Stops here when the client is released or a session already runs; startSession
            // reports the second case itself.
            if (!startSession(true)) {
                return;
            }
            // Reuses the media and capture that startPreview set up; both calls skip what already
            // exists.
            createLocalMedia();
            startCapture();
            // Audio and video share one stream id, the stream name, so both appear under one
            // stream in the offer.
            List<String> streamIds = Collections.singletonList(config.streamName);
            if (config.videoEnabled && localVideoTrack != null) {
                RtpTransceiver video = peerConnection.addTransceiver(localVideoTrack,
                        new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY, streamIds));
                // Codec order and encoding limits are set as soon as the sender exists, before the
                // offer is created.
                preferVideoCodec(video);
                videoSender = video.getSender();
                applyVideoEncoding();
            }
            if (config.audioEnabled && localAudioTrack != null) {
                audioSender = peerConnection.addTransceiver(localAudioTrack,
                        new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_ONLY, streamIds)).getSender();
                // When sending audio was switched off before publishing, the sender starts without
                // a track; toggleSendAudio puts the track back later.
                if (!sendAudioEnabled) {
                    audioSender.setTrack(null, false);
                }
            }
            // Video and audio transceivers are added before the offer, so they appear in it.
            createDataChannelAndOffer();
        });
    }

    /**
     * Where subscribe goes on once the licence check passes.
     */
    void startSubscribe() {
        executor.execute(() -> {
            if (!startSession(false)) {
                return;
            }
            // Receive-only transceivers carry no local tracks; the remote video reaches the
            // renderer through SessionObserver.onAddTrack.
            RtpTransceiver.RtpTransceiverInit receiveOnly = new RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.RECV_ONLY);
            if (config.videoEnabled) {
                preferVideoCodec(peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, receiveOnly));
            }
            if (config.audioEnabled) {
                peerConnection.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, receiveOnly);
            }
            createDataChannelAndOffer();
        });
    }

    /**
     * Creates the session's peer connection, configured as ConferenceManager configures its own.
     */
    private boolean startSession(boolean publisher) {
        // After release the factory is gone, so no new connection may be built.
        if (released) {
            return false;
        }
        // Only one session at a time: the second request fails in its own role and leaves the
        // running session untouched.
        if (peerConnection != null) {
            String reason = "A stream is already running";
            notifyListener(l -> {
                if (publisher) {
                    l.onPublishFailed(reason);
                } else {
                    l.onSubscribeFailed(reason);
                }
            });
            return false;
        }
        isPublisher = publisher;
        // The observer needs the connection it watches, which exists only after
        // createPeerConnection, so it is given the connection afterwards.
        SessionObserver observer = new SessionObserver();
        peerConnection = peerConnectionFactory.createPeerConnection(ConferenceManager.rtcConfiguration(config), observer);
        observer.pc = peerConnection;
        return true;
    }

    private void preferVideoCodec(RtpTransceiver transceiver) {
        List<RtpCapabilities.CodecCapability> codecs = new ArrayList<>(peerConnectionFactory.getRtpSenderCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO).codecs);
        // The sort is stable and false orders before true, so codecs whose name matches videoCodec
        // (case ignored) move to the front and the rest keep factory order; with "H264", the list
        // [VP8, H264, VP9] becomes [H264, VP8, VP9].
        codecs.sort((a, b) -> Boolean.compare(!a.name.equalsIgnoreCase(config.videoCodec), !b.name.equalsIgnoreCase(config.videoCodec)));
        transceiver.setCodecPreferences(codecs);
    }

    private void createDataChannelAndOffer() {
        // The data channel is created before the offer so that the offer includes it.
        if (config.enableDataChannel) {
            dataChannel = peerConnection.createDataChannel("red5", new DataChannel.Init());
            // For a room publisher the channel goes to ConferenceManager, which registers its own
            // observer; otherwise DataChannelObserver forwards its events to the
            // DataChannelListener.
            if (conferenceManager != null && isPublisher) {
                conferenceManager.setDataChannel(dataChannel);
                conferenceManager.registerDataChannelObserver();
            } else {
                dataChannel.registerObserver(new DataChannelObserver(dataChannel));
            }
        }
        // Per-offer flags are reset so candidates are queued and sendOffer can fire once for this
        // new offer.
        remoteDescriptionSet = false;
        offerSent = false;
        // The SDP callbacks act on this connection even if the field has moved on to another
        // session.
        PeerConnection pc = peerConnection;
        pc.createOffer(new SdpObserver() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                String description = sdp.description;
                if (config.dtlsSetup != null && !config.dtlsSetup.isEmpty()) {
                    // Rewrites the DTLS role in the local SDP; with dtlsSetup "passive",
                    // "a=setup:actpass" becomes "a=setup:passive", and this edited text is what is
                    // set locally and later POSTed.
                    description = description.replace("a=setup:actpass", "a=setup:" + config.dtlsSetup);
                }
                pc.setLocalDescription(this, new SessionDescription(sdp.type, description));
            }

            @Override
            public void onSetSuccess() {
                // With trickle ICE the offer goes out at once and candidates follow by PATCH;
                // otherwise it waits for gathering to complete or for this timeout, whichever
                // comes first, so it carries the candidates gathered so far.
                if (config.trickleIceEnabled) {
                    sendOffer(pc);
                } else {
                    iceGatheringTimeout = () -> sendOffer(pc);
                    mainHandler.postDelayed(iceGatheringTimeout, config.iceGatheringTimeoutMs);
                }
            }

            @Override
            public void onCreateFailure(String error) {
                failSession(pc, "Failed to create offer: " + error);
            }

            @Override
            public void onSetFailure(String error) {
                failSession(pc, "Failed to set local description: " + error);
            }
        }, new MediaConstraints());
    }

    /**
     * POSTs the local offer once: right away with trickle ICE, else when gathering completes or
     * its timeout runs out. A 201 answer is applied through LocalSdpObserver or RemoteSdpObserver.
     */
    private void sendOffer(PeerConnection pc) {
        executor.execute(() -> {
            // Makes the two non-trickle triggers idempotent: the first call sends, later ones and
            // those for a replaced connection return.
            if (pc != peerConnection || offerSent) {
                return;
            }
            offerSent = true;
            // Once the offer is on its way the gathering timeout must not fire again.
            mainHandler.removeCallbacks(iceGatheringTimeout);
            // Role captured now so the answer is handled for the session that sent the offer.
            boolean publisher = isPublisher;
            String kind = publisher ? "whip" : "whep";
            Request.Builder request;
            try {
                // The body is the current local description, so in the non-trickle case it
                // includes the candidates gathered so far.
                request = authorize(new Request.Builder().url(buildEndpointUrl(kind))
                        .post(RequestBody.create(pc.getLocalDescription().description, MediaType.parse("application/sdp"))));
            } catch (RuntimeException e) {
                failSession(pc, "Invalid " + kind.toUpperCase() + " URL: " + e.getMessage());
                return;
            }
            httpClient.newCall(request.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    failSession(pc, kind.toUpperCase() + " request failed: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try (Response resp = response) {
                        // Only 201 Created is accepted; any other status, 200 included, fails the
                        // session with the status code and message.
                        if (resp.code() != 201) {
                            failSession(pc, kind.toUpperCase() + " failed: " + resp.code() + " " + resp.message());
                            return;
                        }
                        // Answer and headers are read on the OkHttp thread, while the Response is
                        // still open, before the work moves to the executor.
                        String answer = resp.body().string();
                        String location = resp.header("Location");
                        String sessionHost = resp.header("Session-Host");
                        executor.execute(() -> {
                            // The session may have ended or been replaced while the request was in
                            // flight.
                            if (pc != peerConnection) {
                                return;
                            }
                            resourceUrl = buildResourceUrl(kind, location, sessionHost);
                            // The publisher and subscriber roles hand the answer to different SDP
                            // observers; these mark remoteDescriptionSet once it is applied.
                            SdpObserver observer = publisher ? new LocalSdpObserver(Red5WebrtcClient.this) : new RemoteSdpObserver(Red5WebrtcClient.this);
                            pc.setRemoteDescription(observer, new SessionDescription(SessionDescription.Type.ANSWER, answer));
                        });
                    } catch (IOException e) {
                        failSession(pc, kind.toUpperCase() + " answer could not be read: " + e.getMessage());
                    }
                }
            });
        });
    }

    /**
     * Adds a Bearer header only for a non-empty authToken; the builder is changed in place and
     * returned so calls can chain.
     */
    private Request.Builder authorize(Request.Builder request) {
        if (config.authToken != null && !config.authToken.isEmpty()) {
            request.addHeader("Authorization", "Bearer " + config.authToken);
        }
        return request;
    }

    /**
     * The stream manager proxy URL when streamManagerHost is set, with the options ConferenceManager
     * appends, else the server's own endpoint.
     */
    private String buildEndpointUrl(String kind) {
        HttpUrl.Builder url;
        if (config.streamManagerHost != null && !config.streamManagerHost.isEmpty()) {
            // Through a stream manager the URL is always https, with path
            // /as/v1/proxy/{kind}/{appName}/{streamName}.
            url = HttpUrl.get("https://" + streamManagerHost() + "/as/v1/proxy/" + kind + "/" + config.appName + "/" + config.streamName).newBuilder();
            if (config.signalEnabled) {
                // The signal parameter carries whether the data channel is enabled, as the string
                // true or false.
                url.addQueryParameter("signal", String.valueOf(config.enableDataChannel));
            }
            if (config.nodeGroup != null && !config.nodeGroup.isEmpty()) {
                url.addQueryParameter("nodeGroup", config.nodeGroup);
            }
            if (config.mode != null) {
                url.addQueryParameter("mode", config.mode);
            }
        } else {
            url = HttpUrl.get("http://" + config.serverIp + ":" + config.port + "/" + config.appName + "/" + kind + "/endpoint/" + config.streamName).newBuilder();
        }
        // Credentials go in as query parameters in both modes; HttpUrl encodes their values.
        if (config.userName != null) {
            url.addQueryParameter("user", config.userName);
        }
        if (config.password != null) {
            url.addQueryParameter("password", config.password);
        }
        if (config.token != null) {
            url.addQueryParameter("token", config.token);
        }
        return url.build().toString();
    }

    private String streamManagerHost() {
        String host = config.streamManagerHost;
        // Drops any scheme, keeping what follows the first "://", so a configured value works with
        // or without one.
        return host.contains("://") ? host.substring(host.indexOf("://") + 3) : host;
    }

    /**
     * The resource id is the Location header's last segment, as in ConferenceManager.
     */
    private String buildResourceUrl(String kind, String location, String sessionHost) {
        // Null when there is no Location header or it splits into fewer than two parts; trickle
        // PATCHes and the DELETE are then skipped.
        if (location == null || location.split("/").length < 2) {
            return null;
        }
        String[] parts = location.split("/");
        // split drops trailing empty strings, so "/a/b/res1" and "/a/b/res1/" both give resourceId
        // "res1".
        String resourceId = parts[parts.length - 1];
        if (config.streamManagerHost != null && !config.streamManagerHost.isEmpty()) {
            String url = "https://" + streamManagerHost() + "/as/v1/proxy/" + kind + "/" + config.appName + "/" + config.streamName + "/" + resourceId;
            // A non-empty Session-Host header is passed on as the host query parameter of the
            // resource URL.
            return sessionHost != null && !sessionHost.isEmpty() ? url + "?host=" + sessionHost : url;
        }
        // Without a stream manager the resource sits beside the endpoint, for example
        // /live/whip/resource/example/res1.
        return "http://" + config.serverIp + ":" + config.port + "/" + config.appName + "/" + kind + "/resource/" + config.streamName + "/" + resourceId;
    }

    /**
     * Sends the candidates queued while the answer was pending, as one trickle PATCH.
     */
    void flushIceCandidates() {
        executor.execute(() -> {
            if (!pendingIceCandidates.isEmpty()) {
                // The queue is copied before sending and then cleared, so all waiting candidates
                // go out in one PATCH.
                sendTrickleCandidates(new ArrayList<>(pendingIceCandidates));
                pendingIceCandidates.clear();
            }
        });
    }

    private void sendTrickleCandidates(List<IceCandidate> candidates) {
        // Without a resource URL or local description the candidates are dropped with a warning,
        // not queued again.
        if (resourceUrl == null || peerConnection == null || peerConnection.getLocalDescription() == null) {
            Log.w(TAG, "Cannot send trickle candidates - no resource URL or local description");
            return;
        }
        // The fragment body is built by ConferenceManager.trickleFragment from the local SDP and
        // the candidates.
        String fragment = ConferenceManager.trickleFragment(peerConnection.getLocalDescription().description, candidates, false);
        Request request = authorize(new Request.Builder().url(resourceUrl)
                .patch(RequestBody.create(fragment, MediaType.parse("application/trickle-ice-sdpfrag")))).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "Trickle PATCH failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Body closed at once; the status code stays readable afterwards. PATCH failures
                // are only logged and do not end the session.
                response.close();
                if (!response.isSuccessful()) {
                    Log.w(TAG, "Trickle PATCH failed with status: " + response.code());
                }
            }
        });
    }

    private void failSession(PeerConnection pc, String reason) {
        // Failures raised for a connection that is no longer current are ignored.
        if (pc == peerConnection) {
            if (isPublisher) {
                failPublish(reason);
            } else {
                failSubscribe(reason);
            }
        }
    }

    /**
     * Also reached straight from a refused licence check, when no session may exist; endSession
     * runs only if the current role is publisher, so a refused publish does not end a running
     * subscription.
     */
    void failPublish(String reason) {
        Log.e(TAG, "Publish failed: " + reason);
        executor.execute(() -> {
            if (isPublisher) {
                endSession();
            }
            notifyListener(l -> l.onPublishFailed(reason));
        });
    }

    /**
     * Mirror of failPublish for the subscriber role.
     */
    void failSubscribe(String reason) {
        Log.e(TAG, "Subscribe failed: " + reason);
        executor.execute(() -> {
            if (!isPublisher) {
                endSession();
            }
            notifyListener(l -> l.onSubscribeFailed(reason));
        });
    }

    /**
     * Leaves the room, DELETEs the resource and closes the peer connection.
     */
    private void endSession() {
        // Runs on the executor. Only publisher sessions are tied to a room, so only they leave it.
        if (conferenceManager != null && isPublisher) {
            conferenceManager.disconnect();
            conferenceManager = null;
        }
        mainHandler.removeCallbacks(iceGatheringTimeout);
        mainHandler.removeCallbacks(statsPoller);
        // Bluetooth SCO is turned on only once a session connects, so it is turned off only if one
        // did.
        if (publishing || subscribing) {
            setBluetoothSco(false);
        }
        publishing = false;
        subscribing = false;
        // The DELETE is sent without waiting; its outcome is only logged and does not hold up the
        // teardown.
        if (resourceUrl != null) {
            httpClient.newCall(authorize(new Request.Builder().url(resourceUrl).delete()).build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.w(TAG, "DELETE of the session failed: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) {
                    response.close();
                }
            });
        }
        if (remoteVideoTrack != null && config.videoRenderer != null) {
            remoteVideoTrack.removeSink(config.videoRenderer);
        }
        remoteVideoTrack = null;
        if (peerConnection != null) {
            PeerConnection pc = peerConnection;
            // The field is cleared before close so that callbacks raised while closing see a
            // replaced connection and do nothing.
            peerConnection = null;
            pc.close();
            // The data channel is disposed after the connection closes and before the connection
            // itself is disposed.
            if (dataChannel != null) {
                dataChannel.dispose();
            }
            pc.dispose();
        }
        dataChannel = null;
        videoSender = null;
        audioSender = null;
        resourceUrl = null;
        remoteDescriptionSet = false;
        // Leaves every per-session field reset, so startSession can build the next connection.
        pendingIceCandidates.clear();
    }

    @Override
    public void stopPublish() {
        executor.execute(() -> {
            // Does nothing unless a publisher session exists, and only then reports
            // onPublishStopped.
            if (peerConnection != null && isPublisher) {
                endSession();
                notifyListener(Red5EventListener::onPublishStopped);
            }
        });
    }

    @Override
    public void stopSubscribe() {
        executor.execute(() -> {
            if (peerConnection != null && !isPublisher) {
                endSession();
                notifyListener(Red5EventListener::onSubscribeStopped);
            }
        });
    }

    @Override
    public void stop() {
        // Four tasks are queued in this order: the publisher session ends, the subscriber session
        // ends, the preview stops (and with no session left it stops capture), and finally capture
        // stops even when no preview was shown.
        stopPublish();
        stopSubscribe();
        stopPreview();
        executor.execute(this::stopCapture);
    }

    @Override
    public boolean isPublishing() {
        return publishing;
    }

    @Override
    public boolean isSubscribing() {
        return subscribing;
    }

    private void onConnected(PeerConnection pc) {
        executor.execute(() -> {
            // Runs once per session: repeated CONNECTED events, or ones for a replaced connection,
            // are ignored.
            if (pc != peerConnection || publishing || subscribing) {
                return;
            }
            setBluetoothSco(true);
            if (isPublisher) {
                publishing = true;
                notifyListener(Red5EventListener::onPublishStarted);
            } else {
                subscribing = true;
                notifyListener(Red5EventListener::onSubscribeStarted);
            }
            if (config.statsCollectorEnabled) {
                statsCollector.resetCounters();
                // The poller reschedules itself on the main thread every statsPollingIntervalMs
                // while publishing or subscribing; the first poll comes one interval after
                // connecting, and endSession removes it.
                statsPoller = new Runnable() {
                    @Override
                    public void run() {
                        if (publishing || subscribing) {
                            getStats();
                            mainHandler.postDelayed(this, config.statsPollingIntervalMs);
                        }
                    }
                };
                mainHandler.postDelayed(statsPoller, config.statsPollingIntervalMs);
            }
        });
    }

    private void onFailed(PeerConnection pc) {
        executor.execute(() -> {
            if (pc != peerConnection) {
                return;
            }
            // With reconnection the same role starts again on a fresh connection, going straight
            // to startPublish or startSubscribe without a new licence check.
            if (config.reconnectionEnabled) {
                Log.w(TAG, "Connection failed, starting the stream again");
                boolean publisher = isPublisher;
                endSession();
                if (publisher) {
                    startPublish();
                } else {
                    startSubscribe();
                }
            } else {
                failSession(pc, "Connection failed");
            }
        });
    }

    private void setBluetoothSco(boolean on) {
        // Does nothing unless Bluetooth is enabled and an activity is set.
        if (!config.bluetoothEnabled || config.activity == null) {
            return;
        }
        AudioManager audioManager = (AudioManager) config.activity.getSystemService(Context.AUDIO_SERVICE);
        if (on) {
            // Turning on sets communication mode before starting SCO; turning off undoes the steps
            // in reverse order.
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        } else {
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    /**
     * Observes the session's peer connection; events of a connection already replaced are only
     * reported, never acted on.
     */
    private class SessionObserver implements PeerConnection.Observer {
        /**
         * Assigned in startSession right after the connection is created.
         */
        PeerConnection pc;

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            Log.d(TAG, "Signaling state: " + newState);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            // Maps the WebRTC enum to the API enum by constant name; valueOf throws
            // IllegalArgumentException for a name the API enum lacks.
            IceConnectionState state = IceConnectionState.valueOf(newState.name());
            notifyListener(l -> l.onIceConnectionStateChanged(state));
        }

        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
            PeerConnectionState state = PeerConnectionState.valueOf(newState.name());
            notifyListener(l -> l.onConnectionStateChanged(state));
            // Every state is reported, but only CONNECTED and FAILED change the session.
            if (newState == PeerConnection.PeerConnectionState.CONNECTED) {
                onConnected(pc);
            } else if (newState == PeerConnection.PeerConnectionState.FAILED) {
                onFailed(pc);
            }
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            // In the non-trickle case gathering completion sends the offer; offerSent makes this
            // or the timeout, whichever comes first, the only send.
            if (newState == PeerConnection.IceGatheringState.COMPLETE && !config.trickleIceEnabled) {
                sendOffer(pc);
            }
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // Without trickle ICE the candidates travel inside the offer instead.
            if (!config.trickleIceEnabled) {
                return;
            }
            executor.execute(() -> {
                if (pc != peerConnection) {
                    return;
                }
                // Sent at once when the answer is applied and the resource known; otherwise queued
                // for flushIceCandidates.
                if (remoteDescriptionSet && resourceUrl != null) {
                    sendTrickleCandidates(Collections.singletonList(candidate));
                } else {
                    pendingIceCandidates.add(candidate);
                }
            });
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onAddStream(MediaStream stream) {
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            // Only video tracks are handled here; they are sent to the renderer, and audio tracks
            // get no sink.
            MediaStreamTrack track = receiver.track();
            if (track instanceof VideoTrack) {
                executor.execute(() -> {
                    if (pc == peerConnection) {
                        remoteVideoTrack = (VideoTrack) track;
                        showOnRenderer(remoteVideoTrack);
                    }
                });
            }
        }
    }

    // ---- data channel ----

    private class DataChannelObserver implements DataChannel.Observer {
        private final DataChannel channel;

        DataChannelObserver(DataChannel channel) {
            this.channel = channel;
        }

        @Override
        public void onBufferedAmountChange(long previousAmount) {
        }

        @Override
        public void onStateChange() {
            // Other states, such as CONNECTING or CLOSING, are not reported.
            DataChannel.State state = channel.state();
            if (state == DataChannel.State.OPEN) {
                notifyDataChannel(DataChannelListener::onDataChannelOpen);
            } else if (state == DataChannel.State.CLOSED) {
                notifyDataChannel(DataChannelListener::onDataChannelClosed);
            }
        }

        @Override
        public void onMessage(DataChannel.Buffer buffer) {
            // The bytes are copied out before posting, because the listener runs later on the main
            // thread.
            byte[] data = new byte[buffer.data.remaining()];
            buffer.data.get(data);
            if (buffer.binary) {
                notifyDataChannel(l -> l.onDataChannelMessage(data));
            } else {
                // Text messages are decoded as UTF-8, matching how sendDataChannelMessage(String)
                // encodes them.
                String message = new String(data, StandardCharsets.UTF_8);
                notifyDataChannel(l -> l.onDataChannelMessage(message));
            }
        }
    }

    @Override
    public void sendDataChannelMessage(String message) {
        sendDataChannelBuffer(message.getBytes(StandardCharsets.UTF_8), false);
    }

    @Override
    public void sendDataChannelMessage(byte[] data) {
        sendDataChannelBuffer(data, true);
    }

    /**
     * Failures go to onDataChannelError instead of being thrown: a missing or not-open channel, or
     * send returning false.
     */
    private void sendDataChannelBuffer(byte[] data, boolean binary) {
        DataChannel channel = dataChannel;
        if (channel == null || channel.state() != DataChannel.State.OPEN) {
            notifyDataChannel(l -> l.onDataChannelError("Data channel is not open"));
        } else if (!channel.send(new DataChannel.Buffer(ByteBuffer.wrap(data), binary))) {
            notifyDataChannel(l -> l.onDataChannelError("Data channel message could not be sent"));
        }
    }

    @Override
    public boolean isDataChannelOpen() {
        DataChannel channel = dataChannel;
        return channel != null && channel.state() == DataChannel.State.OPEN;
    }

    @Override
    public void setDataChannelListener(DataChannelListener listener) {
        // Stored in config and read at each event, so a new listener takes effect for the next
        // event.
        config.dataChannelListener = listener;
    }

    // ---- preview and capture ----

    @Override
    public void startPreview() {
        executor.execute(() -> {
            // Creates media and starts capture only if not done before, then attaches the local
            // track to the renderer.
            createLocalMedia();
            startCapture();
            showOnRenderer(localVideoTrack);
            previewing = true;
            notifyListener(Red5EventListener::onPreviewStarted);
        });
    }

    @Override
    public void stopPreview() {
        executor.execute(() -> {
            if (!previewing) {
                return;
            }
            previewing = false;
            // Capture keeps running while a publisher session sends the track; stop ends it after
            // the session has ended.
            if (peerConnection == null || !isPublisher) {
                stopCapture();
            }
            if (localVideoTrack != null && config.videoRenderer != null) {
                localVideoTrack.removeSink(config.videoRenderer);
            }
            notifyListener(Red5EventListener::onPreviewStopped);
        });
    }

    private void createLocalMedia() {
        // Local media is built once and kept across sessions until release; when no capturer can
        // be made, the track still exists but receives no frames.
        if (videoSource == null && config.videoEnabled) {
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", eglBase.getEglBaseContext());
            videoCapturer = createVideoCapturer(config.videoSource);
            // The source is marked as screencast only when a screen capturer feeds it.
            videoSource = peerConnectionFactory.createVideoSource(videoCapturer != null && videoCapturer.isScreencast());
            if (videoCapturer != null) {
                videoCapturer.initialize(surfaceTextureHelper, config.activity, videoSource.getCapturerObserver());
            }
            localVideoTrack = peerConnectionFactory.createVideoTrack("video0", videoSource);
        }
        if (audioSource == null && config.audioEnabled) {
            MediaConstraints audioConstraints = new MediaConstraints();
            if (config.noAudioProcessing) {
                // These four constraints, all set to false, turn off echo cancellation, automatic
                // gain control, the high-pass filter and noise suppression.
                for (String key : new String[] {"googEchoCancellation", "googAutoGainControl", "googHighpassFilter", "googNoiseSuppression"}) {
                    audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(key, "false"));
                }
            }
            audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
            localAudioTrack = peerConnectionFactory.createAudioTrack("audio0", audioSource);
        }
    }

    private VideoCapturer createVideoCapturer(StreamSource source) {
        // Returns null after reporting onError when the needed input is missing; callers then go
        // on without a capturer.
        if (source == StreamSource.SCREEN) {
            if (config.mediaProjection == null) {
                notifyListener(l -> l.onError("No media projection set for screen capture"));
                return null;
            }
            return new ScreenCapturer(config.mediaProjection);
        }
        if (source == StreamSource.CUSTOM) {
            if (customVideoCapturer == null) {
                notifyListener(l -> l.onError("No custom video capturer set"));
            }
            // The custom capturer is returned even when null, after the error is reported.
            return customVideoCapturer;
        }
        Camera2Enumerator enumerator = new Camera2Enumerator(config.activity);
        for (String name : enumerator.getDeviceNames()) {
            // FRONT_CAMERA takes the first front-facing device; any other source takes the first
            // back-facing one.
            if (source == StreamSource.FRONT_CAMERA ? enumerator.isFrontFacing(name) : enumerator.isBackFacing(name)) {
                return enumerator.createCapturer(name, null);
            }
        }
        notifyListener(l -> l.onError("No camera found for " + source));
        return null;
    }

    private void startCapture() {
        // Needs a video source and is a no-op while already capturing, so repeated calls cannot
        // start a capturer twice.
        if (videoSource == null || capturing) {
            return;
        }
        capturing = true;
        // With sending video off, the camera stays idle and black frames at the configured size
        // and rate feed the same source and track.
        if (!sendVideoEnabled) {
            blackFrameCapturer = new CustomVideoCapturer();
            blackFrameCapturer.initialize(surfaceTextureHelper, config.activity, videoSource.getCapturerObserver());
            blackFrameCapturer.startCapture(config.videoWidth, config.videoHeight, config.videoFps);
            blackFrameSource = new BlackFrameSource(blackFrameCapturer);
            blackFrameSource.start();
        } else if (videoCapturer != null) {
            videoCapturer.startCapture(config.videoWidth, config.videoHeight, config.videoFps);
        }
    }

    private void stopCapture() {
        if (!capturing) {
            return;
        }
        capturing = false;
        // Stops whichever feed startCapture chose: the black frame source if present, otherwise
        // the camera or screen capturer.
        if (blackFrameSource != null) {
            blackFrameSource.stop();
            blackFrameCapturer.dispose();
            blackFrameSource = null;
            blackFrameCapturer = null;
        } else if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException clears.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void showOnRenderer(VideoTrack track) {
        SurfaceViewRenderer renderer = config.videoRenderer;
        if (track == null || renderer == null) {
            return;
        }
        // init is posted to the main thread once per renderer; the track is attached right away.
        if (renderer != initializedRenderer) {
            initializedRenderer = renderer;
            mainHandler.post(() -> {
                renderer.init(eglBase.getEglBaseContext(), null);
                renderer.setScalingType(config.scalingType);
            });
        }
        track.addSink(renderer);
    }

    @Override
    public void setVideoRenderer(SurfaceViewRenderer renderer) {
        executor.execute(() -> {
            SurfaceViewRenderer old = config.videoRenderer;
            if (old != null) {
                if (localVideoTrack != null) {
                    localVideoTrack.removeSink(old);
                }
                if (remoteVideoTrack != null) {
                    remoteVideoTrack.removeSink(old);
                }
            }
            config.videoRenderer = renderer;
            // After swapping, shows the remote track if there is one, else the local track while
            // capturing, else nothing.
            showOnRenderer(remoteVideoTrack != null ? remoteVideoTrack : capturing ? localVideoTrack : null);
        });
    }

    @Override
    public void onActivityResume() {
        executor.execute(() -> {
            // Stops and restarts a running capture when the activity resumes.
            if (capturing) {
                stopCapture();
                startCapture();
            }
        });
    }

    @Override
    public void switchCamera() {
        executor.execute(() -> {
            // Only camera capturers can switch; for screen, custom or no capturer the call does
            // nothing.
            if (videoCapturer instanceof CameraVideoCapturer) {
                ((CameraVideoCapturer) videoCapturer).switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                    @Override
                    public void onCameraSwitchDone(boolean isFrontCamera) {
                        // Records the new facing so a later capturer creation picks the same side.
                        config.videoSource = isFrontCamera ? StreamSource.FRONT_CAMERA : StreamSource.REAR_CAMERA;
                    }

                    @Override
                    public void onCameraSwitchError(String error) {
                        notifyListener(l -> l.onError("Camera switch failed: " + error));
                    }
                });
            }
        });
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        executor.execute(() -> {
            // Stored for later capture starts; applied now only while a camera capture runs, not
            // black frames.
            config.videoWidth = width;
            config.videoHeight = height;
            config.videoFps = framerate;
            if (capturing && sendVideoEnabled && videoCapturer != null) {
                videoCapturer.changeCaptureFormat(width, height, framerate);
            }
        });
    }

    /**
     * Swaps the capturer that feeds the same video source and track.
     */
    @Override
    public void changeVideoSource(StreamSource streamSource) {
        executor.execute(() -> {
            // Before local media exists only the choice is stored, and createLocalMedia uses it
            // later.
            if (videoSource == null) {
                config.videoSource = streamSource;
                return;
            }
            VideoCapturer capturer = createVideoCapturer(streamSource);
            // When the new capturer cannot be made, the current one keeps running.
            if (capturer == null) {
                return;
            }
            boolean wasCapturing = capturing;
            stopCapture();
            // The application's own capturer is never disposed here.
            if (videoCapturer != null && videoCapturer != customVideoCapturer) {
                videoCapturer.dispose();
            }
            videoCapturer = capturer;
            // Feeds the same source and track, so a running publish keeps sending without
            // renegotiation.
            videoCapturer.initialize(surfaceTextureHelper, config.activity, videoSource.getCapturerObserver());
            config.videoSource = streamSource;
            if (wasCapturing) {
                startCapture();
            }
        });
    }

    @Override
    public VideoCapturer getVideoCapturer() {
        return videoCapturer;
    }

    @Override
    public void setVideoCapturer(VideoCapturer videoCapturer) {
        customVideoCapturer = videoCapturer;
    }

    /**
     * Captures config.mediaProjection onto a virtual display drawn into the capture texture.
     */
    private static class ScreenCapturer implements VideoCapturer, VideoSink {
        private final MediaProjection mediaProjection;
        private SurfaceTextureHelper surfaceTextureHelper;
        private Context context;
        private CapturerObserver capturerObserver;
        private VirtualDisplay virtualDisplay;
        /**
         * Ends capture when the projection stops, if a virtual display is still open.
         */
        private final MediaProjection.Callback projectionCallback = new MediaProjection.Callback() {
            @Override
            public void onStop() {
                if (virtualDisplay != null) {
                    stopCapture();
                }
            }
        };

        ScreenCapturer(MediaProjection mediaProjection) {
            this.mediaProjection = mediaProjection;
            // The projection callback runs on the main looper.
            mediaProjection.registerCallback(projectionCallback, new Handler(Looper.getMainLooper()));
        }

        @Override
        public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
            this.surfaceTextureHelper = surfaceTextureHelper;
            this.context = context;
            this.capturerObserver = capturerObserver;
        }

        @Override
        public void startCapture(int width, int height, int framerate) {
            // The texture is resized to the requested size, and the virtual display draws into a
            // Surface over that texture.
            surfaceTextureHelper.setTextureSize(width, height);
            virtualDisplay = mediaProjection.createVirtualDisplay("Red5ScreenCapture", width, height,
                    context.getResources().getDisplayMetrics().densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                    new Surface(surfaceTextureHelper.getSurfaceTexture()), null, null);
            // Each frame drawn into the texture reaches onFrame, which passes it to the observer.
            surfaceTextureHelper.startListening(this);
            capturerObserver.onCapturerStarted(true);
        }

        @Override
        public void stopCapture() {
            surfaceTextureHelper.stopListening();
            if (virtualDisplay != null) {
                virtualDisplay.release();
                virtualDisplay = null;
            }
            capturerObserver.onCapturerStopped();
        }

        @Override
        public void changeCaptureFormat(int width, int height, int framerate) {
            // A format change closes the virtual display and opens a new one at the new size.
            stopCapture();
            startCapture(width, height, framerate);
        }

        @Override
        public void dispose() {
            mediaProjection.unregisterCallback(projectionCallback);
        }

        @Override
        public boolean isScreencast() {
            return true;
        }

        @Override
        public void onFrame(VideoFrame frame) {
            capturerObserver.onFrameCaptured(frame);
        }
    }

    // ---- local media ----

    @Override
    public void setVideoEnabled(boolean enabled) {
        // Applied straight away on the caller's thread; does nothing before local media exists.
        if (localVideoTrack != null) {
            localVideoTrack.setEnabled(enabled);
        }
    }

    @Override
    public void setAudioEnabled(boolean enabled) {
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(enabled);
        }
    }

    @Override
    public boolean isLocalVideoTrackEnabled() {
        return localVideoTrack != null && localVideoTrack.enabled();
    }

    @Override
    public boolean isLocalAudioTrackEnabled() {
        return localAudioTrack != null && localAudioTrack.enabled();
    }

    /**
     * While sending video is off, the camera stops and black frames feed the same video source.
     */
    @Override
    public void toggleSendVideo(boolean enable) {
        // The flag is set before the task so that startCapture, when called by the task, sees the
        // new value.
        sendVideoEnabled = enable;
        executor.execute(() -> {
            // Restarts only when the running feed is the wrong one: blackFrameSource null means
            // the camera feeds the track, so enable false while the camera runs restarts into
            // black frames, and the reverse.
            if (capturing && (blackFrameSource == null) != enable) {
                stopCapture();
                startCapture();
            }
            if (conferenceManager != null) {
                conferenceManager.sendCameraState(enable);
            }
        });
    }

    @Override
    public void toggleSendAudio(boolean enable) {
        sendAudioEnabled = enable;
        executor.execute(() -> {
            if (audioSender != null) {
                // Detaches or reattaches the track on the sender, without passing ownership, so
                // the track stays alive either way.
                audioSender.setTrack(enable ? localAudioTrack : null, false);
            }
            if (conferenceManager != null) {
                conferenceManager.sendMicState(enable);
            }
        });
    }

    @Override
    public boolean isSendVideoEnabled() {
        return sendVideoEnabled;
    }

    @Override
    public boolean isSendAudioEnabled() {
        return sendAudioEnabled;
    }

    // ---- encoding ----

    @Override
    public void setVideoBitrate(int videoBitrate) {
        config.videoBitrate = videoBitrate;
        executor.execute(this::applyVideoEncoding);
    }

    @Override
    public void setDegradationPreference(RtpParameters.DegradationPreference degradationPreference) {
        config.degradationPreference = degradationPreference;
        executor.execute(this::applyVideoEncoding);
    }

    /**
     * Bit rates are configured in kbps; the sender takes bps. maxVideoBitrate, when set, caps
     * videoBitrate.
     */
    private void applyVideoEncoding() {
        if (videoSender == null) {
            return;
        }
        RtpParameters parameters = videoSender.getParameters();
        parameters.degradationPreference = config.degradationPreference;
        // With videoBitrate 1500 and maxVideoBitrate 1000 the cap is 1,000,000 bps; with
        // maxVideoBitrate 0 it is 1,500,000 bps. minVideoBitrate is applied only when positive.
        int maxKbps = config.maxVideoBitrate > 0 ? Math.min(config.videoBitrate, config.maxVideoBitrate) : config.videoBitrate;
        for (RtpParameters.Encoding encoding : parameters.encodings) {
            encoding.maxBitrateBps = maxKbps * 1000;
            if (config.minVideoBitrate > 0) {
                encoding.minBitrateBps = config.minVideoBitrate * 1000;
            }
        }
        // Does nothing before the video sender exists; startPublish calls this again once it does.
        videoSender.setParameters(parameters);
    }

    // ---- stats ----

    @Override
    public void getStats() {
        executor.execute(() -> {
            PeerConnection pc = peerConnection;
            // With no session the stats are still delivered, built from the collector's current
            // state.
            if (pc == null) {
                deliverStats();
                return;
            }
            // The report arrives on a WebRTC thread and moves back to the executor before touching
            // the collector.
            pc.getStats(report -> executor.execute(() -> {
                statsCollector.processReport(report);
                if (conferenceManager != null) {
                    // In a room, participant reports are added before the combined stats are
                    // delivered.
                    conferenceManager.getStats(participantReports -> {
                        statsCollector.processParticipantReports(participantReports);
                        deliverStats();
                    });
                } else {
                    deliverStats();
                }
            }));
        });
    }

    private void deliverStats() {
        RTCStats stats = statsCollector.buildStats();
        notifyListener(l -> l.onRtcStats(stats));
    }

    // ---- conference ----

    @Override
    public void join(String roomId, String fullName, String participantId, String token, String contextId) {
        // A refused licence is reported as a publish failure.
        checkLicense(() -> startJoin(roomId, fullName, participantId, token), this::failPublish);
    }

    /**
     * Where join goes on once the licence check passes: the room is joined over the data channel
     * of the publish, once the server reports the publish started.
     */
    void startJoin(String roomId, String fullName, String participantId, String token) {
        // The participant id becomes the stream name and the data channel is turned on, so the
        // publish opens the channel the room manager uses.
        config.streamName = participantId;
        config.enableDataChannel = true;
        // The manager is created in a task queued before startPublish's, so it exists when the
        // publish reaches createDataChannelAndOffer.
        executor.execute(() -> conferenceManager = new ConferenceManager(roomId, participantId, token, "publisher", fullName,
                peerConnectionFactory, config, executor, httpClient, eglBase, mainHandler));
        startPublish();
    }

    // ---- chat ----

    private class ChatListener implements PubnubClientListener {
        @Override
        public void onMessageReceived(String channel, JsonElement message) {
            notifyListener(l -> l.onChatMessageReceived(channel, message));
        }

        @Override
        public void onStatusChanged(PNStatus status) {
            Log.d(TAG, "Chat status: " + status.getCategory());
        }

        @Override
        public void onConnected() {
            notifyListener(Red5EventListener::onChatConnected);
        }

        @Override
        public void onDisconnected() {
            notifyListener(Red5EventListener::onChatDisconnected);
        }

        @Override
        public void onSendError(String channel, String message) {
            notifyListener(l -> l.onChatSendError(channel, message));
        }

        @Override
        public void onSendSuccess(String channel, Long timetoken) {
            notifyListener(l -> l.onChatSendSuccess(channel, timetoken));
        }
    }

    private ChatClient chat() {
        if (chatClient == null) {
            // Reports onChatError and returns null, so each chat call below skips its work.
            notifyListener(l -> l.onChatError("Chat is not set up: no PubNub subscribe key"));
        }
        return chatClient;
    }

    @Override
    public void sendChatJsonMessage(String channel, JsonObject message, Object correlationId) {
        if (chat() != null) {
            chatClient.publishJson(channel, message, correlationId);
        }
    }

    @Override
    public void sendChatTextMessage(String channel, String message, Object correlationId) {
        if (chat() != null) {
            chatClient.publishText(channel, message, correlationId);
        }
    }

    @Override
    public void subscribeChatChannel(String channel) {
        if (chat() != null) {
            chatClient.subscribe(channel);
        }
    }

    @Override
    public void unsubscribeChatChannel(String channel) {
        if (chat() != null) {
            chatClient.unsubscribe(channel);
        }
    }

    @Override
    public void setChatToken(String token) {
        config.chatToken = token;
        if (chat() != null) {
            chatClient.setChatToken(token);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<String> getSubscribedChatChannels() {
        // Returns an empty list without reporting an error when chat is not set up.
        return chatClient != null ? chatClient.getSubscribedChannels() : Collections.emptyList();
    }

    @Override
    public void disconnectChat() {
        if (chat() != null) {
            chatClient.disconnect();
        }
    }

    @Override
    public void destroyChat() {
        if (chat() != null) {
            chatClient.destroy();
            // Cleared so later chat calls report that chat is not set up.
            chatClient = null;
        }
    }

    // ---- client ----

    @Override
    public Red5WebrtcClientConfig getConfig() {
        return config;
    }

    @Override
    public String getVersion() {
        return Red5WebrtcClientConfig.getVersion();
    }

    /**
     * Ends whatever runs, then frees the local media, factory, EglBase, renderer, chat and
     * executor.
     */
    @Override
    public void release() {
        // A second call does nothing.
        if (released) {
            return;
        }
        // stop queues its tasks before the cleanup task, so sessions and capture end before the
        // media is freed.
        stop();
        executor.execute(() -> {
            // The application's own capturer is left for its owner.
            if (videoCapturer != null && videoCapturer != customVideoCapturer) {
                videoCapturer.dispose();
            }
            videoCapturer = null;
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
            }
            if (videoSource != null) {
                videoSource.dispose();
            }
            if (audioSource != null) {
                audioSource.dispose();
            }
            videoSource = null;
            audioSource = null;
            localVideoTrack = null;
            localAudioTrack = null;
            peerConnectionFactory.dispose();
            audioDeviceModule.release();
            SurfaceViewRenderer renderer = config.videoRenderer;
            if (renderer != null) {
                // The renderer was initialised on the main thread, so its release is posted there
                // too.
                mainHandler.post(renderer::release);
            }
            eglBase.release();
            if (chatClient != null) {
                chatClient.destroy();
                chatClient = null;
            }
        });
        // shutdown lets queued tasks finish; the wait lasts at most five seconds, and released is
        // set after it.
        executor.shutdown();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        released = true;
    }

    @Override
    public boolean isReleased() {
        return released;
    }
}
