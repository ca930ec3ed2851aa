/*
 * A JSON-RPC client that logs in as soon as its socket connects and routes calls arriving from the
 * server. connect stores the user id, token and a new session id, then opens the socket. Those
 * three values are added to the params the superclass prepares. While connected, canSendMessage
 * lets only the "login" call out until login succeeds. On success the notification client hears
 * the connection is up and the superclass's connected handling runs. The inner handler routes
 * invite, answer and bye calls to a matching dialog, turns info calls into typing, update,
 * presence or custom notifications, and answers each call whose params are a JSON object with a
 * result holding the method name.
 */
package com.dalroren.sdk;

import android.util.Log;

import com.dalroren.sdk.util.Utils;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class VertoRpc extends JsonRpc {
    private static final String TAG = VertoRpc.class.getSimpleName();

    private Bit6 bit6;
    private String mUserId;
    private String mToken;
    /**
     * A fresh value is made on every connect, so a reconnect logs in under a new session id.
     */
    private String mSessionId;

    /**
     * Gates canSendMessage. It is set by the login result and cleared by a login error or a
     * disconnect.
     */
    private boolean isLoggedIn;

    public VertoRpc(Bit6 bit6) {
        this.bit6 = bit6;

        setRpcHandler(new VertoRpcHandler(bit6));
    }

    public void connect(String userId, String token, String wsEndpoint) {
        mToken = token;
        mUserId = userId;
        mSessionId = UUID.randomUUID().toString();

        super.connect(wsEndpoint);
    }

    @Override
    protected JSONObject prepareParams(JSONObject params) {
        // The superclass prepares the params first, and the three credential fields are added on
        // top. Whatever is sent therefore carries the user id, token and session id from the
        // latest connect.
        params = super.prepareParams(params);

        Utils.jsonPut(params, "login", mUserId);
        Utils.jsonPut(params, "passwd", mToken);
        Utils.jsonPut(params, "sessid", mSessionId);

        return params;
    }

    @Override
    protected boolean canSendMessage(JSONObject message) {
        // There are three cases. Not connected returns false. Connected with method "login"
        // returns true. Connected with any other method returns true only after the login result
        // has arrived.
        if (isConnected()) {
            if ("login".equals(message.optString("method"))) {
                return true;
            }
            else {
                if (isLoggedIn) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    protected void onConnected() {
        // Login is sent with null params, since prepareParams supplies the credentials. The
        // superclass's own connected handling is held back until the login result.
        rpcCall("login", null, new RpcResponse() {
            @Override
            public void onResult(Object result) {
                isLoggedIn = true;
                NotificationClient c = bit6.getNotificationClient();
                if (c != null) {
                    c.notifyConnectionStateChanged(true);
                }
                Log.d(TAG, "login.onResult: " + result.toString());
                // Qualified super is needed because this runs inside the anonymous callback.
                // Without it, the call would not reach the superclass method of the enclosing
                // object.
                VertoRpc.super.onConnected();
            }

            @Override
            public void onError(int code, String msg) {
                // The socket stays open here. canSendMessage keeps refusing everything except
                // "login" until a later login succeeds.
                isLoggedIn = false;
                Log.e(TAG, "login.onError: " + msg);
            }
        });
    }

    @Override
    protected void onDisconnected() {
        NotificationClient c = bit6.getNotificationClient();
        if (c != null) {
            c.notifyConnectionStateChanged(false);
        }

        isLoggedIn = false;
    }

    final class VertoRpcHandler implements RpcHandler {

        private Bit6 bit6;

        VertoRpcHandler(Bit6 bit6) {
            this.bit6 = bit6;
        }

        @Override
        public void handleRpcNotify(String method, Object params) {
            Log.v(TAG, "handleRpcNotify method=" + method + " params=" + params);
        }

        @Override
        public void handleRpcCall(String method, Object origParams, RpcResponse done) {
            // Any other params type gets an error reply, and no dialog or notification is touched.
            if (!(origParams instanceof JSONObject)) {
                done.onError(ERROR_CODE_INVALID_PARAMS, "Verto params class must be JSONObject");
                return;
            }
            JSONObject params = (JSONObject) origParams;

            RtcDialog targetDialog = null;

            Log.v(TAG, "handleRpcCall method=" + method + " params=" + params);
            if ("verto.invite".equals(method)) {
                // An invite is matched by caller name. Answer and bye are matched by callID.
                targetDialog = bit6.getCallClient().findDialogByOther(params.optString("caller_id_name"));

            } else if ("verto.answer".equals(method)) {
                targetDialog = bit6.getCallClient().findDialogByCallId(params.optString("callID"));

            } else if ("verto.bye".equals(method)) {
                targetDialog = bit6.getCallClient().findDialogByCallId(params.optString("callID"));
            } else if ("verto.info".equals(method)) {
                // An info call never sets targetDialog, so it always ends in the "not found" log
                // before being answered.
                JSONObject msg = params.optJSONObject("msg");
                if (msg != null) {
                    try {
                        // The body is a string that holds JSON. A missing body gives "" from
                        // optString, which fails to parse; the exception is printed and the call
                        // is still answered.
                        JSONObject body = new JSONObject(msg.optString("body"));
                        if (body != null && body.has("type")) {
                            processRtMessage(bit6, body);
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // A missing dialog is only logged. The caller still receives a successful result
            // below.
            if (targetDialog != null) {
                targetDialog.handleRpcCall(method, params);
            } else {
                Log.d(TAG, "targetDialog not found. method=" + method + " callID=" + params.optString("callID") + " other=" + params.optString("caller_id_name"));
            }

            // The reply only echoes the method name. The outcome of the dialog or notification
            // handling is not reported back.
            JSONObject resp = new JSONObject();
            Utils.jsonPut(resp, "method", method);
            done.onResult(resp);
        }

        private void processRtMessage(Bit6 bit6, JSONObject body) {
            // After destroy there is no client to tell; the message is dropped.
            if (bit6.getNotificationClient() == null) return;
            // optString returns "" for a missing key. An empty type or sender therefore falls
            // through every branch without notifying.
            String type = body.optString("type");
            String from = body.optString("from");

            if ("typing".equals(type)) {
                bit6.getNotificationClient().notifyTypingReceived(from);

            } else if ("update".equals(type)) {
                JSONObject data = body.optJSONObject("data");
                if (data != null) {
                    // The embedded data object is handed to the sync response parser with false. A
                    // missing data object is ignored.
                    bit6.syncResponseHandler.parseResponseJson(data, false);
                }

            } else if ("presence".equals(type)) {
                // Presence does two things: it updates the sender's stored profile, then is also
                // reported as a custom notification with type "presence" and the whole body.
                String userId = body.optString("from");
                bit6.updateMemberProfile(userId, body.optJSONObject("data"));
                bit6.getNotificationClient().notifyCustomReceived(from, type, body);

            } else if (type != null && type.length() > 0) {

                // A single leading underscore is stripped, so "_foo" is reported as "foo";
                // the built-in "typing" is handled earlier and never reaches here.
                if (type.charAt(0) == '_') {
                    type = type.substring(1);
                }
                bit6.getNotificationClient().notifyCustomReceived(from, type, body);
            }
        }
    }
}
