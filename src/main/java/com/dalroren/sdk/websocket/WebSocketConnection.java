/*
 * Adapts Java-WebSocket's WebSocketClient to WebSocketConnectionObserver. connect must run on a
 * thread with a Looper: it builds a Handler there and records the uri and observer, and reconnect
 * then makes and starts a new inner Client. The library calls Client on its own thread. Each event
 * is copied into a Runnable posted to the handler, which runs it only if that Client is still the
 * current one, so events from a replaced client are dropped. Errors are only logged; closes become
 * NORMAL, CANNOT_CONNECT or CONNECTION_LOST.
 */
package com.dalroren.sdk.websocket;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalroren.sdk.websocket.WebSocket.WebSocketConnectionObserver;
import com.dalroren.sdk.websocket.WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification;

import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

/**
 * WebSocket client handing on to Java-WebSocket. Every observer callback is delivered through a
 * Handler on the thread that called connect.
 */
public class WebSocketConnection {
    private static final String TAG = "WebSocketConnection";

    private Handler handler;
    private URI uri;
    private WebSocketConnectionObserver observer;
    private Client client;

    public void connect(URI uri, WebSocketConnectionObserver observer) throws WebSocketException {
        // new Handler() binds to this thread's Looper, so without one nothing could be delivered;
        // the check fails early.
        if (Looper.myLooper() == null) {
            throw new WebSocketException("connect needs a thread with a Looper");
        }
        this.handler = new Handler();
        this.uri = uri;
        this.observer = observer;
        reconnect();
    }

    /**
     * connect must have run first to set uri and handler. Each call replaces client, so events
     * still queued from the previous client are dropped in deliver.
     */
    public void reconnect() {
        client = new Client(uri);
        client.connect();
    }

    public void disconnect() {
        if (client != null) {
            client.close();
        }
    }

    public boolean isConnected() {
        return client != null && client.isOpen();
    }

    public void sendTextMessage(String payload) {
        // Text sent while the socket is not open is dropped without notice.
        if (isConnected()) {
            client.send(payload);
        }
    }

    private final class Client extends WebSocketClient {

        Client(URI uri) {
            super(uri);
            // As a daemon, the client's thread does not keep the JVM alive.
            setDaemon(true);
        }

        /**
         * Runs the callback on the observer's thread, unless a newer connection has replaced this one.
         */
        private void deliver(final Runnable callback) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The current client is compared when the Runnable runs, not when it is
                    // posted.
                    if (client == Client.this) {
                        callback.run();
                    }
                }
            });
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    observer.onOpen();
                }
            });
        }

        @Override
        public void onMessage(final String message) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    observer.onTextMessage(message);
                }
            });
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            // The remaining bytes are copied now, so the posted Runnable never reads the buffer
            // later.
            final byte[] payload = new byte[bytes.remaining()];
            bytes.get(payload);
            deliver(new Runnable() {
                @Override
                public void run() {
                    observer.onBinaryMessage(payload);
                }
            });
        }

        @Override
        public void onClose(int code, final String reason, boolean remote) {
            // NEVER_CONNECTED maps to CANNOT_CONNECT whatever remote is. Otherwise a remote close
            // maps to CONNECTION_LOST and a local one to NORMAL.
            final WebSocketCloseNotification notification = code == CloseFrame.NEVER_CONNECTED
                    ? WebSocketCloseNotification.CANNOT_CONNECT
                    : remote ? WebSocketCloseNotification.CONNECTION_LOST : WebSocketCloseNotification.NORMAL;
            deliver(new Runnable() {
                @Override
                public void run() {
                    observer.onClose(notification, reason);
                }
            });
        }

        @Override
        public void onError(Exception ex) {
            // The observer is not told of errors. Prefixing "" turns a null message into the text
            // "null".
            Log.e(TAG, "" + ex.getMessage());
        }
    }
}
