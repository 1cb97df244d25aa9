// Stand-in for the WebRTC Android library (no JVM build is served here): peer connections are
// paired inside this one process. Descriptions and candidates carry the id of the connection that
// made them; a side is connected once both descriptions and a remote candidate are set, and when
// both sides are, each data channel reaches the other side through onDataChannel and messages go
// to the peer channel's observer. Every callback runs on one signalling thread, in order.
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
  public static class InitializationOptions {
    public static Builder builder(Context context) {
      return new Builder();
    }

    public static class Builder {
      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }
  }

  public static class Builder {
    public PeerConnectionFactory createPeerConnectionFactory() {
      return new PeerConnectionFactory();
    }
  }

  public static void initialize(InitializationOptions options) {}

  public static Builder builder() {
    return new Builder();
  }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    return new PeerConnection(observer);
  }
}
