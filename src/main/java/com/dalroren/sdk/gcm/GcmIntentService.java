package com.dalroren.sdk.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dalroren.sdk.RtcDialog;
import com.dalroren.sdk.db.Contract;
import com.dalroren.sdk.push.GcmBroadcastReceiver;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    
    private static final String TYPE_TEXT = "text";
    private static final String TYPE_CALL = "call";
    
    public static final String TAG = "GcmIntentService";
    
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Null when the service is started without extras; isEmpty() below would then throw.
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        // Empty bundles skip all handling but still reach completeWakefulIntent, so the wake lock
        // is always released.
        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that GCM
             * will be extended in the future with new message types, just
             * ignore any message types you're not interested in, or that you
             * don't recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                
            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {

            }
            // If it's a regular GCM message, do some work.
            else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                handleGcmMessage(extras);
            }
        }
        
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void handleGcmMessage(Bundle extras) {
        String packageName = getPackageName();
        
        try {
            JSONObject payload = new JSONObject();
            // Copies every extra into JSON so RtcDialog.fromPushPayload can read the same fields
            // the text branch reads.
            for (String key: extras.keySet()) {
                payload.put(key, extras.get(key));
            }
            
            // The push type travels in collapse_key; a missing key yields "" and neither branch
            // runs.
            String type = payload.optString("collapse_key");
            // Missing or non-numeric flags yield 0.
            int flags = payload.optInt("flags");
            if (TYPE_TEXT.equals(type)) {
                String content = payload.optString("content");
                String sender = payload.optString("sender");
                String senderName = payload.optString("sender_name");

                // Action is prefixed with the app's package name, and setPackage limits delivery
                // to this app's own receivers.
                Intent bit6Broadcast = new Intent(packageName + ".BIT6_INCOMING_MESSAGE");
                bit6Broadcast.putExtra("com.dalroren.sdk.CONTENT", content);
                bit6Broadcast.putExtra("com.dalroren.sdk.FROM", sender);
                bit6Broadcast.putExtra("com.dalroren.sdk.NAME", senderName);
                bit6Broadcast.setPackage(packageName);
                getApplicationContext().sendBroadcast(bit6Broadcast);
            }
            // If it's a Call, send a broadcast intent
            else if (TYPE_CALL.equals(type)) {
                Log.v(TAG, "Push for Call - flags = " + flags);

                // Whether the call was missed decides the action: the same payload becomes either
                // a missed-call or an incoming-call broadcast.
                boolean missedCall = Contract.Messages.isMissedCall(flags);
                String targetBroadcast = missedCall ? ".BIT6_MISSED_CALL" : ".BIT6_INCOMING_CALL";

                RtcDialog dlg = RtcDialog.fromPushPayload(payload);

                Intent i = new Intent();
                i.setAction(packageName + targetBroadcast);
                i.setPackage(packageName);

                dlg.setAsIntentExtra(i);

                getApplicationContext().sendBroadcast(i);
            }
        } catch (JSONException e) {
            // Concatenating with "" logs "null" instead of passing a null message to Log.e.
            Log.e(TAG, "" + e.getMessage());
        }
    }
}
