/*
 * Sends text, attachment and location messages as alice and checks three views of each: statuses
 * reported to a shared listener, rows in the content provider, and the messages the server returns
 * through REST. Helpers turn a provider row into a JSONObject and fetch server state with the
 * stored user token. Tests also cover deleting messages and conversations and marking a
 * conversation read, with local changes checked before or alongside the server ones.
 */
package com.dalroren.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.dalroren.sdk.db.Contract;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MessagingTest extends BackendTestCase {

    /**
     * Shared by every send in a test; sendText clears it first, while other tests clear it
     * themselves or expect it to hold all statuses so far.
     */
    private final List<Integer> statuses = new CopyOnWriteArrayList<>();
    private final MessageStatusListener listener = (m, status) -> statuses.add(status);

    /**
     * Copies the first matching row into a JSONObject as strings. A null column removes its key,
     * so optString on it gives "". JSONException is rethrown unchecked so the helper can run
     * inside await lambdas.
     */
    private JSONObject row(Uri uri, String where, String... args) {
        try (Cursor c = app.getContentResolver().query(uri, null, where, args, null)) {
            assertTrue("no row in " + uri, c.moveToFirst());
            JSONObject o = new JSONObject();
            for (String name : c.getColumnNames()) {
                o.put(name, c.getString(c.getColumnIndex(name)));
            }
            return o;
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    private JSONArray serverMessages() throws Exception {
        // The user token saved by the SDK at signup or login is reused to read alice's messages
        // from the server.
        String token = new Prefs(app).getUserToken();
        return new JSONObject(call("GET", "/app/1/me", token, null)).getJSONArray("messages");
    }

    private JSONObject sendText(String to, String text) throws Exception {
        statuses.clear();
        // Waiting for the first status only; a text message reports a single status, SENT or
        // FAILED.
        bit6.getMessageClient().compose(Address.parse(to)).text(text).send(listener);
        await("send", () -> !statuses.isEmpty());
        return row(Contract.Messages.CONTENT_URI, "content=?", text);
    }

    @Test
    public void textMessageGetsTheServerIdAndStatusSent() throws Exception {
        otherUser("usr:bob");
        signup("usr:alice");

        JSONObject message = sendText("usr:bob", "hello");
        // A text message goes straight to SENT with no preparing or uploading steps.
        assertEquals(List.of(Contract.Messages.STATUS_SENT), statuses);
        // The server id is written to the row later than the SENT status, so it is awaited.
        await("server id", () -> serverId("hello") != null);
        assertEquals(serverMessages().getJSONObject(0).getString("id"), serverId("hello"));

        JSONObject conv = row(Contract.Conversations.CONTENT_URI, "id=?", "usr:bob");
        // The conversation's last_message_id holds the message's row _id, and the message's
        // conversation_id holds the conversation's row _id.
        assertEquals(message.getString("_id"), conv.getString("last_message_id"));
        assertEquals(conv.getString("_id"), message.getString("conversation_id"));
    }

    private String serverId(String text) {
        String id = row(Contract.Messages.CONTENT_URI, "content=?", text).optString("id");
        // An empty id means the server id has not been stored yet.
        return id.isEmpty() ? null : id;
    }

    @Test
    public void sendToAnUnknownUserFails() throws Exception {
        signup("usr:alice");
        JSONObject message = sendText("usr:nobody", "lost");
        assertEquals(List.of(Contract.Messages.STATUS_FAILED), statuses);
        // A failed send never gets a server id.
        assertEquals("", message.optString("id"));
    }

    @Test
    public void attachmentUploadsThumbnailAndFileThenSends() throws Exception {
        otherUser("usr:bob");
        signup("usr:alice");
        File image = new File(app.getCacheDir(), "photo.png");
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "png", image);

        bit6.getMessageClient().compose(Address.parse("usr:bob")).attach(image.getAbsolutePath()).send(listener);
        await("attachment sent", () -> statuses.contains(Contract.Messages.STATUS_SENT) || statuses.contains(Contract.Messages.STATUS_FAILED));
        // An attachment goes through PREPARING, then UPLOADED, then SENT, in that order.
        assertEquals(List.of(Contract.Messages.STATUS_PREPARING, Contract.Messages.STATUS_UPLOADED, Contract.Messages.STATUS_SENT), statuses);

        await("data with urls", () -> row(Contract.Messages.CONTENT_URI, null).optString("data").contains("attach"));
        JSONObject data = new JSONObject(row(Contract.Messages.CONTENT_URI, null).getString("data"));
        assertEquals("image/png", data.getString("type"));
        // This 640x480 image is under 1 MB, so the uploaded file matches the local bytes exactly;
        // a thumbnail is uploaded as well.
        assertArrayEquals(Files.readAllBytes(image.toPath()), fetch(data.getString("attach")));
        assertTrue(fetch(data.getString("thumb")).length > 0);

        JSONObject sent = serverMessages().getJSONObject(0).getJSONObject("data");
        // The server keeps its own "attach-" key for the file, not the URL stored locally.
        assertTrue(sent.getString("attach").startsWith("attach-"));

        // An image over 1 MB is sent resized to fit 1024x1024, whole.
        BufferedImage noise = new BufferedImage(1200, 900, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(1);
        for (int x = 0; x < 1200; x++) {
            for (int y = 0; y < 900; y++) {
                noise.setRGB(x, y, random.nextInt());
            }
        }
        File big = new File(app.getCacheDir(), "big.png");
        ImageIO.write(noise, "png", big);
        assertTrue(big.length() > 1024 * 1024);
        statuses.clear();
        bit6.getMessageClient().compose(Address.parse("usr:bob")).attach(big.getAbsolutePath()).send(listener);
        await("big attachment sent", () -> statuses.contains(Contract.Messages.STATUS_SENT));
        await("big data with urls", () -> count(Contract.Messages.CONTENT_URI, "data LIKE ?", "%attach%") == 2);
        // MAX(_id) picks the newest message, the big image.
        JSONObject bigData = new JSONObject(row(Contract.Messages.CONTENT_URI, "_id=(SELECT MAX(_id) FROM messages)").getString("data"));
        BufferedImage resized = ImageIO.read(new ByteArrayInputStream(fetch(bigData.getString("attach"))));
        // Fitting 1200x900 into 1024x1024 scales by 1024/1200, giving 1024 by 900*1024/1200 = 768,
        // with the aspect ratio kept.
        assertEquals(1024, resized.getWidth());
        assertEquals(768, resized.getHeight());
    }

    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void currentLocationIsSentAsGeoMessage() throws Exception {
        otherUser("usr:bob");
        signup("usr:alice");
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS enabled and a fix at 52.5, 13.4 simulated, sendMyCurrentLocation has a location
        // to send.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.4);
        shadowOf(lm).simulateLocation(fix);

        bit6.getMessageClient().sendMyCurrentLocation(Address.parse("usr:bob"), listener);
        await("geo sent", () -> !statuses.isEmpty());
        assertEquals(List.of(Contract.Messages.STATUS_SENT), statuses);

        JSONObject row = row(Contract.Messages.CONTENT_URI, null);
        assertEquals(Contract.Messages.TYPE_GEOLOC, Contract.Messages.getType(row.getInt("flags")));
        assertEquals(LocationHelper.getThumbnailUrl(52.5, 13.4), row.getString("thumb_uri"));
        Message.GeoLocation geo = (Message.GeoLocation) Message.getData(row.getString("data"), row.getInt("flags"));
        // The map URI repeats the coordinates as the query, with the comma encoded as %2C, and
        // uses zoom 16.
        assertEquals("geo:52.5,13.4?q=52.5%2C13.4&z=16", geo.getMapUri().toString());
        // The server's flags carry the message type in the TYPE_MASK bits.
        assertEquals(Contract.Messages.TYPE_GEOLOC, serverMessages().getJSONObject(0).getInt("flags") & Contract.Messages.TYPE_MASK);

        // Without a listener the location is sent all the same.
        bit6.getMessageClient().sendMyCurrentLocation(Address.parse("usr:bob"), null);
        settle();
        // Two server messages show the listener-less send went out too.
        assertEquals(2, serverMessages().length());
    }

    @Test
    public void deleteMessageAndConversationLocallyAndOnTheServer() throws Exception {
        otherUser("usr:bob");
        otherUser("usr:carol");
        signup("usr:alice");
        JSONObject first = sendText("usr:bob", "one");
        JSONObject second = sendText("usr:bob", "two");
        sendText("usr:carol", "three");
        // Both later messages need server ids before deleting, so the deletes also reach the
        // server.
        await("server ids", () -> serverId("two") != null && serverId("three") != null);

        Result deleted = new Result();
        bit6.getMessageClient().deleteMessage(second.getString("_id"), deleted);
        assertTrue(await(deleted).success);
        // After "two" is deleted, bob's conversation falls back to "one" as its last message, and
        // the server holds 2 of the 3 messages.
        assertEquals(first.getString("_id"), row(Contract.Conversations.CONTENT_URI, "id=?", "usr:bob").getString("last_message_id"));
        assertEquals(2, serverMessages().length());

        Result missing = new Result();
        bit6.getMessageClient().deleteMessage(second.getString("_id"), missing);
        // The message is already gone, so a second delete fails.
        assertFalse(missing.success);

        Result conv = new Result();
        String convId = row(Contract.Conversations.CONTENT_URI, "id=?", "usr:carol").getString("_id");
        bit6.getMessageClient().deleteConversation(convId, conv);
        assertTrue(await(conv).success);
        assertEquals(0, count(Contract.Conversations.CONTENT_URI, "id=?", "usr:carol"));
        // Deleting a conversation removes its row and every message in it, locally and on the
        // server, leaving only bob's "one".
        assertEquals(0, count(Contract.Messages.CONTENT_URI, "conversation_id=?", convId));
        JSONArray left = serverMessages();
        assertEquals(1, left.length());
        assertEquals("usr:bob", left.getJSONObject(0).getString("other"));
    }

    @Test
    public void markConversationAsReadUpdatesTheServerAndTheMessages() throws Exception {
        JSONObject alice = otherUser("usr:alice");
        JSONObject bob = otherUser("usr:bob");
        // Bob's message is posted before alice logs in, so the login sync is what brings it in as
        // one unread message.
        call("POST", "/app/1/me/messages", bob.getString("token"), new JSONObject().put("other", "usr:alice").put("content", "hi"));
        Result login = new Result();
        bit6.getSessionClient().login(Address.parse("usr:alice"), "secret", login);
        assertTrue(await(login).success);
        await("synced message", () -> count(Contract.Conversations.CONTENT_URI, "id=? AND unread_maessage_count=1", "usr:bob") == 1);

        String convId = row(Contract.Conversations.CONTENT_URI, "id=?", "usr:bob").getString("_id");
        bit6.getMessageClient().markConversationAsRead(convId);
        // The unread count is zero straight away, without waiting for the server.
        assertEquals(0, row(Contract.Conversations.CONTENT_URI, "id=?", "usr:bob").getInt("unread_maessage_count"));
        // The message's READ status is set later, and the server's flags for that message end up
        // READ as well.
        await("message read", () -> Contract.Messages.getStatus(row(Contract.Messages.CONTENT_URI, null).optInt("flags")) == Contract.Messages.STATUS_READ);
        int flags = new JSONObject(call("GET", "/app/1/me", alice.getString("token"), null)).getJSONArray("messages").getJSONObject(0).getInt("flags");
        assertEquals(Contract.Messages.STATUS_READ, Contract.Messages.getStatus(flags));
    }
}
