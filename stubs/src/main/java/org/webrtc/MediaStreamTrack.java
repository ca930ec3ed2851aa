/*
 * Stand-in for the WebRTC media engine (it runs only on a device): a named audio or video track.
 */
package org.webrtc;

public class MediaStreamTrack {
    private final String kind;
    private final String id;

    MediaStreamTrack(String kind, String id) {
        this.kind = kind;
        this.id = id;
    }

    public String kind() {
        return kind;
    }

    public String id() {
        return id;
    }
}
