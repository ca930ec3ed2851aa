/*
 * Inserts two conversations and one message through the content resolver, then checks that the
 * conversations-with-last-message view returns every conversation, with message columns joined in
 * where LAST_MESSAGE_ID is set and null where it is not. Ids returned by each insert are parsed
 * from the URIs and reused to link the rows, and a delete by item URI is checked at the end.
 */
package com.dalroren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalroren.sdk.db.Bit6ContentProvider;
import com.dalroren.sdk.db.Contract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentProviderTest {

    @Test
    public void conversationsWithLastMessageJoinTheLastMessage() {
        Context context = RuntimeEnvironment.getApplication();
        // The authority is set up for this context before any resolver call uses the Contract
        // URIs.
        Bit6ContentProvider.initAuthority(context);
        ContentResolver cr = context.getContentResolver();

        ContentValues conv = new ContentValues();
        conv.put(Contract.Conversations.ID, "usr:bob");
        // The numeric row id is taken from the returned URI; messages reference their conversation
        // by this _id, not by the "usr:bob" text id.
        long convId = ContentUris.parseId(cr.insert(Contract.Conversations.CONTENT_URI, conv));
        ContentValues empty = new ContentValues();
        empty.put(Contract.Conversations.ID, "usr:carol");
        // Carol's conversation gets UPDATED 1 while bob's gets 2 below, and no message is linked
        // to carol.
        empty.put(Contract.Conversations.UPDATED, 1L);
        cr.insert(Contract.Conversations.CONTENT_URI, empty);

        ContentValues msg = new ContentValues();
        msg.put(Contract.Messages.CONVERSATION_ID, convId);
        msg.put(Contract.Messages.CONTENT, "hello");
        Uri msgUri = cr.insert(Contract.Messages.CONTENT_URI, msg);

        ContentValues last = new ContentValues();
        last.put(Contract.Conversations.LAST_MESSAGE_ID, ContentUris.parseId(msgUri));
        last.put(Contract.Conversations.UPDATED, 2L);
        // An update through the item URI touches exactly that one row.
        assertEquals(1, cr.update(ContentUris.withAppendedId(Contract.Conversations.CONTENT_URI, convId), last, null, null));

        try (Cursor c = cr.query(Contract.Conversations.CONTENT_URI_WITH_LAST_MESSAGE, null, null, null, null)) {
            // Two rows means carol's conversation is kept even though it has no last message.
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("usr:bob", c.getString(c.getColumnIndex(Contract.Conversations.ID)));
            assertEquals("hello", c.getString(c.getColumnIndex(Contract.Messages.CONTENT)));
            c.moveToNext();
            // Carol's row has no joined message, so its message content column is null.
            assertNull(c.getString(c.getColumnIndex(Contract.Messages.CONTENT)));
        }

        // Deleting by the message's item URI removes one row and leaves the messages table empty.
        assertEquals(1, cr.delete(msgUri, null, null));
        try (Cursor c = cr.query(Contract.Messages.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
