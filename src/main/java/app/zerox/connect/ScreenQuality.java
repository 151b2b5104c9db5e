/*
 * Decides whether a stream runs in the high format tier by feeding periodic stream statistics into
 * a small state machine. sample() sorts each reading into overloaded or weak, healthy, or neither.
 * Three poor readings in a row while high call limit(), which drops the tier and starts a 35,000
 * cooldown measured in the units of now. Four healthy readings in a row after the cooldown raise
 * it again. Format clamps a source size and frame rate to a tier's caps and derives a bitrate from
 * the result.
 */
package app.zerox.connect;

final class ScreenQuality {
  private int healthy;
  private int poor;
  private long retryAfter;
  private boolean triedHigh;
  /**
   * Package-visible tier flag. sample() sets it, and limit() and reset() clear it.
   */
  boolean high;

  void reset() {
    high = triedHigh = false;
    poor = healthy = 0;
    retryAfter = 0;
  }

  /**
   * Marking triedHigh keeps sample() from making its one automatic high attempt again. After this
   * call, only a streak of healthy samples can raise the tier.
   */
  void limit(long now) {
    high = false;
    triedHigh = true;
    poor = healthy = 0;
    retryAfter = now + 35_000;
  }

  void sample(
      long now,
      boolean highPossible,
      boolean viewerLimited,
      Format format,
      double fps,
      double encodeFps,
      double encodeMs,
      double bitrate,
      double loss,
      double rtt,
      String limitationReason
  ) {
    // A viewer limit always starts the cooldown. A sample where high isn't possible starts it only
    // while high is on.
    if (!highPossible || viewerLimited) {
      if (high || viewerLimited)
        limit(now);
      poor = healthy = 0;
      return;
    }
    // The first sample where high is possible tries high once, unless a cooldown from limit() is
    // still running.
    if (!triedHigh && now >= retryAfter) {
      high = true;
      triedHigh = true;
    }
    // expected is the rate the encoder should reach. For example, a 60 fps format with 45 fps
    // observed gives 45.
    double expected = Math.min(format.fps, fps);
    // Encoder timing is judged only at 15 or more expected fps, and only while the encoder reports
    // at least 1 fps.
    boolean encoding = expected >= 15 && encodeFps >= 1;
    // At an expected 60 fps, the per-frame budget is 950/60 ≈ 15.8 ms. Falling below 39 fps (0.65
    // × 60) lowers that budget to 650/60 ≈ 10.8 ms.
    boolean overloaded = fps >= 5 && encodeFps < 1 ||
        "cpu".equals(limitationReason) ||
        encoding && (
            encodeMs > 950 / expected ||
                encodeFps < expected * .65 && encodeMs > 650 / expected
        );
    // A bitrate of 0 counts as unknown and never makes the sample weak. With a 16,000,000 format
    // bitrate the floor is 6,080,000.
    boolean weak = loss >= .06 || rtt >= .4 ||
        bitrate > 0 && bitrate < Math.min(7_000_000, format.bitrate * .38) &&
            ("bandwidth".equals(limitationReason) || encoding && encodeFps < expected * .8);
    if (overloaded || weak) {
      healthy = 0;
      // poor is reset on the first non-poor sample, so it counts consecutive poor samples. They
      // only take effect while high is on.
      if (++poor >= 3 && high)
        limit(now);
      return;
    }
    poor = 0;
    // This floor is stricter than the weak one. A 16,000,000 format gives min(9,000,000,
    // 11,200,000) = 9,000,000.
    boolean bandwidthLimit = bitrate > 0 &&
        bitrate < Math.min(9_000_000, format.bitrate * .7);
    // Every check must pass to extend the streak, which is capped at 8. One failed check resets it
    // to 0.
    healthy = encoding &&
        encodeFps >= expected * .8 &&
        encodeMs >= 0 &&
        encodeMs < 680 / expected &&
        !bandwidthLimit &&
        loss < .025 &&
        rtt < .22 &&
        (!"bandwidth".equals(limitationReason) || bitrate > format.bitrate * .9)
        ? Math.min(8, healthy + 1)
        : 0;
    if (!high && now >= retryAfter && healthy >= 4) {
      high = true;
      poor = healthy = 0;
    }
  }

  static final class Format {
    final int width;
    final int height;
    final int fps;
    final int bitrate;

    /**
     * Scales to fit the tier's long and short edge caps without upscaling, and keeps each side
     * even, at least 2 and no larger than the source. For example, 3840×2160 in the normal tier
     * gives scale min(0.5, 0.5) = 0.5, which is 1920×1080.
     */
    Format(int width, int height, int fps, boolean high) {
      int maxLong = high ? 2_560 : 1_920;
      int maxShort = high ? 1_440 : 1_080;
      double scale = Math.min(
          1,
          Math.min(
              (double) maxLong / Math.max(width, height),
              (double) maxShort / Math.min(width, height)
          )
      );
      this.width = Math.min(width, Math.max(2, (int) ((width * scale) / 2) * 2));
      this.height = Math.min(height, Math.max(2, (int) ((height * scale) / 2) * 2));
      this.fps = Math.min(high ? 120 : 60, Math.max(1, fps));
      // For 1920×1080 at 60 fps, 2,073,600 × 60 × 0.115 = 14,307,840. That falls between the
      // 2,500,000 floor and the 16,000,000 normal cap.
      bitrate = (int) Math.min(
          high ? 42_000_000L : 16_000_000L,
          Math.max(2_500_000L, (long) ((double) this.width * this.height * this.fps * .115))
      );
    }

    /**
     * Bitrate is ignored here. Any larger dimension or a higher fps counts as exceeding.
     */
    boolean exceeds(Format other) {
      return width > other.width || height > other.height || fps > other.fps;
    }

    boolean same(Format other) {
      return other != null && width == other.width && height == other.height &&
          fps == other.fps && bitrate == other.bitrate;
    }
  }
}
