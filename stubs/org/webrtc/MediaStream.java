// Stand-in for org.webrtc.MediaStream of the WebRTC Android library
// (io.github.webrtc-sdk:android); a device build uses the real library. The stand-in connection
// reports no remote streams.
package org.webrtc;

public class MediaStream {
  MediaStream() {}
}
