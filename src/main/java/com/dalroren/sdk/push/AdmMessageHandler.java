/*
 * Receives Amazon Device Messaging callbacks. The nested Receiver ties ADM broadcasts to this
 * handler class. Each incoming message intent is retargeted to PushIntentService in the app's own
 * package, which decodes and rebroadcasts it. A successful registration with a non-empty id asks a
 * new PushHelper to register. Registration errors and unregistration are only logged.
 */
package com.dalroren.sdk.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.device.messaging.ADMMessageHandlerBase;
import com.amazon.device.messaging.ADMMessageReceiver;
import com.dalroren.sdk.PushHelper;

public class AdmMessageHandler extends ADMMessageHandlerBase {
    private static final String TAG = "ADM";

    /**
     * Constructed by the platform. It passes this handler class so ADM can deliver its callbacks
     * here.
     */
    public static class Receiver extends ADMMessageReceiver {

        public Receiver() {
            super(AdmMessageHandler.class);
        }
    }

    public AdmMessageHandler() {
        super(AdmMessageHandler.class.getName());
    }

    public AdmMessageHandler(final String className) {
        super(className);
    }

    @Override
    protected void onMessage(Intent intent) {
        Log.i(TAG, "ADM.onMessage");

        ComponentName comp = new ComponentName(getPackageName(), PushIntentService.class.getName());
        // setComponent changes the received intent in place and returns it. The push service
        // therefore gets the original extras unchanged.
        startService(intent.setComponent(comp));
    }

    @Override
    protected void onRegistrationError(String errorMessage) {
        Log.e(TAG, "ADM.onRegistrationError " + errorMessage);
    }

    @Override
    protected void onRegistered(String registrationId) {
        Log.i(TAG, "ADM.onRegistered: " + registrationId);
        Context context = getApplicationContext();
        // A null context or an empty id skips backend registration. A failure during register is
        // printed, not rethrown.
        if (context != null && !TextUtils.isEmpty(registrationId)) {
            PushHelper pushHelper = PushHelper.newPushHelper(context);
            try {
                pushHelper.register();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onUnregistered(String registrationId) {
        Log.i(TAG, "ADM.onUnregistered: " + registrationId);
    }
}
