/*
 * Handles auth-related server responses and then passes them on to the caller's ResultHandler. It
 * saves the user id, token and login name into Prefs and copies the rtc and gcm config there too.
 * Depending on the request path, it then connects the Verto RPC channel or starts sync, web socket
 * and push setup. All Prefs writes happen before super.onResponse, so the callback already sees
 * the stored values.
 */
package com.dalroren.sdk;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

class AuthResponseHandler extends ResponseHandler {
    private static final String TAG = "AuthResponseHandler";

    private Bit6 bit6;
    private Prefs prefs;

    AuthResponseHandler(Bit6 bit6, Prefs prefs, ResultHandler cb) {
        super(cb);
        this.bit6 = bit6;
        this.prefs = prefs;
    }

    @Override
    public void onResponse(boolean success, Request req) {
        if (success) {
            // A token refresh only stores credentials; it does not re-read config or restart any
            // connection.
            if ("/auth/1/refresh_token".equals(req.path)) {
                parseUserIdTokenIdentity(req);

            } else if ("/app/1/config".equals(req.path)) {
                // The config response is itself the config object, while other responses carry it
                // under "config". The Verto connection then reads the credentials just saved.
                parseConfig(req.respObj);
                bit6.connectVertoRpc();

            } else {
                parseUserIdTokenIdentity(req);
                parseConfig(req.respObj.optJSONObject("config"));

                // Sync, web socket and push start only if the session client reports being
                // authenticated after the save.
                if (bit6.getSessionClient().isAuthenticated()) {
                    bit6.sync();
                    bit6.connectWebSocket();
                    bit6.initPushSupport();
                }
            }
        }
        super.onResponse(success, req);
    }

    private void parseUserIdTokenIdentity(Request req) {
        JSONObject json = req.respObj;
        if (json == null) {
            return;
        }

        // optString returns an empty string for a missing key, so absent values are saved as ""
        // rather than skipped.
        String userid = json.optString("userid");
        String token  = json.optString("token");

        prefs.saveUseridAndToken(userid, token);
        prefs.setLastTokenTimestamp(System.currentTimeMillis());

        String identity = json.optString("identity");
        // The stored default login name is overwritten only when the response carries a non-empty
        // identity.
        if (!TextUtils.isEmpty(identity)) {
            prefs.saveDefaultLoginName(identity);
        }
    }

    private void parseConfig(JSONObject config) {
        if (config == null) {
            return;
        }
        try {
            JSONObject rtc = config.optJSONObject("rtc");
            if (rtc != null) {
                JSONArray vertoServers = rtc.optJSONArray("vertoServers");
                if (vertoServers != null && vertoServers.length() > 0) {
                    // Only the first Verto server entry is used. If that entry is not an object,
                    // the cast throws and the catch below logs it, which skips the iceServers,
                    // timestamp and gcm steps.
                    JSONObject verto = (JSONObject) vertoServers.get(0);
                    String vertoLogin  = verto.optString("username");
                    String vertoSecret = verto.optString("credential");
                    String vertoUrl    = verto.optString("url");

                    prefs.saveVertoLogin(vertoLogin);
                    prefs.saveVertoSecret(vertoSecret);
                    prefs.saveVertoUrl(vertoUrl);
                }

                JSONArray iceServers = rtc.optJSONArray("iceServers");
                if (iceServers != null) {
                    prefs.saveIceServers(iceServers.toString());
                }

                // The config timestamp is set only when "rtc" is present.
                prefs.setLastConfigTimestamp(System.currentTimeMillis());
            }

            JSONObject gcm = config.optJSONObject("gcm");
            if (gcm != null) {
                String senderId = gcm.optString("senderId");
                prefs.saveGcmSenderId(senderId);
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "Error parsing config. " + ex);
        }
    }

}
