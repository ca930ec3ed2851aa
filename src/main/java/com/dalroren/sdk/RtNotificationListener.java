package com.dalroren.sdk;

import org.json.JSONObject;

/**
 * Every event arrives through one method, so implementers must tell events apart by eventName.
 * Typing arrives separately.
 */
public interface RtNotificationListener {
    /**
     * This listener can be used to receive real-time (RT)
     * notification when a messages or other events are received.
     */
    public void onNotificationReceived(String eventName, String senderId, JSONObject message);
    
    /**
     * This listener can be used to receive real-time (RT)
     * typing notification.
     */
    public void onTypingReceived(String senderId);
}
