/*
 * Stand-in for the WebRTC media engine (it runs only on a device): the camera that feeds a video
 * track. There is no camera here, so switching between front and back changes nothing.
 */
package org.webrtc;

public class VideoCapturer {

    public void switchCamera() {
    }
}
