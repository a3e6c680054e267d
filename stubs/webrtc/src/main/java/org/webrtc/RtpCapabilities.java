// Stand-in for Google's WebRTC for Android (org.webrtc), whose native engine loads only on devices: members the library calls, with the real signatures.
package org.webrtc;

import java.util.List;

public class RtpCapabilities {
  public static class CodecCapability {
    public int preferredPayloadType;
    public String name;
    public MediaStreamTrack.MediaType kind;
    public Integer clockRate;

    public CodecCapability() {}
  }

  public List<CodecCapability> codecs;

  RtpCapabilities(List<CodecCapability> codecs) {
    this.codecs = codecs;
  }
}
