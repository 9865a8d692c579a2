/*
 * Creates an XMPP multi-user chat group from an Intent carrying "jabberID", "subject" and
 * optionally "groupIcon" bytes, using the shared connection in XMPPConnectService and the contacts
 * in AddGroupParticipantFragment.selectedContacts. onStartCommand hands off to
 * createMultiUserChatGroup, which creates, configures and joins the room. Without an icon it then
 * records local rows, announces the group, invites each contact and registers the members with the
 * SOAP web service. With an icon, UploadBucket registers the members and pushes the image to S3 in
 * the background, then does the same records, announcement and invitations on the main thread. The
 * service stops itself before those tasks finish, and they keep reading the muc, jabbID, username
 * and image URL fields.
 */
package com.app.wave.service;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.NetworkOnMainThreadException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.app.wave.ConnectMEPlus;
import com.app.wave.ConnectMeUtil;
import com.app.wave.R;
import com.app.wave.WebserviceHelper;
import com.app.wave.chat.group.AddGroupParticipantFragment;
import com.app.wave.chat.utils.DateTimeUtils;
import com.app.wave.chat.utils.EmojiMapUtil;
import com.app.wave.chat.utils.InternetUtils;
import com.app.wave.database.DatabaseManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.provider.MUCUserProvider;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.xdata.Form;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateChatGroupService extends Service implements InvitationListener {

	/**
	 * Used by sendCreatedMessage to turn the sender's number into a contact name.
	 */
	ConnectMeUtil connectMEUtil;
	/**
	 * Intent extras kept so createMultiUserChatGroup can look for the "groupIcon" bytes.
	 */
	Bundle bundle;
	DatabaseManager dbManager;
	AmazonS3Client s3Client;
	SharedPreferences mPref;
	/**
	 * onStartCommand declares locals named jabberID and subject, so these two fields keep their
	 * empty values; loggedinNumber is the nickname used to join the room.
	 */
	String jabberID = "", subject = "", loggedinNumber = "";
	/**
	 * jabbID is the room JID's part before "@" and becomes the S3 object name; username is the
	 * connectmeuser preference, read by both AsyncTasks.
	 */
	String jabbID = "", username = "";
	/**
	 * Reset on every start, then set to the decoded group icon when one is supplied.
	 */
	Bitmap thumbImage;
	/**
	 * Stays null until uploadActualImage finishes every step; sendCreatedMessage and the
	 * invitations read it.
	 */
	public URL imageUrlToSend = null;
	public URL thumbUrlToSend = null;
	public InternetUtils internetUtils;
	JSONArray jsonParticipantArray;
	/**
	 * Set by createMultiUserChatGroup and still used by UploadBucket.onPostExecute after stopSelf
	 * has run.
	 */
	MultiUserChat muc;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// The value read here is not stored.
		mPref.getString(getString(R.string.pref_xmpp_server), "");
		loggedinNumber = mPref.getString(getString(R.string.connectmeuser), "");
		username = mPref.getString(getString(R.string.connectmeuser), "");
		thumbImage = null;
		// A START_STICKY restart delivers a null intent; this branch stops the service instead of
		// creating a room with no data.
		if (intent == null) {
			stopSelf();
			return Service.START_NOT_STICKY;
		}
		bundle = intent.getExtras();
		String jabberID = intent.getExtras().getString("jabberID");
		String subject = intent.getExtras().getString("subject");
		Log.i("wave", "jabberID service >> " + jabberID);
		Log.i("wave", "jabberID subject >> " + subject);
		connectMEUtil = new ConnectMeUtil();
		internetUtils = new InternetUtils(getApplicationContext());
		dbManager = new DatabaseManager(getApplicationContext());
		jabbID = jabberID.substring(0, jabberID.indexOf("@"));
		// The full room JID is passed as both room and nickName; the join itself uses
		// loggedinNumber.
		createMultiUserChatGroup(jabberID, XMPPConnectService.connection, subject,
				jabberID);
		return Service.START_STICKY;
	}

	/**
	 * Started-only service; binding is not supported.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Answers the room's own configuration form with four options: not public, persistent, subject
	 * changes allowed and members only. Any failure is only printed, so the room keeps whatever
	 * configuration it already has.
	 */
	private void setMultiUserChatConfig(MultiUserChat muc) {
		try {
			// Get the configuration form
			Form form = muc.getConfigurationForm();
			// Create a new form to submit based on the original form
			Form submitForm = form.createAnswerForm();
			// Room options
			submitForm.setAnswer("muc#roomconfig_publicroom", false);
			submitForm.setAnswer("muc#roomconfig_persistentroom", true);
			submitForm.setAnswer("muc#roomconfig_changesubject", true);
			submitForm.setAnswer("muc#roomconfig_membersonly", true);

			// Send the completed form to the server to configure the room
			muc.sendConfigurationForm(submitForm);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int randomNumber() {
		Random rn = new Random();
		// nextInt's bound is exclusive, so the value lies in 0..24998.
		return rn.nextInt(24999);
	}

	/**
	 * Example: username "u1", clock 1000 ms, random 42 gives jabbID "u1_1000_42".
	 */
	public void setJabberIDGroup() {
		Calendar cal = Calendar.getInstance();
		String periodVar = String.valueOf(cal.getTimeInMillis());
		String random = String.valueOf(randomNumber());
		jabbID = username + "_" + periodVar + "_" + random;
	}

	/**
	 * Sends the "group created" groupchat message: a JSON body with the image URLs, sender, info
	 * text, date, time, a message ID and the group subject and JID. It only runs while connected;
	 * offline it shows a toast and sends nothing, with no retry.
	 */
	public void sendCreatedMessage(String from_user, String to_user, MultiUserChat multiChat,
			String subject, String infoMesssage) {
		JSONObject messageJSON;
		String chatMessage = "";
		String chat_from, chat_to, idOfMessage;
		double latitude = 0.0;
		double longitude = 0.0;
		double chat_date = 0.0;
		chat_to = "";
		// from_user must contain "@"; "alice@host" gives "alice".
		String splitFromUser = from_user.substring(0,
				from_user.indexOf("@"));
		Log.i("wave", "splitFromUser >> " + splitFromUser);
		// This text only gates the JSON build below; the body carries infoMesssage instead.
		String entered_text = connectMEUtil.getContactName(splitFromUser,
				getApplicationContext().getContentResolver())
				+ " created group" + " \"" + subject + "\"";
		Log.i("wave", "splitFromUser >> " + splitFromUser);
		if (internetUtils.isConnectedToInternet()) {
			try {
				// If this check fails, chatMessage and chat_to keep their empty initial values and
				// the send below still runs with them.
				if (EmojiMapUtil.replaceUnicodeEmojis(entered_text) != null
						&& EmojiMapUtil.replaceUnicodeEmojis(entered_text).length() > 0) {
					chat_date = DateTimeUtils.getCurrentDate();
					double chat_time = DateTimeUtils.getCurrentTime();
					chat_to = to_user;
					chat_from = from_user;
					String chat_text = infoMesssage;
					// Time, room part and sender part are joined with no separator: time 1234.0,
					// "grp1@conf" and "alice@host" give "1234.0grp1alice".
					idOfMessage = String.valueOf(chat_time)
							+ chat_to.substring(0, chat_to.indexOf("@"))
							+ chat_from.substring(0, chat_from.indexOf("@"));
					messageJSON = new JSONObject();
					if (imageUrlToSend != null) {
						// Only the first 31 characters of the URL text go into the message.
						messageJSON
								.put("actualImageURL", imageUrlToSend.toString().substring(0, 31));
					} else {
						messageJSON.put("actualImageURL", "");
					}
					if (thumbUrlToSend != null) {
						messageJSON.put("thumbnailImageURL",
								thumbUrlToSend.toString().substring(0, 31));
					} else {
						messageJSON.put("thumbnailImageURL", "");
					}
					messageJSON.put("sender", splitFromUser);
					messageJSON.put("info_message", chat_text);
					messageJSON.put("latitude", latitude);
					messageJSON.put("longitude", longitude);
					messageJSON.put("date", chat_date);
					messageJSON.put("time", chat_time);
					messageJSON.put("idOfMessage", idOfMessage);
					messageJSON.put("grpsubject", subject);
					messageJSON.put("grpjabberid", to_user);
					messageJSON.put("initialSubject", subject);
					chatMessage = messageJSON.toString();
				}
				// Send failures are only printed; the caller does not learn of them.
				try {
					// Create the message to send with the roomdata
					Message msg = new Message(chat_to, Message.Type.groupchat);
					msg.setFrom(XMPPConnectService.connection.getUser());
					msg.setTo(chat_to);
					msg.setBody(chatMessage);
					// A receipt request and a receipt that carries this message's own packet ID
					// are both attached before sending.
					msg.addExtension(new DeliveryReceiptRequest());
					DeliveryReceiptManager.addDeliveryReceiptRequest(msg);
					msg.addExtension(new DeliveryReceipt(msg.getPacketID()));
					// and send it.
					multiChat.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(getApplicationContext(),
					"Please check your internet connection.", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Runs the creation steps in order: create the room, accept its defaults with an empty submit
	 * form, apply setMultiUserChatConfig, then join. Either the icon branch or the direct branch
	 * runs next, after which the listener is removed and the service stops. If any step throws
	 * before stopSelf, the outer handler prints the error and the service keeps running.
	 */
	public void createMultiUserChatGroup(final String jabberID,
			final XMPPTCPConnection connection, String subject, String nickName) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		preferences.getString("xmpp_server", "");
		preferences.getString(getResources().getString(R.string.pref_username_key), "");
		// Local username shadows the field but reads the same preference key, so both hold the
		// same value.
		String username = preferences.getString(getString(R.string.connectmeuser), "");
		try {
			muc = new MultiUserChat(connection, jabberID);
			// The room JID string is the creator's nickname at creation; the later join uses
			// loggedinNumber.
			muc.create(jabberID);
			// Under XEP-0045 an empty submit form accepts the default configuration and unlocks
			// the new room, before setMultiUserChatConfig applies the real options.
			muc.sendConfigurationForm(new Form("submit"));
			setMultiUserChatConfig(muc);
			muc.join(loggedinNumber);
			// Registers the parser for muc#user "x" elements, which is where MUC invitations are
			// carried.
			ProviderManager.addExtensionProvider("x",
					"http://jabber.org/protocol/muc#user",
					new MUCUserProvider());
			MultiUserChat.addInvitationListener(connection, this);
			muc.addInvitationRejectionListener(new InvitationRejectionListener() {

				@Override
				public void invitationDeclined(String invitee, String reason) {
					Log.i("cmp", "invitationDeclined");
				}
			});

			// If the bytes do not decode, decodeByteArray returns null and the compress call
			// throws; the outer handler catches it before stopSelf runs.
			if (bundle != null && bundle.getByteArray("groupIcon") != null) {
				byte[] bb = bundle.getByteArray("groupIcon");
				Bitmap bitmap_ = BitmapFactory.decodeByteArray(bb, 0, bb.length);

				thumbImage = bitmap_ ;

				ByteArrayOutputStream bos_thum = new ByteArrayOutputStream();
				thumbImage.compress(Bitmap.CompressFormat.PNG, 40, bos_thum);
				// In the icon branch, owner affiliation is stored here before the upload, because
				// UploadBucket.onPostExecute does not store it.
				dbManager.setAffiliationAsOwner(
						jabberID,
						username
								+ "@" + XMPPConnectService.XMPP_HOST);

				// Holds only the selected contacts, not the creator; the server call uses this
				// list.
				JSONArray members = new JSONArray();

				for (int j = 0; j < AddGroupParticipantFragment.selectedContacts.size(); j++) {
					members.put(AddGroupParticipantFragment.selectedContacts.get(j));
				}

				// The same bitmap is passed as both images; doInBackground uses the constructor
				// fields, not the execute argument.
				new UploadBucket(bitmap_, thumbImage, jabberID, subject,
						members).execute(bitmap_);
			} else {
				try {
					insertCreatedMessage(jabberID, subject);
					// Full user JID minus resource: "alice@host/Smack" gives "alice@host"; the JID
					// must contain "/".
					sendCreatedMessage(
							XMPPConnectService.connection.getUser().substring(0,
									XMPPConnectService.connection.getUser().indexOf("/")),
							jabberID, muc, subject, "Group Creation");
					dbManager.insertParticipantinfo(
							username + "@" + XMPPConnectService.XMPP_HOST,
							"owner", username, jabberID, username);
					dbManager.setAffiliationAsOwner(
							jabberID,
							username
									+ "@" + XMPPConnectService.XMPP_HOST);
					// Starts with the creator, then each invitee is appended: creator "alice" with
					// contacts ["bob","carol"] gives ["alice","bob","carol"].
					JSONArray membersArray = new JSONArray();
					membersArray.put(username);
					// One ID is shared by every invitation and the hidden message: time 1234.0,
					// user "alice", room "grp1@conf" gives "1234.0_alice_grp1".
					String idOfMessage = String.valueOf(DateTimeUtils.getCurrentTime()) + "_" + username
							+ "_" + jabberID.substring(0, jabberID.indexOf("@"));
					// For each contact: invite with the JSON as reason, grant ownership, set the
					// subject again and store the contact locally as "admin". With no contacts
					// selected, changeSubject is never called on this path.
					for (int i = 0; i < AddGroupParticipantFragment.selectedContacts.size(); i++) {
						JSONObject messageJSON = new JSONObject();
						double date = DateTimeUtils.getCurrentDate();
						double time = DateTimeUtils.getCurrentTime();
						messageJSON.put("info_message", "Participant Addition");
						messageJSON.put("configured_jid", AddGroupParticipantFragment.selectedContacts.get(i));
						messageJSON.put("sender", username);
						messageJSON.put("date", String.valueOf(date));
						messageJSON.put("time", String.valueOf(time));
						messageJSON.put("idOfMessage", idOfMessage);
						membersArray.put(AddGroupParticipantFragment.selectedContacts.get(i));
						messageJSON.put("time", String.valueOf(time));
						messageJSON.put("grpjabberid", jabberID);
						messageJSON.put("grpsubject", subject);
						// No upload runs on this path, so these fields are usually null;
						// org.json's put with a null value removes the key, so the keys are
						// absent.
						messageJSON.put("actualImageURL", imageUrlToSend);
						messageJSON.put("thumbnailImageURL", thumbUrlToSend);
						String chatMessage = messageJSON.toString();
						muc.invite(AddGroupParticipantFragment.selectedContacts.get(i)
								+ "@" + XMPPConnectService.XMPP_HOST,
								chatMessage);
						muc.grantOwnership(AddGroupParticipantFragment.selectedContacts.get(i)
								+ "@" + XMPPConnectService.XMPP_HOST);
						muc.changeSubject(subject);
						dbManager.insertParticipantinfo(AddGroupParticipantFragment.selectedContacts.get(i) + "@"
								+ XMPPConnectService.XMPP_HOST, "admin", AddGroupParticipantFragment.selectedContacts.get(i)
								.toString(), jabberID, AddGroupParticipantFragment.selectedContacts.get(i).toString());
					}
					// Contacts only, without the creator, as the server's arr_wavid list.
					JSONArray arr_wavid = new JSONArray();

					for (int i = 0; i < AddGroupParticipantFragment.selectedContacts.size(); i++) {
						arr_wavid.put(AddGroupParticipantFragment.selectedContacts.get(i));
					}

					// The hidden message carries the full member list, creator first, as a JSON
					// string with the same ID as the invitations.
					JSONObject hiddenMessageJSON = new JSONObject();
					Log.i("arr_wavid", "arr_wavid" + arr_wavid.toString());
					hiddenMessageJSON.put("actualImageURL", imageUrlToSend);
					hiddenMessageJSON.put("thumbnailImageURL", thumbUrlToSend);
					hiddenMessageJSON.put("sender", username);
					hiddenMessageJSON.put("date", String.valueOf(DateTimeUtils.getCurrentDate()));
					hiddenMessageJSON.put("time", String.valueOf(DateTimeUtils.getCurrentTime()));
					hiddenMessageJSON.put("idOfMessage", idOfMessage);
					hiddenMessageJSON.put("HIDDENMESSAGE_PARTICIPANTADDITION", membersArray.toString());
					String hiddenMessage = hiddenMessageJSON.toString();
					// Create the message to send with the roomdata
					Message message = new Message(jabberID, Message.Type.groupchat);
					message.setBody(hiddenMessage);
					message.setFrom(username + "@" + XMPPConnectService.XMPP_HOST);
					message.setTo(jabberID);

					muc.sendMessage(message);

					// doInBackground sends the service's username field, which holds the same
					// preference value as the one passed here.
					new AddGroupMembersToServer(jabberID.substring(0,
							jabberID.indexOf("@")), subject, username,
							arr_wavid).execute();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Filled with the selected contacts once either branch has run.
			jsonParticipantArray = new JSONArray();
			for (int i = 0; i < AddGroupParticipantFragment.selectedContacts.size(); i++) {
				jsonParticipantArray.put(AddGroupParticipantFragment.selectedContacts.get(i));
			}
			Log.i("wave", "CHATPUSHHERE TeSt");

			// Stopping the service does not cancel the AsyncTasks started above; they keep running
			// and use this instance's fields. The invitation listener added above is removed.
			MultiUserChat.removeInvitationListener(connection, this);
			this.stopSelf();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the local "You created group" entry only when the same text is not already stored for
	 * the room, and the group info row only when none exists. Repeated calls therefore do not
	 * duplicate those rows.
	 */
	public void insertCreatedMessage(String jabID, String subject) {
		Vector chatValues;
		String text;
		String chatFrom;
		String xmppServer;
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		xmppServer = preferences.getString("xmpp_server", "");
		// Sender name and server come from pref_username_key and "xmpp_server", not from the
		// connectmeuser key used elsewhere.
		chatFrom = preferences.getString(getResources().getString(R.string.pref_username_key), "");
		double date = DateTimeUtils.getCurrentDate();
		String chat_to = jabID;
		String chat_from = chatFrom + "@" + xmppServer;
		double time = DateTimeUtils.getCurrentTime();
		double latitude = 0.0;
		double longitude = 0.0;
		String status = "Received message";
		String chat_type = "info_message";
		String paid = "1";
		String text_benediction = "";
		chatValues = new Vector();
		text = "You created group" + " " + "\"" + subject + "\"";

		chatValues.add(Double.valueOf(date));
		chatValues.add(Double.valueOf(time));
		chatValues.add(chat_to);
		chatValues.add(chat_from);
		chatValues.add(text);
		chatValues.add(Double.valueOf(latitude));
		chatValues.add(Double.valueOf(longitude));
		chatValues.add(status);
		chatValues.add(chat_type);
		chatValues.add(paid);
		chatValues.add(text_benediction);
		if (!dbManager.checkChatExists(chat_to, text)) {
			addbuddyToDB(chat_to, text, date, time, subject);
		}
		if (!dbManager.checkGroupInfoExists(jabID)) {
			dbManager.insertGroupinfo(jabID, subject);
		}
	}

	/**
	 * Inserts or updates the room's buddy row in XMPPConnectService's static DatabaseManager, not
	 * this service's dbManager. Values go in this order: subject, room part before "@", full room
	 * JID, text, date, time. An update is keyed by the room part, so "grp1@conf" updates the row
	 * for "grp1".
	 */
	public void addbuddyToDB(String chat_to, String chat_text,
			double chat_date, double chat_time, String subject) {
		Vector buddyValues;
		buddyValues = new Vector();
		Log.i("wave", "11 insserted check create grp subject****1****>>"
				+ subject);
		Log.i("wave",
				"11 insserted check create grp substring ****2****>>"
						+ chat_to.substring(0, chat_to.indexOf("@")));
		Log.i("wave", "11 insserted check create grp chat_to ****3****>>"
				+ chat_to);
		Log.i("wave", "11 insserted check create grp chat_text ****4****>>"
				+ chat_text);
		Log.i("wave", "11 insserted check create grp chat_date ****5****>>"
				+ chat_date);
		Log.i("wave", "11 insserted check create grp chat_time ****6**** >>"
				+ chat_time);

		buddyValues.add(subject);
		buddyValues.add(chat_to.substring(0, chat_to.indexOf("@")));
		buddyValues.add(chat_to);
		buddyValues.add(chat_text);
		buddyValues.add(Double.valueOf(chat_date));
		buddyValues.add(Double.valueOf(chat_time));
		String idOfMessage = String.valueOf(chat_date) + String.valueOf(chat_time);

		if (!XMPPConnectService.dbManager.checkBuddyExists(chat_to)) {
			XMPPConnectService.dbManager.insertBuddyDetails(buddyValues);
		} else {
			XMPPConnectService.dbManager.updateBuddyDetails(
					buddyValues, chat_to.substring(0,
							chat_to.indexOf("@")));
		}
	}

	/**
	 * Blocking SOAP call that registers the room, subject, creator and member list with the web
	 * service; it must run off the main thread, and both tasks call it from doInBackground.
	 * addGroupMembers(false) supplies the SOAP action and addGroupMembers(true) the method name.
	 * The response is discarded and failures are only printed.
	 */
	public void addGroupMembersToServer(String jabberID, String subject,
			String waveId, JSONArray membersArray) {
		try {
			Object[][] reqParamArray;
			reqParamArray = new Object[][] {
					{ "roomId", jabberID },
					{ "subject", subject },
					{ "waveId",
							waveId },
							{ "arr_wavid", membersArray.toString() } };
			WebserviceHelper service = new WebserviceHelper();
			String NAMESPACE = service.getNamespace();
			String SOAP_ACTION = service.addGroupMembers(false);
			String METHOD_NAME = service.addGroupMembers(true);
			String URL = service.getServiceURL();
			service.getHttpTransportResponse(NAMESPACE, SOAP_ACTION,
					METHOD_NAME, URL, reqParamArray, getApplicationContext());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Server registration for the no-icon path; only doInBackground does work.
	 */
	class AddGroupMembersToServer extends
	AsyncTask<Bitmap, String, ArrayList<String>> {
		String jabberID, subject, waveId;
		ProgressDialog progressDialog;
		String uri;
		Bitmap thumbImage;
		JSONArray membersArray;

		AddGroupMembersToServer(String jabberID, String subject, String waveId,
				JSONArray membersArray) {
			this.jabberID = jabberID;
			this.subject = subject;
			this.waveId = waveId;
			this.membersArray = membersArray;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ArrayList<String> doInBackground(Bitmap... params) {
			InternetUtils internetUtils = new InternetUtils(
					getApplicationContext());
			// Offline the call is skipped with no retry.
			if (internetUtils.isConnectedToInternet()) {
				addGroupMembersToServer(jabberID, subject, username,
						membersArray);
			}
			return null;
		}

		protected void onPostExecute(ArrayList<String> result) {

		}
	}

	/**
	 * Background part: server registration, then the two uploads in sequence. onPostExecute runs
	 * on the main thread after both finish, even if they failed or were skipped.
	 */
	class UploadBucket extends
	AsyncTask<Bitmap, String, ArrayList<String>> {
		String jabberID, subject;
		ProgressDialog progressDialog;
		String uri;
		JSONArray members;
		Bitmap thumbImage;
		Bitmap thumbnail;

		/**
		 * The first argument feeds uploadActualImage and the second uploadThumbImage.
		 */
		UploadBucket(Bitmap thumbnail, Bitmap thumbImage, String jid,
				String subject, JSONArray members) {
			this.thumbImage = thumbImage;
			this.thumbnail = thumbnail;
			this.jabberID = jid;
			this.subject = subject;
			this.members = members;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ArrayList<String> doInBackground(Bitmap... params) {
			InternetUtils internetUtils = new InternetUtils(getApplicationContext());
			// Offline nothing uploads, both URL fields stay null, and onPostExecute still sends
			// the messages.
			if (internetUtils.isConnectedToInternet()) {
				addGroupMembersToServer(jabberID.substring(0, jabberID.indexOf("@")), subject, username, members);
				uploadActualImage(thumbnail);
				uploadThumbImage(thumbImage);
			}
			return null;
		}

		/**
		 * If either upload failed, its URL field is still null and the invitations go out without
		 * that URL.
		 */
		protected void onPostExecute(ArrayList<String> result) {
			// Repeats the no-icon path's local entry, announcement, invitations and hidden
			// message; owner affiliation and server registration were already done elsewhere.
			try {
				insertCreatedMessage(jabberID, subject);
				sendCreatedMessage(XMPPConnectService.connection.getUser().substring(0,
						XMPPConnectService.connection.getUser().indexOf("/")),
						jabberID, muc, subject, "Group Creation");
				dbManager.insertParticipantinfo(username + "@" + XMPPConnectService.XMPP_HOST,
						"owner", username, jabberID, username);

				JSONArray membersArray = new JSONArray();
				// Creator first, then each invitee, as on the no-icon path.
				membersArray.put(username);
				String idOfMessage = String.valueOf(DateTimeUtils.getCurrentTime()) + "_" + username
						+ "_" + jabberID.substring(0, jabberID.indexOf("@"));
				for (int i = 0; i < AddGroupParticipantFragment.selectedContacts.size(); i++) {
					JSONObject messageJSON = new JSONObject();
					double date = DateTimeUtils.getCurrentDate();
					double time = DateTimeUtils.getCurrentTime();
					messageJSON.put("info_message", "Participant Addition");
					messageJSON.put("configured_jid", AddGroupParticipantFragment.selectedContacts.get(i));
					messageJSON.put("sender", username);
					messageJSON.put("date", String.valueOf(date));
					messageJSON.put("time", String.valueOf(time));
					messageJSON.put("idOfMessage", idOfMessage);
					membersArray.put(AddGroupParticipantFragment.selectedContacts.get(i));
					messageJSON.put("time", String.valueOf(time));
					messageJSON.put("grpjabberid", jabberID);
					messageJSON.put("grpsubject", subject);
					// Present URLs are cut to their first 31 characters; a null value removes the
					// key.
					messageJSON.put("actualImageURL", imageUrlToSend != null ? imageUrlToSend.toString().substring(0, 31) : null);
					messageJSON.put("thumbnailImageURL", thumbUrlToSend != null ? thumbUrlToSend.toString().substring(0, 31) : null);
					String chatMessage = messageJSON.toString();
					muc.invite(AddGroupParticipantFragment.selectedContacts.get(i) + "@" + XMPPConnectService.XMPP_HOST, chatMessage);
					muc.grantOwnership(AddGroupParticipantFragment.selectedContacts.get(i) + "@" + XMPPConnectService.XMPP_HOST);
					muc.changeSubject(subject);
					dbManager.insertParticipantinfo(AddGroupParticipantFragment.selectedContacts.get(i) + "@"
							+ XMPPConnectService.XMPP_HOST, "admin", AddGroupParticipantFragment.selectedContacts.get(i)
							.toString(), jabberID, AddGroupParticipantFragment.selectedContacts.get(i).toString());
				}
				// URL values in this message are written in full, without the 31-character cut
				// used in the invitations.
				JSONObject hiddenMessageJSON = new JSONObject();
				hiddenMessageJSON.put("actualImageURL", imageUrlToSend);
				hiddenMessageJSON.put("thumbnailImageURL", imageUrlToSend);
				hiddenMessageJSON.put("sender", username);
				hiddenMessageJSON.put("date", String.valueOf(DateTimeUtils.getCurrentDate()));
				hiddenMessageJSON.put("time", String.valueOf(DateTimeUtils.getCurrentTime()));
				hiddenMessageJSON.put("idOfMessage", idOfMessage);
				hiddenMessageJSON.put("HIDDENMESSAGE_PARTICIPANTADDITION", membersArray.toString());
				String hiddenMessage = hiddenMessageJSON.toString();
				Message message = new Message(jabberID, Message.Type.groupchat);
				message.setBody(hiddenMessage);
				message.setFrom(username + "@" + XMPPConnectService.XMPP_HOST);
				message.setTo(jabberID);
				muc.sendMessage(message);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Saves the bitmap to MediaStore and as a PNG under external storage "/wave/", resolves the
	 * MediaStore file path, and presigns a six-month GET URL with an image/png content type.
	 * Unless ConnectMEPlus.isLocation is set, it then uploads the MediaStore file under that name.
	 * Any failure is printed and leaves imageUrlToSend unchanged.
	 */
	public void uploadActualImage(Bitmap bm) {
		try {
			ArrayList<String> listM = new ArrayList<String>();

			Bitmap thumbnail = bm;

			// Creates a fresh S3 client on every call.
			initializeBucket();

			Bitmap resizedBitmap = Bitmap.createScaledBitmap(thumbnail,
					100, 100, false);

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bytes);

			Calendar c = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("ddMMyyhhmmss");
			String formattedDate = df.format(c.getTime());

			// Example: jabbID "grp1" gives "grp1.PNG". uploadThumbImage builds the same name, so
			// both uploads write one object key and both URLs address it.
			final String PIC_NAME = jabbID + ".PNG";
			String pathCrop = MediaStore.Images.Media.insertImage(getApplicationContext()
					.getContentResolver(), thumbnail, PIC_NAME, null);
			// The "/wave/" directory must already exist; otherwise this throws and the upload is
			// skipped.
			FileOutputStream out = new FileOutputStream(
					Environment.getExternalStorageDirectory().toString()
					+ "/wave/" + PIC_NAME);
			try {
				thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			// The upload reads the MediaStore copy, not the "/wave/" file.
			String uriString = getRealPathFromURI(getApplicationContext(),
					Uri.parse(pathCrop));
			String BUCKET_NAME = ConnectMEPlus.BUCKET_NAME;

			Date dates = new Date();
			Calendar cal = Calendar.getInstance();
			cal.setTime(dates);
			// Expiry is six calendar months from now.
			cal.add(Calendar.MONTH, 6);
			Date expirationDate = cal.getTime();

			ResponseHeaderOverrides override = new ResponseHeaderOverrides();
			override.setContentType("image/png");

			// Request a pre-signed URL for the picture
			GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest(
					BUCKET_NAME, PIC_NAME);

			urlRequest.setExpiration(expirationDate);
			urlRequest.setResponseHeaders(override);

			// Presigning is computed locally, so the URL exists before the object is uploaded.
			URL url = s3Client.generatePresignedUrl(urlRequest);
			String strTest = URLEncoder.encode(url.toString(), "UTF-8");

			// When isLocation is true no upload happens, yet the URL is still stored below.
			if (!ConnectMEPlus.isLocation) {
				PutObjectRequest por = new PutObjectRequest(BUCKET_NAME,
						PIC_NAME, new File(uriString));
				s3Client.putObject(por);
			}

			imageUrlToSend = url;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NetworkOnMainThreadException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the DATA column of the first row for the content URI. A null cursor or an empty
	 * result throws, and the exception reaches the caller; the cursor is closed either way.
	 */
	public String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null,
					null, null);
			int column_index = cursor.getColumnIndexOrThrow(proj[0]);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Same steps and object name as uploadActualImage, but the result goes to thumbUrlToSend.
	 */
	public void uploadThumbImage(Bitmap bm) {
		try {
			ArrayList<String> listM = new ArrayList<String>();

			Bitmap thumbnail = bm;

			initializeBucket();

			Bitmap resizedBitmap = Bitmap.createScaledBitmap(thumbnail,
					100, 100, false);

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bytes);

			Calendar c = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("ddMMyyhhmmss");
			String formattedDate = df.format(c.getTime());

			final String PIC_NAME = jabbID + ".PNG";
			String pathCrop = MediaStore.Images.Media.insertImage(getApplicationContext()
					.getContentResolver(), thumbnail, PIC_NAME, null);
			FileOutputStream out = new FileOutputStream(
					Environment.getExternalStorageDirectory().toString()
					+ "/wave/" + PIC_NAME);
			try {
				thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
			String uriString = getRealPathFromURI(getApplicationContext(),
					Uri.parse(pathCrop));
			String BUCKET_NAME = ConnectMEPlus.BUCKET_NAME;

			Date dates = new Date();
			Calendar cal = Calendar.getInstance();
			cal.setTime(dates);
			cal.add(Calendar.MONTH, 6);
			Date expirationDate = cal.getTime();

			ResponseHeaderOverrides override = new ResponseHeaderOverrides();
			override.setContentType("image/png");

			// Request a pre-signed URL for the picture
			GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest(
					BUCKET_NAME, PIC_NAME);

			urlRequest.setExpiration(expirationDate);
			urlRequest.setResponseHeaders(override);

			URL url = s3Client.generatePresignedUrl(urlRequest);
			String strTest = URLEncoder.encode(url.toString(), "UTF-8");

			if (!ConnectMEPlus.isLocation) {
				PutObjectRequest por = new PutObjectRequest(BUCKET_NAME,
						PIC_NAME, new File(uriString));
				s3Client.putObject(por);
			}

			thumbUrlToSend = url;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NetworkOnMainThreadException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void invitationReceived(XMPPConnection arg0, String arg1,
			String arg2, String arg3, String arg4, Message arg5) {

		new StringBuilder(String.valueOf(arg2)).append(arg4).toString();
	}


	/**
	 * Builds the S3 client from the credential constants in ConnectMEPlus; if construction fails,
	 * the previous client (or null) stays in s3Client.
	 */
	public void initializeBucket() {
		try {
			s3Client = new AmazonS3Client(new BasicAWSCredentials(
					ConnectMEPlus.MY_ACCESS_KEY_ID, ConnectMEPlus.MY_SECRET_KEY));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * SOAP registration that cuts both the room and wave IDs at "@", so both must contain it; it
	 * keeps the response in returnData and returns the empty list created in onPreExecute.
	 */
	private class AddGroupMembers extends AsyncTask<ArrayList<String>, Void, ArrayList<String>> {
		String waveid = "";
		String roomid = "";
		String sub = "";
		ArrayList<String> ret;
		public String returnData = "";
		public WebserviceHelper service;
		JSONArray grpParticipants;

		public AddGroupMembers(String wid, String rid, String s, JSONArray participants) {
			waveid = wid;
			roomid = rid;
			sub = s;
			grpParticipants = participants;
		}

		@Override
		protected void onPreExecute() {
			// Created in onPreExecute, which runs on the main thread before doInBackground.
			ret = new ArrayList<String>();
			service = new WebserviceHelper();
		}

		@Override
		protected ArrayList<String> doInBackground(ArrayList<String>... passing) {
			try {
				String NAMESPACE = service.getNamespace();
				// Uses getAddGroupMembers, not the addGroupMembers call used by
				// addGroupMembersToServer.
				String SOAP_ACTION = service.getAddGroupMembers(false);
				String METHOD_NAME = service.getAddGroupMembers(true);
				String URL = service.getServiceURL();
				mPref.getString(getString(R.string.connectmeuser), "");
				Object[][] reqParamArray = {
						{ "roomId",
								roomid.substring(0, roomid.indexOf("@")) },
								{ "subject", sub },
								{ "waveId",
										waveid.substring(0, waveid.indexOf("@")) },
										{ "arr_wavid", grpParticipants.toString() } };
				returnData = service.getHttpTransportResponse(NAMESPACE,
						SOAP_ACTION, METHOD_NAME, URL, reqParamArray,
						getApplicationContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
		}
	}

}
