/*
 * Keeps the chat app's local SQLite store: message history, incoming buddy requests, the buddy
 * list, buddy online and GPS status rows, and queued push notifications, each in its own table
 * created by onCreate. Callers can share one helper through getInstance. Each method opens the
 * writable database, runs one insert, update, delete or query with bound arguments, and closes any
 * cursor it opened. Inserts take untyped Vectors whose element positions map to fixed columns.
 * Lookups return the last matching row's value or an empty string, counts as text or int, or
 * booleans for existence checks.
 */
package com.app.wave.chat.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.app.wave.chat.valueholders.ChatValueHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class DataBaseUtils extends SQLiteOpenHelper {

    /**
     * Shared by getChatHistory, which reassigns and closes it on each call, so outside code only
     * ever sees the cursor of the latest call, already closed.
     */
    public static Cursor cursor1;
    private static DataBaseUtils mInstance = null;

    public DataBaseUtils(final Context ctx) {
        // SQLiteOpenHelper compares this version number with the one stored in the database file;
        // a higher value here makes it call onUpgrade on first open.
        super(ctx, "connectMe_chat.db", null, 300600);
    }

    /**
     * Synchronized so two threads cannot both see null and build separate helpers; the first
     * context passed is kept for the life of the process and later contexts are ignored.
     */
    public static synchronized DataBaseUtils getInstance(final Context ctx) {
        if (mInstance == null) {
            mInstance = new DataBaseUtils(ctx);

        }
        return mInstance;
    }

    @Override
    public void onCreate(final SQLiteDatabase database) {

        // slno is INTEGER PRIMARY KEY, so SQLite assigns it when an insert leaves it out, as every
        // insert here does; the other columns have TEXT or DATE affinity and hold whatever strings
        // callers pass.
        String queryCreateChatHistory = "CREATE TABLE IF NOT EXISTS tbl_chatHistory (slno INTEGER PRIMARY KEY, chat_date DATE, chat_time DATE, chat_from TEXT, chat_to TEXT, chat_text TEXT, latitude TEXT, longitude TEXT, msg_status TEXT, is_incoming_outgoing TEXT, is_read TEXT)";
        String queryCreateBuddyRequest = "CREATE TABLE IF NOT EXISTS tbl_buddy_requests (slno INTEGER PRIMARY KEY, name TEXT, email TEXT, presence_type TEXT, sip_num TEXT, username TEXT)";
        String queryCreateBuddyLists = "CREATE TABLE IF NOT EXISTS tbl_buddy_list (slno INTEGER PRIMARY KEY, fname TEXT, lname TEXT, email TEXT, sip_num TEXT, username TEXT, mobile_num TEXT)";
        String queryCreateBuddyStatus = "CREATE TABLE IF NOT EXISTS tbl_buddy_status (slno INTEGER PRIMARY KEY, buddy TEXT, status TEXT)";
        String queryCreateGpsStatus = "CREATE TABLE IF NOT EXISTS tbl_gps_status (slno INTEGER PRIMARY KEY, buddy TEXT, gps_status TEXT)";
        String queryCreatePushNotif = "CREATE TABLE IF NOT EXISTS tbl_push_notif (slno INTEGER PRIMARY KEY, buddy TEXT, push_message TEXT)";

        database.execSQL(queryCreateChatHistory);
        database.execSQL(queryCreateBuddyRequest);
        database.execSQL(queryCreateBuddyLists);
        database.execSQL(queryCreateBuddyStatus);
        database.execSQL(queryCreateGpsStatus);
        database.execSQL(queryCreatePushNotif);

    }

    /**
     * Runs when the stored version is lower than the constructor's; its body changes no table, so
     * existing databases keep the columns onCreate gave them.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase database, final int oldVersion,
                          final int newVersion) {

    }

    /**
     * set status value for the last message
     *
     * @param text
     */
    public void udpateStatusVals(String text) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("msg_status", text);
        // The subquery picks the highest slno, which is the newest row while SQLite assigns slno
        // on insert; on an empty table the subquery yields NULL and no row is updated.
        db.update("tbl_chatHistory", values, "slno = (SELECT max(slno) FROM  tbl_chatHistory)", null);

    }


    /**
     * set status value for all messages
     *
     * @param text
     */
    public void udpateAllStatusVals(String text) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("msg_status", text);
        // No where clause, so every row in the history table gets the same status.
        db.update("tbl_chatHistory", values, null, null);

    }

    public void udpateIsReadStatus(String text, String from) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("is_read", text);
        // Matches the chat_to column against the value passed as from; String.valueOf on a null
        // String yields the text "null", so a null argument matches rows holding that literal
        // instead of failing.
        db.update("tbl_chatHistory", values, "chat_to = ?", new String[]{String.valueOf(from)});
    }

    public String getUnreadMsgCount(final String chat_to) {
        String sip_num = "";
        // COUNT always returns exactly one row, so the loop runs once and the result is the count
        // as text, "0" when nothing matches; is_read is compared with the string '0'.
        String selectQuery = "select count(is_read) from tbl_chatHistory where is_read = '0' and chat_to = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(chat_to)});
        if (cursor.moveToFirst()) {
            do {
                sip_num = cursor.getString(0);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return sip_num;

    }

    public List<ChatValueHolder> getChatHistory(String to, String from) {
        ChatValueHolder calls = null;
        List<ChatValueHolder> callsVector = new ArrayList<ChatValueHolder>();

        // from binds to chat_from and to binds to chat_to, the reverse of the parameter order, so
        // only messages in one direction come back, in whatever order SQLite yields them.
        String selectQuery = "select * from tbl_chatHistory where chat_from = ? AND chat_to = ?";

        SQLiteDatabase db = this.getWritableDatabase();

        cursor1 = db.rawQuery(selectQuery, new String[]{String.valueOf(from), String.valueOf(to)});

        if (cursor1.moveToFirst()) {
            do {
                calls = new ChatValueHolder();

                // Column indexes follow the CREATE TABLE order, from 0 for slno to 10 for is_read;
                // adding or reordering columns in onCreate would shift these.
                calls.setID(cursor1.getString(0));
                calls.setChatDate(cursor1.getString(1));
                calls.setChatTime(cursor1.getString(2));
                calls.setChatFrom(cursor1.getString(3));
                calls.setChatTo(cursor1.getString(4));
                calls.setChatText(cursor1.getString(5));
                calls.setLatitude(cursor1.getString(6));
                calls.setLongitude(cursor1.getString(7));
                calls.setMsgStatus(cursor1.getString(8));
                calls.setIsInOut(cursor1.getString(9));
                calls.setIsRead(cursor1.getString(10));


                // Adding message to list

                callsVector.add(calls);

            } while (cursor1.moveToNext());

        }

        cursor1.close();
        return (callsVector);

    }

    public void insertChatData(Vector callValues) {


        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Positions 0 to 9 map to date, time, to, from, text, latitude, longitude, status,
        // direction and read flag; a shorter vector throws ArrayIndexOutOfBoundsException and a
        // null element throws NullPointerException from toString.
        values.put("chat_date", callValues.get(0).toString());
        values.put("chat_time", callValues.get(1).toString());
        values.put("chat_to", callValues.get(2).toString());
        values.put("chat_from", callValues.get(3).toString());

        values.put("chat_text", callValues.get(4).toString());
        values.put("latitude", callValues.get(5).toString());
        values.put("longitude", callValues.get(6).toString());
        values.put("msg_status", callValues.get(7).toString());

        values.put("is_incoming_outgoing", callValues.get(8).toString());
        values.put("is_read", callValues.get(9).toString());


        db.insert("tbl_chatHistory", null, values);

    }

    /**
     * insert buddy online/offline status
     *
     * @param buddyStatus
     */
    public void insertBuddyStatus(Vector buddyStatus) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Element 0 is the buddy key and element 1 the status; rows are appended, not replaced, so
        // repeated calls leave several rows per buddy and getBuddyStatus keeps the last one it
        // reads.
        values.put("buddy", buddyStatus.get(0).toString());
        values.put("status", buddyStatus.get(1).toString());

        db.insert("tbl_buddy_status", null, values);

    }

    public void insertGpsStatus(Vector GpsStatus) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Same layout as insertBuddyStatus: element 0 is the buddy and element 1 the GPS status,
        // and getGpsStatus returns the last row read for that buddy.
        values.put("buddy", GpsStatus.get(0).toString());
        values.put("gps_status", GpsStatus.get(1).toString());

        db.insert("tbl_gps_status", null, values);

    }


    /**
     * insert push
     *
     * @param pushVector
     */
    public void insertPushNotif(Vector pushVector) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("buddy", pushVector.get(0).toString());
        // Each call adds one row, so the table holds one row per stored push until
        // deletAllPushNotif clears it.
        values.put("push_message", pushVector.get(1).toString());

        db.insert("tbl_push_notif", null, values);

    }

    public boolean deletAllPushNotif() {
        boolean status = false;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String delQuery = "delete from tbl_push_notif";
            // Removes every queued push row; any exception is caught and reported as false.
            db.execSQL(delQuery);
            status = true;
        } catch (Exception e) {
            status = false;
            e.printStackTrace();
        }

        return status;

    }

    public Vector getDistinctPushCounts() {

        Vector pushDetails = new Vector();
        // Both subqueries aggregate, so the cross join yields exactly one row: column 0 counts
        // push rows with a non-null message, and column 1 counts distinct buddies.
        String selectQuery = "select A.cnt1 as conversation_count, B.cnt2 as message_count from (select count(push_message) as cnt1 from tbl_push_notif)A, (select count( distinct(buddy) ) as cnt2 from tbl_push_notif)B ";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                String message_count = cursor.getString(0);
                String conversation_count = cursor.getString(1);
                // The vector gets column 0 first and column 1 second, whatever the local variable
                // names say; e.g. three pushes from two buddies give ["3", "2"].
                pushDetails.add(message_count);
                pushDetails.add(conversation_count);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return pushDetails;
    }

    public int getDistinctSenderCounts() {

        int buddyCount = 0;
        // count(buddy) counts every row with a non-null buddy, so three pushes from one buddy give
        // 3, not 1.
        String selectQuery = "select count(buddy) from tbl_push_notif";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst()) {
            do {
                buddyCount = cursor.getInt(0);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return buddyCount;
    }


    public boolean deleteBuddyStatus(String email) {
        boolean status = false;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String delQuery = "delete from tbl_buddy_status where buddy = ?";
            // Deletes every status row for that buddy, duplicates included; a true result only
            // means no exception was thrown, even if no row matched.
            db.execSQL(delQuery, new Object[]{String.valueOf(email)});
            status = true;
        } catch (Exception e) {
            status = false;
            e.printStackTrace();
        }

        return status;

    }

    /**
     * Returns the status of the last matching row, or an empty string when none match.
     */
    public String getBuddyStatus(String buddyEmail) {
        String buddyNumber = "";
        String selectQuery = "select * from tbl_buddy_status where buddy = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(buddyEmail)});
        if (cursor.moveToFirst()) {
            do {
                // getColumnIndex looks the column up by name, so this read does not depend on
                // column order, unlike the positional reads elsewhere in the class.
                buddyNumber = cursor.getString(cursor.getColumnIndex("status"));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return buddyNumber;
    }

    public boolean chkBuddyStatusExists(String email) {
        boolean result;
        Vector userDetails = new Vector();
        String selectQuery = "select * from tbl_buddy_status where buddy = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(email)});
        // moveToFirst is true only when at least one row matched, so this answers existence
        // without reading any column.
        if (cursor.moveToFirst()) {
            result = true;
        } else {
            result = false;
        }
        cursor.close();
        return result;
    }

    public boolean deleteAllChatHistory(String from, String to) {
        boolean status = false;
        try {
            Log.d("connect", "&&&&&&&&& REACEHD deleteAllCallHistory &&&&&&&&");
            SQLiteDatabase db = this.getWritableDatabase();
            // Only rows whose chat_from and chat_to equal the given pair are removed; messages in
            // the other direction stay.
            String delQuery = "delete from tbl_chatHistory where " +
                    "chat_from = ?" +
                    " AND chat_to = ?";

            db.execSQL(delQuery, new Object[]{String.valueOf(from), String.valueOf(to)});
            status = true;
        } catch (Exception e) {
            status = false;
            e.printStackTrace();
        }

        return status;

    }

    public void insertBuddyRequest(Vector buddyRequest) {


        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // sip_num is not set here, so it stays NULL in every request row; element 3 fills the
        // username column that getAllBUddyRequests filters on.
        values.put("name", buddyRequest.get(0).toString());
        values.put("email", buddyRequest.get(1).toString());
        values.put("presence_type", buddyRequest.get(2).toString());
        values.put("username", buddyRequest.get(3).toString());

        db.insert("tbl_buddy_requests", null, values);

    }

    public Vector getAllBUddyRequests(String toID) {


        Vector vecBuddyRequest = new Vector();
        String selectQuery = "select * from tbl_buddy_requests where username = ?";

        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(toID)});
        if (cursor.moveToFirst()) {
            do {
                Vector temp = new Vector();
                // With select * the first four positions are slno, name, email and presence_type,
                // so each inner vector holds those four strings and not the username.
                temp.add(cursor.getString(0));
                temp.add(cursor.getString(1));
                temp.add(cursor.getString(2));
                temp.add(cursor.getString(3));

                vecBuddyRequest.add(temp);


            } while (cursor.moveToNext());

        }
        cursor.close();
        return vecBuddyRequest;

    }

    public boolean checkEntryExists(String email) {
        boolean result;
        Vector userDetails = new Vector();
        String selectQuery = "select * from tbl_buddy_requests where email = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(email)});
        if (cursor.moveToFirst()) {
            result = true;
        } else {
            result = false;
        }
        cursor.close();
        return result;
    }

    public boolean deleteAllBuddyRequest(String email) {
        boolean status = false;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String delQuery = "delete from tbl_buddy_requests where email = ?";
            db.execSQL(delQuery, new Object[]{String.valueOf(email)});
            status = true;
        } catch (Exception e) {
            status = false;
            e.printStackTrace();
        }

        return status;

    }

    public void insertBuddies(Vector buddyValues) {

        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // Element 0 of the vector is never read; elements 1 to 6 fill the six columns, so the
        // vector needs at least seven entries.
        values.put("fname", buddyValues.get(1).toString());
        values.put("lname", buddyValues.get(2).toString());
        values.put("email", buddyValues.get(3).toString());
        values.put("sip_num", buddyValues.get(4).toString());
        values.put("username", buddyValues.get(5).toString());
        values.put("mobile_num", buddyValues.get(6).toString());

        db.insert("tbl_buddy_list", null, values);

    }


    public boolean checkBuddy(String email, String mob) {
        boolean result;

        // Because of OR, a match on either the address or the mobile number is enough; a row with
        // a different address but the same number still gives true.
        String selectQuery = "select * from tbl_buddy_list where email = ? OR mobile_num = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(email), String.valueOf(mob)});
        if (cursor.moveToFirst()) {
            result = true;
        } else {
            result = false;
        }
        cursor.close();
        return result;
    }


    public boolean checkChatExists(String date, String time, String chat) {
        boolean result;

        String selectQuery = "select * from tbl_chatHistory where chat_date = ? and chat_time = ? and chat_text = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        // A message counts as present only when date, time and text all match the stored strings
        // exactly.
        Cursor cursor = db.rawQuery(selectQuery, new String[]{date, time, chat});
        if (cursor.moveToFirst()) {
            result = true;
        } else {
            result = false;
        }
        cursor.close();
        return result;
    }


    public boolean checkBuddyExists(String email) {
        boolean result;
        String selectQuery = "select * from tbl_buddy_list where email = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(email)});
        if (cursor.moveToFirst()) {
            result = true;
        } else {
            result = false;
        }
        cursor.close();
        return result;
    }

    public boolean deleteBuddies(String email) {
        boolean status = false;
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            String delQuery = "delete from tbl_buddy_list where email = ?";
            // Deletes every list row with that address; true only means no exception was raised.
            db.execSQL(delQuery, new Object[]{String.valueOf(email)});
            status = true;
        } catch (Exception e) {
            status = false;
            e.printStackTrace();
        }

        return status;

    }

    public String getBuddyNumber(final String user_name) {
        String sip_num = "";
        // If several list rows share the username, the last one returned wins; with none, the
        // empty string is returned.
        String selectQuery = "select sip_num from tbl_buddy_list where username = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(user_name)});
        if (cursor.moveToFirst()) {
            do {
                sip_num = cursor.getString(0);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return sip_num;

    }

    /**
     * get gps online status
     *
     * @param user_name
     * @return
     */
    public String getGpsStatus(final String user_name) {
        String gps_stat = "";
        // The loop keeps the gps_status of the final matching row; an empty string means the buddy
        // has no row.
        String selectQuery = "select gps_status from tbl_gps_status where buddy = ?";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(user_name)});
        if (cursor.moveToFirst()) {
            do {
                gps_stat = cursor.getString(0);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return gps_stat;

    }


}
