// Stand-in for org.webrtc.VideoEncoderFactory of the WebRTC Android library
// (io.github.webrtc-sdk:android); a device build uses the real library.
package org.webrtc;

public interface VideoEncoderFactory {}
