/*
 * Speaks JSON-RPC 2.0 in both directions over one WebSocket connection. Each outgoing call gets a
 * new id, and its RpcResponse waits in callbacks until onTextMessage sees a result or error with
 * that id. Incoming calls go to the RpcHandler with a LocalRpcResponse that answers under the
 * caller's id, and messages without an id are notifications. When an opened connection closes, it
 * reconnects with a doubling delay. A close after disconnect, or any attempt past the first, drops
 * buffered messages and fails every waiting callback.
 */
package com.dalroren.sdk;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.util.Log;

import com.dalroren.sdk.util.Utils;
import com.dalroren.sdk.websocket.WebSocket;
import com.dalroren.sdk.websocket.WebSocketConnection;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class JsonRpc implements WebSocket.WebSocketConnectionObserver {

    private static final String TAG = JsonRpc.class.getSimpleName();

    public static final int ERROR_CODE_PARSE_ERROR      = -32700;
    public static final int ERROR_CODE_INVALID_REQUEST  = -32600;
    public static final int ERROR_CODE_METHOD_NOT_FOUND = -32601;
    public static final int ERROR_CODE_INVALID_PARAMS   = -32602;
    public static final int ERROR_CODE_INTERNAL_ERROR   = -32603;

    public interface RpcHandler {
        void handleRpcCall(String method, Object params, RpcResponse done);
        void handleRpcNotify(String method, Object params);
    }

    public interface RpcResponse {
        void onResult(Object data);
        void onError(int code, String msg);
    }

    /**
     * Answer handle given to the RpcHandler for one incoming call; it sends the result or error
     * message under that call's id.
     */
    final class LocalRpcResponse implements RpcResponse {
        private JsonRpc rpc;
        private String method;
        private int id;
        LocalRpcResponse(JsonRpc rpc, String method, int id) {
            this.rpc = rpc;
            this.method = method;
            this.id = id;
        }
        @Override
        public void onResult(Object data) {
            rpc.rpcResultResponse(id, data);
        }
        @Override
        public void onError(int code, String msg) {
            rpc.rpcErrorResponse(id, code, msg);
        }
    }

    private WebSocketConnection mConnection;
    /**
     * Created on the constructing thread, so reconnect attempts run on that thread's Looper.
     */
    private Handler mHandler = new Handler();
    private RpcHandler rpcHandler;
    /**
     * Static, so ids keep rising across every instance. The first call gets 1, and 0 marks a
     * notification because createMessage leaves out an id that is not positive.
     */
    private static int currentId;
    private boolean shouldReconnect;

    public JsonRpc() {
    }

    public void setRpcHandler(RpcHandler handler) {
        rpcHandler = handler;
    }

    /**
     * Waiting outgoing calls by id. An entry is removed when its reply arrives or when
     * clearRpcCallbacks fails it.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Integer, RpcResponse> callbacks =
            Collections.synchronizedMap(new HashMap<Integer, RpcResponse>());

    /**
     * Sent in order by sendBufferedMessages when onConnected runs. Cleared when the connection is
     * given up or when a reconnect goes past its first attempt.
     */
    private ArrayList<JSONObject> bufferedMessages = new ArrayList<JSONObject>();

    /**
     * The callback is registered before sending, so a fast reply finds it. When not connected,
     * nothing is sent and the callback waits for clearRpcCallbacks.
     */
    public void rpcCall(String method, JSONObject params, RpcResponse done) {
        int id = ++currentId;
        JSONObject o = createMessage(method, id);
        Utils.jsonPut(o, "params", prepareParams(params));
        callbacks.put(id, done);
        sendMessage(o);
    }

    public void rpcNotify(String method, JSONObject params) {
        JSONObject o = createMessage(method, 0);
        Utils.jsonPut(o, "params", prepareParams(params));
        sendMessage(o);
    }

    void rpcResultResponse(int id, Object data) {
        JSONObject o = createMessage(null, id);
        Utils.jsonPut(o, "result", data);
        sendMessage(o);
    }

    void rpcErrorResponse(int id, int code, String msg) {
        JSONObject err = new JSONObject();
        Utils.jsonPut(err, "code", code);
        Utils.jsonPut(err, "message", msg);

        JSONObject o = createMessage(null, id);
        Utils.jsonPut(o, "error", err);
        sendMessage(o);
    }

    /**
     * Builds a new connection object on every call. A bad URI or a failing connect is logged and
     * returns false; true means no exception was thrown.
     */
    public boolean connect(String url) {
        mConnection = new WebSocketConnection();
        try {
            URI uri = new URI(url);
            mConnection.connect(uri, this);
            return true;
        } catch (Exception ex) {
            Log.e(TAG, "" + ex.getMessage());

            return false;
        }
    }

    public void disconnect() {
        Log.d(TAG, "disconnect()");
        if (mConnection != null) {
            mConnection.disconnect();
        }
        shouldReconnect = false;
    }

    private JSONObject createMessage(String method, int id) {
        JSONObject o = new JSONObject();
        Utils.jsonPut(o, "jsonrpc", "2.0");
        if (method != null) {
            Utils.jsonPut(o, "method", method);
        }
        if (id > 0) {
            Utils.jsonPut(o, "id", id);
        }
        return o;
    }

    /**
     * A message refused by canSendMessage is dropped, not buffered.
     */
    private void sendMessage(JSONObject o) {
        if (canSendMessage(o)) {
            mConnection.sendTextMessage(o.toString());
        }
    }

    /**
     * Override point for subclasses; by default a message may go out only while connected.
     */
    protected boolean canSendMessage(JSONObject o) {
        return isConnected();
    }

    protected JSONObject prepareParams(JSONObject params) {
        params = params != null ? params : new JSONObject();
        return params;
    }

    /**
     * Opening arms automatic reconnect and resets the backoff to its minimum before any subclass
     * code runs.
     */
    @Override
    public final void onOpen() {
        shouldReconnect = true;
        reconnectDelay = RECONNECT_DELAY_MIN;
        onConnected();
    }

    /**
     * If reconnect is armed, pending calls and buffered messages survive this close for now.
     * Otherwise they are dropped and every waiting caller gets an internal error.
     */
    @Override
    public final void onClose(WebSocketCloseNotification code, String reason) {
        Log.e(TAG, "Closed " + reason);

        if (shouldReconnect) {
            reconnect();
        }
        else {
            bufferedMessages.clear();
            clearRpcCallbacks();
        }

        onDisconnected();
    }

    protected void onConnected() {
        sendBufferedMessages();
    }
    protected void onDisconnected() {
    }

    // ------------------------------------------------

    private void sendBufferedMessages() {
        if (bufferedMessages.size() > 0) {
            // The list is swapped out before sending, so a message added during the loop waits for
            // the next flush instead of changing the list being iterated.
            ArrayList<JSONObject> arr = bufferedMessages;
            bufferedMessages = new ArrayList<JSONObject>();

            for (JSONObject m : arr) {
                sendMessage(m);
            }
        }
    }

    /**
     * Drops every waiting call and fails it with an internal error, so no caller waits forever.
     */
    private void clearRpcCallbacks() {
        // The waiting calls are taken out first, so a call made from onError, or from another
        // thread meanwhile, stays for the next clearing.
        Iterator<Map.Entry<Integer, RpcResponse>> it;
        synchronized (callbacks) {
            it = new HashMap<Integer, RpcResponse>(callbacks).entrySet().iterator();
            callbacks.clear();
        }

        while (it.hasNext()) {
            Map.Entry<Integer, RpcResponse> entry = it.next();
            RpcResponse rpcResp = entry.getValue();
            if (rpcResp != null) {
                rpcResp.onError(ERROR_CODE_INTERNAL_ERROR, "Connection closed");
            }
        }
    }

    // ------------------------------------------------


    @Override
    public void onTextMessage(String payload) {
        Log.e(TAG, "Got JsonRpc payload: " + payload);

        try {
            JSONObject o = new JSONObject(payload);

            // A missing id reads as 0, so such a message is never treated as a response. An
            // explicit JSON null result comes back from opt as JSONObject.NULL rather than null,
            // so it still counts as a result.
            String method = o.optString("method", null);
            int id = o.optInt("id");
            Object result = o.opt("result");
            JSONObject error = o.optJSONObject("error");

            // A reply whose id has no waiting callback is ignored, for example one that
            // clearRpcCallbacks has already failed.
            if ((id > 0) && ((result != null) || (error != null))) {
                // This is a response
                RpcResponse rpcResp = callbacks.get(id);
                if (rpcResp != null) {
                    callbacks.remove(id);

                    if (result != null) {
                        rpcResp.onResult(result);
                    }
                    else {
                        rpcResp.onError(error.optInt("code"), error.optString("message"));
                    }
                }
            }
            else if (method != null) {
                if (rpcHandler != null) {
                    Object params = o.opt("params");
                    // Only an object or an array is accepted as params. A call with an id gets an
                    // INVALID_PARAMS reply otherwise: "params": 5 gives "Incorrect params type
                    // java.lang.Integer". A bad notification is dropped without a reply.
                    if ((params != null && params instanceof JSONObject) || (params instanceof JSONArray)) {
                        if (id > 0) {
                            RpcResponse done = new LocalRpcResponse(this, method, id);
                            rpcHandler.handleRpcCall(method, params, done);
                        }
                        else {
                            rpcHandler.handleRpcNotify(method, params);
                        }
                    }
                    else {
                        if (id > 0) {
                            String msg = "Missing params";
                            if (params != null) {
                                msg = "Incorrect params type "+params.getClass().getName();
                            }

                            rpcErrorResponse(id, ERROR_CODE_INVALID_PARAMS, msg);
                        }
                    }
                }
                else {
                    if (id > 0) {
                        rpcErrorResponse(id, ERROR_CODE_INTERNAL_ERROR, "RpcHandler not set");
                    }
                }
            }
            else {
                if (id > 0) {
                    // This doesn't look like a valid JSON/RPC message. Return error back
                    rpcErrorResponse(id, ERROR_CODE_INVALID_REQUEST, "Method not set");
                }
            }
        }
        catch (Exception ex) {
            // A payload that is not a JSON object is only logged, and no error reply is sent
            // because no id can be read.
            Log.e(TAG, "onTextMessage() "+ex.getMessage());
        }
    }

    @Override
    public void onRawTextMessage(byte[] payload) {

    }

    @Override
    public void onBinaryMessage(byte[] payload) {

    }

    // ------------------------------------------------


    private static final long RECONNECT_DELAY_MIN = 1 * 1000;
    private static final long RECONNECT_DELAY_MAX = 8 * 1000;
    private long reconnectDelay;

    /**
     * Each scheduled attempt waits the current delay, which then doubles up to the maximum. If
     * every attempt ends in another close, the waits are 1, 2, 4, 8 and 8 seconds. The first
     * attempt, at 1 second, keeps pending calls; from the second attempt on, the check below drops
     * them first.
     */
    private void reconnect() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A disconnect made while this was pending cancels it.
                if (!shouldReconnect) {
                    return;
                }

                // Clear local cache if reconnect takes more than RECONNECT_DELAY_MIN
                if (reconnectDelay > RECONNECT_DELAY_MIN) {
                    bufferedMessages.clear();
                    clearRpcCallbacks();
                }

                // Update reconnect time
                if (reconnectDelay < RECONNECT_DELAY_MAX) {
                    reconnectDelay*= 2;
                }

                // Start reconnect
                mConnection.reconnect();
            }
        }, reconnectDelay);
    }

    public boolean isConnected() {
        if (mConnection != null && mConnection.isConnected()) {
            return true;
        }
        return false;
    }
}
