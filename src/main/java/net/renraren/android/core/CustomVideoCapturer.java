/*
 * Passes frames supplied by the application into WebRTC: initialize stores the observer,
 * startCapture and stopCapture report start and stop to it, and writeFrame hands each frame on.
 * Until initialize and again after dispose the observer is null, and every call then does nothing,
 * so frames written at those times are dropped.
 */
package net.renraren.android.core;

import android.content.Context;

import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;

/**
 * A capturer fed by the application (or by BlackFrameSource): each frame given to writeFrame goes
 * to the observer the capturer was initialised with.
 */
public class CustomVideoCapturer implements VideoCapturer {
    /**
     * Null before initialize and after dispose; each method checks it before use.
     */
    public CapturerObserver capturerObserver;

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
        this.capturerObserver = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        if (capturerObserver != null) {
            capturerObserver.onCapturerStarted(true);
        }
    }

    @Override
    public void stopCapture() {
        if (capturerObserver != null) {
            capturerObserver.onCapturerStopped();
        }
    }

    /**
     * Does nothing: frames keep whatever size and rate the caller of writeFrame gives them.
     */
    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
    }

    @Override
    public void dispose() {
        capturerObserver = null;
    }

    @Override
    public boolean isScreencast() {
        return false;
    }

    public void writeFrame(VideoFrame frame) {
        if (capturerObserver != null) {
            capturerObserver.onFrameCaptured(frame);
        }
    }
}
