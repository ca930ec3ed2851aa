/*
 * Runs the SDK end to end under Robolectric against an in-process Backend. It starts the backend
 * and sets the SDK endpoint system property to the backend's base URL before calling Bit6.init. It
 * then signs up, sends a text, syncs, and prints each conversation read through the content
 * resolver. SDK callbacks run only when the Robolectric main looper is idled, so waitFor and
 * loopUntil pump that looper while polling an AtomicBoolean that the callback sets.
 */
package com.dalroren.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;

import com.dalroren.backend.Backend;
import com.dalroren.sdk.Address;
import com.dalroren.sdk.Bit6;
import com.dalroren.sdk.ResultHandler;
import com.dalroren.sdk.db.Contract;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: an app signs up, sends a text message, syncs and lists its conversations,
 * with the SDK pointed at the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

    @Test
    public void run() throws Exception {
        Backend backend = new Backend("example-key");
        backend.start();
        // The key given to Backend and the key passed to init are the same string, "example-key".
        System.setProperty("com.dalroren.sdk.endpoint", backend.baseUrl());

        Application app = RuntimeEnvironment.getApplication();
        Bit6 bit6 = Bit6.getInstance();
        bit6.init(app, "example-key");

        // waitFor prints the success flag and any message from the ResultHandler. It stops waiting
        // after about ten seconds without failing the test.
        waitFor(cb -> bit6.getSessionClient().signup(Address.parse("usr:alice"), "secret", cb));
        // A note to herself: the stand-in knows no other user yet.
        AtomicBoolean sent = new AtomicBoolean();
        bit6.getMessageClient().compose(Address.parse("usr:alice")).text("Hello from the README")
                .send((message, status) -> {
                    System.out.println("status=" + status);
                    sent.set(true);
                });
        // If the send callback never runs, loopUntil gives up after its time budget and the test
        // carries on regardless.
        loopUntil(sent);
        bit6.sync();
        // The first pass delivers the sync's reply, the second lets the work it queued finish.
        for (int i = 0; i < 2; i++) {
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Each row from this URI carries conversation columns and the last message's
        // Messages.CONTENT column, all looked up by name, since the projection is null.
        try (Cursor c = app.getContentResolver().query(Contract.Conversations.CONTENT_URI_WITH_LAST_MESSAGE, null, null, null, null)) {
            while (c.moveToNext()) {
                System.out.println("Conversation " + c.getString(c.getColumnIndex(Contract.Conversations.ID))
                        + ": " + c.getString(c.getColumnIndex(Contract.Messages.CONTENT))
                        + " (unread " + c.getInt(c.getColumnIndex(Contract.Conversations.UNREAD_MESSAGE_COUNT)) + ")");
            }
        }

        // The SDK is destroyed before the backend it talks to is stopped.
        bit6.destroy();
        backend.stop();
    }

    /**
     * Adapts an SDK method that takes a ResultHandler, so waitFor can start it with its own
     * handler.
     */
    interface Call {
        void start(ResultHandler cb);
    }

    private static void waitFor(Call call) throws InterruptedException {
        AtomicBoolean done = new AtomicBoolean();
        call.start((success, message) -> {
            System.out.println("success=" + success + (message != null ? " " + message : ""));
            done.set(true);
        });
        loopUntil(done);
    }

    private static void loopUntil(AtomicBoolean done) throws InterruptedException {
        // Each pass runs the main looper's queued work and then sleeps 10 ms, so the wait lasts at
        // most about 1000 × 10 ms = 10 s. The method returns silently whether or not the flag was
        // set.
        for (int i = 0; i < 1000 && !done.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
