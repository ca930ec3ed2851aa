/*
 * Stand-in for the WebRTC media engine (it runs only on a device): makes peer connections, local
 * streams and tracks.
 */
package org.webrtc;

import java.util.List;

public class PeerConnectionFactory {

    /**
     * The ICE servers and constraints are ignored here, unlike WebRTC.
     */
    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, MediaConstraints constraints, PeerConnection.Observer observer) {
        return new PeerConnection(observer);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public MediaStreamTrack createAudioTrack(String id) {
        return new MediaStreamTrack("audio", id);
    }

    public MediaStreamTrack createVideoTrack(String id, VideoCapturer capturer) {
        return new MediaStreamTrack("video", id);
    }

    public void dispose() {
    }
}
