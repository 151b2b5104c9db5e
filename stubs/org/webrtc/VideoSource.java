// Stand-in for org.webrtc.VideoSource of the WebRTC Android library
// (io.github.webrtc-sdk:android); a device build uses the real library. In place of frames, the
// stand-in screen capturer links itself to the source's observer, and the source passes on its
// frame count and the frame size after adaptOutputFormat.
package org.webrtc;

public class VideoSource {
  static final class Feed implements CapturerObserver {
    volatile ScreenCapturerAndroid capturer;

    @Override public void onCapturerStarted(boolean success) {}
    @Override public void onCapturerStopped() {}
  }

  private final Feed feed = new Feed();
  private int maxWidth;
  private int maxHeight;

  VideoSource() {}

  public CapturerObserver getCapturerObserver() { return feed; }

  /** Like the real adapter, the limit holds in either orientation and never scales up. */
  public synchronized void adaptOutputFormat(int width, int height, int fps) {
    maxWidth = width;
    maxHeight = height;
  }

  long frames() {
    ScreenCapturerAndroid capturer = feed.capturer;
    return capturer == null ? 0 : capturer.getNumCapturedFrames();
  }

  /** The size of the frames that leave the source, {0, 0} before any capture. */
  synchronized int[] frameSize() {
    ScreenCapturerAndroid capturer = feed.capturer;
    if (capturer == null) return new int[] {0, 0};
    int[] size = capturer.size();
    if (maxWidth <= 0 || maxHeight <= 0 || size[0] <= 0 || size[1] <= 0) return size;
    double scale = Math.min(1, Math.min(
        (double) Math.max(maxWidth, maxHeight) / Math.max(size[0], size[1]),
        (double) Math.min(maxWidth, maxHeight) / Math.min(size[0], size[1])));
    return new int[] {(int) (size[0] * scale) / 2 * 2, (int) (size[1] * scale) / 2 * 2};
  }

  public void dispose() {}
}
