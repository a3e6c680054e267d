// Stand-in for Google's WebRTC for Android (org.webrtc), whose native engine loads only on devices: members the library calls, with the real signatures.
package org.webrtc;

public class VideoFrame {
  public interface Buffer {
    int getWidth();

    int getHeight();
  }

  private final Buffer buffer;

  public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
    this.buffer = buffer;
  }

  public Buffer getBuffer() {
    return buffer;
  }
}
