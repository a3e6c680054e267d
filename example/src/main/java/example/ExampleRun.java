/*
 * Runs ExampleActivity under Robolectric against the streaming-server stand-in and lets its events
 * print for a few seconds. A demo runner, not a test: its name does not end in Test, so the normal
 * test run skips it. Run it with: mvn -B -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import stubs.mediaserver.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        MediaServer server = new MediaServer();
        server.start();
        try {
            Intent intent = new Intent().putExtra("serverIp", "127.0.0.1").putExtra("port", server.httpPort());
            ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
            long end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(10);
            }
            activity.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            server.stop();
        }
    }
}
