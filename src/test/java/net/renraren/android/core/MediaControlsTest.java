/*
 * Tests publish-time media controls through a sink on the local video track that keeps the latest
 * frame. The tests cover black frames while video sending is off, format and camera changes, a
 * custom capturer, and screen capture through a MediaProjection built on a proxy. The last test
 * checks that encoding settings reach the RTP sender, the WHIP offer and the audio routing.
 */
package net.renraren.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.view.Display;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import net.renraren.android.api.IRed5WebrtcClient.StreamSource;
import net.renraren.android.api.Red5CustomVideoCapturer;

import org.junit.Test;
import org.webrtc.JavaI420Buffer;
import org.webrtc.RtpParameters;
import org.webrtc.VideoFrame;

public class MediaControlsTest extends ClientTestBase {
    /**
     * Written by the sink added in publishing() and read by awaitFrameSize; frame sizes show which
     * source is feeding the track.
     */
    private final AtomicReference<VideoFrame> lastFrame = new AtomicReference<>();

    private Red5WebrtcClient publishing(Red5WebrtcClient client) {
        client.startPublish();
        awaitEvent("publishStarted");
        // The sink is added after publishStarted, so localVideoTrack already exists.
        client.localVideoTrack.addSink(lastFrame::set);
        return client;
    }

    private void awaitFrameSize(int width, int height) {
        // Cleared first, so a frame left over from before the change cannot satisfy the wait.
        lastFrame.set(null);
        await(width + "x" + height + " frames", () -> {
            VideoFrame frame = lastFrame.get();
            return frame != null && frame.getBuffer().getWidth() == width && frame.getBuffer().getHeight() == height;
        });
    }

    @Test
    public void sendingVideoOffFeedsBlackFramesAndStopsTheCamera() {
        // A static field, set before the client is built, so black frames arrive every 50 ms.
        BlackFrameSource.frameIntervalMs = 50;
        Red5WebrtcClient client = publishing(build(builder("black")));
        awaitFrameSize(320, 240);

        client.toggleSendVideo(false);
        // A size different from the 320x240 capture size shows that the frames now come from the
        // black frame source.
        awaitFrameSize(240, 426);
        assertFalse(client.isSendVideoEnabled());
        assertTrue(client.blackFrameSource.isRunning());
        client.blackFrameSource.stop();
        // The source can be stopped and started again and keeps producing the same frame size.
        client.blackFrameSource.start();
        awaitFrameSize(240, 426);

        client.toggleSendVideo(true);
        awaitFrameSize(320, 240);
        // Turning video back on drops the black frame source, leaving the field null.
        assertNull(client.blackFrameSource);

        client.toggleSendAudio(false);
        // Turning audio sending off detaches the track from the sender; the check at 796 shows
        // that the local audio track itself stays enabled.
        await("audio no longer sent", () -> client.audioSender.track() == null);
        client.setVideoEnabled(false);
        assertFalse(client.isLocalVideoTrackEnabled());
        assertTrue(client.isLocalAudioTrackEnabled());
    }

    @Test
    public void captureChangesReachTheSameTrack() {
        Red5WebrtcClient client = publishing(build(builder("capture")));
        // The new 160x120 format reaches the sink already attached, so the track object is
        // unchanged.
        client.changeCaptureFormat(160, 120, 15);
        awaitFrameSize(160, 120);

        client.switchCamera();
        await("rear camera", () -> client.getConfig().videoSource == StreamSource.REAR_CAMERA);

        Red5CustomVideoCapturer custom = new Red5CustomVideoCapturer();
        client.setVideoCapturer(custom);
        client.changeVideoSource(StreamSource.CUSTOM);
        await("custom capturer in use", () -> client.getVideoCapturer() == custom);
        VideoFrame frame = new VideoFrame(JavaI420Buffer.allocate(64, 48), 0, 0);
        custom.writeFrame(frame);
        // assertSame shows that the custom capturer hands the frame object through unchanged.
        assertSame(frame, lastFrame.get());
    }

    @Test
    public void screenCaptureDrawsTheProjectionAtTheCaptureSize() {
        // applyVirtualDisplayFlags returns its first argument, methods returning boolean return
        // true, those returning int return 0, and the rest return null.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    return method.getName().equals("applyVirtualDisplayFlags") ? args[0]
                            : type == boolean.class ? Boolean.TRUE : type == int.class ? Integer.valueOf(0) : null;
                });
        Red5WebrtcClient client = publishing(build(builder("screen")
                .setMediaProjection(new MediaProjection(activity, projection))));
        client.changeVideoSource(StreamSource.SCREEN);
        DisplayManager displayManager = activity.getSystemService(DisplayManager.class);
        AtomicReference<Display> display = new AtomicReference<>();
        await("virtual display", () -> {
            Arrays.stream(displayManager.getDisplays()).filter(d -> d.getName().equals("Red5ScreenCapture"))
                    .findFirst().ifPresent(display::set);
            return display.get() != null;
        });
        Point size = new Point();
        display.get().getRealSize(size);
        // The virtual display is created at the configured capture size, 320x240.
        assertEquals(new Point(client.getConfig().videoWidth, client.getConfig().videoHeight), size);
        assertTrue(client.getVideoCapturer().isScreencast());
    }

    @Test
    public void encodingSettingsReachTheSenderAndTheOffer() {
        Red5WebrtcClient client = publishing(build(builder("encoding").setVideoBitrate(1000).setMaxVideoBitrate(800)
                .setMinVideoBitrate(300).setVideoCodec("VP9").setDtlsSetup("active").setBluetoothEnabled(true)));
        RtpParameters.Encoding encoding = client.videoSender.getParameters().encodings.get(0);
        // Bitrates are set in kbps and appear in bps: maxVideoBitrate 800 gives 800000, taking the
        // place of videoBitrate 1000 for the cap.
        assertEquals(Integer.valueOf(800000), encoding.maxBitrateBps);
        assertEquals(Integer.valueOf(300000), encoding.minBitrateBps);
        String offer = session("whip", "encoding").offer;
        // The codec setting shows up as the order of the offer's payload list, which begins with
        // 98.
        assertTrue(offer.contains("m=video 9 UDP/TLS/RTP/SAVPF 98 "));
        // The setup attribute becomes active in place of actpass.
        assertTrue(offer.contains("a=setup:active") && !offer.contains("a=setup:actpass"));
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Bluetooth SCO is on while publishing and, as 861 checks, off again after stopPublish.
        assertTrue(audioManager.isBluetoothScoOn());

        client.setVideoBitrate(600);
        client.setDegradationPreference(RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION);
        // Waits until the new parameters are visible, then reads the bitrate from the same sender:
        // 600 kbps gives 600000.
        await("new parameters", () -> client.videoSender.getParameters().degradationPreference == RtpParameters.DegradationPreference.MAINTAIN_RESOLUTION);
        assertEquals(Integer.valueOf(600000), client.videoSender.getParameters().encodings.get(0).maxBitrateBps);

        client.stopPublish();
        awaitEvent("publishStopped");
        assertFalse(audioManager.isBluetoothScoOn());
    }
}
