/*
 * Receives callbacks from a PubNub-backed chat client: incoming channel messages as JSON, raw
 * PNStatus changes, connect and disconnect transitions, and the success or failure of each send.
 */
package net.renraren.android.api;

import com.google.gson.JsonElement;
import com.pubnub.api.models.consumer.PNStatus;

public interface PubnubClientListener {
  void onMessageReceived(String channel, JsonElement message);

  void onStatusChanged(PNStatus status);

  void onConnected();

  void onDisconnected();

  void onSendError(String channel, String message);

  void onSendSuccess(String channel, Long timetoken);
}
