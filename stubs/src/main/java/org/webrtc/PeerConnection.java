/*
 * Stand-in for the WebRTC media engine (it runs only on a device): a peer connection that writes
 * its session description from the tracks of its streams, takes the remote one, and reports ICE
 * gathering complete once the local description is set. No media flows.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds its session description from each track of its streams and reports CONNECTED as soon as
 * both descriptions are set. All of this happens synchronously on the caller's thread, whereas the
 * WebRTC library calls its observers asynchronously.
 */
public class PeerConnection {

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, CLOSED }

    public interface Observer {
        void onIceGatheringChange(IceGatheringState newState);
        void onIceConnectionChange(IceConnectionState newState);
    }

    private final Observer observer;
    private final List<MediaStream> localStreams = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public boolean addStream(MediaStream stream) {
        return localStreams.add(stream);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        create(sdpObserver, SessionDescription.Type.OFFER);
    }

    /**
     * An answer needs the remote offer first.
     */
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("CreateAnswer needs a remote offer");
            return;
        }
        create(sdpObserver, SessionDescription.Type.ANSWER);
    }

    private void create(SdpObserver sdpObserver, SessionDescription.Type type) {
        if (closed) {
            sdpObserver.onCreateFailure("PeerConnection is closed");
            return;
        }
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(System.nanoTime()).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        for (MediaStream stream : localStreams) {
            for (MediaStreamTrack track : stream.tracks) {
                sdp.append("m=").append(track.kind()).append(" 9 UDP/TLS/RTP/SAVPF 0\r\n")
                   .append("a=msid:").append(stream.label()).append(' ').append(track.id()).append("\r\n");
            }
        }
        sdpObserver.onCreateSuccess(new SessionDescription(type, sdp.toString()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (closed) {
            sdpObserver.onSetFailure("PeerConnection is closed");
            return;
        }
        localDescription = sdp;
        sdpObserver.onSetSuccess();
        // Gathering completes at once with no candidates, unlike WebRTC, which gathers ICE
        // candidates from the network.
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        connectIfReady();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        // Only the leading v=0 is checked here, whereas WebRTC parses the whole description.
        if (closed || sdp.description == null || !sdp.description.startsWith("v=0")) {
            sdpObserver.onSetFailure(closed ? "PeerConnection is closed" : "Invalid session description");
            return;
        }
        remoteDescription = sdp;
        sdpObserver.onSetSuccess();
        connectIfReady();
    }

    private void connectIfReady() {
        if (localDescription != null && remoteDescription != null) {
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public void close() {
        if (!closed) {
            closed = true;
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
        }
    }
}
