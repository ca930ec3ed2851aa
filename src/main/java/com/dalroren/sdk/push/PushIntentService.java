/*
 * Turns push payload extras into broadcasts restricted to the app's own package. Extras are copied
 * into a JSON object, and the message type is read from its flags with Contract.Messages. A text
 * message becomes a ".BIT6_INCOMING_MESSAGE" broadcast carrying content, sender and sender name.
 * An incoming or missed call becomes a ".BIT6_INCOMING_CALL" or ".BIT6_MISSED_CALL" broadcast
 * carrying a dialog built from the payload. Other types send nothing. Each action is prefixed with
 * the package name.
 */
package com.dalroren.sdk.push;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalroren.sdk.RtcDialog;
import com.dalroren.sdk.db.Contract;

import org.json.JSONException;
import org.json.JSONObject;

public class PushIntentService extends IntentService {
    public static final String TAG = "PushIntentService";
    public static final int NOTIFICATION_ID = 1;

    public PushIntentService() {
        super("PushIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle extras = intent.getExtras();
        if (extras != null && !extras.isEmpty()) {
            handlePushMessage(extras);
        }

        // Runs for every intent, including ones with no extras, after any handling has finished.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void handlePushMessage(Bundle extras) {
        String packageName = getPackageName();
        try {
            JSONObject json = new JSONObject();
            for (String key : extras.keySet()) {
                // Every extra is copied as-is, so the JSON keys match the push payload's keys.
                json.put(key, extras.get(key));
            }
            Log.e(TAG, "handlePush: " + json.toString());
            // A missing flags key gives 0, whose type is 0. That matches no branch, so nothing is
            // broadcast.
            int flags = json.optInt("flags");
            if ( Contract.Messages.TYPE_TEXT == Contract.Messages.getType(flags) ) {
                String content = json.optString("content");
                String from = json.optString("sender");
                String senderName = json.optString("sender_name");

                Intent i = new Intent(packageName + ".BIT6_INCOMING_MESSAGE");
                i.setPackage(packageName);
                i.putExtra("com.dalroren.sdk.CONTENT", content);
                i.putExtra("com.dalroren.sdk.FROM", from);
                i.putExtra("com.dalroren.sdk.NAME", senderName);

                getApplicationContext().sendBroadcast(i);
            } else if (Contract.Messages.TYPE_INC_CALL == Contract.Messages.getType(flags)
                    || Contract.Messages.TYPE_MISSED_CALL == Contract.Messages.getType(flags)) {
                Log.v(TAG, "Push for Call - flags = "+flags);
                // Example: flags 0x600 is a missed call and gets ".BIT6_MISSED_CALL". Flags 0x500
                // gets ".BIT6_INCOMING_CALL".
                boolean missedCall = Contract.Messages.isMissedCall(flags);
                String suffix = missedCall ? ".BIT6_MISSED_CALL" : ".BIT6_INCOMING_CALL";

                RtcDialog d = RtcDialog.fromPushPayload(json);

                Intent i = new Intent();
                i.setAction( packageName + suffix );
                // setPackage limits delivery to receivers in this app, even though the action
                // string is built at runtime.
                i.setPackage(packageName);
                d.setAsIntentExtra(i);

                getApplicationContext().sendBroadcast(i);
            }
        } catch (JSONException ex) {
            // A JSON failure is only logged, and no broadcast is sent for that intent.
            Log.e(TAG, ex.getMessage() + "");
        }
    }
}
