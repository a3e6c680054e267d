/*
 * Tests the conference flow through scripted data-channel traffic. joined() starts a join, waits
 * for publishing and an open data channel, feeds in the server's publish-start status, and waits
 * until the client has sent its join message. serverSays delivers inbound JSON through the
 * client's DataChannel, and sent() decodes the buffers the client has written to it. The tests
 * then script joinResponse, participantUpdate and roomState messages, and check the WHEP sessions
 * that appear on MediaServer and the events on the shared listener.
 */
package net.renraren.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import net.renraren.android.core.model.RTCStats;
import net.renraren.android.core.model.Red5ConferenceParticipant;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;
import org.webrtc.DataChannel;

public class ConferenceTest extends ClientTestBase {

    private Red5WebrtcClient joined(String room) {
        // The builder's stream name goes unused here; the stream name that is sent comes from
        // startJoin, which is "me".
        Red5WebrtcClient client = build(builder("unused").setStreamManagerHost("localhost:" + server.httpsPort()));
        client.startJoin(room, "Me Myself", "me", "room-token");
        awaitEvent("publishStarted");
        await("data channel open", client::isDataChannelOpen);
        serverSays(client, "{\"data\":{\"type\":\"status\",\"code\":\"NetStream.Publish.Start\"}}");
        // Waits for join only after the publish-start status has been delivered, which is the
        // order this helper relies on.
        await("join message", () -> sent(client).stream().anyMatch(m -> m.contains("\"message\":\"join\"")));
        return client;
    }

    private static void serverSays(Red5WebrtcClient client, String json) {
        client.dataChannel.receive(new DataChannel.Buffer(ByteBuffer.wrap(json.getBytes(StandardCharsets.UTF_8)), false));
    }

    private static List<String> sent(Red5WebrtcClient client) {
        // duplicate() leaves each buffer's position in place, so the same sent buffers can be
        // decoded again on later calls.
        return client.dataChannel.sent.stream().map(b -> StandardCharsets.UTF_8.decode(b.data.duplicate()).toString()).toList();
    }

    private static void publishOnServer(String stream) throws Exception {
        // A minimal send-only VP8 offer; the 201 response shows that the server now holds a
        // publisher for the stream, which a subscription can then reach.
        String offer = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:0\r\na=sendonly\r\na=rtpmap:96 VP8/90000\r\n";
        Request request = new Request.Builder().url("http://127.0.0.1:" + server.httpPort() + "/live/whip/endpoint/" + stream)
                .post(RequestBody.create(offer, MediaType.parse("application/sdp"))).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            assertEquals(201, response.code());
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void joinSubscribesEachPublisherAndFollowsTheRoom() throws Exception {
        publishOnServer("alice");
        publishOnServer("bob");
        Red5WebrtcClient client = joined("room1");
        String join = sent(client).stream().filter(m -> m.contains("\"message\":\"join\"")).findFirst().get();
        assertTrue(join.contains("\"roomId\":\"room1\"") && join.contains("\"streamName\":\"me\"")
                && join.contains("\"role\":\"publisher\"") && join.contains("\"metaData\":\"Me Myself\"") && join.contains("\"token\":\"room-token\""));

        // Lists three users, including the client itself. The joined event carries all three,
        // while WHEP sessions are expected only for alice and bob.
        serverSays(client, "{\"data\":{\"joinResponse\":{\"statusCode\":200,\"conferenceRoomState\":{\"conferenceRoom\":{\"users\":{"
                + "\"me\":{\"role\":\"publisher\",\"online\":true},"
                + "\"alice\":{\"role\":\"publisher\",\"online\":true,\"audioEnabled\":true,\"videoEnabled\":false,\"metaData\":\"Alice\"},"
                + "\"bob\":{\"role\":\"publisher\",\"online\":true,\"audioEnabled\":false,\"videoEnabled\":true,\"metaData\":\"Bob\"}}}}}}}");
        awaitEvent("joined:room1");
        assertEquals(3, ((List<Red5ConferenceParticipant>) events.value("joined:room1")).size());
        assertNotNull(awaitSession("whep", "alice"));
        assertNotNull(awaitSession("whep", "bob"));
        awaitEvent("participantJoined:alice:audio=true:video=false");
        awaitEvent("participantJoined:bob:audio=false:video=true");
        assertNotNull(events.value("participantJoined:bob"));

        client.getStats();
        // Passes once an RTCStats snapshot includes an entry for each subscribed participant,
        // keyed by stream name.
        await("participants in the stats", () -> events.values.stream().anyMatch(v -> v instanceof RTCStats
                && ((RTCStats) v).participantStats.keySet().containsAll(List.of("alice", "bob"))));

        serverSays(client, "{\"data\":{\"participantUpdate\":{\"streamName\":\"alice\",\"videoEnabled\":true,\"audioEnabled\":false,\"timestamp\":7}}}");
        awaitEvent("mediaUpdate:alice:audio=false:video=true");
        serverSays(client, "{\"data\":{\"roomState\":{\"removedUsers\":[{\"uid\":\"bob\"}]}}}");
        awaitEvent("participantLeft:bob");

        client.toggleSendVideo(false);
        client.toggleSendAudio(false);
        await("media state sent", () -> sent(client).stream().anyMatch(m -> m.contains("videoMuted"))
                && sent(client).stream().anyMatch(m -> m.contains("audioMuted")));
        // Records the outbound count before stop; the guard keeps sent() from running on an empty
        // list.
        List<String> beforeStop = client.dataChannel.sent.isEmpty() ? List.of() : sent(client);
        DataChannel channel = client.dataChannel;
        client.stop();
        awaitEvent("publishStopped");
        assertTrue(channel.sent.size() > beforeStop.size());
        // The leave message must be the last buffer on the channel captured before stop.
        assertTrue(StandardCharsets.UTF_8.decode(channel.sent.get(channel.sent.size() - 1).data.duplicate()).toString().contains("\"message\":\"leave\""));
    }

    @Test
    public void aPublisherJoiningJustBeforeStopIsNotSubscribed() throws Exception {
        publishOnServer("carol");
        Red5WebrtcClient client = joined("room3");
        // Reads the manager and its participant map directly, which works because the test shares
        // the client's package.
        ConferenceManager manager = client.conferenceManager;
        serverSays(client, "{\"data\":{\"roomState\":{\"addedUsers\":[{\"uid\":\"carol\",\"role\":\"publisher\",\"online\":true}]}}}");
        await("carol added", () -> manager.remoteParticipants.containsKey("carol"));
        client.stop();
        awaitEvent("publishStopped");
        // Runs four seconds of looper time so that any subscribe for carol still queued on the
        // main thread would have run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        pause(500);
        assertNull(session("whep", "carol"));
    }

    @Test
    public void anUnauthorizedJoinIsReportedWithTheRoom() {
        Red5WebrtcClient client = joined("room2");
        // A 401 that arrives after joining is reported as joinFailed together with the room id.
        serverSays(client, "{\"data\":{\"joinResponse\":{\"statusCode\":401}}}");
        awaitEvent("joinFailed:401:room2");
    }
}
