/*
 * Keeps one XMPP session alive for the app as an Android started service, and turns incoming
 * one-to-one and room messages into database rows for chat history, the buddy list and group
 * records. onStartCommand reads the server and user number from preferences, then connectToXMPP
 * builds the Smack TCP connection on a worker thread, attaches listeners, logs in, rejoins stored
 * rooms, listens for invitations and publishes a vCard. Each message body is JSON; the listeners
 * pick a parser by the keys it holds, each parser returns a positional Vector that the
 * DatabaseManager stores, and content messages are acknowledged with a Received message reply. The
 * connection, host and database manager are static, and the listener threads share the msg_from,
 * msg_to and tempInfoHolder fields. When the service is destroyed or its task removed, an alarm
 * restarts it a second later.
 */
package com.app.wave.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.view.View;

import com.app.wave.ConnectMEPlus;
import com.app.wave.ConnectMeUtil;
import com.app.wave.R;
import com.app.wave.WebserviceHelper;
import com.app.wave.chat.ChatActivity;
import com.app.wave.chat.ChatContactsList;
import com.app.wave.chat.ServiceProvider;
import com.app.wave.database.DatabaseManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.util.ByteArrayBuffer;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.bookmarks.BookmarkManager;
import org.jivesoftware.smackx.bookmarks.BookmarkedConference;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.jivesoftware.smackx.muc.provider.MUCUserProvider;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.jivesoftware.smackx.xdata.Form;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.mediastream.Log;

/**
 * Runs only as a started service: onBind returns null, so no client can bind, and all working
 * state lives in fields filled by onStartCommand and by the connection thread.
 */
public class XMPPConnectService extends Service {
	/**
	 * Shared static session that connectToXMPP replaces, first disconnecting the previous one if
	 * it is still connected; parsers and senders call getUser() on it, so they assume it is
	 * non-null and logged in.
	 */
	public static XMPPTCPConnection connection;
	public static String XMPP_HOST = "";
	/**
	 * connectToXMPP does not read this field; it passes the literal 5222 itself.
	 */
	int XMPP_PORT = 5222;
	/**
	 * Login name built in onStartCommand as number@host and lowercased; also used as the vCard
	 * owner and as the user passed to getJoinedRooms.
	 */
	String XMPP_USERNAME = "";
	String XMPP_PASSWORD = "<xmpp-password>";
	/**
	 * Set by LoginToXMPP from the JID the server assigns: logged_in_user_email holds the full JID
	 * and logged_in_user the part before "@", which is compared with senders to recognise the
	 * user's own messages.
	 */
	String logged_in_user,logged_in_user_email;
	/**
	 * Sender and recipient of the message being processed; each packet listener and processChat
	 * overwrite them, so they hold only the latest message and are shared across listener threads.
	 */
	String msg_from;
	String msg_to;
	ConnectMeUtil connectMEUtil;
	public static DatabaseManager dbManager;
	/**
	 * Phone number of the logged-in user, also the nickname used when joining rooms and the value
	 * compared with the sender and configured_jid fields of notices.
	 */
	String loggedinNumber = "";
	/**
	 * Holds a Participant Addition row that processChat built from an invitation, until the room's
	 * Group Creation notice arrives; the group listener then inserts it and resets this to an
	 * empty Vector.
	 */
	Vector tempInfoHolder;
	SharedPreferences mPref;
	
	/**
	 * Runs on every start request, and each call rebuilds the username, utilities and database
	 * manager and launches a fresh connection attempt, so a repeated start also reconnects.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String domain = mPref.getString(getString(R.string.pref_xmpp_server), "");
		loggedinNumber = mPref.getString(getString(R.string.connectmeuser), "");
		tempInfoHolder = new Vector();
	    XMPP_HOST = domain;
	    XMPP_USERNAME = loggedinNumber+"@"+XMPP_HOST;
	    XMPP_USERNAME = XMPP_USERNAME.toLowerCase();
	    connectMEUtil = new ConnectMeUtil();
	    dbManager = new DatabaseManager(getApplicationContext());
	    
	    connectToXMPP();
	    // START_STICKY asks the system to recreate the service after it is killed and to call
	    // onStartCommand again, possibly with a null intent, which this method never reads.
	    return START_STICKY;
	}
	
	/**
	 * Schedules its own restart before cleanup: a one-shot PendingIntent with request code 1 fires
	 * after one second of elapsed realtime, which counts time since boot and does not wake the
	 * device.
	 */
	@Override
	public synchronized void onDestroy() {
		super.onDestroy();
		Log.i("wave", "onDestroy called in xmppservice");
		try{
			Intent restartServiceIntent = new Intent(getApplicationContext(),
					this.getClass());
			restartServiceIntent.setPackage(getPackageName());
			PendingIntent restartServicePendingIntent = PendingIntent.getService(
					getApplicationContext(), 1, restartServiceIntent,
					PendingIntent.FLAG_ONE_SHOT);
			
			AlarmManager alarmService = (AlarmManager) getApplicationContext()
					.getSystemService(Context.ALARM_SERVICE);
			
			alarmService.set(AlarmManager.ELAPSED_REALTIME,
					SystemClock.elapsedRealtime() + 1000,
					restartServicePendingIntent);
			// Copies the static into a final local so the thread disconnects the instance that was
			// live at destruction, even if the field is replaced meanwhile; the disconnect runs
			// off the main thread because Android rejects network I/O there.
			final XMPPTCPConnection oldConnection = connection;
			if (oldConnection != null && oldConnection.isConnected()) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							oldConnection.disconnect();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}
		}
		catch (Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Called when the user removes the app's task; it builds the same intent with request code 1
	 * and the same one-second alarm as onDestroy, and AlarmManager cancels an earlier alarm for an
	 * equal PendingIntent, so running both leaves one pending restart.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
		Log.i("wave", "onTaskRemoved called in xmppservice");
		Intent restartServiceIntent = new Intent(getApplicationContext(),
				this.getClass());
		restartServiceIntent.setPackage(getPackageName());
		PendingIntent restartServicePendingIntent = PendingIntent.getService(
				getApplicationContext(), 1, restartServiceIntent,
				PendingIntent.FLAG_ONE_SHOT);
		
		AlarmManager alarmService = (AlarmManager) getApplicationContext()
				.getSystemService(Context.ALARM_SERVICE);
		
		alarmService.set(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + 1000,
				restartServicePendingIntent);
		
	}
	
	@Override
	public IBinder onBind(Intent intent) {
	    return null;
	}
	
	/**
	 * Finds the display name the phone's contacts give for a number, returning phoneNumber itself
	 * when no contact matches; for example 5551234 with no saved contact returns "5551234".
	 */
	public String getContactName(String phoneNumber) {
	    Uri mBaseUri = Contacts.Phones.CONTENT_FILTER_URL;
	    String projection[] = new String[] {android.provider.Contacts.People.NAME};

	    try {
	        // Reflection picks ContactsContract.PhoneLookup where the platform has it; if the
	        // class or field is missing, the exception is swallowed and the legacy Contacts.Phones
	        // URI and People.NAME projection set above stay in use.
	        Class<?> c = Class.forName("android.provider.ContactsContract$PhoneLookup");
	        mBaseUri = (Uri) c.getField("CONTENT_FILTER_URI").get(mBaseUri);
	        projection = new String[] { "display_name" };
	    }
	    catch (Exception e) {
	    }

	    // The number is URI-encoded and appended as the filter path segment, so characters such as
	    // + reach the provider intact.
	    Uri uri = Uri.withAppendedPath(mBaseUri, Uri.encode(phoneNumber));
	    Cursor cursor = getContentResolver().query(uri, projection, null, null, null);

	    String contactName = phoneNumber;
	    // Only the first matching row is read, and the cursor is closed whether or not a row
	    // matched.
	    if (cursor.moveToFirst()) {
	        contactName = cursor.getString(0);
	    }
	    cursor.close();
	    return contactName;
	}
	
	/**
	 * Builds the positional row insertChatData stores for a one-to-one text: 0 and 1 both hold the
	 * time, 2 the sender's bare JID, 3 the user's bare JID, 4 the text, 5 and 6 latitude and
	 * longitude, 7 and 8 "incoming", 9 "0", and 10 the message id, or "older_version" when none is
	 * sent. The listeners read indexes 0, 1, 2, 4 and 10, so the order must not change.
	 */
	public Vector getMessageFromJSON(String json,String incoming_from){
		Vector vals = new Vector();
		try
		{
			JSONObject jsonObject = new JSONObject(json);
			vals.add(jsonObject.getDouble("time"));
			vals.add(jsonObject.getDouble("time"));
			vals.add(incoming_from.substring(0, incoming_from.indexOf("/")));
			vals.add(connection.getUser().toString().substring(0, connection.getUser().toString().indexOf("/")));
			vals.add(jsonObject.getString("message"));
			vals.add(jsonObject.getDouble("latitude"));
			vals.add(jsonObject.getDouble("longitude"));
			vals.add("incoming");
			vals.add("incoming");
			vals.add("0");
			if(jsonObject.optString("idOfMessage").equals(""))
				vals.add("older_version");
			else
				vals.add(jsonObject.optString("idOfMessage"));
		}
		catch(JSONException e){
			// A missing or mistyped key stops filling at that point and the partial Vector is
			// returned, so callers reading index 10 then fail inside their own try block.
			e.printStackTrace();
		}
		return vals;
	}
	
	/**
	 * Same eleven fields as getMessageFromJSON for a room message, where index 2 is the room's
	 * bare JID because msg_from has the form room@service/nickname, plus index 11 holding the
	 * display name of the JSON sender from the phone's contacts.
	 */
	public Vector getGrpMessageFromJSON(String json,String incoming_from){
		Vector vals = new Vector();
		try
		{
			JSONObject jsonObject = new JSONObject(json);
			getContactName(jsonObject.getString("sender"));
			vals.add(jsonObject.getDouble("time"));
			vals.add(jsonObject.getDouble("time"));
			vals.add(incoming_from.substring(0, incoming_from.indexOf("/")));
			vals.add(connection.getUser().toString().substring(0, connection.getUser().toString().indexOf("/")));
			vals.add(jsonObject.getString("message"));
			vals.add(jsonObject.getDouble("latitude"));
			vals.add(jsonObject.getDouble("longitude"));
			vals.add("incoming");
			vals.add("incoming");
			vals.add("0");
			if(jsonObject.optString("idOfMessage").equals(""))
				vals.add("older_version");
			else
				vals.add(jsonObject.optString("idOfMessage"));
			vals.add(getContactName(jsonObject.getString("sender")));
		}
		catch(JSONException e){
			e.printStackTrace();
		}
		return vals;
	}
	
	/**
	 * Builds the row for a Group Creation notice; index 2 keeps incoming_from with its resource,
	 * and the text at index 4 is added only when info_message contains "Group Creation", which the
	 * listener checks before calling, since otherwise every later field would shift down one
	 * place.
	 */
	public Vector getCreatedInfoMessageFromJSON(String json,String incoming_from){
		Vector vals = new Vector();
		try
		{
			JSONObject jsonObject = new JSONObject(json);
			vals.add(jsonObject.getDouble("time"));
			vals.add(jsonObject.getDouble("time"));
			vals.add(incoming_from);
			vals.add(connection.getUser().toString().substring(0, connection.getUser().toString().indexOf("/")));
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    	  String login_number = prefs.getString(getString(R.string.connectmeuser), "");
			if(jsonObject.getString("info_message").contains("Group Creation")){
				String createdUser = connectMEUtil.getContactName(jsonObject.getString("sender"),getContentResolver());
				String remainingText = "Created Group";
				// The creator is shown as "You" when the sender number equals the logged-in
				// number; otherwise the contact name found by ConnectMeUtil is used as the prefix.
				if(loggedinNumber.equals(jsonObject.getString("sender"))) {
					vals.add("You "+remainingText);
				} else {
					vals.add(createdUser+remainingText);
				}
			}
			
			// Notice rows carry no location, and fields 7 and 8 hold "info_message" where content
			// rows hold "incoming".
			vals.add("0.00");
			vals.add("0.00");
			vals.add("info_message");
			vals.add("info_message");
			vals.add("0");
			vals.add(jsonObject.optString("idOfMessage"));
		}
		catch(JSONException e){
			e.printStackTrace();
		}
		return vals;
	}
	
	/**
	 * Builds a Participant Addition row whose text reads "<sender name> added <receiver>", with
	 * the receiver shown as "you" when configured_jid equals the number stored in preferences.
	 * Example: sender 5550001 saved as Ann and a receiver equal to the user's number give "Ann
	 * added you". Times come from json, while processChat passes in the sender and receiver.
	 */
	public Vector getInfoMessageFromJSON(String json,String incoming_from, String chatSender, String chatReceiver){
		String sender = chatSender;
		String receiver = chatReceiver;
		Vector vals = new Vector();
		try
		{
			JSONObject jsonObject = new JSONObject(json);
			vals.add(jsonObject.getDouble("time"));
			vals.add(jsonObject.getDouble("time"));
			vals.add(incoming_from);
			vals.add(connection.getUser().toString().substring(0, connection.getUser().toString().indexOf("/")));
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    	  String login_number = prefs.getString(getString(R.string.connectmeuser), "");
	    	  sender = connectMEUtil.getContactName(sender,getApplicationContext().getContentResolver());
	    	  if(receiver.equals(login_number))
				receiver = "you";
			String chat = sender +" added "+ receiver;
	    	  
			vals.add(chat);
			vals.add("0.00");
			vals.add("0.00");
			vals.add("info_message");
			vals.add("info_message");
			vals.add("0");
			vals.add(jsonObject.optString("idOfMessage"));
			
		}
		catch(JSONException e){
			e.printStackTrace();
		}
		return vals;
	}
	
	/**
	 * Builds one "joined" row per number listed in a HIDDENMESSAGE_PARTICIPANTADDITION array; the
	 * user's own number, compared with logged_in_user, gives "you joined", any other the contact
	 * name plus " joined". All users in one message share its time, so the listener's duplicate
	 * check tells these rows apart only by their text.
	 */
	public Vector getHiddenMessageFromJSON(String json,String incoming_from, String joinedUser){
		Vector vals = new Vector();
		try
		{
			JSONObject jsonObject = new JSONObject(json);
			vals.add(jsonObject.getDouble("time"));
			vals.add(jsonObject.getDouble("time"));
			vals.add(incoming_from);
			vals.add(connection.getUser().toString().substring(0, connection.getUser().toString().indexOf("/")));
			if(joinedUser.equals(logged_in_user))
				vals.add("you joined");
			else
				vals.add(getContactName(joinedUser)+" joined");
			vals.add(0.00d);
			vals.add(0.00d);
			vals.add("info_message");
			vals.add("info_message");
			vals.add("0");
			vals.add(jsonObject.optString("idOfMessage"));
		}
		catch(JSONException e){
			e.printStackTrace();
		}
		return vals;
	}
	
	/**
	 * Builds the media row used when a body has audiourl: index 4 names the kind, location if
	 * locationSharedImageData is present, else image, else audio, and the fields up to index 10
	 * follow the text layout. Indexes 11 to 14 are empty, 15 to 17 hold the shared location image,
	 * latitude and longitude or empties, and 18 holds the audio URL when present, giving 19
	 * entries.
	 */
	public Vector getAudioFromJSON(String json,String incoming_from){
		Vector vals = new Vector();
		try
		{
			JSONObject jsonObject = new JSONObject(json);
			vals.add(jsonObject.getDouble("time"));
			vals.add(jsonObject.getDouble("time"));
			vals.add(incoming_from.substring(0, incoming_from.indexOf("/")));
			vals.add(connection.getUser().toString().substring(0, connection.getUser().toString().indexOf("/")));
			if(jsonObject.has("locationSharedImageData")) {
				vals.add("location");
			}
			else if(jsonObject.has("image")) {
				vals.add("image");
			}
			else {
				vals.add("audio");
			}
			
			vals.add(jsonObject.getDouble("latitude"));
			vals.add(jsonObject.getDouble("longitude"));
			vals.add("incoming");
			vals.add("incoming");
			vals.add("0");
			if(jsonObject.optString("idOfMessage").equals(""))
				vals.add("older_version");
			else
				vals.add(jsonObject.optString("idOfMessage"));
			/*add dummy values*/
			vals.add("");
			vals.add("");
			vals.add("");
			vals.add("");
			/*added vals*/
			if(jsonObject.has("locationSharedImageData")) {
				vals.add(jsonObject.get("locationSharedImageData"));
				vals.add(jsonObject.get("locationSharedLatitude"));
				vals.add(jsonObject.get("locationSharedLongitude"));
			}
			else {
				vals.add("");
				vals.add("");
				vals.add("");
			}
			if(jsonObject.has("audiourl")) {
				vals.add(jsonObject.get("audiourl"));
			}
		}
		catch(JSONException e){
			e.printStackTrace();
		}
		return vals;
	}
	
	
	
	/**
	 * Builds a shared-contact row in which index 4 is the fixed text "Contact" and 11 and 12 hold
	 * the shared name and number, 13 entries in all; latitude and longitude must be numeric or the
	 * row stops short.
	 */
	public Vector getContactFromJSON(String json,String incoming_from){
		Vector vals = new Vector();
		try
		{
			JSONObject jsonObject = new JSONObject(json);
			vals.add(jsonObject.getDouble("time"));
			vals.add(jsonObject.getDouble("time"));
			vals.add(incoming_from.substring(0, incoming_from.indexOf("/")));
			vals.add(connection.getUser().toString().substring(0, connection.getUser().toString().indexOf("/")));
			vals.add("Contact");
			vals.add(jsonObject.getDouble("latitude"));
			vals.add(jsonObject.getDouble("longitude"));
			vals.add("incoming");
			vals.add("incoming");
			vals.add("0");
			if(jsonObject.optString("idOfMessage").equals(""))
				vals.add("older_version");
			else
				vals.add(jsonObject.optString("idOfMessage"));
			
			vals.add(jsonObject.getString("sharedContactName"));
			vals.add(jsonObject.getString("sharedContactNumber"));
		}
		catch(JSONException e){
			e.printStackTrace();
		}
		return vals;
	}
	
	
	/**
	 * Builds an 18-entry image row: index 4 is location or image, 11 and 12 are empty, 13 holds
	 * the image field, 14 placeHolderImage, and 15 to 17 the location fields or empties. get
	 * throws when image or placeHolderImage is absent, leaving a row that ends at index 12.
	 */
	public Vector getImageFromJSON(String json,String incoming_from){
		Vector vals = new Vector();
		try
		{
			JSONObject jsonObject = new JSONObject(json);
			vals.add(jsonObject.getDouble("time"));
			vals.add(jsonObject.getDouble("time"));
			vals.add(incoming_from.substring(0, incoming_from.indexOf("/")));
			vals.add(connection.getUser().toString().substring(0, connection.getUser().toString().indexOf("/")));
			if(jsonObject.has("locationSharedImageData")) {
				vals.add("location");
			}
			else {
				vals.add("image");
			}
			vals.add(jsonObject.getDouble("latitude"));
			vals.add(jsonObject.getDouble("longitude"));
			vals.add("incoming");
			vals.add("incoming");
			vals.add("0");
			if(jsonObject.optString("idOfMessage").equals(""))
				vals.add("older_version");
			else
				vals.add(jsonObject.optString("idOfMessage"));
			vals.add("");
			vals.add("");
			vals.add(jsonObject.get("image"));
			vals.add(jsonObject.get("placeHolderImage"));
			if(jsonObject.has("locationSharedImageData")) {
				vals.add(jsonObject.get("locationSharedImageData"));
				vals.add(jsonObject.get("locationSharedLatitude"));
				vals.add(jsonObject.get("locationSharedLongitude"));
			}
			else {
				vals.add("");
				vals.add("");
				vals.add("");
			}
			
		}
		catch(JSONException e){
			e.printStackTrace();
		}
		return vals;
	}
	
	/**
	 * The connection listener is attached whether or not the socket is up, the packet listeners
	 * only when it is connected; connectToXMPP calls this after a successful connect.
	 */
	public void setListeners(){
		setConnectionListener();
		if(connection != null && connection.isConnected()){
			setChatListeners();
		}
		
	}
	
	/**
	 * Reacts to connection events; the send button is changed only through View.post, which runs
	 * the change on the view's UI thread.
	 */
	public void setConnectionListener() {
		connection.addConnectionListener(new ConnectionListener() {

			@Override
			public void reconnectionSuccessful() {
				// ChatActivity.btnSend is static and may be null when no chat screen exists, in
				// which case nothing is enabled.
				final View sendButton = ChatActivity.btnSend;
				if (sendButton != null) {
					sendButton.post(new Runnable() {
						@Override
						public void run() {
							sendButton.setEnabled(true);
						}
					});
				}
			}

			@Override
			public void reconnectionFailed(Exception arg0) {

			}

			@Override
			public void reconnectingIn(int arg0) {

			}

			// Tries to reconnect at once after an error close, on the thread that delivered the
			// callback; any failure is printed and not retried here.
			@Override
			public void connectionClosedOnError(Exception arg0) {
				try {
					connection.connect();
				} catch (SmackException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XMPPException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void connectionClosed() {

			}

			@Override
			public void authenticated(XMPPConnection arg0) {

			}

			// Rejoins the stored rooms on each later connect; because this listener is attached
			// only after the first connect, the first session relies on connectToXMPP's own
			// rejoinAllGroups call.
			@Override
			public void connected(XMPPConnection arg0) {
				rejoinAllGroups();
			}
		});
	}
	
	/**
	 * Registers two packet listeners, one for groupchat and one for chat messages. Both skip plain
	 * "Seen" and "Not Seen" bodies, hand a plain "Received message" to udpateAllStatusVals, and
	 * parse other bodies as JSON, routing them by the first key that matches: responseStatus, then
	 * audiourl, image and sharedContactNumber, in rooms also HIDDENMESSAGE_PARTICIPANTADDITION and
	 * info_message, with plain text last.
	 */
	public void setChatListeners(){
		PacketFilter grpfilter = new MessageTypeFilter(
				Message.Type.groupchat);
		connection.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packetGRP) {
				String response_string = "";
				Message message = (Message) packetGRP;
				String body = message.getBody();
				msg_from = message.getFrom();
				msg_to = message.getTo();
				// Messages without a body are skipped entirely.
				if(body!= null && !body.equals("Not Seen") && !body.equals("Seen"))
				{
					if(body.equals("Received message"))
					{
						dbManager.udpateAllStatusVals(body);
					}
					else {
						try
						{
							JSONObject json = new JSONObject(body);
								// Media links are fetched before routing, on this listener thread;
								// the full image URL is a path appended to a fixed HTTPS host,
								// with any + sent as %2B. Both downloads pass msg_from as the file
								// name, so they write the same file.
								if(json.has("actualImageURL")) {
									String actualImageURL = json.getString("actualImageURL");
									if(actualImageURL != null && !actualImageURL.equals("")) {
										Log.i("wave","msg_from msg_from >> "+msg_from);
										String userSend = "https://media.example/"+actualImageURL;
										Log.i("wave","userSend actualImageURL >> "+userSend);
										if(userSend.contains("+")) {
											userSend = userSend.replace("+", "%2B");
										}
										downloadFile(userSend, msg_from);
									}
								}
								if(json.has("thumbnailImageURL")) {
									String userSend = json.getString("thumbnailImageURL");
									if(userSend != null && !userSend.equals("")) {
										Log.i("wave","userSend thumbnailImageURL >> "+userSend);
										downloadFile(userSend, msg_from);
									}
								}
							
							// msg_id is used only for delivery receipts; an acknowledgement that
							// has no idOfMessage updates all statuses instead of one row.
							String msg_id;
							if(json.optString("idOfMessage").equals(""))
								msg_id = "old_version";
							else
								msg_id = json.optString("idOfMessage");
							// An acknowledgement carries responseStatus and is never stored as a
							// chat; only "Received message" changes a stored status, while "Not
							// Seen" and "Seen" are accepted and ignored.
							if(json!= null && json.has("responseStatus"))
								response_string = json.getString("responseStatus");
							if(json!= null && json.has("responseStatus"))
							{
								if(response_string.equals("Received message"))
								{
									if(json.optString("idOfMessage").equals(""))
										dbManager.udpateAllStatusVals(body);
									else
										dbManager.udpateStatusValsForID(msg_id,"Received message");
								}
								else if(response_string.equals("Not Seen")) {}
								else if(response_string.equals("Seen")) {}
							}
							else{
							// Key order decides the parser: a body with both audiourl and image is
							// stored as audio, and one with image is never checked for
							// sharedContactNumber.
							if(json!= null && json.has("audiourl"))
							{
								Vector inChat = getAudioFromJSON(body,msg_from);
								String date = inChat.get(0).toString();
								String chat_to = inChat.get(2).toString();
								String time = inChat.get(1).toString();
								String idOfMessage = inChat.get(10).toString();
								// The receipt goes to index 2, the room's bare JID, before the
								// duplicate check, so a replayed message is acknowledged again but
								// not stored twice.
								sentReceivedStatus(chat_to,idOfMessage);
							
								// Duplicates are matched on time plus the index 4 text, which for
								// media is only the kind; a row the user deleted is not restored,
								// because both checks must be false before inserting.
								if(!dbManager.checkChatExists(date,time,inChat.get(4).toString()) && !dbManager.checkDeletedChatExists(date,time,inChat.get(4).toString()))
								{
									dbManager.insertChatData(inChat);
									addbuddyToDB(chat_to, "audio", Double.valueOf(date), Double.valueOf(time));
								}
							}
							else if(json!= null && json.has("image"))
							{
								Vector inChat = getImageFromJSON(body,msg_from);
								String date = inChat.get(0).toString();
								String chat_to = inChat.get(2).toString();
								String time = inChat.get(1).toString();
								inChat.get(10).toString();
								inChat.get(11).toString();
								String idOfMessage = inChat.get(10).toString();
								sentReceivedStatus(chat_to,idOfMessage);
							
								if(!dbManager.checkChatExists(date,time,inChat.get(4).toString()) && !dbManager.checkDeletedChatExists(date,time,inChat.get(4).toString()))
								{
									dbManager.insertChatData(inChat);
									addbuddyToDB(chat_to, inChat.get(4).toString(), Double.valueOf(date), Double.valueOf(time));
								}
								
							}
							else if(json!= null && json.has("sharedContactNumber"))
							{
								Vector inChat = getContactFromJSON(body,msg_from);
								String date = inChat.get(0).toString();
								String chat_to = inChat.get(2).toString();
								String time = inChat.get(1).toString();
								String idOfMessage = inChat.get(10).toString();
								sentReceivedStatus(chat_to,idOfMessage);
							
								if(!dbManager.checkChatExists(date,time,inChat.get(4).toString()) && !dbManager.checkDeletedChatExists(date,time,inChat.get(4).toString()))
								{
									dbManager.insertChatData(inChat);
									addbuddyToDB(chat_to, "contact", Double.valueOf(date), Double.valueOf(time));
								}
							}
							else if(json!= null && json.has("HIDDENMESSAGE_PARTICIPANTADDITION"))
							{
								// Strips the resource from the room JID, then stores one joined
								// row and one participant record per listed number, keyed as
								// <number>@<host>; a number whose row already exists or was
								// deleted is skipped.
								JSONObject jsonObject = new JSONObject(body);
								String jsonMainArr = jsonObject.getString("HIDDENMESSAGE_PARTICIPANTADDITION");
								String incoming_from = msg_from;
								if(incoming_from.contains("/")) {
									incoming_from = incoming_from.split("/")[0];
								}
								JSONArray jsonArray = new JSONArray(jsonMainArr);
								for(int i=0; i<jsonArray.length(); i++) {
									String joinedUser = jsonArray.getString(i);
									Vector inChat = getHiddenMessageFromJSON(body, incoming_from, joinedUser);
									String date = inChat.get(0).toString();
									String chat_to = inChat.get(2).toString();
									String time = inChat.get(1).toString();
									String chat = inChat.get(4).toString();
								
									if(!dbManager.checkChatExists(date,time,chat) && !dbManager.checkDeletedChatExists(date,time,chat))
									{
										dbManager.insertChatData(inChat);
										dbManager.insertParticipantinfo(joinedUser+"@"+XMPP_HOST, "", joinedUser, incoming_from, joinedUser);
									}
								}
							}
							else if(json!= null && json.has("info_message"))
							{
									// Handles room notices; each subtype is tested by its own if,
									// Group Creation by contains and the others by exact match.
									JSONObject jsonObject = new JSONObject(body);
									String info_message = jsonObject.getString("info_message");
									if(json.getString("info_message").contains("Group Creation")){
			
										Vector inChat = getCreatedInfoMessageFromJSON(body,msg_from);
										String date = inChat.get(0).toString();
										String chat_to = inChat.get(2).toString();
										String time = inChat.get(1).toString();
										String chat = inChat.get(4).toString();
										String idOfMessage = inChat.get(10).toString();
										sentReceivedStatus(chat_to,idOfMessage);
										// The creation row is inserted when not seen before and
										// not deleted; if processChat parked an invitation row in
										// tempInfoHolder, that row is stored right after it, the
										// group record is taken from this body's grpjabberid and
										// grpsubject, and the holder is cleared.
										if(!dbManager.checkChatExists(date,time,chat))
										{
											if(!dbManager.checkDeletedChatExists(date,time,chat))
											dbManager.insertChatData(inChat);
											if(!tempInfoHolder.isEmpty() && !dbManager.checkDeletedChatExists(date,time,chat))
											{
												dbManager.insertChatData(tempInfoHolder);
												insertGrpInfofromChat(body);
												tempInfoHolder = new Vector();
											}
										}
										// When initialSubject is sent, it seeds the group record
										// for the room's bare JID unless one exists already.
										if(json.has("initialSubject"))
											if(!dbManager.checkGroupInfoExists(msg_from.split("/")[0]))
											dbManager.insertGroupinfo(msg_from.split("/")[0], json.optString("initialSubject"));
										if(json.has("initialSubject"))
											if(!dbManager.checkGroupInfoExists(msg_from.split("/")[0]))
											dbManager.insertGroupinfo(msg_from.split("/")[0], json.optString("initialSubject"));
									}
									// Builds the row in place with the text "<configured_jid>
									// removed " from the raw value, not a contact name; when the
									// removed number is the user's own, setGroupFlag("1") is
									// called for the room before the deleted-row check, and the
									// row, the member deletion and the buddy update happen only if
									// the user has not deleted that row.
									if(info_message.equals("Participant Removal"))
									{
										Vector vals = new Vector();
										try
										{
											vals.add(jsonObject.getDouble("time"));
											vals.add(jsonObject.getDouble("time"));
											vals.add(msg_from.split("/")[0]);
											vals.add(connection.getUser().toString().substring(0, connection.getUser().toString().indexOf("/")));
											vals.add(jsonObject.getString("configured_jid")+" removed ");
											vals.add(0.00d);
											vals.add(0.00d);
											vals.add("info_message");
											vals.add("info_message");
											vals.add("0");
											vals.add(jsonObject.optString("idOfMessage"));
											if(!dbManager.checkChatExists(String.valueOf(jsonObject.getDouble("time")),String.valueOf(jsonObject.getDouble("time")),jsonObject.getString("configured_jid")+" removed ")){
												if(jsonObject.getString("configured_jid").equals(logged_in_user)) {
													dbManager.setGroupFlag("1", msg_from.split("/")[0]);
												}
											if(!dbManager.checkDeletedChatExists(String.valueOf(jsonObject.getDouble("time")),String.valueOf(jsonObject.getDouble("time")),jsonObject.getString("configured_jid")+" removed ")){
											dbManager.insertChatData(vals);
											dbManager.deletMember(jsonObject.getString("configured_jid")+"@"+XMPP_HOST);
											addbuddyToDB(msg_from.split("/")[0], jsonObject.getString("configured_jid")+" removed ",jsonObject.getDouble("time"), jsonObject.getDouble("time"));}}
										}
										catch(JSONException e){
											e.printStackTrace();
										}
									}
									// Uses "you left " for the user's own number and the contact
									// name otherwise; other members are deleted from the member
									// table at once, and the deletMember after the insert runs in
									// every case, the user's own number included.
									if(info_message.equals("Participant Left"))
									{
										Vector vals = new Vector();
										try
										{
											vals.add(jsonObject.getDouble("time"));
											vals.add(jsonObject.getDouble("time"));
											vals.add(msg_from.split("/")[0]);
											vals.add(connection.getUser().toString().substring(0, connection.getUser().toString().indexOf("/")));
											if(jsonObject.getString("configured_jid").equals(loggedinNumber))
												vals.add("you left ");
											else{
												vals.add(getContactName(jsonObject.getString("configured_jid"))+" left ");
												dbManager.deletMember(jsonObject.getString("configured_jid")+"@"+XMPP_HOST);
											}
											vals.add(0.00d);
											vals.add(0.00d);
											vals.add("info_message");
											vals.add("info_message");
											vals.add("0");
											vals.add(jsonObject.optString("idOfMessage"));
											String chatText = vals.get(4).toString();
											if(!dbManager.checkChatExists(String.valueOf(jsonObject.getDouble("time")),String.valueOf(jsonObject.getDouble("time")),chatText) && !dbManager.checkDeletedChatExists(String.valueOf(jsonObject.getDouble("time")),String.valueOf(jsonObject.getDouble("time")),chatText)){
											dbManager.insertChatData(vals);
											addbuddyToDB(msg_from.split("/")[0], chatText,jsonObject.getDouble("time"), jsonObject.getDouble("time"));
											}
											dbManager.deletMember(jsonObject.getString("configured_jid")+"@"+XMPP_HOST);
										}
										catch(JSONException e){
											e.printStackTrace();
										}
									}
									// The buddy preview is refreshed and changed_subject saved as
									// the room's subject before the duplicate check, so both
									// happen even for a repeated notice, while the row itself is
									// inserted only once.
									if(info_message.equals("Changed Subject"))
									{
										Vector vals = new Vector();
										try
										{
											vals.add(jsonObject.getDouble("time"));
											vals.add(jsonObject.getDouble("time"));
											vals.add(msg_from.split("/")[0]);
											vals.add(connection.getUser().toString().substring(0, connection.getUser().toString().indexOf("/")));
											if(jsonObject.getString("sender").equals(loggedinNumber))
											{
												vals.add("you changed group subject ");
												addbuddyToDB(msg_from.split("/")[0], "you changed group subject "+" ",jsonObject.getDouble("time"), jsonObject.getDouble("time"));
											}
											else{
												vals.add(getContactName(jsonObject.getString("sender"))+" changed group subject ");
												addbuddyToDB(msg_from.split("/")[0], jsonObject.getString("sender")+"  changed group subject  ",jsonObject.getDouble("time"), jsonObject.getDouble("time"));}
											vals.add(0.00d);
											vals.add(0.00d);
											vals.add("info_message");
											vals.add("info_message");
											vals.add("0");
											vals.add(jsonObject.optString("idOfMessage"));
											String chatText = vals.get(4).toString();
											dbManager.changeSubject(jsonObject.getString("changed_subject"),msg_from.split("/")[0]);
											
											if(!dbManager.checkChatExists(String.valueOf(jsonObject.getDouble("time")),String.valueOf(jsonObject.getDouble("time")),chatText) && !dbManager.checkDeletedChatExists(String.valueOf(jsonObject.getDouble("time")),String.valueOf(jsonObject.getDouble("time")),chatText)){
											dbManager.insertChatData(vals);
											
												}
												
										}
										catch(JSONException e){
											e.printStackTrace();
										}
									}
								
							}
							else{
								// Plain room text: the receipt is sent first, then messages whose
								// sender equals logged_in_user are not stored, since a room
								// reflects each message back to its sender. Stored rows go through
								// insertGrpChatData and the group variant of the buddy update.
								Vector inChat = getGrpMessageFromJSON(body,msg_from);
								String date = inChat.get(0).toString();
								String chat_to = inChat.get(2).toString();
								String time = inChat.get(1).toString();
								String chat = inChat.get(4).toString();
								String idOfMessage = inChat.get(10).toString();
								sentReceivedStatus(chat_to,idOfMessage);
								JSONObject jsonObj = new JSONObject(body);
								if(!jsonObj.getString("sender").equals(logged_in_user))
								{
								if(!dbManager.checkChatExists(date,time,chat) && !dbManager.checkDeletedChatExists(date,time,chat))
								{
									dbManager.insertGrpChatData(inChat);
									addbuddyToDBforGroup(chat_to, chat, Double.valueOf(date), Double.valueOf(time));
								}
								}
							}
							}
						}
						catch(Exception e){
						e.printStackTrace();
						}
						
					}
				}
			}
			}, grpfilter);
		PacketFilter filter = new MessageTypeFilter(
				Message.Type.chat);
		// One-to-one messages get the same receipt handling and key order, but no hidden or notice
		// branches; here the duplicate check passes an empty text and skips the deleted-row check,
		// and the buddy entry is refreshed even when the row already existed.
		connection.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				String response_string = "";
				Message message = (Message) packet;
				String body = message.getBody();
				msg_from = message.getFrom();
				msg_to = message.getTo();
				if(body != null && !body.equals("Not Seen") && !body.equals("Seen"))
				{
					if(body.equals("Received message"))
					{
						dbManager.udpateAllStatusVals(body);
					}
					else {
						try
						{
							JSONObject json = new JSONObject(body);
							String msg_id;
							if(json.optString("idOfMessage").equals(""))
								msg_id = "old_version";
							else
								msg_id = json.optString("idOfMessage");

							if(json!= null && json.has("responseStatus"))
								response_string = json.getString("responseStatus");
							if(json!= null && json.has("responseStatus"))
							{
								if(response_string.equals("Received message"))
								{
									if(json.optString("idOfMessage").equals(""))
										dbManager.udpateAllStatusVals(body);
									else
										dbManager.udpateStatusValsForID(msg_id,"Received message");
								}
								else if(response_string.equals("Not Seen")) {}
								else if(response_string.equals("Seen")) {}
							}
							else{
								if(json!= null && json.has("audiourl"))
								{
									Vector inChat = getAudioFromJSON(body,msg_from);
									String date = inChat.get(0).toString();
									String chat_to = inChat.get(2).toString();
									String time = inChat.get(1).toString();
									String idOfMessage = inChat.get(10).toString();
									sentReceivedStatus(chat_to,idOfMessage);
								
									if(!dbManager.checkChatExists(date,time,""))
									{
										dbManager.insertChatData(inChat);
									}
									addbuddyToDB(chat_to, "audio", Double.valueOf(date), Double.valueOf(time));
								}
								else if(json!= null && json.has("image"))
								{
									Vector inChat = getImageFromJSON(body,msg_from);
									String date = inChat.get(0).toString();
									String chat_to = inChat.get(2).toString();
									String time = inChat.get(1).toString();
									inChat.get(10).toString();
									inChat.get(11).toString();
									String idOfMessage = inChat.get(10).toString();
									sentReceivedStatus(chat_to,idOfMessage);
								
									if(!dbManager.checkChatExists(date,time,""))
									{
										dbManager.insertChatData(inChat);
									}
									addbuddyToDB(chat_to, inChat.get(4).toString(), Double.valueOf(date), Double.valueOf(time));
									
								}
								else if(json!= null && json.has("sharedContactNumber"))
								{
									Vector inChat = getContactFromJSON(body,msg_from);
									String date = inChat.get(0).toString();
									String chat_to = inChat.get(2).toString();
									String time = inChat.get(1).toString();
									String idOfMessage = inChat.get(10).toString();
									sentReceivedStatus(chat_to,idOfMessage);
								
									if(!dbManager.checkChatExists(date,time,""))
									{
										dbManager.insertChatData(inChat);
									}
									addbuddyToDB(chat_to, "contact", Double.valueOf(date), Double.valueOf(time));
								}
								
								else{
									// Any body without the earlier keys is treated as text; one
									// lacking time, message, latitude or longitude yields a short
									// row, the index reads below throw into the catch, and nothing
									// is stored or acknowledged.
									Log.i("body", "message Body >> "+body);
										Vector inChat = getMessageFromJSON(body,msg_from);
										String date = inChat.get(0).toString();
										String chat_to = inChat.get(2).toString();
										String time = inChat.get(1).toString();
										String chat = inChat.get(4).toString();
										String idOfMessage = inChat.get(10).toString();
										sentReceivedStatus(chat_to,idOfMessage);
										if(!dbManager.checkChatExists(date,time,chat))
										{
											dbManager.insertChatData(inChat);
											
										}
										addbuddyToDB(chat_to, chat, Double.valueOf(date), Double.valueOf(time));
								}
								}
						} catch(Exception e){
							
						e.printStackTrace();
						}
					}
				}
			}
		}, filter);
		}
	
	/**
	 * Creates the group record from grpjabberid and grpsubject unless one exists for that JID; a
	 * body missing either key is only printed.
	 */
	public void insertGrpInfofromChat(String json){
		try
		{
				JSONObject jsonObject = new JSONObject(json);
				if(!dbManager.checkGroupInfoExists(jsonObject.getString("grpjabberid")))
				{
					dbManager.insertGroupinfo(jsonObject.getString("grpjabberid"),jsonObject.getString("grpsubject"));
				}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Sends the acknowledgement {"responseStatus":"Received message","idOfMessage":...} as a chat
	 * message to chat_to, which both listeners handle in their responseStatus branch; when chat_to
	 * is a room JID, the acknowledgement is addressed to the room itself.
	 */
	public void sentReceivedStatus(String chat_to, String idOfMessage) {
		try {
			JSONObject jsonResponse = new JSONObject();
			jsonResponse.put("responseStatus","Received message");
			jsonResponse.put("idOfMessage",idOfMessage);
			if (jsonResponse.toString() != null
					&& jsonResponse.toString().length() > 0) {
				Message msg = new Message(chat_to, Message.Type.chat);
				msg.setFrom(connection.getUser());
				msg.setBody(jsonResponse.toString());
				connection.sendPacket(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses subject for both name fields, so the row is subject, subject, chat_to, text, date,
	 * time; a new buddy is inserted keyed by chat_to, an existing one updated by the part before
	 * "@", so chat_to must contain "@".
	 */
	public void addbuddyToDB(String chat_to,String chat_text,double chat_date,double chat_time,String subject)
	{
		Vector buddyValues = new Vector();
		buddyValues.add(subject);
		buddyValues.add(subject);
		buddyValues.add(chat_to);
		buddyValues.add(chat_text);
		buddyValues.add(chat_date);
		buddyValues.add(chat_time);
		String timestamp = String.valueOf(chat_date)+String.valueOf(chat_time);
		
		if(!dbManager.checkBuddyExists(chat_to))
		{
			dbManager.insertBuddyDetails(buddyValues);
		}
		else
		{
			dbManager.updateBuddyDetails(buddyValues,chat_to.substring(0,chat_to.indexOf("@")));
		}
		
	}
	
	public void addbuddyToDB(String chat_to,String chat_text,double chat_date,double chat_time)
	{
		try{
			Vector buddyValues = new Vector();
			if(getContactName(chat_to.substring(0, chat_to.indexOf("@"))).equals("")) {
				Log.i("wave","11 insserted check username ****0****>>"+chat_to.substring(0, chat_to.indexOf("@")));
				buddyValues.add(chat_to.substring(0, chat_to.indexOf("@")));
			}
			else {
				Log.i("wave","11 insserted check username ****0****>>"+getContactName(chat_to.substring(0, chat_to.indexOf("@"))));
				buddyValues.add(getContactName(chat_to.substring(0, chat_to.indexOf("@"))));
			}
			Log.i("wave","11 insserted check chat_to substring ****1****>>"+chat_to.substring(0, chat_to.indexOf("@")));
			Log.i("wave","11 insserted check chat_to ****2****>>"+chat_to);
			Log.i("wave","11 insserted check chat_text ****3****>>"+chat_text);
			Log.i("wave","11 insserted check chat_date ****4****>>"+chat_date);
			Log.i("wave","11 insserted check chat_time ****5**** >>"+chat_time);
			buddyValues.add(chat_to.substring(0, chat_to.indexOf("@")));
			buddyValues.add(chat_to);
			buddyValues.add(chat_text);
			buddyValues.add(chat_date);
			buddyValues.add(chat_time);
			String timestamp = String.valueOf(chat_date)+String.valueOf(chat_time);
			
			if(!dbManager.checkBuddyExists(chat_to))
			{
				Log.i("wave","check 11 22");
				dbManager.insertBuddyDetails(buddyValues);
			}
			else
			{
				Log.i("wave","check 11 33");
				dbManager.updateBuddyDetails(buddyValues,chat_to.substring(0,chat_to.indexOf("@")));
			}
			Log.i("wave","check 11 33 44");
			ChatContactsList contactList = new ChatContactsList();
			contactList.addValuesToBuddyList();
	}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same row as addbuddyToDB, but an existing entry is changed through
	 * updateBuddyDetailsforGroup; chat_to is the room's bare JID here, so the number field holds
	 * the room name before "@".
	 */
	public void addbuddyToDBforGroup(String chat_to,String chat_text,double chat_date,double chat_time)
	{
		try{
			Vector buddyValues = new Vector();
			if(getContactName(chat_to.substring(0, chat_to.indexOf("@"))).equals("")) {
				Log.i("wave","11 insserted check username 111 ****0****>>"+chat_to.substring(0, chat_to.indexOf("@")));
				buddyValues.add(chat_to.substring(0, chat_to.indexOf("@")));
			}
			else {
				Log.i("wave","11 insserted check username 111 ****0****>>"+getContactName(chat_to.substring(0, chat_to.indexOf("@"))));
				buddyValues.add(getContactName(chat_to.substring(0, chat_to.indexOf("@"))));
			}
			
			buddyValues.add(chat_to.substring(0, chat_to.indexOf("@")));
			buddyValues.add(chat_to);
			buddyValues.add(chat_text);
			buddyValues.add(chat_date);
			buddyValues.add(chat_time);
			String timestamp = String.valueOf(chat_date)+String.valueOf(chat_time);
			
			if(!dbManager.checkBuddyExists(chat_to))
			{
				Log.i("wave","check 11 22");
				dbManager.insertBuddyDetails(buddyValues);
			}
			else
			{
				Log.i("wave","check 11 33");
				dbManager.updateBuddyDetailsforGroup(buddyValues,chat_to.substring(0,chat_to.indexOf("@")));
			}
			Log.i("wave","check 11 33 44");
			ChatContactsList contactList = new ChatContactsList();
			contactList.addValuesToBuddyList();
	}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Adds or updates the buddy entry for a group chat message
	 * 
	 * @param Chat To,Chat Message,Chat Date,Chat Time,Sender,Receiver
	 * 
	 * @return n/a
	 * */
	
	public void addGRPChatToDB(String chat_to,String chat_text,double chat_date,double chat_time,String sender,String receiver)
	{
		// Unlike addbuddyToDB, the second field holds the full chat_to rather than the part before
		// "@", sender and receiver are not stored, and no try block wraps the work, so errors
		// reach processChat's catch.
		Vector buddyValues = new Vector();
		if(getContactName(chat_to.substring(0, chat_to.indexOf("@"))).equals("")) {
			Log.i("wave","11 insserted check chat_to substring ****0****>>"+chat_to.indexOf("@"));
			buddyValues.add(chat_to.substring(0, chat_to.indexOf("@")));
		}
		else {
			Log.i("wave","11 insserted check chat_to substring ****0****>>"+chat_to.substring(0, chat_to.indexOf("@")));
			buddyValues.add(getContactName(chat_to.substring(0, chat_to.indexOf("@"))));
		}
		Log.i("wave","11 insserted check chat_to substring ****1****>>"+chat_to.substring(0, chat_to.indexOf("@")));
		Log.i("wave","11 insserted check chat_to ****2****>>"+chat_to);
		Log.i("wave","11 insserted check chat_text ****3****>>"+chat_text);
		Log.i("wave","11 insserted check chat_date ****4****>>"+chat_date);
		Log.i("wave","11 insserted check chat_time ****5**** >>"+chat_time);
		buddyValues.add(chat_to);
		buddyValues.add(chat_to);
		buddyValues.add(chat_text);
		buddyValues.add(chat_date);
		buddyValues.add(chat_time);
		String timestamp = String.valueOf(chat_date)+String.valueOf(chat_time);
		Log.i("wave","getBuddyValies true/false >> "+dbManager.checkBuddyExists(chat_to));
		if(!dbManager.checkBuddyExists(chat_to))
		{
			Log.i("wave","getBuddyValies ERE 1");
			dbManager.insertBuddyDetails(buddyValues);
			
		}
		else
		{
			Log.i("wave","getBuddyValies ERE 2");
			dbManager.updateBuddyDetails(buddyValues,chat_to.substring(0,chat_to.indexOf("@")));
		}
		ChatContactsList contactList = new ChatContactsList();
		contactList.addValuesToBuddyList();
	}
	
	/**
	 * Logs in only when connected, then derives the user's number from the server-assigned JID and
	 * keeps it in logged_in_user and ConnectMEPlus.logged_in_user_email, saving both forms to
	 * preferences. A failed login is printed and the method returns normally, so connectToXMPP
	 * continues on an unauthenticated connection.
	 */
	public void LoginToXMPP() {

		try {
			if (connection.isConnected()) {
				connection.login(XMPP_USERNAME, XMPP_PASSWORD);
				logged_in_user_email = connection.getUser();
				logged_in_user = logged_in_user_email.substring(0, logged_in_user_email.indexOf("@"));
				ConnectMEPlus.logged_in_user_email = logged_in_user;
				connection.getUser();
				setUserRegistrationDetailsToPreference(
						logged_in_user_email,logged_in_user);
			
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Obtains the bookmark manager only while connected; both Smack exception types are printed
	 * and swallowed.
	 */
	public Collection<BookmarkedConference> getJoinedGroups() {
		Collection<BookmarkedConference> roomsJoinedByUser = null;
		
		try {
			if(connection.isConnected()) {
				BookmarkManager.getBookmarkManager(connection);
			}
		} catch (XMPPException e) {
			e.printStackTrace();
		} catch (SmackException e) {
			e.printStackTrace();
		}
		
		return roomsJoinedByUser;
	}
	
	/**
	 * Requests the room's configuration form and answers it with the room public and persistent,
	 * which makes the server keep the room after its last occupant leaves; servers allow this only
	 * for owners, so for other members the error is printed and ignored.
	 */
	private void setMultiUserChatConfig(MultiUserChat multiUserChat) {
		try {
			Form form = multiUserChat.getConfigurationForm();
			Form submitForm = form.createAnswerForm();
			submitForm.setAnswer(
					"muc#roomconfig_publicroom", true);
			submitForm.setAnswer(
					"muc#roomconfig_persistentroom", true);
					
			multiUserChat.sendConfigurationForm(submitForm);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Joins the room whose JID is passed as subjectName. The empty submit form accepts the room's
	 * default configuration, as the multi-user chat protocol does for instant rooms, before
	 * setMultiUserChatConfig makes it public and persistent; the user then joins with the phone
	 * number as nickname.
	 */
	public void rejoinGroup(String subjectName, XMPPConnection connection, String jabberID) {
		try {
			MultiUserChat muc = new MultiUserChat(connection, subjectName);
			muc.sendConfigurationForm(new Form("submit"));
			
			MultiUserChat.getJoinedRooms(connection, XMPP_USERNAME);
			
			setMultiUserChatConfig(muc);
            muc.join(loggedinNumber);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Re-enters every room stored for the user's bare JID, creating any room the server no longer
	 * has, with the phone number as nickname, and adds a listener that writes new subjects to the
	 * database under the room's bare JID. Does nothing before login, while getUser is null; one
	 * try wraps the loop, so the first room that fails stops the rest.
	 */
	public void rejoinAllGroups() {
		
			try {
				if(connection != null) {
					if(connection.getUser() != null) {
						List joinedroomList = dbManager.getRoomsJoinedByUser(connection.getUser().split("/")[0]);
						if(joinedroomList.size() > 0) {
							for(int i=0; i<joinedroomList.size(); i++) {
								MultiUserChat multiUserChat = new MultiUserChat(connection, joinedroomList.get(i).toString());
								multiUserChat.createOrJoin(loggedinNumber);
								multiUserChat.addSubjectUpdatedListener(new SubjectUpdatedListener() {
									
									@Override
									public void subjectUpdated(String subject, String jabberId) {
										dbManager.changeSubject(subject, jabberId.split("/")[0]);
									}
								});
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		
	}
	
	
	
	
	/**
	 * Saves the full JID under xmpp_loggedin_user_email and the bare number under
	 * xmpp_loggedin_user in the default preferences.
	 */
	public void setUserRegistrationDetailsToPreference(String xmpp_loggedin_user_email,String xmpp_user) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("xmpp_loggedin_user_email", xmpp_loggedin_user_email);
		editor.putString("xmpp_loggedin_user", xmpp_user);
		// commit writes synchronously and returns only once the values are stored.
		editor.commit();

	}
	
	/**
	 * Announces the user as available
	 */
	public void setUserPresence() {
		// The presence carries the full JID and the status text "online"; only
		// NotConnectedException is caught.
		try {
			Presence presence = new Presence(Presence.Type.available);
			presence.setMode(Presence.Mode.available);
			presence.setStatus("online");
			presence.setFrom(connection.getUser());
			connection.sendPacket(presence);
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * Publishes the client's supported features in the user's vCard.
	 * 
	 * @param n/a
	 * 
	 * @return n/a
	 */
	
	public void sendVCard() {
		// Loads the user's current vCard first so saving keeps its other fields, since a save
		// replaces the whole vCard on the server; the feature flags are then set as plain string
		// fields.
		VCard vCard = new VCard();
		try {

			vCard.load(connection, XMPP_USERNAME);
			vCard.setField("version", "1.6");
			vCard.setField("contactsharing", "true");
			vCard.setField("locationsharing", "true");
			vCard.setField("imagesharing", "true");
			vCard.setField("audiosharing", "false");
			vCard.setField("audiosharingcompatibility", "true");
			vCard.setField("videosharing", "false");
			vCard.setField("grouptextsharing", "true");

			vCard.save(connection);
		} catch (SmackException.NoResponseException e) {
			e.printStackTrace();
		} catch (XMPPException.XMPPErrorException e) {
			e.printStackTrace();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles an invitation's message, whose JSON payload sits between the first "(" and the first
	 * ")" of the body, e.g. "Join us ({...})" yields "{...}". It builds the Participant Addition
	 * row, acknowledges it to the invitation's from address, refreshes the buddy entry, parks the
	 * row in tempInfoHolder when not yet stored, and saves the group record. A body missing either
	 * bracket throws and is printed.
	 */
	public void processChat(Message msg) {
		try {
			String body = msg.getBody();
			msg_from = msg.getFrom();
			msg_to = msg.getTo();
			String info_body = body.substring(body.indexOf("(") + 1,body.indexOf(")"));
			JSONObject json = new JSONObject(info_body);
			Vector inChat = getInfoMessageFromJSON(info_body,msg_from,json.optString("sender"),json.optString("configured_jid"));
			String date = inChat.get(0).toString();
			String chat_to = inChat.get(2).toString();
			String time = inChat.get(1).toString();
			String chat = inChat.get(4).toString();
			String idOfMessage = inChat.get(10).toString();
			String sender = json.optString("sender");
			String receiver = json.optString("configured_jid");
			sentReceivedStatus(chat_to, idOfMessage);
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    	  String login_number = prefs.getString(getString(R.string.connectmeuser), "");
	    	  // Recomputes the same "X added Y" text that getInfoMessageFromJSON put at index 4,
	    	  // so the buddy preview and the duplicate check below use the stored wording.
	    	  sender = connectMEUtil.getContactName(sender,getApplicationContext().getContentResolver());
	    	  if(receiver.equals(login_number))
	    		  receiver = "you";
	    	  chat = sender +" added "+ receiver;
			addGRPChatToDB(chat_to, chat,Double.valueOf(date), Double.valueOf(time),sender,receiver);
			// The row is parked rather than inserted so the group listener can store it right
			// after the room's Group Creation row.
			if (!dbManager.checkChatExists(date, time, chat)) {
				tempInfoHolder  = inChat;
			}
			insertGrpInfofromChat(info_body);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores a Participant Addition row straight from JSON: 0 and 1 hold the time as a string, 2
	 * the raw sender, 3 configured_jid, 4 "X added Y", then empty coordinates, two "info_message"
	 * flags, "0", the id or "older_version", and a trailing empty field. Any other info_message
	 * leaves the text empty.
	 */
	public void insertAddedData(String json){
		try
		{
			String chat = "";
			String receiver = "";
			Vector vals = new Vector();
			JSONObject jsonObject = new JSONObject(json);
			String jsonMsg = jsonObject.getString("info_message");
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    	  String login_number = prefs.getString(getString(R.string.connectmeuser), "");
			String sender = connectMEUtil.getContactName(jsonObject.getString("sender"),getApplicationContext().getContentResolver());
			receiver = jsonObject.getString("configured_jid");
			if(receiver.equals(login_number))
	    		  receiver = "you";
			if(jsonMsg.equals("Participant Addition")){
				chat = sender+" added "+receiver;
			}
			vals.add(jsonObject.getString("time"));
			vals.add(jsonObject.getString("time"));
			vals.add(jsonObject.getString("sender"));
			vals.add(jsonObject.getString("configured_jid"));
			vals.add(chat);
			vals.add("");
			vals.add("");
			vals.add("info_message");
			vals.add("info_message"); 
			vals.add("0");
			if(!jsonObject.optString("idOfMessage").equals(""))
				vals.add(jsonObject.optString("idOfMessage"));
			else
				vals.add("older_version");
			vals.add("");
			
			if(!dbManager.checkChatExists(jsonObject.getString("time"),jsonObject.getString("time"),chat))
				dbManager.insertChatData(vals);
			
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs all session setup on a new worker thread, since Android rejects network calls on the
	 * main thread. The order matters: the old connection is dropped before the static is replaced,
	 * providers are registered before connect, packet listeners are attached before login so
	 * nothing sent right after authentication is missed, and rooms are rejoined after login
	 * because rejoinAllGroups needs getUser.
	 */
	public void connectToXMPP() {

		Thread t = new Thread(
				new Runnable() {
					@Override
					public void run() {

						try {
							// The host doubles as the service name; TLS is required, so connect
							// fails against a server that will not negotiate it, and reconnection
							// and presence on login are switched on.
							ConnectionConfiguration connConfig = new ConnectionConfiguration(
									XMPP_HOST, 5222,
									XMPP_HOST);
							connConfig.setReconnectionAllowed(true);
							connConfig.setCompressionEnabled(false);
							connConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
							connConfig.setSendPresence(true);
							
							// Puts PLAIN at index 0 of Smack's preferred mechanisms, so it is
							// tried first.
							SASLAuthentication.supportSASLMechanism("PLAIN", 0);
							
							// From API 14 the system CA store is used; older devices read a BKS
							// trust store from the path built below.
							if (Build.VERSION.SDK_INT >= 14)
								connConfig.setKeystoreType("AndroidCAStore");
							else {
								// BKS is the BouncyCastle keystore format
								connConfig.setKeystoreType("BKS");

								String path = System
										.getProperty("javax.net.ssl.trustStore");
								if (path == null)
									path = System.getProperty("java.home")
											+ File.separator + "etc"
											+ File.separator + "security"
											+ File.separator + "cacerts.bks";
								connConfig.setKeystorePath(path);

								path = System.getProperty("java.home")
										+ File.separator + "etc"
										+ File.separator + "security"
										+ File.separator + "cacerts.bks";
								connConfig.setKeystorePath(path);
							}
							
							// Lets Smack parse delivery receipt request extensions in incoming
							// stanzas.
							ProviderManager.addExtensionProvider("request",
									new DeliveryReceiptRequest().getNamespace(),
									new DeliveryReceiptRequest.Provider());

							// A still-connected previous session is closed before the static is
							// overwritten, so its socket is not left open.
							if (connection != null && connection.isConnected()) {
								connection.disconnect();
							}
							connection = new XMPPTCPConnection(connConfig);
							ProviderManager prm = new ProviderManager();
							
							// The muc#user provider parses the user extension carried by room
							// presences and invitations.
							ProviderManager.addExtensionProvider("x","http://jabber.org/protocol/muc#user", new MUCUserProvider());
							ServiceProvider.Register_Providers(prm);

							connection.connect();
							// Listeners are attached only on a successful connect, while login is
							// attempted either way; LoginToXMPP checks the connection itself.
							if (connection !=null && connection.isConnected()) {
								setListeners();
							}

							LoginToXMPP();
							rejoinAllGroups();
							// Each invitation joins the named room with the phone number as
							// nickname, records the invite through processChat, and asks the web
							// service for the room's admin; only the listed exceptions are caught
							// here, and processChat and getGroupAdmin catch their own.
							MultiUserChat.addInvitationListener(connection, new InvitationListener() {
								
								@Override
								public void invitationReceived(XMPPConnection conn, String room,
										String inviter, String reason, String password, Message message) {
									try {
										
										MultiUserChat muc2 = new MultiUserChat(XMPPConnectService.connection, room);
									
							            Log.e("abc", "abc join room successfully loggedinNumber >> "+loggedinNumber);
							            muc2.join(loggedinNumber);
							            processChat(message);
							            getGroupAdmin(message.getFrom().split("/")[0]);
							        } catch (SmackException.NoResponseException e) {
										e.printStackTrace();
									} catch (XMPPException.XMPPErrorException e) {
										e.printStackTrace();
									} catch (SmackException.NotConnectedException e) {
										e.printStackTrace();
									} catch (XMPPException e) {
										e.printStackTrace();
									}
									
								}
							});
						
							// After login the vCard is published and the login values go to the
							// private loggedin_values file; both user keys take
							// ConnectMEPlus.logged_in_user_email, which LoginToXMPP set to the
							// bare number.
							sendVCard();
							SharedPreferences sharedpreferences  = getSharedPreferences("loggedin_values", Context.MODE_PRIVATE);
							SharedPreferences.Editor edit = sharedpreferences.edit();
							edit.putString("logged_in_user_email", ConnectMEPlus.logged_in_user_email);
							edit.putString("logged_in_user", ConnectMEPlus.logged_in_user_email);
							edit.putString("xmpp_host",XMPP_HOST);
							edit.putString("package_name",getApplicationContext().getPackageName());
							edit.commit();
							
						} catch (XMPPException ex) {
							ex.printStackTrace();
						} catch (SmackException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
		try {
			if (t.getState() == Thread.State.NEW && !t.isAlive()) {
				t.start();
			}
		} catch (Exception e) {
		}

	}
	
	public void downloadFile(String photourl,String fileName) {
		
		try {
			URL url = new URL(photourl);
			File file = new File(Environment.getExternalStorageDirectory().toString()+"/wave",fileName.substring(0, fileName.indexOf("@"))+".PNG");
			long startTime = System.currentTimeMillis();

			/* Open a connection to that URL. */
			HttpsURLConnection ucon = (HttpsURLConnection) url.openConnection();
			try {
				/* Define InputStreams to read from the URLConnection. */
				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);

				/* Read bytes to the Buffer until there is nothing more to read(-1). */
				ByteArrayBuffer baf = new ByteArrayBuffer(50);
				try {
					int current = 0;
					// Reads one byte at a time into a ByteArrayBuffer that starts at 50 bytes and
					// grows as needed, so the whole file is held in memory before it is written.
					while ((current = bis.read()) != -1) {
						baf.append((byte) current);
					}
				} finally {
					bis.close();
				}
				
				/* Write the downloaded bytes to the file. */
				FileOutputStream fos = new FileOutputStream(file);
				try {
					fos.write(baf.toByteArray());
				} finally {
					fos.close();
				}
			} finally {
				// The nested finally blocks close the input stream, the output stream and the
				// connection even when a step throws.
				ucon.disconnect();
			}
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public String getGroupAdmin(String jabberId) {
		String responseStr = "";
		
		try {
			
			Object[][] reqParamArray = { 
					{ "roomId", jabberId.substring(0, jabberId.indexOf("@"))}
			};
			
			WebserviceHelper service = new WebserviceHelper();
			String NAMESPACE = service.getNamespace();
			String SOAP_ACTION = service.getGroupAdmin(false);
			String METHOD_NAME = service.getGroupAdmin(true);
			String URL = service.getServiceURL();
			
			String returnData = service.getHttpTransportResponse(NAMESPACE, SOAP_ACTION, METHOD_NAME, URL, reqParamArray, getApplicationContext());
			responseStr = returnData;
			dbManager.setAffiliationAsOwner(jabberId, responseStr+"@"+XMPP_HOST);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return responseStr;
	}
}
