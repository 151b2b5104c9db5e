// Stand-in for org.webrtc.EglBase of the WebRTC Android library (io.github.webrtc-sdk:android); a
// device build uses the real library. No EGL display exists here, so the context is a token.
package org.webrtc;

public interface EglBase {
  interface Context {}

  static EglBase create() {
    Context context = new Context() {};
    return new EglBase() {
      @Override public Context getEglBaseContext() { return context; }
      @Override public void release() {}
    };
  }

  Context getEglBaseContext();
  void release();
}
