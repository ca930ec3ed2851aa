/*
 * Stand-in for the WebRTC media engine (it runs only on a device): a camera that can be switched
 * between front and back.
 */
package org.webrtc;

public class VideoCapturer {
    private boolean frontFacing = true;

    public boolean isFrontFacing() {
        return frontFacing;
    }

    public void switchCamera() {
        frontFacing = !frontFacing;
    }
}
