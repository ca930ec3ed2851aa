/*
 * Declares the callbacks that carry one peer connection's SDP, ICE and error events to their
 * handler.
 */
package com.dalroren.sdk.ui;

// Peer connection events.
/*package*/ interface PeerConnectionEvents {
    void onLocalDescription(final String sdp);
    void onIceConnected();
    void onIceClosed();
    void onPeerConnectionClosed();
    void onPeerConnectionError(final String description);
}
