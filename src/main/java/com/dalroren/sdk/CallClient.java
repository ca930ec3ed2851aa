/*
 * Keeps the list of live RtcDialogs and finds or creates dialogs for outgoing calls and for
 * intents that carry an RtcDialogInfo. Each created dialog gets rtcDialogListener, which drops the
 * dialog from the list once it reaches END. As a result, the list holds only dialogs that have not
 * ended, and lookups reuse a matching dialog instead of opening a second one for the same call or
 * peer.
 */
package com.dalroren.sdk;

import android.content.Intent;

import java.util.ArrayList;

public class CallClient {
    private Bit6 bit6;
    private ArrayList<RtcDialog> dialogs;

    CallClient(Bit6 bit6) {
        this.bit6 = bit6;
        dialogs = new ArrayList<>();
    }

    /**
     * Returns the live internal list, which changes as dialogs are created and end.
     */
    public ArrayList<RtcDialog> getRtcDialogs() {
        return dialogs;
    }

    public void hangupAll() {
        // The loop ends only because each hangup takes its dialog to END, and the END listener
        // then removes it from the list.
        while (!dialogs.isEmpty()) {
            dialogs.get(0).hangup();
        }
    }

    //--------------------------------------------------------------------------------------------
    // Outgoing
    //--------------------------------------------------------------------------------------------

    public RtcDialog startCall(Address to, boolean isVideo) {

        return createOutgoingDialog(to.toString(), isVideo);
    }

    public RtcDialog startPhoneCall(String phoneNumber) {
        Address phone = Address.fromParts(Address.KIND_PHONE, phoneNumber);
        if (phone == null) {
            return null;
        }
        // Turns "tel:+15551234567" into "pstn:+15551234567". A number that fails validation has
        // already returned null above, before any dialog exists.
        String to = phone.toString().replace("tel", "pstn");
        return createOutgoingDialog(to, false);
    }

    private RtcDialog createOutgoingDialog(String other, boolean isVideo) {
        RtcDialogInfo info = new RtcDialogInfo(other, isVideo);
        // A dialog with the same call id is chosen first, then one with the same peer. Calling
        // someone who already has a dialog therefore returns that dialog.
        RtcDialog dialog = findDialogByCallId(info.getCallId());
        if (dialog == null) {
            dialog = findDialogByOther(info.getOther());
        }

        if (dialog == null) {
            dialog = createDialog(info);
        }
        // else reuse the existing dialog
        return dialog;
    }

    //--------------------------------------------------------------------------------------------
    // Incoming
    //--------------------------------------------------------------------------------------------


    RtcDialog findDialogByCallId(String callId) {
        if (callId == null) return null;
        for (RtcDialog dialog : dialogs) {
            if (callId.equals(dialog.info.getCallId())) {
                return dialog;
            }
        }
        return null;
    }

    RtcDialog findDialogByOther(String other) {
        if (other == null) return null;
        for (RtcDialog dialog : dialogs) {
            if (other.equals(dialog.getOther())) {
                return dialog;
            }
        }
        return null;
    }

    private RtcDialog findDialogByRdest(String rdest) {
        if (rdest == null) return null;
        for (RtcDialog dialog : dialogs) {
            if (rdest.equals(dialog.info.getRdest())) {
                return dialog;
            }
        }
        return null;
    }

    public RtcDialog getDialogFromIntent(Intent intent) {
        RtcDialogInfo info = intent.getParcelableExtra(Bit6.INTENT_EXTRA_DIALOG);
        if (info == null) {
            return null;
        }

        // Lookup order is call id, then rdest, then peer. A new dialog is created only when all
        // three miss, so any intent that carries dialog info yields a dialog.
        RtcDialog dialog = findDialogByCallId(info.getCallId());
        if (dialog == null) {
            dialog = findDialogByRdest(info.getRdest());
        }

        if (dialog == null) {
            dialog = findDialogByOther(info.getOther());
        }

        if (dialog == null) {
            dialog = createDialog(info);
        }
        // else reuse the existing dialog

        return dialog;
    }

    /**
     * New dialogs are tracked until they reach END.
     */
    private RtcDialog createDialog(RtcDialogInfo info) {
        RtcDialog dialog = new RtcDialog(info);
        // init runs and the listener is attached before the dialog is added, so every tracked
        // dialog reports END back here.
        dialog.init(bit6);
        dialog.addStateListener(rtcDialogListener);
        dialogs.add(dialog);
        return dialog;
    }

    private final RtcDialog.StateListener rtcDialogListener = new RtcDialog.StateListener() {
        @Override
        public void onStateChanged(RtcDialog dialog, int state) {
            // END: dialog has ended and is no longer tracked
            if (state == RtcDialog.END) {
                // Unregistering stops further callbacks from a dialog that has ended.
                dialog.removeStateListener(this);
                dialogs.remove(dialog);
            }
        }
    };

    //--------------------------------------------------------------------------------------------
    // private
    //--------------------------------------------------------------------------------------------

    void clearDialogs() {
        // Bit6.destroy calls this; the list is null afterwards.
        if (dialogs != null) {
            dialogs.clear();
            dialogs = null;
        }
    }

}
