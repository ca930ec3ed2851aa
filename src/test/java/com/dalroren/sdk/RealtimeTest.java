package com.dalroren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.dalroren.sdk.db.Contract;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RealtimeTest extends BackendTestCase {

    /** Records what the NotificationClient reports. */
    static final class Events implements NotificationClient.Listener {
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override
        public void onTypingReceived(String sender) {
            events.add("typing " + sender);
        }

        @Override
        public void onNotificationReceived(String sender, String name, JSONObject notification) {
            events.add(name + " " + sender);
        }

        @Override
        public void onConnectedChanged(boolean isConnected) {
            events.add("connected " + isConnected);
        }
    }

    private final Events events = new Events();

    private void awaitEvent(String event) {
        await(event, () -> events.events.contains(event));
        events.events.remove(event);
    }

    @Test
    public void socketConnectsAfterLoginAndFollowsForegroundBackgroundAndLogout() throws Exception {
        bit6.getNotificationClient().addListener(events);
        signup("usr:alice");
        awaitEvent("connected true");
        assertTrue(bit6.getNotificationClient().isConnected());

        bit6.onBackground();
        awaitEvent("connected false");

        // A token older than two days is refreshed when the app comes back, and a config older
        // than ten minutes is fetched again before the socket connects.
        Prefs prefs = new Prefs(app);
        String token = prefs.getUserToken();
        prefs.setLastTokenTimestamp(System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000);
        prefs.setLastConfigTimestamp(0);
        prefs.saveVertoUrl("");
        bit6.onForeground();
        awaitEvent("connected true");
        await("new token", () -> !prefs.getUserToken().equals(token));
        assertEquals(backend.vertoUrl(), prefs.getVertoUrl());
        assertTrue(bit6.getSessionClient().isAuthenticated());

        bit6.getSessionClient().logout();
        awaitEvent("connected false");
        assertFalse(bit6.getNotificationClient().isConnected());

        // A link that drops schedules a reconnect, which a disconnect before it fires cancels.
        AtomicInteger closed = new AtomicInteger();
        JsonRpc rpc = new JsonRpc() {
            @Override
            protected void onDisconnected() {
                closed.incrementAndGet();
            }
        };
        rpc.connect(backend.vertoUrl());
        await("rpc open", rpc::isConnected);
        backend.stop();
        await("rpc drop", () -> closed.get() == 1);
        rpc.disconnect();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, closed.get());
    }

    @Test
    public void typingAndCustomNotificationsGoBothWays() throws Exception {
        VertoPeer bob = VertoPeer.login(otherUser("usr:bob"));
        bit6.getNotificationClient().addListener(events);
        signup("usr:alice");
        awaitEvent("connected true");

        bit6.getNotificationClient().sendTypingNotification(Address.parse("usr:bob"));
        JSONObject body = new JSONObject(bob.take("verto.info").getJSONObject("msg").getString("body"));
        assertEquals("typing", body.getString("type"));
        assertEquals("usr:alice", body.getString("from"));
        bit6.getNotificationClient().sendNotification(Address.parse("usr:bob"), "ping");
        assertEquals("_ping", new JSONObject(bob.take("verto.info").getJSONObject("msg").getString("body")).getString("type"));

        bob.info("usr:alice", new JSONObject().put("type", "typing").put("from", "usr:bob"));
        awaitEvent("typing usr:bob");
        bob.info("usr:alice", new JSONObject().put("type", "_wave").put("from", "usr:bob"));
        awaitEvent("wave usr:bob");
        assertFalse(events.events.contains("typing usr:bob"));

        // A typing message that arrives after destroy still gets its reply.
        VertoRpc.VertoRpcHandler handler = new VertoRpc(bit6).new VertoRpcHandler(bit6);
        bit6.destroy();
        List<Object> replies = new CopyOnWriteArrayList<>();
        handler.handleRpcCall("verto.info", new JSONObject().put("msg", new JSONObject().put("body", "{\"type\":\"typing\"}")), new JsonRpc.RpcResponse() {
            @Override
            public void onResult(Object data) {
                replies.add(data);
            }

            @Override
            public void onError(int code, String msg) {
            }
        });
        assertEquals(1, replies.size());
    }

    @Test
    public void realTimeUpdateAndPresenceReachTheProvider() throws Exception {
        JSONObject bob = otherUser("usr:bob");
        call("POST", "/app/1/groups/", bob.getString("token"), new JSONObject().put("id", "club"));
        bit6.getNotificationClient().addListener(events);
        signup("usr:alice");
        awaitEvent("connected true");
        Result joined = new Result();
        bit6.joinGroup("club", joined);
        assertTrue(await(joined).success);
        bit6.sync();
        await("bob as member", () -> count(Contract.Members.CONTENT_URI, "id=?", "usr:bob") == 1);
        settle();

        call("POST", "/app/1/me/messages", bob.getString("token"), new JSONObject().put("other", "usr:alice").put("content", "live"));
        await("update", () -> count(Contract.Messages.CONTENT_URI, "content=? AND other=?", "live", "usr:bob") == 1
                && count(Contract.Conversations.CONTENT_URI, "id=? AND unread_maessage_count=1", "usr:bob") == 1);

        call("POST", "/app/1/me/profile", bob.getString("token"), new JSONObject().put("profile", new JSONObject().put("name", "Bob")));
        awaitEvent("presence usr:bob");
        try (Cursor c = app.getContentResolver().query(Contract.Members.CONTENT_URI, null, "id=?", new String[] {"usr:bob"}, null)) {
            assertTrue(c.moveToFirst());
            assertNotEquals(null, c.getString(c.getColumnIndex(Contract.Members.PROFILE)));
            assertEquals("Bob", new JSONObject(c.getString(c.getColumnIndex(Contract.Members.PROFILE))).getString("name"));
        }

        // A group update reaches the stored group, and a message without a conversation does not
        // stop the messages after it.
        otherUser("usr:carol");
        call("POST", "/app/1/groups/club/members", bob.getString("token"), new JSONObject().put("id", "usr:carol"));
        String updated = json(call("GET", "/app/1/groups/club", bob.getString("token"), null)).getString("updated");
        JSONArray messages = new JSONArray()
                .put(new JSONObject().put("id", "m1").put("me", "usr:alice").put("content", "lost"))
                .put(new JSONObject().put("id", "m2").put("me", "usr:alice").put("other", "usr:bob").put("content", "kept"));
        VertoPeer.login(bob).info("usr:alice", new JSONObject().put("type", "update").put("data",
                new JSONObject().put("groups", new JSONArray().put(new JSONObject().put("id", "club"))).put("messages", messages)));
        await("carol as member", () -> count(Contract.Members.CONTENT_URI, "id=?", "usr:carol") == 1);
        settle();
        assertEquals(1, count(Contract.Groups.CONTENT_URI, "id=? AND updated=?", "club", updated));
        assertEquals(1, count(Contract.Messages.CONTENT_URI, "content=?", "kept"));
    }
}
