/*
 * A Robolectric base class for client tests. It starts one MediaServer per test class, creates a
 * fresh Activity before each test, and releases every client built through build() after each
 * test. builder wires a client to the local server and to the shared Events recorder for all three
 * listener interfaces. await polls a condition while advancing the main looper, so callbacks
 * posted to the main thread actually run. Events flattens each callback into a string, with a
 * parallel list holding its argument.
 */
package net.renraren.android.core;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.gson.JsonElement;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.renraren.android.api.IRed5WebrtcClient;
import net.renraren.android.api.Red5WebrtcClientBuilder;
import net.renraren.android.core.model.RTCStats;
import net.renraren.android.core.model.Red5ConferenceParticipant;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.mediaserver.MediaServer;

/** Starts the streaming-server replacement, builds clients on an activity and records their events. */
@RunWith(RobolectricTestRunner.class)
public abstract class ClientTestBase {
    /**
     * Static, so every test in a class shares one server, and sessions from earlier tests stay in
     * server.sessions().
     */
    protected static MediaServer server;
    protected Activity activity;
    protected final Events events = new Events();
    /**
     * Only clients made through build() land here and get released; a client built directly from
     * builder().build() is not tracked.
     */
    private final List<IRed5WebrtcClient> clients = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new MediaServer();
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void createActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void releaseClients() {
        clients.forEach(IRed5WebrtcClient::release);
    }

    /**
     * The fixed 320x240 size at 15 fps is the capture size that MediaControlsTest's frame-size
     * checks compare against.
     */
    protected Red5WebrtcClientBuilder builder(String streamName) {
        return IRed5WebrtcClient.builder().setActivity(activity).setServerIp("127.0.0.1").setPort(server.httpPort())
                .setStreamName(streamName).setVideoWidth(320).setVideoHeight(240).setVideoFps(15)
                .setEventListener(events).setDataChannelListener(events).setConferenceListener(events)
                .setVideoRenderer(new Red5Renderer(activity));
    }

    protected Red5WebrtcClient build(Red5WebrtcClientBuilder builder) {
        Red5WebrtcClient client = builder.build();
        clients.add(client);
        return client;
    }

    /** Runs the main looper, and its clock, until the condition holds. */
    protected static void await(String what, BooleanSupplier condition) {
        // The deadline uses wall-clock time, so a condition that never holds fails after about 15
        // seconds rather than hanging.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            // Advances the paused main looper's clock by 50 ms and runs the tasks that fall due;
            // without this, callbacks posted to the main thread would never be delivered. The real
            // sleep that follows gives the server and other threads wall-clock time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Turns an interrupt into a test failure instead of swallowing it.
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper for a while. */
    protected static void pause(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Every loop step advances the looper by 50 ms but sleeps only about 10 ms, so the
        // looper's clock runs ahead of the wall clock: a 1000 ms pause can move the looper forward
        // by up to about 5000 ms.
        await("a pause", () -> System.currentTimeMillis() > end);
    }

    protected void awaitEvent(String prefix) {
        await(prefix, () -> events.find(prefix) != null);
    }

    /**
     * Looks the session up again after the wait, because the wait's condition throws its own
     * result away.
     */
    protected MediaServer.Session awaitSession(String kind, String stream) {
        await(kind + " " + stream, () -> session(kind, stream) != null);
        return session(kind, stream);
    }

    protected static MediaServer.Session session(String kind, String stream) {
        // reduce((a, b) -> b) keeps the last matching session, so a stream that was published
        // twice gives the most recent one, and no match gives null.
        return server.sessions().stream().filter(s -> s.kind.equals(kind) && s.stream.equals(stream)).reduce((a, b) -> b).orElse(null);
    }

    /** Every callback a client makes, as "name:arguments". */
    protected static class Events implements IRed5WebrtcClient.Red5EventListener, IRed5WebrtcClient.DataChannelListener,
            IRed5WebrtcClient.ConferenceListener {
        /**
         * Copy-on-write, so a stream or loop over the list sees a fixed snapshot even if a
         * callback appends while it runs.
         */
        public final List<String> list = new java.util.concurrent.CopyOnWriteArrayList<>();
        /**
         * Entry i here is the argument of event i in list, because add appends to both lists in
         * the same order; value() depends on that pairing.
         */
        public final List<Object> values = new java.util.concurrent.CopyOnWriteArrayList<>();

        private void add(String event, Object value) {
            list.add(event);
            values.add(value);
        }

        /**
         * Matches by prefix and returns the first hit, so find("chatMessage:") matches a message
         * on any channel.
         */
        public String find(String prefix) {
            return list.stream().filter(e -> e.startsWith(prefix)).findFirst().orElse(null);
        }

        /**
         * Returns null both when no event matches and when the matching event carried no argument.
         */
        public Object value(String prefix) {
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).startsWith(prefix)) {
                    return values.get(i);
                }
            }
            return null;
        }

        @Override public void onPublishStarted() { add("publishStarted", null); }
        @Override public void onPublishStopped() { add("publishStopped", null); }
        @Override public void onPublishFailed(String error) { add("publishFailed:" + error, null); }
        @Override public void onSubscribeStarted() { add("subscribeStarted", null); }
        @Override public void onSubscribeStopped() { add("subscribeStopped", null); }
        @Override public void onSubscribeFailed(String error) { add("subscribeFailed:" + error, null); }
        @Override public void onIceConnectionStateChanged(IRed5WebrtcClient.IceConnectionState state) { add("ice:" + state, state); }
        @Override public void onConnectionStateChanged(IRed5WebrtcClient.PeerConnectionState state) { add("connection:" + state, state); }
        @Override public void onError(String error) { add("error:" + error, null); }
        @Override public void onPreviewStarted() { add("previewStarted", null); }
        @Override public void onPreviewStopped() { add("previewStopped", null); }
        @Override public void onLicenseValidated(boolean isValid, String message) { add("license:" + isValid + ":" + message, null); }
        /**
         * The event string embeds the message's JSON text, which ChatTest's received() compares
         * against.
         */
        @Override public void onChatMessageReceived(String channel, JsonElement message) { add("chatMessage:" + channel + ":" + message, message); }
        @Override public void onChatConnected() { add("chatConnected", null); }
        @Override public void onChatDisconnected() { add("chatDisconnected", null); }
        @Override public void onChatSendError(String channel, String message) { add("chatSendError:" + channel, message); }
        @Override public void onChatSendSuccess(String channel, Long timetoken) { add("chatSendSuccess:" + channel, timetoken); }
        @Override public void onChatError(String error) { add("chatError:" + error, null); }
        @Override public void onRtcStats(RTCStats stats) { add("stats", stats); }
        @Override public void onDataChannelOpen() { add("dataChannelOpen", null); }
        @Override public void onDataChannelClosed() { add("dataChannelClosed", null); }
        @Override public void onDataChannelMessage(String message) { add("dataText:" + message, message); }
        @Override public void onDataChannelMessage(byte[] message) { add("dataBinary", message); }
        @Override public void onDataChannelError(String error) { add("dataError:" + error, null); }
        /**
         * The participant list is stored as the value, which ConferenceTest counts.
         */
        @Override public void onJoinRoomSuccess(String roomId, ArrayList<Red5ConferenceParticipant> participants) { add("joined:" + roomId, participants); }
        @Override public void onJoinRoomFailed(int errorCode, String roomId) { add("joinFailed:" + errorCode + ":" + roomId, null); }
        /**
         * The audio and video flags are part of the string, so a test can wait for one exact
         * combination; the renderer goes into values.
         */
        @Override public void onParticipantJoined(String streamName, String role, String fullName, boolean audio, boolean video, Red5Renderer renderer) {
            add("participantJoined:" + streamName + ":audio=" + audio + ":video=" + video, renderer);
        }
        @Override public void onParticipantLeft(String streamName) { add("participantLeft:" + streamName, null); }
        /**
         * The sequence number goes into values and is left out of the string, so a wait matches
         * any sequence.
         */
        @Override public void onParticipantMediaUpdate(String streamName, boolean audio, boolean video, long seq) {
            add("mediaUpdate:" + streamName + ":audio=" + audio + ":video=" + video, seq);
        }
    }
}
