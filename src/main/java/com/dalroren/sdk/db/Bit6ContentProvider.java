/*
 * Stores messages, conversations, devices, identities, groups and members in one SQLite database
 * and serves them to other components by content URI. onCreate first resolves the provider
 * authority from the app's manifest entry, because the helper's constructor registers every URI
 * pattern under that authority in the shared static matcher. query, insert, update and delete each
 * map the URI to a match code, pick the table, narrow to one row when the path ends in a number,
 * and notify the content resolver so observing cursors can refresh. The schema is created once and
 * then changed in place by version number, only adding tables, columns and indexes.
 */
package com.dalroren.sdk.db;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public class Bit6ContentProvider extends ContentProvider {
	private final static String TAG = "Bit6ContentProvider";
	
	/**
	 * Set only by initAuthority from this provider's manifest entry; it must hold its value before
	 * DatabaseHelper is constructed, since every matcher pattern is registered under it.
	 */
	protected static String AUTHORITY;
	
	/**
	 * Appended to the package name to form the file name, so each app gets its own database file,
	 * e.g. package "com.example.app" opens "com.example.app-bit6.db".
	 */
	private static final String DATABASE_NAME = "-bit6.db";
	// UPDATE DATABASE_VERSION upon table schema changes
	private static final int DATABASE_VERSION = 7;
	
	// Uri stuff
	private static UriMatcher sUriMatcher;
	/**
	 * Each table owns a block of codes: the collection URI uses the round number and the
	 * single-row URI with a numeric last segment uses the round number plus one.
	 */
	private static final int MESSAGES = 1000;
	private static final int MESSAGE_ID = 1001;
	private static final int CONVERSATIONS = 2000;
	private static final int CONVERSATION_ID = 2001;
	/**
	 * A read-only joined view that only query and getType handle; insert, update and delete have
	 * no case for it and throw IllegalArgumentException.
	 */
	private static final int CONVERSATIONS_WITH_LAST_MESSAGE = 2002;
	private static final int DEVICES = 3000;
	private static final int DEVICE_ID = 3001;
	private static final int IDENTITIES = 4000;
	private static final int IDENTITY_ID = 4001;
	private static final int GROUPS = 5000;
	private static final int GROUP_ID = 5001;
	private static final int MEMBERS = 6000;
	private static final int MEMBER_ID = 6001;

	/**
	 * This class helps open, create, and upgrade the database file.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * _id is the local autoincrement key used by the "messages/#" URIs; the separate text id
		 * column is indexed for lookups by that value.
		 */
		private final static String CREATE_MESSAGES_TABLE_STR = 
			"CREATE TABLE IF NOT EXISTS messages (" +
					BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
					"id VARCHAR(10)," +
					"me VARCHAR(80)," +
					"other VARCHAR(80)," +
					"conversation_id VARCHAR(80)," +
					"flags INTEGER," +
					"content TEXT," +
					"data TEXT," +
					"created INTEGER," +
					"updated INTEGER," +
					"thumb_uri VARCHAR(400)" +
					");";

		/**
		 * last_message_id holds a messages._id and is joined against it in the
		 * conversations-with-last-message query.
		 */
		private final static String CREATE_CONVERSATIONS_TABLE_STR = 
			"CREATE TABLE IF NOT EXISTS conversations (" +
					BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
					"id VARCHAR(80)," +
					"updated INTEGER," +
					"unread_maessage_count INTEGER," +
					"last_message_id INTEGER(80)" +
					");";

		private final static String CREATE_DEVICES_TABLE_STR = 
			"CREATE TABLE IF NOT EXISTS devices (" +
					BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
					"id VARCHAR(80)," +
					"updated INTEGER," +
					"created INTEGER," +
					"sdkv VARCHAR (20)," +
					"pushkey VARCHAR (80)," +
					"platform VARCHAR(20)" +
					");";
		
		private final static String CREATE_IDENTITIES_TABLE_STR = 
			"CREATE TABLE IF NOT EXISTS identities (" +
					BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
					"id VARCHAR(80)," +
					"updated INTEGER," +
					"created INTEGER," +
					"uri VARCHAR(80)" +
					");";

		private final static String CREATE_GROUPS_TABLE_STR = 
			"CREATE TABLE IF NOT EXISTS groups (" +
					BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
					"id VARCHAR(80)," +
					"meta VARCHAR(1024)," +
					"info VARCHAR(1024)," +
					"updated INTEGER," +
					"created INTEGER," +
					"permissions VARCHAR(1024)" +
					");";

		/**
		 * group_id is indexed for looking up the members of one group, and profile is the column
		 * that the version 7 upgrade adds to older databases.
		 */
		private final static String CREATE_MEMBERS_TABLE_STR = 
			"CREATE TABLE IF NOT EXISTS members (" +
					BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
					"id VARCHAR(80)," +
					"group_id INTEGER," +
					"role VARCHAR(80)," +
					"status VARCHAR(80)," +
					"profile VARCHAR(1024)," +
					"seen INTEGER" +
					");";
		
		// Indexes
		private static final String CREATE_INDEX_ID_ON_MESSAGES = 
				"CREATE INDEX m_id_idx ON messages(id);";

		/**
		 * The index statements have no IF NOT EXISTS, so they may only run against a database that
		 * lacks these indexes; onCreate and the pre-6 upgrade branch are their only callers.
		 */
		private static final String CREATE_INDEX_CONVERSATION_ID_ON_MESSAGES = 
			"CREATE INDEX conversation_id_idx ON messages(conversation_id);";

		private static final String CREATE_INDEX_ID_ON_CONVERSATIONS = 
			"CREATE INDEX c_id_idx ON conversations(id);";

		private static final String CREATE_INDEX_LAST_MESSAGE_ID_ON_CONVERSATIONS = 
			"CREATE INDEX last_message_id_idx ON conversations(last_message_id);";
		
		private static final String CREATE_INDEX_ID_ON_DEVICES = 
			"CREATE INDEX d_id_idx ON devices(id);";

		private static final String CREATE_INDEX_ID_ON_IDENTITIES = 
			"CREATE INDEX i_id_idx ON identities(id);";

		private static final String CREATE_INDEX_ID_ON_GROUPS = 
				"CREATE INDEX g_id_idx ON groups(id);";

		private static final String CREATE_INDEX_ID_ON_MEMBERS = 
				"CREATE INDEX me_id_idx ON members(id);";

		private static final String CREATE_INDEX_GROUP_ID_ON_MEMBERS = 
				"CREATE INDEX m_group_id_idx ON members(group_id);";

		/**
		 * The file name is package name plus DATABASE_NAME; the constructor also rebuilds the
		 * static matcher, so AUTHORITY must already be set when a helper is built.
		 */
		DatabaseHelper(Context context) {
			super(context, context.getPackageName() + DATABASE_NAME, null, DATABASE_VERSION);
			
			sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
			sUriMatcher.addURI(AUTHORITY, "messages", MESSAGES);
			sUriMatcher.addURI(AUTHORITY, "messages/#", MESSAGE_ID);
			
			sUriMatcher.addURI(AUTHORITY, "conversations", CONVERSATIONS);
			// This path has no numeric segment, so it cannot collide with "conversations/#", which
			// only matches digits.
			sUriMatcher.addURI(AUTHORITY, "conversations-with-last-message", CONVERSATIONS_WITH_LAST_MESSAGE);
			sUriMatcher.addURI(AUTHORITY, "conversations/#", CONVERSATION_ID);
			
			sUriMatcher.addURI(AUTHORITY, "devices", DEVICES);
			sUriMatcher.addURI(AUTHORITY, "devices/#", DEVICE_ID);

			sUriMatcher.addURI(AUTHORITY, "identities", IDENTITIES);
			sUriMatcher.addURI(AUTHORITY, "identities/#", IDENTITY_ID);

			sUriMatcher.addURI(AUTHORITY, "groups", GROUPS);
			sUriMatcher.addURI(AUTHORITY, "groups/#", GROUP_ID);

			sUriMatcher.addURI(AUTHORITY, "members", MEMBERS);
			sUriMatcher.addURI(AUTHORITY, "members/#", MEMBER_ID);
		}

		@Override
		public void onCreate(SQLiteDatabase dbh) {
			dbh.execSQL(CREATE_MESSAGES_TABLE_STR);
			dbh.execSQL(CREATE_CONVERSATIONS_TABLE_STR);
			dbh.execSQL(CREATE_DEVICES_TABLE_STR);
			dbh.execSQL(CREATE_IDENTITIES_TABLE_STR);
			dbh.execSQL(CREATE_GROUPS_TABLE_STR);
			dbh.execSQL(CREATE_MEMBERS_TABLE_STR);
			
			// Create indexes
			dbh.execSQL(CREATE_INDEX_ID_ON_MESSAGES);
			dbh.execSQL(CREATE_INDEX_CONVERSATION_ID_ON_MESSAGES);
			
			dbh.execSQL(CREATE_INDEX_ID_ON_CONVERSATIONS);
			dbh.execSQL(CREATE_INDEX_LAST_MESSAGE_ID_ON_CONVERSATIONS);
			
			dbh.execSQL(CREATE_INDEX_ID_ON_DEVICES);
			dbh.execSQL(CREATE_INDEX_ID_ON_IDENTITIES);
			
			dbh.execSQL(CREATE_INDEX_ID_ON_GROUPS);
			
			dbh.execSQL(CREATE_INDEX_ID_ON_MEMBERS);
			dbh.execSQL(CREATE_INDEX_GROUP_ID_ON_MEMBERS);			
		}

		@Override
		public void onUpgrade(SQLiteDatabase dbh, int oldVersion, int newVersion) {
			// ***IMPORTANT*** NEVER DROP THE DATABASE, NEVER DROP TABLES
			if (oldVersion < 6) {
				// Must run before the conversation_id index is created below, since that index
				// refers to this column.
				addColumn(dbh, "messages", "conversation_id", "VARCHAR(80)");
				
				// IF NOT EXISTS in the table statements leaves a table that is already present
				// untouched, with its rows kept.
				dbh.execSQL(CREATE_CONVERSATIONS_TABLE_STR);
				
				dbh.execSQL(CREATE_DEVICES_TABLE_STR);
				dbh.execSQL(CREATE_IDENTITIES_TABLE_STR);
				
				dbh.execSQL(CREATE_GROUPS_TABLE_STR);
				dbh.execSQL(CREATE_MEMBERS_TABLE_STR);

				// Create indexes
				dbh.execSQL(CREATE_INDEX_ID_ON_MESSAGES);
				dbh.execSQL(CREATE_INDEX_CONVERSATION_ID_ON_MESSAGES);
				
				dbh.execSQL(CREATE_INDEX_ID_ON_CONVERSATIONS);
				dbh.execSQL(CREATE_INDEX_LAST_MESSAGE_ID_ON_CONVERSATIONS);
				
				dbh.execSQL(CREATE_INDEX_ID_ON_DEVICES);
				dbh.execSQL(CREATE_INDEX_ID_ON_IDENTITIES);
				
				dbh.execSQL(CREATE_INDEX_ID_ON_GROUPS);
				
				dbh.execSQL(CREATE_INDEX_ID_ON_MEMBERS);
				dbh.execSQL(CREATE_INDEX_GROUP_ID_ON_MEMBERS);
			} else if (oldVersion < 7) {
				// Rows already in members get NULL for profile.
				addColumn(dbh, "members", "profile", "VARCHAR(1024)");
			}
		}

		 /**
		  * Builds the statement from its arguments as given, e.g. ("members", "profile",
		  * "VARCHAR(1024)") runs "ALTER TABLE members ADD profile VARCHAR(1024)".
		  */
		 private static void addColumn(SQLiteDatabase dbh, String table, String field, String dataType) {
		  dbh.execSQL("ALTER TABLE " + table + " ADD " + field + " " + dataType);
		 }
	}

	/**
	 * Created in onCreate; the database itself is opened lazily on the first getReadableDatabase
	 * or getWritableDatabase call, which is when the helper's onCreate or onUpgrade runs.
	 */
	private DatabaseHelper dbHelper;
	
	@Override
	public boolean onCreate() {
		// Must precede the helper construction so the URI patterns are registered under the
		// resolved authority.
		initAuthority(getContext());
		
		dbHelper = new DatabaseHelper(getContext());
		
		// No database work happens here; opening, creating and upgrading are deferred to the first
		// query or write.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Unregistered URIs give UriMatcher.NO_MATCH and end in the default branch, which throws.
		int uriType = sUriMatcher.match(uri);
		SQLiteDatabase dbh = dbHelper.getReadableDatabase();
		String groupBy = null;
		Cursor rc = null;
		
	    switch (uriType) {
	    	case MESSAGES:
	    	case MESSAGE_ID:
	    		qb.setTables("messages");
	    		// With a projection map set, the builder only allows listed columns, and a
	    		// requested column missing from the map makes the query throw
	    		// IllegalArgumentException.
	    		qb.setProjectionMap(messagesProjectionMap);

	    		if (uriType == MESSAGE_ID) {
		    		// Segment 1 is the digits matched by "#", e.g. "messages/42" has segments
		    		// "messages" and "42" and adds "_id=42", which is ANDed with any caller
		    		// selection.
		    		qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
	    		}
	    		break;
	    		
	    	case CONVERSATIONS:
	    	case CONVERSATION_ID:
	    		qb.setTables("conversations");
	    		qb.setProjectionMap(conversationsProjectionMap);

	    		if (uriType == CONVERSATION_ID) {
		    		qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
	    		}
	    		break;
	    		
	    	case CONVERSATIONS_WITH_LAST_MESSAGE:
	    	{
	    		// The caller's projection, selection, selectionArgs and sortOrder are not used
	    		// here; the LEFT JOIN keeps conversations with no matching message, giving them a
	    		// null content, and the newest updated rows come first.
	    		String sql = "SELECT c.*, m.content FROM conversations c LEFT JOIN messages m ON c.last_message_id= m._id ORDER BY c.updated DESC";
	    		rc = dbh.rawQuery(sql, new String[0]);
	    		// Watches the conversations URI rather than the request URI, so change
	    		// notifications sent for conversation URIs refresh this joined cursor too.
	    		rc.setNotificationUri(getContext().getContentResolver(), Contract.Conversations.CONTENT_URI);
	    		return rc;
	    	}

	    	case DEVICES:
	    	case DEVICE_ID:
	    		qb.setTables("devices");
	    		qb.setProjectionMap(devicesProjectionMap);

	    		if (uriType == DEVICE_ID) {
		    		qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
	    		}
	    		break;
	    		
	    	case IDENTITIES:
	    	case IDENTITY_ID:
	    		qb.setTables("identities");
	    		qb.setProjectionMap(identitiesProjectionMap);

	    		if (uriType == IDENTITY_ID) {
		    		qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
	    		}
	    		break;

	    	case GROUPS:
	    	case GROUP_ID:
	    		qb.setTables("groups");
	    		qb.setProjectionMap(groupsProjectionMap);

	    		if (uriType == GROUP_ID) {
		    		qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
	    		}
	    		break;

	    	case MEMBERS:
	    	case MEMBER_ID:
	    		qb.setTables("members");
	    		qb.setProjectionMap(membersProjectionMap);

	    		if (uriType == MEMBER_ID) {
		    		qb.appendWhere(BaseColumns._ID + "=" + uri.getPathSegments().get(1));
	    		}
	    		break;
	    		
	    	default:
	    		throw new IllegalArgumentException("Unknown URI " + uri);
		}

	    // No grouping or HAVING clause is ever applied here; selection and sortOrder pass straight
	    // through to SQLite with the table's projection map and any _id condition.
	    rc = qb.query(dbh, projection, selection, selectionArgs, groupBy, null, sortOrder);
	    // Watching the request URI lets the notifyChange calls in insert, update and delete reach
	    // this cursor.
	    rc.setNotificationUri(getContext().getContentResolver(), uri);
	    
	    return rc;
	}

	@Override
	public String getType(Uri uri) {
	    // Collection codes return a "dir" MIME type and single-row codes an "item" type; the
	    // joined conversations view reports the conversation collection type.
	    switch (sUriMatcher.match(uri)) {
	    	case MESSAGES:
	    		return "vnd.android.cursor.dir/vnd.bit6.message";

	    	case MESSAGE_ID:
	    		return "vnd.android.cursor.item/vnd.bit6.message";

	    	case CONVERSATIONS:
	    	case CONVERSATIONS_WITH_LAST_MESSAGE:
	    		return "vnd.android.cursor.dir/vnd.bit6.conversation";

	    	case CONVERSATION_ID:
	    		return "vnd.android.cursor.item/vnd.bit6.conversation";

	    	case DEVICES:
	    		return "vnd.android.cursor.dir/vnd.bit6.device";

	    	case DEVICE_ID:
	    		return "vnd.android.cursor.item/vnd.bit6.device";

	    	case IDENTITIES:
	    		return "vnd.android.cursor.dir/vnd.bit6.identity";

	    	case IDENTITY_ID:
	    		return "vnd.android.cursor.item/vnd.bit6.identity";

	    	case GROUPS:
	    		return "vnd.android.cursor.dir/vnd.bit6.group";

	    	case GROUP_ID:
	    		return "vnd.android.cursor.item/vnd.bit6.group";

	    	case MEMBERS:
	    		return "vnd.android.cursor.dir/vnd.bit6.member";

	    	case MEMBER_ID:
	    		return "vnd.android.cursor.item/vnd.bit6.member";

	    	default:
	    		throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		// Only collection URIs are accepted below; single-row URIs and the joined view fall to the
		// default branch and throw.
		ContentValues values;
		
		if (initialValues != null) {
			// A null argument becomes an empty set of values, which the null-column argument of
			// each insert call then handles.
			values = new ContentValues(initialValues);
	    } else {
	    	values = new ContentValues();
	    }
	    
	    SQLiteDatabase dbh = dbHelper.getWritableDatabase();
	    long rowId = 0;
	    Uri rc = null;
	    
	    switch (sUriMatcher.match(uri)) {
	    	case MESSAGES:
	    		// If values is empty, SQLite needs at least one column to insert, so a row is
	    		// written with content set to NULL; the other tables use "id" for the same
	    		// purpose.
	    		rowId = dbh.insert("messages", "content", values);
	    		
	    		// SQLiteDatabase.insert returns -1 on failure, so only a positive row id yields a
	    		// result URI such as the Messages content URI with the new id appended.
	    		if (rowId > 0) {
	    			rc = ContentUris.withAppendedId(Contract.Messages.CONTENT_URI, rowId);
	    		}
	    		
	    		break;
	    		
	    	case CONVERSATIONS:
	    		rowId = dbh.insert("conversations", "id", values);
	    		
	    		if (rowId > 0) {
	    			rc = ContentUris.withAppendedId(Contract.Conversations.CONTENT_URI, rowId);
	    		}
	    		
	    		break;

	    	case DEVICES:
	    		rowId = dbh.insert("devices", "id", values);
	    		
	    		if (rowId > 0) {
	    			rc = ContentUris.withAppendedId(Contract.Devices.CONTENT_URI, rowId);
	    		}
	    		
	    		break;

	    	case IDENTITIES:
	    		rowId = dbh.insert("identities", "id", values);
	    		
	    		if (rowId > 0) {
	    			rc = ContentUris.withAppendedId(Contract.Identities.CONTENT_URI, rowId);
	    		}
	    		
	    		break;

	    	case GROUPS:
	    		rowId = dbh.insert("groups", "id", values);
	    		
	    		if (rowId > 0) {
	    			rc = ContentUris.withAppendedId(Contract.Groups.CONTENT_URI, rowId);
	    		}
	    		
	    		break;

	    	case MEMBERS:
	    		rowId = dbh.insert("members", "id", values);
	    		
	    		if (rowId > 0) {
	    			rc = ContentUris.withAppendedId(Contract.Members.CONTENT_URI, rowId);
	    		}
	    		
	    		break;

	    	default:
	    		throw new IllegalArgumentException("Unknown URI " + uri);
	    }
	    
	    if (rc != null) {
	        // Observers are notified on the new row's own URI, not on the collection URI that was
	        // passed in.
	        getContext().getContentResolver().notifyChange(rc, null);
	        return rc;
	    }

	    // Reached only when a known collection URI's insert returned -1, e.g. on a constraint
	    // error, so callers receive an exception rather than null.
	    throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
	    SQLiteDatabase dbh = dbHelper.getWritableDatabase();
	    String rowId;
	    int rc = 0;

	    switch (sUriMatcher.match(uri)) {
			case MESSAGE_ID:
				rowId = uri.getPathSegments().get(1);
	
		        where = BaseColumns._ID + "=" + rowId 
		        	+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
// No break!
			case MESSAGES:
				// On a collection URI a null where removes every row of the table, and
				// SQLiteDatabase.delete then reports the number removed.
				rc = dbh.delete("messages", where, whereArgs);
				break;
	
			case CONVERSATION_ID:
				rowId = uri.getPathSegments().get(1);

		        where = BaseColumns._ID + "=" + rowId 
		        	+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
// No break!
			case CONVERSATIONS:
				rc = dbh.delete("conversations", where, whereArgs);
				break;
	
			case DEVICE_ID:
				rowId = uri.getPathSegments().get(1);

		        where = BaseColumns._ID + "=" + rowId 
		        	+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
// No break!
			case DEVICES:
				rc = dbh.delete("devices", where, whereArgs);
				break;

			case IDENTITY_ID:
				rowId = uri.getPathSegments().get(1);

		        where = BaseColumns._ID + "=" + rowId 
		        	+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
// No break!
			case IDENTITIES:
				rc = dbh.delete("identities", where, whereArgs);
				break;

			case GROUP_ID:
				rowId = uri.getPathSegments().get(1);

		        where = BaseColumns._ID + "=" + rowId 
		        	+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
// No break!
			case GROUPS:
				rc = dbh.delete("groups", where, whereArgs);
				break;

			case MEMBER_ID:
				rowId = uri.getPathSegments().get(1);

		        where = BaseColumns._ID + "=" + rowId 
		        	+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
// No break!
			case MEMBERS:
				rc = dbh.delete("members", where, whereArgs);
				break;

	    	default:
	            throw new IllegalArgumentException("Unknown URI " + uri);
	    }

	    // Nothing is notified when no row was removed; otherwise the notification goes to the URI
	    // the caller passed.
	    if (rc > 0) {
	        getContext().getContentResolver().notifyChange(uri, null);
	    }
	    
	    return rc;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
	    SQLiteDatabase dbh = dbHelper.getWritableDatabase();
	    String rowId;
	    int rc = 0;

	    switch (sUriMatcher.match(uri)) {
			case MESSAGE_ID:
				rowId = uri.getPathSegments().get(1);

		        where = BaseColumns._ID + "=" + rowId 
		        	+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
// No break!
			case MESSAGES:
				// A null where on the collection URI applies the values to every row in the table.
				rc = dbh.update("messages", values, where, whereArgs);
				break;
	
			case CONVERSATION_ID:
				rowId = uri.getPathSegments().get(1);

		        where = BaseColumns._ID + "=" + rowId 
		        	+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
// No break!
			case CONVERSATIONS:
				rc = dbh.update("conversations", values, where, whereArgs);
				break;
	
			case DEVICE_ID:
				rowId = uri.getPathSegments().get(1);

		        where = BaseColumns._ID + "=" + rowId 
		        	+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
// No break!
			case DEVICES:
				rc = dbh.update("devices", values, where, whereArgs);
				break;

			case IDENTITY_ID:
				rowId = uri.getPathSegments().get(1);

		        where = BaseColumns._ID + "=" + rowId 
		        	+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
// No break!
			case IDENTITIES:
				rc = dbh.update("identities", values, where, whereArgs);
				break;

			case GROUP_ID:
				rowId = uri.getPathSegments().get(1);

		        where = BaseColumns._ID + "=" + rowId 
		        	+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
// No break!
			case GROUPS:
				rc = dbh.update("groups", values, where, whereArgs);
				break;

			case MEMBER_ID:
				rowId = uri.getPathSegments().get(1);

		        where = BaseColumns._ID + "=" + rowId 
		        	+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : "");
// No break!
			case MEMBERS:
				rc = dbh.update("members", values, where, whereArgs);
				break;

			default:
	            throw new IllegalArgumentException("Unknown URI " + uri);
	    }
	    
	    // Notification only follows an update that changed at least one row.
	    if (rc > 0) {
	        getContext().getContentResolver().notifyChange(uri, null);
	    }
	    
	    return rc;
	}

	/**
	 * Only the columns listed here can be read through query().
	 */
	private static HashMap<String, String> messagesProjectionMap = new HashMap<String, String>();
	static {
		// Every listed name maps to itself, so the allowed columns are exactly those in the table
		// statement; a column added to a table must also be added here before query can return it.
		messagesProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
		messagesProjectionMap.put("id", "id");
		messagesProjectionMap.put("me", "me");
		messagesProjectionMap.put("other", "other");
		messagesProjectionMap.put("conversation_id", "conversation_id");
		messagesProjectionMap.put("flags", "flags");
		messagesProjectionMap.put("content", "content");
		messagesProjectionMap.put("data", "data");
		messagesProjectionMap.put("created", "created");
		messagesProjectionMap.put("updated", "updated");
		messagesProjectionMap.put("thumb_uri", "thumb_uri");
	}
	
	private static HashMap<String, String> conversationsProjectionMap = new HashMap<String, String>();
	static {
		conversationsProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
		conversationsProjectionMap.put("id", "id");
		conversationsProjectionMap.put("updated", "updated");
		// The key must match the table column exactly, character for character, since query passes
		// it straight to SQLite.
		conversationsProjectionMap.put("unread_maessage_count", "unread_maessage_count");
		conversationsProjectionMap.put("last_message_id", "last_message_id");
	}

	private static HashMap<String, String> devicesProjectionMap = new HashMap<String, String>();
	static {
		devicesProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
		devicesProjectionMap.put("id", "id");
		devicesProjectionMap.put("updated", "updated");
		devicesProjectionMap.put("created", "created");
		devicesProjectionMap.put("sdkv", "sdkv");
		devicesProjectionMap.put("platform", "platform");
		devicesProjectionMap.put("pushkey", "pushkey");
	}

	private static HashMap<String, String> identitiesProjectionMap = new HashMap<String, String>();
	static {
		identitiesProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
		identitiesProjectionMap.put("id", "id");
		identitiesProjectionMap.put("updated", "updated");
		identitiesProjectionMap.put("created", "created");
		identitiesProjectionMap.put("uri", "uri");
	}

	private static HashMap<String, String> groupsProjectionMap = new HashMap<String, String>();
	static {
		groupsProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
		groupsProjectionMap.put("id", "id");
		groupsProjectionMap.put("meta", "meta");
		groupsProjectionMap.put("info", "info");
		groupsProjectionMap.put("permissions", "permissions");
		groupsProjectionMap.put("updated", "updated");
		groupsProjectionMap.put("created", "created");
	}

	/**
	 * Includes profile, which databases older than version 7 only have after the upgrade adds that
	 * column.
	 */
	private static HashMap<String, String> membersProjectionMap = new HashMap<String, String>();
	static {
		membersProjectionMap.put(BaseColumns._ID, BaseColumns._ID);
		membersProjectionMap.put("id", "id");
		membersProjectionMap.put("group_id", "group_id");
		membersProjectionMap.put("role", "role");
		membersProjectionMap.put("status", "status");
		membersProjectionMap.put("seen", "seen");
		membersProjectionMap.put("profile", "profile");
	}

	/**
	 * Returns at once once an authority is set, so only the first successful lookup does any work;
	 * it reads this class's provider entry from the app's manifest through the package manager.
	 */
	public static void initAuthority(Context context) {
		if (!TextUtils.isEmpty(AUTHORITY)) {
			return;
		}
		
		ProviderInfo pi;
		ComponentName cn = new ComponentName(context, Bit6ContentProvider.class);

		try {
		    pi = context.getPackageManager().getProviderInfo(cn, PackageManager.GET_META_DATA);

		    if (pi != null) {
		    	// The value is the authority attribute declared for this provider class in the
		    	// app's manifest.
		    	AUTHORITY = pi.authority;
		    }
		} catch (PackageManager.NameNotFoundException e) {
		    // On a failed lookup AUTHORITY keeps its previous value and only an error is logged;
		    // nothing is thrown to the caller.
		    Log.e(TAG, "getProviderAuthority:-" + e.getMessage());
		}
	}
}
