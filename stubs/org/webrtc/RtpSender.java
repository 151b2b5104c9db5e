// Stand-in for org.webrtc.RtpSender of the WebRTC Android library
// (io.github.webrtc-sdk:android); a device build uses the real library.
package org.webrtc;

import java.util.List;

public class RtpSender {
  final MediaStreamTrack track;
  /** The source's frame count when the connection came up; -1 before. */
  long framesFrom = -1;
  private RtpParameters parameters;

  RtpSender(MediaStreamTrack track, List<RtpParameters.Encoding> encodings) {
    this.track = track;
    parameters = new RtpParameters(null, encodings);
  }

  public synchronized RtpParameters getParameters() {
    return new RtpParameters(parameters.degradationPreference, parameters.encodings);
  }

  public synchronized boolean setParameters(RtpParameters next) {
    parameters = new RtpParameters(next.degradationPreference, next.encodings);
    return true;
  }
}
