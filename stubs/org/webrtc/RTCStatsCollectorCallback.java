// Stand-in for org.webrtc.RTCStatsCollectorCallback of the WebRTC Android library
// (io.github.webrtc-sdk:android); a device build uses the real library.
package org.webrtc;

public interface RTCStatsCollectorCallback {
  void onStatsDelivered(RTCStatsReport report);
}
