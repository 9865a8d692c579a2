/*
 * Keeps the app's local SQLite store: chat and deleted-chat messages, the buddy list of recent
 * conversations, group chats and their members, call and missed-call history, call detail records,
 * favorites, profile pictures, conferences, a directory and phone contacts. A single
 * DatabaseManager from getInstance builds the schema in onCreate and patches older files in
 * onUpgrade. Most other methods open the helper's database, run one query or write, and turn rows
 * into holder objects, Vectors, lists or status strings. Chat and buddy rows are keyed by XMPP
 * addresses, and several lookups ask the device contacts provider for display names. Some methods
 * close the shared connection after use; the helper reopens it on the next getWritableDatabase or
 * getReadableDatabase call.
 */
package com.app.wave.database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.util.Log;

import com.app.wave.ConnectMeUtil;
import com.app.wave.chat.group.GroupInfoActivity;
import com.app.wave.chat.utils.ConnectMeChatUtils;
import com.app.wave.chat.valueholders.CDRValuesHolder;
import com.app.wave.chat.valueholders.ChatValueHolder;
import com.app.wave.chat.valueholders.ConferenceHolder;
import com.app.wave.chat.valueholders.FavoritesValueHolder;
import com.app.wave.chat.valueholders.GroupInfoHolder;
import com.app.wave.chat.valueholders.ParticipantnfoHolder;
import com.app.wave.models.BuddyValueHolder;
import com.app.wave.service.XMPPConnectService;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.CallDirectory;
import org.linphone.CallHistory;
import org.linphone.Contact;

/**
 * Extends SQLiteOpenHelper, so the platform decides whether onCreate or onUpgrade runs. It
 * compares DATABASE_VERSION with the version stored in the file on the first getWritableDatabase
 * or getReadableDatabase call.
 */
public class DatabaseManager extends SQLiteOpenHelper {

	// Database Name
	private static final String DATABASE_NAME = "wave_messenger.db";
	/**
	 * Raising this number makes the helper call onUpgrade on devices whose file has a lower
	 * version. A fresh install only runs onCreate.
	 */
	private static final int DATABASE_VERSION = 3;
	/**
	 * Static, so it is shared by all instances and threads. The methods that assign it, rather
	 * than a local, overwrite whatever cursor an earlier call left here, and each of them closes
	 * it before returning normally.
	 */
	public static Cursor cursor;
	/**
	 * Set lazily by getInstance and then returned to every later caller.
	 */
	private static DatabaseManager mInstance = null;

	/**
	 * Kept from the constructor. It supplies the contacts ContentResolver, the default
	 * SharedPreferences and the assets, and it is used to delete the database file.
	 */
	public Context context;
	/**
	 * Used by getCallHistory to resolve a display name for each call's number.
	 */
	ConnectMeUtil connectMeUtil;
	SharedPreferences prefs;

	/**
	 * Only records the context; the database file is not opened until the first
	 * getWritableDatabase or getReadableDatabase call. The constructor is public, so code that
	 * calls it directly gets a helper separate from the one getInstance returns.
	 */
	public DatabaseManager(Context applicationcontext) {
		super(applicationcontext, DATABASE_NAME, null, DATABASE_VERSION);
		context = applicationcontext;

		connectMeUtil = new ConnectMeUtil();
	}

	/**
	 * Synchronized so that two threads racing on the first call cannot both build a helper. Only
	 * the context from that first call is kept and ctx is ignored afterwards, so whatever context
	 * is passed first stays referenced by the static field for the life of the process.
	 */
	public static synchronized DatabaseManager getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new DatabaseManager(ctx);
		}
		return mInstance;
	}

	/**
	 * Runs when the file has no schema yet. It drops three tables, then creates all fifteen tables
	 * with IF NOT EXISTS. In every table slno is an INTEGER PRIMARY KEY, so SQLite fills it with a
	 * rowid that is usually one more than the largest current slno; later queries use this for
	 * ordering and to find the newest row.
	 */
	@Override
	public void onCreate(SQLiteDatabase database) {
		String query, query1, query2, query3, query4, query5, query6, query7, query8, query9, query10, query11, query12, query13, query14, query15, query16;

		query = "DROP TABLE IF EXISTS 'tbl_callhistory'";
		database.execSQL(query);

		query1 = "DROP TABLE IF EXISTS 'tbl_profilepic'";
		database.execSQL(query1);

		query2 = "DROP TABLE IF EXISTS 'tbl_profilethum'";
		database.execSQL(query2);

		// call_cost is REAL here, which lets getSumDollarforDates add costs as numbers. The
		// missed-call table below stores the same column as TEXT.
		query3 = "CREATE TABLE IF NOT EXISTS tbl_callhistory (slno INTEGER PRIMARY KEY, call_id TEXT, call_date DATE, call_time DATE, call_cost REAL, call_duration TEXT, call_destination TEXT, call_answered TEXT, call_fav_name TEXT)";

		query4 = "CREATE TABLE IF NOT EXISTS tbl_missedcallhistory (slno INTEGER PRIMARY KEY, call_id TEXT, call_date DATE, call_time DATE, call_cost TEXT, call_duration TEXT, call_destination TEXT, call_answered TEXT, call_fav_name TEXT)";

		query5 = "CREATE TABLE IF NOT EXISTS tbl_favorites (slno INTEGER PRIMARY KEY, fav_contact_name TEXT, fav_contact_number TEXT)";

		query6 = "CREATE TABLE IF NOT EXISTS tbl_profilepic (slno INTEGER PRIMARY KEY,phone_number TEXT, profile_name TEXT,email TEXT, profile_timestamp TEXT,pic_url TEXT)";

		query7 = "CREATE TABLE IF NOT EXISTS tbl_profilethum (slno INTEGER PRIMARY KEY,phone_number TEXT,url_thum TEXT)";

		// Column order matters. getChatHistory and getGroupChatHistory read this table with select
		// * by position: index 5 is chat_text and index 22 is senderForGrp. The deleted-chat table
		// has the same columns, and insertDeletedChatData fills it the same way insertChatData
		// fills this one.
		query8 = "CREATE TABLE IF NOT EXISTS tbl_chatHistory (slno INTEGER PRIMARY KEY, chat_date DATE, chat_time DATE, chat_from TEXT, chat_to TEXT, chat_text TEXT, latitude TEXT, longitude TEXT, msg_status TEXT, is_incoming_outgoing TEXT, is_read TEXT, shared_contact_name TEXT, shared_contact_number TEXT, placeHolderImage TEXT, image TEXT, locationSharedImageData TEXT, locationSharedLatitude TEXT, locationSharedLongitude TEXT, audioShared TEXT, idOfMessage TEXT, chat_info TEXT, group_info TEXT, senderForGrp TEXT)";

		query9 = "CREATE TABLE IF NOT EXISTS tbl_phoneContacts (slno INTEGER PRIMARY KEY, contact_id TEXT, last_modified_date DATE, phone_number TEXT)";

		// getPhotoUrlfromDB reads this table by position: index 4 is thumb_url and index 5 is
		// photourl.
		query10 = "CREATE TABLE IF NOT EXISTS tbl_kathiTalk (slno INTEGER PRIMARY KEY, phone_number TEXT, name TEXT, last_modified_date DATE,thumb_url TEXT,photourl TEXT)";

		query11 = "CREATE TABLE IF NOT EXISTS tbl_buddylist (slno INTEGER PRIMARY KEY, buddy_name TEXT, name TEXT, number TEXT, recent_chat TEXT, date_time DATE)";

		query12 = "CREATE TABLE IF NOT EXISTS tbl_conferences (slno INTEGER PRIMARY KEY, name TEXT, description TEXT, date DATE,time TEXT, dial_in_number TEXT, pin TEXT, pause TEXT, recurrence TEXT, add_to_calender TEXT, event_id TEXT)";

		query13 = "CREATE TABLE IF NOT EXISTS tbl_directory (slno INTEGER PRIMARY KEY, name TEXT, extension TEXT,location TEXT)";

		query14 = "CREATE TABLE IF NOT EXISTS tbl_cdrvalues (slno INTEGER PRIMARY KEY, phonenumber TEXT, stoptime TEXT, sessiontime TEXT , calledstation TEXT, starttime TEXT, sessionbill TEXT, destination TEXT)";

		// flag defaults to 0, so a group added by insertGroupinfo reads back as "0" from
		// getGroupFlag until setGroupFlag changes it.
		query15 = "CREATE TABLE IF NOT EXISTS tbl_groupinfo (slno INTEGER PRIMARY KEY, name TEXT, subject TEXT, participant_no INTEGER, group_icon TEXT, group_icon_thumb TEXT, flag INTEGER DEFAULT 0)";

		query16 = "CREATE TABLE IF NOT EXISTS tbl_groupmembers (slno INTEGER PRIMARY KEY, member_jid TEXT, affiliation TEXT, participant_no INTEGER, phonenumber TEXT, group_info TEXT)";

		String query17 = "CREATE TABLE IF NOT EXISTS tbl_deletedchatHistory (slno INTEGER PRIMARY KEY, chat_date DATE, chat_time DATE, chat_from TEXT, chat_to TEXT, chat_text TEXT, latitude TEXT, longitude TEXT, msg_status TEXT, is_incoming_outgoing TEXT, is_read TEXT, shared_contact_name TEXT, shared_contact_number TEXT, placeHolderImage TEXT, image TEXT, locationSharedImageData TEXT, locationSharedLatitude TEXT, locationSharedLongitude TEXT, audioShared TEXT, idOfMessage TEXT, chat_info TEXT, group_info TEXT, senderForGrp TEXT)";

		// The tables have no foreign keys between them, so the order of these CREATE statements
		// does not affect the result.
		database.execSQL(query10);
		database.execSQL(query9);
		database.execSQL(query3);
		database.execSQL(query4);
		database.execSQL(query5);
		database.execSQL(query6);
		database.execSQL(query7);
		database.execSQL(query8);
		database.execSQL(query11);
		database.execSQL(query12);
		database.execSQL(query13);
		database.execSQL(query14);
		database.execSQL(query15);
		database.execSQL(query16);
		database.execSQL(query17);

	}

	/**
	 * Runs whenever the stored version is lower than DATABASE_VERSION, whatever the old value, and
	 * always applies the same steps: it adds three chat columns, then creates the group tables and
	 * the deleted-chat table. All steps share one try block. If a statement throws, for example an
	 * ALTER for a column that already exists, the statements after it are skipped and the
	 * exception is only printed.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, int version_old, int current_version) {
		if (current_version > version_old) {
			try {
				// ALTER TABLE ADD COLUMN appends the column at the end of the row, so on an
				// upgraded file these columns follow whatever columns the old table already had.
				database.execSQL("ALTER TABLE tbl_chatHistory ADD COLUMN chat_info TEXT");
				database.execSQL("ALTER TABLE tbl_chatHistory ADD COLUMN group_info TEXT ");
				database.execSQL("ALTER TABLE tbl_chatHistory ADD COLUMN senderForGrp TEXT ");

				String query15 = "CREATE TABLE IF NOT EXISTS tbl_groupinfo (slno INTEGER PRIMARY KEY, name TEXT, subject TEXT, participant_no INTEGER, group_icon TEXT, group_icon_thumb TEXT, flag INTEGER DEFAULT 0)";
				String query16 = "CREATE TABLE IF NOT EXISTS tbl_groupmembers (slno INTEGER PRIMARY KEY, member_jid TEXT, affiliation TEXT, participant_no INTEGER, phonenumber TEXT, group_info TEXT)";
				String query17 = "CREATE TABLE IF NOT EXISTS tbl_deletedchatHistory (slno INTEGER PRIMARY KEY, chat_date DATE, chat_time DATE, chat_from TEXT, chat_to TEXT, chat_text TEXT, latitude TEXT, longitude TEXT, msg_status TEXT, is_incoming_outgoing TEXT, is_read TEXT, shared_contact_name TEXT, shared_contact_number TEXT, placeHolderImage TEXT, image TEXT, locationSharedImageData TEXT, locationSharedLatitude TEXT, locationSharedLongitude TEXT, audioShared TEXT, idOfMessage TEXT, chat_info TEXT, group_info TEXT, senderForGrp TEXT)";

				database.execSQL(query15);
				database.execSQL(query16);
				database.execSQL(query17);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets is_read on every chat row whose chat_to equals from, whatever its chat_from.
	 * getUnreadMsgCount counts the rows whose is_read is the string '0'.
	 */
	public void udpateIsReadStatus(String text, String from) {
		SQLiteDatabase database = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("is_read", text);
		database.update("tbl_chatHistory", values, "chat_to = ?", new String[] { from });
	}

	/**
	 * Counts the unread rows for one conversation and returns the count as a string. count()
	 * without GROUP BY always yields exactly one row, so the loop runs once and the result is "0",
	 * not an empty string, when nothing matches.
	 */
	public String getUnreadMsgCount(String chat_to) {

		// Bare ids get the host added so they match stored chat_to values: "alice" becomes
		// "alice@" followed by XMPP_HOST. An id that already contains the host is used as given.
		if (!chat_to.contains(XMPPConnectService.XMPP_HOST)) {
			chat_to += "@" + XMPPConnectService.XMPP_HOST;
		}
		Log.i("wave", "chat_tov >> " + chat_to);
		String sip_num = "";
		String selectQuery = "select count(is_read),chat_to from tbl_chatHistory where is_read = '0' and chat_to = ?";
		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, new String[] { chat_to });

		if (cursor.moveToFirst()) {
			do {
				sip_num = cursor.getString(0);
				Log.i("wave", "select chat_to >> " + cursor.getString(1));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return sip_num;
	}

	/**
	 * Updates only the row with the largest slno, normally the last chat row inserted in the whole
	 * table, whichever conversation it belongs to. It must run before another chat row is added if
	 * it is meant for the message just stored.
	 */
	public void udpateStatusVals(String text) {
		SQLiteDatabase database = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("msg_status", text);
		database.update("tbl_chatHistory", values, "slno = (SELECT max(slno) FROM  tbl_chatHistory)", null);
	}

	/**
	 * There is no where clause, so every chat row in every conversation gets the same msg_status.
	 */
	public void udpateAllStatusVals(String text) {
		SQLiteDatabase database = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("msg_status", text);
		database.update("tbl_chatHistory", values, null, null);
	}

	/**
	 * Finds rows by the idOfMessage stored from index 10 of the insert vector. If that id was
	 * stored more than once, all of those rows are updated.
	 */
	public void udpateStatusValsForID(String id, String msg_status) {
		SQLiteDatabase database = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("msg_status", msg_status);
		database.update("tbl_chatHistory", values, "idOfMessage = ?", new String[] { id });
	}

	/**
	 * A message counts as present when date, time and text all match exactly. Sender and recipient
	 * are not compared, so the same text stored with the same date and time for two people counts
	 * as one message.
	 */
	public boolean checkChatExists(String date, String time, String chat) {
		String selectQuery = "select * from tbl_chatHistory where chat_date = ? and chat_time = ? and chat_text = ?";

		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, new String[] { date, time, chat });

		boolean result;
		if (cursor.moveToFirst()) {
			result = true;
		} else {
			result = false;
		}
		cursor.close();
		return result;
	}

	/**
	 * Same three-field match as checkChatExists, but against tbl_deletedchatHistory.
	 */
	public boolean checkDeletedChatExists(String date, String time, String chat) {
		String selectQuery = "select * from tbl_deletedchatHistory where chat_date = ? and chat_time = ? and chat_text = ?";

		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, new String[] { date, time, chat });

		boolean result;
		if (cursor.moveToFirst()) {
			result = true;
		} else {
			result = false;
		}
		cursor.close();
		return result;
	}

	/**
	 * This overload ignores date and time: any earlier row with the same recipient and text counts
	 * as a match.
	 */
	public boolean checkChatExists(String chat_to, String text) {
		String selectQuery = "select * from tbl_chatHistory where chat_to = ? and chat_text = ?";

		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, new String[] { chat_to, text });

		boolean result;
		if (cursor.moveToFirst()) {
			result = true;
		} else {
			result = false;
		}
		cursor.close();
		return result;
	}

	/**
	 * Group rows are keyed by the room address stored in name, not by subject.
	 */
	public boolean checkGroupInfoExists(String jabberID) {
		String selectQuery = "select * from tbl_groupinfo where name = ?";

		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, new String[] { jabberID });

		boolean result;
		if (cursor.moveToFirst()) {
			result = true;
		} else {
			result = false;
		}
		cursor.close();
		return result;
	}

	/**
	 * The match is on the number column of tbl_buddylist, whatever the parameter is called.
	 */
	public boolean checkBuddyExists(String name) {
		String selectQuery = "select * from tbl_buddylist where number = ?";

		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, new String[] { name });

		boolean result;
		if (cursor.moveToFirst()) {
			result = true;
		} else {
			result = false;
		}
		cursor.close();
		return result;
	}

	/**
	 * Returns one direction of a conversation only: rows where chat_from equals from and chat_to
	 * equals to. Columns are read by position from select *, so the column order set in onCreate
	 * must be kept. Index 22 supplies the group sender name, and columns 19 to 21 are not copied.
	 */
	public List<ChatValueHolder> getChatHistory(String to, String from) {
		List<ChatValueHolder> chatValues = new ArrayList<ChatValueHolder>();

		Log.i("wave", "wave444 chat to ***********************************");
		Log.i("wave", "wave444 chat to >> " + to);
		Log.i("wave", "wave444 chat from >> " + from);
		Log.i("wave", "wave444 chat to ***********************************");
		String selectQuery = "select * from tbl_chatHistory where chat_from = ? AND chat_to = ?";
		SQLiteDatabase database = this.getWritableDatabase();
		// Assigns the shared static cursor field, not a local.
		cursor = database.rawQuery(selectQuery, new String[] { from, to });

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				ChatValueHolder chatValue = new ChatValueHolder();

				chatValue.setID(cursor.getString(0));
				chatValue.setChatDate(cursor.getString(1));
				chatValue.setChatTime(cursor.getString(2));
				chatValue.setChatFrom(cursor.getString(3));
				chatValue.setChatTo(cursor.getString(4));
				chatValue.setChatText(cursor.getString(5));
				chatValue.setLatitude(cursor.getString(6));
				chatValue.setLongitude(cursor.getString(7));
				chatValue.setMsgStatus(cursor.getString(8));
				chatValue.setIsInOut(cursor.getString(9));
				chatValue.setIsRead(cursor.getString(10));
				chatValue.setContact_name(cursor.getString(11));
				chatValue.setContact_number(cursor.getString(12));
				chatValue.setPlaceHolderImage(cursor.getString(13));
				chatValue.setImage(cursor.getString(14));
				chatValue.setLocationSharedImageData(cursor.getString(15));
				chatValue.setLocationSharedLatitude(cursor.getString(16));
				chatValue.setLocationSharedLongitude(cursor.getString(17));
				chatValue.setAudio(cursor.getString(18));
				chatValue.setSenderName(cursor.getString(22));

				chatValues.add(chatValue);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return chatValues;
	}

	/**
	 * Same query and mapping as getChatHistory, except that senderForGrp is not copied, so
	 * setSenderName is never called on these holders.
	 */
	public List<ChatValueHolder> getGroupChatHistory(String to, String from) {
		List<ChatValueHolder> chatValues = new ArrayList<ChatValueHolder>();

		Log.i("wave", "wave444 chat to ***********************************");
		Log.i("wave", "wave444 chat to >> " + to);
		Log.i("wave", "wave444 chat from >> " + from);
		Log.i("wave", "wave444 chat to ***********************************");
		String selectQuery = "select * from tbl_chatHistory where chat_from = ? AND chat_to = ?";
		SQLiteDatabase database = this.getWritableDatabase();
		cursor = database.rawQuery(selectQuery, new String[] { from, to });

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				ChatValueHolder chatValue = new ChatValueHolder();

				chatValue.setID(cursor.getString(0));
				chatValue.setChatDate(cursor.getString(1));
				chatValue.setChatTime(cursor.getString(2));
				chatValue.setChatFrom(cursor.getString(3));
				chatValue.setChatTo(cursor.getString(4));
				chatValue.setChatText(cursor.getString(5));
				chatValue.setLatitude(cursor.getString(6));
				chatValue.setLongitude(cursor.getString(7));
				chatValue.setMsgStatus(cursor.getString(8));
				chatValue.setIsInOut(cursor.getString(9));
				chatValue.setIsRead(cursor.getString(10));
				chatValue.setContact_name(cursor.getString(11));
				chatValue.setContact_number(cursor.getString(12));
				chatValue.setPlaceHolderImage(cursor.getString(13));
				chatValue.setImage(cursor.getString(14));
				chatValue.setLocationSharedImageData(cursor.getString(15));
				chatValue.setLocationSharedLatitude(cursor.getString(16));
				chatValue.setLocationSharedLongitude(cursor.getString(17));
				chatValue.setAudio(cursor.getString(18));

				chatValues.add(chatValue);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return chatValues;
	}

	/**
	 * Writes a message into tbl_deletedchatHistory using the same Vector layout as insertChatData.
	 * Indices 0 to 10 are required, and the later optional groups are written only when the Vector
	 * is long enough.
	 */
	public void insertDeletedChatData(Vector chatValues) {
		SQLiteDatabase database = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("chat_date", chatValues.get(0).toString());
		values.put("chat_time", chatValues.get(1).toString());

		String chat_to = chatValues.get(2).toString();
		String chat_from = chatValues.get(3).toString();
		// Cuts off the XMPP resource: "bob@host/phone" is stored as "bob@host", so messages from
		// any of a contact's devices share one address.
		if (chat_to.contains("/")) {
			chat_to = chat_to.substring(0, chat_to.indexOf("/"));
		}
		if (chat_from.contains("/")) {
			chat_from = chat_from.substring(0, chat_from.indexOf("/"));
		}

		values.put("chat_to", chat_to);
		values.put("chat_from", chat_from);

		values.put("chat_text", chatValues.get(4).toString());
		values.put("latitude", chatValues.get(5).toString());
		values.put("longitude", chatValues.get(6).toString());
		values.put("msg_status", chatValues.get(7).toString());
		values.put("is_incoming_outgoing", chatValues.get(8).toString());
		values.put("is_read", chatValues.get(9).toString());
		values.put("idOfMessage", chatValues.get(10).toString());

		if (chatValues.size() > 11) {
			values.put("shared_contact_name", chatValues.get(11).toString());
			values.put("shared_contact_number", chatValues.get(12).toString());
		}
		if (chatValues.size() > 13) {
			values.put("image", chatValues.get(13).toString());
			values.put("placeHolderImage", chatValues.get(14).toString());
		}
		if (chatValues.size() > 15) {
			values.put("locationSharedImageData", chatValues.get(15).toString());
			values.put("locationSharedLatitude", chatValues.get(16).toString());
			values.put("locationSharedLongitude", chatValues.get(17).toString());
		}
		if (chatValues.size() > 18) {
			values.put("audioShared", chatValues.get(18).toString());
		}

		// inserting a row
		database.insert("tbl_deletedchatHistory", null, values);
	}

	/**
	 * Stores one message from a positional Vector: 0 date, 1 time, 2 to, 3 from, 4 text, 5
	 * latitude, 6 longitude, 7 status, 8 in/out flag, 9 read flag, 10 message id. Each element
	 * goes through toString, so a null element throws NullPointerException.
	 */
	public void insertChatData(Vector chatValues) {
		SQLiteDatabase database = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("chat_date", chatValues.get(0).toString());
		values.put("chat_time", chatValues.get(1).toString());

		String chat_to = chatValues.get(2).toString();
		String chat_from = chatValues.get(3).toString();
		// The resource parts are removed so both directions of a conversation are stored under
		// bare addresses, whichever resource sent the message.
		if (chat_to.contains("/")) {
			chat_to = chat_to.substring(0, chat_to.indexOf("/"));
		}
		if (chat_from.contains("/")) {
			chat_from = chat_from.substring(0, chat_from.indexOf("/"));
		}

		values.put("chat_to", chat_to);
		values.put("chat_from", chat_from);

		values.put("chat_text", chatValues.get(4).toString());
		values.put("latitude", chatValues.get(5).toString());
		values.put("longitude", chatValues.get(6).toString());
		values.put("msg_status", chatValues.get(7).toString());
		values.put("is_incoming_outgoing", chatValues.get(8).toString());
		values.put("is_read", chatValues.get(9).toString());
		values.put("idOfMessage", chatValues.get(10).toString());

		// Optional fields come in fixed groups. A size above 11 reads indices 11 and 12, above 13
		// reads 13 and 14, above 15 reads 15 to 17, and above 18 reads 18. A caller using a group
		// must supply every element of it and of all earlier groups; a shared image, for example,
		// needs at least 15 elements, with 11 and 12 filled even if they are empty.
		if (chatValues.size() > 11) {
			values.put("shared_contact_name", chatValues.get(11).toString());
			values.put("shared_contact_number", chatValues.get(12).toString());
		}
		if (chatValues.size() > 13) {
			// Index 13 goes to image and index 14 to placeHolderImage, the reverse of their column
			// order in the table.
			values.put("image", chatValues.get(13).toString());
			values.put("placeHolderImage", chatValues.get(14).toString());
		}
		if (chatValues.size() > 15) {
			values.put("locationSharedImageData", chatValues.get(15).toString());
			values.put("locationSharedLatitude", chatValues.get(16).toString());
			values.put("locationSharedLongitude", chatValues.get(17).toString());
		}
		if (chatValues.size() > 18) {
			values.put("audioShared", chatValues.get(18).toString());
		}

		// inserting a row
		database.insert("tbl_chatHistory", null, values);
	}

	/**
	 * Group variant. It needs at least the first twelve elements and stores index 11 as
	 * senderForGrp. Shared contacts, images, locations and audio are never stored by this path.
	 */
	public void insertGrpChatData(Vector chatValues) {
		SQLiteDatabase database = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("chat_date", chatValues.get(0).toString());
		values.put("chat_time", chatValues.get(1).toString());

		String chat_to = chatValues.get(2).toString();
		String chat_from = chatValues.get(3).toString();
		if (chat_to.contains("/")) {
			chat_to = chat_to.substring(0, chat_to.indexOf("/"));
		}
		if (chat_from.contains("/")) {
			chat_from = chat_from.substring(0, chat_from.indexOf("/"));
		}

		values.put("chat_to", chat_to);
		values.put("chat_from", chat_from);

		values.put("chat_text", chatValues.get(4).toString());
		values.put("latitude", chatValues.get(5).toString());
		values.put("longitude", chatValues.get(6).toString());
		values.put("msg_status", chatValues.get(7).toString());
		values.put("is_incoming_outgoing", chatValues.get(8).toString());
		values.put("is_read", chatValues.get(9).toString());
		values.put("idOfMessage", chatValues.get(10).toString());
		Log.i("wave", "senderForGrp >> " + chatValues.get(11).toString());
		values.put("senderForGrp", chatValues.get(11).toString());

		// inserting a row
		database.insert("tbl_chatHistory", null, values);
	}

	/**
	 * Stores indices 0 to 10 only and keeps to and from as given, without removing a resource
	 * part, unlike insertChatData.
	 */
	public void insertInfoChatData(Vector chatValues) {
		SQLiteDatabase database = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("chat_date", chatValues.get(0).toString());
		values.put("chat_time", chatValues.get(1).toString());
		values.put("chat_to", chatValues.get(2).toString());
		values.put("chat_from", chatValues.get(3).toString());
		values.put("chat_text", chatValues.get(4).toString());
		values.put("latitude", chatValues.get(5).toString());
		values.put("longitude", chatValues.get(6).toString());
		values.put("msg_status", chatValues.get(7).toString());
		values.put("is_incoming_outgoing", chatValues.get(8).toString());
		values.put("is_read", chatValues.get(9).toString());
		values.put("idOfMessage", chatValues.get(10).toString());

		Log.i("wave", "INSERT CHAT DATA TEEST chat_date >> " + chatValues.get(0).toString());
		Log.i("wave", "INSERT CHAT DATA TEEST chat_time >> " + chatValues.get(1).toString());
		Log.i("wave", "INSERT CHAT DATA TEEST chat_to >> " + chatValues.get(2).toString());
		Log.i("wave", "INSERT CHAT DATA TEEST chat_from >> " + chatValues.get(3).toString());
		Log.i("wave", "INSERT CHAT DATA TEEST chat_text >> " + chatValues.get(4).toString());
		Log.i("wave", "INSERT CHAT DATA TEEST latitude >> " + chatValues.get(5).toString());
		Log.i("wave", "INSERT CHAT DATA TEEST longitude >> " + chatValues.get(6).toString());
		Log.i("wave", "INSERT CHAT DATA TEEST msg_status >> " + chatValues.get(7).toString());
		Log.i("wave", "INSERT CHAT DATA TEEST is_incoming_outgoing >> " + chatValues.get(8).toString());
		Log.i("wave", "INSERT CHAT DATA TEEST is_read >> " + chatValues.get(9).toString());
		Log.i("wave", "INSERT CHAT DATA TEEST idOfMessage >> " + chatValues.get(10).toString());

		// inserting a row
		database.insert("tbl_chatHistory", null, values);
	}

	/**
	 * Copies each getter into the matching tbl_cdrvalues column with no duplicate check, so
	 * inserting the same record twice gives two rows and doubles its weight in getCount.
	 */
	public void insertCDRValues(CDRValuesHolder cdrValues) {
		SQLiteDatabase database = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("phonenumber", cdrValues.getPhonenumber());
		values.put("stoptime", cdrValues.getStoptime());
		values.put("sessiontime", cdrValues.getSessiontime());
		values.put("calledstation", cdrValues.getCalledstation());
		values.put("starttime", cdrValues.getStarttime());
		values.put("sessionbill", cdrValues.getSessionbill());
		values.put("destination", cdrValues.getDestination());

		// inserting a row
		database.insert("tbl_cdrvalues", null, values);
	}

	/**
	 * Adds a group row keyed by the room address in name. It does not consult
	 * checkGroupInfoExists, so calling it twice for one room gives two rows.
	 */
	public void insertGroupinfo(String name, String subject) {

		Log.i("wave", "<<< OMG jabeerid >>> " + name);
		Log.i("wave", "<<< OMG subject >>> " + subject);
		SQLiteDatabase database = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("subject", subject);

		// inserting a row
		database.insert("tbl_groupinfo", null, values);
	}

	/**
	 * Returns every group's name and subject in table order. Rooms inserted more than once appear
	 * more than once.
	 */
	public List<GroupInfoHolder> getGroupInfos() {
		List<GroupInfoHolder> groupInfos = new ArrayList<GroupInfoHolder>();

		String selectQuery = "select name, subject from tbl_groupinfo";
		SQLiteDatabase database = this.getWritableDatabase();
		cursor = database.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				GroupInfoHolder groupInfo = new GroupInfoHolder();

				Log.i("wave", "GROUPINFO NAME >> " + cursor.getString(0));
				Log.i("wave", "GROUPINFO SUBJ >> " + cursor.getString(1));

				groupInfo.setName(cursor.getString(0));
				groupInfo.setSubject(cursor.getString(1));

				groupInfos.add(groupInfo);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return groupInfos;
	}

	/**
	 * Matches participant_no within the given group. Any error counts as "not found".
	 */
	public boolean checkIfParticipantExists(String participantNo, String groupInfo) {

		boolean result = false;
		try {
			String selectQuery = "select * from tbl_groupmembers where participant_no = ? and group_info = ?";
			SQLiteDatabase database = this.getReadableDatabase();
			Cursor cursor = database.rawQuery(selectQuery, new String[] { participantNo, groupInfo });
			if (cursor.moveToFirst()) {
				result = true;
			} else {
				result = false;
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Appends a member row without a duplicate check. checkIfParticipantExists is the matching
	 * lookup for keeping one row per participant and group.
	 */
	public void insertParticipantinfo(String memberid, String affiliation, String participantNo, String groupInfo,
			String phonenumber) {

		SQLiteDatabase database = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("member_jid", memberid);
		values.put("affiliation", affiliation);
		values.put("participant_no", participantNo);
		values.put("phonenumber", phonenumber);
		values.put("group_info", groupInfo);

		database.insert("tbl_groupmembers", null, values);
	}

	/**
	 * DISTINCT over jid, number, group and phone collapses repeated member rows. Each member gets
	 * a display name from getContactNameIfExists, which gives "you" for the signed-in number. A
	 * member is marked admin only when isAfffiliationOwner finds an owner row for that jid in this
	 * group, so setIsadmin reflects owner status, not the admin affiliation.
	 */
	public List<ParticipantnfoHolder> getParticipantInfos(String groupID) {
		List<ParticipantnfoHolder> participantInfos = new ArrayList<ParticipantnfoHolder>();

		String selectQuery = "select distinct member_jid, participant_no, group_info, phonenumber from tbl_groupmembers where group_info = ?";
		SQLiteDatabase database = this.getWritableDatabase();
		cursor = database.rawQuery(selectQuery, new String[] { groupID });

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				ParticipantnfoHolder participantInfo = new ParticipantnfoHolder();

				participantInfo.setMemberJid(cursor.getString(0));
				participantInfo.setParticipantNo(cursor.getString(1));
				participantInfo.setGroupInfo(cursor.getString(2));
				participantInfo.setPhonenumber(cursor.getString(3));
				// Each row costs two contacts-provider queries, this one and the one in the log
				// call below, plus a database query in isAfffiliationOwner.
				participantInfo.setJabName(getContactNameIfExists(cursor.getString(3), context.getContentResolver()));

				Log.i("wave", "jid vals cursor a >> " + cursor.getString(0));
				Log.i("wave", "jid vals group id >> " + GroupInfoActivity.ownerJID);

				if (isAfffiliationOwner(cursor.getString(0), groupID)) {
					participantInfo.setIsadmin(true);
				} else {
					participantInfo.setIsadmin(false);
				}

				Log.i("wave",
						"TESTJAB NAME >> "
								+ getContactNameIfExists(cursor.getString(3), context.getContentResolver()));
				participantInfos.add(participantInfo); // add participant info
														// to
														// list
			} while (cursor.moveToNext());
		}
		cursor.close();
		return participantInfos;
	}

	/**
	 * Returns each distinct destination once, in the order SQLite yields them, as a plain String
	 * array.
	 */
	public String[] getCdrValuesforChart() {
		ArrayList<CDRValuesHolder> cdrValues = null;
		try {
			String selectQuery = "SELECT distinct(destination) FROM tbl_cdrvalues";
			SQLiteDatabase database = this.getWritableDatabase();
			Cursor cursor = database.rawQuery(selectQuery, null);
			cdrValues = new ArrayList<CDRValuesHolder>();
			if (cursor.moveToFirst()) {
				do {
					CDRValuesHolder cdrVals = new CDRValuesHolder();

					cdrVals.setDestination(cursor.getString(0));
					cdrValues.add(cdrVals);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		String[] str = new String[cdrValues.size()];
		for (int i = 0; i < cdrValues.size(); i++) {
			str[i] = cdrValues.get(i).getDestination();
		}

		return str;
	}

	/**
	 * column is pasted into the SQL text while val is bound, so column must be one of
	 * tbl_cdrvalues's column names, such as destination. The result is the number of matching
	 * rows, or 0 if the query throws.
	 */
	public int getCount(String val, String column) {
		int count = 0;
		try {
			String selectQuery = "SELECT phonenumber FROM tbl_cdrvalues where " + column + " = ?";
			SQLiteDatabase database = this.getWritableDatabase();
			Cursor cursor = database.rawQuery(selectQuery, new String[] { val });
			count = cursor.getCount();
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}

	/**
	 * Same column rule as getCount. Returns the full matching rows, an empty list when none match,
	 * and null if the query throws before the list is created.
	 */
	public List<CDRValuesHolder> getChartClickValues(String val, String column) {
		List<CDRValuesHolder> cdrValues = null;
		try {
			String selectQuery = "SELECT phonenumber , stoptime , sessiontime , calledstation , starttime , sessionbill , destination  FROM tbl_cdrvalues where "
					+ column + " = ?";
			SQLiteDatabase database = this.getWritableDatabase();
			Cursor cursor = database.rawQuery(selectQuery, new String[] { val });

			cdrValues = new ArrayList<CDRValuesHolder>();
			if (cursor.moveToFirst()) {
				do {
					CDRValuesHolder cdrVals = new CDRValuesHolder();

					cdrVals.setPhonenumber(cursor.getString(0));
					cdrVals.setStoptime(cursor.getString(1));
					cdrVals.setSessiontime(cursor.getString(2));
					cdrVals.setCalledstation(cursor.getString(3));
					cdrVals.setStarttime(cursor.getString(4));
					cdrVals.setSessionbill(cursor.getString(5));
					cdrVals.setDestination(cursor.getString(6));
					cdrValues.add(cdrVals);
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return cdrValues;
	}

	public void deleteAllCDRValues() {
		SQLiteDatabase database = this.getWritableDatabase();

		database.execSQL("delete from tbl_cdrvalues");
	}

	/**
	 * Reads indices 0 to 5, so the Vector needs at least six elements. Index 4 is stored as
	 * date_time, which getBuddies later parses with Long.valueOf, so it must be a decimal count of
	 * milliseconds.
	 */
	public void insertBuddyDetails(Vector buddyDetails) {
		String chat_to = buddyDetails.get(4).toString() + buddyDetails.get(5).toString();

		SQLiteDatabase database = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("buddy_name", buddyDetails.get(0).toString());
		values.put("name", buddyDetails.get(1).toString());
		values.put("number", buddyDetails.get(2).toString());
		values.put("recent_chat", buddyDetails.get(3).toString());
		values.put("date_time", buddyDetails.get(4).toString());

		// inserting a row
		database.insert("tbl_buddylist", null, values);
	}

	/**
	 * Finds the buddy row by its name column, compared with the number argument, and overwrites
	 * name, number, recent_chat and date_time from indices 1 to 4; buddy_name keeps its value. Any
	 * exception, a short Vector included, is printed and swallowed.
	 */
	public void updateBuddyDetails(Vector buddyDetails, String number) {
		Log.i("wave", "check buddy vals update number >>" + number);
		SQLiteDatabase database = null;
		try {
			String chat_to = buddyDetails.get(4).toString() + buddyDetails.get(5).toString();

			database = this.getWritableDatabase();

			ContentValues values = new ContentValues();
			Log.i("wave", "check buddy vals update 0>>" + buddyDetails.get(0).toString());
			Log.i("wave", "check buddy vals update 1>>" + buddyDetails.get(1).toString());
			Log.i("wave", "check buddy vals update 2>>" + buddyDetails.get(2).toString());
			Log.i("wave", "check buddy vals update 3>>" + buddyDetails.get(3).toString());
			Log.i("wave", "check buddy vals update 4>>" + buddyDetails.get(4).toString());
			values.put("name", buddyDetails.get(1).toString());
			values.put("number", buddyDetails.get(2).toString());
			values.put("recent_chat", buddyDetails.get(3).toString());
			values.put("date_time", buddyDetails.get(4).toString());

			database.update("tbl_buddylist", values, "name = ?", new String[] { number });
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void updateBuddyDetailsforGroup(Vector buddyDetails, String number) {
		Log.i("wave", "updateBuddyDetailsforGroup number >> " + number);
		Log.i("wave", "updateBuddyDetailsforGroup XMPP_HOST >> " + XMPPConnectService.XMPP_HOST);

		if (!number.contains("@conference.ec2")) {
			number += "@conference.";
			number += XMPPConnectService.XMPP_HOST;
		}

		Log.i("wave", "updateBuddyDetailsforGroup eee number >> " + number);

		SQLiteDatabase database = null;
		try {
			String chat_to = buddyDetails.get(4).toString() + buddyDetails.get(5).toString();

			database = this.getWritableDatabase();

			ContentValues values = new ContentValues();
			Log.i("wave", "check buddy vals update 0>>" + buddyDetails.get(0).toString());
			Log.i("wave", "check buddy vals update 1>>" + buddyDetails.get(1).toString());
			Log.i("wave", "check buddy vals update 2>>" + buddyDetails.get(2).toString());
			Log.i("wave", "check buddy vals update 3>>" + buddyDetails.get(3).toString());
			Log.i("wave", "check buddy vals update 4>>" + buddyDetails.get(4).toString());
			values.put("name", buddyDetails.get(2).toString());
			values.put("number", buddyDetails.get(2).toString());
			values.put("recent_chat", buddyDetails.get(3).toString());
			values.put("date_time", buddyDetails.get(4).toString());

			database.update("tbl_buddylist", values, "number = ?", new String[] { number });
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Looks up a display name for a phone number in the contacts provider. Returns an empty string
	 * when no contact matches.
	 */
	public String getContactName(String phoneNumber) {
		String contactName = "";

		// define the columns I want the query to return
		String[] projection = new String[] {
			"name",
		};
		Uri mBaseUri = Contacts.Phones.CONTENT_FILTER_URL;

		// use ContactsContract.PhoneLookup when the platform provides it
		try {
			// Reads ContactsContract.PhoneLookup.CONTENT_FILTER_URI by reflection. If the class is
			// missing, the exception is ignored and the older Contacts.Phones filter URI with its
			// "name" column stays in use. Reading a static field ignores the object passed to get.
			mBaseUri = (Uri) Class.forName("android.provider.ContactsContract$PhoneLookup")
					.getField("CONTENT_FILTER_URI").get(mBaseUri);
			projection = new String[] {
					"display_name",
			};
		} catch (Exception e) {
		}

		// encode the phone number and build the filter URI
		Uri contactUri = Uri.withAppendedPath(mBaseUri, Uri.encode(phoneNumber));

		// query time
		Cursor c = context.getContentResolver().query(contactUri, projection, null, null, null);

		// if the query returns 1 or more results
		// return the first result
		if (c.moveToFirst()) {
			// When several contacts share the number, only the first match is used.
			contactName = c.getString(0);
		}

		c.close();

		return contactName;
	}

	/**
	 * Returns all buddy rows except the one whose buddy_name is "helpdesk", each with date_time
	 * also formatted as a date string. If any row throws, for example on a null buddy_name or a
	 * date_time that Long.valueOf cannot parse, the list gathered so far is returned.
	 */
	public ArrayList<BuddyValueHolder> getBuddies() {

		ArrayList<BuddyValueHolder> buddyList = null;
		try {
			String selectQuery = "SELECT  buddy_name, name, number, recent_chat, date_time FROM tbl_buddylist";

			SQLiteDatabase database = this.getWritableDatabase();
			Cursor cursor = database.rawQuery(selectQuery, null);

			buddyList = new ArrayList<BuddyValueHolder>();
			if (cursor.moveToFirst()) {
				do {
					BuddyValueHolder buddies = new BuddyValueHolder();

					buddies.setBuddyName(cursor.getString(0));
					buddies.setName(cursor.getString(1));
					buddies.setBuddyNumber(cursor.getString(2));
					buddies.setRecentChat(cursor.getString(3));
					buddies.setDateTime(cursor.getString(4));
					buddies.setDate(ConnectMeChatUtils.convertMillisToDate(Long.valueOf(cursor.getString(4)),
							"dd-MM-yyy h:mm:ss a"));

					if (!cursor.getString(0).toString().equals("helpdesk")) {
						buddyList.add(buddies);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buddyList;
	}

	/**
	 * Mirror of getBuddies that keeps only the rows whose buddy_name equals "helpdesk", with the
	 * same partial-list behaviour on a failing row.
	 */
	public ArrayList<BuddyValueHolder> getHelpDesk() {

		ArrayList<BuddyValueHolder> buddyList = null;
		try {
			String selectQuery = "SELECT  buddy_name, name, number, recent_chat, date_time FROM tbl_buddylist";

			SQLiteDatabase database = this.getWritableDatabase();
			Cursor cursor = database.rawQuery(selectQuery, null);

			buddyList = new ArrayList<BuddyValueHolder>();
			if (cursor.moveToFirst()) {
				do {
					BuddyValueHolder buddies = new BuddyValueHolder();

					buddies.setBuddyName(cursor.getString(0));
					buddies.setName(cursor.getString(1));
					buddies.setBuddyNumber(cursor.getString(2));
					buddies.setRecentChat(cursor.getString(3));
					buddies.setDateTime(cursor.getString(4));
					buddies.setDate(ConnectMeChatUtils.convertMillisToDate(Long.valueOf(cursor.getString(4)),
							"dd-MM-yyy h:mm:ss a"));

					if (cursor.getString(0).toString().equals("helpdesk")) {
						buddyList.add(buddies);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buddyList;
	}

	/**
	 * Deletes one direction of a conversation, matching chat_from and chat_to exactly; clearing
	 * both directions takes a second call with the arguments swapped. Returns false only if the
	 * statement throws.
	 */
	public boolean deleteAllChatHistory(String from, String to) {
		boolean status = true;
		try {
			SQLiteDatabase database = this.getWritableDatabase();
			database.execSQL("delete from tbl_chatHistory where chat_from = ? AND chat_to = ?", new Object[] { from, to });

		} catch (Exception e) {
			status = false;
			e.printStackTrace();
		}

		return status;
	}

	/**
	 * Blanks recent_chat for buddy rows whose name column equals to. The rows themselves stay.
	 */
	public boolean deleteChatFromBuddyList(String to) {
		boolean status = true;
		try {
			SQLiteDatabase database = this.getWritableDatabase();

			database.execSQL("update tbl_buddylist set recent_chat = '' where name = ?", new Object[] { to });

		} catch (Exception e) {
			status = false;
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * Copies the text of the last holder in the list into recent_chat, so the list must be in
	 * chronological order for that to be the newest message. An empty list changes nothing and
	 * still returns true.
	 */
	public boolean updateChatFromBuddyList(String to, List<ChatValueHolder> chatListVector) {
		boolean status = true;
		try {
			SQLiteDatabase database = this.getWritableDatabase();

			if (!chatListVector.isEmpty()) {
				database.execSQL("update tbl_buddylist set recent_chat = ? where name = ?",
						new Object[] { chatListVector.get(chatListVector.size() - 1).getChatText(), to });
			}

		} catch (Exception e) {
			status = false;
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * All five fields must match. Duplicate rows that share them are all removed together.
	 */
	public boolean deleteChat(String chat_text, String userFrom, String userTo, String date, String time) {
		boolean status = true;
		try {
			SQLiteDatabase database = this.getWritableDatabase();
			database.execSQL("delete from tbl_chatHistory where chat_text = ? AND chat_from = ? AND chat_to = ? AND chat_date = ? AND chat_time = ?",
					new Object[] { chat_text, userFrom, userTo, date, time });

		} catch (Exception e) {
			status = false;
			e.printStackTrace();
		}
		return status;
	}

	/**
	 * Inserts one row per contact and returns the rowid of the last insert: -1 if that insert
	 * failed, 0 for an empty list. Closes the database when done.
	 */
	public long insertKathiTalkContacts(List<Contact> contacts) {
		SQLiteDatabase database = this.getWritableDatabase();
		long status = 0;
		for (int i = 0; i < contacts.size(); i++) {

			ContentValues values = new ContentValues();
			values.put("phone_number", contacts.get(i).getPhoneNumber());
			values.put("thumb_url", contacts.get(i).getThumbURL());
			values.put("photourl", contacts.get(i).getPhotoUrl());

			status = database.insert("tbl_kathiTalk", null, values);
		}
		database.close();
		return status;
	}

	/**
	 * Same shape as insertKathiTalkContacts: returns the rowid of the last insert and closes the
	 * database.
	 */
	public long insertConference(List<ConferenceHolder> conference) {
		SQLiteDatabase database = this.getWritableDatabase();
		long status = 0;
		for (int i = 0; i < conference.size(); i++) {

			ContentValues values = new ContentValues();
			values.put("name", conference.get(i).getName());
			values.put("description", conference.get(i).getDescription());
			values.put("date", conference.get(i).getDate());
			values.put("time", conference.get(i).getTime());
			values.put("dial_in_number", conference.get(i).getDialInNumber());
			values.put("pin", conference.get(i).getPin());
			values.put("pause", conference.get(i).getPause());
			values.put("recurrence", conference.get(i).getRecurrence());
			values.put("add_to_calender", conference.get(i).getAddToCalender());
			values.put("event_id", conference.get(i).getEventID());
			status = database.insert("tbl_conferences", null, values);
		}
		database.close();
		return status;
	}

	/**
	 * Updates the conference whose slno equals id and returns the number of rows changed, 0 when
	 * id matches nothing. event_id is not part of the update, so it keeps its stored value.
	 */
	public long updateConference(ConferenceHolder conference, String id) {
		SQLiteDatabase database = this.getWritableDatabase();
		long status = 0;

		ContentValues values = new ContentValues();
		values.put("name", conference.getName());
		values.put("description", conference.getDescription());
		values.put("date", conference.getDate());
		values.put("time", conference.getTime());
		values.put("dial_in_number", conference.getDialInNumber());
		values.put("pin", conference.getPin());
		values.put("pause", conference.getPause());
		values.put("recurrence", conference.getRecurrence());
		values.put("add_to_calender", conference.getAddToCalender());
		status = database.update("tbl_conferences", values, "slno = ?", new String[] { id });

		database.close();
		return status;
	}

	/**
	 * Maps columns by their position in the explicit select list: index 0 is slno and index 10 is
	 * event_id.
	 */
	public List<ConferenceHolder> getConferences() {
		List<ConferenceHolder> conferenceValues = new ArrayList<ConferenceHolder>();

		String selectQuery = "select slno, name, description, date, time, dial_in_number, pin, pause, recurrence, add_to_calender, event_id from tbl_conferences";
		SQLiteDatabase database = this.getWritableDatabase();
		cursor = database.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				ConferenceHolder confValue = new ConferenceHolder();

				confValue.setID(cursor.getString(0));
				confValue.setName(cursor.getString(1));
				confValue.setDescription(cursor.getString(2));
				confValue.setDate(cursor.getString(3));
				confValue.setTime(cursor.getString(4));
				confValue.setDialInNumber(cursor.getString(5));
				confValue.setPin(cursor.getString(6));
				confValue.setPause(cursor.getString(7));
				confValue.setRecurrence(cursor.getString(8));
				confValue.setAddToCalender(cursor.getString(9));
				confValue.setEventID(cursor.getString(10));

				conferenceValues.add(confValue);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return conferenceValues;
	}

	/**
	 * True when any stored conference already uses this dial-in number.
	 */
	public boolean checkConferenceNumber(String dialInNumber) {
		String selectQuery = "select dial_in_number from tbl_conferences where dial_in_number = ?";
		SQLiteDatabase database = this.getWritableDatabase();
		cursor = database.rawQuery(selectQuery, new String[] { dialInNumber });

		boolean returnVal = false;

		if (cursor.moveToFirst()) {
			returnVal = true;
		}
		cursor.close();
		return returnVal;
	}

	/**
	 * slno is the primary key, so at most one row matches, and the method returns null when none
	 * does. event_id is not selected, so the returned holder's event id is never set.
	 */
	public ConferenceHolder getConferencesforId(String id) {
		ConferenceHolder confValue = null;
		String selectQuery = "select slno, name, description, date, time, dial_in_number, pin, pause, recurrence, add_to_calender from tbl_conferences where slno = ?";
		SQLiteDatabase database = this.getWritableDatabase();
		cursor = database.rawQuery(selectQuery, new String[] { id });
		if (cursor.moveToFirst()) {
			do {
				confValue = new ConferenceHolder();

				confValue.setID(cursor.getString(0));
				confValue.setName(cursor.getString(1));
				confValue.setDescription(cursor.getString(2));
				confValue.setDate(cursor.getString(3));
				confValue.setTime(cursor.getString(4));
				confValue.setDialInNumber(cursor.getString(5));
				confValue.setPin(cursor.getString(6));
				confValue.setPause(cursor.getString(7));
				confValue.setRecurrence(cursor.getString(8));
				confValue.setAddToCalender(cursor.getString(9));

			} while (cursor.moveToNext());
		}
		cursor.close();
		return confValue;
	}

	/**
	 * Returns thumb_url, or "" when the number is absent. No ordering is applied, unlike
	 * getPhotoUrlfromDB, so with duplicate rows for a number the row SQLite returns first is used.
	 */
	public String getThumbUrlfromDB(String phone_number) {
		String selectQuery = "select thumb_url from tbl_kathiTalk where phone_number = ?";
		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, new String[] { phone_number });
		String result;
		if (cursor.moveToFirst()) {
			result = cursor.getString(0);
		} else {
			result = "";
		}
		cursor.close();
		return result;
	}

	/**
	 * Orders by slno descending with a limit of one, so duplicates for a number resolve to the
	 * most recently inserted row. Index 5 of select * is photourl. Returns "" when the number is
	 * absent.
	 */
	public String getPhotoUrlfromDB(String phone_number) {
		String result2, result3;
		String selectQuery = "select * from tbl_kathiTalk where phone_number = ? ORDER BY slno DESC LIMIT 1";
		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, new String[] { phone_number });
		result2 = "";
		result3 = "";
		if (cursor.moveToFirst()) {
			result3 = cursor.getString(4);
			result2 = cursor.getString(5);
		}
		cursor.close();

		return result2;

	}

	/**
	 * Stores the number and contact id of each device contact, then closes the database. There is
	 * no duplicate check, and getPhoneContatcs selects distinct numbers to hide repeats.
	 */
	public void insertContacts(List<Contact> contacts) {
		SQLiteDatabase database = this.getWritableDatabase();

		for (int i = 0; i < contacts.size(); i++) {

			ContentValues values = new ContentValues();
			values.put("phone_number", contacts.get(i).getPhoneNumber());
			values.put("contact_id", contacts.get(i).getID());

			// inserting a row

			database.insert("tbl_phoneContacts", null, values);
		}

		database.close(); // Closing database connection
	}
	

	/**
	 * Removes every tbl_kathiTalk row for the number and closes the database.
	 */
	public void deleteContacts(String number) {
		SQLiteDatabase database = this.getWritableDatabase();
		String selectQuery = "delete from tbl_kathiTalk where phone_number = ?";
		database.execSQL(selectQuery, new Object[] { number });
		database.close();
	}

	/**
	 * Uses PhoneLookup directly and returns the given number unchanged when no contact matches,
	 * unlike the one-argument getContactName, which returns an empty string.
	 */
	public String getContactName(String phone_number, ContentResolver cr) {
		Uri u = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone_number));
		String[] projection =
		{
			ContactsContract.PhoneLookup.DISPLAY_NAME
		};
		Cursor c = cr.query(u, projection, null, null, null);
		try
		{
			if (c.moveToFirst())
			{
				int index = c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
				phone_number = c.getString(index);
			}
		} finally {
			if (c != null)
			{
				c.close();
			}
		}
		return phone_number;
	}

	/**
	 * Resolves a display name like getContactName but falls back to the number itself. It returns
	 * "you" when the number equals the signed-in username stored in default preferences under
	 * pref_username_key. The "you" check runs after the lookup, so it wins even when a contact
	 * exists for that number.
	 */
	public String getContactNameIfExists(String phone_number, ContentResolver cr) {
		String username = PreferenceManager.getDefaultSharedPreferences(context).getString(
				"pref_username_key", "");

		// define the columns I want the query to return
		String[] projection = new String[] {
			"name",
		};
		// Same reflection fallback as in getContactName.
		Uri mBaseUri = Contacts.Phones.CONTENT_FILTER_URL;

		// use ContactsContract.PhoneLookup when the platform provides it
		try {
			mBaseUri = (Uri) Class.forName("android.provider.ContactsContract$PhoneLookup")
					.getField("CONTENT_FILTER_URI").get(mBaseUri);
			projection = new String[] {
					"display_name",
			};
		} catch (Exception e) {
		}

		// encode the phone number and build the filter URI
		Uri contactUri = Uri.withAppendedPath(mBaseUri, Uri.encode(phone_number));

		// query time
		Cursor c = cr.query(contactUri, projection, null, null, null);

		// if the query returns 1 or more results
		// return the first result
		
		String contactName = phone_number;
		if (c.moveToFirst()) {
			contactName = c.getString(0);
		}
	
		c.close();

		if (phone_number.equals(username)) {
			contactName = "you";
		}

		return contactName;
	}

	/**
	 * Reads an asset into a UTF-8 string, sizing the buffer from available() and calling read
	 * once. Returns null if opening or reading throws IOException.
	 */
	public String loadJSONFromAsset(String filename) {
		String json = null;
		try {
			InputStream is = context.getResources().getAssets().open(filename);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			json = new String(buffer, "UTF-8");
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
		return json;
	}

	/**
	 * Fills in a contact's country and local time from its phone number. The number's calling code
	 * is looked up in the countries.json asset to get a country code; that code selects an entry
	 * in latest.json, and the entry's first zone gives the current time there. Parse or JSON
	 * errors are printed and leave the contact unchanged, because every setter runs at the end.
	 */
	public void setDayNightIndicationValues(Contact contact) {

		String country_code = "";
		String timeIndication = "";
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		// Phone Number String parsed here
		String numberToCheck = contact.getPhoneNumber();

		// All '+' signs are removed and one is put back at the front, so "4420" and "+4420" both
		// become "+4420". With an empty region, the phone-number library only accepts numbers in
		// international form, which the leading '+' provides.
		String numStr = numberToCheck.replace("+", "");
		try {
			numStr = "+" + numStr;
			Phonenumber.PhoneNumber number = util.parse(numStr, "");
			// for countrycode
			int countryCode = number.getCountryCode();

			// For calling code 44, the string compared is "+44".
			String codeToCompare = String.valueOf(countryCode);

			codeToCompare = "+" + codeToCompare;
			try {

				String json = loadJSONFromAsset("countries.json");
				JSONArray jsonarray = new JSONArray(json);

				// Scans every entry and keeps the code of the last one whose dial_code matches,
				// ignoring case.
				for (int j = 0; j < jsonarray.length(); j++) {
					JSONObject jo_inside = jsonarray.getJSONObject(j);
					String dialCode = jo_inside.getString("dial_code");

					if (dialCode.equalsIgnoreCase(codeToCompare)) {
						jo_inside.getString("name");
						country_code = jo_inside.getString("code");

					}
				}

				// If no entry matched, country_code keeps its initial value. getJSONObject then
				// throws JSONException when latest.json has no such key, and the catch below
				// leaves the contact unchanged.
				String json_time = loadJSONFromAsset("latest.json");
				JSONObject json_countries = new JSONObject(json_time);
				JSONObject abbr = json_countries.getJSONObject("countries").getJSONObject(country_code);
				String countryName = abbr.getString("name");
				String abbr1 = abbr.getString("abbr");

				// The time is filled in only when the entry's own abbr equals the code used to
				// find it, ignoring case.
				if (abbr1.equalsIgnoreCase(country_code)) {
					String zone = abbr.getJSONArray("zones").getString(0);
					Calendar c = Calendar.getInstance(TimeZone.getTimeZone(zone));

					// AM_PM is 0 for AM and 1 for PM, and HOUR runs 0 to 11. So 19:05 in that zone
					// gives time 1, hour 7, hours "07" and minutes "05".
					int time = c.get(Calendar.AM_PM);
					int hour = c.get(Calendar.HOUR);
					String hours = String.valueOf(hour);
					if (hours.length() == 1) {
						hours = "0" + hours;
					}
					String minutes = String.valueOf(c.get(Calendar.MINUTE));
					if (minutes.length() == 1) {
						minutes = "0" + minutes;
					}
					contact.setTime(time);
					contact.setHour(hour);
					contact.setHours(hours);
					contact.setMinutes(minutes);
					contact.setCountryName(countryName);
					contact.setCountryCode(country_code);
					contact.setZone(zone);
					contact.setTimeIndication(timeIndication);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (NumberParseException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns registered contacts: each distinct number in tbl_kathiTalk other than the signed-in
	 * username, named by getContactNameIfExists and filled in by setDayNightIndicationValues. The
	 * name lookup falls back to the number, so a row is dropped only when that result is an empty
	 * string.
	 */
	public ArrayList<Contact> getKathiTalkContatcs() {

		ArrayList<Contact> contacts = new ArrayList<Contact>();
		
		String username = PreferenceManager.getDefaultSharedPreferences(context).getString(
				"pref_username_key", "");

		String selectQuery = "select distinct phone_number from tbl_kathiTalk where phone_number != ?";
		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, new String[] { username });

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Contact contact = new Contact();

				contact.setPhoneNumber(cursor.getString(0));
				// The name is resolved twice, one provider query for the test and one for the
				// value. The day/night step also reads and parses two asset files for every
				// contact.
				if (!getContactNameIfExists(contact.getPhoneNumber(), context.getContentResolver()).matches("")) {
					contact.setName(getContactNameIfExists(contact.getPhoneNumber(), context.getContentResolver()));

					setDayNightIndicationValues(contact);

					contacts.add(contact); // add contact to list
				}

			} while (cursor.moveToNext());
			
		}

		cursor.close();
		return contacts;

	}
	
	

	/**
	 * Returns distinct numbers only, with no name or id filled in.
	 */
	public ArrayList<Contact> getPhoneContatcs() {

		ArrayList<Contact> contacts = new ArrayList<Contact>();

		String selectQuery = "select distinct phone_number from tbl_phoneContacts";
		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Contact contact = new Contact();

				contact.setPhoneNumber(cursor.getString(0));
				contacts.add(contact); // add contact to list
			} while (cursor.moveToNext());
		}
		cursor.close();
		return contacts;

	}

	/**
	 * Errors during the query are printed and reported as false.
	 */
	public boolean checkIfExistsKathiTalkContatcs(String phone_number) {

		boolean result = false;
		try {
			String selectQuery = "select * from tbl_kathiTalk where phone_number = ?";
			SQLiteDatabase database = this.getReadableDatabase();
			Cursor cursor = database.rawQuery(selectQuery, new String[] { phone_number });
			if (cursor.moveToFirst()) {
				result = true;
			} else {
				result = false;
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Returns the contact id that insertContacts stored for the first matching row, or "" when the
	 * number is absent.
	 */
	public String getCallIdContatcs(String phone_number) {
		String selectQuery = "select contact_id from tbl_phoneContacts where phone_number = ?";
		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, new String[] { phone_number });
		String result;

		if (cursor.moveToFirst()) {
			result = cursor.getString(0);
		} else {
			result = "";
		}
		cursor.close();
		return result;
	}

	/**
	 * Deletes every call-history row whose call_date equals the argument, so every call on that
	 * date is removed, not a single call id.
	 */
	public void deleteCall(String call_id) {
		String selectQuery = "delete * from tbl_callhistory where call_date='" + call_id + "'";
		SQLiteDatabase database = this.getReadableDatabase();
		String where = "call_date = ?";
		database.delete("tbl_callhistory", where, new String[] { call_id });
	}
	
	/**
	 * Removes the buddy rows whose number column equals buddy_name.
	 */
	public void deleteConversation(String buddy_name) {
		String selectQuery = "delete * from tbl_buddylist where call_id='" + buddy_name + "'";
		SQLiteDatabase database = this.getReadableDatabase();
		String where = "number = ?";
		database.delete("tbl_buddylist", where, new String[] { buddy_name });
	}
	
	/**
	 * Returns the number of rows removed, 0 when confID matches no conference.
	 */
	public int deleteConference(String confID) {
		SQLiteDatabase database = this.getReadableDatabase();
		String where = "slno = ?";
		int i = database.delete("tbl_conferences", where, new String[] { confID });
		return i;
	}

	/**
	 * Errors are printed and reported as false.
	 */
	public boolean checkIfCallIdExists(String call_id) {

		boolean result = false;
		try {
			String selectQuery = "select * from tbl_callhistory where call_id = ?";
			SQLiteDatabase database = this.getWritableDatabase();
			Cursor cursor = database.rawQuery(selectQuery, new String[] { call_id });
			if (cursor.moveToFirst()) {
				result = true;
			} else {
				result = false;
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Stores id, date, time, duration, number and answered status. call_cost and call_fav_name
	 * stay NULL, and SUM skips NULLs, so these rows add nothing to getSumDollarforDates. Failures
	 * are printed and swallowed.
	 */
	public void insertCallHistoryData(CallHistory callHistoryList) {
		try {
			SQLiteDatabase database = this.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("call_id", callHistoryList.getId());
			values.put("call_date", callHistoryList.getDate());
			values.put("call_time", callHistoryList.getTime());
			values.put("call_duration", callHistoryList.getDuration());
			values.put("call_destination", callHistoryList.getNumber());
			values.put("call_answered", callHistoryList.getIconStatus());
			// inserting a row
			database.insert("tbl_callhistory", null, values);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Sets the duration of the call's rows once the call has ended. */
	public void updateCallDuration(String call_id, String duration) {
		ContentValues values = new ContentValues();
		values.put("call_duration", duration);
		this.getWritableDatabase().update("tbl_callhistory", values, "call_id = ?", new String[] { call_id });
	}

	/**
	 * Returns one entry per call_id, newest first by slno. The columns outside the grouping come
	 * from one row of each group, as SQLite picks it.
	 */
	public ArrayList<CallHistory> getCallHistory() {

		String selectQuery = "SELECT call_id, call_date, call_time, call_cost, call_duration, call_destination, call_answered FROM tbl_callhistory group by call_id order by slno desc";
		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, null);

		ArrayList<CallHistory> callHistoryList = new ArrayList<CallHistory>();
		if (cursor.moveToFirst()) {
			do {
				CallHistory callHistory = new CallHistory();

				callHistory.setId(cursor.getString(0));
				callHistory.setDate(cursor.getString(1));
				String phone_number = cursor.getString(5);
				// Star handling: "**999" is kept as is. Any other number keeps its stars only if
				// it starts with "**" and has exactly two of them; otherwise all its stars are
				// removed. For example "*12*3" becomes "123", "**45" is kept, and "**4*5" becomes
				// "45".
				if (!phone_number.equals("**999")) {
					int charCount = 0;
					for (int i = 0; i < phone_number.length(); i++) {
						if (phone_number.charAt(i) == '*') {
							charCount++;
						}
					}
					if (!phone_number.startsWith("**") || charCount != 2) {
						phone_number = phone_number.replace("*", "");
					}
				}
				// Numbers left empty after removing stars, such as "*" or "***", are left out of
				// the list.
				if (phone_number != null && !phone_number.equals("")) {

					callHistory.setName(connectMeUtil.getContactName(phone_number, context.getContentResolver()));
					callHistory.setNumber(phone_number);
					callHistory.setIconStatus(cursor.getString(6));
					callHistory.setTime(cursor.getString(2));
					callHistory.setDuration(cursor.getString(4));
					callHistoryList.add(callHistory); // add call history to
														// list
				}
			} while (cursor.moveToNext());
		}
		cursor.close();
		return callHistoryList;
	}

	/**
	 * Sorts by datetime(call_date), so stored dates must be in a form SQLite's datetime can read.
	 * Values it cannot parse become NULL and sort last in descending order. Returns "" when the
	 * table is empty.
	 */
	public String getLatestDate() {

		String date = "";
		String selectQuery = " select call_date from tbl_callhistory order by datetime(call_date) desc limit 1";
		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, null);

		if (cursor.moveToFirst()) {
			do {
				date = cursor.getString(0);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return date;

	}

	/**
	 * Deletes every favorite with this number and returns how many rows were removed.
	 */
	public int deleteFavorites(String number) {
		SQLiteDatabase database = this.getWritableDatabase();
		String table_name = "tbl_favorites";
		String where = "fav_contact_number = ?";
		int count = database.delete(table_name, where, new String[] { number });
		return count;
	}

	/**
	 * Clears tbl_callhistory only. Rows in tbl_missedcallhistory stay and are cleared by
	 * deleteAllMissedCallHistory.
	 */
	public void deleteAllCallHistory() {
		SQLiteDatabase database = this.getWritableDatabase();
		database.execSQL("delete from tbl_callhistory");
	}

	public void deleteAllMissedCallHistory() {
		SQLiteDatabase database = this.getWritableDatabase();
		database.execSQL("delete from tbl_missedcallhistory");
	}

	/**
	 * Positional Vector: 0 id, 1 date, 2 time, 3 cost, 4 duration, 5 destination, 6 answered, 7
	 * favorite name; all eight are required. The cost goes in through toString, and the REAL
	 * column turns a numeric string such as "1.25" into a number.
	 */
	public void insertCallData(Vector callValues) {
		SQLiteDatabase database = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("call_id", callValues.get(0).toString());
		values.put("call_date", callValues.get(1).toString());
		values.put("call_time", callValues.get(2).toString());
		values.put("call_cost", callValues.get(3).toString());
		values.put("call_duration", callValues.get(4).toString());
		values.put("call_destination", callValues.get(5).toString());
		values.put("call_answered", callValues.get(6).toString());
		values.put("call_fav_name", callValues.get(7).toString());

		// inserting a row
		database.insert("tbl_callhistory", null, values);

	}

	/**
	 * Same layout as insertCallData. The target table's call_cost column is TEXT, so the cost
	 * stays text.
	 */
	public void insertMissedCallData(Vector callValues) {
		SQLiteDatabase database = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("call_id", callValues.get(0).toString());
		values.put("call_date", callValues.get(1).toString());
		values.put("call_time", callValues.get(2).toString());
		values.put("call_cost", callValues.get(3).toString());
		values.put("call_duration", callValues.get(4).toString());
		values.put("call_destination", callValues.get(5).toString());
		values.put("call_answered", callValues.get(6).toString());
		values.put("call_fav_name", callValues.get(7).toString());

		// inserting a row
		database.insert("tbl_missedcallhistory", null, values);

	}

	/**
	 * insert returns the new rowid, or -1 on failure, so any value above 0 is reported as
	 * "success".
	 */
	public String insertFavorites(String contactname, String contact_number) {
		String status;
		SQLiteDatabase database = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("fav_contact_name", contactname);
		values.put("fav_contact_number", contact_number);

		// inserting a row
		long status_value = database.insert("tbl_favorites", null, values);
		if (status_value > 0) {
			status = "success";
		} else {
			status = "failed";
		}
		return status;

	}

	/**
	 * Returns each date once, ordered by the rows' slno.
	 */
	public ArrayList<String> getDistinctCallDates() {

		ArrayList<String> dates = new ArrayList<String>();
		String selectQuery = "select distinct call_date from tbl_callhistory order by slno";
		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				dates.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return dates;

	}

	public ArrayList<String> getDistinctMissedCallDates() {

		ArrayList<String> dates = new ArrayList<String>();
		String selectQuery = "select distinct call_date from tbl_missedcallhistory order by slno";
		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				dates.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return dates;

	}

	/**
	 * SUM without GROUP BY always returns one row, so the loop runs once. For costs 1.5 and 2.25
	 * on that date the result is "3.75".
	 */
	public String getSumDollarforDates(String date) {

		String sum = "";
		String selectQuery = "select sum(call_cost) from tbl_callhistory where call_date = ?";
		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, new String[] { date });

		if (cursor.moveToFirst()) {
			do {
				sum = String.valueOf(cursor.getDouble(0));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return sum;

	}

	/**
	 * Builds one Vector per call on the date, reordered from the select list to: destination,
	 * answered, favorite name, call id, cost, date, time, duration. DISTINCT applies to the whole
	 * selected row; the parentheses around call_id do not make call ids unique.
	 */
	public Vector getCallsForDate(String date) {

		Vector<Vector> vals = new Vector<Vector>();

		String selectQuery = "SELECT  distinct (call_id), call_date, call_time, call_cost, call_duration, call_destination, call_answered, call_fav_name FROM tbl_callhistory where call_date = ? order by slno";
		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, new String[] { date });
		ContentResolver cr = context.getContentResolver();
		if (cursor.moveToFirst()) {
			do {
				Vector vec = new Vector();

				vec.add(cursor.getString(5));
				vec.add(cursor.getString(6));
				vec.add(cursor.getString(7));
				vec.add(cursor.getString(0));
				vec.add(cursor.getString(3));
				vec.add(cursor.getString(1));
				vec.add(cursor.getString(2));
				vec.add(cursor.getString(4));
				vals.add(vec);

			} while (cursor.moveToNext());

			// When at least one call was found, one more Vector of eight strings is added after
			// the calls. Positions 0 to 4 hold "1" to "5", position 5 holds the date in the same
			// slot as each call's date, and positions 6 and 7 hold "7" and "8". Code reading the
			// result must allow for this last entry; a day with no calls gets none.
			Vector temp1 = new Vector();
			temp1.add("1");
			temp1.add("2");
			temp1.add("3");
			temp1.add("4");
			temp1.add("5");
			temp1.add(date);
			temp1.add("7");
			temp1.add("8");
			vals.add(temp1);
		}
		cursor.close();
		return vals;
	}

	/**
	 * Same layout as getCallsForDate, without the extra trailing entry.
	 */
	public Vector getMissedCallsForDate(String date) {

		Vector<Vector> vals = new Vector<Vector>();

		String selectQuery = "SELECT  distinct (call_id), call_date, call_time, call_cost, call_duration, call_destination, call_answered, call_fav_name FROM tbl_missedcallhistory where call_date = ? order by slno";
		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, new String[] { date });

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Vector vec = new Vector();

				vec.add(cursor.getString(5));
				vec.add(cursor.getString(6));
				vec.add(cursor.getString(7));
				vec.add(cursor.getString(0));
				vec.add(cursor.getString(3));
				vec.add(cursor.getString(1));
				vec.add(cursor.getString(2));
				vec.add(cursor.getString(4));
				vals.add(vec);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return vals;

	}

	/**
	 * One entry per call row, so a date repeats once for each call on it.
	 */
	public ArrayList<String> getDates() {

		ArrayList<String> dates = new ArrayList<String>();
		String selectQuery = "select call_date from tbl_callhistory order by slno";
		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				dates.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return dates;

	}

	public ArrayList<String> getMissedDates() {

		ArrayList<String> dates = new ArrayList<String>();
		String selectQuery = "select call_date from tbl_missedcallhistory order by slno";
		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				dates.add(cursor.getString(0));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return dates;

	}

	/**
	 * Makes the helper open the file now, running onCreate or onUpgrade first if needed.
	 */
	public void openDatabase() {
		this.getWritableDatabase();
	}

	/**
	 * Each element is a Vector of slno, name, number and a constant "0", sorted by name ignoring
	 * case.
	 */
	public Vector getFavoriteContacts() {

		Vector favContacts = new Vector();

		String selectQuery = "select * from tbl_favorites ORDER BY fav_contact_name COLLATE NOCASE";
		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Vector temp = new Vector();
				temp.add(cursor.getString(0));
				temp.add(cursor.getString(1));
				temp.add(cursor.getString(2));
				temp.add("0");

				favContacts.add(temp); // add contact to list
			} while (cursor.moveToNext());
		}
		cursor.close();
		return favContacts;

	}

	/**
	 * Same rows and order as getFavoriteContacts, but as holder objects and without the trailing
	 * "0".
	 */
	public ArrayList<FavoritesValueHolder> getFavoriteContacts1() {

		ArrayList<FavoritesValueHolder> favContacts = new ArrayList<FavoritesValueHolder>();

		String selectQuery = "select * from tbl_favorites ORDER BY fav_contact_name COLLATE NOCASE";
		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				FavoritesValueHolder temp = new FavoritesValueHolder();
				temp.setFavID(cursor.getString(0));
				temp.setContactName(cursor.getString(1));
				temp.setContactNumber(cursor.getString(2));
				favContacts.add(temp); // add contact to list
			} while (cursor.moveToNext());
		}
		cursor.close();
		return favContacts;

	}

	public boolean getFavoriteContact(String number) {

		boolean stat;

		String selectQuery = "select * from tbl_favorites where fav_contact_number = ?";
		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, new String[] { number });
		if (cursor.moveToFirst()) {
			stat = true;// return true if number is in fav table
		} else {
			stat = false;// return false if number is not in fav table

		}
		cursor.close();
		return stat;

	}

	/**
	 * Same query as getFavoriteContact: both report whether this exact number string is stored as
	 * a favorite.
	 */
	public boolean isNumAvailInfav(String phone_number) {
		boolean isAvail;
		String selectQuery = "select * from tbl_favorites where fav_contact_number = ?";
		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, new String[] { phone_number });
		if (cursor.moveToFirst()) {
			isAvail = true;
		} else {
			isAvail = false;
		}
		cursor.close();
		return isAvail;

	}

	/**
	 * Returns the literal "no_name", not an empty string, when the number is not a favorite, so
	 * callers must compare against that value.
	 */
	public String getNamefromfav(String phone_number) {
		String contactName;
		String selectQuery = "select fav_contact_name from tbl_favorites where fav_contact_number = ?";
		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, new String[] { phone_number });

		if (cursor.moveToFirst()) {
			contactName = cursor.getString(0);
		} else {
			contactName = "no_name";
		}
		cursor.close();
		return contactName;

	}

	/**
	 * Adds a profile row even when one already exists for the number; updateImage changes an
	 * existing row instead. Returns "success" or "failed" from the insert rowid.
	 */
	public String addImage(String number, String name, String mailId, String time, String urlpic) throws SQLiteException {
		String status;
		SQLiteDatabase database = this.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("phone_number", number);
		cv.put("profile_name", name);
		cv.put("email", mailId);
		cv.put("profile_timestamp", time);
		cv.put("pic_url", urlpic);
		long status_value = database.insert("tbl_profilepic", null, cv);
		if (status_value > 0) {
			status = "success";
		} else {
			status = "failed";
		}
		return status;
	}

	/**
	 * Same as addImage, for the thumbnail table.
	 */
	public String addThum(String number, String url_thum) throws SQLiteException {
		String status;
		SQLiteDatabase database = this.getWritableDatabase();

		ContentValues cv = new ContentValues();

		cv.put("phone_number", number);
		cv.put("url_thum", url_thum);

		long status_value = database.insert("tbl_profilethum", null, cv);

		if (status_value > 0)

		{
			status = "success";
		} else {
			status = "failed";
		}
		return status;
	}

	/**
	 * Returns "failed" when no row has this phone number, because update then reports 0 rows.
	 * Closes the database either way.
	 */
	public String updateImage(String number, String name, String mailId, String time, String urlpic)
			throws SQLiteException {
		String status;
		SQLiteDatabase database = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("profile_name", name);
		cv.put("email", mailId);
		cv.put("profile_timestamp", time);
		cv.put("pic_url", urlpic);

		long status_value = database.update("tbl_profilepic", cv, "phone_number = ?", new String[] { number });

		if (status_value > 0)

		{
			status = "success";
		} else {
			status = "failed";
		}
		database.close();
		return status;
	}

	/**
	 * Success is reported as "success2", not "success". A number with no thumbnail row gives
	 * "failed". The database is closed either way.
	 */
	public String updateThum(String number, String urlpic) throws SQLiteException {
		String status;
		SQLiteDatabase database = this.getWritableDatabase();

		ContentValues cv = new ContentValues();
		cv.put("url_thum", urlpic);

		long status_value = database.update("tbl_profilethum", cv, "phone_number = ?", new String[] { number });

		if (status_value > 0)

		{
			status = "success2";
		} else {
			status = "failed";
		}
		database.close();
		return status;
	}

	/**
	 * Reads profile_name from the first row with the number, or "" when there is none, and closes
	 * the database before returning.
	 */
	public String getNamefromProfile(String phone_num) {
		String contactName;

		String selectQuery = "select profile_name from tbl_profilepic where phone_number = ?";
		SQLiteDatabase database = this.getWritableDatabase();

		Cursor cursor = database.rawQuery(selectQuery, new String[] { phone_num });
		if (cursor.moveToFirst()) {
			contactName = cursor.getString(cursor.getColumnIndex("profile_name"));
		} else {
			contactName = "";
		}
		cursor.close();
		database.close();
		return contactName;

	}

	/**
	 * Same pattern as getNamefromProfile for the email column: "" when absent, and the database is
	 * closed.
	 */
	public String getEmailfromProfile(String phone_num) {
		String contactName = "";

		String selectQuery = "select email from tbl_profilepic where phone_number = ?";

		SQLiteDatabase database = this.getWritableDatabase();

		Cursor cursor = database.rawQuery(selectQuery, new String[] { phone_num });

		if (cursor.moveToFirst()) {
			contactName = cursor.getString(cursor.getColumnIndex("email"));
		} else {
			contactName = "";
		}
		cursor.close();
		database.close();
		return contactName;

	}

	/**
	 * Returns "no_name" when the number has no thumbnail row.
	 */
	public String getUrlfromThum(String phone_num) {
		String contactName;

		String selectQuery = "select url_thum from tbl_profilethum where phone_number = ?";
		SQLiteDatabase database = this.getWritableDatabase();

		Cursor cursor = database.rawQuery(selectQuery, new String[] { phone_num });

		if (cursor.moveToFirst()) {
			contactName = cursor.getString(cursor.getColumnIndex("url_thum"));
		} else {
			contactName = "no_name";
		}
		cursor.close();
		database.close();
		return contactName;

	}

	public byte[] getProfilePic(String ph_num) {
		byte[] img = null;

		String selectQuery = "select profile_bitmap from tbl_profilepic where phone_number = ?";

		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, new String[] { ph_num });
		if (cursor.moveToFirst()) {
			img = cursor.getBlob(cursor.getColumnIndex("profile_bitmap"));
		}
		cursor.close();
		database.close();
		return img;

	}

	/**
	 * Returns null, not "", when the number has no profile row.
	 */
	public String getProfiletime(String ph_num) {
		String img = null;
		String selectQuery = "select profile_timestamp from tbl_profilepic where phone_number = ?";
		SQLiteDatabase database = this.getWritableDatabase();

		Cursor cursor = database.rawQuery(selectQuery, new String[] { ph_num });
		if (cursor.moveToFirst()) {
			img = cursor.getString(cursor.getColumnIndex("profile_timestamp"));
		}
		cursor.close();
		database.close();
		return img;

	}

	/**
	 * Returns null when the number has no profile row. Closes the database before returning.
	 */
	public String getProfileUrl(String ph_num) {
		String img = null;
		String selectQuery = "select pic_url from tbl_profilepic where phone_number = ?";
		SQLiteDatabase database = this.getWritableDatabase();

		Cursor cursor = database.rawQuery(selectQuery, new String[] { ph_num });
		if (cursor.moveToFirst()) {
			img = cursor.getString(cursor.getColumnIndex("pic_url"));
		}
		cursor.close();
		database.close();
		return img;

	}

	/**
	 * Returns null when the number has no thumbnail row. Closes the database before returning.
	 */
	public String getProfileUrlThumb(String ph_num) {
		String img = null;
		String selectQuery = "select url_thum from tbl_profilethum where phone_number = ?";
		SQLiteDatabase database = this.getWritableDatabase();

		Cursor cursor = database.rawQuery(selectQuery, new String[] { ph_num });
		if (cursor.moveToFirst()) {
			img = cursor.getString(cursor.getColumnIndex("url_thum"));
		}
		cursor.close();
		database.close();
		return img;

	}

	public byte[] getThumPic(String ph_num) {
		byte[] img = null;

		String selectQuery = "select thumbnail from tbl_profilethum where phone_number = ?";

		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, new String[] { ph_num });
		if (cursor.moveToFirst()) {
			img = cursor.getBlob(cursor.getColumnIndex("thumbnail"));
		}
		cursor.close();
		database.close();
		return img;

	}

	/**
	 * Inserts bare numbers with no duplicate check and leaves the database open. Repeated calls
	 * add repeated rows, which getKathiTalkContatcs hides with DISTINCT and getPhotoUrlfromDB
	 * resolves by taking the newest row.
	 */
	public void insertUpdateKathiTalkContacts(List<Contact> contacts) {
		SQLiteDatabase database = this.getWritableDatabase();

		for (int i = 0; i < contacts.size(); i++) {

			ContentValues values = new ContentValues();
			values.put("phone_number", contacts.get(i).getPhoneNumber());

			// inserting a row

			database.insert("tbl_kathiTalk", null, values);
		}

	}

	/**
	 * Returns the new rowid, or -1 if the insert failed.
	 */
	public long insertUpdateKathiTalkContact(String number, String photourl) {
		SQLiteDatabase database = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("phone_number", number);
		values.put("photourl", photourl);

		// inserting a row

		return database.insert("tbl_kathiTalk", null, values);

	}

	/**
	 * Empties four tables, closes the helper and deletes the file. The next getWritableDatabase
	 * call on the same helper creates a new file and runs onCreate.
	 */
	public void deleteDatabase() {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete("tbl_callhistory", null, null);
		db.delete("tbl_profilepic", null, null);
		db.delete("tbl_profilethum", null, null);
		db.delete("tbl_kathiTalk", null, null);

		this.close();
		context.deleteDatabase(DATABASE_NAME);
	}

	/**
	 * Closes the database after inserting. The status follows the insert rowid, as in
	 * insertFavorites.
	 */
	public String insertDirectory(String name, String extension, String loc) {
		String status;
		SQLiteDatabase database = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("extension", extension);
		values.put("location", loc);
		long row_status = database.insert("tbl_directory", null, values);
		if (row_status > 0)

		{
			status = "success";
		} else {
			status = "failed";
		}
		database.close();
		return status;
	}

	/**
	 * Each element is a Vector of slno, name, extension and location, in table order.
	 */
	public Vector getDirectory() {
		Vector eyDirectory = new Vector();
		String selectQuery = "select * from tbl_directory";
		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, null);
		if (cursor.moveToFirst()) {
			do {
				Vector temp = new Vector();
				temp.add(cursor.getString(0));
				temp.add(cursor.getString(1));
				temp.add(cursor.getString(2));
				temp.add(cursor.getString(3));
				eyDirectory.add(temp);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return eyDirectory;
	}

	/**
	 * GROUP BY extension gives one entry per extension, with name and location taken from one row
	 * of that extension's group, sorted by name.
	 */
	public ArrayList<CallDirectory> getEyDirectory() {

		String selectQuery = "select distinct extension, name, location from tbl_directory group by extension order by name asc ";
		SQLiteDatabase database = this.getWritableDatabase();
		ConnectMeUtil util = new ConnectMeUtil();
		Cursor cursor = database.rawQuery(selectQuery, null);

		ArrayList<CallDirectory> callDirectoryList = new ArrayList<CallDirectory>();
		if (cursor.moveToFirst()) {
			do {
				CallDirectory callDirectory = new CallDirectory();

				callDirectory.setName(cursor.getString(cursor.getColumnIndex("name")));
				callDirectory.setExtension(cursor.getString(cursor.getColumnIndex("extension")));
				callDirectory.setLocation(cursor.getString(cursor.getColumnIndex("location")));
				callDirectoryList.add(callDirectory);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return callDirectoryList;

	}

	/**
	 * Removes the group row, its members and chat rows sent to or from this id. The
	 * buddy-list entry is left in place.
	 */
	public void deleteGroup(String jabbID, String subName) {
		try {
			SQLiteDatabase database = this.getWritableDatabase();

			// The three deletes run as separate statements without a transaction, so a failure
			// partway leaves the earlier deletes in place and skips the rest.
			database.execSQL("delete from tbl_groupinfo where name = ?", new Object[] { jabbID });
			database.execSQL("delete from tbl_groupmembers where group_info = ?", new Object[] { jabbID });
			database.execSQL("delete from tbl_chatHistory where chat_to = ? OR chat_from = ?", new Object[] { jabbID, jabbID });
			database.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the member from every group, since group_info is not part of the match, and then
	 * closes the database.
	 */
	public void deletMember(String memberJid) {
		SQLiteDatabase database = this.getWritableDatabase();

		database.execSQL("delete from tbl_groupmembers where member_jid = ?", new Object[] { memberJid });
		database.close();
	}

	/**
	 * Looks up a room address by its subject; if several groups share a subject, the first row is
	 * used. Returns null when nothing matches or on error.
	 */
	public String getGroupJabberID(String subject) {

		String groupId = null;
		try {
			String selectQuery = "select name from tbl_groupinfo where subject = ?";
			SQLiteDatabase database = this.getWritableDatabase();

			Cursor cursor = database.rawQuery(selectQuery, new String[] { subject });
			if (cursor.moveToFirst()) {
				groupId = cursor.getString(cursor.getColumnIndex("name"));
			}
			cursor.close();
			database.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return groupId;
	}

	/**
	 * Removes the buddy-list rows whose number equals subName and closes the database.
	 */
	public void deleteFromReccentHistory(String subName) {
		SQLiteDatabase database = this.getWritableDatabase();
		database.execSQL("delete from tbl_buddylist where number = ?", new Object[] { subName });
		database.close();
	}

	/**
	 * Returns the subject of the last matching row when duplicates exist, or "" when the room is
	 * unknown or the query fails.
	 */
	public String getGroupName(String groupJabID) {
		String grpName = "";
		try {
			String selectQuery = "SELECT subject FROM tbl_groupinfo where name = ?";

			SQLiteDatabase database = this.getWritableDatabase();
			Cursor cursor = database.rawQuery(selectQuery, new String[] { groupJabID });

			if (cursor.moveToFirst()) {
				do {
					grpName = cursor.getString(cursor.getColumnIndex("subject"));
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return grpName;
	}

	/**
	 * Matches the room address in name, whatever the parameter is called. flag is an INTEGER read
	 * as a string, so the default comes back as "0". Returns null when no row matches.
	 */
	public String getGroupFlag(String subject) {
		String groupFlag = null;
		String selectQuery = "select flag from tbl_groupinfo where name = ?";
		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, new String[] { subject });

		if (cursor.moveToFirst()) {
			groupFlag = cursor.getString(cursor.getColumnIndex("flag"));
		}
		cursor.close();
		database.close();
		return groupFlag;
	}

	/**
	 * Matches the room address in name. Through the INTEGER column, a numeric string such as "1"
	 * is stored as the number 1.
	 */
	public void setGroupFlag(String flag, String subName) {
		SQLiteDatabase database = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("flag", flag);
		database.update("tbl_groupinfo", values, "name = ?", new String[] { subName });
	}

	/**
	 * Returns the affiliation from the first row for this member in any group, or null when the
	 * member has no row.
	 */
	public String getAfffiliation(String user) {
		String affiliation = null;
		String selectQuery = "select affiliation from tbl_groupmembers where member_jid = ?";
		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, new String[] { user });

		if (cursor.moveToFirst()) {
			affiliation = cursor.getString(cursor.getColumnIndex("affiliation"));
		}
		cursor.close();
		database.close();
		return affiliation;
	}

	/**
	 * True only for an owner row of this member in this group; an "admin" affiliation is not
	 * enough.
	 */
	public boolean isAfffiliationOwner(String user, String groupId) {
		String selectQuery = "select * from tbl_groupmembers where affiliation = 'owner' and member_jid = ? and group_info = ?";

		SQLiteDatabase database = this.getWritableDatabase();
		Cursor cursor = database.rawQuery(selectQuery, new String[] {
				user, groupId
		});
		boolean result;
		if (cursor.moveToFirst()) {
			result = true;
		} else {
			result = false;
		}
		cursor.close();
		return result;
	}

	/**
	 * Makes member_jid the owner of the group and sets every other member of it to admin. For a
	 * group with owner A and members B and C, calling this with B leaves B as owner and A and C as
	 * admins. The two updates touch disjoint rows, so their order does not change the result.
	 */
	public void setAffiliationAsOwner(String groupInfo, String member_jid) {
		SQLiteDatabase database = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("affiliation", "owner");
		database.update("tbl_groupmembers", values, "group_info = ? and  member_jid = ?", new String[] { groupInfo,
				member_jid });
		values.clear();
		values.put("affiliation", "admin");
		database.update("tbl_groupmembers", values, "group_info = ? and  member_jid != ?", new String[] { groupInfo,
				member_jid });
		Log.i("affiliation" + member_jid, "affiliation" + groupInfo);
	}

	/**
	 * Changes only this member's row in this group; any current owner keeps that role.
	 */
	public void setAffiliationAsAdmin(String groupInfo, String member_jid) {
		SQLiteDatabase database = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("affiliation", "admin");
		database.update("tbl_groupmembers", values, "group_info = ? and  member_jid = ?", new String[] { groupInfo,
				member_jid });
		Log.i("affiliation" + member_jid, "affiliation" + groupInfo);
	}

	/**
	 * Returns every distinct room address in tbl_groupinfo. The user argument is not part of the
	 * query.
	 */
	public List<String> getRoomsJoinedByUser(String user) {

		List<String> joinedRooms = new ArrayList<String>();
		String selectQuery = "select distinct name from tbl_groupinfo ";
		SQLiteDatabase database = this.getWritableDatabase();
		ConnectMeUtil util = new ConnectMeUtil();
		Cursor cursor = database.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				joinedRooms.add(cursor.getString(cursor.getColumnIndex("name")));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return joinedRooms;

	}

	/**
	 * Sets group_icon for the room; group_icon_thumb is left as it is.
	 */
	public void insertGroupImage(String icon_path, String groupJabberId) {
		SQLiteDatabase database = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("group_icon", icon_path);
		database.update("tbl_groupinfo", values, "name = ?", new String[] { groupJabberId });
	}

	/**
	 * Changes the subject of the room whose address is in name. getGroupJabberID looks rooms up by
	 * subject, so afterwards it finds the room only under the new value.
	 */
	public void changeSubject(String subject, String groupJabberId) {
		SQLiteDatabase database = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("subject", subject);
		database.update("tbl_groupinfo", values, "name = ?", new String[] { groupJabberId });
	}
}
