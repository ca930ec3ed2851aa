/*
 * Callback carrying a success flag and a string payload for a request.
 */
package com.dalroren.sdk;

public interface OnResponseReceived {
	void onResponse(boolean result, String data);
}
