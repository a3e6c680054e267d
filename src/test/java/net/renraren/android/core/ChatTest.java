/*
 * Tests the client's chat path against a local PubNubService that is started once for the class.
 * In the first test one client subscribes to a channel, a second client connects and publishes a
 * JSON message and a text message, and the test checks that the subscriber gets chatMessage events
 * while the sender gets chatSendSuccess events carrying timetokens. The second test shows that a
 * send from a client that never connected gives neither a success nor an error callback; it leaves
 * only a log line.
 */
package net.renraren.android.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import stubs.pubnub.PubNubService;

public class ChatTest extends ClientTestBase {
    private static PubNubService pubnub;

    @BeforeClass
    public static void startPubNub() throws Exception {
        pubnub = new PubNubService(443);
        pubnub.start();
    }

    @AfterClass
    public static void stopPubNub() {
        pubnub.stop();
    }

    /**
     * Goes through the base class's build, so the client is released after each test. Every chat
     * client shares the same publish and subscribe keys and differs only in its user id.
     */
    private Red5WebrtcClient chatClient(String user, Events recorder) {
        return build(builder("chat-" + user).setEventListener(recorder).setPubnubPublishKey("pub-key")
                .setPubnubSubscribeKey("sub-key").setChatUserId(user));
    }

    /**
     * Matches the whole recorded string. The payload is the JsonElement's text form, so a text
     * message shows up quoted, as "\"plain hello\"".
     */
    private static boolean received(Events recorder, String channel, String payload) {
        return recorder.list.contains("chatMessage:" + channel + ":" + payload);
    }

    @Test
    public void subscriberGetsTheJsonAndTextMessagesAndTheSenderTheirTimetokens() {
        Red5WebrtcClient subscriber = chatClient("alice", events);
        subscriber.subscribeChatChannel("room");
        awaitEvent("chatConnected");
        assertTrue(subscriber.getSubscribedChatChannels().contains("room"));

        Events senderEvents = new Events();
        Red5WebrtcClient sender = chatClient("bob", senderEvents);
        // The sender subscribes to another channel only to reach the connected state; the second
        // test shows that a send without a connection is dropped.
        sender.subscribeChatChannel("lobby");
        await("sender connected", () -> senderEvents.find("chatConnected") != null);
        JsonObject json = new JsonObject();
        json.addProperty("text", "hi alice");
        sender.sendChatJsonMessage("room", json, "corr-1");
        sender.sendChatTextMessage("room", "plain hello", "corr-2");

        await("both messages", () -> received(events, "room", "{\"text\":\"hi alice\"}")
                && received(events, "room", "\"plain hello\""));
        // Waits for two successes, one per message. The loop then reads each timetoken from values
        // at the same index as its event.
        await("both send successes", () -> senderEvents.list.stream().filter("chatSendSuccess:room"::equals).count() == 2);
        for (int i = 0; i < senderEvents.list.size(); i++) {
            if (senderEvents.list.get(i).equals("chatSendSuccess:room")) {
                assertNotNull(senderEvents.values.get(i));
            }
        }
        assertNull(senderEvents.find("chatSendError"));
        // The sender hears neither message because it is subscribed only to lobby, not room.
        assertFalse(senderEvents.list.stream().anyMatch(e -> e.startsWith("chatMessage:")));

        subscriber.unsubscribeChatChannel("room");
        await("room unsubscribed", () -> !subscriber.getSubscribedChatChannels().contains("room"));
    }

    @Test
    public void aSendBeforeConnectingIsRefused() {
        Red5WebrtcClient subscriber = chatClient("carol", events);
        subscriber.subscribeChatChannel("early");
        awaitEvent("chatConnected");

        Events senderEvents = new Events();
        Red5WebrtcClient sender = chatClient("dave", senderEvents);
        // This sender never subscribed, so it never connected.
        sender.sendChatTextMessage("early", "too soon", null);
        // Runs the looper for a second so that any late callback would have arrived before the
        // assertions.
        pause(1000);

        assertNull(senderEvents.find("chatSendSuccess"));
        assertNull(senderEvents.find("chatSendError"));
        assertNull(events.find("chatMessage:"));
        // With no callback at all, the log is the only evidence that the send was refused.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("pubnub client not connected")));
    }
}
