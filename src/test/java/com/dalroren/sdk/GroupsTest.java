/*
 * Creates, joins and leaves groups through the SDK as alice, then checks the synced Groups and
 * Members tables locally and the group's members on the server through REST. Other users and their
 * groups are set up directly through REST before alice signs up. Callbacks are Result objects
 * whose success or message is read after await.
 */
package com.dalroren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.dalroren.sdk.db.Contract;

import org.json.JSONObject;
import org.junit.Test;

public class GroupsTest extends BackendTestCase {

    /**
     * The subquery turns the group's text id into its row _id, since members reference groups by
     * _id; when no member row exists, null is returned.
     */
    private String memberRole(String groupId, String member) {
        try (Cursor c = app.getContentResolver().query(Contract.Members.CONTENT_URI, null,
                "id=? AND group_id=(SELECT _id FROM groups WHERE id=?)", new String[] {member, groupId}, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex(Contract.Members.ROLE)) : null;
        }
    }

    @Test
    public void createdGroupSyncsWithItsPermissionsAndAdmin() throws Exception {
        signup("usr:alice");
        Group group = Group.newGroup().setName("team").setPermission(Group.MESSAGE, Group.ROLE_USER);
        Result created = new Result();
        bit6.createGroup(group, created);
        assertTrue(await(created).success);

        bit6.sync();
        // The creator is stored as the group's admin once sync has run.
        await("group members", () -> "admin".equals(memberRole("team", "usr:alice")));
        try (Cursor c = app.getContentResolver().query(Contract.Groups.CONTENT_URI, null, "id=?", new String[] {"team"}, null)) {
            assertTrue(c.moveToFirst());
            // Permissions are stored as a JSON string whose MESSAGE entry holds the role name
            // "user".
            assertEquals("user", new JSONObject(c.getString(c.getColumnIndex(Contract.Groups.PERMISSIONS))).getString(Group.MESSAGE));
        }

        Result again = new Result();
        // A second group named "team" is rejected.
        bit6.createGroup(Group.newGroup().setName("team"), again);
        assertFalse(await(again).success);
    }

    @Test
    public void joinAndLeaveAGroup() throws Exception {
        JSONObject bob = otherUser("usr:bob");
        // Bob creates "club" through REST before alice exists, so alice can only join it.
        call("POST", "/app/1/groups/", bob.getString("token"), new JSONObject().put("id", "club"));
        signup("usr:alice");
        Result created = new Result();
        bit6.createGroup(Group.newGroup().setName("circle"), created);
        assertTrue(await(created).success);

        Result joined = new Result();
        bit6.joinGroup("club", joined);
        assertTrue(await(joined).success);
        bit6.sync();
        // After joining, alice is a plain user of club while bob, its creator, stays admin.
        await("members", () -> "user".equals(memberRole("club", "usr:alice")) && "admin".equals(memberRole("club", "usr:bob")));
        // Waits until the remaining sync work is done, so the checks below see a final state and
        // not one caught between two group syncs.
        settle();
        // Each group's sync keeps the members of the other group.
        assertEquals("admin", memberRole("circle", "usr:alice"));
        assertEquals("admin", memberRole("club", "usr:bob"));

        Result left = new Result();
        bit6.leaveGroup("club", left);
        // The local group row is removed before the server call is awaited.
        assertEquals(0, count(Contract.Groups.CONTENT_URI, "id=?", "club"));
        assertTrue(await(left).success);
        // Bob's view of club on the server confirms alice is no longer a member.
        String members = new JSONObject(call("GET", "/app/1/groups/club", bob.getString("token"), null)).getJSONArray("members").toString();
        assertFalse(members.contains("usr:alice"));

        Result missing = new Result();
        bit6.joinGroup("nope", missing);
        // Joining a group the server does not know fails.
        assertFalse(await(missing).success);
        // A group that was never stored is still left on the server, which knows no such group.
        Result notStored = new Result();
        bit6.leaveGroup("nope", notStored);
        assertEquals("Group not found", await(notStored).message);
    }
}
