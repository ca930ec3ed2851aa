/*
 * Keeps one real-time WebSocket session to the chosen environment's endpoint, authenticates on
 * open, and routes incoming JSON by its type field. connect builds a fresh connection with this
 * object as observer, and onOpen then sends the auth request and arms reconnection. Typing and
 * update notices are posted to the Handler's thread, while offer, answer, candidate and hangup
 * messages pass their data object straight to Bit6. On close, reconnect retries with a doubling
 * delay until disconnect clears the flag or the delay reaches its cap.
 */
package com.dalroren.sdk;

import android.os.Handler;
import android.util.Log;

import com.dalroren.sdk.websocket.WebSocketConnection;
import com.dalroren.sdk.websocket.WebSocketException;

import java.net.URI;
import java.net.URISyntaxException;

import org.json.JSONException;
import org.json.JSONObject;

final class WebSocket implements com.dalroren.sdk.websocket.WebSocket.WebSocketConnectionObserver {
  private static final String TAG = WebSocket.class.getSimpleName();

  public static final String MESSAGE_UPDATE = "update";
  public static final String MESSAGE_PUSH = "push";
  public static final String MESSAGE_TYPING = "typing";
  public static final String MESSAGE_OFFER = "offer";
  public static final String MESSAGE_ANSWER = "answer";
  public static final String MESSAGE_CANDIDATE = "candidate";
  public static final String MESSAGE_HANGUP = "hangup";

  private WebSocketConnection mConnection;

  private String wsEndpoint;
  private static final String [] wsEndpoints = {
    "wss://rt.production.example/stream/websocket", // production
    "wss://rt.development.example/stream/websocket", // development
    "wss://rt.staging.example/stream/websocket" // stage
  };

  private String mApiKey;
  private String mToken;
  private String mUserId;
  /**
   * Created with no Looper argument, so posted runnables run on the thread that constructed this
   * object, which must have a Looper.
   */
  private Handler mHandler = new Handler();
  private boolean shouldReConnect;
  

  public WebSocket(String apikey, int env) {
    mApiKey = apikey;
    // env indexes wsEndpoints as 0 production, 1 development and 2 staging; any other value throws
    // ArrayIndexOutOfBoundsException.
    wsEndpoint = wsEndpoints[env];
  }

  public void connect(String token, String userId) {
    mConnection = new WebSocketConnection();

    mToken = token;
    mUserId = userId;
    try {
      URI uri = new URI(wsEndpoint);
      mConnection.connect(uri, this);
    } catch (URISyntaxException e) {
      Log.e("connect", e.getMessage());
    } catch (WebSocketException e) {
      Log.e("connect", e.getMessage());
    }
  }

  public void disconnect() {
    Log.e(TAG, "disconnect()");
    if(mConnection!= null){
      mConnection.disconnect();
    }
    // Clearing the flag makes reconnect() and any retry already pending return without
    // reconnecting.
    shouldReConnect = false;
  }
  
  public void sendMessage(JSONObject message) {
    // Messages sent while not connected are dropped without error.
    if (isConnected()) {
      mConnection.sendTextMessage(message.toString());
    }
  }
  
  private JSONObject createAuthJson(String token, String userId) {
    JSONObject authRes = new JSONObject();
    try {
      authRes.put("type", "auth_req");
      authRes.put("apikey", mApiKey);
      authRes.put("token", token);
      authRes.put("userid", userId);
    } catch (JSONException e) {
      Log.e("Websocket", String.valueOf(e.getMessage()));
    }
    return authRes;
  }

  @Override
  public void onOpen() {
    shouldReConnect = true;
    // A successful open resets the backoff, so the next drop starts again at one second.
    sockMinReconnectDelay = 1000;
    mConnection.sendTextMessage(createAuthJson(mToken, mUserId).toString());
    Log.d(TAG, "Opened");
  }

  @Override
  public void onClose(WebSocketCloseNotification code, String reason) {
    Log.d(TAG, "Closed " + reason);
    reconnect();
  }

  @Override
  public void onTextMessage(String payload) {
    Log.v(TAG, "Got RT: " + payload);
    final Bit6 bit6 = Bit6.getInstance();
    try {
      final JSONObject jsonObject = new JSONObject(payload);
      if (MESSAGE_TYPING.equals(jsonObject.optString("type"))) {
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            bit6.getNotificationManager().notifyTypingReceived(jsonObject);
          }
        });
      } else if (MESSAGE_UPDATE.equals(jsonObject.optString("type"))) {
        // Message state is updated on this callback's thread before listeners are notified through
        // the Handler.
        bit6.updateMessages(jsonObject);
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            bit6.getNotificationManager().notifyUpdateReceived(jsonObject);
          }
        });
      } else if (MESSAGE_OFFER.equals(jsonObject.optString("type"))||
              MESSAGE_ANSWER.equals(jsonObject.optString("type"))||
              MESSAGE_CANDIDATE.equals(jsonObject.optString("type"))||
              MESSAGE_HANGUP.equals(jsonObject.optString("type"))) {
        // RTC messages bypass the Handler and are processed on the callback thread.
        bit6.onRTCMessage(jsonObject.optJSONObject("data"));   
      }

    } catch (Exception e) {
      Log.e("Websocket", String.valueOf(e.getMessage()));
    }
  }

  public boolean isConnected() {
    if (mConnection != null && mConnection.isConnected()) {
      return true;
    }
    return false;
  }

  @Override
  public void onRawTextMessage(byte[] payload) {
  }

  @Override
  public void onBinaryMessage(byte[] payload) {
  }
  
  long sockMinReconnectDelay = 1000L;
  long sockMaxReconnectDelay = 32000L;


  private void reconnect() {
    if (!shouldReConnect)
      return;
    // Delays run 1000, 2000, 4000, 8000 and 16000 ms; once doubled to 32000, no further attempt is
    // scheduled until onOpen resets it.
    if (sockMinReconnectDelay >= sockMaxReconnectDelay)
      return;

    mHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        // A disconnect made while this was pending cancels it.
        if (!shouldReConnect)
          return;
        mConnection.reconnect();
        // Doubling after the attempt means each scheduled reconnect waited the delay that was
        // current when it was posted.
        sockMinReconnectDelay *= 2;
      }
    }, sockMinReconnectDelay);
  }
}
