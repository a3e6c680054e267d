// Stand-in for Google's WebRTC for Android (org.webrtc), whose native engine loads only on devices: members the library calls, with the real signatures.
package org.webrtc;

public interface EglBase {
  interface Context {
    long getNativeEglContext();
  }

  static EglBase create() {
    return new EglBase() {
      private final Context context = () -> 0L;

      @Override
      public Context getEglBaseContext() {
        return context;
      }

      @Override
      public void release() {}
    };
  }

  Context getEglBaseContext();

  void release();
}
