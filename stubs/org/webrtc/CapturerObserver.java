// Stand-in for org.webrtc.CapturerObserver of the WebRTC Android library
// (io.github.webrtc-sdk:android); a device build uses the real library.
package org.webrtc;

public interface CapturerObserver {
  void onCapturerStarted(boolean success);
  void onCapturerStopped();
}
