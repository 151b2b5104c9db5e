// Stand-in for org.webrtc.RtpCapabilities of the WebRTC Android library
// (io.github.webrtc-sdk:android); a device build uses the real library.
package org.webrtc;

import java.util.List;

public class RtpCapabilities {
  public static class CodecCapability {
    public int preferredPayloadType;
    public String name;
    public MediaStreamTrack.MediaType kind;
    public Integer clockRate;
    public String mimeType;

    CodecCapability(int preferredPayloadType, String name) {
      this.preferredPayloadType = preferredPayloadType;
      this.name = name;
      kind = MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
      clockRate = 90000;
      mimeType = "video/" + name;
    }
  }

  public List<CodecCapability> codecs;

  RtpCapabilities(List<CodecCapability> codecs) { this.codecs = codecs; }
}
