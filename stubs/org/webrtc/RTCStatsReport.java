// Stand-in for org.webrtc.RTCStatsReport of the WebRTC Android library
// (io.github.webrtc-sdk:android); a device build uses the real library.
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
  private final long timestampUs;
  private final Map<String, RTCStats> stats;

  public RTCStatsReport(long timestampUs, Map<String, RTCStats> stats) {
    this.timestampUs = timestampUs;
    this.stats = stats;
  }

  public double getTimestampUs() { return timestampUs; }
  public Map<String, RTCStats> getStatsMap() { return stats; }
}
