package app.zerox.connect;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpCapabilities;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.VideoTrack;

/**
 * Chooses the encoder format from hardware capability and periodic stats. Only one PeerConnection
 * is served at a time.
 */
final class CastQuality {
    interface Capture { void setFormat(ScreenQuality.Format next); int refreshHz(); long capturedFrames(); }
    private final ScreenQuality policy = new ScreenQuality();
    private final Handler main; private final PeerConnectionFactory factory; private final Capture capture;
    private final Map<String, Boolean> capability = new HashMap<>();
    private int width; private int height; private int refreshRate;
    private ScreenQuality.Format format; private PeerConnection pc; private RtpSender sender;
    private boolean closed; private boolean viewerLimited; private long generation;
    private boolean awaiting; private long requestedAt; private long requestFrames;
    private double previousTime; private double previousEncoded; private double previousSent;
    private double previousEncodeSeconds; private long previousCaptured; private String previousId = "";
    private String actual = "";
    private long missingAt; private long missingFrames;
    /**
     * A single Runnable instance, so removeCallbacks can cancel the pending poll.
     */
    private final Runnable poll = this::poll;

    CastQuality(Handler main, PeerConnectionFactory factory, Capture capture) {
        this.main = main; this.factory = factory; this.capture = capture;
    }

    ScreenQuality.Format resize(int newWidth, int newHeight) {
        int fps = capture.refreshHz();
        if (width == newWidth && height == newHeight && refreshRate == fps) return format;
        width = newWidth; height = newHeight; refreshRate = fps;
        // Cached capability is keyed by size and fps, so it is dropped. Zero previousTime voids
        // the next rate sample.
        capability.clear(); previousTime = 0.0;
        apply(base());
        return format;
    }

    private ScreenQuality.Format base() {
        return new ScreenQuality.Format(width, height, refreshRate, false);
    }
    private ScreenQuality.Format candidate(String mime) {
        // Caps are tried in order, each limited by the refresh rate. A 90 Hz screen tries 90, 90,
        // then 60.
        for (int cap : new int[]{120, 90, 60}) {
            ScreenQuality.Format next = new ScreenQuality.Format(
                    width, height, Math.min(refreshRate, cap), true);
            if (hardwareSupports(mime, next)) return next;
        }
        return base();
    }

    private static String codecType(String mime) {
        String value = mime.toLowerCase(Locale.ROOT);
        if (value.equals("video/h264")) return MediaFormat.MIMETYPE_VIDEO_AVC;
        if (value.equals("video/h265")) return MediaFormat.MIMETYPE_VIDEO_HEVC;
        if (value.equals("video/vp8")) return MediaFormat.MIMETYPE_VIDEO_VP8;
        if (value.equals("video/vp9")) return MediaFormat.MIMETYPE_VIDEO_VP9;
        if (value.equals("video/av1")) return MediaFormat.MIMETYPE_VIDEO_AV1;
        // An empty string makes hardwareSupports report false.
        return "";
    }

    private boolean hardwareSupports(String mime, ScreenQuality.Format requested) {
        String type = codecType(mime); if (type.isEmpty()) return false;
        // Example key: "video/avc/1080/2400/60". Negative results are cached too.
        String key = type + "/" + requested.width + "/" + requested.height + "/" + requested.fps;
        Boolean cached = capability.get(key); if (cached != null) return cached;
        boolean supported = false;
        try {
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (!info.isEncoder()) continue;
                String name = info.getName().toLowerCase(Locale.ROOT);
                // Before Q there is no hardware flag, so known software codec name prefixes are
                // excluded.
                boolean hardware = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
                        info.isHardwareAccelerated() : !name.startsWith("omx.google.") &&
                        !name.startsWith("c2.android.") && !name.startsWith("c2.google.") &&
                        !name.contains("software");
                if (!hardware) continue;
                try {
                    MediaCodecInfo.VideoCapabilities video = info.getCapabilitiesForType(type)
                            .getVideoCapabilities();
                    if (video == null || !video.areSizeAndRateSupported(
                            requested.width, requested.height, requested.fps)) continue;
                    // Before Q there are no performance points, and the size/rate check decides.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { supported = true; break; }
                    List<MediaCodecInfo.VideoCapabilities.PerformancePoint> points =
                            video.getSupportedPerformancePoints();
                    if (points == null) { supported = true; break; }
                    MediaCodecInfo.VideoCapabilities.PerformancePoint requestedPoint =
                            new MediaCodecInfo.VideoCapabilities.PerformancePoint(
                                    requested.width, requested.height, requested.fps);
                    for (MediaCodecInfo.VideoCapabilities.PerformancePoint point : points) {
                        if (point.covers(requestedPoint)) { supported = true; break; }
                    }
                    if (supported) break;
                } catch (IllegalArgumentException ignored) { }
            }
        } catch (RuntimeException ignored) { }
        capability.put(key, supported); return supported;
    }

    void attach(PeerConnection connection, VideoTrack track, String streamId) {
        // attach needs detach first.
        if (closed || pc != null) throw new IllegalStateException("Another encoder is active");
        pc = connection; policy.reset(); viewerLimited = false; awaiting = false; missingAt = 0L;
        previousTime = 0.0; previousId = "";
        format = base(); capture.setFormat(format);
        RtpParameters.Encoding first = new RtpParameters.Encoding(null, true, 1.0);
        first.maxFramerate = format.fps; first.maxBitrateBps = format.bitrate;
        RtpTransceiver transceiver = pc.addTransceiver(
                track, new RtpTransceiver.RtpTransceiverInit(
                        RtpTransceiver.RtpTransceiverDirection.SEND_ONLY,
                        Collections.singletonList(streamId), Collections.singletonList(first)));
        sender = transceiver.getSender();
        List<RtpCapabilities.CodecCapability> codecs = new ArrayList<>(
                factory.getRtpSenderCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO).codecs);
        ScreenQuality.Format preferred = new ScreenQuality.Format(
                width, height, Math.min(refreshRate, 120), true);
        // Puts codecs that hardware can encode at the preferred format first. List.sort is stable,
        // so factory order holds inside each group.
        codecs.sort((p, q) -> Boolean.compare(hardwareSupports(q.mimeType, preferred),
                hardwareSupports(p.mimeType, preferred)));
        transceiver.setCodecPreferences(codecs);
        // start=true also sets a 2.4 Mbps start bitrate.
        updateSender(format, true);
        main.postDelayed(poll, 2000L);
    }

    void viewerLimited(boolean limited) {
        viewerLimited = limited;
        if (limited && pc != null) { policy.limit(SystemClock.elapsedRealtime()); apply(base()); }
    }

    void detach(PeerConnection candidate) {
        if (pc != candidate) return;
        // Bumping generation discards any getStats reply still in flight.
        main.removeCallbacks(poll); generation++; pc = null; sender = null; actual = ""; previousTime = 0.0;
        policy.reset(); viewerLimited = false;
        if (!closed) apply(base());
    }

    String actual() { return actual; }

    void close() { closed = true; main.removeCallbacks(poll); generation++; pc = null; sender = null; actual = ""; }

    private void apply(ScreenQuality.Format next) {
        if (next.same(format)) return;
        // If the sender rejects a format above base, policy is marked limited and base is sent
        // instead.
        if (sender != null && !updateSender(next, false) && next.exceeds(base())) {
            policy.limit(SystemClock.elapsedRealtime()); next = base(); updateSender(next, false);
        }
        format = next; capture.setFormat(next);
    }

    private boolean updateSender(ScreenQuality.Format next, boolean start) {
        RtpParameters parameters = sender.getParameters();
        parameters.degradationPreference = RtpParameters.DegradationPreference.BALANCED;
        for (RtpParameters.Encoding encoding : parameters.encodings) {
            encoding.maxFramerate = next.fps; encoding.maxBitrateBps = next.bitrate;
        }
        boolean accepted = sender.setParameters(parameters);
        pc.setBitrate(null, start ? 2400000 : null, next.bitrate);
        return accepted;
    }

    private void poll() {
        // The reply is used only if the same connection and generation are still current.
        PeerConnection target = pc; long owner = generation;
        if (target == null || closed) return;
        // Rescheduled first, so polling continues whatever this round does.
        main.postDelayed(poll, 2000L);
        // Only one getStats runs at a time. No reply after 6.5 s while 20 or more frames were
        // captured counts as a stall.
        if (awaiting) {
            if (SystemClock.elapsedRealtime() - requestedAt >= 6500L &&
                    capture.capturedFrames() - requestFrames >= 20L) {
                policy.limit(SystemClock.elapsedRealtime()); apply(base());
            }
            return;
        }
        awaiting = true; requestedAt = SystemClock.elapsedRealtime(); requestFrames = capture.capturedFrames();
        target.getStats(report -> main.post(() -> {
            if (closed || pc != target || generation != owner) return;
            awaiting = false;
            try { sample(report); }
            catch (RuntimeException ignored) { policy.limit(SystemClock.elapsedRealtime()); apply(base()); }
        }));
    }

    private static double number(Map<String, Object> values, String key, double fallback) {
        Object value = values.get(key); return value instanceof Number ? ((Number)value).doubleValue() : fallback;
    }
    private static Map<String, Object> referenced(Map<String, RTCStats> all,
                                                  Map<String, Object> values, String field) {
        RTCStats stats = all.get(values.get(field)); return stats == null ? Collections.emptyMap() : stats.getMembers();
    }

    private void sample(RTCStatsReport report) {
        Map<String, RTCStats> all = report.getStatsMap(); RTCStats current = null;
        for (RTCStats stats : all.values()) if ("outbound-rtp".equals(stats.getType()) &&
                "video".equals(stats.getMembers().get("kind"))) { current = stats; break; }
        // No outbound video stats: while high, 6.5 s and 20 captured frames without them forces
        // base.
        if (current == null) {
            long now = SystemClock.elapsedRealtime(); long frames = capture.capturedFrames();
            if (missingAt == 0L) { missingAt = now; missingFrames = frames; }
            else if (policy.high && now - missingAt >= 6500L && frames - missingFrames >= 20L) {
                policy.limit(now); apply(base());
            }
            return;
        }
        missingAt = 0L;
        // Previous counters stay untouched until connected.
        if (pc.connectionState() != PeerConnection.PeerConnectionState.CONNECTED) return;
        if (capture.refreshHz() != refreshRate) resize(width, height);
        Map<String, Object> values = current.getMembers();
        // Stats timestamps are in microseconds.
        double now = current.getTimestampUs() / 1_000_000.0;
        double encoded = number(values, "framesEncoded", 0.0);
        double encodeSeconds = number(values, "totalEncodeTime", -1.0);
        // framesSent falls back to framesEncoded when absent.
        double sent = number(values, "framesSent", encoded);
        long captured = capture.capturedFrames();
        double elapsed = now - previousTime;
        double encodedDelta = encoded - previousEncoded;
        double encodeDelta = encodeSeconds - previousEncodeSeconds;
        // Rates need a prior sample from the same stats id, 0.5 to 10 s apart, with no counter
        // going backwards. Example: 120 captured frames over 2.0 s gives 60 fps.
        boolean valid = previousTime > 0.0 && current.getId().equals(previousId) &&
                elapsed >= .5 && elapsed <= 10.0 && encodedDelta >= 0.0 &&
                captured >= previousCaptured;
        double captureFps = valid ? (captured - previousCaptured) / elapsed : 0.0;
        double sendFps = valid && sent >= previousSent ? (sent - previousSent) / elapsed : 0.0;
        previousId = current.getId(); previousTime = now; previousEncoded = encoded; previousSent = sent;
        previousEncodeSeconds = encodeSeconds; previousCaptured = captured;
        int actualWidth = (int)number(values, "frameWidth", 0);
        int actualHeight = (int)number(values, "frameHeight", 0);
        if (valid && actualWidth > 0 && actualHeight > 0) {
            actual = UiText.t("實際傳送 ", "Sending ") + actualWidth + " × " + actualHeight +
                    UiText.t(" · 約 ", " · about ") + Math.round(sendFps) + " FPS";
        }
        ScreenQuality.Format measuredCandidate = candidate(
                String.valueOf(referenced(all, values, "codecId").get("mimeType")));
        String implementation = String.valueOf(values.get("encoderImplementation")).toLowerCase(Locale.ROOT);
        // powerEfficientEncoder false or a known software encoder name counts as software, which
        // keeps high off.
        boolean software = Boolean.FALSE.equals(values.get("powerEfficientEncoder")) ||
                implementation.contains("libvpx") || implementation.contains("openh264") ||
                implementation.contains("libaom") || implementation.contains("software");
        Map<String, Object> remote = referenced(all, values, "remoteId");
        Map<String, Object> pair = referenced(all, referenced(all, values, "transportId"),
                "selectedCandidatePairId");
        double loss = number(remote, "fractionLost", 0.0);
        // Prefers the candidate pair RTT, then the remote report's RTT, then 0.
        double rtt = number(pair, "currentRoundTripTime", number(remote, "roundTripTime", 0.0));
        // Mean encode time per frame. Example: 0.5 s over 60 frames is about 8.3 ms. -1 means
        // unknown.
        double encodeMs = valid && encodedDelta > 0.0 && encodeSeconds >= 0.0 &&
                encodeDelta >= 0.0 ?
                1000.0 * encodeDelta / encodedDelta : -1.0;
        policy.sample(SystemClock.elapsedRealtime(), !software && measuredCandidate.exceeds(base()),
                viewerLimited, format, captureFps, valid ? encodedDelta / elapsed : 0.0,
                encodeMs, number(pair, "availableOutgoingBitrate", -1.0), loss, rtt,
                String.valueOf(values.get("qualityLimitationReason")));
        // Only the policy's high state allows going above base.
        apply(policy.high ? measuredCandidate : base());
    }
}
