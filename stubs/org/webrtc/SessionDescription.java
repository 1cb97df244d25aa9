// Stand-in for the WebRTC Android library (no JVM build is served here): peer connections are
// paired inside this one process. Descriptions and candidates carry the id of the connection that
// made them; a side is connected once both descriptions and a remote candidate are set, and when
// both sides are, each data channel reaches the other side through onDataChannel and messages go
// to the peer channel's observer. Every callback runs on one signalling thread, in order.
package org.webrtc;

public class SessionDescription {
  public enum Type { OFFER, PRANSWER, ANSWER, ROLLBACK }

  public final Type type;
  public final String description;

  public SessionDescription(Type type, String description) {
    this.type = type;
    this.description = description;
  }
}
