// Stand-in for Google's WebRTC for Android (org.webrtc), whose native engine loads only on devices: members the library calls, with the real signatures.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** Draws nothing: counts the frames it is given once initialised. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  private volatile boolean initialized;
  /** Stand-in only: frames rendered since init. */
  public volatile int framesRendered;

  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  public SurfaceViewRenderer(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    initialized = true;
  }

  public void release() {
    initialized = false;
  }

  public void setEnableHardwareScaler(boolean enabled) {}

  public void setScalingType(RendererCommon.ScalingType scalingType) {}

  @Override
  public void onFrame(VideoFrame frame) {
    if (initialized) {
      framesRendered++;
    }
  }
}
