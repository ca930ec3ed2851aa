/*
 * Shows the call screen for the calls held by the shared Bit6 instance. onCreate registers one
 * state listener on every current RtcDialog and builds a full-screen RtcMediaView with a hang-up
 * button at the bottom centre. When a dialog reaches END, the listener detaches from that dialog
 * and, on the UI thread, finishes the activity if the call client is gone or lists no dialogs.
 * onDestroy removes the listener from whatever dialogs are still listed.
 */
package com.dalroren.sdk.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.dalroren.R;
import com.dalroren.sdk.Bit6;
import com.dalroren.sdk.RtcDialog;

/**
 * The call screen that RtcDialog.launchInCallActivity opens: the media view of every call and a
 * button that hangs them all up. It closes once no call is left.
 */
public class InCallActivity extends Activity {

    private Bit6 bit6;

    /**
     * One listener instance is shared by all dialogs, so on END it removes itself only from the
     * dialog that ended.
     */
    private final RtcDialog.StateListener dialogListener = new RtcDialog.StateListener() {
        @Override
        public void onStateChanged(RtcDialog dialog, int state) {
            if (state == RtcDialog.END) {
                dialog.removeStateListener(this);
                // The dialog-list check and finish are posted to the UI thread instead of running
                // in the state callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bit6.getCallClient() == null || bit6.getCallClient().getRtcDialogs().isEmpty()) {
                            finish();
                        }
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bit6 = Bit6.getInstance();
        // With no call client there is nothing to show, so the screen closes at once. bit6 is
        // already set, so onDestroy can still check it.
        if (bit6.getCallClient() == null) {
            finish();
            return;
        }
        for (RtcDialog dialog : bit6.getCallClient().getRtcDialogs()) {
            dialog.addStateListener(dialogListener);
        }

        FrameLayout layout = new FrameLayout(this);
        RtcMediaView mediaView = new RtcMediaView(bit6, this);
        layout.addView(mediaView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Button hangup = new Button(this);
        hangup.setText(R.string.hang_up);
        hangup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hanging up does not close the screen here; dialogListener does that once END
                // states leave the dialog list empty.
                bit6.getCallClient().hangupAll();
            }
        });
        layout.addView(hangup, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        setContentView(layout);
    }

    @Override
    protected void onDestroy() {
        if (bit6.getCallClient() != null) {
            for (RtcDialog dialog : bit6.getCallClient().getRtcDialogs()) {
                dialog.removeStateListener(dialogListener);
            }
        }
        super.onDestroy();
    }
}
