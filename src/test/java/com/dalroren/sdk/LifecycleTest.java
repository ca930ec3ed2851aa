/*
 * Checks the SDK lifecycle: init builds the session, message, call and notification clients and
 * registers one receiver each for the missed-call and incoming-message actions; destroy closes the
 * socket, clears the clients and unregisters those receivers. A second init after destroy rebuilds
 * the clients, and the environment passed to init is kept in the private env field.
 */
package com.dalroren.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dalroren.sdk.db.Contract;

import java.lang.reflect.Field;

import org.junit.Test;

public class LifecycleTest extends BackendTestCase {

    @Test
    public void initBuildsClientsAndReceiversAndDestroyUndoesThem() throws Exception {
        // The provider authority under the Contract URIs is fixed as "com.dalroren.sdk.provider".
        assertEquals("com.dalroren.sdk.provider", Contract.Messages.CONTENT_URI.getAuthority());
        assertNotNull(bit6.getSessionClient());
        assertNotNull(bit6.getMessageClient());
        assertNotNull(bit6.getCallClient());
        assertNotNull(bit6.getNotificationClient());
        Intent missed = new Intent(app.getPackageName() + Bit6.MISSED_CALL_INTENT_SUFFIX);
        Intent message = new Intent(app.getPackageName() + Bit6.INCOMING_MESSAGE_INTENT_SUFFIX);
        // Exactly one receiver per action, so a repeated registration would also fail this check.
        assertEquals(1, shadowOf(app).getReceiversForIntent(missed).size());
        assertEquals(1, shadowOf(app).getReceiversForIntent(message).size());

        signup("usr:alice");
        // The socket must be connected first for the check after destroy to show that destroy
        // closed it.
        await("socket", () -> bit6.isWebSocketConnected());
        bit6.destroy();
        assertFalse(bit6.isWebSocketConnected());
        assertNull(bit6.getSessionClient());
        assertNull(bit6.getCallClient());
        assertEquals(0, shadowOf(app).getReceiversForIntent(missed).size());
        assertEquals(0, shadowOf(app).getReceiversForIntent(message).size());

        // A second init works again after destroy.
        bit6.init(app, API_KEY);
        assertNotNull(bit6.getMessageClient());

        // STAGING is kept, so RestApi takes the staging endpoint.
        bit6.destroy();
        bit6.init(app, API_KEY, Bit6.STAGING);
        // The environment is held only in a private field, so it is read by reflection.
        Field env = Bit6.class.getDeclaredField("env");
        env.setAccessible(true);
        assertEquals(Bit6.STAGING, env.getInt(bit6));
    }
}
