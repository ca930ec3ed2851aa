/*
 * Two-way contract for sending and receiving WebRTC signaling messages as JSON.
 */
package com.dalroren.sdk.webrtc;

import org.json.JSONObject;

public interface RtcSignalingInterface {
  public void sendMessage(JSONObject jsonMsg);
  public void onMessage(JSONObject jsonMsg);
}
