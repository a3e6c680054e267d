package net.renraren.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import net.renraren.android.api.IRed5WebrtcClient;
import net.renraren.android.api.Red5WebrtcClientBuilder;
import net.renraren.android.api.Red5WebrtcClientConfig;

import org.junit.Test;

import stubs.mediaserver.MediaServer;

public class PublishSubscribeTest extends ClientTestBase {

    @Test
    public void builderConfigReachesTheClient() {
        Red5WebrtcClientBuilder builder = builder("built");
        IRed5WebrtcClient client = build(builder);
        assertSame(builder.getConfig(), client.getConfig());
        assertEquals(Red5WebrtcClientConfig.getVersion(), client.getVersion());
    }

    @Test
    public void previewShowsTheCameraOnTheRenderer() {
        Red5WebrtcClient client = build(builder("preview"));
        client.startPreview();
        awaitEvent("previewStarted");
        Red5Renderer renderer = (Red5Renderer) client.getConfig().videoRenderer;
        await("frames on the renderer", () -> renderer.framesRendered > 2);

        Red5Renderer other = new Red5Renderer(activity);
        client.setVideoRenderer(other);
        await("frames on the new renderer", () -> other.framesRendered > 2);
        int before = renderer.framesRendered;
        client.onActivityResume();
        int resumed = other.framesRendered;
        await("capture running again", () -> other.framesRendered > resumed + 2);
        assertTrue(renderer.framesRendered <= before + 1);

        client.stopPreview();
        awaitEvent("previewStopped");
        assertFalse(client.capturing);
    }

    @Test
    public void publishTricklesCandidatesAndStopDeletesTheResource() {
        Red5WebrtcClient client = build(builder("pub"));
        client.startPublish();
        awaitEvent("publishStarted");
        assertTrue(client.isPublishing());
        assertTrue(events.list.indexOf("ice:CHECKING") < events.list.indexOf("ice:CONNECTED"));
        assertNotNull(events.find("connection:CONNECTED"));
        MediaServer.Session session = session("whip", "pub");
        assertTrue(session.offer.contains("a=sendonly"));
        await("trickled candidate", () -> !session.candidates.isEmpty());

        client.stopPublish();
        awaitEvent("publishStopped");
        assertFalse(client.isPublishing());
        await("resource deleted", () -> session.ended);
    }

    @Test
    public void subscribeShowsThePublishedStream() {
        Red5WebrtcClient publisher = build(builder("live1"));
        publisher.startPublish();
        awaitEvent("publishStarted");

        Red5WebrtcClient subscriber = build(builder("live1"));
        subscriber.startSubscribe();
        awaitEvent("subscribeStarted");
        assertTrue(subscriber.isSubscribing());
        assertTrue(session("whep", "live1").offer.contains("a=recvonly"));
        await("remote video on the renderer", () -> subscriber.remoteVideoTrack != null);

        subscriber.stop();
        awaitEvent("subscribeStopped");
    }

    @Test
    public void subscribingToAStreamNobodyPublishesFails() {
        build(builder("nobody")).startSubscribe();
        awaitEvent("subscribeFailed:WHEP failed: 404");
    }

    @Test
    public void anErrorStatusFromTheServerFailsThePublish() {
        Red5WebrtcClient client = build(builder("empty").setVideoEnabled(false).setAudioEnabled(false).setDataChannelEnabled(false));
        client.startPublish();
        awaitEvent("publishFailed:WHIP failed: 400");
        assertFalse(client.isPublishing());
    }

    @Test
    public void withoutTrickleTheOfferCarriesItsCandidateOnceGatheringTimesOut() {
        Red5WebrtcClient client = build(builder("notrickle").setTrickleIceEnabled(false).setIceGatheringTimeoutMs(2000));
        client.startPublish();
        awaitEvent("publishStarted");
        MediaServer.Session session = session("whip", "notrickle");
        assertTrue(session.offer.contains("a=candidate:"));
        assertTrue(session.candidates.isEmpty());
    }

    @Test
    public void releaseEndsTheStreamAndFreesTheClient() {
        Red5WebrtcClient client = build(builder("released"));
        client.startPublish();
        awaitEvent("publishStarted");
        client.release();
        assertTrue(client.isReleased());
        awaitEvent("publishStopped");
        assertTrue(client.executor.isShutdown());
    }
}
