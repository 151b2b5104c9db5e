// Stand-in for org.webrtc.RtpParameters of the WebRTC Android library
// (io.github.webrtc-sdk:android); a device build uses the real library.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
  public enum DegradationPreference { DISABLED, MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION, BALANCED }

  public static class Encoding {
    public String rid;
    public boolean active = true;
    public Integer maxBitrateBps;
    public Integer maxFramerate;
    public Double scaleResolutionDownBy;

    public Encoding(String rid, boolean active, Double scaleResolutionDownBy) {
      this.rid = rid;
      this.active = active;
      this.scaleResolutionDownBy = scaleResolutionDownBy;
    }
  }

  public DegradationPreference degradationPreference;
  public final List<Encoding> encodings;

  /** A copy, as each call of the real RtpSender.getParameters returns a fresh object. */
  RtpParameters(DegradationPreference degradationPreference, List<Encoding> encodings) {
    this.degradationPreference = degradationPreference;
    this.encodings = new ArrayList<>();
    for (Encoding encoding : encodings) {
      Encoding copy = new Encoding(encoding.rid, encoding.active, encoding.scaleResolutionDownBy);
      copy.maxBitrateBps = encoding.maxBitrateBps;
      copy.maxFramerate = encoding.maxFramerate;
      this.encodings.add(copy);
    }
  }
}
