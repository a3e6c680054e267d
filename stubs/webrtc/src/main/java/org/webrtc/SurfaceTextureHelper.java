// Stand-in for Google's WebRTC for Android (org.webrtc), whose native engine loads only on devices: members the library calls, with the real signatures.
package org.webrtc;

import android.graphics.SurfaceTexture;

/** Nothing draws into its texture here; it keeps the sink that listens. */
public class SurfaceTextureHelper {
  private SurfaceTexture surfaceTexture;
  private volatile VideoSink listener;

  private SurfaceTextureHelper() {}

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper();
  }

  public void startListening(VideoSink listener) {
    this.listener = listener;
  }

  public void stopListening() {
    listener = null;
  }

  public void setTextureSize(int textureWidth, int textureHeight) {}

  public synchronized SurfaceTexture getSurfaceTexture() {
    if (surfaceTexture == null) {
      surfaceTexture = new SurfaceTexture(0);
    }
    return surfaceTexture;
  }

  public void dispose() {
    stopListening();
  }
}
