/*
 * Tests the data channel in both directions. Text and binary sends are checked from the buffers
 * the channel recorded, and inbound buffers come back as dataText and dataBinary events. After the
 * listener is replaced, later messages and the close reach the new listener. A send before the
 * channel opens is reported through onDataChannelError.
 */
package net.renraren.android.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.webrtc.DataChannel;

public class DataChannelTest extends ClientTestBase {

    @Test
    public void messagesGoBothWaysAsTextAndBinary() {
        Red5WebrtcClient client = build(builder("data"));
        client.startPublish();
        awaitEvent("dataChannelOpen");
        assertTrue(client.isDataChannelOpen());

        client.sendDataChannelMessage("hello");
        client.sendDataChannelMessage(new byte[] {1, 2, 3});
        // The channel records buffers in send order, so index 0 is the text message and index 1
        // the binary one.
        DataChannel.Buffer text = client.dataChannel.sent.get(0);
        DataChannel.Buffer binary = client.dataChannel.sent.get(1);
        assertFalse(text.binary);
        // Decodes text.data without duplicate(), which moves that buffer's position to its end.
        assertEquals("hello", StandardCharsets.UTF_8.decode(text.data).toString());
        assertTrue(binary.binary);

        client.dataChannel.receive(new DataChannel.Buffer(ByteBuffer.wrap("hi back".getBytes(StandardCharsets.UTF_8)), false));
        client.dataChannel.receive(new DataChannel.Buffer(ByteBuffer.wrap(new byte[] {9, 8}), true));
        awaitEvent("dataText:hi back");
        awaitEvent("dataBinary");
        assertArrayEquals(new byte[] {9, 8}, (byte[]) events.value("dataBinary"));

        Events other = new Events();
        // The next message and the later close are expected on other, not on the original events.
        client.setDataChannelListener(other);
        client.dataChannel.receive(new DataChannel.Buffer(ByteBuffer.wrap("to the new listener".getBytes(StandardCharsets.UTF_8)), false));
        await("new listener", () -> other.find("dataText:to the new listener") != null);

        client.stopPublish();
        await("closed", () -> other.find("dataChannelClosed") != null);
    }

    @Test
    public void sendingBeforeTheChannelOpensIsAnError() {
        Red5WebrtcClient client = build(builder("early"));
        // No publish has started, so no channel is open. The failure arrives as a listener event
        // rather than an exception.
        client.sendDataChannelMessage("too early");
        awaitEvent("dataError:Data channel is not open");
        assertFalse(client.isDataChannelOpen());
    }
}
