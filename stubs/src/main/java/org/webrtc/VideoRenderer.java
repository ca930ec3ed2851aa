/*
 * Stand-in for the WebRTC renderer (it draws only on a device): the target that video frames go to.
 */
package org.webrtc;

public class VideoRenderer {
    public interface Callbacks {
    }
}
