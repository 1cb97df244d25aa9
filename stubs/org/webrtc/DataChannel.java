// Stand-in for the WebRTC Android library (no JVM build is served here): peer connections are
// paired inside this one process. Descriptions and candidates carry the id of the connection that
// made them; a side is connected once both descriptions and a remote candidate are set, and when
// both sides are, each data channel reaches the other side through onDataChannel and messages go
// to the peer channel's observer. Every callback runs on one signalling thread, in order.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
  public static class Init {
    public boolean ordered = true;
    public int maxRetransmits = -1;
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
  DataChannel remote;

  DataChannel(String label) {
    this.label = label;
  }

  public String label() {
    return label;
  }

  public void registerObserver(Observer observer) {
    this.observer = observer;
  }

  public State state() {
    return state;
  }

  void setState(State newState) {
    state = newState;
    PeerConnection.SIGNALLING.execute(() -> {
      Observer o = observer;
      if (o != null) o.onStateChange();
    });
  }

  /** Queues a copy of the buffer's remaining bytes for the peer channel; false when not open. */
  public boolean send(Buffer buffer) {
    if (state != State.OPEN || remote == null) return false;
    ByteBuffer data = buffer.data.duplicate();
    byte[] bytes = new byte[data.remaining()];
    data.get(bytes);
    DataChannel peer = remote;
    PeerConnection.SIGNALLING.execute(() -> {
      Observer o = peer.observer;
      if (peer.state == State.OPEN && o != null) o.onMessage(new Buffer(ByteBuffer.wrap(bytes), buffer.binary));
    });
    return true;
  }

  public void close() {
    if (state == State.CLOSED) return;
    setState(State.CLOSED);
    if (remote != null) remote.close();
  }
}
