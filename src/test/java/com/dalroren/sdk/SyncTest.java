package com.dalroren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dalroren.sdk.db.Contract;

import org.json.JSONObject;
import org.junit.Test;

public class SyncTest extends BackendTestCase {

    @Test
    public void syncStoresMessagesIdentitiesDevicesAndKeepsTheEtag() throws Exception {
        otherUser("usr:alice");
        JSONObject bob = otherUser("usr:bob");
        for (String text : new String[] {"one", "two"}) {
            call("POST", "/app/1/me/messages", bob.getString("token"), new JSONObject().put("other", "usr:alice").put("content", text));
        }
        call("POST", "/app/1/me/devices", bob.getString("token"), new JSONObject().put("id", "bob-phone"));

        Result login = new Result();
        bit6.getSessionClient().login(Address.parse("usr:alice"), "secret", login);
        assertTrue(await(login).success);
        await("synced", () -> count(Contract.Conversations.CONTENT_URI, "id=? AND unread_maessage_count=2", "usr:bob") == 1
                && count(Contract.Identities.CONTENT_URI, "id=?", "usr:alice") == 1);
        assertEquals(2, count(Contract.Messages.CONTENT_URI, "other=? AND me=?", "usr:bob", "usr:alice"));
        assertEquals(0, count(Contract.Devices.CONTENT_URI, "id=?", "bob-phone"));

        // Push registration sends this device to the server after login; the next sync stores it.
        Prefs prefs = new Prefs(app);
        await("push registration", () -> prefs.getPushRegistrationId() != null);
        shadowOf(Looper.getMainLooper()).idle(); // the preference listener queues the device request before this sync
        bit6.sync();
        await("own device", () -> count(Contract.Devices.CONTENT_URI, null) == 1);
        long etag = prefs.getServerSyncStamp();
        assertTrue(etag > 0);

        // Nothing changed on the server: with the ETag sent back it answers 304, so rows removed
        // here stay removed.
        app.getContentResolver().delete(Contract.Messages.CONTENT_URI, null, null);
        bit6.sync();
        settle();
        assertEquals(0, count(Contract.Messages.CONTENT_URI, null));
        assertEquals(etag, prefs.getServerSyncStamp());

        // A change gives a new ETag and a full answer.
        call("POST", "/app/1/me/messages", bob.getString("token"), new JSONObject().put("other", "usr:alice").put("content", "three"));
        bit6.sync();
        await("resynced", () -> count(Contract.Messages.CONTENT_URI, null) == 3);
        assertTrue(prefs.getServerSyncStamp() > etag);
    }
}
