package app.zerox.connect;

import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;

/**
 * Negotiates remote input over one data channel. A request moves through request, then launching,
 * then grant, and the state changes only on the main handler.
 */
final class CastInput implements DataChannel.Observer {
    private final Handler main;
    private final PhoneShareService service;
    private final BooleanSupplier authenticated;
    private final DataChannel channel;
    final String viewer;
    Object request;
    Object grant;
    private Object launching;
    private final AtomicInteger queued = new AtomicInteger();
    private boolean closed;
    private boolean ready;
    /**
     * Starts far in the past so the first ask is never caught by the 1500 ms throttle.
     */
    private long lastAsk = -10000L;
    private int geometry;
    private long sequence;

    CastInput(String viewer, Handler main, PhoneShareService service, BooleanSupplier authenticated,
              DataChannel channel) {
        this.viewer = viewer;
        this.main = main; this.service = service; this.authenticated = authenticated; this.channel = channel;
        channel.registerObserver(this);
    }

    private boolean live() {
        return !closed && authenticated.getAsBoolean() && channel.state() == DataChannel.State.OPEN;
    }

    private boolean send(String message) {
        if (closed || channel.state() != DataChannel.State.OPEN) return false;
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        return channel.send(new DataChannel.Buffer(ByteBuffer.wrap(bytes), false));
    }

    void refresh() {
        if (!live()) {
            // Ends only when something is held, so an idle viewer gets no "end". Clearing ready
            // makes "ready" go out again once live.
            if (ready || grant != null || request != null || launching != null) end();
            ready = false;
        } else if (launching != null && service.controlEnabled()) {
            // The target app is still being opened; keep the pending state.
        } else if (!service.canAdvertiseInput()) {
            if (ready) { end(); ready = false; send("{\"type\":\"unavailable\"}"); }
        } else if (!ready) {
            // Stays false if the send fails, so the next refresh retries.
            ready = send("{\"type\":\"ready\",\"platform\":\"android\",\"surface\":\"video\","
                    + "\"text\":true,\"gamepad\":1}");
        }
    }

    @Override public void onBufferedAmountChange(long amount) { }
    /**
     * Arrives on the WebRTC thread. Posting keeps every state change on main.
     */
    @Override public void onStateChange() { main.post(this::refresh); }

    @Override public void onMessage(DataChannel.Buffer buffer) {
        int length = buffer.data.remaining();
        if (buffer.binary || length == 0 || length > 2048) return;
        // At most 64 messages wait on main. The posted task releases its slot.
        if (queued.incrementAndGet() > 64) { queued.decrementAndGet(); return; }
        // Copies the payload now, so the posted task never reads the channel buffer.
        byte[] bytes = new byte[length];
        buffer.data.get(bytes);
        main.post(() -> {
            queued.decrementAndGet();
            if (!live()) return;
            try { receive(new JSONObject(new String(bytes, StandardCharsets.UTF_8))); }
            catch (JSONException ignore) { }
        });
    }

    private void receive(JSONObject message) {
        String type = message.optString("type");
        if ("end".equals(type)) { end(); return; }
        if ("ask".equals(type) && message.optInt("videoControl") == 1 && request == null &&
                grant == null && launching == null && ready) {
            // The throttle counts only from the last accepted ask. A rejected ask does not move
            // lastAsk.
            if (SystemClock.elapsedRealtime() - lastAsk < 1500L || !service.canAdvertiseInput()) {
                send("{\"type\":\"end\"}");
                return;
            }
            lastAsk = SystemClock.elapsedRealtime(); request = new Object(); Object token = request;
            service.offerInput(this);
            // Identity check, so this timeout cannot end a later request.
            main.postDelayed(() -> { if (request == token) end(); }, 40000L);
        }
        if (!"input".equals(type) || grant == null ||
                message.optLong("frame", -1L) != geometry) return;
        long next = message.optLong("sequence", -1L);
        // JavaScript numbers are exact only up to 2^53 - 1.
        if (next <= sequence || next > 9007199254740991L) return;
        sequence = next;
        PhoneInputService input = PhoneInputService.current;
        if (input == null || !service.canAdvertiseInput()) { end(); return; }
        input.input(grant, message.optJSONObject("event"));
    }

    boolean allow(Object token) {
        if (request == null || request != token || !live() || !service.canAdvertiseInput()) {
            end(); return false;
        }
        request = null; launching = token;
        main.postDelayed(() -> awaitTarget(token, SystemClock.uptimeMillis() + 20000L,
                null, 0L), 80L);
        service.inputChanged();
        return true;
    }

    boolean openingApp() { return launching != null; }

    /**
     * Grants only once the target is in the foreground and the size has held for 400 ms. At 80 ms
     * polls that takes about six checks. Gives up after 20 s.
     */
    private void awaitTarget(Object token, long deadline, Point stable, long since) {
        if (launching != token) return; long now = SystemClock.uptimeMillis();
        if (!live() || !service.controlEnabled() || now >= deadline) { end(); return; }
        Point current = service.controlSize();
        boolean foreground = service.canAdvertiseInput() &&
                PhoneInputService.current.foreground(service.controlApp);
        if (foreground && current.equals(stable) && now - since >= 400L) {
            // A fresh geometry and sequence make input from a previous grant fail the checks.
            grant = launching; launching = null; sequence = 0L; geometry = service.nextGeometry();
            if (!PhoneInputService.current.begin(grant, service.controlApp, current.x, current.y) ||
                    !send("{\"type\":\"accepted\",\"platform\":\"android\",\"surface\":\"video\","
                            + "\"text\":true,\"gamepad\":1,\"gameScope\":\""
                            + CastTrust.hash(service.controlApp) + "\",\"geometry\":" + geometry + ","
                            + "\"width\":" + current.x + ",\"height\":" + current.y + "}")) {
                // If begin or the accept message fails, the grant is rolled back.
                end();
            } else service.inputChanged();
            return;
        }
        long nextSince = foreground && current.equals(stable) ? since : now;
        main.postDelayed(() -> awaitTarget(token, deadline,
                foreground ? current : null, nextSince), 80L);
    }

    void end() {
        boolean notify = request != null || grant != null || launching != null;
        if (grant != null && PhoneInputService.current != null) PhoneInputService.current.clear(grant);
        request = null; grant = null; launching = null; sequence = 0L;
        service.clearInput(this);
        if (notify) send("{\"type\":\"end\"}");
    }

    void close() {
        if (closed) return;
        // end() must run before closed is set, because send() refuses once closed and "end" would
        // be lost.
        end(); closed = true; channel.unregisterObserver(); channel.close(); channel.dispose();
    }
}
