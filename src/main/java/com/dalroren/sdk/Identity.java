/*
 * Holds one identity record, an id with a uri and two timestamps, and moves it between server JSON
 * and the Identities content provider table. fromJson and fromDb fill the fields, and toDb writes
 * them under the same column names. The provider row id _id, set only by fromDb or insert, is what
 * update and delete act on.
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

public class Identity {

    private long _id;
    protected String id;
    private String uri;
    private long created;
    private long updated;

    /**
     * Fills the given or a new identity from server JSON. Missing keys give "" and 0, and _id is
     * left unchanged, so a parsed identity is not yet tied to a row.
     */
    protected static Identity fromJson(JSONObject json, Identity identity) {
        if (identity == null) {
            identity = new Identity();
        }

        if (json == null) {
            return identity;
        }

        identity.id = json.optString("id");
        identity.uri = json.optString("uri");
        identity.created = json.optLong("created");
        identity.updated = json.optLong("updated");

        return identity;
    }

    /**
     * Loads every stored identity keyed by id. A later row with the same id replaces an earlier
     * one, and a null cursor yields an empty map.
     */
    protected static HashMap<String, Identity> allFromDb(Context context) {
        Identity i;
        HashMap<String, Identity> identities = new HashMap<>();

        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(Contract.Identities.CONTENT_URI, null, null, null, null);
        if (c == null) {
            return identities;
        }

        while (c.moveToNext()) {
            i = Identity.fromDb(c, null);
            identities.put(i.id, i);
        }
        c.close();

        return identities;
    }

    private ContentValues toDb(ContentValues cv) {
        cv.put("id", id);
        cv.put("uri", uri);
        cv.put("created", created);
        cv.put("updated", updated);

        return cv;
    }

    /**
     * Returns the number of rows changed, or 0 without touching the provider when this identity
     * has no row id.
     */
    protected int update(Context context) {
        if (_id <=0) {
            return 0;
        }

        ContentResolver cr = context.getContentResolver();
        ContentValues cv = toDb(new ContentValues());
        Uri uri = ContentUris.withAppendedId(Contract.Identities.CONTENT_URI, _id);
        return cr.update(uri, cv, null, null);
    }

    protected Uri insert(Context context) {
        ContentValues cv = toDb(new ContentValues());
        ContentResolver cr = context.getContentResolver();
        Uri uri = cr.insert(Contract.Identities.CONTENT_URI, cv);
        _id = ContentUris.parseId(uri);
        return uri;
    }

    protected int delete(Context context) {
        if (_id <= 0) {
            return 0;
        }

        ContentResolver cr = context.getContentResolver();
        return cr.delete(ContentUris.withAppendedId(Contract.Identities.CONTENT_URI, _id), null, null);
    }

    // -------------------------------------------------


    private static Identity fromDb(Cursor c, Identity i) {
        if (i == null) {
            i = new Identity();
        }

        // Columns are read by name, so the cursor must come from a query that returns the full
        // row, as the null projection in allFromDb does.
        i._id = c.getLong(c.getColumnIndex("_id"));
        i.id = c.getString(c.getColumnIndex("id"));
        i.uri = c.getString(c.getColumnIndex("uri"));
        i.updated = c.getLong(c.getColumnIndex("updated"));
        i.created = c.getLong(c.getColumnIndex("created"));

        return i;
    }

}
