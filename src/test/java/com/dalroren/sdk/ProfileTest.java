package com.dalroren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class ProfileTest extends BackendTestCase {

    @Test
    public void profileAndPrivateDataReachTheNextSync() throws Exception {
        signup("usr:alice");
        Result profile = new Result();
        bit6.setProfile(new JSONObject().put("name", "Alice"), profile);
        assertTrue(await(profile).success);
        Result data = new Result();
        bit6.setPrivateData(new JSONObject().put("theme", "dark"), data);
        assertTrue(await(data).success);

        Prefs prefs = new Prefs(app);
        bit6.sync();
        await("synced profile", () -> prefs.getProfile().contains("Alice") && prefs.getPrivateData().contains("dark"));
        assertEquals("Alice", new JSONObject(prefs.getProfile()).getString("name"));
        assertEquals("dark", new JSONObject(prefs.getPrivateData()).getString("theme"));
    }
}
