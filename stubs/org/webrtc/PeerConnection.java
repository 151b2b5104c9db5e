// Stand-in for org.webrtc.PeerConnection of the WebRTC Android library
// (io.github.webrtc-sdk:android); a device build uses the real library. The transport is a
// loopback inside this JVM: each connection's SDP carries its own ICE user fragment, and an offerer
// and an answerer that hold each other's descriptions find each other by those fragments, connect,
// and join their data channels. A description from no connection of this JVM never connects.
// Like the real library, it calls observers on a signalling thread of its own.
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnection {
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }
  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }
  public enum SignalingState {
    STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
  }
  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

  public interface Observer {
    void onSignalingChange(SignalingState newState);
    void onIceConnectionChange(IceConnectionState newState);
    default void onConnectionChange(PeerConnectionState newState) {}
    void onIceConnectionReceivingChange(boolean receiving);
    void onIceGatheringChange(IceGatheringState newState);
    void onIceCandidate(IceCandidate candidate);
    void onIceCandidatesRemoved(IceCandidate[] candidates);
    void onAddStream(MediaStream stream);
    void onRemoveStream(MediaStream stream);
    void onDataChannel(DataChannel dataChannel);
    void onRenegotiationNeeded();
  }

  public static class IceServer {
    public final List<String> urls;
    public final String username;
    public final String password;

    private IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(String uri) { return new Builder(Collections.singletonList(uri)); }

    public static Builder builder(List<String> urls) { return new Builder(urls); }

    public static class Builder {
      private final List<String> urls;
      private String username = "";
      private String password = "";

      private Builder(List<String> urls) { this.urls = urls; }

      public Builder setUsername(String username) { this.username = username; return this; }

      public Builder setPassword(String password) { this.password = password; return this; }

      public IceServer createIceServer() { return new IceServer(urls, username, password); }
    }
  }

  public static class RTCConfiguration {
    public List<IceServer> iceServers;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

    public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
  }

  private static Thread signalling;
  private static final ExecutorService SIGNALLING = Executors.newSingleThreadExecutor(task -> {
    signalling = new Thread(task, "signaling_thread");
    signalling.setDaemon(true);
    return signalling;
  });
  /** Connections with a local description, by the ICE user fragment; signalling thread only. */
  private static final Map<String, PeerConnection> LOCAL = new HashMap<>();
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final String DATA = "application";

  private final PeerConnectionFactory factory;
  private final Observer observer;
  private final long session = RANDOM.nextLong() >>> 2;
  private final String ufrag = token(6);
  private final String password = token(18);
  private final String fingerprint;
  /** The m-sections in the order they were added: an RtpTransceiver each, and DATA once. */
  private final List<Object> media = new ArrayList<>();
  private final List<DataChannel> channels = new ArrayList<>();
  private volatile SessionDescription local;
  private volatile SessionDescription remote;
  private volatile SignalingState signalingState = SignalingState.STABLE;
  private volatile IceGatheringState gatheringState = IceGatheringState.NEW;
  private volatile IceConnectionState iceState = IceConnectionState.NEW;
  private volatile PeerConnectionState state = PeerConnectionState.NEW;
  private PeerConnection peer;

  PeerConnection(PeerConnectionFactory factory, Observer observer) {
    this.factory = factory;
    this.observer = observer;
    byte[] certificate = new byte[32];
    RANDOM.nextBytes(certificate);
    StringBuilder hex = new StringBuilder();
    for (byte value : certificate) hex.append(hex.length() == 0 ? "" : ":").append(String.format("%02X", value));
    fingerprint = hex.toString();
  }

  private static String token(int bytes) {
    byte[] value = new byte[bytes];
    RANDOM.nextBytes(value);
    return Base64.getEncoder().encodeToString(value);
  }

  static void post(Runnable task) { SIGNALLING.execute(task); }

  /** Runs on the signalling thread and waits, as the real library's blocking calls do. */
  private static <T> T invoke(Callable<T> call) {
    try {
      return Thread.currentThread() == signalling ? call.call() : SIGNALLING.submit(call).get();
    } catch (Exception e) {
      Throwable cause = e instanceof ExecutionException ? e.getCause() : e;
      throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
    }
  }

  public SessionDescription getLocalDescription() { return local; }
  public SessionDescription getRemoteDescription() { return remote; }
  public SignalingState signalingState() { return signalingState; }
  public IceGatheringState iceGatheringState() { return gatheringState; }
  public IceConnectionState iceConnectionState() { return iceState; }
  public PeerConnectionState connectionState() { return state; }

  /**
   * These two do nothing in this stub, while the real library switches audio playout and recording
   * on or off.
   */
  public void setAudioPlayout(boolean playout) {}
  public void setAudioRecording(boolean recording) {}
  /**
   * This stub ignores the three limits and always returns true, while the real library passes them
   * to the native connection and returns its result.
   */
  public boolean setBitrate(Integer min, Integer current, Integer max) { return true; }

  public RtpTransceiver addTransceiver(MediaStreamTrack track, RtpTransceiver.RtpTransceiverInit init) {
    if (track == null) throw new NullPointerException("No MediaStreamTrack specified for addTransceiver.");
    return invoke(() -> {
      // Every track gets the video codec list here, whatever its kind, while the real library
      // offers codecs for the track's own media type.
      RtpTransceiver transceiver = new RtpTransceiver(track, init,
          factory.getRtpSenderCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO).codecs);
      media.add(transceiver);
      return transceiver;
    });
  }

  /**
   * This stub ignores the init settings (ordering, retransmits, protocol, negotiated id), while
   * the real library builds the channel with them.
   */
  public DataChannel createDataChannel(String label, DataChannel.Init init) {
    return invoke(() -> {
      if (signalingState == SignalingState.CLOSED) return null;
      DataChannel channel = new DataChannel(label);
      channels.add(channel);
      if (!media.contains(DATA)) media.add(DATA);
      openChannels();
      return channel;
    });
  }

  /**
   * The constraints are ignored here, while the real library applies them to the offer it creates.
   */
  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    post(() -> {
      if (signalingState == SignalingState.CLOSED) sdpObserver.onCreateFailure("PeerConnection is closed.");
      else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, offer()));
    });
  }

  /**
   * The constraints are ignored here too, while the real library applies them to the answer.
   */
  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    post(() -> {
      if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
        sdpObserver.onCreateFailure("PeerConnection cannot create an answer in a state other than have-remote-offer.");
      } else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, answer()));
    });
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    post(() -> {
      String error = apply(sdp, true);
      if (error != null) { sdpObserver.onSetFailure(error); return; }
      LOCAL.put(ufrag, this);
      sdpObserver.onSetSuccess();
      // There is no network to search: the one loopback candidate is known at once.
      if (gatheringState == IceGatheringState.NEW) {
        gatheringState = IceGatheringState.GATHERING;
        observer.onIceGatheringChange(gatheringState);
        gatheringState = IceGatheringState.COMPLETE;
        observer.onIceGatheringChange(gatheringState);
      }
      connect();
    });
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    post(() -> {
      String error = apply(sdp, false);
      if (error != null) { sdpObserver.onSetFailure(error); return; }
      sdpObserver.onSetSuccess();
      connect();
    });
  }

  /** Reports the sending video of this connection from the capturer's own frame count. */
  public void getStats(RTCStatsCollectorCallback callback) {
    // The real report also carries transport, candidate, inbound and other entries, while this
    // stub builds only codec and outbound-rtp entries for video senders.
    post(() -> {
      long now = System.nanoTime() / 1000;
      Map<String, RTCStats> stats = new LinkedHashMap<>();
      for (int mid = 0; mid < media.size(); mid++) {
        if (!(media.get(mid) instanceof RtpTransceiver)) continue;
        RtpTransceiver transceiver = (RtpTransceiver) media.get(mid);
        RtpSender sender = transceiver.getSender();
        if (!(sender.track instanceof VideoTrack) || transceiver.codecs.isEmpty()) continue;
        RtpCapabilities.CodecCapability codec = transceiver.codecs.get(0);
        String codecId = "COT" + mid + "_" + codec.preferredPayloadType;
        Map<String, Object> codecMembers = new HashMap<>();
        codecMembers.put("mimeType", codec.mimeType);
        codecMembers.put("payloadType", (long) codec.preferredPayloadType);
        codecMembers.put("clockRate", (long) codec.clockRate);
        stats.put(codecId, new RTCStats(now, "codec", codecId, codecMembers));
        VideoSource source = ((VideoTrack) sender.track).source;
        long frames = sender.framesFrom < 0 ? 0 : source.frames() - sender.framesFrom;
        Map<String, Object> members = new HashMap<>();
        members.put("kind", "video");
        members.put("mid", String.valueOf(mid));
        members.put("codecId", codecId);
        members.put("framesEncoded", frames);
        members.put("framesSent", frames);
        // Nothing is encoded here, so no encode time accrues.
        members.put("totalEncodeTime", 0.0);
        // Fixed at none here, while the real value names a bandwidth or CPU limit when one
        // applies.
        members.put("qualityLimitationReason", "none");
        if (frames > 0) {
          int[] size = source.frameSize();
          members.put("frameWidth", (long) size[0]);
          members.put("frameHeight", (long) size[1]);
        }
        String id = "OT" + mid + "V";
        stats.put(id, new RTCStats(now, "outbound-rtp", id, members));
      }
      callback.onStatsDelivered(new RTCStatsReport(now, stats));
    });
  }

  /** Ends this side; the other side loses its connection and its joined channels close. */
  public void close() {
    invoke(() -> {
      if (signalingState == SignalingState.CLOSED) return null;
      LOCAL.remove(ufrag, this);
      signalingState = SignalingState.CLOSED;
      observer.onSignalingChange(signalingState);
      iceState = IceConnectionState.CLOSED;
      observer.onIceConnectionChange(iceState);
      state = PeerConnectionState.CLOSED;
      for (DataChannel channel : channels) channel.end();
      PeerConnection other = peer;
      peer = null;
      if (other != null) {
        other.peer = null;
        other.change(IceConnectionState.DISCONNECTED, PeerConnectionState.DISCONNECTED);
      }
      return null;
    });
  }

  /**
   * Here dispose only closes, while the real one also releases the native connection, after which
   * the object must not be used.
   */
  public void dispose() { close(); }

  private String apply(SessionDescription sdp, boolean isLocal) {
    boolean offer = sdp.type == SessionDescription.Type.OFFER;
    SignalingState next;
    if (offer && (signalingState == SignalingState.STABLE || signalingState ==
        (isLocal ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER))) {
      next = isLocal ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
    } else if (sdp.type == SessionDescription.Type.ANSWER && signalingState ==
        (isLocal ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER)) {
      next = SignalingState.STABLE;
    } else return "Called in wrong state: " + signalingState;
    // Only the leading version line is checked here, while the real library parses the whole
    // description and rejects malformed sections.
    if (!sdp.description.startsWith("v=0\r\n")) return "Failed to parse SessionDescription.";
    if (isLocal) local = sdp;
    else remote = sdp;
    if (next != signalingState) observer.onSignalingChange(signalingState = next);
    return null;
  }

  private void change(IceConnectionState ice, PeerConnectionState next) {
    iceState = ice;
    observer.onIceConnectionChange(ice);
    state = next;
    observer.onConnectionChange(next);
  }

  /** Once both descriptions are set, looks for the connection that holds them the other way round. */
  private void connect() {
    if (local == null || remote == null) return;
    if (peer != null) {
      openChannels();
      peer.openChannels();
      return;
    }
    if (state == PeerConnectionState.NEW) change(IceConnectionState.CHECKING, PeerConnectionState.CONNECTING);
    PeerConnection other = LOCAL.get(ufrag(remote.description));
    if (state != PeerConnectionState.CONNECTING || other == null || other == this ||
        other.state != PeerConnectionState.CONNECTING || !ufrag.equals(ufrag(other.remote.description))) {
      return;
    }
    peer = other;
    other.peer = this;
    for (PeerConnection side : new PeerConnection[] {this, other}) {
      side.change(IceConnectionState.CONNECTED, PeerConnectionState.CONNECTED);
      for (Object item : side.media) {
        if (item instanceof RtpTransceiver && ((RtpTransceiver) item).getSender().track instanceof VideoTrack) {
          RtpSender sender = ((RtpTransceiver) item).getSender();
          sender.framesFrom = ((VideoTrack) sender.track).source.frames();
        }
      }
    }
    openChannels();
    other.openChannels();
  }

  /** Joins each new channel to a twin at the peer once both descriptions carry data. */
  private void openChannels() {
    if (peer == null || !local.description.contains("\r\nm=application") ||
        !remote.description.contains("\r\nm=application")) {
      return;
    }
    for (DataChannel channel : new ArrayList<>(channels)) {
      if (channel.twin != null || channel.state() != DataChannel.State.CONNECTING) continue;
      DataChannel twin = new DataChannel(channel.label());
      channel.twin = twin;
      twin.twin = channel;
      peer.channels.add(twin);
      peer.observer.onDataChannel(twin);
      channel.change(DataChannel.State.OPEN);
      twin.change(DataChannel.State.OPEN);
    }
  }

  private static String ufrag(String sdp) {
    for (String line : sdp.split("\r\n")) if (line.startsWith("a=ice-ufrag:")) return line.substring(12);
    return null;
  }

  private StringBuilder section(StringBuilder sdp, String mLine, String mid, String setup) {
    return sdp.append(mLine).append("\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:").append(ufrag)
        .append("\r\na=ice-pwd:").append(password).append("\r\na=fingerprint:sha-256 ").append(fingerprint)
        .append("\r\na=setup:").append(setup).append("\r\na=mid:").append(mid).append("\r\n");
  }

  private String describe(List<String> mids, StringBuilder body) {
    return "v=0\r\no=- " + session + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" +
        (mids.isEmpty() ? "" : "a=group:BUNDLE " + String.join(" ", mids) + "\r\n") +
        "a=msid-semantic: WMS\r\n" + body;
  }

  /** One m-section per transceiver and one for data channels, in the order they were added. */
  private String offer() {
    List<String> mids = new ArrayList<>();
    StringBuilder body = new StringBuilder();
    for (Object item : media) {
      String mid = String.valueOf(mids.size());
      mids.add(mid);
      if (item == DATA) {
        section(body, "m=application 9 UDP/DTLS/SCTP webrtc-datachannel", mid, "actpass")
            .append("a=sctp-port:5000\r\n");
        continue;
      }
      RtpTransceiver transceiver = (RtpTransceiver) item;
      StringBuilder types = new StringBuilder();
      StringBuilder maps = new StringBuilder();
      for (RtpCapabilities.CodecCapability codec : transceiver.codecs) {
        types.append(' ').append(codec.preferredPayloadType);
        maps.append("a=rtpmap:").append(codec.preferredPayloadType).append(' ').append(codec.name)
            .append('/').append(codec.clockRate).append("\r\n");
      }
      section(body, "m=video 9 UDP/TLS/RTP/SAVPF" + types, mid, "actpass")
          .append("a=").append(transceiver.init.direction.name().replace("_", "").toLowerCase(Locale.ROOT))
          .append("\r\n");
      String track = transceiver.getSender().track.id();
      for (String stream : transceiver.init.streamIds) body.append("a=msid:").append(stream).append(' ').append(track).append("\r\n");
      body.append("a=rtcp-mux\r\n").append(maps);
    }
    return describe(mids, body);
  }

  /** Answers each m-section of the remote offer with this side's transport; it sends no media. */
  private String answer() {
    List<String> mids = new ArrayList<>();
    StringBuilder body = new StringBuilder();
    for (String part : remote.description.split("\r\n(?=m=)")) {
      if (!part.startsWith("m=")) continue;
      String[] lines = part.split("\r\n");
      String mid = String.valueOf(mids.size());
      for (String line : lines) if (line.startsWith("a=mid:")) mid = line.substring(6);
      mids.add(mid);
      section(body, lines[0], mid, "active");
      for (String line : lines) {
        if (line.equals("a=sendonly") || line.equals("a=sendrecv")) body.append("a=recvonly\r\n");
        else if (line.equals("a=recvonly") || line.equals("a=inactive")) body.append("a=inactive\r\n");
        else if (line.startsWith("a=rtpmap:") || line.startsWith("a=sctp-port:") || line.equals("a=rtcp-mux")) {
          body.append(line).append("\r\n");
        }
      }
    }
    return describe(mids, body);
  }
}
