/*
 * Example: an Activity that builds a client, starts the preview and publishes, printing each event.
 * Intent extras: "serverIp" (default 127.0.0.1), "port" (default 5080), "licenseKey" (optional).
 */
package example;

import android.app.Activity;
import android.os.Bundle;
import com.google.gson.JsonElement;
import net.renraren.android.api.IRed5WebrtcClient;
import net.renraren.android.api.IRed5WebrtcClient.Red5EventListener;
import net.renraren.android.api.Red5WebrtcClientBuilder;
import net.renraren.android.core.Red5Renderer;
import net.renraren.android.core.model.RTCStats;

/**
 * Activity that reads the server address, port and optional licence key from its launch intent,
 * builds a client in onCreate that previews and publishes the stream "example", and releases it in
 * onDestroy.
 */
public class ExampleActivity extends Activity {
    /**
     * Set at the end of onCreate; stays null if onCreate never reaches build, which is why
     * onDestroy checks it.
     */
    private IRed5WebrtcClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the intent has no "serverIp" extra; the builder call below then falls back to
        // 127.0.0.1.
        String ip = getIntent().getStringExtra("serverIp");
        // Null when absent, and then setLicenseKey is never called on the builder.
        String key = getIntent().getStringExtra("licenseKey");
        // Implements every listener callback by printing its name followed by its arguments, so
        // the order of events can be read off the output.
        Red5EventListener events = new Red5EventListener() {
            @Override public void onPublishStarted() { print("onPublishStarted"); }
            @Override public void onPublishStopped() { print("onPublishStopped"); }
            @Override public void onPublishFailed(String error) { print("onPublishFailed " + error); }
            @Override public void onSubscribeStarted() { print("onSubscribeStarted"); }
            @Override public void onSubscribeStopped() { print("onSubscribeStopped"); }
            @Override public void onSubscribeFailed(String error) { print("onSubscribeFailed " + error); }
            @Override public void onIceConnectionStateChanged(IRed5WebrtcClient.IceConnectionState state) { print("onIceConnectionStateChanged " + state); }
            @Override public void onConnectionStateChanged(IRed5WebrtcClient.PeerConnectionState state) { print("onConnectionStateChanged " + state); }
            @Override public void onError(String error) { print("onError " + error); }
            @Override public void onPreviewStarted() { print("onPreviewStarted"); }
            @Override public void onPreviewStopped() { print("onPreviewStopped"); }
            @Override public void onLicenseValidated(boolean isValid, String message) { print("onLicenseValidated " + isValid + " " + message); }
            @Override public void onChatMessageReceived(String channel, JsonElement message) { print("onChatMessageReceived " + channel + " " + message); }
            @Override public void onChatConnected() { print("onChatConnected"); }
            @Override public void onChatDisconnected() { print("onChatDisconnected"); }
            @Override public void onChatSendError(String channel, String message) { print("onChatSendError " + channel + " " + message); }
            @Override public void onChatSendSuccess(String channel, Long timetoken) { print("onChatSendSuccess " + channel + " " + timetoken); }
            @Override public void onChatError(String error) { print("onChatError " + error); }
            @Override public void onRtcStats(RTCStats stats) { print("onRtcStats " + stats); }
        };
        // getIntExtra returns 5080 when the intent has no "port" extra; the stream name, the
        // 320x240 frame size and the 15 fps rate are fixed here.
        Red5WebrtcClientBuilder builder = IRed5WebrtcClient.builder()
                .setActivity(this)
                .setServerIp(ip != null ? ip : "127.0.0.1")
                .setPort(getIntent().getIntExtra("port", 5080))
                .setStreamName("example")
                .setVideoRenderer(new Red5Renderer(this))
                .setVideoWidth(320).setVideoHeight(240).setVideoFps(15)
                .setEventListener(events);
        // Only a non-null key is passed on, so a missing extra leaves the builder's key untouched.
        if (key != null) builder.setLicenseKey(key);
        client = builder.build();
        // Preview is requested before publish; neither call returns a result, so success or
        // failure is seen only through the listener events printed above.
        client.startPreview();
        client.publish();
    }

    /**
     * Writes to standard output rather than the Android log, so the events are also visible when
     * the activity runs on a plain JVM.
     */
    private static void print(String event) {
        System.out.println("event: " + event);
    }

    @Override
    protected void onDestroy() {
        // Released before super.onDestroy so the client is freed while the activity it was built
        // with is still alive; the null check covers onCreate ending before build.
        if (client != null) client.release();
        super.onDestroy();
    }
}
