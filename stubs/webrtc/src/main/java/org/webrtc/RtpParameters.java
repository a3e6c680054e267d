// Stand-in for Google's WebRTC for Android (org.webrtc), whose native engine loads only on devices: members the library calls, with the real signatures.
package org.webrtc;

import java.util.Collections;
import java.util.List;

public class RtpParameters {
  public enum DegradationPreference { DISABLED, MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION, BALANCED }

  public static class Encoding {
    public String rid;
    public boolean active = true;
    public Integer maxBitrateBps;
    public Integer minBitrateBps;
    public Double scaleResolutionDownBy;

    public Encoding(String rid, boolean active, Double scaleResolutionDownBy) {
      this.rid = rid;
      this.active = active;
      this.scaleResolutionDownBy = scaleResolutionDownBy;
    }
  }

  public final String transactionId;
  public DegradationPreference degradationPreference = DegradationPreference.BALANCED;
  public final List<Encoding> encodings;

  RtpParameters(String transactionId) {
    this.transactionId = transactionId;
    this.encodings = Collections.singletonList(new Encoding(null, true, null));
  }
}
