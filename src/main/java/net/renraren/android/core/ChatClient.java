/*
 * Wraps a PubNub client that publishes and receives chat messages and reports events through a
 * PubnubClientListener. The constructor builds the client over TLS, sets an optional access token
 * and installs a status listener. That listener keeps the connected flag in step and forwards
 * connect and disconnect events. Both publish methods need a built client and connected set true,
 * while subscribe and unsubscribe need only the client. Send results and incoming messages reach
 * the listener through callbacks.
 */
package net.renraren.android.core;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pubnub.api.UserId;
import com.pubnub.api.enums.PNStatusCategory;
import com.pubnub.api.java.PubNub;
import com.pubnub.api.java.v2.PNConfiguration;
import com.pubnub.api.java.v2.subscriptions.Subscription;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.renraren.android.api.PubnubClientListener;

public class ChatClient {
    public PubNub pubnub;
    public PubnubClientListener listener;
    /**
     * Changed only by the status listener, so disconnect() or destroy() do not reset it directly.
     */
    public boolean connected =  false;
    public String chatToken;
    public String userId;
    /**
     * Keyed by channel name. Subscribing to the same channel twice replaces the stored entry, so
     * unsubscribe then stops only the latest Subscription.
     */
    public final Map<String, Subscription> subscriptions = new HashMap<>();

    /**
     * Throws when the SDK class is absent. Any other setup exception is caught and logged, which
     * leaves pubnub null so every later method logs and returns early.
     */
    public ChatClient(String userId, String publish_key, String subscribe_key, String chatToken, Activity activity, PubnubClientListener listener) {
        if (isLibraryAvailable()) {
            try {
                this.listener = listener;
                this.chatToken = chatToken;
                this.userId = userId;
                
                // Get Android ID as unique device identifier
                String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                
                // Use userId or fallback to android_id
                if (this.userId == null || this.userId.isEmpty()) {
                    this.userId = androidId;
                }
                
                PNConfiguration pnConfiguration = PNConfiguration.builder(new UserId(this.userId), subscribe_key)
                        .publishKey(publish_key)
                        .secure(true)
                        .build();
                pubnub = PubNub.create(pnConfiguration);

                // An access token is applied only when one is supplied; otherwise the client runs
                // without one.
                if (chatToken != null && !chatToken.isEmpty()) {
                    pubnub.setToken(chatToken);
                }

                // Add a connection callback
                pubnub.addListener((pn, status) -> {
                    // Only these two categories are handled, and any other status leaves connected
                    // unchanged.
                    if (status.getCategory() == PNStatusCategory.PNUnexpectedDisconnectCategory) {
                        Log.e("", "Connection lost");
                        connected = false;
                        listener.onDisconnected();
                    } else if (status.getCategory() == PNStatusCategory.PNConnectedCategory) {
                        connected =  true;
                        listener.onConnected();
                    }
                });
            } catch (Exception e) {
                Log.e("", "Could not init pubnub client.");
            }
        } else {
            Log.e("", "PubNub dependency not found. Please add to your build.gradle");
            throw new RuntimeException("PubNub dependency not found. Please add to your build.gradle");
        }
    }

    public void publishJson(String channel, JsonObject message, Object metaData) {
        if(pubnub == null) {
            Log.e("", "Cannot send json message because pubnub client not inited.");
            return;
        }
        if(!connected) {
            Log.e("", "Cannot send json message because pubnub client not connected.");
            return;
        }
        // The custom message type "json-message" tags the payload so receivers can tell it apart
        // from the "text-message" sent by publishText. On success the listener receives the server
        // timetoken.
        pubnub.channel(channel)
                .publish(message)
                .meta(metaData)
                .customMessageType("json-message")
                .async(result -> result
                        .onSuccess(res -> {
                            listener.onSendSuccess(channel, res.getTimetoken());
                        })
                        .onFailure(exception -> {
                            listener.onSendError(channel, exception.getMessage());
                        })
                );
    }

    public void publishText(String channel, String message, Object metaData) {
        if(pubnub == null) {
            Log.e("", "Cannot send text message because pubnub client not inited.");
            return;
        }
        if(!connected) {
            Log.e("", "Cannot send json message because pubnub client not connected.");
            return;
        }
        pubnub.channel(channel)
                .publish(message)
                .meta(metaData)
                .customMessageType("text-message")
                .async(result -> result
                        .onSuccess(res -> {
                            listener.onSendSuccess(channel, res.getTimetoken());
                        })
                        .onFailure(exception -> {
                            listener.onSendError(channel, exception.getMessage());
                        })
                );
    }

    public void subscribe(String channel) {
        if(pubnub == null) {
            Log.e("", "Cannot subscribe to channel because pubnub client not inited.");
            return;
        }
        try {
            // The message handler is attached before subscribe() is called, so it is in place when
            // delivery begins.
            Subscription subscription = pubnub.channel(channel).subscription();
            subscription.setOnMessage(pnMessageResult -> {
                JsonElement message = pnMessageResult.getMessage();
                // The channel reported comes from the message result, not from the method
                // argument.
                listener.onMessageReceived(pnMessageResult.getChannel(), message);
            });
            subscription.subscribe();
            // The subscription is stored only when subscribe() did not throw.
            subscriptions.put(channel, subscription);
        } catch (Exception e) {
            Log.e("", "Cannot subscribe to channel: " + e.getMessage());
        }
    }

    public void unsubscribe(String channel) {
        if(pubnub == null) {
            Log.e("", "Cannot unsubscribe to channel because pubnub client not inited.");
            return;
        }
        try {
            // Removing first means an unknown channel is a silent no-op.
            Subscription subscription = subscriptions.remove(channel);
            if (subscription != null) {
                subscription.unsubscribe();
            }
        } catch (Exception e) {
            Log.e("", "Cannot unsubscribe to channel: " + e.getMessage());
        }
    }

    /**
     * Returns null when the client was never built. The raw list comes from the SDK, not from the
     * subscriptions map.
     */
    public List getSubscribedChannels() {
        if(pubnub == null) {
            Log.e("", "pubnub client not inited.");
            return null;
        }
        return pubnub.getSubscribedChannels();
    }

    public void disconnect() {
        if(pubnub == null) {
            Log.e("", "pubnub client not inited.");
            return;
        }
        try {
            pubnub.disconnect();
        } catch (Exception e) {
            Log.e("", "Cannot disconnect pubnub client: " + e.getMessage());
        }
    }

    public void destroy() {
        if(pubnub == null) {
            Log.e("", "pubnub client not inited.");
            return;
        }
        try {
            // The pubnub field stays set after destroy(), so the null guards in other methods
            // still pass.
            pubnub.destroy();
        } catch (Exception e) {
            Log.e("", "Cannot destroy pubnub client: " + e.getMessage());
        }
    }

    /**
     * Checks whether the PubNub dependency is available on the classpath.
     */
    public boolean isLibraryAvailable() {
        boolean ret = true;
        try {
            // forName also initializes the class. Only ClassNotFoundException leads to a false
            // result.
            Class.forName("com.pubnub.api.java.PubNub");
        } catch (ClassNotFoundException e) {
            ret = false;
        }
        return ret;
    }

    public void setChatToken(String token) {
        if(pubnub == null) {
            Log.e("", "pubnub client not inited.");
            return;
        }
        // When the client is null the method returns early, so the stored token is left unchanged.
        chatToken = token;
        pubnub.setToken(chatToken);
    }
}
