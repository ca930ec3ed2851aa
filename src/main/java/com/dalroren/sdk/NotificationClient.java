/*
 * Lets app code subscribe to typing, custom-notification and connection-state events, and sends
 * typing and custom notifications to another address. Incoming events enter through the notify
 * methods. Each notify method passes the event to every registered listener, in the order the
 * listeners were added. Outgoing notifications are wrapped as a msg object whose body holds a type
 * and the sender, then sent through Bit6 as a verto.info RPC, and the reply is only logged.
 * Connection state is read live from the Bit6 WebSocket on each call.
 */
package com.dalroren.sdk;

import android.text.TextUtils;
import android.util.Log;

import com.dalroren.sdk.util.Utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class NotificationClient {
	public interface Listener {
		void onTypingReceived(String sender);
		void onNotificationReceived(String sender, String notificationName, JSONObject notification);
		void onConnectedChanged(boolean isConnected);
	}

    private static final String TAG = "NotificationClient";
    private Bit6 bit6;
    /**
     * Copy-on-write, so a listener may add or remove listeners from inside a callback: each notify
     * loop iterates a snapshot taken when it starts and never throws
     * ConcurrentModificationException. Adding the same listener twice makes it fire twice, and
     * removeListener drops one copy per call.
     */
    private List<Listener> listeners;

    NotificationClient(Bit6 bit6) {
        this.bit6 = bit6;
        listeners = new CopyOnWriteArrayList<>();
    }

    void clearListeners() {
        listeners.clear();
    }

    public void addListener(Listener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        this.listeners.remove(listener);
    }

    protected void notifyTypingReceived(String sender) {
        for( Listener listener : listeners) {
            listener.onTypingReceived(sender);
        }
    };

    protected void notifyCustomReceived(String sender, String notificationName, JSONObject notification) {
        for( Listener listener : listeners) {
            listener.onNotificationReceived(sender, notificationName, notification);
        }
    }

    protected void notifyConnectionStateChanged(boolean connected) {
        for( Listener listener : listeners) {
            listener.onConnectedChanged(connected);
        }
    }

    public boolean isConnected() {
        return bit6.isWebSocketConnected();
    }

    /**
     * Send typing notification
     * @param to - Another user that should receive notification
     */
    public void sendTypingNotification(Address to) {
        JSONObject body = new JSONObject();
        Utils.jsonPut(body, "type", "typing");
        Utils.jsonPut(body, "from", bit6.getSessionClient().getOwnIdentity().toString());

        JSONObject msg = new JSONObject();
        Utils.jsonPut(msg, "to", to);
        // body is stored as its JSON text, not as a nested object, so the receiver must parse that
        // string to read type and from.
        Utils.jsonPut(msg, "body", body.toString());

        JSONObject params = new JSONObject();
        Utils.jsonPut(params, "msg", msg);
        bit6.sendRpcMessage("verto.info", params, new JsonRpc.RpcResponse() {
            @Override
            public void onResult(Object result) {
                Log.v(TAG, "verto.info response result: " + result.toString());
            }

            @Override
            public void onError(int code, String errMsg) {
                Log.v(TAG, "verto.info response err: " + code + " msg=" + errMsg);
            }
        });
    }

    /**
     * Send custom notification
     * @param to - Another user that should receive notification
     * @param name - Notification name
     */
    public void sendNotification(Address to, String name) {
        // Nothing is sent, and no error is reported, when the address is null or blank or the name
        // is null or empty; sendTypingNotification has no such check.
        if (to == null || to.toString().trim().length()== 0 || TextUtils.isEmpty(name))
            return;

        JSONObject body = new JSONObject();
        // The name gets an underscore prefix, so name "ping" is sent as type "_ping", and even a
        // custom name "typing" becomes "_typing", distinct from the typing notification's type.
        Utils.jsonPut(body, "type", "_" + name);
        Utils.jsonPut(body, "from", bit6.getSessionClient().getOwnIdentity().toString());

        JSONObject msg = new JSONObject();
        Utils.jsonPut(msg, "to", to);
        Utils.jsonPut(msg, "body", body.toString());

        JSONObject params = new JSONObject();
        Utils.jsonPut(params, "msg", msg);
        bit6.sendRpcMessage("verto.info", params, new JsonRpc.RpcResponse() {
            @Override
            public void onResult(Object result) {
                Log.v(TAG, "verto.info response result: " + result.toString());
            }

            @Override
            public void onError(int code, String errMsg) {
                Log.v(TAG, "verto.info response err: " + code + " msg=" + errMsg);
            }
        });
    }

}
