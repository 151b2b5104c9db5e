// Stand-in for org.webrtc.VideoDecoderFactory of the WebRTC Android library
// (io.github.webrtc-sdk:android); a device build uses the real library.
package org.webrtc;

public interface VideoDecoderFactory {}
