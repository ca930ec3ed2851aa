package com.dalroren.sdk.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.dalroren.sdk.Bit6;
import com.dalroren.sdk.db.Contract;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushIntentServiceTest {

    private Intent handle(int flags) {
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("flags", String.valueOf(flags))
                .putExtra("sender", "usr:alice")
                .putExtra("sender_name", "Alice")
                .putExtra("content", "hi")
                .putExtra("rdest", "usr:alice");
        PushIntentService service = Robolectric.buildIntentService(PushIntentService.class, push).create().get();
        service.onHandleIntent(push);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1);
    }

    @Test
    public void pushesBecomeMessageCallAndMissedCallBroadcasts() {
        Intent message = handle(Contract.Messages.TYPE_TEXT | Contract.Messages.INCOMING);
        assertEquals("com.dalroren" + Bit6.INCOMING_MESSAGE_INTENT_SUFFIX, message.getAction());
        assertEquals("com.dalroren", message.getPackage());
        assertEquals("hi", message.getStringExtra(Bit6.INTENT_EXTRA_CONTENT));
        assertEquals("usr:alice", message.getStringExtra(Bit6.INTENT_EXTRA_FROM));
        assertEquals("Alice", message.getStringExtra(Bit6.INTENT_EXTRA_NAME));

        Intent call = handle(Contract.Messages.TYPE_INC_CALL | Contract.Messages.CHANNEL_VIDEO);
        assertEquals("com.dalroren" + Bit6.INCOMING_CALL_INTENT_SUFFIX, call.getAction());
        assertNotNull(call.getParcelableExtra(Bit6.INTENT_EXTRA_DIALOG));

        Intent missed = handle(Contract.Messages.TYPE_MISSED_CALL);
        assertEquals("com.dalroren" + Bit6.MISSED_CALL_INTENT_SUFFIX, missed.getAction());
        assertNotNull(missed.getParcelableExtra(Bit6.INTENT_EXTRA_DIALOG));

        int before = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size();
        handle(0);
        assertTrue(before == shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
    }
}
