/*
 * Receives the result of a queued server call, keyed by action: either the parsed JSON reply or an
 * error text; EMPTY ignores both.
 */
package com.dalroren.sdk;

import org.json.JSONObject;

interface CommCallback {
	
	void onCommResponse(String action, JSONObject res);
	void onCommFailure(String action, String errorMsg);

	CommCallback EMPTY = new CommCallback() {
		@Override
		public void onCommResponse(String action, JSONObject res) {

		}

		@Override
		public void onCommFailure(String action, String errorMsg) {

		}
	};
}
