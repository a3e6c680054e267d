// Stand-in for Google's WebRTC for Android (org.webrtc), whose native engine loads only on devices: members the library calls, with the real signatures.
package org.webrtc;

public interface VideoSink {
  void onFrame(VideoFrame frame);
}
