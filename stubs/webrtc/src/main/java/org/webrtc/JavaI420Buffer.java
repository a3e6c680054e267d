// Stand-in for Google's WebRTC for Android (org.webrtc), whose native engine loads only on devices: members the library calls, with the real signatures.
package org.webrtc;

import java.nio.ByteBuffer;

public class JavaI420Buffer implements VideoFrame.Buffer {
  private final int width;
  private final int height;
  private final ByteBuffer dataY;
  private final ByteBuffer dataU;
  private final ByteBuffer dataV;
  private final Runnable releaseCallback;

  private JavaI420Buffer(int width, int height, ByteBuffer dataY, ByteBuffer dataU, ByteBuffer dataV, Runnable releaseCallback) {
    this.width = width;
    this.height = height;
    this.dataY = dataY;
    this.dataU = dataU;
    this.dataV = dataV;
    this.releaseCallback = releaseCallback;
  }

  public static JavaI420Buffer wrap(int width, int height, ByteBuffer dataY, int strideY, ByteBuffer dataU, int strideU, ByteBuffer dataV, int strideV, Runnable releaseCallback) {
    if (dataY == null || dataU == null || dataV == null) {
      throw new IllegalArgumentException("Data buffers cannot be null.");
    }
    return new JavaI420Buffer(width, height, dataY, dataU, dataV, releaseCallback);
  }

  public static JavaI420Buffer allocate(int width, int height) {
    int chromaSize = ((width + 1) / 2) * ((height + 1) / 2);
    return new JavaI420Buffer(width, height, ByteBuffer.allocateDirect(width * height), ByteBuffer.allocateDirect(chromaSize), ByteBuffer.allocateDirect(chromaSize), null);
  }

  @Override
  public int getWidth() {
    return width;
  }

  @Override
  public int getHeight() {
    return height;
  }

  public ByteBuffer getDataY() {
    return dataY.slice();
  }

  @Override
  public void retain() {}

  @Override
  public void release() {
    if (releaseCallback != null) {
      releaseCallback.run();
    }
  }
}
