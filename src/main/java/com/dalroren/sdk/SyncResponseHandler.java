/*
 * Handles sync responses: on success it stores the response etag as the sync stamp and copies each
 * JSON section into Prefs or the local database. Profile and private data are saved at once.
 * Messages, devices, identities, groups and members are each handed to a one-thread executor, so
 * these jobs run one after another, in the order they were queued, away from the caller's thread.
 * The device, identity, group and member jobs keep the database in step with the server the same
 * way: load every stored row into a map, insert or update each JSON entry, remove the matched
 * keys, and delete whatever remains. destroy stops the executor once queued work is done.
 */
package com.dalroren.sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dalroren.sdk.db.Contract;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

class SyncResponseHandler extends ResponseHandler {
    private static final String TAG = "ResponseParser";

    private Context context;
    private Prefs prefs;
    /**
     * A single thread keeps jobs in order. Jobs queued from inside a running job, such as
     * parseMembers called during a group sync, run after the current job finishes.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);
    private Bit6 bit6;

    SyncResponseHandler(Context context, Prefs prefs, Bit6 bit6) {
        super(ResultHandler.EMPTY);
        this.context = context;
        this.prefs = prefs;
        this.bit6 = bit6;
    }

    @Override
    public void onResponse(boolean success, Request req) {
        // The parent handler is called whatever the outcome, and it may run while the queued parse
        // jobs are still working.
        if (success) {
            // Update last sync etag
            String etag = req.respHeaderEtag;
            try {
                if (!TextUtils.isEmpty(etag)) {
                    // The etag must parse as a long, for example "1234" gives 1234L. Anything else
                    // is logged, and the old stamp is kept.
                    prefs.setServerSyncStamp(Long.parseLong(etag));
                }
            } catch(Exception ex) {
                Log.e(TAG, "etag: " + ex.getMessage());
            }

            JSONObject json = req.respObj;
            if (json != null) parseResponseJson(json, true);
        }

        super.onResponse(success, req);
    }

    /**
     * syncResponse decides how groups are handled: a full sync reconciles the stored groups, while
     * any other response only asks Bit6 to sync each listed group id.
     */
    protected void parseResponseJson(JSONObject json, boolean syncResponse) {
        JSONArray arr;

        JSONObject profile = json.optJSONObject("profile");
        if (profile != null) {
            prefs.saveProfile(profile.toString());
        }

        JSONObject data = json.optJSONObject("data");
        if (data != null) {
            prefs.savePrivateData(data.toString());
        }

        arr = json.optJSONArray("messages");
        if (arr != null) parseMessages(arr);

        arr = json.optJSONArray("devices");
        if (arr != null) {
            executor.execute(new DeviceSyncHandler(arr, context));
        }

        arr = json.optJSONArray("identities");
        if (arr != null) {
            executor.execute(new IdentitySyncHandler(arr, context));
        }

        arr = json.optJSONArray("groups");
        if (arr != null) {
            if (syncResponse) {
                executor.execute(new GroupSyncHandler(arr, context));
            } else {
                updateGroupInfo(arr);
            }
        }
    }

    private void updateGroupInfo(JSONArray arr) {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject json = arr.optJSONObject(i);
            bit6.syncGroup(json.optString("id"));
        }
    }

    protected void parseMessages(JSONArray arr) {
        executor.execute(new MessageSyncHandler(arr, context));
    }

    protected void parseMembers(JSONArray arr, long group_id) {
        executor.execute(new MembersHandler(arr, context, group_id));
    }

    protected void parseGroup(JSONObject data) {
        executor.execute(new GroupUpdateHandler(context, data));
    }

    abstract class SyncHandler implements Runnable {
        protected Context context;
        protected JSONArray arr;

        SyncHandler(JSONArray arr, Context context) {
            this.arr = arr;
            this.context = context;
        }
    }

    /**
     * Works in two passes. The first pass makes sure every referenced conversation exists in the
     * database and caches it in convos. The second pass inserts or updates the messages against
     * those cached conversations and writes each conversation back once at the end.
     */
    final class MessageSyncHandler extends SyncHandler {
        MessageSyncHandler(JSONArray arr, Context context) {
            super(arr, context);
        }

        @Override
        public void run() {
            // First iterate all messages and create/load conversations
            Conversation conv = null;
            String convId = null;
            HashMap<String, Conversation> convos = new HashMap<>();
            int len = arr.length();
            for (int i = 0; i < len; i++) {
                JSONObject json = arr.optJSONObject(i);
                // Deleted entries are skipped, so no conversation is created just for a message
                // that is being removed.
                if (json.has("deleted")) continue;

                convId = Message.getConversationId(
                    json.optString("me"),
                    json.optString("other"));
                if (TextUtils.isEmpty(convId)) continue;

                // conv is reused while consecutive messages belong to the same conversation, which
                // saves a map lookup.
                if (conv == null || !conv.getId().equals(convId)) {
                    conv = convos.get(convId);
                }
                if (conv == null) {
                    conv = Conversation.findById(context, convId, null);
                    if (conv == null) {
                        conv = new Conversation(convId);
                        conv.insert(context);
                    }
                    convos.put(convId, conv);
                }
            }

            // Now parse all messages
            boolean isNew;
            Message empty, m;
            empty = m = Message.fromJson(null, null);
            int total = arr.length();
            for (int i = 0; i < total; i++) {
                JSONObject json = arr.optJSONObject(i);

                // Check if this message exist in our database
                String id = json.optString("id");
                m = Message.findById(context, id, empty);

                if (json.has("deleted")) {
                    if (m != null) m.delete(context);
                    continue;
                }

                // unread is the change to the conversation's unread count. A new incoming unread
                // message gives +1. A stored message that was incoming and unread, and is no
                // longer unread after apply, gives -1. Every other case gives 0.
                isNew = (m == null);
                int unread = 0;
                if (isNew) {
                    m = Message.fromJson(json, empty);
                    if (Contract.Messages.isIncoming(m.flags) && Contract.Messages.isUnread(m.flags)) {
                        unread = 1;
                    }
                } else {
                    // Update conversation unread count
                    boolean wasUnread = Contract.Messages.isIncoming(m.flags) && Contract.Messages.isUnread(m.flags);
                    boolean changed = m.apply(json);
                    if (changed) {
                        m.update(context);

                        if (wasUnread && !Contract.Messages.isUnread(m.flags)) {
                            unread = -1;
                        }
                    }
                }

                // Preload conversation; a message without one was skipped by the first pass too.
                convId = Message.getConversationId(m.me, m.other);
                // Messages without a conversation id are skipped here, just as they were in the
                // first pass.
                if (TextUtils.isEmpty(convId)) continue;
                if (conv == null || !conv.getId().equals(convId)) {
                    conv = convos.get(convId);
                }

                // If new message - insert new record
                if (isNew) {
                    m.convId = conv._id;
                    // The insert runs before setLastMessage because setLastMessage takes the new
                    // row's _id.
                    m.insert(context);
                    conv.setLastMessage(m._id, m.created);
                }

                // Unread count
                if (unread != 0) {
                    conv.setUnreadCount(conv.getUnreadCount() + unread);
                }
                Log.i("parseMessage", json.toString());
            }

            // Each conversation is written once here, carrying every last-message and unread-count
            // change from the loop.
            for (Conversation c: convos.values()) {
                c.update(context);
            }
        }
    }

    /**
     * For example, if the database holds devices A and B and the server sends B and C, then B is
     * updated, C is inserted and A is deleted.
     */
    final class DeviceSyncHandler extends SyncHandler {
        DeviceSyncHandler(JSONArray arr, Context context) {
            super(arr, context);
        }

        @Override
        public void run() {
            boolean isNew;
            Device d;

            HashMap<String, Device> devices = Device.allFromDb(context);
            for (int i = 0, len = arr.length(); i < len; i++) {
                JSONObject json = arr.optJSONObject(i);
                d = devices.get(json.optString("id"));
                isNew = (d == null); // new or old
                d = Device.fromJson(json, d);
                if (isNew) {
                    d.insert(context);
                } else {
                    d.update(context);
                }
                // The key is removed only after fromJson, using the id that the parsed device
                // carries.
                if (devices.containsKey(d.id)) {
                    devices.remove(d.id);
                }
            }

            for (Device dev: devices.values()) {
                dev.delete(context);
            }
        }
    }

    final class IdentitySyncHandler extends SyncHandler {
        IdentitySyncHandler(JSONArray arr, Context context) {
            super(arr, context);
        }

        @Override
        public void run() {
            boolean isNew;
            Identity id;

            HashMap<String, Identity> identities = Identity.allFromDb(context);
            for (int i = 0, len = arr.length(); i < len; i++) {
                JSONObject json = arr.optJSONObject(i);
                id = identities.get(json.optString("id"));
                isNew = (id == null); // new or old
                id = Identity.fromJson(json, id);
                if (isNew) {
                    id.insert(context);
                } else {
                    id.update(context);
                }
                if (identities.containsKey(id.id)) {
                    identities.remove(id.id);
                }
            }

            for (Identity id2: identities.values()) {
                id2.delete(context);
            }
        }
    }

    /**
     * Each array entry wraps its group under "group". A new group is inserted, its members are
     * queued and a group sync is requested. For a known group, the row is updated, and because its
     * key is still in the map, the second block queues its members and requests the sync. A new
     * group has no key in the map, so it never runs the second block as well.
     */
    final class GroupSyncHandler extends SyncHandler {
        GroupSyncHandler(JSONArray arr, Context context) {
            super(arr, context);
        }

        @Override
        public void run() {
            boolean isNew;
            JSONObject json;
            Group g;

            HashMap<String, Group> groups = Group.allFromDb(context);
            for (int i = 0, len = arr.length(); i < len; i++) {
                json = arr.optJSONObject(i).optJSONObject("group");
                g = groups.get(json.optString("id"));
                isNew = (g == null); // new or old
                g = Group.fromJson(json, g);
                if (isNew) {
                    g.insert(context);
                    JSONArray members = json.optJSONArray("members");
                    if (members != null) {
                        parseMembers(members, g._id);
                    }
                    bit6.syncGroup(g.id);
                } else {
                    g.update(context);
                }
                if (groups.containsKey(g.id)) {
                    groups.remove(g.id);
                    JSONArray members = json.optJSONArray("members");
                    if (members != null) {
                        parseMembers(members, g._id);
                    }
                    bit6.syncGroup(g.id);
                }
            }

            // Groups the server no longer lists lose their member rows first, then the group row.
            for (Group g2: groups.values()) {
                Member.deleteGroupMembers(context, String.valueOf(g2._id));
                g2.delete(context);
            }
        }
    }

    /**
     * Inserts or updates a single group by id, then queues its members. When "members" is missing,
     * the null array makes MembersHandler return at once.
     */
    final class GroupUpdateHandler implements Runnable {
        private JSONObject data;
        private Context context;

        GroupUpdateHandler(Context context, JSONObject data) {
            this.context = context;
            this.data = data;
        }

        public void run() {
            Group g = Group.groupFromDb(context, data.optString("id"));
            if (g == null) {
                // Add group
                g = Group.fromJson(data, g);
                g.insert(context);
            } else {
                Group.fromJson(data, g).update(context);
            }

            // Update members in group
            parseMembers(data.optJSONArray("members"), g._id);
        }
    }

    /**
     * Members are looked up under the member id joined with the group id, so "u1" in group 7
     * becomes the key "u17". allFromDb loads members of every group, so the final deletion only
     * touches rows whose group_id matches this group.
     */
    private class MembersHandler extends SyncHandler {
        private long group_id;

        MembersHandler(JSONArray arr, Context context, long group_id) {
            super(arr, context);
            this.group_id = group_id;
        }

        @Override
        public void run() {
            if (arr == null) return;

            boolean isNew;
            Member m;
            HashMap<String, Member> members = Member.allFromDb(context);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject json = arr.optJSONObject(i);
                String member_id = json.optString("id") + group_id;
                m = members.get(member_id);
                isNew = (m == null);
                m = Member.fromJson(json, m);
                m.group_id = group_id;

                if (isNew) {
                    m.insert(context);
                } else {
                    m.update(context);
                }
                if (members.containsKey(member_id)) {
                    members.remove(member_id);
                }
            }

            // Stored members of this group that the list lacks are deleted.
            for (Member m2: members.values()) {
                if (m2.group_id == group_id) m2.delete(context);
            }
        }
    }

    public void destroy() {
        if (executor != null) {
            // shutdown lets queued jobs finish, and waiting with Long.MAX_VALUE blocks until they
            // do. After this, the executor rejects any further parse job with a
            // RejectedExecutionException.
            executor.shutdown();
            try {
                executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            } catch (InterruptedException ex) {
                Log.e(TAG, "Destroy: " + ex);
            }
        }
    }
}
