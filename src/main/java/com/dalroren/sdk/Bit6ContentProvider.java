/*
 * Exposes one SQLite messages table to the rest of the app through Android's ContentProvider
 * calls. onCreate builds a DatabaseHelper. That helper's constructor also sets the static
 * AUTHORITY to the package name and rebuilds the shared UriMatcher, which is why every query,
 * insert, update, delete and getType call depends on onCreate having run first. Reads filter
 * columns through the static projection map and watch the message content URI for changes. Insert,
 * update and delete notify observers of the URI they wrote, so cursors watching it can reload.
 */
package com.dalroren.sdk;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.dalroren.sdk.util.DbUtil;

import java.util.HashMap;
import java.util.List;

/**
 * SQL database access layer
 */
public class Bit6ContentProvider extends ContentProvider {
	
	public static final String MESSAGES_TABLE_NAME = "messages";

	/**
	 * Codes returned by the matcher: MESSAGES for the whole table, MESSAGE_ID for
	 * "messages/<digits>", and MESSAGES_DISTINCT_OTHER for the same rows grouped by the other
	 * column.
	 */
	private static final int MESSAGES = 5;
	private static final int MESSAGE_ID = 6;
	private static final int MESSAGES_DISTINCT_OTHER = 7;

	/**
	 * Empty until the DatabaseHelper constructor replaces it with the package name, which all
	 * three matcher patterns use.
	 */
	protected static String AUTHORITY = "";

	private static UriMatcher sUriMatcher;

	private DatabaseHelper dbHelper;
	
	private static HashMap<String, String> messagesProjectionMap;
	
	/**
	 * Appended to the package name so each app gets its own file, e.g. package "a.b" opens
	 * "a.b-bit6.db".
	 */
	private static final String DATABASE_NAME = "-bit6.db";
	/**
	 * Raising this makes SQLiteOpenHelper run onUpgrade on an existing database the next time it
	 * is opened.
	 */
	private static final int DATABASE_VERSION = 2;
	
	/**
	 * This class helps open, create, and upgrade the database file.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * IF NOT EXISTS lets onUpgrade reuse this statement once the old table has been renamed
		 * away; _id is the local row key used by MESSAGE_ID URIs, separate from the id column.
		 */
		private static final String CREATE_MESSAGES_TABLE_STR = "CREATE TABLE IF NOT EXISTS messages (_id INTEGER PRIMARY KEY AUTOINCREMENT,id INTEGER,flags INTEGER,updated INTEGER,me VARCHAR(80),other VARCHAR(80),thumb_path VARCHAR(400),content TEXT,created INTEGER,data VARCHAR(512));";
	    
		DatabaseHelper(Context context) {
	        super(context, context.getPackageName() + DATABASE_NAME, null, DATABASE_VERSION);
			// These are static fields, so each new helper overwrites the authority and matcher
			// that every provider method reads.
			AUTHORITY = context.getPackageName ();
			sUriMatcher = new UriMatcher ( UriMatcher.NO_MATCH );
			sUriMatcher.addURI ( AUTHORITY , MESSAGES_TABLE_NAME , MESSAGES );
			sUriMatcher.addURI ( AUTHORITY , "messages-distinct-other" , MESSAGES_DISTINCT_OTHER );
			sUriMatcher.addURI ( AUTHORITY , MESSAGES_TABLE_NAME + "/#" , MESSAGE_ID );
	    }

	    @Override
	    public void onCreate(SQLiteDatabase db) {
	        db.execSQL(CREATE_MESSAGES_TABLE_STR);
	    }

	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	    	
	    	// Copies rows across a schema change without looking at the version numbers. Old
	    	// columns are read while the old table still has its name. Renaming it first matters
	    	// because the IF NOT EXISTS create would otherwise do nothing. Only columns present in
	    	// both schemas are copied. Example: old {_id, id, foo} into a schema without foo
	    	// copies _id and id; new columns get NULL.
	    	List<String> messagesCols = DbUtil.GetColumns(db, "messages");
	    	
	    	db.execSQL("ALTER table messages RENAME TO 'temp_" + "messages" + "'");
	    	db.execSQL(CREATE_MESSAGES_TABLE_STR);
	    	// Intersection of old and new column names; this becomes both the INSERT column list
	    	// and the SELECT list.
	    	messagesCols.retainAll(DbUtil.GetColumns(db, "messages"));
	    	String cols = DbUtil.join(messagesCols, ",");
	    	db.execSQL(
	    		String.format("INSERT INTO %s (%s) SELECT %s from temp_%s",
	    			"messages", cols, cols, "messages"));
	    	db.execSQL("DROP TABLE IF EXISTS 'temp_messages'");
	    }
	}

	@Override
	public boolean onCreate() {
		// The database file is not opened here, only on the first getReadableDatabase or
		// getWritableDatabase call.
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String groupBy = null;
		
		switch (sUriMatcher.match(uri)) {
		// Sets groupBy and then runs into the shared table setup below, giving one row per
		// distinct other value.
		case MESSAGES_DISTINCT_OTHER:
			groupBy = "other";
		case MESSAGES:
		case MESSAGE_ID: {
			qb.setTables(MESSAGES_TABLE_NAME);
			qb.setProjectionMap(messagesProjectionMap);
			// Segment 1 is the number after "messages/"; the # pattern lets only digits reach
			// here, e.g. "messages/42" adds "_id=42".
			if (sUriMatcher.match ( uri ) == MESSAGE_ID) {
				qb.appendWhere("_id" + 
						"=" + uri.getPathSegments().get(1));
			}
			break;
		}
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Get the database and run the query
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// The null argument is the HAVING clause; groupBy stays null except for the distinct-other
		// URI.
		Cursor c = qb.query ( db, projection , selection , selectionArgs , 
				groupBy , null , sortOrder );
		
		// Tell the cursor what uri to watch, so it knows when its source data changes
		c.setNotificationUri ( getContext ().getContentResolver () , Message.Messages.CONTENT_URI );
		return c;
	}

	@Override
	public String getType(Uri uri) {
        // Table and grouped URIs report a directory type; a single-row URI reports an item type.
        switch (sUriMatcher.match(uri)) {
        case MESSAGES:
        case MESSAGES_DISTINCT_OTHER:
            return "vnd.android.cursor.dir/vnd.bit6.message";
        case MESSAGE_ID:
            return "vnd.android.cursor.item/vnd.bit6.message";
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {

        // Copy the values so the caller's instance is left untouched
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase ();
        Uri newUri = null;
        long rowId = 0;
        switch (sUriMatcher.match(uri)) {
        case MESSAGES:
            // "content" is the null-column hack, so empty values still insert a row with content
            // NULL; db.insert returns -1 on failure, which fails the rowId > 0 check.
            rowId = db.insert(MESSAGES_TABLE_NAME, "content", values);
            if (rowId > 0) {
                // The returned and notified URI is built on Message.Messages.CONTENT_URI, not on
                // the incoming uri.
                newUri = ContentUris.withAppendedId(
                		Message.Messages.CONTENT_URI, rowId);
            }
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (newUri != null) {
	        Context context = getContext ();
	        context.getContentResolver ().notifyChange ( newUri , null );
	        return newUri;
        }
        
        // Reached when the insert produced no positive row id.
        throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
        case MESSAGES:
        	count = db.delete(MESSAGES_TABLE_NAME, where, whereArgs);
        	break;
        case MESSAGE_ID:
            String messageId = uri.getPathSegments().get(1);
	        // The caller's clause is wrapped in parentheses before the AND. Example: "messages/7"
	        // with "a=1 OR b=2" becomes "_id=7 AND (a=1 OR b=2)", so the OR cannot widen the
	        // delete beyond row 7.
	        count = db.delete(MESSAGES_TABLE_NAME, 
	        	"_id" + "=" + messageId + 
        		(!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), 
        		whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are notified even when no row matched and count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
        case MESSAGES:
        	count = db.update(MESSAGES_TABLE_NAME, values, where, whereArgs);
        	break;
        case MESSAGE_ID:
            String messageId = uri.getPathSegments().get(1);
	        // Builds its WHERE clause like delete: the row id is ANDed with the caller's
	        // parenthesised clause, if one is given.
	        count = db.update(MESSAGES_TABLE_NAME, values,
	            "_id" + "=" + messageId + 
	            (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), 
	            whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

	static {
		// Identity map for the ten table columns; query resolves requested column names through
		// it.
		messagesProjectionMap = new HashMap<String, String> ();
		messagesProjectionMap.put ( "_id" , "_id" );
		messagesProjectionMap.put ( "id" , "id" );
		messagesProjectionMap.put ( "flags" , "flags" );
		messagesProjectionMap.put ( "updated" , "updated" );
		messagesProjectionMap.put ( "me" , "me" );
		messagesProjectionMap.put ( "other" , "other" );
		messagesProjectionMap.put ( "content" , "content" );
		messagesProjectionMap.put ( "created" , "created" );
		messagesProjectionMap.put ( "data" , "data" );
		messagesProjectionMap.put ( "thumb_path" , "thumb_path" );
	}

}
