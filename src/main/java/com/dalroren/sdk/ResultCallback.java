/*
 * Callback reporting an operation's success flag plus one extra string.
 */
package com.dalroren.sdk;

public interface ResultCallback {

    void onResult(boolean success, String extra);
}
