/*
 * Receives callbacks from setting the remote answer while subscribing. With trickle ICE enabled,
 * success marks the owner's remote description as set and flushes queued candidates. Failure
 * aborts the subscription through failSubscribe. Both create callbacks are left empty.
 */
package net.renraren.android.core;

import android.util.Log;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/** Implementation detail: observe and log the outcome of setting the WHEP remote answer when subscribing. */
class RemoteSdpObserver implements SdpObserver {
    private final Red5WebrtcClient owner;

    public RemoteSdpObserver(Red5WebrtcClient owner) {
        this.owner = owner;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
    }

    @Override
    public void onSetSuccess() {
        if (owner.config.trickleIceEnabled) {
            // Without trickle ICE, success changes nothing here and no candidates are flushed.
            owner.remoteDescriptionSet = true;
            owner.flushIceCandidates();
        }
    }

    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetFailure(String error) {
        Log.e("Red5WebrtcClient", "Failed to set WHEP remote answer: " + error);
        owner.failSubscribe("Failed to set remote answer: " + error);
    }
}
