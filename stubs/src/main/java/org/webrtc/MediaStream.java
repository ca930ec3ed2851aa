/*
 * Stand-in for the WebRTC media engine (it runs only on a device): a local stream holding tracks.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    public final List<MediaStreamTrack> tracks = new ArrayList<>();
    private final String label;

    MediaStream(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    /**
     * Unlike WebRTC, audio and video share one list.
     */
    public boolean addTrack(MediaStreamTrack track) {
        return tracks.add(track);
    }
}
