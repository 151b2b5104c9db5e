/*
 * Drives the sending side of one WebRTC video link for a guest invitation. start builds ICE
 * servers from the room's ice list, creates the peer connection, attaches the track through
 * quality and creates an offer. That offer reaches the room only after ICE gathering completes, so
 * candidates travel inside the SDP and onIceCandidate does nothing. The room later hands the
 * viewer's answer to answer, and connection state changes either mark the link live or end the
 * room through fail. Callbacks are reposted to the main looper and check pc, so work queued before
 * close is skipped.
 */
package app.zerox.connect;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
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

final class GuestCastPeer implements PeerConnection.Observer {
    private final GuestCastRoom room;
    private final CastQuality quality;
    private final Runnable connected;
    private final Handler main = new Handler(Looper.getMainLooper());
    private PeerConnection pc;
    /**
     * Each flag guards one step so it runs at most once: sent once the offer goes to the room,
     * answered once a remote answer is applied, and live once the connection reaches CONNECTED
     * after that answer.
     */
    private boolean sent, answered, live;

    GuestCastPeer(GuestCastRoom room, CastQuality quality, Runnable connected) {
        this.room = room; this.quality = quality; this.connected = connected;
    }

    /**
     * Forwarded only between start and close, while a peer connection exists.
     */
    void viewerLimited(boolean limited) { if (pc != null) quality.viewerLimited(limited); }

    void start(PeerConnectionFactory factory, VideoTrack track) {
        try {
            List<PeerConnection.IceServer> servers = new ArrayList<>();
            // Each ICE entry's "urls" may be a JSON array or a single string; the string is
            // wrapped in an array so both go through the inner loop.
            for (int i = 0; i < room.ice.length(); i++) {
                JSONObject server = room.ice.getJSONObject(i);
                JSONArray urls = server.optJSONArray("urls");
                if (urls == null) urls = new JSONArray().put(server.getString("urls"));
                for (int j = 0; j < urls.length(); j++) {
                    String url = urls.getString(j);
                    if (!url.matches("(?i)(stun|stuns|turn|turns):[^\\s]{1,500}"))
                        throw new IllegalArgumentException();
                    // A missing username or credential becomes an empty string, which is what STUN
                    // entries normally carry.
                    servers.add(PeerConnection.IceServer.builder(url)
                            .setUsername(server.optString("username", ""))
                            .setPassword(server.optString("credential", ""))
                            .createIceServer());
                }
            }
            PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(servers);
            config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
            pc = factory.createPeerConnection(config, this);
            // A null connection from the factory goes to the same catch and ends the room.
            if (pc == null) throw new IllegalStateException();
            // Audio recording and playout are switched off because only the video track is sent.
            pc.setAudioRecording(false); pc.setAudioPlayout(false);
            quality.attach(pc, track, "phone");
            // On success the description is set as local on the main thread; if gathering is
            // already COMPLETE by then, send runs here, otherwise onIceGatheringChange calls it
            // later, and the sent flag stops a second send when both paths fire.
            pc.createOffer(new SDP() {
                @Override public void onCreateSuccess(SessionDescription description) {
                    main.post(() -> { if (pc == null) return; pc.setLocalDescription(new SDP() {
                        @Override public void onSetSuccess() {
                            main.post(() -> { if (pc != null && pc.iceGatheringState() ==
                                    PeerConnection.IceGatheringState.COMPLETE) send(); });
                        }
                    }, description); });
                }
            }, new MediaConstraints());
            // Give up if the viewer has not connected within 45 seconds.
            main.postDelayed(() -> { if (!live) fail(); }, 45000L);
        } catch (Exception e) { fail(); }
    }

    /**
     * Reads the local description back from pc rather than using the created one, so it carries
     * the gathered candidates; it returns quietly when gathering finishes before the local
     * description is set, leaving the other path to send.
     */
    private void send() {
        if (pc == null || sent) return;
        SessionDescription description = pc.getLocalDescription();
        if (description == null) return;
        if (!singleVideo(description.description)) { fail(); return; }
        sent = true; room.offer(description.description);
    }

    /**
     * Accepts SDP of at most 57344 characters that starts with "v=0" plus CRLF and whose every
     * "m=" line is a video section, with exactly one of them. One "m=video 9 ..." line gives
     * videos 1 and true; an extra "m=application" line returns false at once, and two video lines
     * give 2 and false.
     */
    private static boolean singleVideo(String sdp) {
        if (sdp.length() > 57344 || !sdp.startsWith("v=0\r\n")) return false;
        int videos = 0;
        for (String line : sdp.split("\r\n")) {
            if (line.startsWith("m=")) {
                if (!line.startsWith("m=video ")) return false;
                videos++;
            }
        }
        return videos == 1;
    }

    void answer(String sdp, JSONObject answerProof) {
        // Ignored until the offer has been sent and after the first answer, so repeated polls that
        // return the same SDP apply it only once.
        if (pc == null || !sent || answered) return;
        // The answer must also describe a single video section and pass the room's device binding
        // check, otherwise the room ends.
        if (!singleVideo(sdp) || !room.verifiesAnswer(sdp, answerProof)) { fail(); return; }
        answered = true;
        // The anonymous observer keeps the default no-op success and ends the room only on
        // failure.
        pc.setRemoteDescription(new SDP() {}, new SessionDescription(SessionDescription.Type.ANSWER, sdp));
    }

    /**
     * Runs on the main looper and ends the room only while it is still the current one, so a late
     * failure from this peer cannot end a room created afterwards.
     */
    private void fail() {
        main.post(() -> { if (GuestCastRoom.current == room) room.end(UiText.t("影像連線已中斷，請建立新的邀請。", "Video disconnected. Create a new invitation.")); });
    }

    void close() {
        // Drops every pending callback on this handler, including the 45-second timeout and queued
        // sends.
        main.removeCallbacksAndMessages(null);
        if (pc != null) {
            // pc is cleared before the connection is closed so any callback still posted sees null
            // and returns; the connection is detached from quality before close and dispose.
            PeerConnection old = pc; pc = null; quality.detach(old); old.close(); old.dispose();
        }
    }

    @Override public void onIceCandidate(IceCandidate candidate) {}
    @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
    @Override public void onAddStream(MediaStream stream) {}
    @Override public void onRemoveStream(MediaStream stream) {}
    /**
     * Only a video stream is expected, so any data channel the viewer opens is closed, disposed
     * and ends the session.
     */
    @Override public void onDataChannel(DataChannel channel) { main.post(() -> { channel.close(); channel.dispose(); fail(); }); }
    @Override public void onRenegotiationNeeded() {}
    @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
    @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {}
    @Override public void onIceConnectionReceivingChange(boolean receiving) {}
    @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
        // Posted to the main looper, where the rest of this object's state is touched.
        if (state == PeerConnection.IceGatheringState.COMPLETE) main.post(this::send);
    }
    @Override public void onConnectionChange(PeerConnection.PeerConnectionState state) {
        main.post(() -> {
            if (pc == null) return;
            // live is set only after an answer was applied, so the room's viewerConnected and the
            // connected callback run once.
            if (state == PeerConnection.PeerConnectionState.CONNECTED && !live && answered) {
                live = true; room.viewerConnected(); connected.run();
            }
            // DISCONNECTED, FAILED or CLOSED end the room even after the link went live.
            if (state == PeerConnection.PeerConnectionState.DISCONNECTED || state == PeerConnection.PeerConnectionState.FAILED
                    || state == PeerConnection.PeerConnectionState.CLOSED) fail();
        });
    }

    /**
     * Base observer whose success callbacks do nothing and whose create or set failures call fail;
     * subclasses override only the success they need.
     */
    private abstract class SDP implements SdpObserver {
        @Override public void onCreateSuccess(SessionDescription description) {}
        @Override public void onSetSuccess() {}
        @Override public void onCreateFailure(String error) { fail(); }
        @Override public void onSetFailure(String error) { fail(); }
    }
}
