/*
 * Checks Address.parse and Address.fromParts under Robolectric. The kind prefix is matched
 * case-insensitively, tel values keep only the plus and digits, usr values are lowercased without
 * underscores, uid values are lowercased UUIDs, and grp keeps everything after the first colon.
 * Invalid input gives null rather than throwing.
 */
package com.dalroren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AddressTest {

    @Test
    public void parseFiltersAndValidatesEachKind() {
        assertEquals("tel:+15551234567", Address.parse("TEL:+1 (555) 123-4567").toString());
        // A number whose first digit after the plus is 0, and a number with only four digits, both
        // give null.
        assertNull(Address.parse("tel:+0123456789"));
        assertNull(Address.parse("tel:+1234"));

        Address user = Address.parse("usr:John_Doe");
        assertEquals("usr", user.getKind());
        assertEquals("johndoe", user.getValue());
        // "__" filters to nothing, so it is rejected, like the empty usr value passed to fromParts
        // below.
        assertNull(Address.parse("usr:__"));

        assertEquals("uid:0a1b2c3d-0000-4000-8000-00000000abcd",
                Address.fromParts("uid", "0A1B2C3D-0000-4000-8000-00000000ABCD").toString());
        assertNull(Address.fromParts("uid", "not-a-uuid"));

        assertEquals("grp:any:thing", Address.parse("grp:any:thing").toString());
        assertNull(Address.parse("nocolon"));
        assertNull(Address.fromParts("usr", ""));
    }
}
