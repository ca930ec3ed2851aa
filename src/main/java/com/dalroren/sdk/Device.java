/*
 * Holds one device record and moves it between a server JSON object and the Devices content
 * provider table. fromJson and fromDb fill the same fields, and toDb writes them back under the
 * same column names. The provider row id _id ties an object to its row and is set only by fromDb
 * or insert, so update and delete do nothing before one of those has run.
 */
package com.dalroren.sdk;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalroren.sdk.db.Contract;

import java.util.HashMap;

import org.json.JSONObject;

public class Device {

    /**
     * Provider row id, 0 until fromDb or insert sets it; update and delete act only when it is
     * positive.
     */
    private long _id;
    protected String id;
    private String sdkVersion;
    private String platform;
    private String pushKey;
    private long created;
    private long updated;

    private Device() {
    }

    /**
     * Fills the given device, or a new one when null, from server JSON. A missing key leaves ""
     * for strings and 0 for numbers, and _id is not touched.
     */
    protected static Device fromJson(JSONObject json, Device device) {
        if (device == null) {
            device = new Device();
        }

        if (json == null) {
            return device;
        }

        // Parse full device
        device.id = json.optString("id");
        device.sdkVersion = json.optString("sdkv");
        device.platform = json.optString("platform");
        device.pushKey = json.optString("pushkey");
        device.created = json.optLong("created");
        device.updated = json.optLong("updated");

        return device;
    }

    /**
     * Loads every stored row keyed by id. Rows that share an id keep only the last one read, and a
     * null cursor gives an empty map.
     */
    protected static HashMap<String, Device> allFromDb(Context context) {
        Device d;
        HashMap<String, Device> devices = new HashMap<>();

        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(Contract.Devices.CONTENT_URI, null, null, null, null);
        if (c == null) {
            return devices;
        }

        while (c.moveToNext()) {
            d = Device.fromDb(c, null);
            devices.put(d.id, d);
        }
        c.close();

        return devices;
    }

    /**
     * These column names must match the ones fromDb reads, or a stored field will not come back.
     */
    private ContentValues toDb(ContentValues cv) {
        cv.put("id", id);
        cv.put("sdkv", sdkVersion);
        cv.put("platform", platform);
        cv.put("pushkey", pushKey);
        cv.put("created", created);
        cv.put("updated", updated);

        return cv;
    }

    protected int update(Context context) {
        if (_id <=0) {
            return 0;
        }

        ContentResolver cr = context.getContentResolver();
        ContentValues cv = toDb(new ContentValues());
        Uri uri = ContentUris.withAppendedId(Contract.Devices.CONTENT_URI, _id);
        return cr.update(uri, cv, null, null);
    }

    /**
     * Stores this device as a new row and takes the row id from the last segment of the returned
     * URI, so later update and delete reach that row.
     */
    protected Uri insert(Context context) {
        ContentValues cv = toDb(new ContentValues());
        ContentResolver cr = context.getContentResolver();
        Uri uri = cr.insert(Contract.Devices.CONTENT_URI, cv);
        _id = ContentUris.parseId(uri);
        return uri;
    }

    protected int delete(Context context) {
        if (_id <= 0) {
            return 0;
        }

        ContentResolver cr = context.getContentResolver();
        return cr.delete(ContentUris.withAppendedId(Contract.Devices.CONTENT_URI, _id), null, null);
    }

    // -----------------------------

    private static Device fromDb(Cursor c, Device d) {
        if (d == null) {
            d = new Device();
        }

        // Reads columns by name, so a cursor without these columns cannot be used.
        d._id = c.getLong(c.getColumnIndex("_id"));
        d.id = c.getString(c.getColumnIndex("id"));
        d.sdkVersion = c.getString(c.getColumnIndex("sdkv"));
        d.platform = c.getString(c.getColumnIndex("platform"));
        d.pushKey = c.getString(c.getColumnIndex("pushkey"));
        d.created = c.getLong(c.getColumnIndex("created"));
        d.updated = c.getLong(c.getColumnIndex("updated"));

        return d;
    }
}
