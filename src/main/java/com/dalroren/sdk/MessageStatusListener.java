/*
 * Receives message status changes; EMPTY is the shared no-op default.
 */
package com.dalroren.sdk;

public interface MessageStatusListener {
	MessageStatusListener EMPTY = new MessageStatusListener() {
		@Override
		public void onMessageStatusChanged(Message m, int newStatus) {
		}
	};
	
	void onMessageStatusChanged(Message m, int newStatus);
}
