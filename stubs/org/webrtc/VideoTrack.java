// Stand-in for org.webrtc.VideoTrack of the WebRTC Android library
// (io.github.webrtc-sdk:android); a device build uses the real library.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
  final VideoSource source;

  VideoTrack(String id, VideoSource source) {
    super(id);
    this.source = source;
  }
}
