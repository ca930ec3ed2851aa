/*
 * Turns a JSON array of ICE server entries into PeerConnection.IceServer objects held in
 * SignalingParameters. getParameters returns null until init has run. pcConstraints builds new
 * MediaConstraints on each call, with DTLS-SRTP key agreement as an optional pair.
 */
package com.dalroren.sdk.ui;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;

/**
 * Signaling parameters for a call, taken from the ICE servers JSON that the server's config gave.
 */
public class RTCClient {
    private static final String TAG = "RTCClient";

    public static class SignalingParameters {
        public final List<PeerConnection.IceServer> iceServers;

        SignalingParameters(List<PeerConnection.IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private final String iceServersJson;
    private SignalingParameters parameters;

    public RTCClient(String iceServersJson) {
        this.iceServersJson = iceServersJson;
    }

    /**
     * Each entry gives its "urls" (a string or an array) or "url", and "username" and
     * "credential"; entries that cannot be read are skipped.
     */
    public void init() {
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        // Any exception ends the whole loop. Servers added before the failing entry are kept; that
        // entry and the ones after it are not read. Invalid JSON gives an empty list.
        try {
            JSONArray servers = new JSONArray(iceServersJson);
            for (int i = 0; i < servers.length(); i++) {
                JSONObject server = servers.getJSONObject(i);
                // optString gives "" for a missing username or credential, so such servers get
                // empty strings.
                String username = server.optString("username");
                String credential = server.optString("credential");
                JSONArray urls = server.optJSONArray("urls");
                if (urls == null) {
                    // Example: {"urls":"stun:a"} has a non-array "urls", so it yields one URL,
                    // "stun:a". {"url":"stun:b"} yields "stun:b". An entry with neither key yields
                    // one "" URL.
                    urls = new JSONArray().put(server.has("urls") ? server.optString("urls") : server.optString("url"));
                }
                for (int j = 0; j < urls.length(); j++) {
                    // One IceServer is made per URL, each sharing its entry's username and
                    // credential.
                    iceServers.add(new PeerConnection.IceServer(urls.getString(j), username, credential));
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "ICE servers: " + ex.getMessage());
        }
        // This is set even after a failure, so after init getParameters returns a list, possibly
        // empty, never null.
        parameters = new SignalingParameters(iceServers);
    }

    public MediaConstraints pcConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        constraints.optional.add(new MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"));
        return constraints;
    }

    public SignalingParameters getParameters() {
        return parameters;
    }
}
