package com.dalroren.sdk;

import java.net.URI;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Another user's device on the Verto socket: logs in with the credentials of its login reply,
 * answers each request with a result and keeps what it received.
 */
final class VertoPeer extends WebSocketClient {
    private final JSONObject server;
    private final String sessionId = UUID.randomUUID().toString();
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();
    private int nextId;

    private VertoPeer(JSONObject server) throws JSONException {
        super(URI.create(server.getString("url")));
        this.server = server;
    }

    /** Connects with the Verto server of this login reply and logs in. */
    static VertoPeer login(JSONObject loginReply) throws Exception {
        VertoPeer peer = new VertoPeer(loginReply.getJSONObject("config").getJSONObject("rtc").getJSONArray("vertoServers").getJSONObject(0));
        peer.connectBlocking();
        int id = peer.send("login", new JSONObject());
        BackendTestCase.await("peer login", () -> peer.find(null, id) != null);
        return peer;
    }

    /** Sends a JSON-RPC request with the Verto credentials; returns its id. */
    synchronized int send(String method, JSONObject params) throws JSONException {
        params.put("login", server.getString("username")).put("passwd", server.getString("credential")).put("sessid", sessionId);
        send(new JSONObject().put("jsonrpc", "2.0").put("id", ++nextId).put("method", method).put("params", params).toString());
        return nextId;
    }

    /** Runs the main looper until a request with this method arrives, and takes it. */
    JSONObject take(String method) {
        BackendTestCase.await(method, () -> find(method, 0) != null);
        JSONObject o = find(method, 0);
        received.remove(o);
        return o.optJSONObject("params");
    }

    /** Sends verto.info with this body to the address. */
    void info(String to, JSONObject body) throws JSONException {
        send("verto.info", new JSONObject().put("msg", new JSONObject().put("to", to).put("body", body.toString())));
    }

    private JSONObject find(String method, int resultOf) {
        for (JSONObject o : received) {
            if (method != null ? method.equals(o.optString("method")) : o.optInt("id") == resultOf && o.has("result")) {
                return o;
            }
        }
        return null;
    }

    @Override
    public void onMessage(String message) {
        try {
            JSONObject o = new JSONObject(message);
            received.add(o);
            if (o.has("method")) {
                send(new JSONObject().put("jsonrpc", "2.0").put("id", o.opt("id")).put("result", new JSONObject()).toString());
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    @Override
    public void onError(Exception ex) {
    }
}
