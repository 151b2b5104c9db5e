/*
 * Exchanges small signalling messages with other devices through a drive store, polling on one
 * background thread every 1.2 seconds. Each poll republishes this device's outbox, lists presence
 * files to build the peer names and the ready set, then reads up to three peers whose sequence
 * advanced and delivers messages addressed here. Listener callbacks are posted to the main handler
 * and skipped once closed. Outbox, sequence and seen change only on the io thread; closed is
 * volatile because send and close run on other threads.
 */
package app.zerox.connect;

import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class CastDirectory {
    interface Listener {
        void discover(Map<String, String> peers, Set<String> available);
        void receive(String from, String sid, String type, JSONObject data);
        void failed(boolean conflict);
        void online();
    }

    private final String local;
    private final MobileDriveStore drive;
    private final Handler main;
    private final Listener listener;
    private final ScheduledThreadPoolExecutor io = new ScheduledThreadPoolExecutor(1);
    /**
     * For each peer, the highest message number already handled; peers absent from the latest
     * listing are pruned.
     */
    private final HashMap<String, Long> seen = new HashMap<>();
    private final ArrayList<JSONObject> outbox = new ArrayList<>();
    private Set<String> present = new HashSet<>();
    /**
     * written starts at -1, so the first publish runs even though sequence is 0.
     */
    private long sequence, written = -1, lastHealthy = SystemClock.elapsedRealtime(), lastWrite;
    private boolean notified;
    private volatile boolean closed;

    CastDirectory(String local, MobileDriveStore drive, Handler main, Listener listener) {
        this.local = local;
        this.drive = drive;
        this.main = main;
        this.listener = listener;
        // Delayed tasks are dropped at shutdown, so the periodic poll cannot run after close.
        io.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }

    void start() {
        io.scheduleWithFixedDelay(this::poll, 0, 1200, TimeUnit.MILLISECONDS);
    }

    private void publish() throws Exception {
        long now = SystemClock.elapsedRealtime();
        // Skips writing when nothing new was queued and the last write is under 9 s old. Polls run
        // every 1.2 s, so an unchanged outbox is rewritten about every eighth poll.
        if (written == sequence && now - lastWrite < 9000) return;
        // drive.now() is in milliseconds; messages sent more than 45 s ago expire before the
        // write.
        double cutoff = drive.now() / 1000.0 - 45;
        outbox.removeIf(item -> item.optDouble("sent") < cutoff);
        drive.publish(sequence, new JSONArray(outbox), true);
        lastWrite = now;
        written = sequence;
    }

    void send(String toDevice, String sessionId, String type, JSONObject data) {
        if (closed) return;
        io.execute(() -> {
            // Runs on the io thread against the latest peer set, so messages for peers not seen in
            // the last listing are dropped.
            if (closed || !present.contains(toDevice)) return;
            try {
                double now = drive.now() / 1000.0;
                outbox.removeIf(item -> item.optDouble("sent") < now - 45);
                // Sending stops at 64 queued messages, the same count a receiver reads from each
                // peer.
                if (outbox.size() >= 64) return;
                data.put("sid", sessionId);
                // The new message takes sequence + 1, and sequence advances only once it is
                // queued. A message rejected for size therefore uses no number.
                JSONObject message = new JSONObject().put("n", sequence + 1).put("sent", now)
                        .put("to", toDevice).put("type", type).put("data", data);
                // Rejects the message when the queued messages plus this one would exceed 235000
                // UTF-8 bytes.
                if (new JSONArray(outbox).toString().getBytes(StandardCharsets.UTF_8).length
                        + message.toString().getBytes(StandardCharsets.UTF_8).length > 235000) return;
                outbox.add(message);
                sequence++;
            } catch (Exception ignored) {}
        });
    }

    private void poll() {
        if (closed) return;
        try {
            publish();
            JSONArray items = drive.devices().getJSONArray("files");
            HashMap<String, String> peers = new HashMap<>();
            HashSet<String> ready = new HashSet<>();
            HashMap<String, Long> candidates = new HashMap<>();
            for (int index = 0; index < items.length(); index++) {
                JSONObject file = items.optJSONObject(index);
                JSONObject props = file == null ? null : file.optJSONObject("appProperties");
                if (props == null || !"1".equals(props.optString("zxProbe"))
                        || !"zerox-connect-presence-v1".equals(props.optString("zxKind"))) continue;
                String role = props.optString("zxPlatform"), device = props.optString("zxDevice");
                if (!("computer".equals(role) || "mobile".equals(role)) || !device.matches("[0-9a-f]{32}")
                        || drive.deviceKey.equals(device)) continue;
                String peer = props.optString("zxPeer"), audience = props.optString("zxAudience", "*");
                if (!peer.matches("[A-Za-z0-9_-]{24}") || peer.equals(local)
                        || !"*".equals(audience) && !local.equals(audience)) continue;
                String name = file.optString("name", UiText.t("裝置", "Device"));
                // Control characters and bidi embedding, override and isolate marks become spaces.
                // The name is capped at 80 characters, and a blank one falls back to the generic
                // label.
                name = name.replaceAll("[\\p{Cntrl}\\u202a-\\u202e\\u2066-\\u2069]", " ").trim();
                peers.put(peer, name.isEmpty() ? UiText.t("裝置", "Device") : name.substring(0, Math.min(80, name.length())));
                if ("1".equals(props.optString("zxAvailable")) || "1".equals(props.optString("zxSharing"))) ready.add(peer);
                long number = props.optLong("zxSeq", -1);
                // A peer is read only when its advertised sequence is above the last one handled.
                if (number > seen.getOrDefault(peer, 0L)) candidates.put(peer, number);
            }
            // Replacing present makes later sends drop messages to peers that disappeared; seen is
            // pruned to match.
            present = peers.keySet();
            seen.keySet().retainAll(peers.keySet());
            main.post(() -> { if (!closed) listener.discover(peers, ready); });
            ArrayList<String> ordered = new ArrayList<>(candidates.keySet());
            // Peers handled longest ago come first, and at most three are read per poll; the rest
            // wait for later polls.
            ordered.sort(Comparator.comparingLong(peer -> seen.getOrDefault(peer, 0L)));
            for (int index = 0; index < Math.min(ordered.size(), 3) && !closed; index++) {
                String from = ordered.get(index);
                JSONObject source = drive.read(from);
                long latest = source.optLong("sequence", -1), before = seen.getOrDefault(from, 0L);
                String audience = source.optString("audience", ""); JSONArray messages = source.optJSONArray("messages");
                // A sequence that went backwards, or a missing message list, skips the peer
                // without updating seen.
                if (latest < before || messages == null) continue;
                if (audience.isEmpty() || local.equals(audience)) for (int position = 0; position < Math.min(64, messages.length()); position++) {
                    JSONObject message = messages.optJSONObject(position);
                    // A message is delivered only if addressed here, numbered above before and no
                    // higher than latest, with a finite send time within 48 s of the drive clock.
                    // With before 10 and latest 12, only numbers 11 and 12 qualify.
                    if (message == null || !local.equals(message.optString("to")) || message.optLong("n") <= before
                            || message.optLong("n") > latest || !Double.isFinite(message.optDouble("sent"))
                            || Math.abs(drive.now() / 1000.0 - message.optDouble("sent")) > 48) continue;
                    JSONObject data = message.optJSONObject("data");
                    String sid = data == null ? "" : data.optString("sid");
                    String type = message.optString("type");
                    if (!sid.matches("[0-9a-f]{32}")) continue;
                    // seen first moves to just before the request. If the check throws, the poll
                    // fails there, so the request is read again on the next poll and the messages
                    // already delivered are not.
                    if ("request".equals(type)) { seen.put(from, message.optLong("n") - 1); drive.verifySharingIdentity(); }
                    main.post(() -> { if (!closed) listener.receive(from, sid, type, data); });
                }
                // seen jumps to latest even when messages were filtered out, so those are never
                // reconsidered.
                seen.put(from, latest);
            }
            lastHealthy = SystemClock.elapsedRealtime();
            // online is posted once, after the first successful poll.
            if (!notified) { notified = true; main.post(() -> { if (!closed) listener.online(); }); }
        } catch (Exception failure) {
            // Authentication-type failures (an interaction request, or HTTP 401, 403, 409 or 410)
            // are reported at once. Other errors are reported only after 35 s without a successful
            // poll, and then on every failing poll; conflict is true only for 409.
            boolean authentication = failure instanceof DirectGoogleSession.Interaction || failure instanceof MobileDriveStore.Failure
                    && (((MobileDriveStore.Failure) failure).status == 401 || ((MobileDriveStore.Failure) failure).status == 409
                    || ((MobileDriveStore.Failure) failure).status == 403 || ((MobileDriveStore.Failure) failure).status == 410);
            boolean conflict = failure instanceof MobileDriveStore.Failure && ((MobileDriveStore.Failure) failure).status == 409;
            if (authentication || SystemClock.elapsedRealtime() - lastHealthy >= 35000) main.post(() -> { if (!closed) listener.failed(conflict); });
        }
    }

    void close() {
        if (closed) return;
        closed = true;
        // Clearing the queue removes the periodic poll and any pending sends before the final task
        // releases the drive presence and shuts the executor down.
        io.getQueue().clear();
        io.execute(() -> {
            try { drive.close(); } catch (Exception release) {
                Log.w("ZeroXShare", "Could not remove sharing presence: " + release.getClass().getSimpleName());
            } finally { io.shutdown(); }
        });
    }
}
