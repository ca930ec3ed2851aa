/*
 * Tracks one call's signalling state and exchanges Verto JSON-RPC messages for it through the Bit6
 * object. A dialog is built from an RtcDialogInfo, and init must run before anything else, because
 * it creates the params object, the listener list and the pending-call timer. setEngine attaches
 * the media engine, connect sends the local SDP as an invite or an answer, and handleRpcCall takes
 * the remote side's invite, answer or bye and passes any SDP to the engine. hangup,
 * endAsMissedCall and a received bye end the call. dialogParams is shared by invite, answer and
 * bye, so a bye carries the fields set earlier.
 */
package com.dalroren.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dalroren.sdk.db.Contract;
import com.dalroren.sdk.ui.InCallActivity;
import com.dalroren.sdk.util.Utils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class RtcDialog {
    static final String TAG = "Dialog";

    /**
     * END is terminal: once reached, setState ignores every later change, so a call cannot be
     * revived.
     */
    public static final int NEW      = 0;
    public static final int PROGRESS = 1;
    public static final int ANSWER   = 2;
    public static final int MISSED   = 3;
    public static final int END      = 10;

    static final String VERTO_INVITE = "verto.invite";
    static final String VERTO_ANSWER = "verto.answer";
    static final String VERTO_BYE = "verto.bye";
    static final String VERTO_INFO = "verto.info";

    static final String ACCEPT = "accept";
    static final String REJECT = "reject";

    private Bit6 bit6;
    /**
     * -1 marks a dialog whose init has not run; init's setState(NEW) moves it off this value.
     */
    private int state = -1;
    private RtcEngine engine;
    private JSONObject dialogParams;
    private List<StateListener> listeners;

    /**
     * Used in milliseconds by init: 60 * 1000 gives a 60000 ms delay before HangupTask fires.
     */
    private static int PENDING_CALL_TIME_OUT = 60; // seconds

    public interface RtcEngine {
        void handleRemoteOfferAnswer(String type, String sdp);
        void handleRemoteHangup();
        void handleLocalHangup();
    }

    public interface StateListener {
        void onStateChanged(RtcDialog dlg, int state);
    }

    RtcDialogInfo info;
    private Timer timer;

    RtcDialog(RtcDialogInfo call) {
        this.info = call;
    }

    void init(Bit6 bit6) {
        this.bit6 = bit6;
        dialogParams = new JSONObject();
        listeners = new CopyOnWriteArrayList<>();
        // The listener list was created on the line above and is still empty, so there is nobody
        // to notify.
        setState(NEW, false);
        // Hang up automatically if the call stays pending too long
        timer = new Timer();
        // setState cancels this timer the first time the state leaves NEW, so only a call still
        // pending after 60 s is hung up.
        timer.schedule(new HangupTask(), PENDING_CALL_TIME_OUT * 1000);
    }

    /**
     * Rules kept here: a repeat of the current state is ignored, END never changes, and leaving
     * NEW cancels the pending timer. For example, NEW to PROGRESS cancels the timer and notifies,
     * while END to ANSWER does nothing. The move from -1 to NEW does not touch the timer, because
     * the old state is not NEW.
     */
    private void setState(int newState, boolean notify) {
        Log.e(TAG, "Change state from " + state + " to " + newState +
                " for callId=" + info.getCallId());
        // ignore if states are the same
        if (state == newState) return;
        // ignore if currently in end state
        if (state == END) return;
        if (state == NEW) {
            timer.cancel();
        }

        this.state = newState;
        if (notify) notifyStateChanged();
    }

    public void launchInCallActivity(Context context) {
        Intent it = new Intent(context, InCallActivity.class);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an Activity.
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        setAsIntentExtra(it);
        context.startActivity(it);
    }

    /**
     * A null engine is only stored. A non-null engine moves the call to PROGRESS, which cancels
     * the pending timer, and from then on hangup sends a bye instead of a reject.
     */
    public void setEngine(RtcEngine engine) {
        this.engine = engine;

        if (engine != null) {
            // Send accept for incoming calls
            if (!info.isOutgoing()) {
                sendAcceptRejectMessage(true);
            }

            setState(PROGRESS, true);
        }
    }

    public RtcEngine getEngine() {
        return engine;
    }

    /**
     * Does nothing without an engine. An outgoing call stays in PROGRESS after the invite until
     * the remote verto.answer reaches handleRpcCall. An incoming call moves to ANSWER as soon as
     * its answer is sent.
     */
    public void connect(String sdp) {
        Log.e(TAG, "Connect SDP outgoing=" + info.isOutgoing());
        if (engine == null) return;

        if (info.isOutgoing()) {
            sendInvite(sdp);
        } else {
            sendAnswer(sdp);
            setState(ANSWER, true);
        }
    }

    /**
     * Without an engine the call was never accepted, so a reject goes out through verto.info. With
     * an engine, the local media is closed first and then a bye is sent. HangupTask calls this
     * when the call is still NEW at timeout.
     */
    public void hangup() {
        if (engine != null) {
            engine.handleLocalHangup();
            sendBye();
        } else {
            // Send reject
            sendAcceptRejectMessage(false);
        }

        setState(END, true);
    }

    public void endAsMissedCall() {
        // Listeners get two notifications, MISSED and then END. If the call has already ended,
        // both calls are ignored.
        setState(MISSED, true);
        setState(END, true);
    }

    public boolean hasAudio() {
        return info.hasAudio();
    }

    public boolean hasVideo() {
        return info.hasVideo();
    }

    public boolean isOutgoing() {
        return info.isOutgoing();
    }

    public String getOther() {
        return info.getOther();
    }

    /**
     * The inner body is serialized to a string before it is placed in msg, so the receiver gets
     * {type, from} as text rather than as a nested object. The message is addressed to rdest. The
     * reply is only logged.
     */
    private void sendAcceptRejectMessage(boolean accept) {
        String to = info.getRdest();

        String type = accept ? ACCEPT : REJECT;

        JSONObject body = new JSONObject();
        Utils.jsonPut(body, "type", type);
        Utils.jsonPut(body, "from", bit6.getSessionClient().getOwnIdentity().toString());

        JSONObject msg = new JSONObject();
        Utils.jsonPut(msg, "to", to);
        Utils.jsonPut(msg, "body", body.toString());

        JSONObject params = new JSONObject();
        Utils.jsonPut(params, "msg", msg);

        bit6.sendRpcMessage(VERTO_INFO, params, new JsonRpc.RpcResponse() {
            @Override
            public void onResult(Object result) {
                Log.v(TAG, VERTO_INFO + " response result: " + result.toString());
            }

            @Override
            public void onError(int code, String message) {
                Log.v(TAG, VERTO_INFO + " response err: " + code + " msg=" + message);
            }
        });
    }

    /**
     * Writes the caller fields into the shared dialogParams so that a later bye repeats them. For
     * example, with other "bob", user id "42" and API key "k", destination_number is "bob@k" and
     * caller_id_number is "uid:42@k".
     */
    private void sendInvite(String sdp) {
        JSONObject params = new JSONObject();
        Utils.jsonPut(params, "sdp", sdp);
        Utils.jsonPut(params, "type", "offer");
        Utils.jsonPut(dialogParams, "useVideo", info.hasVideo());
        Utils.jsonPut(dialogParams, "useStereo", false);

        Utils.jsonPut(dialogParams, "destination_number", info.getOther() + "@" + bit6.getApiKey());
        Utils.jsonPut(dialogParams, "caller_id_name", bit6.getSessionClient().getOwnIdentity().toString());
        Utils.jsonPut(dialogParams, "caller_id_number", "uid:" + bit6.getSessionClient().getUserId() + "@" + bit6.getApiKey());
        Utils.jsonPut(dialogParams, "callID", info.getCallId());
        Utils.jsonPut(params, "dialogParams", dialogParams);

        bit6.sendRpcMessage(VERTO_INVITE, params, new JsonRpc.RpcResponse() {
            @Override
            public void onResult(Object result) {
                Log.v(TAG, VERTO_INVITE + " response result: " + result.toString());
            }

            @Override
            public void onError(int code, String message) {
                Log.v(TAG, VERTO_INVITE + " respose err: " + code + " msg=" + message);
            }
        });
    }

    /**
     * For an incoming call, dialogParams already holds the caller fields copied from the received
     * invite; the callee fields are added beside them. callID comes from info, which the invite
     * updated.
     */
    private void sendAnswer(String sdp) {
        JSONObject params = new JSONObject();
        Utils.jsonPut(params, "sdp", sdp);
        Utils.jsonPut(params, "type", "answer");

        Utils.jsonPut(dialogParams, "callee_id_name", bit6.getSessionClient().getOwnIdentity().toString());
        Utils.jsonPut(dialogParams, "callee_id_number", "uid:" + bit6.getSessionClient().getUserId() + "@" + bit6.getApiKey());
        Utils.jsonPut(dialogParams, "wantVideo", info.hasVideo());
        Utils.jsonPut(dialogParams, "callID", info.getCallId());
        Utils.jsonPut(params, "dialogParams", dialogParams);

        bit6.sendRpcMessage(VERTO_ANSWER, params, new JsonRpc.RpcResponse() {
            @Override
            public void onResult(Object result) {
                Log.v(TAG, VERTO_ANSWER + " response result: " + result.toString());
            }

            @Override
            public void onError(int code, String message) {
                Log.v(TAG, VERTO_ANSWER + " respose err: " + code + " msg=" + message);
            }
        });
    }

    /**
     * The bye carries only the dialogParams gathered so far: the invite fields for an outgoing
     * call, or the caller fields plus any answer fields for an incoming one.
     */
    private void sendBye() {
        JSONObject params = new JSONObject();
        Utils.jsonPut(params, "dialogParams", dialogParams);

        bit6.sendRpcMessage(VERTO_BYE, params, new JsonRpc.RpcResponse() {
            @Override
            public void onResult(Object result) {
                Log.v(TAG, VERTO_BYE + " response result: " + result.toString());
            }

            @Override
            public void onError(int code, String message) {
                Log.v(TAG, VERTO_BYE + " respose err: " + code + " msg=" + message);
            }
        });
    }

    /**
     * A bye closes the remote media and ends the call. An invite replaces the call id (null for
     * dialogs built by fromPushPayload), records the caller ids and passes the offer to the
     * engine, but leaves the state unchanged. An answer passes the SDP on and moves to ANSWER. Any
     * other method is ignored.
     */
    void handleRpcCall(String method, JSONObject params) {
        if (VERTO_BYE.equals(method)) {
            // close remote peer connection
            if (engine != null) {
                engine.handleRemoteHangup();
            }
            setState(END, true);
        } else if (VERTO_INVITE.equals(method)) {
            info.setCallId(params.optString("callID"));
            Utils.jsonPut(dialogParams, "caller_id_name", params.optString("caller_id_name"));
            Utils.jsonPut(dialogParams, "caller_id_number", params.optString("caller_id_number"));

            // process received sdp offer
            if (engine != null) {
                engine.handleRemoteOfferAnswer("offer", params.optString("sdp"));
            }
        } else if (VERTO_ANSWER.equals(method)) {
            // process received sdp answer
            if (engine != null) {
                engine.handleRemoteOfferAnswer("answer", params.optString("sdp"));
            }
            setState(ANSWER, true);
        }
    }

    /**
     * listeners is created in init, so init must run first. Because it is a CopyOnWriteArrayList,
     * a listener may add or remove listeners while being notified; the loop in notifyStateChanged
     * keeps iterating over the snapshot it started with.
     */
    public void addStateListener(StateListener listener) {
        listeners.add(listener);
    }

    public void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    private void notifyStateChanged() {
        for (StateListener listener : listeners) {
            // Listeners are called on whichever thread changed the state, such as the RPC caller
            // or the main thread for HangupTask.
            listener.onStateChanged(this, state);
        }
    }

    public void setAsIntentExtra(Intent it) {
        // info is Parcelable, so it travels in the Intent through RtcDialogInfo.writeToParcel.
        it.putExtra("com.dalroren.intent.extra.DIALOG", info);
    }

    /**
     * INCOMING (0x1000) marks the call incoming; callId stays null until the verto.invite
     * supplies it. e.g. flags 0x90 becomes 0x1090, a video incoming call.
     */
    public static RtcDialog fromPushPayload(JSONObject payload) {
        // Missing fields read as "" for strings and 0 for flags.
        String from = payload.optString("sender");
        // mark as incoming
        int flags = payload.optInt("flags") | Contract.Messages.INCOMING;
        String rdest = payload.optString("rdest");
        // The flags include INCOMING, so the constructor does not generate a UUID and callId stays
        // null.
        RtcDialogInfo call = new RtcDialogInfo(null, from, flags, rdest);
        return new RtcDialog(call);
    }

    /**
     * Runs once on the Timer's own thread after PENDING_CALL_TIME_OUT; once the timer is cancelled
     * it never runs.
     */
    final class HangupTask extends TimerTask {
        @Override
        public void run() {
            // The check and the hang-up run on the main thread, where the call is accepted.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Dont terminate call if in progress.
                    if (state == NEW) {
                        // The state is read again here because it may have left NEW between the
                        // timer firing and this posted code running.
                        hangup();
                    }
                }
            });
        }
    }
}
