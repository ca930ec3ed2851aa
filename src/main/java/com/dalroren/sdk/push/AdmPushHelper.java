package com.dalroren.sdk.push;

import android.util.Log;

import com.amazon.device.messaging.ADM;
import com.dalroren.sdk.PushHelper;

public class AdmPushHelper extends PushHelper {
    private static final String TAG = AdmPushHelper.class.getSimpleName();

    ADM adm;

    /**
     * The first call creates the ADM client; each call starts ADM registration (when no id exists
     * yet) or registers with the backend.
     */
    @Override
    public void register() {
        Log.v(TAG, "adm.register called");
        if (adm == null) {
            adm = new ADM(context);
        }
        if (adm.getRegistrationId() == null) {
            adm.startRegister();
        } else {
            super.register();
        }
    }

    @Override
    public void unregister() {
        if (adm == null) {
            adm = new ADM(context);
        }
        adm.startUnregister();
    }

    /**
     * Returns the current ADM registration id, which is null until ADM registration completes.
     */
    @Override
    protected String doRegister() {
        if (adm == null) {
            adm = new ADM(context);
        }
        return adm.getRegistrationId();
    }


}
