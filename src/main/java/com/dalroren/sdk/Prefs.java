/*
 * Persists the SDK's login token, user id, server settings, timestamps, device id and push
 * registration in the app's default SharedPreferences, one key per value. Typed getters and
 * setters sit on a generic load/save layer whose overload is chosen by the Java type of the
 * default or value. Each key must therefore be read with the same type it was written with, or
 * SharedPreferences throws ClassCastException. Every save opens a fresh editor and commits before
 * returning. A string key that was never saved comes back as the given default, in most getters
 * the empty string.
 */
package com.dalroren.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.dalroren.sdk.util.Utils;

import java.util.UUID;

final class Prefs {
    private static final String TAG = "Prefs";

    public static final String LOGIN_NAME = "loginName";
    public static final String TOKEN_VALUE = "tokenValue";
    public static final String TOKEN_USERID = "tokenUserid";

    public static final String VERTO_LOGIN = "vertoLogin";
    public static final String VERTO_SECRET = "vertoSecret";
    public static final String VERTO_URL = "vertoUrl";

    public static final String PUSH_REGISTRATION_ID = "push_registration_id";
    public static final String PROPERTY_APP_VERSION = "appVersion";
    public static final String GCM_SENDER_ID = "gcmSenderId";

    public static final String SERVER_SYNC_STAMP = "serverSyncStamp";
    public static final String ICE_SERVERS = "ice_servers";

    public static final String LAST_CONF_TIMESTAMP = "lastConfStamp";
    public static final String LAST_TOKEN_TIMESTAMP = "lastTokenTimestamp";
    
    public static final String DEVICE_ID = "deviceId";

    public static final String SDK_VERSION = "sdkVersion";

    public static final String PROFILE = "profile";
    public static final String DATA = "private_data";

    /**
     * Used only to fetch the default SharedPreferences on every load and save; no preferences
     * instance is cached.
     */
    private Context context;

    // ////////////////////////////
    // Public Functions
    // ////////////////////////////

    public Prefs(Context context) {
        this.context = context;
    }

    /**
     * True only when both the stored user id and the token are non-null and non-empty; after
     * loginFailed() removes the token this becomes false while the user id stays.
     */
    public boolean hasLoginDetails() {
        String u = load(TOKEN_USERID, null);
        String t = load(TOKEN_VALUE, null);

        if (t != null && t.length() > 0 && u != null && u.length() > 0) {
            return true;
        } else {
            return false;
        }
    }

    public void saveUseridAndToken(String userid, String token) {
        save(TOKEN_USERID, userid);
        save(TOKEN_VALUE, token);
    }

    public void saveVertoLogin(String vertoLogin) {
        save(VERTO_LOGIN, vertoLogin);
    }
    public String getVertoLogin() {
        return load(VERTO_LOGIN, "");
    }

    public void saveVertoSecret(String vertoSecret) {
        save(VERTO_SECRET, vertoSecret);
    }
    public String getVertoSecret() {
        return load(VERTO_SECRET, "");
    }

    public void saveProfile(String profile) {
        save(PROFILE, profile);
    }
    public String getProfile() {
        return load(PROFILE, "");
    }

    public void savePrivateData(String data) {
        save(DATA, data);
    }
    public String getPrivateData() {
        return load(DATA, "");
    }

    public void saveVertoUrl(String vertoUrl) {
        save(VERTO_URL, vertoUrl);
    }
    public String getVertoUrl() {
        return load(VERTO_URL, "");
    }
    
    public long getLastConfigTimestamp() {
    	// The 0l literal selects the long overload; 0 is returned until a timestamp has been
    	// stored.
    	return load(LAST_CONF_TIMESTAMP, 0l);
    }
    public void setLastConfigTimestamp(long timestamp) {
    	save(LAST_CONF_TIMESTAMP, timestamp);
    }
    
    /**
     * Returns the stored id if there is one; otherwise tries Utils.getUniqueDeviceId, falls back
     * to a random UUID when that is empty, and stores whichever it got, so later calls return the
     * same value until setDeviceId or clear() changes it.
     */
    public String getDeviceId() {
    	 String deviceId = getDeviceIdInternal();
         if (TextUtils.isEmpty(deviceId)) {
         	deviceId = Utils.getUniqueDeviceId(context);
             if (TextUtils.isEmpty(deviceId))
                 deviceId = UUID.randomUUID().toString();
             setDeviceId(deviceId); // store id in SharedPrefs
         }
         return deviceId;
    }
    
    private String getDeviceIdInternal() {
        return load(DEVICE_ID, null);
    }

    public void setDeviceId(String deviceId) {
        save(DEVICE_ID, deviceId);
    }
    
    public long getLastTokenTimestamp() {
    	return load(LAST_TOKEN_TIMESTAMP, 0l);
    }
    public void setLastTokenTimestamp(long timestamp) {
    	save(LAST_TOKEN_TIMESTAMP, timestamp);
    }

    public void saveGcmSenderId(String gcmSenderId) {
        save(GCM_SENDER_ID, gcmSenderId);
    }

    public String getGcmSenderId() {
        return load(GCM_SENDER_ID, "");
    }

    public void saveIceServers(String iceServers) {
        save(ICE_SERVERS, iceServers);
    }

    public String getIceServers() {
        return load(ICE_SERVERS, "");
    }

    public String getUserId() {
        return load(TOKEN_USERID, "");
    }

    public String getSdkVersion() {
        return load(SDK_VERSION, "");
    }

    public void setSdkVersion(String sdkVersion) {
        save(SDK_VERSION, sdkVersion);
    }

    public String getUserToken() {
    	return load(TOKEN_VALUE, "");
    }

    public String loadDefaultLoginName() {
        return load(LOGIN_NAME, "");
    }

    public void saveDefaultLoginName(String username) {
        save(LOGIN_NAME, username);
    }    

    /**
     * Writing null through putString removes the key, so getUserToken() then returns "" and
     * hasLoginDetails() returns false.
     */
    public void loginFailed() {
        // On failed to login, clear current login token
        save(TOKEN_VALUE, null);
    }

    public String getPushRegistrationId() {
        // Returns null, not "", when no registration id is stored; PushHelper treats both as not
        // registered.
        return load(PUSH_REGISTRATION_ID, null);
    }

    public void setPushRegistrationId(String pushRegistrationId) {
        Log.d(TAG, "Set GCM RegId: " + pushRegistrationId);
        save(PUSH_REGISTRATION_ID, pushRegistrationId);
    }

    public int getAppVersion() {
        // The int literal -1 selects the int overload; -1 is returned until a version has been
        // saved.
        return load(PROPERTY_APP_VERSION, -1);
    }

    public void setAppVersion(int appVersion) {
        save(PROPERTY_APP_VERSION, appVersion);
    }

    public long getServerSyncStamp() {
        return load(SERVER_SYNC_STAMP, 0L);
    }

    public void setServerSyncStamp(long timestamp) {
        save(SERVER_SYNC_STAMP, timestamp);
    }

    /**
     * Only LOGIN_NAME is removed here; the token, user id and every other key stay. clear() is the
     * call that wipes every key.
     */
    public void eraseAllData() {
        save(LOGIN_NAME, null);
    }

    // ////////////////////////////
    // Generic Low Level Get/Set
    // ////////////////////////////

    protected int load(String name, int defaultValue) {
        // Each load reads the app-wide default preferences file, the same one any other
        // PreferenceManager default user in the app reads, so these key names share one namespace
        // with the app's own keys.
        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);
        return s.getInt(name, defaultValue);
    }

    protected float load(String name, float defaultValue) {
        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);
        return s.getFloat(name, defaultValue);
    }

    protected long load(String name, long defaultValue) {
        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);
        return s.getLong(name, defaultValue);
    }

    protected String load(String name, String defaultValue) {
        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);
        return s.getString(name, defaultValue);
    }

    protected boolean load(String name, boolean defaultValue) {
        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);
        return s.getBoolean(name, defaultValue);
    }

    protected void save(String name, int value) {
        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = s.edit();
        editor.putInt(name, value);
        // commit() writes synchronously before returning, so every save blocks the calling thread
        // on disk I/O; its boolean result is not checked.
        editor.commit();
    }

    protected void save(String name, float value) {
        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = s.edit();
        editor.putFloat(name, value);
        editor.commit();
    }

    protected void save(String name, long value) {
        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = s.edit();
        editor.putLong(name, value);
        editor.commit();
    }

    /**
     * A null value removes the key, so a following load returns the caller's default.
     */
    protected void save(String name, String value) {
        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = s.edit();
        editor.putString(name, value);
        editor.commit();
    }

    protected void save(String name, boolean value) {
        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = s.edit();
        editor.putBoolean(name, value);
        editor.commit();
    }

    /**
     * Removes every key in the default preferences, including any the app itself stored there, not
     * only the keys named in this class.
     */
    public void clear() {
        SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = s.edit();
        editor.clear();
        editor.commit();
    }

}
