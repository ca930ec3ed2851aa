/*
 * Keeps the login token, user id, default login name, push registration id, app version and server
 * sync stamp in the app's default SharedPreferences. Each public accessor maps one item to a fixed
 * key and calls the typed protected load and save overloads. Those overloads fetch the preferences
 * from the held Context on every call and write with commit. Nothing is cached in the object, so
 * instances over the same Context share the same data.
 */
package com.dalroren.sdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

final public class Prefs {
	private static final String TAG = "Prefs";

	public static final String LOGIN_NAME = "loginName";

	public static final String TOKEN_USERID = "tokenUserid";
	public static final String TOKEN_VALUE = "tokenValue";

	public static final String PUSH_REGISTRATION_ID = "push_registration_id";
	public static final String PROPERTY_APP_VERSION = "appVersion";

	public static final String SERVER_SYNC_STAMP = "serverSyncStamp";

	/**
	 * Used to reach the default preferences on every load and save.
	 */
	private Context context;

	public Prefs(final Context context) {
		this.context = context;
	}
	
	/**
	 * Needs both user id and token present and non-empty; the null default makes a missing key
	 * fail the check just like an empty value.
	 */
	public boolean hasLoginDetails() {
		String u = load(TOKEN_USERID, (String) null);
		
		String t = load(TOKEN_VALUE, (String) null);
		
		if(t != null && t.length() > 0 && u != null && u.length() > 0) {
			return true;
		}

		return false;
	}
	
	public void saveUseridAndToken(String userid, String token) {
		save(TOKEN_USERID, userid);
		save(TOKEN_VALUE, token);
	}

	public String getUserId() {
		return load(TOKEN_USERID, "");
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
	 * Storing null through putString removes the token key, so hasLoginDetails then returns false
	 * while the user id stays stored.
	 */
	public void loginFailed() {
		save(TOKEN_VALUE, (String)null);
	}
	
	public String getPushRegistrationId() {
		return load(PUSH_REGISTRATION_ID, "");
	}

	public void setPushRegistrationId(String regId) {
		Log.d(TAG, "Set GCM RegId: " + regId);
		save(PUSH_REGISTRATION_ID, regId);
	}

	/**
	 * -1 means no version has been stored yet.
	 */
	public int getAppVersion() {
		return load(PROPERTY_APP_VERSION, -1);
	}

	public void setAppVersion(int version) {
		save(PROPERTY_APP_VERSION, version);
	}	

	/**
	 * Returns 0 until a stamp has been saved.
	 */
	public long getServerSyncStamp() {
		return load(SERVER_SYNC_STAMP, 0L);
	}

	public void setServerSyncStamp(long stamp) {
		save(SERVER_SYNC_STAMP, stamp);
	}

	/**
	 * Removes only the login name; token, user id, push id, version and sync stamp are kept, while
	 * clear wipes every key.
	 */
	public void eraseAllData() {
		save(LOGIN_NAME, (String)null);
	}

	//--------------------------------------------------------------------------------
	// Persistence
	//--------------------------------------------------------------------------------

	/**
	 * Load from default shared preferences
	 */
	protected int load(String name, int defaultValue) {
		// A key stored under another type, such as an int read back as a long, throws
		// ClassCastException instead of yielding the default.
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

	/**
	 * Save to default shared preferences
	 */
	protected void save(String name, int value) {
		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = s.edit();
		
		editor.putInt(name, value);
		// commit writes synchronously and its boolean result is ignored here and in every other
		// save overload.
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
	 * Wipe all prefs
	 */
	public void clear() {
		// Clears the whole default preferences file, including keys the app stores outside this
		// class.
		SharedPreferences s = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = s.edit();
		
		editor.clear();
		editor.commit();
	}
}
