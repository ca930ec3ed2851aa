/*
 * Picks and drives the platform push registration. newPushHelper loads a GCM subclass by class
 * name, or an ADM subclass when Bit6.isAmazonDevice is set, and falls back to this base class if
 * loading fails. register() reuses a stored registration id, unless none is stored or the app's
 * version code differs from the one in Prefs. In those cases it runs doRegister() on an AsyncTask
 * and stores the result in Prefs. Subclasses supply the actual registration by overriding
 * doRegister(); the base version returns an empty string.
 */
package com.dalroren.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

public class PushHelper {
    private static final String TAG = PushHelper.class.getSimpleName();
    
    protected Context context;
    private Prefs prefs;
    
    public void init(Context context) {
    	this.context = context;
        this.prefs = new Prefs(context);
    }
    
    public static PushHelper newPushHelper(Context ctx) {
        String className = "com.dalroren.sdk.push.GcmPushHelper";
        if (Bit6.isAmazonDevice) {
            className = "com.dalroren.sdk.push.AdmPushHelper";
        }
        PushHelper h = null;
        try {
            Class c = Class.forName(className);
            h = (PushHelper) c.newInstance();
            h.init(ctx);
        } catch (Exception ex) {
            ex.printStackTrace();
            h = new PushHelper();
        }
        return h;
    }

    private void storeRegistrationId(Context context, String regId) {
    	// The fallback base helper has no prefs and keeps nothing.
    	if (prefs != null)
    		prefs.setPushRegistrationId(regId);
    }
    
    private String getRegistrationId() {
        if (prefs == null)
        	return "";
        
        String registrationId = prefs.getPushRegistrationId();
        
        // null and empty both count as not registered and return "", which makes register() start
        // a new registration.
        if (registrationId == null || registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }

        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getAppVersion();
        int currentVersion = getAppVersion(context);
        // Example: an id stored under version 3 with the app now at version 4 returns "", and
        // register() registers again.
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }
    
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    protected void registerInBackground() {
        new AsyncTask<Void,Void,String>() {
            @Override
            protected String doInBackground(Void... arg0) {
                String msg = "";
                // Runs on the AsyncTask worker thread, so a blocking doRegister() in a subclass
                // does not stall the UI thread.
                String regid = doRegister();
                msg = "Device registered, registration ID=" + regid;
                // Persist the regID - no need to register again.
                storeRegistrationId(context, regid);
                return msg;
            }
            
            @Override
            protected void onPostExecute(String msg) {
                Log.d("onPostExecute", "" + msg);
            }
        }.execute(null, null, null);
        
        
    }
    
    public void register() {
        String regid = getRegistrationId();
        if (TextUtils.isEmpty(regid))
            registerInBackground();
            
    }
    
    public void unregister() {
    }
    
    protected String doRegister() {
        return "";
    }

    
    // ------- Virtual functions ------
    
    protected String getGcmSenderId() {
        return prefs.getGcmSenderId();
    }
    
}
