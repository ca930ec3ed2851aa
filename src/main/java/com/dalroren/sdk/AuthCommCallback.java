/*
 * Turns the outcome of an authentication request into a ResultCallback result. If the session
 * client reports authentication, it first starts sync, the web socket and push support, whatever
 * the response says.
 */
package com.dalroren.sdk;

import android.text.TextUtils;

import org.json.JSONObject;

class AuthCommCallback implements CommCallback {

    private static final String RESPONSE_STATUS = "status";
    private static final String RESPONSE_MESSAGE = "message";

    private Bit6 bit6;
    private ResultCallback cb;

    AuthCommCallback(Bit6 bit6, ResultCallback cb) {
        this.bit6 = bit6;
        this.cb = cb;
    }

    @Override
    public void onCommResponse(String req, JSONObject json) {
        if (bit6.getSessionClient().isAuthenticated()) {
            bit6.sync();
            bit6.connectWebSocket();
            bit6.initPushSupport();
        }

        String message = getMessageFromResponse(json);
        // A 4xx response with an empty message still reports success with the JSON text, since
        // only a non-empty message counts as failure.
        if (!TextUtils.isEmpty(message)) {
            cb.onResult(false, message);
        } else {
            cb.onResult(true, json != null? json.toString() : null);
        }
    }

    @Override
    public void onCommFailure(String req, String errorMsg) {
        cb.onResult(false, errorMsg);
    }

    // Returns the response message only for 4xx statuses
    static String getMessageFromResponse(JSONObject resp) {
        // A null response gives a null status, so the method returns null.
        String status = (resp != null)? resp.optString(RESPONSE_STATUS) : null;
        return ( (status != null) && status.startsWith("4") ) ?
                resp.optString(RESPONSE_MESSAGE) : null;
    }
}
