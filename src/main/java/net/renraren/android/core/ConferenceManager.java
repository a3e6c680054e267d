/*
 * Runs the receiving side of a conference room. It trades JSON text messages with the server over
 * a data channel it is handed: join, leave and mute messages go out, and join responses,
 * room-state changes and participant updates come in. Remote users are kept in remoteParticipants,
 * keyed by uid, and for each remote publisher it builds one peer connection whose offer is POSTed
 * over HTTP (WHEP), with the answer applied when it comes back. With trickle ICE the offer goes
 * out at once and candidates follow in PATCH requests to a resource URL derived from the answer's
 * headers; otherwise the offer waits for ICE gathering to finish or time out. Work runs on the
 * WebRTC callback threads, the given executor, OkHttp callback threads and the main handler, which
 * runs the timers and most listener calls, and the closed flag set by disconnect makes delayed
 * subscribes and most observer callbacks return early.
 */
package net.renraren.android.core;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import net.renraren.android.api.IRed5WebrtcClient;
import net.renraren.android.api.Red5WebrtcClientConfig;
import net.renraren.android.core.model.Red5ConferenceParticipant;
import net.renraren.android.core.model.RemoteConferenceParticipant;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.IceCandidateErrorEvent;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

public class ConferenceManager {
    public IRed5WebrtcClient.ConferenceListener listener;
    /**
     * One entry per online remote user, keyed by uid, which is the remote user's streamName.
     * Subscriber-role users get an entry but never a peer connection. Entries are added by
     * handleRoomUsers and handleRoomState, removed by the CLOSED branch of PeerObserver, and all
     * cleared by disconnect. The map is read and written from the executor, the main handler and
     * WebRTC callback threads.
     */
    public final Map<String, RemoteConferenceParticipant> remoteParticipants = new HashMap<>();
    public PeerConnectionFactory peerConnectionFactory;
    public ExecutorService executor;
    public OkHttpClient httpClient;
    public EglBase eglBase;
    public Handler mainHandler;
    /**
     * Filled in the constructor so that every offer made by sendOffer asks to receive both audio
     * and video.
     */
    public MediaConstraints mediaConstraints = new MediaConstraints();
    public Red5WebrtcClientConfig config;
    /**
     * Supplied from outside through setDataChannel. Each outgoing message needs it non-null and
     * OPEN, and registerDataChannelObserver needs it non-null.
     */
    public DataChannel dataChannel;
    /**
     * Set to true only by a join response with status 200. The shown code never resets it.
     */
    public boolean joined;
    /**
     * Set by disconnect before any teardown, so that callbacks and delayed work that arrive
     * afterwards see it and stop.
     */
    public boolean closed;
    public String roomId;
    public String userId;
    public String conferenceToken;
    public String role;
    public String metaData;


    /**
     * One object serves both createOffer and the setLocalDescription that follows, because
     * onCreateSuccess passes itself as the observer. So onSetSuccess means the local offer is in
     * place, and that is where the choice is made about when the WHEP offer gets POSTed.
     */
    public class OfferObserver implements SdpObserver {
        public RemoteConferenceParticipant participant;

        public OfferObserver(RemoteConferenceParticipant participant) {
            this.participant = participant;
        }

        public void onCreateSuccess(SessionDescription sdp) {
            participant.getPeerConnection().setLocalDescription(this, sdp);
        }

        public void onSetSuccess() {
            // Trickle mode POSTs the offer right away with whatever candidates it already holds.
            // Later candidates go through queueTrickleCandidate, and the timer makes sure
            // end-of-candidates is eventually sent even if gathering never reports COMPLETE.
            if (config.trickleIceEnabled) {
                Log.d("ConferenceManager", "Trickle ICE enabled, sending WHEP offer immediately for participant: " + participant.getUid());
                scheduleTrickleIceTimeout(participant);
                SessionDescription offer = participant.getPeerConnection().getLocalDescription();
                if (offer != null) {
                    sendWhepOffer(offer, participant);
                }
            } else {
                // Without trickle ICE the POST is deferred to onIceGatheringChange at COMPLETE, or
                // to this timer, so the offer carries the candidates gathered by then.
                scheduleIceGatheringTimeout(participant);
            }
        }

        public void onCreateFailure(String error) {
            Log.e("ConferenceManager", "Failed to create WHEP offer: " + error);
        }

        public void onSetFailure(String error) {
            Log.e("ConferenceManager", "Failed to set WHEP local offer: " + error);
        }
    }

    /**
     * Handles only the setRemoteDescription of the server's answer. Its success is what allows
     * trickle candidates to be PATCHed to the server.
     */
    public class RemoteDescriptionObserver implements SdpObserver {
        private RemoteConferenceParticipant participant;

        public RemoteDescriptionObserver(RemoteConferenceParticipant participant) {
            this.participant = participant;
        }

        public void onCreateSuccess(SessionDescription sdp) {
        }

        public void onSetSuccess() {
            Log.d("ConferenceManager", "Remote participant ConferenceManager: participant " + participant.getUid() + " - Remote SDP set successfully");
            // This flag is set before the flush, and queueTrickleCandidate checks it (with the
            // resource ID). So candidates generated from this point on are sent directly instead
            // of being added to the queue that is about to be emptied.
            participant.setRemoteDescriptionSet(true);

            // flush candidates queued while the answer was pending
            if (config.trickleIceEnabled) {
                flushPendingCandidates(participant);
            }
        }

        public void onCreateFailure(String error) {
        }

        public void onSetFailure(String error) {
            Log.e("ConferenceManager", "Remote participant ConferenceManager: participant " + participant.getUid() + " - Failed to set remote description: " + error);
        }
    }

    /**
     * One observer per participant, made in createPeerConnection. Its participant field is set to
     * null once the connection reports CLOSED.
     */
    public class PeerObserver implements PeerConnection.Observer {
        public RemoteConferenceParticipant participant;

        public PeerObserver(RemoteConferenceParticipant participant) {
            this.participant = participant;
        }

        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            if (closed) return;

            Log.d("ConferenceManager", "Remote participant: " + participant.getUid() + " WHEP ICE gathering state: " + newState);
            if (newState == PeerConnection.IceGatheringState.COMPLETE) {
                Log.d("ConferenceManager", "Remote participant: " + participant.getUid() + " WHEP ICE gathering complete");
                if (config.trickleIceEnabled) {
                    // Trickle mode hands off to onIceGatheringComplete. That method sends
                    // end-of-candidates now, or leaves it for flushPendingCandidates if the answer
                    // has not been applied yet.
                    onIceGatheringComplete(participant);
                } else {
                    // Marking gathering complete stops a pending scheduleIceGatheringTimeout
                    // runnable from sending the offer a second time, and removing the callback
                    // cancels it outright.
                    participant.setIceGatheringComplete(true);
                    if (participant.getTimeoutRunnable() != null) {
                        mainHandler.removeCallbacks(participant.getTimeoutRunnable());
                        participant.setTimeoutRunnable(null);
                    }

                    // The local description read now includes the candidates gathered so far, so
                    // this POST carries all of them in one offer.
                    SessionDescription offer = participant.getPeerConnection().getLocalDescription();
                    if (offer != null) {
                        sendWhepOffer(offer, participant);
                    }
                }
            }

        }

        public void onIceCandidate(IceCandidate candidate) {
            Log.d("ConferenceManager", "Remote participant: " + participant.getUid() + " WHEP ICE candidate generated: " + candidate.sdp);
            // Without trickle ICE, candidates are not handled one by one here, because they travel
            // inside the local description POSTed at gathering complete.
            if (config.trickleIceEnabled) {
                queueTrickleCandidate(participant, candidate);
            }

        }

        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            if (closed) return;
            MediaStreamTrack track = receiver.track();
            // A renderer is built only when config.videoRenderer is set. It is created on the main
            // thread because it is a view, and it shares the eglBase context with the rest of the
            // client. It is stored on the participant so that CONNECTED can pass it to the
            // listener and teardown can release it.
            if (track instanceof VideoTrack && config.videoRenderer != null) {
                VideoTrack videoTrack = (VideoTrack) track;
                mainHandler.post(() -> {
                    final Red5Renderer renderer = new Red5Renderer(config.activity);
                    renderer.init(eglBase.getEglBaseContext(), null);
                    renderer.setScalingType(config.scalingType);
                    renderer.setZOrderMediaOverlay(true);
                    renderer.setEnableHardwareScaler(true);
                    videoTrack.addSink(renderer);
                    participant.setRenderer(renderer);
                    Log.d("ConferenceManager", "Remote participant: " + participant.getUid() + " video track received.");

                });
            } else if (track instanceof AudioTrack) {
                Log.d("ConferenceManager", "Remote participant: " + participant.getUid() + " audio track received.");
                AudioTrack audioTrack = (AudioTrack) track;
                // Enabling the remote audio track is all that is done; audio needs no sink.
                audioTrack.setEnabled(true);
            }

        }

        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            if (closed) return;

            Log.d("ConferenceManager", "Remote participant " + participant.getUid() + " WHEP ICE connection state: " + newState);
            // The listener receives the renderer that onAddTrack stored (if it has run by then)
            // and the audio/video flags from the latest room data.
            if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                mainHandler.post(() -> {
                    listener.onParticipantJoined(participant.getUid(), participant.getRole(), participant.getMetaData(), participant.isAudioEnabled(), participant.isVideoEnabled(), participant.getRenderer());
                });
            } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED || newState == PeerConnection.IceConnectionState.FAILED) {
            } else if (newState == PeerConnection.IceConnectionState.CLOSED) {
                Log.d("ConferenceManager", "Remote participant " + participant.getUid() + " connection closed");

                // The uid is copied out because the posted lambda runs later, after participant
                // has been set to null at the end of this branch.
                final String uid = participant.getUid();
                if (participant.getTimeoutRunnable() != null) {
                    mainHandler.removeCallbacks(participant.getTimeoutRunnable());
                    participant.setTimeoutRunnable(null);
                }

                mainHandler.post(() -> {
                    listener.onParticipantLeft(uid);
                });

                SurfaceViewRenderer renderer = participant.getRenderer();
                if (renderer != null) {
                    renderer.release();
                }

                participant.setRenderer(null);
                // Removes the entry by uid. This is where the map shrinks when a single connection
                // closes, as opposed to the full clear in disconnect.
                remoteParticipants.remove(participant.getUid());
                participant = null;
            }

        }

        public void onSignalingChange(PeerConnection.SignalingState newState) {
            Log.d("ConferenceManager", "WHEP Signaling state: " + newState);
        }

        public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
            Log.d("ConferenceManager", "WHEP Connection state: " + newState);
        }

        public void onRenegotiationNeeded() {
        }

        public void onDataChannel(DataChannel dataChannel) {
        }

        public void onRemoveStream(MediaStream stream) {
        }

        public void onAddStream(MediaStream stream) {
        }

        public void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
        }

        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        public void onIceCandidateError(IceCandidateErrorEvent event) {
        }

        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        public void onRemoveTrack(RtpReceiver receiver) {
        }
    }

    /**
     * Receives a map from participant uid to that participant's stats report. It gets an empty map
     * when there is nothing to collect.
     */
    public interface StatsCallback { void onStats(Map<String, RTCStatsReport> stats); }

    public ConferenceManager(String roomId, String userId, String token, String role, String metadata, PeerConnectionFactory factory, Red5WebrtcClientConfig config, ExecutorService executor, OkHttpClient httpClient, EglBase eglBase, Handler mainHandler){
        this.roomId = roomId;
        this.userId = userId;
        this.conferenceToken = token;
        this.role = role;
        this.metaData = metadata;
        this.peerConnectionFactory = factory;
        // The listener comes from the config rather than being a separate argument, so every
        // callback goes to config.conferenceListener.
        this.listener = config.conferenceListener;
        this.executor = executor;
        this.httpClient = httpClient;
        this.eglBase = eglBase;
        this.mainHandler = mainHandler;
        this.config = config;
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
    }

    /**
     * Text messages are parsed as JSON, and only those with a data object are acted on. The first
     * matching key wins, in this order: joinResponse, roomState, participantUpdate, then a status
     * type. For example, {"data":{"type":"status","code":"NetStream.Publish.Start"}} causes
     * sendJoinMessage, and the server's reply arrives later as a joinResponse.
     */
    private void onDataChannelMessage(DataChannel.Buffer buffer) {
        if (buffer.binary) {
            return;
        }

        // Copies only the remaining bytes, from the buffer's current position to its limit, before
        // decoding them as UTF-8.
        byte[] data = new byte[buffer.data.remaining()];
        buffer.data.get(data);
        String message = new String(data, StandardCharsets.UTF_8);
        try {
            JSONObject json = new JSONObject(message);
            if (!json.has("data")) {
                return;
            }

            JSONObject dataObj = json.getJSONObject("data");

            if (dataObj.has("joinResponse")) {
                Log.d("ConferenceManager", "Join response received: " + json.toString());
                handleJoinResponse(dataObj.getJSONObject("joinResponse"));
                return;
            }

            if (dataObj.has("roomState")) {
                Log.d("ConferenceManager", "Room state update received: " + json.toString());
                handleRoomState(dataObj.getJSONObject("roomState"));
                return;
            }

            if (dataObj.has("participantUpdate")) {
                Log.d("ConferenceManager", "Participant update received: " + json.toString());
                handleParticipantUpdate(dataObj.getJSONObject("participantUpdate"));
                return;
            }

            // Status messages with any other code are consumed and ignored.
            if (dataObj.has("type") && dataObj.getString("type").equals("status")) {
                String code = dataObj.optString("code", "");
                if (code.equals("NetStream.Publish.Start")){
                    // join after publish start
                    sendJoinMessage();
                }
                return;
            }

        } catch (JSONException e) {
            Log.e("ConferenceManager", "Error parsing data channel message: " + message, e);
        }

    }

    /**
     * Works in two phases. The status code decides whether the join succeeded, and only a 200 goes
     * on to read conferenceRoomState.conferenceRoom.users. A 200 response without that path sets
     * joined but triggers neither onJoinRoomSuccess nor any subscriptions.
     */
    private void handleJoinResponse(JSONObject response) {
        try {
            // A missing statusCode becomes -1 and falls into the default branch. That branch only
            // logs, so no listener is called and joined stays false.
            int statusCode = response.optInt("statusCode", -1);

            switch (statusCode) {
                case 200:
                    joined = true;
                    break;
                case 401:
                    Log.w("ConferenceManager", "Unauthorized join request");
                    // Unlike the other listener calls, which are posted to mainHandler, this
                    // failure callback runs directly on whatever thread delivered the data channel
                    // message.
                    listener.onJoinRoomFailed(401, roomId);
                    return;
                case 403:
                    Log.w("ConferenceManager", "Forbidden join request");
                    listener.onJoinRoomFailed(403, roomId);
                    return;
                default:
                    Log.w("ConferenceManager", "Unknown join response status code: " + statusCode);
                    return;
            }
        } catch (Exception e) {
            Log.e("ConferenceManager", "Error handling join response", e);
            return;
        }

        try {
            if (response.has("conferenceRoomState")) {
                JSONObject roomState = response.getJSONObject("conferenceRoomState");

                if (roomState.has("conferenceRoom")) {
                    JSONObject conferenceRoom = roomState.getJSONObject("conferenceRoom");

                    if (conferenceRoom.has("users")) {
                        JSONObject users = conferenceRoom.getJSONObject("users");
                        Log.d("ConferenceManager", "Conference room users: " + users);

                        // handleRoomUsers runs first so the map holds the new users before
                        // subscribeToParticipants walks it. onJoinRoomSuccess is posted to the
                        // main thread, while the subscriptions themselves run on the executor.
                        handleRoomUsers(users);
                        subscribeToParticipants();
                    }
                }
            }

        } catch (Exception e) {
            Log.e("ConferenceManager", "Could not parse join response message: " + e.getMessage());
        }

    }

    /**
     * All four fields are required. If any is missing, getString, getBoolean or getLong throws,
     * the catch logs it, and no flag changes. An update for an unknown uid is only logged.
     */
    private void handleParticipantUpdate(JSONObject update){
        try {
            String uid = update.getString("streamName");
            boolean videoEnabled = update.getBoolean("videoEnabled");
            boolean audioEnabled = update.getBoolean("audioEnabled");
            long timeStamp = update.getLong("timestamp");

            RemoteConferenceParticipant remoteParticipant = remoteParticipants.get(uid);
            if(remoteParticipant != null){
                remoteParticipant.setVideoEnabled(videoEnabled);
                remoteParticipant.setAudioEnabled(audioEnabled);
                // The lambda reads the flags back from the participant when it runs, so two quick
                // updates both report the later values.
                mainHandler.post(() -> {
                    listener.onParticipantMediaUpdate(remoteParticipant.getUid(), remoteParticipant.isAudioEnabled(), remoteParticipant.isVideoEnabled(), timeStamp);
                });
            }else{
                Log.e("ConferenceManager", "Participant uid:" + uid + " not in remote participants list");
            }

        }catch (Exception e) {
            Log.e("ConferenceManager", "Failed parsing participant update: " + e.getMessage());
        }
    }

    private void handleRoomState(JSONObject roomState) {
        try {
            // An absent or empty array counts as no change, so a roomState holding only removals
            // skips the added-users loop entirely.
            boolean addedUsersExist = roomState.has("addedUsers") && roomState.getJSONArray("addedUsers").length() > 0;
            boolean removedUsersExist = roomState.has("removedUsers") && roomState.getJSONArray("removedUsers").length() > 0;

            if (addedUsersExist) {
                JSONArray addedUsers = roomState.getJSONArray("addedUsers");

                for (int i = 0; i < addedUsers.length(); i++) {
                    JSONObject user = addedUsers.getJSONObject(i);
                    String uid = user.optString("uid", "");

                    // The local user also shows up in addedUsers, and skipping it keeps the client
                    // from subscribing to its own stream.
                    if (uid.equals(this.userId)) {
                        continue;
                    }

                    String role = user.optString("role", "publisher");
                    String sessionId = user.optString("sessionId", "");
                    boolean online = user.optBoolean("online", false);
                    boolean audio = user.optBoolean("audioEnabled", true);
                    boolean video = user.optBoolean("videoEnabled", true);
                    String metaData = user.optString("metaData", "");

                    // Offline users are ignored, and a uid already in the map is not replaced. A
                    // repeated addition therefore never creates a second peer connection for the
                    // same user.
                    if (online) {
                        if (!this.remoteParticipants.containsKey(uid)) {
                            RemoteConferenceParticipant participant = new RemoteConferenceParticipant(uid, role, video, audio, metaData, sessionId);
                            this.remoteParticipants.put(uid, participant);
                            Log.d("ConferenceManager", "Added remote participant: " + uid + ", role: " + role + ", video: " + video + ", audio: " + audio);

                            if (!role.equals("subscriber")) {
                                // Publishers are subscribed 3000 ms later through the main
                                // handler. subscribeParticipant then moves the actual work onto
                                // the executor and bails out if disconnect ran in the meantime.
                                this.mainHandler.postDelayed(() -> this.subscribeParticipant(participant), 3000L);
                            } else {
                                // Subscriber-role users have nothing to receive, so they are
                                // reported at once with both media flags false and no renderer.
                                this.mainHandler.post(() -> {
                                    this.listener.onParticipantJoined(uid, role, metaData, false, false, null);
                                });
                            }
                        } else {
                            Log.d("ConferenceManager", "Participant already exists: " + uid);
                        }
                    }
                }
            }

            if (removedUsersExist) {
                JSONArray removedUsers = roomState.getJSONArray("removedUsers");
                for (int i = 0; i < removedUsers.length(); i++) {
                    JSONObject user = removedUsers.getJSONObject(i);
                    String uid = user.optString("uid", "");

                    // For a removed user the pending timer is cancelled and the peer connection
                    // closed and dropped; the map entry itself is not touched in this method. A
                    // removed uid that is not in the map is skipped.
                    RemoteConferenceParticipant participant = remoteParticipants.get(uid);
                    if (participant != null) {
                        if (participant.getTimeoutRunnable() != null) {
                            mainHandler.removeCallbacks(participant.getTimeoutRunnable());
                            participant.setTimeoutRunnable(null);
                        }

                        if (participant.getPeerConnection() != null) {
                            participant.getPeerConnection().close();
                            participant.setPeerConnection(null);
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.e("ConferenceManager", "Cannot parse room state update json obj");
        }

    }

    /**
     * Walks every entry in the map, not only the users just added by the join response, and starts
     * a subscription for each one whose role is not subscriber.
     */
    private void subscribeToParticipants() {
        try {
            for (Map.Entry<String, RemoteConferenceParticipant> entry : remoteParticipants.entrySet()) {
                String uid = entry.getKey();
                RemoteConferenceParticipant participant = entry.getValue();
                String role = participant.getRole();

                if (!role.equals("subscriber")) {
                    Log.d("ConferenceManager", "Subscribing to participant: " + uid + " with role: " + role);
                    subscribeParticipant(participant);
                } else {
                    // Still notify about subscriber but they won't have video/audio streams
                    mainHandler.post(() -> {
                        listener.onParticipantJoined(uid, participant.getRole(), participant.getMetaData(), false, false, null);
                    });
                }
            }
        } catch (Exception e) {
            Log.e("ConferenceManager", "Error subscribing to participants", e);
        }
    }

    /**
     * The users object is keyed by uid. The list passed to onJoinRoomSuccess holds the local user
     * as a plain Red5ConferenceParticipant plus each remote user that is newly added to the map. A
     * remote uid already in the map is left out of the list.
     */
    private void handleRoomUsers(JSONObject users) {
        ArrayList<Red5ConferenceParticipant> participants = new ArrayList<>();
        try {
            Iterator<String> keys = users.keys();
            while (keys.hasNext()){
                String uid = keys.next();

                boolean other = false;
                if(!uid.equals(userId)) {
                    other = true;
                }

                JSONObject userObj = users.getJSONObject(uid);

                String role = userObj.optString("role", "publisher");
                String sessionId = userObj.optString("sessionId", "");
                boolean online = userObj.optBoolean("online", false);
                boolean remoteAudio = userObj.optBoolean("audioEnabled", true);
                boolean remoteVideo = userObj.optBoolean("videoEnabled", true);
                String metaDataStr = userObj.optString("metaData", "");

                // skip offline users
                if (!online) {
                    continue;
                }

                if(other){
                    if (!this.remoteParticipants.containsKey(uid)) {
                        RemoteConferenceParticipant participant = new RemoteConferenceParticipant(uid, role, remoteVideo, remoteAudio, metaDataStr, sessionId);
                        remoteParticipants.put(uid, participant);
                        participants.add(participant);
                        Log.d("ConferenceManager", "Added remote participant: " + uid + ", role: " + role + ", video: " + remoteVideo + ", audio: " + remoteAudio);
                    }
                } else {
                    Red5ConferenceParticipant participant = new Red5ConferenceParticipant(uid, role, remoteVideo, remoteAudio, metaDataStr);
                    participants.add(participant);
                }

            }
            // Posted once, after the loop. If parsing throws partway through, the catch skips
            // this, and the listener hears neither success nor failure.
            mainHandler.post(() -> {
                listener.onJoinRoomSuccess(roomId, participants);
            });
            Log.d("ConferenceManager", "Total remote participants: " + remoteParticipants.size());
        } catch (Exception e) {
            Log.e("ConferenceManager", "Error parsing conference room users", e);
        }

    }

    /**
     * Starts the offer chain; everything after it runs in the OfferObserver callbacks.
     */
    private void sendOffer(RemoteConferenceParticipant participant) {
        OfferObserver observer = new OfferObserver(participant);
        participant.getPeerConnection().createOffer(observer, this.mediaConstraints);
    }

    /**
     * Replaces any earlier timer for this participant, then arms a new one for
     * config.iceGatheringTimeoutMs on the main handler.
     */
    private void scheduleIceGatheringTimeout(RemoteConferenceParticipant participant) {
        if (participant.getTimeoutRunnable() != null) {
            mainHandler.removeCallbacks(participant.getTimeoutRunnable());
        }

        Runnable timeoutRunnable = () -> {
            // The timer sends only if gathering has not already completed, the connection still
            // exists (it has not been closed by removal or disconnect), and the manager is open.
            if (!participant.isIceGatheringComplete() && participant.getPeerConnection() != null && !closed) {
                Log.w("ConferenceManager", "Remote participant: " + participant.getUid() + " WHEP ICE gathering timeout, sending whep offer anyway");
                participant.setIceGatheringComplete(true);

                SessionDescription offer = participant.getPeerConnection().getLocalDescription();
                if (offer != null) {
                    sendWhepOffer(offer, participant);
                }
            }

            // The runnable clears its own reference whether or not it sent anything, so later code
            // does not try to cancel a timer that has already run.
            participant.setTimeoutRunnable(null);
        };
        participant.setTimeoutRunnable(timeoutRunnable);
        mainHandler.postDelayed(timeoutRunnable, config.iceGatheringTimeoutMs);
    }

    /**
     * Each participant gets its own PeerObserver bound to it. A null from the factory becomes a
     * RuntimeException, which subscribeParticipant catches and logs, so no offer is made.
     */
    private void createPeerConnection(RemoteConferenceParticipant participant) {
        PeerConnection.RTCConfiguration rtcConfig = rtcConfiguration(this.config);

        final PeerConnection.Observer peerObserver = new PeerObserver(participant);
        PeerConnection peerConnection = this.peerConnectionFactory.createPeerConnection(rtcConfig, peerObserver);
        if (peerConnection != null) {
            participant.setPeerConnection(peerConnection);
            Log.d("ConferenceManager", "PeerConnection created for participant: " + participant.getUid());
        } else {
            throw new RuntimeException("Failed to create PeerConnection");
        }
    }

    /**
     * The peer connection settings, shared with the client's own publish and subscribe
     * connections.
     */
    static PeerConnection.RTCConfiguration rtcConfiguration(Red5WebrtcClientConfig config) {
        PeerConnection.RTCConfiguration rtcConfig = new PeerConnection.RTCConfiguration(config.iceServers);
        // Only UDP candidates are gathered, which fits the transport=udp query that
        // buildSubscribeUrl adds.
        rtcConfig.tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED;
        rtcConfig.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        // Max-bundle puts every media section on one transport, which trickleFragment depends on
        // when it sends all candidates under a single mid.
        rtcConfig.bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE;
        rtcConfig.rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE;
        rtcConfig.iceTransportsType = PeerConnection.IceTransportsType.ALL;
        // A pool of 2 lets candidates be gathered ahead of setLocalDescription, so the offer can
        // carry some candidates sooner.
        rtcConfig.iceCandidatePoolSize = 2;
        rtcConfig.disableIPv6OnWifi = true;
        rtcConfig.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rtcConfig.keyType = PeerConnection.KeyType.ECDSA;
        return rtcConfig;
    }

    /**
     * Each call builds a fresh URL with a new requestId and stores it as the participant's
     * whepUrl. buildResourceUrl later takes both the base path and the requestId from that stored
     * URL.
     */
    private void sendWhepOffer(SessionDescription offer, RemoteConferenceParticipant participant) {
        String whepUrl = buildSubscribeUrl(participant.getUid());
        participant.setWhepUrl(whepUrl);
        String offerSdp = offer.description;
        Log.d("ConferenceManager", "Sending WHEP offer:\n" + offerSdp);
        RequestBody body = RequestBody.create(offerSdp, MediaType.parse("application/sdp"));
        Request.Builder requestBuilder = new Request.Builder().url(whepUrl).post(body).addHeader("Content-Type", "application/sdp");
        // A Bearer header is added only when config.authToken is non-null and non-empty; otherwise
        // the POST goes out without authorization.
        if (this.config.authToken != null && !this.config.authToken.isEmpty()) {
            requestBuilder.addHeader("Authorization", "Bearer " + this.config.authToken);
        }

        Request request = requestBuilder.build();
        Log.d("ConferenceManager", "Sending WHEP offer to: " + whepUrl);
        // The request runs asynchronously, so its callbacks run on OkHttp's threads and never on
        // the thread that sent it.
        this.httpClient.newCall(request).enqueue(new Callback() {
            public void onFailure(Call call, IOException e) {
                Log.e("ConferenceManager", "WHEP offer failed", e);
            }

            public void onResponse(Call call, Response response) {
                try (Response resp = response) {
                    // Only 201 Created counts as success. Any other status is logged, and the
                    // participant is left with a local offer but no answer.
                    if (resp.code() == 201) {
                        String answerSdp = resp.body().string();
                        String location = resp.header("Location");
                        String sessionHost = resp.header("Session-Host");
                        Log.d("ConferenceManager", "WHEP server answer received:\n" + answerSdp);
                        Log.d("ConferenceManager", "Location header: " + location);
                        Log.d("ConferenceManager", "Session-Host: " + sessionHost);
                        // The session host and resource ID are stored before the answer is
                        // applied. When RemoteDescriptionObserver flushes queued candidates,
                        // buildResourceUrl already has what it needs to return a URL.
                        participant.setSessionHost(sessionHost);
                        storeResourceId(participant, location);
                        applyServerAnswer(participant, answerSdp);
                    } else {
                        Log.e("ConferenceManager", "WHEP failed: " + resp.code() + " " + resp.message());
                    }
                } catch (Exception e) {
                    Log.e("ConferenceManager", "Error processing WHEP response", e);
                }
            }
        });
    }

    /**
     * Stores the whole header as the session URL and its last path segment as the resource ID. For
     * example, "/r9" splits into "" and "r9", giving "r9". A value with no slash, such as "r9",
     * splits into a single part and sets no resource ID, and in that case no trickle PATCH can be
     * addressed.
     */
    private void storeResourceId(RemoteConferenceParticipant participant, String locationHeader) {
        if (locationHeader != null) {
            participant.setSessionUrl(locationHeader);

            try {
                String[] parts = locationHeader.split("/");
                if (parts.length >= 2) {
                    String resourceId = parts[parts.length - 1];
                    participant.setResourceId(resourceId);
                    Log.d("ConferenceManager", "Resource ID: " + resourceId);
                }
            } catch (Exception e) {
                Log.w("ConferenceManager", "Could not parse resource ID from location header", e);
            }
        }
    }

    private String buildSubscribeUrl(String streamSuffix) {
        String baseUrl = this.buildEndpointUrl(streamSuffix);
        StringBuilder url = new StringBuilder(baseUrl);
        // The separator depends on whether buildEndpointUrlWithOptions already added a query;
        // without signal, nodeGroup or mode, requestId opens the query with '?'.
        char separator = baseUrl.contains("?") ? '&' : '?';
        String requestId = "subscriber-" + System.currentTimeMillis();
        url.append(separator).append("requestId=").append(requestId);
        url.append('&').append("transport=udp");
        url.append("&doNotSwitch=false");
        return url.toString();
    }

    private String buildEndpointUrl(String streamName) {
        return this.buildEndpointUrlWithOptions(streamName);
    }

    private String buildEndpointUrlWithOptions(String streamName) {
        String streamManagerHost = this.config.streamManagerHost;
        if (streamManagerHost.startsWith("http://") || streamManagerHost.startsWith("https://")) {
            streamManagerHost = streamManagerHost.substring(streamManagerHost.indexOf("://") + 3);
        }

        StringBuilder url = new StringBuilder();
        url.append("https").append("://").append(streamManagerHost);
        url.append("/as/v1/proxy");
        url.append("/whep");
        url.append("/").append(this.config.appName).append("/").append(streamName);
        char paramDelimiter = '?';
        if (this.config.signalEnabled) {
            // The signal parameter is added only when signalEnabled is set, and its value is
            // config.enableDataChannel, not signalEnabled.
            url.append(paramDelimiter).append("signal=").append(this.config.enableDataChannel);
            paramDelimiter = '&';
        }

        if (this.config.nodeGroup != null && !this.config.nodeGroup.isEmpty()) {
            url.append(paramDelimiter).append("nodeGroup=").append(this.config.nodeGroup);
            paramDelimiter = '&';
        }

        // Mode is always the last option added, so the delimiter does not need to be advanced
        // after it.
        if (this.config.mode != null) {
            url.append(paramDelimiter).append("mode=").append(this.config.mode);
        }

        return url.toString();
    }

    /**
     * The answer arrives on an OkHttp thread and is applied on the executor. The
     * RemoteDescriptionObserver then marks the participant and, in trickle mode, flushes the
     * queued candidates.
     */
    private void applyServerAnswer(RemoteConferenceParticipant participant, String serverAnswerSdp) {
        this.executor.execute(() -> {
            Log.d("ConferenceManager", "Server ANSWER SDP: " + serverAnswerSdp);
            SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, serverAnswerSdp);
            participant.getPeerConnection().setRemoteDescription(new RemoteDescriptionObserver(participant), answer);
        });
    }

    /**
     * A candidate is sent right away only when the answer has been applied and a resource ID
     * exists; until then it is queued for flushPendingCandidates. Each immediate send is its own
     * PATCH carrying one candidate and no end marker.
     */
    private void queueTrickleCandidate(RemoteConferenceParticipant participant, IceCandidate candidate) {
        List<IceCandidate> pendingCandidates = participant.getPendingIceCandidates();
        // This is the same lock that flushPendingCandidates holds while it copies and clears the
        // list, so each candidate is either in the flushed batch or sent on its own, and none is
        // lost between the copy and the clear.
        synchronized (pendingCandidates) {
            if (participant.isRemoteDescriptionSet() && participant.getResourceId() != null) {
                Log.d("ConferenceManager", "Trickle: sending candidate immediately for participant " + participant.getUid() + ": " + candidate.sdp);
                this.sendTrickleCandidates(participant, Collections.singletonList(candidate), false);
            } else {
                Log.d("ConferenceManager", "Trickle: queuing candidate for participant " + participant.getUid() + ": " + candidate.sdp);
                pendingCandidates.add(candidate);
            }

        }
    }

    /**
     * Runs once the answer is applied. Queued candidates go out in one PATCH, with
     * end-of-candidates attached if gathering already finished. With an empty queue and gathering
     * finished, a PATCH carrying only the end marker is sent. With an empty queue and gathering
     * still going on, nothing happens, and onIceGatheringComplete sends the marker later.
     */
    private void flushPendingCandidates(RemoteConferenceParticipant participant) {
        List<IceCandidate> pendingCandidates = participant.getPendingIceCandidates();
        synchronized (pendingCandidates) {
            boolean isGatheringComplete = participant.isIceGatheringComplete();
            if (!pendingCandidates.isEmpty()) {
                Log.d("ConferenceManager", "Trickle: flushing " + pendingCandidates.size() + " pending candidates for participant " + participant.getUid() + " (gatheringComplete=" + isGatheringComplete + ")");
                // The list is copied before clearing so the PATCH works on a snapshot, and the
                // shared list is free for new candidates after the lock is released.
                List<IceCandidate> candidatesToSend = new ArrayList<>(pendingCandidates);
                pendingCandidates.clear();
                sendTrickleCandidates(participant, candidatesToSend, isGatheringComplete);
            } else if (isGatheringComplete) {
                Log.d("ConferenceManager", "Trickle: no pending candidates for participant " + participant.getUid() + ", but gathering complete - sending end-of-candidates");
                sendTrickleCandidates(participant, Collections.emptyList(), true);
            } else {
                Log.d("ConferenceManager", "Trickle: no pending candidates to flush for participant " + participant.getUid());
            }

        }
    }

    /**
     * After config.iceGatheringTimeoutMs, gathering is treated as finished even if WebRTC never
     * reported COMPLETE, so the server still gets end-of-candidates.
     */
    private void scheduleTrickleIceTimeout(RemoteConferenceParticipant participant) {
        if (participant.getTimeoutRunnable() != null) {
            this.mainHandler.removeCallbacks(participant.getTimeoutRunnable());
        }

        Runnable timeoutRunnable = () -> {
            Log.w("ConferenceManager", "Trickle ICE gathering timeout for participant " + participant.getUid() + ", forcing gathering complete");
            // The reference is cleared first, so onIceGatheringComplete does not try to cancel the
            // runnable that is calling it.
            participant.setTimeoutRunnable(null);
            this.onIceGatheringComplete(participant);
        };
        participant.setTimeoutRunnable(timeoutRunnable);
        this.mainHandler.postDelayed(timeoutRunnable, this.config.iceGatheringTimeoutMs);
    }

    /**
     * Runs only once per participant, guarded by the gathering flag, whether it is triggered by
     * COMPLETE or by the trickle timeout. If the answer or resource ID is not ready yet, the end
     * marker is left for flushPendingCandidates, which reads the same flag.
     */
    private void onIceGatheringComplete(RemoteConferenceParticipant participant) {
        if (!participant.isIceGatheringComplete()) {
            participant.setIceGatheringComplete(true);
            if (participant.getTimeoutRunnable() != null) {
                this.mainHandler.removeCallbacks(participant.getTimeoutRunnable());
                participant.setTimeoutRunnable(null);
            }

            if (participant.isRemoteDescriptionSet() && participant.getResourceId() != null) {
                Log.d("ConferenceManager", "Trickle: ICE gathering complete for participant " + participant.getUid() + ", sending end-of-candidates");
                this.sendTrickleCandidates(participant, Collections.emptyList(), true);
            } else {
                Log.d("ConferenceManager", "Trickle: ICE gathering complete for participant " + participant.getUid() + ", but remote desc not set yet - will send later");
            }

        }
    }

    /**
     * The trickle-ice-sdpfrag body for the candidates, with the ICE credentials of the local
     * description. Shared with the client's own publish and subscribe connections.
     */
    static String trickleFragment(String localSdp, List<IceCandidate> candidates, boolean endOfCandidates) {
        // The local SDP is scanned once. If ice-ufrag or ice-pwd appears more than once, the last
        // line wins, while the m= line kept is the first one. With one candidate and
        // endOfCandidates true, the body is the ufrag line, the pwd line, the first m= line,
        // a=mid:0, a=candidate:..., then a=end-of-candidates, each ending in CRLF.
        String iceUfrag = "";
        String icePwd = "";
        String mLine = null;
        // Lines are split on CRLF only, the separator that session descriptions use.
        String[] lines = localSdp.split("\r\n");

        for (String line : lines) {
            if (line.startsWith("a=ice-ufrag:")) {
                iceUfrag = line;
            } else if (line.startsWith("a=ice-pwd:")) {
                icePwd = line;
            } else if (mLine == null && line.startsWith("m=")) {
                mLine = line;
            }
        }

        StringBuilder sdpFrag = new StringBuilder();
        sdpFrag.append(iceUfrag).append("\r\n");
        sdpFrag.append(icePwd).append("\r\n");
        if (mLine != null) {
            sdpFrag.append(mLine).append("\r\n");
        }

        // Every candidate is sent under mid 0. With the MAXBUNDLE policy set in
        // rtcConfiguration, all m-sections share one transport, so the first section
        // stands for all of them.
        sdpFrag.append("a=mid:0").append("\r\n");

        for (IceCandidate candidate : candidates) {
            String candidateStr = candidate.sdp;
            // Candidate strings from WebRTC normally lack the attribute prefix, so "candidate:..."
            // is written as "a=candidate:...", and a string already starting with "a=" is copied
            // as it is.
            if (!candidateStr.startsWith("a=")) {
                sdpFrag.append("a=");
            }

            sdpFrag.append(candidateStr).append("\r\n");
        }

        if (endOfCandidates) {
            sdpFrag.append("a=end-of-candidates").append("\r\n");
        }

        return sdpFrag.toString();
    }

    /**
     * Nothing is sent, and the candidates are not put back in the queue, when no resource URL can
     * be built or the connection has no local description. Otherwise the current local description
     * provides the ICE credentials for the PATCH body.
     */
    private void sendTrickleCandidates(RemoteConferenceParticipant participant, List<IceCandidate> candidates, boolean endOfCandidates) {
        String resourceUrl = this.buildResourceUrl(participant);
        if (resourceUrl == null) {
            Log.w("ConferenceManager", "Cannot send trickle candidates for participant " + participant.getUid() + " - no resource URL");
        } else {
            PeerConnection peerConnection = participant.getPeerConnection();
            if (peerConnection == null || peerConnection.getLocalDescription() == null) {
                Log.w("ConferenceManager", "Cannot send trickle candidates for participant " + participant.getUid() + " - no local description");
            } else {
                String sdpFragStr = trickleFragment(peerConnection.getLocalDescription().description, candidates, endOfCandidates);
                Log.d("ConferenceManager", "Sending trickle PATCH for participant " + participant.getUid() + " (" + candidates.size() + " candidates, end=" + endOfCandidates + ") to: " + resourceUrl);
                Log.d("ConferenceManager", "Candidate fragment:\n" + sdpFragStr);
                // buildResourceUrl adds the host only to the proxy form, so it is added here for
                // the other form.
                String host = participant.getSessionHost();
                if (host != null && !host.isEmpty() && !resourceUrl.contains("host=")) {
                    String separator = resourceUrl.contains("?") ? "&" : "?";
                    resourceUrl = resourceUrl + separator + "host=" + host;
                }

                MediaType patchMediaType = MediaType.parse("application/trickle-ice-sdpfrag");
                // The PATCH carries the fragment as UTF-8 with the trickle-ice-sdpfrag media type,
                // and it gets the same optional Bearer header as the offer POST.
                RequestBody body = RequestBody.create(sdpFragStr.getBytes(StandardCharsets.UTF_8), patchMediaType);
                Request.Builder patchRequestBuilder = new Request.Builder().url(resourceUrl).patch(body);
                if (this.config.authToken != null && !this.config.authToken.isEmpty()) {
                    patchRequestBuilder.addHeader("Authorization", "Bearer " + this.config.authToken);
                }

                Request patchRequest = patchRequestBuilder.build();
                this.httpClient.newCall(patchRequest).enqueue(new Callback() {
                    public void onFailure(Call call, IOException e) {
                        Log.e("ConferenceManager", "Trickle PATCH failed for participant " + participant.getUid() + ": " + e.getMessage());
                    }

                    public void onResponse(Call call, Response response) {
                        try (Response resp = response) {
                            // Any 2xx counts as success. On failure the status and body are only
                            // logged, and the candidates are not retried.
                            if (resp.isSuccessful()) {
                                Log.d("ConferenceManager", "Trickle PATCH successful for participant " + participant.getUid() + ": " + resp.code());
                            } else {
                                Log.w("ConferenceManager", "Trickle PATCH failed for participant " + participant.getUid() + " with status: " + resp.code());
                                if (resp.body() != null) {
                                    Log.w("ConferenceManager", "Trickle PATCH response: " + resp.body().string());
                                }
                            }
                        } catch (Exception e) {
                            Log.e("ConferenceManager", "Error processing trickle PATCH response for participant " + participant.getUid(), e);
                        }

                    }
                });
            }
        }
    }

    /**
     * For a proxy URL such as .../as/v1/proxy/whep/live/u1?...&requestId=subscriber-123&... with
     * resource ID r9, the result is
     * .../as/v1/proxy/whep/live/u1/subscriber-123/r9?requestId=subscriber-123, plus
     * &host=<sessionHost> when a session host was stored. Null comes back when either input is
     * missing or the URL matches neither form.
     */
    private String buildResourceUrl(RemoteConferenceParticipant participant) {
        String resourceId = participant.getResourceId();
        String whepUrl = participant.getWhepUrl();
        if (resourceId != null && whepUrl != null) {
            try {
                if (whepUrl.contains("/as/v1/proxy/whep/")) {
                    // The base path is everything before the first '?', so the query options from
                    // the subscribe URL are not carried into the resource URL.
                    String basePart = whepUrl.split("\\?")[0];
                    String requestId = null;
                    if (whepUrl.contains("requestId=")) {
                        String queryPart = whepUrl.split("\\?")[1];
                        String[] params = queryPart.split("&");

                        for (String param : params) {
                            if (param.startsWith("requestId=")) {
                                requestId = param.substring("requestId=".length());
                                break;
                            }
                        }
                    }

                    String resourceUrl;
                    if (requestId != null) {
                        resourceUrl = basePart + "/" + requestId + "/" + resourceId + "?requestId=" + requestId;
                    } else {
                        // Without a requestId in the stored URL, the resource ID is simply
                        // appended to the base path.
                        resourceUrl = basePart + "/" + resourceId;
                    }

                    String host = participant.getSessionHost();
                    if (host != null && !host.isEmpty()) {
                        String separator = resourceUrl.contains("?") ? "&" : "?";
                        resourceUrl = resourceUrl + separator + "host=" + host;
                    }

                    Log.d("ConferenceManager", "Conference participant resource URL: " + resourceUrl);
                    return resourceUrl;
                } else if (!whepUrl.contains("/whep/endpoint/")) {
                    return null;
                } else {
                    // For a URL of the form <base>/whep/endpoint/..., the resource URL becomes
                    // <base>/whep/resource/<uid>/<resourceId>, with no query and no host
                    // parameter.
                    String baseUrl = whepUrl.substring(0, whepUrl.indexOf("/whep/endpoint/"));
                    return baseUrl + "/whep/resource/" + participant.getUid() + "/" + resourceId;
                }
            } catch (Exception e) {
                Log.e("ConferenceManager", "Error building resource URL for participant " + participant.getUid(), e);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Does nothing unless the channel is open. The message is
     * {"type":"conference","message":"leave"}.
     */
    private void sendLeaveMessage() {
        try {

            if (dataChannel == null || dataChannel.state() != DataChannel.State.OPEN) {
                return;
            }

            JSONObject leave = new JSONObject();
            leave.put("type", "conference");
            leave.put("message", "leave");

            String json = leave.toString();
            ByteBuffer buffer = ByteBuffer.wrap(json.getBytes(StandardCharsets.UTF_8));
            // Sent as text (binary false), which matches the receiving side, where
            // onDataChannelMessage drops binary buffers.
            DataChannel.Buffer dataBuffer = new DataChannel.Buffer(buffer, false);

            boolean sent = dataChannel.send(dataBuffer);
            if (!sent) {
                Log.e("ConferenceManager", "Failed to send leave message");
            } else {
                Log.d("ConferenceManager", "Leave message sent: " + json);
            }

        } catch (JSONException e) {
            Log.e("ConferenceManager", "Error creating leave message", e);
        } catch (Exception e) {
            Log.e("ConferenceManager", "Error sending leave message", e);
        }

    }

    /**
     * Must be called after setDataChannel, since it returns early when the channel is null. Only
     * incoming messages are handled; state and buffer changes are ignored.
     */
    public void registerDataChannelObserver(){
        if(dataChannel == null){
            Log.e("ConferenceManager","Data channel cannot be null to add observer");
            return;
        }

        dataChannel.registerObserver(new DataChannel.Observer(){
            @Override
            public void onBufferedAmountChange(long previousAmount) {
            }

            @Override
            public void onStateChange() {
            }

            @Override
            public void onMessage(DataChannel.Buffer buffer) {
                onDataChannelMessage(buffer);
            }
        });
    }

    /**
     * The subscribe work runs on the executor. A failure in createPeerConnection or createOffer is
     * logged and leaves the participant in the map without a connection.
     */
    public void subscribeParticipant(RemoteConferenceParticipant participant){
        executor.execute(() -> {
            // A subscribe that was delayed past disconnect() has nothing left to join.
            if (closed) return;
            try {
                createPeerConnection(participant);
                sendOffer(participant);
            } catch (Exception e) {
                Log.e("ConferenceManager", "Failed to start subscribe", e);
            }
        });
    }

    /**
     * Teardown order matters. The closed flag goes up first so callbacks and delayed subscribes
     * stop acting, then the leave message goes out while the channel may still be open. After
     * that, every participant's timer is cancelled, its connection closed and its renderer
     * released, and finally the map is emptied.
     */
    public void disconnect(){

        closed = true;
        sendLeaveMessage();

        for (Map.Entry<String, RemoteConferenceParticipant> entry : remoteParticipants.entrySet()) {
            RemoteConferenceParticipant participant = entry.getValue();
            if (participant.getTimeoutRunnable() != null) {
                mainHandler.removeCallbacks(participant.getTimeoutRunnable());
                participant.setTimeoutRunnable(null);
            }

            PeerConnection pc = participant.getPeerConnection();
            if (pc != null) {
                pc.close();
                // The renderer is released only for participants that still have a connection.
                // Subscriber-role entries never had one and never got a renderer.
                SurfaceViewRenderer renderer = participant.getRenderer();
                if (renderer != null) {
                    renderer.release();
                }

                participant.setRenderer(null);
                participant.setPeerConnection(null);
            }
        }
        remoteParticipants.clear();
    }

    /**
     * Tells the server the local camera state. true sends videoUnmuted and false sends videoMuted,
     * and nothing is sent unless the channel is open.
     */
    public void sendCameraState(boolean enable){

        try {

            if (dataChannel == null || dataChannel.state() != DataChannel.State.OPEN) {
                return;
            }

            JSONObject cameraStateJson = new JSONObject();
            cameraStateJson.put("type", "conference");
            if(enable) {
                cameraStateJson.put("message", "videoUnmuted");
            }else {
                cameraStateJson.put("message", "videoMuted");
            }

            String json = cameraStateJson.toString();
            ByteBuffer buffer = ByteBuffer.wrap(json.getBytes(StandardCharsets.UTF_8));
            DataChannel.Buffer dataBuffer = new DataChannel.Buffer(buffer, false);

            boolean sent = dataChannel.send(dataBuffer);
            if (!sent) {
                Log.e("ConferenceManager", "Failed to send toggle camera message");
            } else {
                Log.d("ConferenceManager", "toggle camera message sent: " + json);
            }

        } catch (JSONException e) {
            Log.e("ConferenceManager", "Error creating toggle camera message", e);
        } catch (Exception e) {
            Log.e("ConferenceManager", "Error sending toggle camera message", e);
        }

    }

    /**
     * Same pattern as sendCameraState for the microphone: true sends audioUnmuted and false sends
     * audioMuted.
     */
    public void sendMicState(boolean enable){

        try {

            if (dataChannel == null || dataChannel.state() != DataChannel.State.OPEN) {
                return;
            }

            JSONObject micStateJson = new JSONObject();
            micStateJson.put("type", "conference");
            if(enable) {
                micStateJson.put("message", "audioUnmuted");
            }else {
                micStateJson.put("message", "audioMuted");
            }

            String json = micStateJson.toString();
            ByteBuffer buffer = ByteBuffer.wrap(json.getBytes(StandardCharsets.UTF_8));
            DataChannel.Buffer dataBuffer = new DataChannel.Buffer(buffer, false);

            boolean sent = dataChannel.send(dataBuffer);
            if (!sent) {
                Log.e("ConferenceManager", "Failed to send toggle mic message");
            } else {
                Log.d("ConferenceManager", "Toggle mic message sent: " + json);
            }

        } catch (JSONException e) {
            Log.e("ConferenceManager", "Error creating toggle mic message", e);
        } catch (Exception e) {
            Log.e("ConferenceManager", "Error sending toggle mic message", e);
        }

    }

    /**
     * Builds the join request from the constructor arguments and the config's audio/video flags,
     * using userId as the streamName. onDataChannelMessage calls it when the publish-start status
     * arrives, and the server's reply is then handled by handleJoinResponse.
     */
    public void sendJoinMessage(){
        try {
            if (dataChannel == null || dataChannel.state() != DataChannel.State.OPEN) {
                return;
            }

            JSONObject join = new JSONObject();
            join.put("type", "conference");
            join.put("streamName", this.userId);
            join.put("videoEnabled", this.config.videoEnabled);
            join.put("audioEnabled", this.config.audioEnabled);
            join.put("roomId", this.roomId);
            join.put("token", this.conferenceToken);
            join.put("role", this.role);
            join.put("metaData", this.metaData);
            join.put("message", "join");

            String json = join.toString();
            ByteBuffer buffer = ByteBuffer.wrap(json.getBytes(StandardCharsets.UTF_8));
            DataChannel.Buffer dataBuffer = new DataChannel.Buffer(buffer, false);

            boolean sent = dataChannel.send(dataBuffer);
            if (!sent) {
                Log.e("ConferenceManager", "Failed to send join message");
            } else {
                // keep the conference token out of the log
                join.remove("token");
                Log.d("ConferenceManager", "Join message sent: " + join);
            }

        } catch (JSONException e) {
            Log.e("ConferenceManager", "Error creating join message", e);
        } catch (Exception e) {
            Log.e("ConferenceManager", "Error sending join message", e);
        }

    }

    public boolean isJoined(){
        return joined;
    }

    public void setDataChannel(DataChannel dataChannel){
        this.dataChannel = dataChannel;
    }

    public String getRole(){
        return this.role;
    }

    /**
     * The callback is always invoked exactly once. It gets an empty map right away when there are
     * no participants or none has a connection; otherwise it is called once, on the executor,
     * after every connection counted here has reported.
     */
    public void getStats(StatsCallback callback) {
        if (remoteParticipants.isEmpty()) {
            callback.onStats(new HashMap<>());
        } else {
            Map<String, RTCStatsReport> statsMap = new HashMap<>();
            int peerConnectionCount = 0;

            Iterator<RemoteConferenceParticipant> it = remoteParticipants.values().iterator();
            while(it.hasNext()) {
                // Counting connections first gives the target size that the asynchronous reports
                // are compared against.
                if (it.next().getPeerConnection() != null) {
                    ++peerConnectionCount;
                }
            }

            if (peerConnectionCount == 0) {
                callback.onStats(new HashMap<>());
            } else {
                int finalPeerConnectionCount = peerConnectionCount;
                Iterator<Map.Entry<String, RemoteConferenceParticipant>> iterator = remoteParticipants.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, RemoteConferenceParticipant> entry = iterator.next();
                    String key = entry.getKey();
                    RemoteConferenceParticipant participant = entry.getValue();
                    PeerConnection pc = participant.getPeerConnection();
                    if (pc != null) {
                        // Reports may arrive on different threads, so the put and the size check
                        // are done together under the lock. Map keys are unique uids, so only the
                        // report that brings the size up to the count sees allCollected. For
                        // example, with three participants of which two have connections, the
                        // callback fires after the second report.
                        pc.getStats(report -> {
                            boolean allCollected = false;
                            synchronized(statsMap) {
                                statsMap.put(key, report);
                                allCollected = statsMap.size() == finalPeerConnectionCount;
                            }

                            if (allCollected) {
                                // The callback receives a copy of the map and runs on the
                                // executor, not on the WebRTC stats thread.
                                executor.execute(() -> { callback.onStats(new HashMap<>(statsMap)); });
                            }
                        });
                    }
                }
            }
        }
    }

}
