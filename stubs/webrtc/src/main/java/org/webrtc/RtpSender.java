// Stand-in for Google's WebRTC for Android (org.webrtc), whose native engine loads only on devices: members the library calls, with the real signatures.
package org.webrtc;

public class RtpSender {
  private volatile MediaStreamTrack track;
  private volatile RtpParameters parameters = new RtpParameters("0");

  RtpSender(MediaStreamTrack track) {
    this.track = track;
  }

  public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
    this.track = track;
    return true;
  }

  public MediaStreamTrack track() {
    return track;
  }

  public boolean setParameters(RtpParameters parameters) {
    this.parameters = parameters;
    return true;
  }

  public RtpParameters getParameters() {
    return parameters;
  }
}
