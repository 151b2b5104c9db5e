// Stand-in for org.webrtc.DataChannel of the WebRTC Android library
// (io.github.webrtc-sdk:android); a device build uses the real library. The channel is joined to
// its twin at the other PeerConnection of this JVM; see PeerConnection.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DataChannel {
  public static class Init {
    public boolean ordered = true;
    public int maxRetransmitTimeMs = -1;
    public int maxRetransmits = -1;
    public String protocol = "";
    public boolean negotiated;
    public int id = -1;
  }

  public static class Buffer {
    public final ByteBuffer data;
    public final boolean binary;

    public Buffer(ByteBuffer data, boolean binary) {
      this.data = data;
      this.binary = binary;
    }
  }

  public interface Observer {
    void onBufferedAmountChange(long previousAmount);
    void onStateChange();
    void onMessage(Buffer buffer);
  }

  public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

  private final String label;
  private volatile State state = State.CONNECTING;
  private volatile Observer observer;
  /** The other side's channel; set and read on the signalling thread only, as is held. */
  DataChannel twin;
  /** Messages that arrived before an observer was registered, as the real channel keeps them. */
  private final List<Buffer> held = new ArrayList<>();

  DataChannel(String label) { this.label = label; }

  public void registerObserver(Observer observer) {
    this.observer = observer;
    PeerConnection.post(this::deliver);
  }

  public void unregisterObserver() { observer = null; }

  public String label() { return label; }

  public State state() { return state; }

  /** Copies the bytes now; they reach the other side's observer on the signalling thread. */
  public boolean send(Buffer buffer) {
    if (state != State.OPEN) return false;
    byte[] bytes = new byte[buffer.data.remaining()];
    buffer.data.get(bytes);
    boolean binary = buffer.binary;
    PeerConnection.post(() -> {
      if (twin == null || twin.state != State.OPEN) return;
      twin.held.add(new Buffer(ByteBuffer.wrap(bytes), binary));
      twin.deliver();
    });
    return true;
  }

  private void deliver() {
    for (Observer current; (current = observer) != null && !held.isEmpty(); ) {
      current.onMessage(held.remove(0));
    }
  }

  /** Closes both sides. */
  public void close() { PeerConnection.post(this::end); }

  void end() {
    change(State.CLOSED);
    if (twin != null) twin.change(State.CLOSED);
  }

  void change(State next) {
    if (state == next) return;
    state = next;
    Observer current = observer;
    if (current != null) current.onStateChange();
  }

  public void dispose() {}
}
