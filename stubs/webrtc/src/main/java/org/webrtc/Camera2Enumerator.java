// Stand-in for Google's WebRTC for Android (org.webrtc), whose native engine loads only on devices: members the library calls, with the real signatures.
package org.webrtc;

import android.content.Context;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Two cameras: "0" faces back, "1" faces front; while capturing they deliver frames of the asked format. */
public class Camera2Enumerator {
  /**
   * Unlike the library, which lists the device's cameras, this stub always returns "0" and "1" and
   * ignores the context.
   */
  public Camera2Enumerator(Context context) {}

  public String[] getDeviceNames() {
    return new String[] {"0", "1"};
  }

  public boolean isFrontFacing(String deviceName) {
    return "1".equals(deviceName);
  }

  public boolean isBackFacing(String deviceName) {
    return "0".equals(deviceName);
  }

  /**
   * The events handler is ignored, so none of its callbacks fire, unlike the library's capturer.
   */
  public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return new Camera(deviceName);
  }

  private static final class Camera implements CameraVideoCapturer {
    private volatile String deviceName;
    private CapturerObserver observer;
    private ScheduledExecutorService thread;

    Camera(String deviceName) {
      this.deviceName = deviceName;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
      observer = capturerObserver;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
      stopCapture();
      JavaI420Buffer buffer = JavaI420Buffer.allocate(width, height);
      thread = Executors.newSingleThreadScheduledExecutor();
      observer.onCapturerStarted(true);
      thread.scheduleAtFixedRate(() -> observer.onFrameCaptured(new VideoFrame(buffer, 0, System.nanoTime())),
          0, 1000 / Math.max(1, framerate), TimeUnit.MILLISECONDS);
    }

    @Override
    public synchronized void stopCapture() {
      if (thread != null) {
        thread.shutdownNow();
        thread = null;
        observer.onCapturerStopped();
      }
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
      startCapture(width, height, framerate);
    }

    @Override
    public void dispose() {
      stopCapture();
    }

    @Override
    public boolean isScreencast() {
      return false;
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler) {
      switchCamera(switchEventsHandler, "0".equals(deviceName) ? "1" : "0");
    }

    @Override
    public void switchCamera(CameraSwitchHandler switchEventsHandler, String cameraName) {
      deviceName = cameraName;
      if (switchEventsHandler != null) {
        switchEventsHandler.onCameraSwitchDone("1".equals(cameraName));
      }
    }
  }
}
