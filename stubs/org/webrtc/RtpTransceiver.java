// Stand-in for org.webrtc.RtpTransceiver of the WebRTC Android library
// (io.github.webrtc-sdk:android); a device build uses the real library.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpTransceiver {
  public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE, STOPPED }

  public static final class RtpTransceiverInit {
    final RtpTransceiverDirection direction;
    final List<String> streamIds;
    final List<RtpParameters.Encoding> sendEncodings;

    public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds,
        List<RtpParameters.Encoding> sendEncodings) {
      this.direction = direction;
      this.streamIds = new ArrayList<>(streamIds);
      this.sendEncodings = new ArrayList<>(sendEncodings);
    }
  }

  final RtpTransceiverInit init;
  private final RtpSender sender;
  /** The codecs the offer lists, in order of preference; the first one is sent. */
  volatile List<RtpCapabilities.CodecCapability> codecs;

  RtpTransceiver(MediaStreamTrack track, RtpTransceiverInit init,
      List<RtpCapabilities.CodecCapability> codecs) {
    this.init = init;
    this.codecs = codecs;
    sender = new RtpSender(track, init.sendEncodings);
  }

  public RtpSender getSender() { return sender; }

  public void setCodecPreferences(List<RtpCapabilities.CodecCapability> codecs) {
    this.codecs = new ArrayList<>(codecs);
  }
}
