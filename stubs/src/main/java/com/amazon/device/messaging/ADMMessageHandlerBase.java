/*
 * Stand-in for Amazon Device Messaging's handler service: sorts what the receiver hands on into
 * registration results and messages.
 */
package com.amazon.device.messaging;

import android.app.IntentService;
import android.content.Intent;

public abstract class ADMMessageHandlerBase extends IntentService {

    protected ADMMessageHandlerBase(String className) {
        super(className);
    }

    protected abstract void onMessage(Intent intent);
    protected abstract void onRegistrationError(String errorMessage);
    protected abstract void onRegistered(String registrationId);
    protected abstract void onUnregistered(String registrationId);

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ADM.ACTION_REGISTRATION.equals(intent.getAction())) {
            if (intent.hasExtra(ADM.EXTRA_UNREGISTERED)) {
                onUnregistered(intent.getStringExtra(ADM.EXTRA_UNREGISTERED));
            } else if (intent.hasExtra(ADM.EXTRA_REGISTRATION_ID)) {
                onRegistered(intent.getStringExtra(ADM.EXTRA_REGISTRATION_ID));
            } else {
                onRegistrationError("SERVICE_NOT_AVAILABLE");
            }
        } else {
            onMessage(intent);
        }
    }
}
