/*
 * Stand-in for Amazon Device Messaging (a push service that cannot be reached here): registering
 * hands out an id and tells the app's ADMMessageReceiver, as the service would.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class ADM {
    static final String ACTION_REGISTRATION = "com.amazon.device.messaging.intent.REGISTRATION";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    static final String EXTRA_UNREGISTERED = "unregistered";

    private final Context context;
    private final SharedPreferences store;

    public ADM(Context context) {
        this.context = context;
        this.store = context.getSharedPreferences("adm-stand-in", Context.MODE_PRIVATE);
    }

    /**
     * Null until registration has completed.
     */
    public String getRegistrationId() {
        return store.getString(EXTRA_REGISTRATION_ID, null);
    }

    public void startRegister() {
        String id = "adm-" + UUID.randomUUID();
        store.edit().putString(EXTRA_REGISTRATION_ID, id).commit();
        send(new Intent(ACTION_REGISTRATION).putExtra(EXTRA_REGISTRATION_ID, id));
    }

    public void startUnregister() {
        String id = getRegistrationId();
        store.edit().remove(EXTRA_REGISTRATION_ID).commit();
        send(new Intent(ACTION_REGISTRATION).putExtra(EXTRA_UNREGISTERED, id));
    }

    private void send(Intent intent) {
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
