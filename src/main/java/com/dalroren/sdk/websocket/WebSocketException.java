/*
 * A checked exception that WebSocketConnection.connect throws when the calling thread has no
 * Looper.
 */
package com.dalroren.sdk.websocket;

public class WebSocketException extends Exception {

    public WebSocketException(String message) {
        super(message);
    }
}
