/*
 * Receives callbacks from setting the remote description during publishing. Success matters only
 * when trickle ICE is enabled: the owner is marked as having its remote description, then queued
 * ICE candidates are flushed. Failure aborts publishing through the owner. Both create callbacks
 * are left empty.
 */
package net.renraren.android.core;

import android.util.Log;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * Implementation detail: observe and log the outcome of setting the remote description when publishing.
 */
class LocalSdpObserver implements SdpObserver {
    private final Red5WebrtcClient owner;

    public LocalSdpObserver(Red5WebrtcClient owner) {
        this.owner = owner;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
    }

    @Override
    public void onSetSuccess() {
        if (owner.config.trickleIceEnabled) {
            // The flag is set before flushing so the owner's state already shows the remote
            // description when the queued candidates go out.
            owner.remoteDescriptionSet = true;
            owner.flushIceCandidates();
        }
    }

    @Override
    public void onCreateFailure(String s) {
    }

    @Override
    public void onSetFailure(String s) {
        Log.e("Red5WebrtcClient", "Failed to set remote description: " + s);
        owner.failPublish("Failed to set remote description: " + s);
    }
}
