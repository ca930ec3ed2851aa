/*
 * Checks how Group stores permissions and compares roles. setPermission saves role names in
 * permissionJson and getPermission maps them back, so an unknown role number such as 12345 and an
 * unset key both read back as ROLE_NONE. isAllowed takes the required role first and the member's
 * role second: "user" admits "admin", "admin" does not admit "user", and "all" admits "left" but
 * not an unknown name.
 */
package com.dalroren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GroupTest {

    @Test
    public void permissionsStoreRoleNamesAndAllowRolesAtOrAboveTheLevel() {
        Group group = Group.newGroup()
                .setPermission(Group.MESSAGE, Group.ROLE_ADMIN)
                .setPermission(Group.VIEW, Group.ROLE_USER)
                .setPermission(Group.AUDIO, 12345);

        // The stored value is the name "admin", not the numeric constant.
        assertEquals("admin", group.permissionJson.optString(Group.MESSAGE));
        assertEquals(Group.ROLE_ADMIN, group.getPermission(Group.MESSAGE));
        assertEquals(Group.ROLE_USER, group.getPermission(Group.VIEW));
        assertEquals(Group.ROLE_NONE, group.getPermission(Group.AUDIO));
        assertEquals(Group.ROLE_NONE, group.getPermission(Group.VIDEO));

        assertTrue(Group.isAllowed("user", "admin"));
        assertTrue(Group.isAllowed("user", "user"));
        assertFalse(Group.isAllowed("admin", "user"));
        assertTrue(Group.isAllowed("all", "left"));
        assertFalse(Group.isAllowed("all", "bogus"));
    }
}
