package com.dalroren.sdk.websocket;

/**
 * A WebSocket connection as the SDK's JSON-RPC client sees it.
 */
public interface WebSocket {

    interface WebSocketConnectionObserver {

        enum WebSocketCloseNotification {
            /**
             * CANNOT_CONNECT: no connection was ever made. CONNECTION_LOST: the other side closed
             * it. NORMAL: it was closed from this side.
             */
            NORMAL, CANNOT_CONNECT, CONNECTION_LOST
        }

        void onOpen();
        void onClose(WebSocketCloseNotification code, String reason);
        void onTextMessage(String payload);
        void onRawTextMessage(byte[] payload);
        void onBinaryMessage(byte[] payload);
    }
}
