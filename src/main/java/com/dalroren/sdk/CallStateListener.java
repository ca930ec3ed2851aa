/*
 * Callback contract notified when a call ends normally or fails.
 */
package com.dalroren.sdk;

public interface CallStateListener {

  public void onCallEnded();

  public void onCallFailed();
}
