package com.app.wave;

import org.robolectric.Robolectric;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * The device's contacts for a test: a provider for ContactsContract.AUTHORITY over an in-memory
 * database, serving the queries the app makes (contacts, one contact, name filter, data rows,
 * phone lookup). Phone lookup matches numbers by their digits, one ending with the other.
 */
public class DeviceContacts extends ContentProvider {

	private static DeviceContacts current;
	private SQLiteDatabase db;

	/** Registers an empty provider for this test. */
	public static void install() {
		current = Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
	}

	/** Adds a contact with its numbers, as if while the app was not running; returns its id. */
	public static long add(String name, String... numbers) {
		ContentValues contact = new ContentValues();
		contact.put("display_name", name);
		contact.put("has_phone_number", numbers.length > 0 ? 1 : 0);
		long id = current.db.insert("contacts", null, contact);
		for (String number : numbers) {
			ContentValues data = new ContentValues();
			data.put("contact_id", id);
			data.put("mimetype", Phone.CONTENT_ITEM_TYPE);
			data.put("data1", number);
			current.db.insert("data", null, data);
		}
		return id;
	}

	/** "+1 201-555-0123" for "12015550123", as a device stores a number. */
	public static String written(String number) {
		return "+" + number.charAt(0) + " " + number.substring(1, 4) + "-" + number.substring(4, 7) + "-"
				+ number.substring(7);
	}

	/** Tells the observers that the contacts changed, as the provider does after an edit. */
	public static void changed() {
		current.getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, photo_uri TEXT, has_phone_number INTEGER)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT)");
		db.execSQL("CREATE VIEW phones AS SELECT data.*, display_name, display_name AS name, photo_uri, "
				+ "replace(replace(replace(replace(replace(replace(data1, '+', ''), '-', ''), ' ', ''), '(', ''), ')', ''), '.', '') AS digits "
				+ "FROM data JOIN contacts ON contacts._id = contact_id WHERE mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		java.util.List<String> path = uri.getPathSegments();
		if (path.get(0).equals("contacts")) {
			builder.setTables("contacts");
			if (path.size() == 2) {
				builder.appendWhere("_id = " + Long.parseLong(path.get(1)));
			} else if (path.size() == 3) {
				builder.appendWhere("display_name LIKE ");
				builder.appendWhereEscapeString("%" + path.get(2) + "%");
			}
		} else if (path.get(0).equals("phone_lookup")) {
			String digits = path.get(1).replaceAll("[^0-9]", "");
			builder.setTables("phones");
			builder.appendWhere("digits != '' AND (digits LIKE ");
			builder.appendWhereEscapeString("%" + digits);
			builder.appendWhere(" OR ");
			builder.appendWhereEscapeString(digits);
			builder.appendWhere(" LIKE '%' || digits)");
		} else if (path.size() > 1 && path.get(1).equals("phones")) {
			builder.setTables("phones");
		} else {
			builder.setTables("data");
		}
		if (sortOrder != null) {
			sortOrder = sortOrder.replace("COLLATE LOCALIZED", "COLLATE NOCASE");
		}
		return builder.query(db, projection, selection, args, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		throw new UnsupportedOperationException();
	}
}
