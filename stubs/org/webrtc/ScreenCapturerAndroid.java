// Stand-in for org.webrtc.ScreenCapturerAndroid of the WebRTC Android library
// (io.github.webrtc-sdk:android); a device build uses the real library, which captures the screen
// through the media projection. Here the captured content is the display at its full size, and
// frames count at the capture rate from the time elapsed while capturing. Like the real one it
// calls the projection callback on the capture thread of the SurfaceTextureHelper.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.WindowManager;

public class ScreenCapturerAndroid {
  private final MediaProjection.Callback callback;
  private Handler handler;
  private Context context;
  private CapturerObserver observer;
  private int width;
  private int height;
  private int fps;
  private long frames;
  /** System.nanoTime() since which frames count at fps; 0 while not capturing. */
  private long since;

  public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData,
      MediaProjection.Callback mediaProjectionCallback) {
    callback = mediaProjectionCallback;
  }

  public synchronized void initialize(SurfaceTextureHelper surfaceTextureHelper,
      Context applicationContext, CapturerObserver capturerObserver) {
    handler = surfaceTextureHelper.getHandler();
    context = applicationContext;
    observer = capturerObserver;
    if (observer instanceof VideoSource.Feed) ((VideoSource.Feed) observer).capturer = this;
  }

  public synchronized void startCapture(int width, int height, int framerate) {
    this.width = width;
    this.height = height;
    fps = framerate;
    since = System.nanoTime();
    Rect display = context.getSystemService(WindowManager.class).getMaximumWindowMetrics().getBounds();
    handler.post(() -> {
      callback.onCapturedContentResize(display.width(), display.height());
      callback.onCapturedContentVisibilityChanged(true);
    });
    observer.onCapturerStarted(true);
  }

  public synchronized void changeCaptureFormat(int width, int height, int framerate) {
    frames = getNumCapturedFrames();
    if (since != 0) since = System.nanoTime();
    this.width = width;
    this.height = height;
    fps = framerate;
  }

  public synchronized void stopCapture() {
    frames = getNumCapturedFrames();
    since = 0;
    observer.onCapturerStopped();
  }

  public synchronized long getNumCapturedFrames() {
    return since == 0 ? frames : frames + (System.nanoTime() - since) * fps / 1_000_000_000L;
  }

  synchronized int[] size() { return new int[] {width, height}; }

  public void dispose() {}
}
