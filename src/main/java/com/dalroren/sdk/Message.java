/*
 * Holds a chat message and converts it between server JSON, content provider rows and a typed
 * payload. getData wraps the payload JSON as Attachment, GeoLocation or plain Data according to
 * the flag bits, and thumbUri is copied from its "thumb" field whenever a message is read from
 * JSON or a row. The instance insert, update and delete methods work on the local row id _id,
 * while the static helpers change an existing row by its Uri or remove every row of a
 * conversation. apply merges later server changes to the flags and the update time.
 */
package com.dalroren.sdk;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.dalroren.sdk.db.Contract;
import com.dalroren.sdk.util.Utils;

import org.json.JSONObject;

public class Message {
	private static final String TAG = Message.class.getSimpleName();
	
	/**
	 * A thin view over the payload JSON. Getters use opt calls, so a missing key gives an empty
	 * string, or NaN for the coordinates, rather than an exception.
	 */
	public static class Data {
		protected JSONObject json;
		
		Data(JSONObject json) {
			this.json = json;
		}
		
		public String getThumbnailUri() {
			return json.optString("thumb");
		}
		
		public JSONObject toJson() {
			return json;
		}
	}
	
	public static class Attachment extends Data {
		Attachment(JSONObject json) {
			super(json);
		}
		
		public String getContentType() {
			return json.optString("type");
		}

		public String getUri() {
			return json.optString("attach");
		}
		
	}
	
	public static class GeoLocation extends Data {
		GeoLocation(JSONObject json) {
			super(json);
		}
		
		public double getLatitude() {
			return json.optDouble("lat");
		}
		
		public double getLongitude() {
			return json.optDouble("lng");
		}

		public Uri getMapUri() {
			double lat = getLatitude();
			double lng = getLongitude();
			
			// For lat 1.5 and lng 2.5 the result is geo:1.5,2.5?q=1.5%2C2.5&z=16, because
			// Uri.encode percent-encodes the comma in the query.
			String uriBegin = "geo:" + lat + "," + lng;
			String query = lat + "," + lng;
			String encodedQuery = Uri.encode(query);
			String uriString = uriBegin + "?q=" + encodedQuery + "&z=16";
			return Uri.parse(uriString);

		}

	}
	
	protected String id;
	protected long convId;
	
	protected String me;
	protected String other;
	
	protected int flags;
	protected String content;
	protected long created;
	protected long updated;
	
	protected Data data;
	protected String thumbUri; // derived from data JSON
	
	// DB only
	protected long _id;

	
	protected Message() {
	}
	
	protected Address getMe() {
		return me != null ? Address.parse(me) : null;
	}
	
	protected String getId() {
		return id;
	}
	
	protected int getFlags() {
		return flags;
	}
	
	private ContentValues toDb(ContentValues cv) {
		cv.put("id", id); 
		cv.put("me", me);
		cv.put("other", other);
		cv.put("conversation_id", convId);
		cv.put("flags", flags);
		cv.put("content", content);
		cv.put("created", created);
		cv.put("updated", updated);
		cv.put("thumb_uri", thumbUri);
		// A null payload is stored as an empty string, which getDataAsJson turns back into null on
		// reading, so data and thumbUri come back null.
		cv.put("data", data != null ? data.json.toString() : "");
		return cv;
	}
	
	private static Message fromDb(Cursor c, Message m) {
		if (m == null) m = new Message();
		m._id = c.getLong(c.getColumnIndex("_id"));
		m.id = c.getString(c.getColumnIndex("id"));
		m.me = c.getString(c.getColumnIndex("me"));
		m.other = c.getString(c.getColumnIndex("other"));
		m.convId = c.getLong(c.getColumnIndex("conversation_id"));
		m.flags = c.getInt(c.getColumnIndex("flags"));
		m.content = c.getString(c.getColumnIndex("content"));
		m.created = c.getLong(c.getColumnIndex("created"));
		m.updated = c.getLong(c.getColumnIndex("updated"));

		String dataStr = c.getString(c.getColumnIndex("data"));
		// The payload type depends on flags, so flags must be read before data.
		m.data = getData(dataStr, m.flags);
		m.thumbUri = m.data != null ? m.data.getThumbnailUri() : null; 
		return m;
	}
	
	protected JSONObject toJson(JSONObject json) {
		if (json == null) json = new JSONObject();
		Utils.jsonPut(json, "id", id);
		Utils.jsonPut(json, "me", me);
		Utils.jsonPut(json, "other", other);
		Utils.jsonPut(json, "conversation_id", convId);
		Utils.jsonPut(json, "flags", flags);
		Utils.jsonPut(json, "content", content);
		Utils.jsonPut(json, "created", created);
		Utils.jsonPut(json, "data", data != null ? data.json : null);
		return json;
	}
	
	/**
	 * Merges a later server update. flags is replaced only when it is positive and different, and
	 * updated only when it is positive and different, since absent keys read as 0 and -1. Returns
	 * true if either field changed.
	 */
	protected boolean apply(JSONObject json) {
		boolean changed = false;
		int flags = json.optInt("flags");
		if (flags > 0 && this.flags != flags) {
			this.flags = flags;
			changed = true;
		}
		long updated = json.optLong("updated", -1L);
		if (updated > 0 && this.updated != updated) {
			this.updated = updated;
			changed = true;
		}
		return changed;
	}

	protected static Message fromJson(JSONObject json, Message m) { 
		if (m == null) m = new Message();
		if (json == null) return m;

		m.id = json.optString("id");
		m.me = json.optString("me");
		m.other = json.optString("other");
		m.flags = json.optInt("flags");
		m.content = json.optString("content");
		m.created = json.optLong("created");
		m.updated = json.optLong("updated");
		// convId is left unchanged here.
		m.data = getData(json.optJSONObject("data"), m.flags);

		m.thumbUri = m.data != null ? m.data.getThumbnailUri() : null;
		return m;
	}
	
//======== DB Methods ========================================================
	
	protected int update(Context context) {
		// Needs a row id from insert or a read; otherwise nothing is written and 0 is returned.
		if (_id <= 0) return 0;

		ContentResolver cr = context.getContentResolver();
		
		ContentValues cv = toDb(new ContentValues());
		
		Uri uri = ContentUris.withAppendedId(Contract.Messages.CONTENT_URI, _id);
		
		return cr.update(uri, cv, null, null);
	}

	protected Uri insert(Context context) {
		ContentValues cv = toDb(new ContentValues());

		ContentResolver cr = context.getContentResolver();
		Uri uri = cr.insert(Contract.Messages.CONTENT_URI, cv);
		// Records the new row id so that later update and delete calls target this row.
		_id = ContentUris.parseId(uri);
		return uri;
	}

	protected int delete(Context context) {
		if (_id <= 0) return 0;

		ContentResolver cr = context.getContentResolver();
		Uri uri = ContentUris.withAppendedId(Contract.Messages.CONTENT_URI, _id);
		return cr.delete(uri, null, null);
	}
	
	protected static void updateMessageData(Uri msgUri, JSONObject data, Context context) {
		ContentValues cv = new ContentValues();
		cv.put("data", data != null ? data.toString() : "");
		// optString gives an empty string for a missing thumb, so with a non-null payload
		// thumb_uri is always written, as "" when absent. Only a null payload leaves thumb_uri
		// unchanged, and in that case data is stored as "".
		String thumb = data != null ? data.optString("thumb") : null;
		if (thumb != null) cv.put("thumb_uri", thumb); 
		context.getContentResolver().update(msgUri, cv, null, null);
	}
	
	protected static void updateMessageId(Uri msgUri, String id, Context context) {
		ContentValues cv = new ContentValues();
		cv.put("id", id);
		context.getContentResolver().update(msgUri, cv, null, null);
	}
	
	protected static void deleteConversationMessages(String convId, Context context) {
		ContentResolver cr = context.getContentResolver();
		
		cr.delete(Contract.Messages.CONTENT_URI, 
				   "conversation_id=?", new String[] {convId});
	}
	
	protected static Message findById(Context context, long id, Message o) {
		Uri uri = ContentUris.withAppendedId(Contract.Messages.CONTENT_URI, id);
		return findById_int(context, uri, null, null, o);
	}

	protected static Message findById(Context context, String msgId, Message o) {
		Uri uri = Contract.Messages.CONTENT_URI;
		String where = "id=?"; 
		String[] whereArgs = new String[] { msgId };
		
		return findById_int(context, uri, where, whereArgs, o);
	}
	
	/**
	 * Reads only the first matching row into o, or into a new message when o is null. No match
	 * returns null and discards o.
	 */
	private static Message findById_int(Context context, Uri uri, String where, String[] whereArgs, Message o) {
		ContentResolver cr = context.getContentResolver();

		Cursor c = cr.query(
				uri, null, 
				where, whereArgs, null);
		
		if (c.getCount() != 0) {
			c.moveToFirst();
			o = Message.fromDb(c, o);
		}
		else o = null;
		c.close();
		return o;
	}

	
	
// Static methods ===============================================================
	
	protected static String getConversationId(String me, String other) {
		// Group conversations are keyed by the own address when it starts with "grp:", so me
		// "grp:team" gives "grp:team". Every other message is keyed by the other party's address.
		if (me != null && me.indexOf("grp:") == 0) return me;
		return other;
	} 

	/**
	 * Empty or null text and unparsable JSON both give null; parse errors are only printed.
	 */
	public static JSONObject getDataAsJson(String dataStr) {
		if (!TextUtils.isEmpty(dataStr)) {
			try { return new JSONObject(dataStr); } catch (Exception ex) { ex.printStackTrace(); }
		}
		return null;
	}
	
	public static Data getData(String dataStr, int flags) {
		return getData(getDataAsJson(dataStr), flags);
	}
	
	public static Data getData(JSONObject json, int flags) {
		Data d = null;
		if (json != null) {
			// Attachment is tested before geolocation, so a message with both flags gets an
			// Attachment. No payload JSON gives null.
			if (Contract.Messages.hasAttachment(flags))
				d = new Attachment(json);
			else if (Contract.Messages.hasGeoLocation(flags)) {
				d = new GeoLocation(json);
			}
			else 
				d = new Data(json);
		}
		return d;
	}

}
