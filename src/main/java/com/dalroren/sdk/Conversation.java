/*
 * Maps a conversation row in the content provider's Conversations table to an object and back.
 * toDb and fromDb translate between fields and columns. update and delete address the row by its
 * local _id, insert takes _id from the returned URI, and the finders load a row by _id or by
 * conversation id into a given or new object. Unread counts and the last message id can also be
 * written or read directly against the database.
 */
package com.dalroren.sdk;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalroren.sdk.db.Contract;

public class Conversation {
    /**
     * Local database row id. It stays 0 until insert or a load sets it, and update and delete do
     * nothing while it is not positive.
     */
    protected long _id;
    /**
     * Conversation id string, matched against the "id" column.
     */
    protected String id;

    private long updated;
    private int unreadCount;
    private long lastMessageId;

    private Conversation() {
    }

    protected Conversation(String convId) {
        this.id = convId;
    }

    protected String getId() {
        return id;
    }

    protected void setLastMessage(long messageId, long updated) {
        this.lastMessageId = messageId;
        // A timestamp that is not positive keeps the previous updated value, while the message id
        // still changes.
        if (updated > 0) {
            this.updated = updated;
        }
    }

    protected long getLastMessageId() {
        return lastMessageId;
    }

    protected int getUnreadCount() {
        return unreadCount;
    }

    protected void setUnreadCount(int count) {
        // Negative counts are stored as 0; for example, -3 becomes 0.
        if (count < 0) {
            count = 0;
        }
        unreadCount = count;
    }

    private ContentValues toDb(ContentValues cv) {

        // _id is not among the written columns; it is used only to address the row in update and
        // delete.
        cv.put("id", id);
        cv.put("unread_maessage_count", unreadCount);
        cv.put("last_message_id", lastMessageId);
        cv.put("updated", updated);

        return cv;
    }

    private static Conversation fromDb(Cursor c, Conversation conv) {
        // Passing an existing object refills it in place, while null makes a new one.
        if (conv == null) {
            conv = new Conversation();
        }

        conv._id = c.getLong(c.getColumnIndex("_id"));
        conv.id = c.getString(c.getColumnIndex("id"));

        conv.unreadCount = c.getInt(c.getColumnIndex("unread_maessage_count"));
        conv.lastMessageId = c.getLong(c.getColumnIndex("last_message_id"));
        conv.updated = c.getLong(c.getColumnIndex("updated"));

        return conv;
    }

    // update requires _id to be valid
    protected int update(Context context) {
        if (_id <= 0) {
            return 0; // not in db, error
        }
        ContentResolver cr = context.getContentResolver();
        ContentValues cv = toDb(new ContentValues());
        Uri uri = ContentUris.withAppendedId(Contract.Conversations.CONTENT_URI, _id);
        // Returns the number of rows the provider reports as updated, or 0 when _id is not set.
        return cr.update(uri, cv, null, null);
    }

    protected Uri insert(Context context) {

        ContentValues cv = toDb(new ContentValues());
        ContentResolver cr = context.getContentResolver();
        Uri uri = cr.insert(Contract.Conversations.CONTENT_URI, cv);
        // The new row id is parsed from the last segment of the URI returned by insert.
        _id = ContentUris.parseId(uri);
        return uri;
    }

    protected int delete(Context context) {
        if (_id <= 0) {
            return 0;
        }
        return context.getContentResolver().delete(ContentUris.withAppendedId(Contract.Conversations.CONTENT_URI, _id), null, null);

    }

    // --------- Custom SQL --------//

    protected void updateUnreadMessageCount(Context context, int count) {
        // Updates by conversation id, not _id, and leaves the unreadCount field unchanged.
        ContentValues cv = new ContentValues();
        cv.put("unread_maessage_count", count);
        context.getContentResolver().update(Contract.Conversations.CONTENT_URI, cv, "id=?", new String[]{id});
    }

    protected long findLastMessageId(Context context) {
        ContentResolver cr = context.getContentResolver();
        // Messages are linked by this conversation's local _id. Sorting by _id descending with
        // LIMIT 1 in the sort clause returns only the highest _id, and 0 means there are no
        // messages.
        Cursor c = cr.query(Contract.Messages.CONTENT_URI,
                null,
                "conversation_id=?", new String[]{String.valueOf(_id)},
                "_id DESC LIMIT 1");
        if (c.getCount() == 0) {
            c.close();
            return 0;
        }
        c.moveToFirst();
        long lastId = c.getLong(c.getColumnIndex("_id"));
        c.close();
        return lastId;
    }

    // ---- STATIC METHODS ---//

    protected static Conversation findById(Context context, long id, Conversation conversation) {
        Uri uri = ContentUris.withAppendedId(Contract.Conversations.CONTENT_URI, id);
        return findById_int(context, uri, null, null, conversation);
    }

    protected static Conversation findById(Context context, String id, Conversation conversation) {
        // Matches on the "id" column instead of building a URI from the row id.
        Uri uri = Contract.Conversations.CONTENT_URI;
        String where = "id=?";
        String[] whereArgs = new String[]{id};
        return findById_int(context, uri, where, whereArgs, conversation);
    }

    private static Conversation findById_int(Context context, Uri uri, String where, String[] whereArgs, Conversation conversation) {
        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(uri, null, where, whereArgs, null);
        // When no row matches, this returns null even if an object was passed in; otherwise the
        // first row fills that object.
        if (c.getCount() == 0) {
            conversation = null;
        } else {
            c.moveToFirst();
            conversation = Conversation.fromDb(c, conversation);
        }
        c.close();
        return conversation;
    }


}
