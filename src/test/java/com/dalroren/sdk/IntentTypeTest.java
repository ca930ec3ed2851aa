/*
 * Bit6.getIntentType reads the action's suffix, giving the incoming-call or incoming-message type,
 * and 0 for the missed-call suffix, for a suffix with nothing before it, or for no action.
 */
package com.dalroren.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntentTypeTest {

    @Test
    public void intentTypeComesFromTheActionSuffix() {
        assertEquals(Bit6.INTENT_TYPE_INCOMING_CALL, Bit6.getIntentType(new Intent("com.app" + Bit6.INCOMING_CALL_INTENT_SUFFIX)));
        assertEquals(Bit6.INTENT_TYPE_INCOMING_MESSAGE, Bit6.getIntentType(new Intent("com.app" + Bit6.INCOMING_MESSAGE_INTENT_SUFFIX)));
        assertEquals(0, Bit6.getIntentType(new Intent("com.app" + Bit6.MISSED_CALL_INTENT_SUFFIX)));
        assertEquals(0, Bit6.getIntentType(new Intent(Bit6.INCOMING_CALL_INTENT_SUFFIX)));
        assertEquals(0, Bit6.getIntentType(new Intent()));
    }
}
