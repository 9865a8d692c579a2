package org.linphone.compatibility;

import android.content.ContentResolver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;

import com.app.wave.chat.gcm.GcmBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

import org.linphone.Contact;

/**
 * Device contacts through ContactsContract, and the push receiver's set-up.
 */
public class Compatibility {

	/**
	 * The device contacts that have a phone number, sorted by display name (the order the
	 * alphabet indexers need): columns _ID, DISPLAY_NAME and PHOTO_URI.
	 */
	public static Cursor getContactsCursor(ContentResolver cr) {
		String[] projection = { Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_URI };
		return cr.query(Contacts.CONTENT_URI, projection, Contacts.HAS_PHONE_NUMBER + " = ?",
				new String[] { "1" }, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
	}

	/**
	 * The contact on the given row of a getContactsCursor cursor (id, name and photo Uri), or
	 * null when there is no such row.
	 */
	public static Contact getContact(ContentResolver cr, Cursor cursor, int position) {
		if (cursor == null || !cursor.moveToPosition(position)) {
			return null;
		}
		String id = cursor.getString(cursor.getColumnIndex(Contacts._ID));
		String name = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
		String photo = cursor.getString(cursor.getColumnIndex(Contacts.PHOTO_URI));
		return new Contact(id, name, photo == null ? null : Uri.parse(photo));
	}

	/**
	 * The phone numbers and SIP addresses stored for a contact, as written there.
	 */
	public static List<String> extractContactNumbersAndAddresses(String contactId, ContentResolver cr) {
		List<String> list = new ArrayList<String>();
		Cursor c = cr.query(Data.CONTENT_URI, new String[] { Data.DATA1 },
				Data.CONTACT_ID + " = ? AND (" + Data.MIMETYPE + " = ? OR " + Data.MIMETYPE + " = ?)",
				new String[] { contactId, Phone.CONTENT_ITEM_TYPE, SipAddress.CONTENT_ITEM_TYPE }, null);
		if (c != null) {
			while (c.moveToNext()) {
				String value = c.getString(0);
				if (value != null) {
					list.add(value);
				}
			}
			c.close();
		}
		return list;
	}

	public static int getCursorDisplayNameColumnIndex(Cursor cursor) {
		return cursor.getColumnIndex(Contacts.DISPLAY_NAME);
	}

	/**
	 * Registers the push receiver for the app's pushes; deactivation unregisters it. The screens
	 * that start the app get the push token themselves.
	 */
	public static void initPushNotificationService(Context context) {
		Context appContext = context.getApplicationContext();
		IntentFilter push = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
		push.addCategory(appContext.getPackageName());
		appContext.registerReceiver(GcmBroadcastReceiver.getInstance(), push, "com.google.android.c2dm.permission.SEND", null);
	}
}
