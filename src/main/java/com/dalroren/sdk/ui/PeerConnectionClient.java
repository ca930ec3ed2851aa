/*
 * Wraps the WebRTC API for the call screen. createPeerConnectionFactory must run first: it builds
 * the shared factory and, for video, a capturer held on this object. createPeerConnection then
 * builds one peer connection per MediaEngine and stores it in that engine with an SDPObserver and
 * a local audio, and possibly video, stream. ICE gathering and connection changes are routed back
 * to the engine. Outgoing calls use createOffer; incoming calls set the remote description, and
 * the observer answers. close tears down one engine and optionally the shared parts.
 */
package com.dalroren.sdk.ui;

import android.content.Context;
import android.util.Log;

import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;

/**
 * Drives the media engine for the call screen: one factory shared by every call, and one peer
 * connection per call, kept in that call's MediaEngine.
 */
public class PeerConnectionClient {
    private static final String TAG = "PeerConnectionClient";

    /**
     * Immutable bundle of video and audio settings handed to createPeerConnectionFactory.
     */
    public static class PeerConnectionParameters {
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final int videoStartBitrate;
        public final String videoCodec;
        public final boolean videoCodecHwAcceleration;
        public final int audioStartBitrate;
        public final String audioCodec;
        public final boolean cpuOveruseDetection;

        public PeerConnectionParameters(int videoWidth, int videoHeight, int videoFps, int videoStartBitrate,
                String videoCodec, boolean videoCodecHwAcceleration, int audioStartBitrate, String audioCodec,
                boolean cpuOveruseDetection) {
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoStartBitrate = videoStartBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.cpuOveruseDetection = cpuOveruseDetection;
        }
    }

    /**
     * Keeps the local description in the engine and sets it; the engine sends it once ICE
     * gathering completes.
     */
    class SDPObserver implements SdpObserver {
        private final RtcMediaView.MediaEngine engine;

        SDPObserver(RtcMediaView.MediaEngine engine) {
            this.engine = engine;
        }

        @Override
        public void onCreateSuccess(SessionDescription sdp) {
            // The engine receives the description before setLocalDescription is called. The same
            // observer is passed to that call, so its onSetSuccess follows.
            engine.bufferOfferAnswer = sdp.description;
            engine.onLocalDescription(sdp.description);
            engine.peerConnection.setLocalDescription(this, sdp);
        }

        @Override
        public void onSetSuccess() {
            // An incoming call answers once the remote offer is set.
            PeerConnection pc = engine.peerConnection;
            // Trace for an incoming call: setting the remote offer succeeds with no local
            // description, so an answer is created. Setting that answer as local succeeds again,
            // but the local description now exists, so no second answer is made.
            if (!engine.dialog.isOutgoing() && pc.getLocalDescription() == null && pc.getRemoteDescription() != null) {
                pc.createAnswer(this, sdpConstraints());
            }
        }

        @Override
        public void onCreateFailure(String error) {
            // Create and set failures both go to the engine, told apart by their prefix.
            engine.onPeerConnectionError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            engine.onPeerConnectionError("setSDP error: " + error);
        }
    }

    /**
     * The factory is shared by every engine until close is called with closeFactory true.
     */
    private PeerConnectionFactory factory;
    /**
     * The capturer stays null for audio-only calls. sdpConstraints also reads it to decide whether
     * to ask for video.
     */
    private VideoCapturer videoCapturer;

    public void createPeerConnectionFactory(Context context, Object eglContext, PeerConnectionParameters parameters, boolean hasVideo) {
        factory = new PeerConnectionFactory();
        if (hasVideo) {
            videoCapturer = new VideoCapturer();
        }
    }

    public void createPeerConnection(VideoRenderer.Callbacks localRender, RTCClient.SignalingParameters signalingParameters, final RtcMediaView.MediaEngine engine) {
        // Without a factory, the error goes to the engine and engine.peerConnection and
        // sdpObserver stay as they were.
        if (factory == null) {
            engine.onPeerConnectionError("PeerConnectionFactory is not created");
            return;
        }
        MediaConstraints pcConstraints = new MediaConstraints();
        engine.peerConnection = factory.createPeerConnection(signalingParameters.iceServers, pcConstraints, new PeerConnection.Observer() {
            @Override
            public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
                // Only COMPLETE is forwarded; earlier gathering states are ignored.
                if (newState == PeerConnection.IceGatheringState.COMPLETE) {
                    engine.onIceComplete();
                }
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
                Log.d(TAG, "ICE connection " + newState);
                // Only CONNECTED and CLOSED reach the engine; every other state is just logged.
                if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                    engine.onIceConnected();
                } else if (newState == PeerConnection.IceConnectionState.CLOSED) {
                    engine.onIceClosed();
                }
            }
        });
        // The observer is stored before createOffer or setRemoteDescription, which both pass
        // engine.sdpObserver.
        engine.sdpObserver = new SDPObserver(engine);

        engine.mediaStream = factory.createLocalMediaStream("ARDAMS");
        engine.mediaStream.addTrack(factory.createAudioTrack("ARDAMSa0"));
        // A video track needs both a video dialog and a capturer, so a video dialog on an
        // audio-only factory sends audio alone.
        if (engine.dialog.hasVideo() && videoCapturer != null) {
            engine.mediaStream.addTrack(factory.createVideoTrack("ARDAMSv0", videoCapturer));
        }
        engine.peerConnection.addStream(engine.mediaStream);
    }

    /**
     * This does nothing without a peer connection. The offer arrives in
     * SDPObserver.onCreateSuccess.
     */
    public void createOffer(RtcMediaView.MediaEngine engine) {
        if (engine.peerConnection != null) {
            engine.peerConnection.createOffer(engine.sdpObserver, sdpConstraints());
        }
    }

    /**
     * For an incoming call, the success of this call is what triggers the answer in
     * SDPObserver.onSetSuccess.
     */
    public void setRemoteDescription(SessionDescription sdp, RtcMediaView.MediaEngine engine) {
        if (engine.peerConnection != null) {
            engine.peerConnection.setRemoteDescription(engine.sdpObserver, sdp);
        }
    }

    /**
     * Closes the engine's peer connection; the factory and the camera go too when asked.
     */
    public void close(RtcMediaView.MediaEngine engine, boolean closeFactory, boolean closeVideo) {
        // onPeerConnectionClosed fires only when a connection existed, so repeated close calls
        // notify the engine once.
        if (engine.peerConnection != null) {
            engine.peerConnection.close();
            engine.peerConnection = null;
            engine.onPeerConnectionClosed();
        }
        // Dropping the capturer also makes later sdpConstraints ask for no video and later
        // connections get no video track.
        if (closeVideo) {
            videoCapturer = null;
        }
        if (closeFactory && factory != null) {
            factory.dispose();
            factory = null;
        }
    }

    public void switchCamera() {
        if (videoCapturer != null) {
            videoCapturer.switchCamera();
        }
    }

    /**
     * With a capturer, both values are "true". Without one, OfferToReceiveVideo is "false" and
     * OfferToReceiveAudio is still "true".
     */
    private MediaConstraints sdpConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo",
                String.valueOf(videoCapturer != null)));
        return constraints;
    }
}
