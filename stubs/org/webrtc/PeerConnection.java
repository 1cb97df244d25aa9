// Stand-in for the WebRTC Android library (no JVM build is served here): peer connections are
// paired inside this one process. Descriptions and candidates carry the id of the connection that
// made them; a side is connected once both descriptions and a remote candidate are set, and when
// both sides are, each data channel reaches the other side through onDataChannel and messages go
// to the peer channel's observer. Every callback runs on one signalling thread, in order.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PeerConnection {
  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public static class IceServer {}

  public static class RTCConfiguration {
    public final List<IceServer> iceServers;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
  }

  static final ExecutorService SIGNALLING = Executors.newSingleThreadExecutor(r -> {
    Thread thread = new Thread(r, "webrtc-signalling");
    thread.setDaemon(true);
    return thread;
  });
  private static final Map<String, PeerConnection> CONNECTIONS = new ConcurrentHashMap<>();
  private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
  private static final Pattern ID = Pattern.compile("(?:o=- |ufrag )(\\S+)");

  private final String id = "pc" + NEXT_ID.getAndIncrement();
  private final Observer observer;
  private final List<DataChannel> channels = new ArrayList<>();
  private SessionDescription local;
  private PeerConnection peer;
  private boolean remoteCandidate;
  private boolean connected;

  PeerConnection(Observer observer) {
    this.observer = observer;
    CONNECTIONS.put(id, this);
  }

  private static String idIn(String text) {
    Matcher m = ID.matcher(text == null ? "" : text);
    return m.find() ? m.group(1) : null;
  }

  private String sdp() {
    return "v=0\r\no=- " + id + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
        + "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\na=mid:0\r\n";
  }

  /**
   * The constraints are ignored in this stub, unlike WebRTC, which applies them when building the
   * offer; the SDP here always holds one data-channel section.
   */
  public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    SIGNALLING.execute(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp())));
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    SIGNALLING.execute(() -> {
      if (peer == null) sdpObserver.onCreateFailure("no remote offer");
      else sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp()));
    });
  }

  /** Sets the local description and gathers this side's one host candidate. */
  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
    SIGNALLING.execute(() -> {
      local = description;
      observer.onIceGatheringChange(IceGatheringState.GATHERING);
      // This stub always reports exactly one loopback host candidate, whatever ICE servers were
      // configured, unlike WebRTC, which gathers candidates from the network interfaces and
      // servers.
      observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host ufrag " + id));
      observer.onIceGatheringChange(IceGatheringState.COMPLETE);
      sdpObserver.onSetSuccess();
      checkConnected();
    });
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
    SIGNALLING.execute(() -> {
      PeerConnection other = CONNECTIONS.get(String.valueOf(idIn(description.description)));
      if (other == null || other == this) {
        sdpObserver.onSetFailure("unknown remote description");
        return;
      }
      peer = other;
      sdpObserver.onSetSuccess();
      checkConnected();
    });
  }

  /** Accepts a candidate of the remote peer; others are ignored. */
  public boolean addIceCandidate(IceCandidate candidate) {
    SIGNALLING.execute(() -> {
      if (peer != null && peer.id.equals(idIn(candidate.sdp))) {
        remoteCandidate = true;
        checkConnected();
      }
    });
    // This is always true in this stub, even when the candidate is ignored, unlike WebRTC, where
    // false means the candidate could not be added.
    return true;
  }

  /**
   * The Init settings are ignored here, unlike WebRTC, which applies their ordering, retransmit
   * and id values to the channel.
   */
  public DataChannel createDataChannel(String label, DataChannel.Init init) {
    DataChannel channel = new DataChannel(label);
    synchronized (channels) {
      channels.add(channel);
    }
    return channel;
  }

  private void checkConnected() {
    if (connected || local == null || peer == null || !remoteCandidate) return;
    connected = true;
    observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    if (peer.connected && peer.peer == this) {
      pairChannels(this, peer);
      pairChannels(peer, this);
      open(this);
      open(peer);
    }
  }

  private static void pairChannels(PeerConnection from, PeerConnection to) {
    List<DataChannel> own;
    synchronized (from.channels) {
      own = new ArrayList<>(from.channels);
    }
    for (DataChannel channel : own) {
      if (channel.remote != null) continue;
      DataChannel twin = new DataChannel(channel.label());
      twin.remote = channel;
      channel.remote = twin;
      synchronized (to.channels) {
        to.channels.add(twin);
      }
      to.observer.onDataChannel(twin);
    }
  }

  private static void open(PeerConnection connection) {
    synchronized (connection.channels) {
      for (DataChannel channel : connection.channels) channel.setState(DataChannel.State.OPEN);
    }
  }

  public void close() {
    CONNECTIONS.remove(id);
    synchronized (channels) {
      for (DataChannel channel : channels) channel.close();
    }
    PeerConnection other = peer;
    if (connected && other != null) {
      SIGNALLING.execute(() -> other.observer.onIceConnectionChange(IceConnectionState.DISCONNECTED));
    }
    connected = false;
  }
}
