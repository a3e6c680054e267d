/*
 * Produces black video frames and hands them to a CustomVideoCapturer on a schedule, so a stream
 * can carry video while no camera feeds it. The Y, U and V planes are allocated and filled once,
 * then wrapped again for every frame rather than copied. start() creates a single-thread scheduled
 * executor that writes one frame per tick. stop() shuts the executor down and drops the planes,
 * and a later start() allocates them again.
 */
package net.renraren.android.core;

import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.webrtc.JavaI420Buffer;
import org.webrtc.VideoFrame;

/**
 * Feeds black I420 frames to the capturer at a fixed interval.
 */
public class BlackFrameSource {
    public CustomVideoCapturer capturer;
    public int width = 240;
    public int height = 426;
    /**
     * Static, so it is shared by every instance, and it is read only when start() schedules the
     * task.
     */
    public static int frameIntervalMs = 3000;

    public ScheduledExecutorService executor;
    public boolean running = false;
    public ByteBuffer yPlane;
    public ByteBuffer uPlane;
    public ByteBuffer vPlane;

    public BlackFrameSource(CustomVideoCapturer capturer) {
        this.capturer = capturer;
        allocateBuffers();
    }

    public void start() {
        if (executor != null) {
            return;
        }
        // stop() released the planes, so a restart allocates them again.
        if (yPlane == null) {
            allocateBuffers();
        }

        executor = Executors.newScheduledThreadPool(1);
        // The initial delay of 0 sends the first frame at once. With a fixed delay, each 3000 ms
        // wait counts from the end of the previous write.
        executor.scheduleWithFixedDelay(() -> {
            try {
                capturer.writeFrame(createVideoFrame());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, 0, frameIntervalMs, TimeUnit.MILLISECONDS);
        running = true;
    }


    public void stop() {
        if (executor != null) {
            // shutdown() lets a write that is already running finish but starts no new ones.
            executor.shutdown();
            executor = null;
            running = false;
            releaseBuffers();
        }
    }

    public void releaseBuffers() {
        if (yPlane != null) {
            // clear() only resets position and limit. The direct memory is reclaimed after the
            // last reference to the buffer is gone.
            yPlane.clear();
            yPlane = null;
        }
        if (uPlane != null) {
            uPlane.clear();
            uPlane = null;
        }
        if (vPlane != null) {
            vPlane.clear();
            vPlane = null;
        }
    }


    public boolean isRunning() {
        return running;
    }

    public VideoFrame createVideoFrame() {
        // elapsedRealtime() is monotonic milliseconds since boot, converted here to the
        // nanoseconds VideoFrame expects.
        long timestampNs = TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime());
        return new VideoFrame(createI420Buffer(), 0, timestampNs);
    }

    public void allocateBuffers() {
        int ySize = width * height;
        // Chroma is subsampled 2x2. For 240x426, Y holds 102240 bytes and each chroma plane holds
        // 120*213 = 25560 bytes.
        int uvSize = (width/2) * (height/2);

        yPlane = ByteBuffer.allocateDirect(ySize);
        uPlane = ByteBuffer.allocateDirect(uvSize);
        vPlane = ByteBuffer.allocateDirect(uvSize);

        // Fill Y plane with 0x00 (black)
        for (int i = 0; i < ySize; i++) {
            yPlane.put((byte) 0x00);
        }

        // Fill U, V planes with 0x80 (neutral)
        for (int i = 0; i < uvSize; i++) {
            uPlane.put((byte) 0x80);
            vPlane.put((byte) 0x80);
        }

        // flip() sets the limit to the bytes written and the position to 0, so readers see the
        // whole plane.
        yPlane.flip();
        uPlane.flip();
        vPlane.flip();
    }


    public JavaI420Buffer createI420Buffer() {
        // The planes are tightly packed, so each stride equals its plane width. A null release
        // callback means nothing is freed when the frame is released.
        return JavaI420Buffer.wrap(
                width, height,
                yPlane, width,
                uPlane, width/2,
                vPlane, width/2,
                null
        );
    }
}
