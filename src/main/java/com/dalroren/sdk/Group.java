/*
 * Holds one group record, stored through the Groups content provider table by row id, and offers
 * builder-style setup of per-type permissions. Permissions live in permissionJson, which maps a
 * type such as VIEW or AUDIO to a role name. Role names and ROLE_ numbers convert both ways, and
 * the numbers are ordered so that isAllowed can compare them. The permissions string read from
 * JSON or the table is kept as is and is not parsed into permissionJson.
 */
package com.dalroren.sdk;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalroren.sdk.db.Contract;
import com.dalroren.sdk.util.Utils;

import java.util.HashMap;

import org.json.JSONObject;

public class Group {

    /**
     * Role levels, compared numerically by isAllowed: ALL 0 < LEFT 1 < REQUESTED 2 < INVITED 3 <
     * USER 16 < ADMIN 256. NONE, 4096, is the largest, so isAllowed excludes it by name rather
     * than by order.
     */
    public static final int ROLE_ALL = 0;
    public static final int ROLE_LEFT = 1;
    public static final int ROLE_REQUESTED = 2;
    public static final int ROLE_INVITED = 3;
    public static final int ROLE_USER = 16; //0x0010
    public static final int ROLE_ADMIN = 256; //0x0100
    public static final int ROLE_NONE = 4096; //0x1000

    /**
     * Permission types, used as keys in permissionJson.
     */
    public static final String VIEW = "view";
    public static final String EDIT = "edit";
    public static final String MEM_LIST = "memlist";
    public static final String MEM_EDIT = "memedit";
    public static final String AUDIO = "audio";
    public static final String VIDEO = "video";
    public static final String MESSAGE = "message";
    public static final String PRESENCE = "presence";


    protected long _id;
    protected String id;
    private String meta;
    private String info;
    private String permissions;
    private long created;
    private long updated;
    /**
     * Maps each type to a role name. setPermission fills it and getPermission reads it. It starts
     * empty, so every type reads as ROLE_NONE until it is set.
     */
    protected JSONObject permissionJson = new JSONObject();


    private Group() {
    }

    /**
     * Fills the given or a new group from server JSON. Missing keys give "" and 0, and neither _id
     * nor permissionJson changes.
     */
    protected static Group fromJson(JSONObject json, Group group) {
        if (group == null) {
            group = new Group();
        }

        if (json == null) {
            return group;
        }

        group.id = json.optString("id");
        group.meta = json.optString("meta");
        group.info = json.optString("info");
        group.permissions = json.optString("permissions");
        group.created = json.optLong("created");
        group.updated = json.optLong("updated");

        //TODO parse permissions

        return group;
    }

    /**
     * Loads every stored group keyed by id. When rows share an id, the last one read is kept, and
     * a null cursor yields an empty map.
     */
    protected static HashMap<String, Group> allFromDb(Context context) {
        Group g;
        HashMap<String, Group> groups = new HashMap<>();

        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(Contract.Groups.CONTENT_URI, null, null, null, null);
        if (c == null) {
            return groups;
        }

        while (c.moveToNext()) {
            g = Group.fromDb(c, null);
            groups.put(g.id, g);
        }
        c.close();

        return groups;
    }

    /**
     * Returns the group stored under the given id, or the last matching row if there are several.
     * Returns null when nothing matches or the query gives no cursor.
     */
    protected static Group groupFromDb(Context context, String id) {
        Group g = null;

        ContentResolver cr = context.getContentResolver();
        Cursor c = cr.query(Contract.Groups.CONTENT_URI, null, "id=?",
                new String[] {id}, null);
        if (c == null) {
            return g;
        }

        while (c.moveToNext()) {
            g = Group.fromDb(c, null);
        }
        c.close();

        return g;
    }

    private ContentValues toDb(ContentValues cv) {
        cv.put("id", id);
        cv.put("meta", meta);
        cv.put("info", info);
        cv.put("permissions", permissions);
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
        Uri uri = ContentUris.withAppendedId(Contract.Groups.CONTENT_URI, _id);
        return cr.update(uri, cv, null, null);
    }

    protected int delete(Context context) {
        if (_id <= 0) {
            return 0;
        }

        ContentResolver cr = context.getContentResolver();
        return cr.delete(ContentUris.withAppendedId(Contract.Groups.CONTENT_URI, _id), null, null);
    }

    /**
     * Stores this group as a new row and takes the row id from the returned URI, which lets update
     * and delete act on it.
     */
    protected Uri insert(Context context) {
        ContentValues cv = toDb(new ContentValues());
        ContentResolver cr = context.getContentResolver();
        Uri uri = cr.insert(Contract.Groups.CONTENT_URI, cv);
        _id = ContentUris.parseId(uri);
        return uri;
    }

    // ---------------------------------------------------------


    private static Group fromDb(Cursor c, Group g) {
        if (g == null) {
            g = new Group();
        }

        g._id = c.getLong(c.getColumnIndex("_id"));
        g.id = c.getString(c.getColumnIndex("id"));
        g.meta = c.getString(c.getColumnIndex("meta"));
        g.info = c.getString(c.getColumnIndex("info"));
        g.permissions = c.getString(c.getColumnIndex("permissions"));
        g.created = c.getLong(c.getColumnIndex("created"));
        g.updated = c.getLong(c.getColumnIndex("updated"));

        //TODO fill permissions

        return g;
    }

    // Management
    public static Group newGroup() {
        return new Group();
    }

    /**
     * Records the role for a permission type. A value matching no ROLE_ constant is stored as
     * "none": for example, 5 becomes "none" and reads back as ROLE_NONE. Returns this for
     * chaining.
     */
    public Group setPermission(String type, int value) {
        Utils.jsonPut(permissionJson, type, convertRoleToString(value));
        return this;
    }

    /**
     * The name becomes the group's id, which is the key used by allFromDb and groupFromDb.
     */
    public Group setName(String name) {
        this.id = name;
        return this;
    }

    // Querying

    private String convertRoleToString(int role) {
        switch (role) {
            case ROLE_ALL: return "all";
            case ROLE_LEFT: return "left";
            case ROLE_ADMIN: return "admin";
            case ROLE_INVITED: return "invited";
            case ROLE_REQUESTED: return "requested";
            case ROLE_USER: return "user";
            default:
                return "none";
        }
    }

    /**
     * Matches exactly and case-sensitively; anything else, including null or "", gives ROLE_NONE.
     */
    private static int convertRoleToInt(String role) {
        if ("all".equals(role)) {
            return ROLE_ALL;
        }
        if ("left".equals(role)) {
            return ROLE_LEFT;
        }
        if ("requested".equals(role)) {
            return ROLE_REQUESTED;
        }
        if ("invited".equals(role)) {
            return ROLE_INVITED;
        }
        if ("user".equals(role)) {
            return ROLE_USER;
        }
        if ("admin".equals(role)) {
            return ROLE_ADMIN;
        }

        return ROLE_NONE;
    }

    /**
     * A type that was never set reads as "" from optString and so returns ROLE_NONE.
     */
    public int getPermission(String type) {
        return convertRoleToInt(permissionJson.optString(type));
    }

    /**
     * True when the held role is at or above the required level: "admin" against "user" gives
     * 256 >= 16, true; "user" against "user" gives true. An unknown role is never allowed.
     */
    public static boolean isAllowed(String permission, String role) {
        int level = convertRoleToInt(permission);
        int hasRole = convertRoleToInt(role);

        if (hasRole >= level && hasRole != ROLE_NONE) {
            return true;
        } else {
            return false;
        }
    }
}
