package com.dalroren.sdk.push;

import android.util.Log;

import com.dalroren.sdk.PushHelper;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Push registration through Google Cloud Messaging; loaded by name in PushHelper.newPushHelper.
 */
public class GcmPushHelper extends PushHelper {
    private static final String TAG = GcmPushHelper.class.getSimpleName();

    /**
     * A public no-argument constructor is needed to create the class by name.
     */
    public GcmPushHelper() {
    }

    /**
     * Returns the GCM registration id, or "" when registration fails.
     */
    @Override
    protected String doRegister() {
        try {
            return GoogleCloudMessaging.getInstance(context).register(getGcmSenderId());
        } catch (Exception ex) {
            Log.e(TAG, "GCM register: " + ex.getMessage());
            // "" rather than null tells the caller that registration failed.
            return "";
        }
    }

    @Override
    public void unregister() {
        try {
            GoogleCloudMessaging.getInstance(context).unregister();
        } catch (Exception ex) {
            // Failures are only logged; unregister never throws.
            Log.e(TAG, "GCM unregister: " + ex.getMessage());
        }
    }
}
