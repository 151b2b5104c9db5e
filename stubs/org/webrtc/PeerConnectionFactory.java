// Stand-in for org.webrtc.PeerConnectionFactory of the WebRTC Android library
// (io.github.webrtc-sdk:android); a device build uses the real library, whose native engine does
// not load on a plain JVM.
package org.webrtc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class PeerConnectionFactory {
  public static class InitializationOptions {
    public static Builder builder(Context applicationContext) { return new Builder(); }

    public static class Builder {
      public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
    }
  }

  public static class Builder {
    private VideoEncoderFactory encoderFactory;

    public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
      encoderFactory = videoEncoderFactory;
      return this;
    }

    public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) { return this; }

    public PeerConnectionFactory createPeerConnectionFactory() {
      return new PeerConnectionFactory(encoderFactory);
    }
  }

  private final VideoEncoderFactory encoderFactory;

  private PeerConnectionFactory(VideoEncoderFactory encoderFactory) { this.encoderFactory = encoderFactory; }

  /**
   * Empty here, while the real call loads and initializes the native library.
   */
  public static void initialize(InitializationOptions options) {}

  public static Builder builder() { return new Builder(); }

  /**
   * The configuration is ignored here, while the real factory applies its ICE servers and other
   * settings.
   */
  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig,
      PeerConnection.Observer observer) {
    return new PeerConnection(this, observer);
  }

  public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }

  public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id, source); }

  /** The encoder factory's codecs, with dynamic payload types from 96 on. */
  public RtpCapabilities getRtpSenderCapabilities(MediaStreamTrack.MediaType mediaType) {
    List<RtpCapabilities.CodecCapability> codecs = new ArrayList<>();
    if (mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO &&
        encoderFactory instanceof DefaultVideoEncoderFactory) {
      for (String name : ((DefaultVideoEncoderFactory) encoderFactory).codecs) {
        codecs.add(new RtpCapabilities.CodecCapability(96 + codecs.size(), name));
      }
    }
    return new RtpCapabilities(codecs);
  }

  public void dispose() {}
}
