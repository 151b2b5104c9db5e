package app.zerox.connect;

import android.os.Handler;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

/**
 * The viewers of a shared phone screen. Devices on the same account ask through CastDirectory,
 * one at a time is let in, and it gets a video-only cast plus a data channel for remote input.
 * Everything runs on the main handler; WebRTC callbacks are reposted there.
 *
 * Every message's data carries sid: 32 lowercase hex characters that the viewer picks for one
 * viewing attempt. Viewer to phone:
 * - "request" {sid, nonce, key, sig}: nonce is 32 lowercase hex characters picked for the request,
 *   key the viewer's P-256 public key in CastTrust.key form and sig a CastTrust.verifies signature
 *   over (session sid, client viewer peer, caster this peer, receiver nonce, cast "request").
 * - "answer" {sid, sdp, sig}: the complete answer (no trickled candidates), with one m=video and
 *   one m=application, signed like the request with cast = CastTrust.hash(sdp).
 * - "end" {sid}: the viewer withdraws its request or stops viewing.
 * Phone to viewer:
 * - "offer" {sid, sdp}: sent once the request is let in and ICE gathering has completed. It holds
 *   the screen (send-only m=video) and the "input" data channel that CastInput speaks over.
 * - "end" {sid, reason}: reason "declined" (by the user, or while locked), "busy" (another device
 *   is viewing or asking), "ended" (sharing stopped or the device's trust was removed) or "failed"
 *   (a bad answer, or no connection within 45 s, or the connection broke).
 */
final class CastConnections {
    interface Sender { void send(String toDevice, String sessionId, String type, JSONObject data); }

    static final class Request {
        final String nonce, name;
        /**
         * Null while the request has no valid proof; such a request cannot be accepted.
         */
        final String fingerprint;
        final boolean ready;
        private final String from, sid;
        private final PublicKey key;

        private Request(String from, String sid, String nonce, String name, PublicKey key) {
            this.from = from; this.sid = sid; this.nonce = nonce; this.name = name; this.key = key;
            fingerprint = key == null ? null : CastTrust.fingerprint(key);
            ready = key != null;
        }
    }

    private final String local;
    private final PeerConnectionFactory factory;
    private final VideoTrack track;
    private final CastQuality quality;
    private final Handler main;
    private final Sender sender;
    private final Consumer<Boolean> watching;
    private final CastTrust trust;
    private final Runnable consent;
    PhoneShareService controlService;
    private Map<String, String> names = new HashMap<>();
    private Request pending;
    private Session session;

    CastConnections(String local, PeerConnectionFactory factory, VideoTrack track, CastQuality quality,
                    Handler main, Sender sender, Consumer<Boolean> watching, CastTrust trust,
                    Runnable consent) {
        this.local = local; this.factory = factory; this.track = track; this.quality = quality;
        this.main = main; this.sender = sender; this.watching = watching; this.trust = trust;
        this.consent = consent;
    }

    Request pending() { return pending; }

    boolean canRemember() { return pending != null && pending.ready; }

    boolean watching() { return session != null && session.live; }

    void discover(Map<String, String> peers, Set<String> available) {
        names = peers;
        // A peer that left the directory cannot be reached, so it is not told.
        if (session != null && !peers.containsKey(session.request.from)) session.end(null);
        if (pending != null && !peers.containsKey(pending.from)) { pending = null; consent.run(); }
    }

    void receive(String from, String sid, String type, JSONObject data) {
        if ("request".equals(type)) { request(from, sid, data); return; }
        // Answers and ends count only from the viewer of the attempt they name.
        if (session != null && session.request.from.equals(from) && session.request.sid.equals(sid)) {
            if ("answer".equals(type)) session.answer(data);
            else if ("end".equals(type)) session.end(null);
        } else if ("end".equals(type) && pending != null && pending.from.equals(from) && pending.sid.equals(sid)) {
            pending = null; consent.run();
        }
    }

    private void request(String from, String sid, JSONObject data) {
        String nonce = data.optString("nonce");
        if (!nonce.matches("[0-9a-f]{32}")) return;
        // A new request from the same viewer replaces its earlier attempt.
        if (session != null && session.request.from.equals(from)) session.end(null);
        if (pending != null && pending.from.equals(from)) pending = null;
        if (session != null || pending != null) { tell(from, sid, "end", "reason", "busy"); return; }
        PublicKey key = null;
        try {
            PublicKey candidate = CastTrust.key(data.getString("key"));
            if (CastTrust.verifies(candidate, sid, from, local, nonce, "request", data.optString("sig"))) key = candidate;
        } catch (Exception unverified) {
            // Stays without a fingerprint, shown as verifying.
        }
        Request request = new Request(from, sid, nonce, names.getOrDefault(from, UiText.t("裝置", "Device")), key);
        // trusted is false for revoked devices, so those always wait for the user.
        if (request.ready && trust.trusted(request.fingerprint)) open(request);
        else pending = request;
        consent.run();
    }

    void decide(String nonce, boolean allow, boolean remember) {
        Request request = pending;
        if (request == null || !request.nonce.equals(nonce) || allow && !request.ready) return;
        pending = null;
        if (!allow) tell(request.from, request.sid, "end", "reason", "declined");
        else {
            // An explicit approval lifts an earlier revocation.
            if (remember) trust.approve(request.fingerprint, request.name, true);
            open(request);
        }
        consent.run();
    }

    void revoke(String device) {
        trust.forget(device);
        if (session != null && device.equals(session.request.fingerprint)) session.end("ended");
    }

    void controlChanged() {
        if (session != null && session.input != null) session.input.refresh();
    }

    void close() {
        pending = null;
        if (session != null) session.end("ended");
    }

    private void open(Request request) {
        session = new Session(request);
        session.start();
    }

    private void tell(String to, String sid, String type, String key, String value) {
        try { sender.send(to, sid, type, new JSONObject().put(key, value)); }
        catch (JSONException ignored) { }
    }

    /**
     * One video m-line plus the input data channel's m=application; an audio line or a second
     * video line makes this false.
     */
    private static boolean singleVideo(String sdp) {
        if (sdp.length() > 57344 || !sdp.startsWith("v=0\r\n")) return false;
        int videos = 0, channels = 0;
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=video ")) videos++;
            else if (line.startsWith("m=application ")) channels++;
            else if (line.startsWith("m=")) return false;
        }
        return videos == 1 && channels == 1;
    }

    /**
     * One accepted viewer. pc is cleared when it ends, so callbacks still in flight return.
     */
    private final class Session implements PeerConnection.Observer {
        final Request request;
        private PeerConnection pc;
        CastInput input;
        private boolean sent, answered, live;
        private final Runnable timeout = () -> { if (!live) end("failed"); };

        Session(Request request) { this.request = request; }

        void start() {
            try {
                PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(new ArrayList<>());
                config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
                pc = factory.createPeerConnection(config, this);
                if (pc == null) throw new IllegalStateException();
                pc.setAudioRecording(false); pc.setAudioPlayout(false);
                quality.attach(pc, track, "phone");
                // The channel is made before the offer so the offer carries it. Input counts only
                // while this session is the current one.
                input = new CastInput(request.name, main, controlService, () -> session == this,
                        pc.createDataChannel("input", new DataChannel.Init()));
                pc.createOffer(new SDP() {
                    @Override public void onCreateSuccess(SessionDescription description) {
                        main.post(() -> { if (pc == null) return; pc.setLocalDescription(new SDP() {
                            @Override public void onSetSuccess() {
                                // Gathering may finish before or after this point, so both here
                                // and onIceGatheringChange try to send the offer.
                                main.post(() -> { if (pc != null && pc.iceGatheringState() ==
                                        PeerConnection.IceGatheringState.COMPLETE) offer(); });
                            }
                        }, description); });
                    }
                }, new MediaConstraints());
                main.postDelayed(timeout, 45000L);
            } catch (Exception e) { end("failed"); }
        }

        private void offer() {
            if (pc == null || sent) return;
            SessionDescription description = pc.getLocalDescription();
            if (description == null) return;
            if (!singleVideo(description.description)) { end("failed"); return; }
            sent = true;
            tell(request.from, request.sid, "offer", "sdp", description.description);
        }

        void answer(JSONObject data) {
            // Only one answer is taken, and only after the offer went out.
            if (pc == null || !sent || answered) return;
            String sdp = data.optString("sdp");
            if (!singleVideo(sdp) || !CastTrust.verifies(request.key, request.sid, request.from, local,
                    request.nonce, CastTrust.hash(sdp), data.optString("sig"))) { end("failed"); return; }
            answered = true;
            pc.setRemoteDescription(new SDP() {}, new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        }

        /**
         * A null reason tells the viewer nothing.
         */
        void end(String reason) {
            if (session != this) return;
            session = null;
            main.removeCallbacks(timeout);
            if (input != null) input.close();
            if (pc != null) {
                PeerConnection old = pc; pc = null; quality.detach(old); old.close(); old.dispose();
            }
            if (reason != null) tell(request.from, request.sid, "end", "reason", reason);
            if (live) watching.accept(false);
        }

        private void fail() { main.post(() -> end("failed")); }

        @Override public void onIceCandidate(IceCandidate candidate) {}
        @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
        @Override public void onAddStream(MediaStream stream) {}
        @Override public void onRemoveStream(MediaStream stream) {}
        /**
         * Only the phone opens a channel, so one opened by the viewer ends the session.
         */
        @Override public void onDataChannel(DataChannel channel) { main.post(() -> { channel.close(); channel.dispose(); end("failed"); }); }
        @Override public void onRenegotiationNeeded() {}
        @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
        @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {}
        @Override public void onIceConnectionReceivingChange(boolean receiving) {}
        @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
            if (state == PeerConnection.IceGatheringState.COMPLETE) main.post(this::offer);
        }
        @Override public void onConnectionChange(PeerConnection.PeerConnectionState state) {
            main.post(() -> {
                if (pc == null) return;
                if (state == PeerConnection.PeerConnectionState.CONNECTED && !live && answered) {
                    live = true; watching.accept(true);
                }
                // There is no reconnect; the viewer asks again.
                if (state == PeerConnection.PeerConnectionState.DISCONNECTED || state == PeerConnection.PeerConnectionState.FAILED
                        || state == PeerConnection.PeerConnectionState.CLOSED) end("failed");
            });
        }

        private abstract class SDP implements SdpObserver {
            @Override public void onCreateSuccess(SessionDescription description) {}
            @Override public void onSetSuccess() {}
            @Override public void onCreateFailure(String error) { fail(); }
            @Override public void onSetFailure(String error) { fail(); }
        }
    }
}
