// Stand-in for the WebRTC Android library (no JVM build is served here): peer connections are
// paired inside this one process. Descriptions and candidates carry the id of the connection that
// made them; a side is connected once both descriptions and a remote candidate are set, and when
// both sides are, each data channel reaches the other side through onDataChannel and messages go
// to the peer channel's observer. Every callback runs on one signalling thread, in order.
package org.webrtc;

public interface SdpObserver {
  void onCreateSuccess(SessionDescription sessionDescription);

  void onSetSuccess();

  void onCreateFailure(String error);

  void onSetFailure(String error);
}
