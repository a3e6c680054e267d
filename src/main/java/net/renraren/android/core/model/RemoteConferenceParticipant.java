/*
 * Extends Red5ConferenceParticipant with per-connection state for one remote participant: session
 * identifiers and URLs, a PeerConnection, a Red5Renderer, ICE flags, a timeout Runnable and a list
 * of held ICE candidates. The class has no logic of its own; callers set and read each value
 * through plain accessors. Any required order of steps is therefore kept entirely by the calling
 * code.
 */
package net.renraren.android.core.model;

import java.util.ArrayList;
import java.util.List;

import net.renraren.android.core.Red5Renderer;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;

public class RemoteConferenceParticipant extends Red5ConferenceParticipant {

    private String sessionId;
    private String sessionUrl;
    private String resourceId;
    private String sessionHost;
    private String whepUrl;
    private PeerConnection peerConnection;
    private Red5Renderer renderer;
    private boolean iceGatheringComplete;
    private Runnable timeoutRunnable;
    /**
     * volatile makes a write from one thread visible to reads on any other thread without locking.
     * None of the other fields carry that guarantee.
     */
    private volatile boolean remoteDescriptionSet = false;
    /**
     * Final and never replaced. getPendingIceCandidates hands out this same ArrayList, so callers
     * add to it and clear it in place. ArrayList is not synchronized, so use from more than one
     * thread needs outside locking.
     */
    private final List<IceCandidate> pendingIceCandidates = new ArrayList<>();

    /**
     * The first five arguments go straight to the superclass constructor, and only sessionId is
     * stored here. The URL, host, resource, connection, renderer and timeout fields stay null
     * until their setters run.
     */
    public RemoteConferenceParticipant(String uid, String role, boolean videoEnabled, boolean audioEnabled, String metaData, String sessionId) {
        super(uid, role, videoEnabled, audioEnabled, metaData);
        this.sessionId = sessionId;
    }


    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionUrl() {
        return sessionUrl;
    }

    public void setSessionUrl(String sessionUrl) {
        this.sessionUrl = sessionUrl;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public Red5Renderer getRenderer() {
        return renderer;
    }

    public void setRenderer(Red5Renderer renderer) {
        this.renderer = renderer;
    }

    public PeerConnection getPeerConnection() {
        return peerConnection;
    }

    public void setPeerConnection(PeerConnection peerConnection) {
        this.peerConnection = peerConnection;
    }

    public boolean isIceGatheringComplete() {
        return iceGatheringComplete;
    }

    public void setIceGatheringComplete(boolean iceGatheringComplete) {
        this.iceGatheringComplete = iceGatheringComplete;
    }

    public Runnable getTimeoutRunnable() {
        return timeoutRunnable;
    }

    public void setTimeoutRunnable(Runnable timeoutRunnable) {
        this.timeoutRunnable = timeoutRunnable;
    }

    public boolean isRemoteDescriptionSet() {
        return remoteDescriptionSet;
    }

    public void setRemoteDescriptionSet(boolean remoteDescriptionSet) {
        this.remoteDescriptionSet = remoteDescriptionSet;
    }

    public List<IceCandidate> getPendingIceCandidates() {
        return pendingIceCandidates;
    }

    public String getSessionHost() {
        return sessionHost;
    }

    public void setSessionHost(String sessionHost) {
        this.sessionHost = sessionHost;
    }

    public String getWhepUrl() {
        return whepUrl;
    }

    public void setWhepUrl(String whepUrl) {
        this.whepUrl = whepUrl;
    }
}
