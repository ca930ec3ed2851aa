package com.dalroren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.amazon.device.messaging.ADM;
import com.dalroren.sdk.db.Contract;

import org.json.JSONObject;
import org.junit.Test;

public class PushTest extends BackendTestCase {

    private JSONObject serverDevice() {
        return json(call("GET", "/app/1/me", new Prefs(app).getUserToken(), null)).optJSONArray("devices").optJSONObject(0);
    }

    @Test
    public void gcmRegistrationIsStoredAndSentToTheBackend() throws Exception {
        signup("usr:alice");
        Prefs prefs = new Prefs(app);
        await("gcm id", () -> prefs.getPushRegistrationId() != null);
        assertTrue(prefs.getPushRegistrationId().startsWith("gcm-"));
        await("device on the server", () -> serverDevice() != null);
        JSONObject device = serverDevice();
        assertEquals(prefs.getPushRegistrationId(), device.getString("pushkey"));
        assertEquals("and", device.getString("platform"));
        assertEquals("and-" + prefs.getDeviceId(), device.getString("id"));

        bit6.sync();
        await("device stored", () -> count(Contract.Devices.CONTENT_URI, "id=? AND pushkey=?", "and-" + prefs.getDeviceId(), prefs.getPushRegistrationId()) == 1);
        // A device loaded from the table keeps its push key when it is written back.
        Device.allFromDb(app).get("and-" + prefs.getDeviceId()).update(app);
        assertEquals(1, count(Contract.Devices.CONTENT_URI, "pushkey=?", prefs.getPushRegistrationId()));
    }

    @Test
    public void amazonDeviceRegistersThroughAdmAndHandsMessagesOn() throws Exception {
        bit6.destroy();
        Bit6.isAmazonDevice = true;
        try {
            bit6.init(app, API_KEY);
            signup("usr:alice");
            runStartedServices(); // the ADM registration reaches AdmMessageHandler
            Prefs prefs = new Prefs(app);
            await("adm id", () -> prefs.getPushRegistrationId() != null);
            assertTrue(prefs.getPushRegistrationId().startsWith("adm-"));
            await("device on the server", () -> serverDevice() != null && serverDevice().has("pushkey"));
            assertEquals(prefs.getPushRegistrationId(), serverDevice().getString("pushkey"));
            assertEquals("amz", serverDevice().getString("platform"));

            app.sendBroadcast(new Intent("com.amazon.device.messaging.intent.RECEIVE").setPackage(app.getPackageName())
                    .putExtra("flags", String.valueOf(Contract.Messages.TYPE_TEXT)).putExtra("content", "hi"));
            runStartedServices(); // AdmMessageHandler, then PushIntentService
            await("incoming message broadcast", () -> shadowOf(app).getBroadcastIntents().stream().anyMatch(
                    i -> (app.getPackageName() + Bit6.INCOMING_MESSAGE_INTENT_SUFFIX).equals(i.getAction())));

            // A helper that unregistered registers again.
            PushHelper helper = PushHelper.newPushHelper(app);
            helper.unregister();
            helper.register();
            assertNotNull(new ADM(app).getRegistrationId());
        } finally {
            Bit6.isAmazonDevice = false;
        }
    }
}
