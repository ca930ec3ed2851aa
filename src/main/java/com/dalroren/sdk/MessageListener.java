/*
 * Callbacks for incoming JSON messages: new ones, updates and typing notices.
 */
package com.dalroren.sdk;

import org.json.JSONObject;

public interface MessageListener {
	void onNewMessage(JSONObject message);
	void onMessageUpdate(JSONObject message);
	void onTyping(JSONObject message);
}
