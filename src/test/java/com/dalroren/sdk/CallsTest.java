/*
 * Exercises the call client end to end against a live backend: outgoing and incoming calls, remote
 * and local hang-ups, phone numbers, push-driven incoming and missed calls, and the pending-call
 * timeout. Before each test, bob is logged in as a VertoPeer that receives and sends verto
 * messages (invite, answer, bye) for the far end, and alice is signed up and connected. Dialog
 * state changes are collected by a listener, so tests can compare exact sequences such as
 * PROGRESS, ANSWER, END. launchInCallActivity only records an intent under Robolectric, so
 * startInCallActivity must follow it to build the screen.
 */
package com.dalroren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.ViewGroup;
import android.widget.Button;

import com.dalroren.sdk.db.Contract;
import com.dalroren.sdk.ui.InCallActivity;
import com.dalroren.sdk.ui.RtcMediaView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.webrtc.VideoRendererGui;

public class CallsTest extends BackendTestCase {
    /**
     * Read when each test instance is built, so restoreHandler can put the process-wide default
     * handler back and a handler replaced during one test does not carry into the next.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    private JSONObject bobLogin;
    private VertoPeer bob;

    @Before
    public void aliceAndBob() throws Exception {
        // Bob's login and token are kept because later tests post messages and make REST calls on
        // his behalf.
        bobLogin = otherUser("usr:bob");
        bob = VertoPeer.login(bobLogin);
        // The events listener is added before signup so that the "connected true" event from
        // alice's connection cannot fire before anyone is listening; the await then holds the test
        // until that verto login has happened.
        RealtimeTest.Events events = new RealtimeTest.Events();
        bit6.getNotificationClient().addListener(events);
        signup("usr:alice");
        await("verto login", () -> events.events.contains("connected true"));
    }

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }

    /**
     * Only states raised after registration are recorded, so callers register right after creating
     * the dialog. CopyOnWriteArrayList is used because the callbacks and the test's await checks
     * can run on different threads.
     */
    private static List<Integer> states(RtcDialog dialog) {
        List<Integer> states = new CopyOnWriteArrayList<>();
        dialog.addStateListener((d, state) -> states.add(state));
        return states;
    }

    /** Starts the activity that launchInCallActivity asked for. */
    private InCallActivity startInCallActivity() {
        // getNextStartedActivity consumes the recorded intent, so each launch can be started only
        // once; the class-name check makes the test fail early if something else was launched.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(InCallActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its views exist when the
        // caller looks them up.
        ActivityController<InCallActivity> controller = Robolectric.buildActivity(InCallActivity.class, intent).setup();
        return controller.get();
    }

    @Test
    public void outgoingCallIsInvitedAnsweredAndHungUp() throws Exception {
        // The second argument asks for video, which the test confirms by finding an m=video
        // section in the invite's SDP.
        RtcDialog dialog = bit6.getCallClient().startCall(Address.parse("usr:bob"), true);
        List<Integer> states = states(dialog);
        dialog.launchInCallActivity(app);
        InCallActivity activity = startInCallActivity();

        JSONObject invite = bob.take("verto.invite");
        // Until bob answers, PROGRESS is the only state the dialog has reported.
        assertEquals(List.of(RtcDialog.PROGRESS), states);
        assertEquals("usr:alice", invite.getString("caller_id_name"));
        assertTrue(invite.getString("sdp").contains("m=video"));
        String callId = invite.getString("callID");

        // A minimal audio-only SDP is enough for the answer; the callID in dialogParams ties it to
        // the invite just taken.
        bob.send("verto.answer", new JSONObject().put("sdp", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 0\r\n")
                .put("dialogParams", new JSONObject().put("callID", callId)));
        await("answer", () -> states.contains(RtcDialog.ANSWER));

        // Aspect fit, asked for by false, reaches the remote video.
        RtcMediaView view = (RtcMediaView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        view.setScaleFill(false);
        // The engine's private remoteRender field is read by reflection to see the scaling type
        // that setScaleFill(false) reached.
        Field remoteRender = dialog.getEngine().getClass().getDeclaredField("remoteRender");
        remoteRender.setAccessible(true);
        assertEquals(VideoRendererGui.ScalingType.SCALE_ASPECT_FIT, ((VideoRendererGui.Renderer) remoteRender.get(dialog.getEngine())).scalingType);

        // Hanging up sends verto.bye with the same callID, adds END as the last state, removes the
        // dialog from the client's list, and, with no calls left, finishes the activity.
        dialog.hangup();
        assertEquals(callId, bob.take("verto.bye").getString("callID"));
        assertEquals(List.of(RtcDialog.PROGRESS, RtcDialog.ANSWER, RtcDialog.END), states);
        assertTrue(bit6.getCallClient().getRtcDialogs().isEmpty());
        await("screen closed", activity::isFinishing);

        // A call added to the view after every call ended is connected too.
        view.addRtcDialog(bit6.getCallClient().startCall(Address.parse("usr:bob"), true));
        bob.take("verto.invite");
    }

    @Test
    public void remoteByeEndsTheCallAndHangUpButtonEndsAll() throws Exception {
        VertoPeer carol = VertoPeer.login(otherUser("usr:carol"));
        // Both calls are audio only, and only the call to bob is launched on screen; carol's call
        // shares the same in-call activity.
        RtcDialog toBob = bit6.getCallClient().startCall(Address.parse("usr:bob"), false);
        RtcDialog toCarol = bit6.getCallClient().startCall(Address.parse("usr:carol"), false);
        List<Integer> bobStates = states(toBob);
        List<Integer> carolStates = states(toCarol);
        toBob.launchInCallActivity(app);
        InCallActivity activity = startInCallActivity();
        String bobCall = bob.take("verto.invite").getString("callID");
        carol.take("verto.invite");

        // Only bob's callID is named, so the bye must end that dialog alone and leave carol's
        // dialog as the client's only call.
        bob.send("verto.bye", new JSONObject().put("dialogParams", new JSONObject().put("callID", bobCall)));
        await("remote bye", () -> bobStates.contains(RtcDialog.END));
        assertEquals(List.of(toCarol), bit6.getCallClient().getRtcDialogs());
        // The screen stays open while any call remains.
        assertFalse(activity.isFinishing());

        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The hang-up button is taken as the second child of the layout; its label is checked so a
        // reordered layout fails here instead of clicking the wrong view.
        Button hangup = (Button) layout.getChildAt(1);
        assertEquals("Hang up", hangup.getText().toString());
        // A single click ends every remaining call: carol receives a bye, her dialog reaches END,
        // the list empties and the screen closes.
        hangup.performClick();
        carol.take("verto.bye");
        assertTrue(carolStates.contains(RtcDialog.END));
        assertTrue(bit6.getCallClient().getRtcDialogs().isEmpty());
        await("screen closed", activity::isFinishing);
    }

    @Test
    public void phoneCallsNeedAValidNumberAndHangupAllEndsEveryCall() {
        // The number is reduced to its digits with the leading plus kept: "+1 (555) 123-4567"
        // becomes "pstn:+15551234567", and a phone call never carries video.
        RtcDialog phone = bit6.getCallClient().startPhoneCall("+1 (555) 123-4567");
        assertEquals("pstn:+15551234567", phone.getOther());
        assertFalse(phone.hasVideo());
        // "12" is rejected and startPhoneCall returns null, so only the valid phone call and the
        // call to bob are counted below.
        assertNull(bit6.getCallClient().startPhoneCall("12"));
        RtcDialog other = bit6.getCallClient().startCall(Address.parse("usr:bob"), false);
        assertEquals(2, bit6.getCallClient().getRtcDialogs().size());

        List<Integer> states = states(other);
        // hangupAll ends both dialogs; the call to bob reports END exactly once.
        bit6.getCallClient().hangupAll();
        assertTrue(bit6.getCallClient().getRtcDialogs().isEmpty());
        assertEquals(List.of(RtcDialog.END), states);
    }

    /** Plays the push service: the push goes to the SDK's receiver, and each service it starts runs. */
    private void push(int flags) throws Exception {
        // The action and package restrict delivery to the SDK's own receiver in this app; flags
        // travel as a string, as in a push payload, and sender and rdest name bob.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("flags", String.valueOf(flags)).putExtra("sender", "usr:bob").putExtra("rdest", "usr:bob");
        app.sendBroadcast(push);
        runStartedServices();
    }

    @Test
    public void incomingCallFromPushIsAcceptedAndAnswered() throws Exception {
        List<RtcDialog> launched = new CopyOnWriteArrayList<>();
        // Stands in for the app's handler of the incoming-call broadcast: it checks the intent
        // type, recovers the dialog and launches the in-call screen, recording the dialog so the
        // test can wait for it.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                assertEquals(Bit6.INTENT_TYPE_INCOMING_CALL, Bit6.getIntentType(intent));
                RtcDialog dialog = bit6.getCallClient().getDialogFromIntent(intent);
                launched.add(dialog);
                dialog.launchInCallActivity(context);
            }
        }, new IntentFilter(app.getPackageName() + Bit6.INCOMING_CALL_INTENT_SUFFIX));

        // The invite reaches the server before the push arrives; callID "call-1" is what alice's
        // answer must echo back, and destination_number pairs alice's address with the API key
        // after "@".
        bob.send("verto.invite", new JSONObject().put("sdp", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 0\r\n")
                .put("dialogParams", new JSONObject().put("callID", "call-1")
                        .put("destination_number", "usr:alice@" + API_KEY).put("caller_id_name", "usr:bob")));
        push(Contract.Messages.TYPE_INC_CALL);
        await("incoming call broadcast", () -> !launched.isEmpty());
        RtcDialog dialog = launched.get(0);
        assertFalse(dialog.isOutgoing());
        List<Integer> states = states(dialog);
        // Opening the in-call screen for this incoming dialog is what sends the answer checked
        // below.
        startInCallActivity();

        JSONObject answer = bob.take("verto.answer");
        assertEquals("call-1", answer.getString("callID"));
        assertTrue(answer.getString("sdp").startsWith("v=0"));
        assertTrue(states.contains(RtcDialog.ANSWER));
    }

    @Test
    public void missedCallPushEndsTheDialogAsMissed() throws Exception {
        Intent incoming = new Intent(app.getPackageName() + Bit6.INCOMING_CALL_INTENT_SUFFIX);
        // A dialog built from a push payload and stored in an intent, then recovered through the
        // call client, becomes a tracked dialog that the later missed-call push can end.
        RtcDialog.fromPushPayload(new JSONObject().put("sender", "usr:bob").put("flags", Contract.Messages.TYPE_INC_CALL)).setAsIntentExtra(incoming);
        RtcDialog dialog = bit6.getCallClient().getDialogFromIntent(incoming);
        List<Integer> states = states(dialog);

        push(Contract.Messages.TYPE_MISSED_CALL);
        await("missed call", () -> states.contains(RtcDialog.END));
        // A missed call reports MISSED before END, and afterwards the client tracks no calls.
        assertEquals(List.of(RtcDialog.MISSED, RtcDialog.END), states);
        assertTrue(bit6.getCallClient().getRtcDialogs().isEmpty());
    }

    @Test
    public void incomingMessagePushMakesTheSdkSync() throws Exception {
        // Going to the background closes the socket, so the message bob posts next cannot arrive
        // over it.
        bit6.onBackground();
        await("socket closed", () -> !bit6.isWebSocketConnected());
        call("POST", "/app/1/me/messages", bobLogin.getString("token"), new JSONObject().put("other", "usr:alice").put("content", "while away"));
        // No message is stored yet, which shows that only the push below leads to the sync.
        assertEquals(0, count(Contract.Messages.CONTENT_URI, null));

        // TYPE_TEXT combined with INCOMING marks the push as a received text message.
        push(Contract.Messages.TYPE_TEXT | Contract.Messages.INCOMING);
        await("synced", () -> count(Contract.Messages.CONTENT_URI, "content=?", "while away") == 1);
    }

    @Test
    public void callLeftNewHangsUpAfterThePendingTimeout() throws Exception {
        // The private static timeout is read and then set to 1 by reflection so the test finishes
        // quickly; the finally block restores the old value for the tests that follow.
        Field timeout = RtcDialog.class.getDeclaredField("PENDING_CALL_TIME_OUT");
        timeout.setAccessible(true);
        int seconds = timeout.getInt(null);
        timeout.setInt(null, 1);
        try {
            RtcDialog dialog = bit6.getCallClient().startCall(Address.parse("usr:bob"), false);
            List<Integer> states = states(dialog);
            // Bob never answers, so the dialog stays pending until the shortened timeout ends it
            // and it leaves the client's list.
            await("timeout", () -> states.contains(RtcDialog.END));
            assertFalse(bit6.getCallClient().getRtcDialogs().contains(dialog));
        } finally {
            timeout.setInt(null, seconds);
        }
    }
}
