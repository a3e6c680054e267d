// Stand-in for Google's WebRTC for Android (org.webrtc), whose native engine loads only on devices: members the library calls, with the real signatures.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Opens when its peer connection connects. What it sends is recorded; its far end (a test) hands
 * messages to its observer through {@link #receive}, on the signalling thread.
 */
public class DataChannel {
  public static class Init {
    public boolean ordered = true;
    public int maxRetransmitTimeMs = -1;
    public int maxRetransmits = -1;
    public String protocol = "";
    public boolean negotiated;
    public int id = -1;

    public Init() {}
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

  private final Executor signalingThread;
  private volatile State state = State.CONNECTING;
  private volatile Observer observer;
  /** Stand-in only: copies of the buffers sent, in order. */
  public final List<Buffer> sent = new CopyOnWriteArrayList<>();

  DataChannel(String label, Executor signalingThread) {
    this.signalingThread = signalingThread;
  }

  public void registerObserver(Observer observer) {
    this.observer = observer;
  }

  public void unregisterObserver() {
    observer = null;
  }

  public State state() {
    return state;
  }

  public void close() {
    setState(State.CLOSED);
  }

  public boolean send(Buffer buffer) {
    if (state != State.OPEN) {
      return false;
    }
    ByteBuffer copy = ByteBuffer.allocate(buffer.data.remaining());
    copy.put(buffer.data.duplicate()).flip();
    sent.add(new Buffer(copy, buffer.binary));
    return true;
  }

  public void dispose() {}

  /** Stand-in only: a message from the far end, delivered to the observer while open. */
  public void receive(Buffer buffer) {
    signalingThread.execute(() -> {
      Observer current = observer;
      if (state == State.OPEN && current != null) {
        current.onMessage(buffer);
      }
    });
  }

  void setState(State newState) {
    if (state == newState) {
      return;
    }
    state = newState;
    Observer current = observer;
    if (current != null) {
      current.onStateChange();
    }
  }
}
