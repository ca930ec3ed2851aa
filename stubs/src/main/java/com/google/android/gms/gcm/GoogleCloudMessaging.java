/*
 * Stand-in for Google Cloud Messaging (a push service that cannot be reached here): it hands out a
 * registration id per sender and reads the message type of a push intent. Nothing is sent anywhere.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private final SharedPreferences store;

    private GoogleCloudMessaging(Context context) {
        store = context.getSharedPreferences("gcm-stand-in", Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * The same sender gets the same id until unregister.
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds.length == 0 || TextUtils.isEmpty(senderIds[0])) {
            throw new IOException("INVALID_SENDER");
        }
        // No network call is made, so this returns at once; the real register blocks.
        String id = store.getString(senderIds[0], null);
        if (id == null) {
            id = "gcm-" + UUID.randomUUID();
            store.edit().putString(senderIds[0], id).commit();
        }
        return id;
    }

    public void unregister() throws IOException {
        store.edit().clear().commit();
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
