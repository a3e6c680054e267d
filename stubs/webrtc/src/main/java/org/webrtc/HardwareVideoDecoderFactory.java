// Stand-in for Google's WebRTC for Android (org.webrtc), whose native engine loads only on devices: members the library calls, with the real signatures.
package org.webrtc;

public class HardwareVideoDecoderFactory implements VideoDecoderFactory {
  public HardwareVideoDecoderFactory(EglBase.Context sharedContext) {}
}
