/*
 * Backs Robolectric tests with one in-memory SQLite database. A test calls install, seeds rows
 * with contact, call and ringtone, and the app then reads them through a content resolver. query
 * maps each URI to a table or view and adds a filter taken from the URI's path. Each cursor it
 * hands out is kept, so cursorsClosed can later check that the app closed them all.
 */
package com.sylevo.fakecall;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.List;

/**
 * The host's contacts, call log and ringtones for a test: one SQLite database served under the
 * contacts, call-log and media authorities.
 */
public class DeviceData extends ContentProvider {
	/**
	 * Mimetype of phone rows in data. The phones view keeps only rows with it, so the photo row
	 * that each contact also gets never shows up as a number.
	 */
	private static final String PHONE = "vnd.android.cursor.item/phone_v2";
	private SQLiteDatabase db;
	private final List<Cursor> cursors = new java.util.ArrayList<>();

	public static DeviceData install() {
		ProviderInfo info = new ProviderInfo();
		// A semicolon-separated list registers this one provider under three authorities. query
		// tells the call log and media apart by authority, and every other URI by its first path
		// segment.
		info.authority = "com.android.contacts;call_log;media";
		return Robolectric.buildContentProvider(DeviceData.class).create(info).get();
	}

	@Override
	public boolean onCreate() {
		// A null path opens an in-memory database, so each install starts empty and nothing
		// carries over between tests.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts(_id INTEGER PRIMARY KEY, display_name TEXT, photo_uri TEXT)");
		db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT, data4 TEXT)");
		db.execSQL("CREATE VIEW phones AS SELECT data._id, contact_id, data1, data4, display_name, photo_uri"
				+ " FROM data JOIN contacts ON contacts._id = contact_id WHERE mimetype = '" + PHONE + "'");
		db.execSQL("CREATE TABLE calls(_id INTEGER PRIMARY KEY, number TEXT, normalized_number TEXT,"
				+ " formatted_number TEXT, name TEXT, photo_uri TEXT, date INTEGER, duration INTEGER, type INTEGER)");
		db.execSQL("CREATE TABLE audio(_id INTEGER PRIMARY KEY, title TEXT, title_key TEXT, is_ringtone INTEGER, volume TEXT)");
		return true;
	}

	/** A contact with its numbers; photo may be null. */
	public void contact(long id, String name, String photo, String... numbers) {
		db.execSQL("INSERT INTO contacts VALUES (?, ?, ?)", new Object[]{id, name, photo});
		for (String number : numbers) {
			// data4 keeps only plus signs and digits, so 555-0100 is stored as 5550100 beside the
			// number as given.
			db.execSQL("INSERT INTO data(contact_id, mimetype, data1, data4) VALUES (?, ?, ?, ?)",
					new Object[]{id, PHONE, number, number.replaceAll("[^+0-9]", "")});
		}
		db.execSQL("INSERT INTO data(contact_id, mimetype) VALUES (?, 'vnd.android.cursor.item/photo')", new Object[]{id});
	}

	public void call(String number, String name, long date) {
		// The log caches the normalized number only for a contact's call.
		db.execSQL("INSERT INTO calls(number, normalized_number, formatted_number, name, date, duration, type) VALUES (?, ?, ?, ?, ?, 30, 1)",
				new Object[]{number, name != null ? number : null, number, name, date});
	}

	/** A ringtone on internal storage; returns its URI. */
	public Uri ringtone(String title) {
		db.execSQL("INSERT INTO audio(title, title_key, is_ringtone, volume) VALUES (?, ?, 1, 'internal')", new Object[]{title, title});
		long id = db.compileStatement("SELECT last_insert_rowid()").simpleQueryForLong();
		return Uri.parse("content://media/internal/audio/media/" + id);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		List<String> path = uri.getPathSegments();
		String table;
		String where = null;
		if ("call_log".equals(uri.getAuthority())) {
			table = "calls";
		} else if ("media".equals(uri.getAuthority())) {
			table = "audio";
			where = "volume = '" + path.get(0) + "'" + (path.size() > 3 ? " AND _id = " + path.get(3) : "");
		} else if ("contacts".equals(path.get(0))) {
			table = "contacts";
			where = path.size() > 1 ? "_id = " + Long.parseLong(path.get(1)) : null;
		} else if ("phone_lookup".equals(path.get(0))) {
			// The looked-up number must equal data1 as stored, punctuation included. The caller's
			// projection is replaced with the contact id as _id and its name.
			table = "phones";
			where = "data1 = " + android.database.DatabaseUtils.sqlEscapeString(path.get(1));
			projection = new String[]{"contact_id AS _id", "display_name"};
		} else {
			table = path.size() > 1 && "phones".equals(path.get(1)) ? "phones" : "data";
		}
		if (where != null) {
			// The path filter is ANDed with the caller's selection, which is put in parentheses so
			// an OR inside it can't widen the match beyond the path.
			selection = selection == null ? where : where + " AND (" + selection + ")";
		}
		Cursor cursor = db.query(table, projection, selection, args, null, null, sort);
		cursors.add(cursor);
		return cursor;
	}

	/** Whether the app closed every cursor that it was handed. */
	public boolean cursorsClosed() {
		for (Cursor cursor : cursors) {
			if (!cursor.isClosed()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
