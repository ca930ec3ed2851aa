/*
 * Shows WebRTC calls for the dialogs of a Bit6 call client on a GL surface and drives one
 * MediaEngine per dialog. Once the GL renderer reports its EGL context, each known dialog is added
 * on the UI thread. Adding a dialog creates a shared PeerConnectionClient on first use, makes
 * renderers for video dialogs and builds a peer connection, with an offer only for outgoing
 * dialogs. Remote SDP and hangups come in through MediaEngine, and connection events lead back to
 * updateVideoView, which lays the renderers out in percent of the view. Disconnecting the last
 * dialog closes the client and audio manager and drops the RTC client.
 */
package com.dalroren.sdk.ui;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.dalroren.sdk.Bit6;
import com.dalroren.sdk.RtcDialog;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoRendererGui;

public class RtcMediaView extends GLSurfaceView {
    private static final String TAG = "RtcMediaView";

    private RTCClient rtcClient;

    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;
    private PeerConnectionClient peerConnectionClient = null;

    private RTCAudioManager audioManager = null;

    private ArrayList<RtcDialog> rtcDialogs;
    private Activity activity;

    private VideoRendererGui.ScalingType scalingType;

    private VideoRenderer.Callbacks localRender;
    private static final String VIDEO_CODEC = "VP8";
    private static final String AUDIO_CODEC = "opus";
    private static final int VIDEO_FPS = 30;
    private static final int AUDIO_BIT_RATE = 32;

    public RtcMediaView(Bit6 bit6, Activity activity) {
        super(activity);

        // Installs a process-wide default handler, so it applies to every thread, not just this
        // view.
        Thread.setDefaultUncaughtExceptionHandler(
                new UnhandledExceptionHandler(activity));
        this.activity = activity;

        rtcDialogs = bit6.getCallClient().getRtcDialogs();
        // The codec, frame rate and audio bit rate constants above are fixed here for every peer
        // connection this view makes.
        peerConnectionParameters =
                new PeerConnectionClient.PeerConnectionParameters(0, 0, VIDEO_FPS, 1000, VIDEO_CODEC,
                        true, AUDIO_BIT_RATE, AUDIO_CODEC, true);

        rtcClient = new RTCClient(bit6.getIceServers());
        rtcClient.init();

        // Peer connections need the renderer's EGL context, so dialogs are only added after this
        // callback fires. The callback hops to the UI thread because addRtcDialog and the renderer
        // calls run there.
        VideoRendererGui.setView(this, new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        onEGLContextReady();//create peerconnectionfactory and create peerconnection
                    }
                });
            }
        });

        scalingType = VideoRendererGui.ScalingType.SCALE_ASPECT_FILL;

        // A null audio manager is tolerated, since each later use checks for it.
        audioManager = RTCAudioManager.create(activity, null);
        if (audioManager != null) {
            audioManager.init();
        }
    }

    private void onEGLContextReady() {
        for (RtcDialog rtcDialog : rtcDialogs) {
            addRtcDialog(rtcDialog);
        }
    }

    /**
     * Places every video renderer using view percentages, and does nothing when no dialog has
     * video.
     */
    public void updateVideoView() {
        if (!hasVideoCall())
            return;

        List<VideoRenderer.Callbacks> renders = new ArrayList<>();
        for (RtcDialog d : rtcDialogs) {
            if (d.hasVideo()) {
                MediaEngine engine = (MediaEngine) d.getEngine();
                renders.add(engine.remoteRender);
            }
        }

        // With two or more remote videos, the local preview becomes one more grid tile. With one
        // remote video, that video fills the view and the local preview sits as a 28 by 28 inset
        // at (5, 0).
        if (renders.size() > 1) {
            renders.add(localRender);
        } else if (renders.size() == 1) {
            VideoRendererGui.update(renders.get(0), 0, 0, 100, 100, scalingType, false);
            VideoRendererGui.update(localRender, 5, 0, 28, 28, VideoRendererGui.ScalingType.SCALE_ASPECT_FIT, true);

            return;
        }

        int count = renders.size();
        int colCount = 2;

        // Row count is the tile count divided by two, rounded up; for example, 3 tiles give 2
        // rows.
        int rowCount = count % colCount > 0 ? (count / colCount + 1) : count / colCount;
        renders = orderRenders(renders);
        for (int i = 0; i < renders.size(); i++) {
            boolean alignCenter = false;

            int rowIndex = i / colCount;
            int colIndex = i % colCount;

            // A last tile that leaves its row half empty is centered. With two remote videos there
            // are 3 tiles in 2 rows, ordered local, first, second. Tiles 0 and 1 land at x 0 and
            // 50 with y 0, and tile 2 is centered at x 25, y 50.
            if (i == renders.size() - 1 && i < colCount * rowCount - 1) {
                alignCenter = true;
            }

            drawVideoView(renders.get(i), rowIndex, colIndex, rowCount, colCount, alignCenter);
        }
    }

    /**
     * Moves the last entry, the local preview appended in updateVideoView, to the front so it
     * takes the top-left tile. The list must not be empty.
     */
    private List<VideoRenderer.Callbacks> orderRenders(List<VideoRenderer.Callbacks> list) {
        List<VideoRenderer.Callbacks> renders = new ArrayList<>();

        renders.add(list.get(list.size() - 1));

        for (int i = 0; i < list.size() - 1; i++) {
            renders.add(list.get(i));
        }

        return renders;
    }

    /**
     * All values are percent of the view, and the 2-point offset and shrink leave a gap between
     * tiles. Centering puts x at 100 divided by colCount squared, which with two columns is 25,
     * half a tile in.
     */
    private void drawVideoView(VideoRenderer.Callbacks render, int rowIndex, int colIndex, int rowCount, int colCount, boolean alignCenter) {
        int x = 0;
        if (alignCenter) {
            x = 100 / (colCount * colCount);
        } else {
            x = 100 / colCount * colIndex;
        }

        int y = 100 / rowCount * rowIndex;

        int width = 100 / colCount;
        int height = 100 / rowCount;

        VideoRendererGui.update(render, x + 2, y + 2, width - 2, height - 2, scalingType, false);
    }

    /**
     * Tears down one dialog's media. The list removal and close run via runOnUiThread, which runs
     * the block at once when already on the UI thread and otherwise later. So the renderer removal
     * and layout below see the dialog gone only when this is called on the UI thread.
     */
    private void disconnect(final MediaEngine engine) {
        Log.e(TAG, "disconnect-" + engine.dialog.getOther());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient != null) {
                    rtcDialogs.remove(engine.dialog);
                    // The last dialog closes the shared client with both flags true and drops it,
                    // so the next dialog builds a new factory. Otherwise the second flag tells
                    // whether no video call remains.
                    if (rtcDialogs.size() == 0) {
                        peerConnectionClient.close(engine, true, true);
                        peerConnectionClient = null;
                        if (audioManager != null) {
                            audioManager.close();
                        }
                    } else {
                        peerConnectionClient.close(engine, false, !hasVideoCall());
                    }
                }
            }
        });

        if (engine != null) {
            VideoRendererGui.remove(engine.remoteRender);
        }

        if (!hasVideoCall()) {
            VideoRendererGui.remove(localRender);
        }

        updateVideoView();

        // Dropping the RTC client here is why createPeerConnection rebuilds it on demand.
        if (rtcClient != null && rtcDialogs.size() == 0) {
            rtcClient = null;
        }
    }

    public void switchCamera() {
        if (peerConnectionClient != null) {
            peerConnectionClient.switchCamera();
        }
    }

    public void setScaleFill(boolean scaleAspectFill) {
        if (scaleAspectFill) {
            scalingType = VideoRendererGui.ScalingType.SCALE_ASPECT_FILL;
        } else {
            scalingType = VideoRendererGui.ScalingType.SCALE_ASPECT_FIT;
        }
        updateVideoView();
    }

    public void setMicrophoneMute(boolean on) {
        if (audioManager != null) {
            audioManager.setMicrophoneMute(on);
        }
    }

    /**
     * The factory is made once per shared client, so only the first dialog's hasVideo value
     * reaches it until the client is dropped.
     */
    private void ensurePeerConnectionFactory(boolean hasVideo) {
        if (peerConnectionClient == null) {
            peerConnectionClient = new PeerConnectionClient();
            peerConnectionClient.createPeerConnectionFactory(activity,
                    VideoRendererGui.getEGLContext(), peerConnectionParameters, hasVideo);
        }
    }

    private void createPeerConnection(final MediaEngine engine) {
        // The last call's end drops the client, so a dialog added after it gets a new one.
        if (rtcClient == null) {
            rtcClient = new RTCClient(Bit6.getInstance().getIceServers());
            rtcClient.init();
        }
        // Each connection uses the RTC client's constraints plus RtpDataChannels set to true.
        MediaConstraints pcConstraints = rtcClient.pcConstraints();
        pcConstraints.optional.add(
                new MediaConstraints.KeyValuePair("RtpDataChannels", "true")
        );

        final RTCClient.SignalingParameters signalingParameters = rtcClient.getParameters();
        // If the factory is missing, the dialog keeps its engine but gets no peer connection.
        if (peerConnectionClient == null) {
            Log.w(TAG, "Room is connected, but EGL context is not ready yet.");
            return;
        }

        peerConnectionClient.createPeerConnection(
                localRender, signalingParameters, engine);
        Log.d(TAG, "Waiting for ICE candidates...");

        // Only the caller makes an offer; the callee waits for the remote offer in
        // handleRemoteOfferAnswer.
        if (engine.dialog.isOutgoing()) {
            peerConnectionClient.createOffer(engine);
        }
    }

    /**
     * Does not add the dialog to rtcDialogs. That list comes from the call client and is read here
     * to size the local preview.
     */
    public void addRtcDialog(final RtcDialog rtcDialog) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ensurePeerConnectionFactory(rtcDialog.hasVideo());
                MediaEngine engine = new MediaEngine(rtcDialog);
                rtcDialog.setEngine(engine);

                // Remote renderers start at zero size until updateVideoView places them. The local
                // preview is recreated for each video dialog, as a 28 by 28 inset when more than
                // one dialog exists and full-screen otherwise.
                if (rtcDialog.hasVideo()) {
                    engine.remoteRender = VideoRendererGui.create(
                            0, 0, 0, 0, scalingType, false);
                    if (rtcDialogs.size() > 1) {
                        VideoRendererGui.remove(localRender);
                        localRender = VideoRendererGui.create(
                                5, 0,28, 28,
                                VideoRendererGui.ScalingType.SCALE_ASPECT_FIT, true);
                    } else {
                        localRender = VideoRendererGui.create(
                                0, 0, 100, 100,
                                VideoRendererGui.ScalingType.SCALE_ASPECT_FILL, true);
                    }
                }

                createPeerConnection(engine);
            }
        });
    }

    /**
     * Returns false for an empty dialog list.
     */
    public boolean hasVideoCall() {
        for (RtcDialog rtcDialog : rtcDialogs) {
            if (rtcDialog.hasVideo()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Holds one dialog's peer connection state and links the call client's RtcEngine calls to this
     * view's shared client and layout.
     */
    final class MediaEngine implements RtcDialog.RtcEngine, PeerConnectionEvents {
        RtcDialog                   dialog;
        PeerConnection              peerConnection;
        PeerConnectionClient.SDPObserver sdpObserver;
        MediaStream                 mediaStream;
        String                      bufferOfferAnswer;

        VideoRenderer.Callbacks remoteRender;

        MediaEngine(RtcDialog dialog) {
            this.dialog = dialog;
        }

        /**
         * Passes the buffered local offer or answer to the dialog once ICE gathering completes.
         */
        public void onIceComplete() {
            dialog.connect(bufferOfferAnswer);
        }

        @Override
        public void handleRemoteOfferAnswer(String type, String sdp) {
            // The type must be a canonical SDP type name such as "offer" or "answer".
            SessionDescription sdpObj = new SessionDescription(
                    SessionDescription.Type.fromCanonicalForm(type), sdp);

            peerConnectionClient.setRemoteDescription(sdpObj, this);
        }

        /**
         * Remote and local hangups share the same teardown in disconnect.
         */
        @Override
        public void handleRemoteHangup() {
            Log.e(TAG, "handleRemoteHangup -" + dialog.getOther());
            disconnect(this);
        }

        @Override
        public void handleLocalHangup() {
            Log.e(TAG, "handleLocalHangup " + dialog.getOther());
            disconnect(this);
        }

        @Override
        public void onLocalDescription(final String sdp) {
        }

        @Override
        public void onIceConnected() {
            updateVideoView();
        }

        @Override
        public void onIceClosed() {
            Log.e(TAG, "onIceClosed");
            updateVideoView();
        }

        @Override
        public void onPeerConnectionClosed() {
        }

        /**
         * Ends the dialog on any peer connection error, then redoes the layout.
         */
        @Override
        public void onPeerConnectionError(final String description) {
            Log.e(TAG, "onPeerConnectionError:- " + description);
            dialog.hangup();
            updateVideoView();
        }
    }
}
