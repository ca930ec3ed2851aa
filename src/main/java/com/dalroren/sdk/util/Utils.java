package com.dalroren.sdk.util;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    private static final String TAG = "Utils";

    /**
     * Puts the value and logs a JSONException instead of throwing it.
     */
    public static void jsonPut(JSONObject json, String name, Object value) {
        // JSONObject.put throws for a null name or a NaN or infinite number.
        try {
            json.put(name, value);
        } catch (JSONException ex) {
            Log.e(TAG, "jsonPut " + name + ": " + ex.getMessage());
        }
    }

    /**
     * Content type from the file name's extension, e.g. "a.jpg" gives "image/jpeg"; null when unknown.
     */
    public static String getContentType(String file) {
        // Goes by the name alone; the file is never read.
        return URLConnection.guessContentTypeFromName(file);
    }

    public static String getUniqueDeviceId(Context context) {
        // Null when the setting is absent.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
