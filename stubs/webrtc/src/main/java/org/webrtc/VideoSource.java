// Stand-in for Google's WebRTC for Android (org.webrtc), whose native engine loads only on devices: members the library calls, with the real signatures.
package org.webrtc;

import java.util.concurrent.CopyOnWriteArrayList;

/** Counts the frames and bytes its capturer hands it, and passes each frame to its tracks. */
public class VideoSource extends MediaSource {
  final CopyOnWriteArrayList<VideoTrack> tracks = new CopyOnWriteArrayList<>();
  volatile long framesCaptured;
  volatile long bytesCaptured;

  private final CapturerObserver capturerObserver = new CapturerObserver() {
    @Override
    public void onCapturerStarted(boolean success) {}

    @Override
    public void onCapturerStopped() {}

    @Override
    public void onFrameCaptured(VideoFrame frame) {
      int width = frame.getBuffer().getWidth();
      int height = frame.getBuffer().getHeight();
      framesCaptured++;
      bytesCaptured += width * height * 3L / 2;
      for (VideoTrack track : tracks) {
        track.deliver(frame);
      }
    }
  };

  VideoSource() {}

  public CapturerObserver getCapturerObserver() {
    return capturerObserver;
  }
}
