// Stand-in for org.webrtc.DefaultVideoDecoderFactory of the WebRTC Android library
// (io.github.webrtc-sdk:android); a device build uses the real library.
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}
