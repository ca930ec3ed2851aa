/*
 * Maps a group member between server JSON and rows of the members content provider table. fromJson
 * fills the fields from server data, while _id and group_id are filled only when a row is read
 * through fromDb. insert records the row id it receives, and update and delete act on that row id,
 * so they do nothing for an object that was never inserted or read. The profile object is kept as
 * its JSON text in both directions.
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

public class Member {
	private String id;
	private String role;
	private String status;
	private long seen;
	/**
	 * Raw JSON text of the profile object; left unchanged when the JSON has no profile object.
	 */
	protected String profile; 
	
	// DB only
	protected long _id;
	protected long group_id;
	
	/**
	 * Fills the given member, or a new one when null, from server JSON. A null json returns the
	 * member untouched, and group_id and _id are never set here.
	 */
	protected static Member fromJson(JSONObject json, Member member) {
		if (member == null) member = new Member();
		if (json == null) return member;
		
		member.id = json.optString("id");
		
		member.role = json.optString("role");
		member.status = json.optString("status");
		member.seen = json.optLong("seen");
		JSONObject prof = json.optJSONObject("profile");
		if (prof != null) member.profile = prof.toString();
		return member;
	}
	
	protected static HashMap<String, Member> allFromDb(Context context) {
		HashMap<String, Member> members = new HashMap<String, Member>();
		ContentResolver cr = context.getContentResolver();

		Cursor c = cr.query(
				Contract.Members.CONTENT_URI, null, 
				null, null, null);
		if (c == null) return members;
		while (c.moveToNext()) {
			Member m = fromDb(c, null);
			// The key joins the string id with the numeric group id, so id "u1" in group 7 gives
			// "u17". A member who appears in several groups gets one entry per group.
			String key = m.id + m.group_id;
			members.put(key, m);
		}
		c.close();
		return members;
	}

	private ContentValues toDb(ContentValues cv) {
		cv.put("id", id); 
		cv.put("group_id", group_id);
		cv.put("role", role);
		cv.put("status", status);
		cv.put("seen", seen);
		cv.put("profile", profile);
		return cv;
	}
	
	protected static Member memberFromDb(Context context, String id) {
		Member m = null;
		ContentResolver cr = context.getContentResolver();

		Cursor c = cr.query(
				Contract.Members.CONTENT_URI, null, 
				"id=?", new String[] { id }, null);
		if (c == null) return m;
		// When several rows share the id, the last row read is the one returned; no match or a
		// null cursor returns null.
		while (c.moveToNext()) {
			m = fromDb(c, null);
		}
		c.close();
		return m;
	}
	
	protected int update(Context context) {
		if (_id <= 0) return 0;

		ContentResolver cr = context.getContentResolver();

		ContentValues cv = toDb(new ContentValues());

		Uri uri = ContentUris.withAppendedId(Contract.Members.CONTENT_URI, _id);
		
		return cr.update(uri, cv, null, null);
	}

	protected Uri insert(Context context) {
		ContentValues cv = toDb(new ContentValues());

		ContentResolver cr = context.getContentResolver();
		Uri uri = cr.insert(Contract.Members.CONTENT_URI, cv);
		_id = ContentUris.parseId(uri);
		return uri;
	}

	protected int delete(Context context) {
		if (_id <= 0) return 0;

		ContentResolver cr = context.getContentResolver();
		Uri uri = ContentUris.withAppendedId(Contract.Members.CONTENT_URI, _id);
		return cr.delete(uri, null, null);
	}

	protected static int deleteGroupMembers(Context context, String _groupId) {
		if (_groupId == null) return 0;

		ContentResolver cr = context.getContentResolver();
		return cr.delete(Contract.Members.CONTENT_URI, 
		   	   "group_id =?", new String[] {_groupId});
	}
	
	private static Member fromDb(Cursor c, Member m) {
		if (m == null) m = new Member();
		m._id = c.getLong(c.getColumnIndex("_id"));
		m.id = c.getString(c.getColumnIndex("id"));
		m.group_id = c.getLong(c.getColumnIndex("group_id"));
		m.role = c.getString(c.getColumnIndex("role"));
		m.status = c.getString(c.getColumnIndex("status"));
		m.seen = c.getLong(c.getColumnIndex("seen"));
		m.profile = c.getString(c.getColumnIndex("profile"));
		return m;
	}

}
