// Stand-in for org.webrtc.DefaultVideoEncoderFactory of the WebRTC Android library
// (io.github.webrtc-sdk:android); a device build uses the real library. Its codecs are what the
// factory's sender capabilities offer; the stand-in connection carries no encoded video.
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
  final String[] codecs = {"VP8", "VP9", "H264", "AV1"};

  public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder,
      boolean enableH264HighProfile) {}
}
