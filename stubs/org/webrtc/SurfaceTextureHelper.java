// Stand-in for org.webrtc.SurfaceTextureHelper of the WebRTC Android library
// (io.github.webrtc-sdk:android); a device build uses the real library. It keeps the capture
// thread on which the screen capturer calls back, as the real one does.
package org.webrtc;

import android.os.Handler;
import android.os.HandlerThread;

public class SurfaceTextureHelper {
  private final HandlerThread thread;
  private final Handler handler;

  private SurfaceTextureHelper(String threadName) {
    thread = new HandlerThread(threadName);
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
    return new SurfaceTextureHelper(threadName);
  }

  public Handler getHandler() { return handler; }

  public void dispose() { thread.quitSafely(); }
}
