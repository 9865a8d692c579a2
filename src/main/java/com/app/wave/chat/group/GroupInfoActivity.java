/*
 * Shows one XMPP multi-user group chat: its image, name and participant list, with actions to add
 * participants, edit the subject or image, leave or delete the group and remove members. onCreate
 * reads the room JID from the intent, loads local state from DatabaseManager, joins and configures
 * the room through Smack when online, and starts GetParticipantsAndDisplay to fill the list from
 * the database. Leaving and removing a member follow the same order: announce it with a JSON
 * groupchat message, revoke membership, report it to the SOAP web service on a background task,
 * then reload the list. Worker threads and the UI share the activity's fields (db, muc,
 * groupAdmin), and the static fields let other screens reach this instance, the subject and the
 * owner.
 */
package com.app.wave.chat.group;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.wave.R;
import com.app.wave.RoundImage;
import com.app.wave.WebserviceHelper;
import com.app.wave.adapters.ParticipantListAdapter;
import com.app.wave.chat.GroupChatActivity;
import com.app.wave.chat.utils.DateTimeUtils;
import com.app.wave.chat.utils.InternetUtils;
import com.app.wave.chat.valueholders.ParticipantnfoHolder;
import com.app.wave.database.DatabaseManager;
import com.app.wave.service.XMPPConnectService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.xdata.Form;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupInfoActivity extends Activity implements View.OnClickListener {

	Button btnAddParticipants;
	/**
	 * Set in onCreate to the live instance so other classes can reach this screen; it keeps
	 * pointing at the last created instance.
	 */
	public static	GroupInfoActivity groupInfoActivity;
	Button btnExitGroup;
	TextView edtSubject;
	SharedPreferences mPref;
	ListView participantList;
	Context context;
	ImageView imageView;
	private Bitmap bitmapUnknown;
	ParticipantListAdapter partAdapter;
	Bitmap bmp;
	/**
	 * Room handle, created in onCreate only when online and a connection exists; while it is null,
	 * Exit does nothing and member removal shows a connection toast.
	 */
	MultiUserChat muc;
	private String[] array;
	File imgFile;
	/**
	 * Written on a worker thread by getGroupAdmin and read in GroupAdminTask.onPostExecute; holds
	 * the raw service response, or "" before the call and after a failure.
	 */
	public String groupAdmin;
	/**
	 * True when the database records the logged-in user as owner of this room; it controls the Add
	 * button's visibility and whether leaving calls setAffiliationAsAdmin.
	 */
	boolean affiliation = false;
	DatabaseManager db;
	String jabbID = "";
	String grpNameToDisplay = "";
	String adminUser = "";
	WebserviceHelper service;
	InternetUtils internetUtils;
	/**
	 * Static copy of the subject text, refreshed each time the add-participants screen is opened.
	 */
	public static String strSubject = "";
	String loggedinNumber = "";
	/**
	 * Local part of the admin named by the server after a removal; written only by
	 * sendRemovedMembersToServer.
	 */
	public static String ownerJID = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chat_group_info);
		context = getApplicationContext();
		groupInfoActivity = this;
		db = new DatabaseManager(context);
		mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mPref.getString(getString(R.string.pref_xmpp_server), "");
		loggedinNumber = mPref.getString(getString(R.string.connectmeuser), "");
		service = new WebserviceHelper();
		setTitle("Group Info");

		bitmapUnknown = BitmapFactory.decodeResource(context.getResources(), R.drawable.connectme_icon_contacts_large);
		participantList = (ListView) findViewById(R.id.lstHelpDesk);

		btnAddParticipants = (Button) findViewById(R.id.btn_add_participants);
		edtSubject = (TextView) findViewById(R.id.edt_subject);
		btnAddParticipants.setOnClickListener(this);
		btnExitGroup = (Button) findViewById(R.id.exit_group_button);
		btnExitGroup.setOnClickListener(this);

		imageView = (ImageView) findViewById(R.id.img_buddyImage);
		imageView.setOnClickListener(this);

		// The default image is set first, so the view still shows a picture when no stored group
		// image exists or it cannot be decoded.
		Bitmap bmUnknown = cropBitmap(bitmapUnknown);
		RoundImage roundedImageBM = new RoundImage(bmUnknown);

		imageView.setImageDrawable(roundedImageBM);

		internetUtils = new InternetUtils(context);
		service = new WebserviceHelper();
		edtSubject.setOnClickListener(this);

		Bundle _extra = getIntent().getExtras();

		if (_extra != null) {
			jabbID = _extra.getString("jabberID");		
		}
		imgFile = new File(Environment.getExternalStorageDirectory().toString() + "/wave/" + jabbID.substring(0, jabbID.indexOf("@")) + ".PNG");

		if (imgFile.exists()) {
		
			bmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
	
			if (bmp != null) {
				Bitmap newBmp = cropBitmap(bmp);
				RoundImage roundedImage = new RoundImage(newBmp);
				imageView.setImageDrawable(roundedImage);
			} else {
				Bitmap newbitmapUnknown = cropBitmap(bitmapUnknown);
				RoundImage roundedImage = new RoundImage(newbitmapUnknown);
				imageView.setImageDrawable(roundedImage);
			}
		}
		String flag = db.getGroupFlag(jabbID);

		// Ownership is checked with the user's bare JID built from the stored number and
		// XMPP_HOST, e.g. "12345@host".
		affiliation = db.isAfffiliationOwner(loggedinNumber + "@" + XMPPConnectService.XMPP_HOST, jabbID);
		if (affiliation) {
			btnAddParticipants.setVisibility(View.VISIBLE);
		} else {
			btnAddParticipants.setVisibility(View.INVISIBLE);
		}
		// A stored flag of "0" means the user is still a member, so the button leaves the group; a
		// null or any other value means it was left before and the button deletes the local copy.
		if (flag != null && flag.equals("0")) {
			btnExitGroup.setText("Exit");
		} else {
			btnExitGroup.setText("Delete");
		}
		// Only room JIDs on the "@conference.ec2" service have a stored display name; any other
		// JID is shown as is.
		if (jabbID.contains("@conference.ec2")) {
			grpNameToDisplay = db.getGroupName(jabbID);
		} else {
			grpNameToDisplay = jabbID;
		}

		edtSubject.setText(grpNameToDisplay);

		try {

			// Join sequence: fetch the admin in the background, create or join the room with the
			// number as nickname, submit a default form, then send the full configuration; these
			// Smack calls block until the server replies or the call fails.
			if (internetUtils.isConnectedToInternet()) {
				getAdmins(jabbID);
				if (XMPPConnectService.connection != null) {
					muc = new MultiUserChat(XMPPConnectService.connection, jabbID);
					muc.createOrJoin(loggedinNumber);
					muc.sendConfigurationForm(new Form("submit"));
					setMultiUserChatConfig(muc);
					muc.join(loggedinNumber);
				}
			}

		} catch (SmackException.NoResponseException e) {
			e.printStackTrace();
		} catch (XMPPException.XMPPErrorException e) {
			e.printStackTrace();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		} catch (SmackException e) {
			e.printStackTrace();
		}

		// The list is always loaded from the local database, whether or not the device is online.
		GetParticipantsAndDisplay listparts = new GetParticipantsAndDisplay(jabbID);
		listparts.execute(new ArrayList[0]);

	}

	// Crops the bitmap to a centered square
	public Bitmap cropBitmap(Bitmap srcBmp) {
		Bitmap dstBmp;
		// Takes a centered square of side min(width, height): a 400x300 image gives x = 200 - 150
		// = 50 and a 300x300 crop; a 300x400 image gives y = 50; a square image is copied whole.
		if (srcBmp.getWidth() >= srcBmp.getHeight()) {

			dstBmp = Bitmap.createBitmap(srcBmp, srcBmp.getWidth() / 2 - srcBmp.getHeight() / 2, 0, srcBmp.getHeight(), srcBmp.getHeight());

		} else {

			dstBmp = Bitmap.createBitmap(srcBmp, 0, srcBmp.getHeight() / 2 - srcBmp.getWidth() / 2, srcBmp.getWidth(), srcBmp.getWidth());
		}
		return dstBmp;
	}

	public void getAdmins(String jabbID) {
		try {

			// Runs GroupAdminTask, which fetches the admin off the main thread and stores it as
			// owner in the database.
			new GroupAdminTask(jabbID).execute();
		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}
	
	class GroupAdminTask extends AsyncTask<Bitmap, String, ArrayList<String>> {

		ProgressDialog progressDialog;
		String waveId, uri;
		String jabberID;

		GroupAdminTask(String jabberID) {

			this.jabberID = jabberID;
		}

		protected void onPreExecute() {

		}

		@Override
		protected ArrayList<String> doInBackground(Bitmap... params) {
		
			InternetUtils utils = new InternetUtils(context);

			if (utils.isConnectedToInternet()) {

				getGroupAdmin(jabberID.substring(0, jabberID.indexOf("@")));
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
		
			boolean adminUser = false;
			adminUser = loggedinNumber.equals(groupAdmin) ? true : false;

		}
	}

	@Override
	public void onClick(View v) {
	
		// The subject shown on screen is copied into the static strSubject and also passed as an
		// extra to the add-participants screen.
		if (v == btnAddParticipants) {

			strSubject = edtSubject.getText().toString();
			
			MultiUserChat muc = new MultiUserChat(XMPPConnectService.connection, jabbID);

			Intent onContactList = new Intent(GroupInfoActivity.this, AddGroupParticipantActivity.class);
			onContactList.putExtra("jabberID", jabbID);
			onContactList.putExtra("subject", strSubject);
			startActivity(onContactList);

		}
		if (v == edtSubject) {

			gotoEditSubjectActivity();

		}
		if (v == imageView) {

			// The image editor opens only while the view holds a drawable; onCreate always sets
			// one.
			if (imageView.getDrawable() != null) {

				Intent onEditImage = new Intent(GroupInfoActivity.this, EditGroupImageActivity.class);
				onEditImage.putExtra("jabberID", jabbID);
				onEditImage.putExtra("jabberID", jabbID);
				startActivity(onEditImage);
			}
		}
		if (v == btnExitGroup) {
			db = new DatabaseManager(context);
			try {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				String username = prefs.getString(getString(R.string.connectmeuser), "");

				// The button text selects the action: "Exit" leaves the room and turns the button
				// into "Delete"; "Delete" removes the group's local data and closes both chat
				// screens.
				if (btnExitGroup.getText().toString().equals("Exit")) {

					if (internetUtils.isConnectedToInternet()) {
						if (muc != null) {
							
						
							JSONObject messageJSON = new JSONObject();

							// Message id is time, user and room local part joined by underscores,
							// e.g. "<time>_12345_g1", so other clients can tell this notice apart.
							String idOfMessage = String.valueOf(DateTimeUtils.getCurrentTime()) + "_" + username + "_" + jabbID.substring(0, jabbID.indexOf("@"));
							double date = DateTimeUtils.getCurrentDate();
							double time = DateTimeUtils.getCurrentTime();
							messageJSON.put("info_message", "Participant Left");
							messageJSON.put("configured_jid", username);
							messageJSON.put("sender", username);
							messageJSON.put("date", String.valueOf(date));
							messageJSON.put("time", String.valueOf(time));
							messageJSON.put("idOfMessage", idOfMessage);

							String chatMessage = messageJSON.toString();
						
							Message message = new Message(jabbID, Message.Type.groupchat);
							message.setBody(chatMessage);
							message.setFrom(XMPPConnectService.connection.getUser());
							muc.sendMessage(message);

							// Flag "1" is stored before the server calls, so a reopened screen
							// shows "Delete" even if later steps fail.
							db.setGroupFlag("1", jabbID);
							btnExitGroup.setText("Delete");

						
							if (internetUtils.isConnectedToInternet()) {

								startMultipleTask(new SendRemovedUserToServerTask(jabbID, username).execute());
							}
							// Only an owner who leaves updates the stored affiliation; this runs
							// before the participant list is reloaded below.
							if (affiliation) {

								db.setAffiliationAsAdmin(jabbID, username + "@" + XMPPConnectService.XMPP_HOST);
							}
							
							GetParticipantsAndDisplay listparts = new GetParticipantsAndDisplay(jabbID);
							startMultipleTask(listparts.execute(new ArrayList[0]));
							
							// Membership is revoked after the leave notice is sent, since the
							// notice goes to the room as a groupchat message.
							muc.revokeMembership(username + "@" + XMPPConnectService.XMPP_HOST);

							
							// Requires GroupChatActivity.groupChatActivity to be set, which means
							// the chat screen must have been created before this one.
							GroupChatActivity.groupChatActivity.finish();
						}
					}

				} else {

					// Deleting removes the group rows and its recent-history entry; both screens
					// then close because the group no longer exists locally.
					db.deleteGroup(jabbID, jabbID);
					db.deleteFromReccentHistory(jabbID);
					GroupChatActivity.groupChatActivity.finish();
					GroupInfoActivity.this.finish();
				}

			} catch (XMPPException.XMPPErrorException e) {
			
				e.printStackTrace();
			} catch (SmackException.NoResponseException e) {
				e.printStackTrace();
			} catch (SmackException.NotConnectedException e) {
				e.printStackTrace();
			} catch (SmackException e) {
				e.printStackTrace();
			} catch (XMPPException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	public void gotoEditSubjectActivity() {

		Intent intent1 = new Intent(this, ChangeGroupSubject.class);
		intent1.putExtra("jabberID", jabbID);
		intent1.putExtra("subject", edtSubject.getText().toString());
		startActivity(intent1);
		// This screen is closed, so leaving the subject editor does not return to it.
		GroupInfoActivity.this.finish();

	}

	// creation the chat room and send an initial presence.
	public void createGroup(MultiUserChat muc, String jabId) {
		try {
			muc.createOrJoin(loggedinNumber);
			muc.sendConfigurationForm(new Form("submit"));
			setMultiUserChatConfig(muc);
			muc.join(loggedinNumber);

		} catch (XMPPException.XMPPErrorException e) {
			e.printStackTrace();
		} catch (SmackException.NoResponseException e) {
			e.printStackTrace();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		} catch (SmackException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the room's current form, answers it as public, persistent, subject-changeable and
	 * members-only, and submits it; any failure is only logged and the room keeps its previous
	 * settings.
	 */
	private void setMultiUserChatConfig(MultiUserChat muc) {

		try {
			Form form = muc.getConfigurationForm();
			Form submitForm = form.createAnswerForm();
			submitForm.setAnswer("muc#roomconfig_publicroom", true);
			submitForm.setAnswer("muc#roomconfig_persistentroom", true);
			submitForm.setAnswer("muc#roomconfig_changesubject", true);
			submitForm.setAnswer("muc#roomconfig_membersonly", true);
			muc.sendConfigurationForm(submitForm);

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Sends the same remove-user SOAP request as sendRemovedMembersToServer but ignores the
	 * response, so no new admin is stored.
	 */
	public void removeUserService(String userID, String jabberID) {

		String NAMESPACE = service.getNamespace();
		String METHOD_NAME = service.removeUserFromGroup(true);
		String URL = service.getServiceURL();
		String SOAP_ACTION = service.removeUserFromGroup(false);
		
		Object[][] reqParamArray = { { "roomId", jabberID }, { "waveId", userID } };

		service.getHttpTransportResponse(NAMESPACE, SOAP_ACTION, METHOD_NAME, URL, reqParamArray, getApplicationContext());

	}
	
	class GetParticipantsTask extends AsyncTask<Bitmap, String, ArrayList<String>> {

		ProgressDialog progressDialog;
		String waveId, uri;
		String jabberID;

		GetParticipantsTask(String jabberID) {

			this.jabberID = jabberID;
		}

		protected void onPreExecute() {

		}

		@Override
		protected ArrayList<String> doInBackground(Bitmap... params) {
			InternetUtils utils = new InternetUtils(context);

			if (utils.isConnectedToInternet()) {

				getGroupParticipants(jabberID.substring(0, jabberID.indexOf("@")));
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {

		}

	}
	
	/**
	 * On API 11 and above, runs the task on the shared thread pool unless its status is RUNNING;
	 * below API 11 the task is not started here.
	 */
	void startMultipleTask(AsyncTask task) {

		if (Build.VERSION.SDK_INT >= 11) {

			// code for Honeycomb and newer
			if (task.getStatus() != AsyncTask.Status.RUNNING) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}
	
	
	/**
	 * After a member leaves or is removed, reports it to the server and then refetches the admin,
	 * both on a worker thread, in that order so the admin lookup sees the removal.
	 */
	class SendRemovedUserToServerTask extends AsyncTask<Bitmap, String, ArrayList<String>> {

		ProgressDialog progressDialog;
		String waveId, uri;
		String subject;
		String jabberID;
		Bitmap thumbImage;
		JSONArray membersArray;

		SendRemovedUserToServerTask(String jabberID, String waveId) {

			this.jabberID = jabberID;
			this.waveId = waveId;
		}

		protected void onPreExecute() {

		}

		@Override
		protected ArrayList<String> doInBackground(Bitmap... params) {
			InternetUtils utils = new InternetUtils(context);

			if (utils.isConnectedToInternet()) {

				sendRemovedMembersToServer(jabberID.substring(0, jabberID.indexOf("@")), waveId);
				getGroupAdmin(jabberID.substring(0, jabberID.indexOf("@")));
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {

		}

	}
	
	public void sendRemovedMembersToServer(String jabberID,String waveId){
		try{
			
			Object[][] reqParamArray = { { "roomId", jabberID }, { "waveId", waveId } };
			WebserviceHelper service = new WebserviceHelper();
			String NAMESPACE = service.getNamespace();
			String SOAP_ACTION = service.removeUserFromGroup(false);
			String METHOD_NAME = service.removeUserFromGroup(true);
			String URL = service.getServiceURL();
				
			String returnData = service.getHttpTransportResponse(NAMESPACE, SOAP_ACTION, METHOD_NAME , URL , reqParamArray, context);
			JSONObject jsonObject = new JSONObject(returnData);
			
			
			if(jsonObject.has("admin")){
				
				String nextAdmin = jsonObject.getString("admin");
				
				db.setAffiliationAsOwner(jabberID + "@conference." + XMPPConnectService.XMPP_HOST, nextAdmin + "@" + XMPPConnectService.XMPP_HOST);
				ownerJID = nextAdmin;
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
		}
	}
	
	/**
	 * Gets the group admin from server and stores it as the group owner
	 * 
	 * @param jabberID
	 * @return
	 */
	public String getGroupAdmin(String jabberID) {
		// Reset first so that a failed request leaves "" rather than an earlier admin.
		groupAdmin = "";
		try {

			Object[][] reqParamArray = { { "roomId", jabberID } };
			WebserviceHelper service = new WebserviceHelper();
			String NAMESPACE = service.getNamespace();
			String SOAP_ACTION = service.getGroupAdmin(false);
			String METHOD_NAME = service.getGroupAdmin(true);
			String URL = service.getServiceURL();

			
			String returnData = service.getHttpTransportResponse(NAMESPACE, SOAP_ACTION, METHOD_NAME, URL, reqParamArray, context);
			
			groupAdmin = returnData;
			// A response is stored as owner only when it is non-null and shorter than 15
			// characters; longer text is still returned but not saved. The owner is stored against
			// the full room JID held in jabbID, while the request used the local part.
			if(groupAdmin!=null && groupAdmin.length() < 15){
			
			db.setAffiliationAsOwner(jabbID, groupAdmin + "@" + XMPPConnectService.XMPP_HOST);
			
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return groupAdmin;

	}

	/**
	 * Sends the get-members SOAP request for the room's local part; the list on screen comes from
	 * DatabaseManager, not from this call.
	 */
	public void getGroupParticipants(String jabberID) {
		try {

			Object[][] reqParamArray = { { "roomId", jabberID } };
			WebserviceHelper service = new WebserviceHelper();
			String NAMESPACE = service.getNamespace();
			String SOAP_ACTION = service.getGroupMembers(false);
			String METHOD_NAME = service.getGroupMembers(true);
			String URL = service.getServiceURL();

			
				service.getHttpTransportResponse(NAMESPACE, SOAP_ACTION, METHOD_NAME, URL, reqParamArray, context);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads the room's participants from the database off the main thread and binds them to the
	 * list; it is rerun after each leave or removal to refresh the display.
	 */
	public class GetParticipantsAndDisplay extends AsyncTask<ArrayList<String>, Void, ArrayList<String>> {

		List<ParticipantnfoHolder> partList;
		ArrayList<String> ret;
		ProgressDialog dialog;
		String jabbId = "";

		GetParticipantsAndDisplay(String jabberID) {

			this.jabbId = jabberID;
		}

		@Override
		protected void onPreExecute() {

			ret = new ArrayList<String>();

			partList = new ArrayList<ParticipantnfoHolder>();


		}

		@Override
		protected ArrayList<String> doInBackground(ArrayList<String>... passing) {
		
			// Replaces the empty list made in onPreExecute; ret is returned unchanged, so the
			// result passed to onPostExecute is always empty and partList carries the data.
			partList = db.getParticipantInfos(jabbId);

			return ret;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
		
			try {

				if (partList != null || !partList.isEmpty()) {

					// A new adapter is built on every run, so a refresh replaces the whole list
					// rather than updating rows.
					partAdapter = new ParticipantListAdapter(context, R.layout.chatroom_item, partList);

					participantList.setAdapter(partAdapter);
					partAdapter.notifyDataSetChanged();

					participantList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

						@Override
						public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
							// Removal is offered only while the user is still a member (button
							// shows "Exit") and the database lists the user as owner.
							if (btnExitGroup.getText().equals("Exit") && db.isAfffiliationOwner(loggedinNumber + "@" + XMPPConnectService.XMPP_HOST, jabbID)) {
								final ParticipantListAdapter adapter = (ParticipantListAdapter) parent.getAdapter();
								final ParticipantnfoHolder participantnfoHolder = adapter.getItemAtPosition(position);

								AlertDialog.Builder alert = new AlertDialog.Builder(GroupInfoActivity.this);

								alert.setTitle(getResources().getString(R.string.app_name));
								alert.setMessage("Remove " + participantnfoHolder.getJabName() + " from group");
								alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Order of removal: delete the member locally, send the
										// notice, revoke membership on the server, report to the
										// web service, then reload the list.
										if (internetUtils.isConnectedToInternet() && muc != null) {
											
								
											DatabaseManager databaseManager = new DatabaseManager(context);

											databaseManager.deletMember(participantnfoHolder.getMemberJid());
									
											dialog.dismiss();

											double date = DateTimeUtils.getCurrentDate();
											double time = DateTimeUtils.getCurrentTime();
											JSONObject messageJSON = new JSONObject();
											try {

												
												// Id is time, room local part and the user's local
												// part from the full JID: "12345@host/res" is cut at
												// "/" to "12345@host" and then at "@" to "12345".
												String idOfMessage = String.valueOf(DateTimeUtils.getCurrentTime()) + jabbID.substring(0, jabbID.indexOf("@")) + XMPPConnectService.connection.getUser().substring(0, XMPPConnectService.connection.getUser().indexOf("/")).substring(0, XMPPConnectService.connection.getUser().substring(0, XMPPConnectService.connection.getUser().indexOf("/")).indexOf("@"));
												messageJSON.put("info_message", "Participant Removal");
												messageJSON.put("idOfMessage", idOfMessage);
												messageJSON.put("configured_jid", participantnfoHolder.getParticipantNo());
												messageJSON.put("date", String.valueOf(date));
												messageJSON.put("time", String.valueOf(time));

												String chatMessage = messageJSON.toString();
											
												Message message = new Message(jabbID, Message.Type.groupchat);
												message.setBody(chatMessage);
												message.setFrom(XMPPConnectService.connection.getUser());
												muc.sendMessage(message);

												// Revoking takes the member's full JID from the
												// holder, while the web service call below takes the
												// participant number.
												muc.revokeMembership(participantnfoHolder.getMemberJid());

												startMultipleTask(new SendRemovedUserToServerTask(jabbID, participantnfoHolder.getParticipantNo()).execute());

											} catch (JSONException e) {
												e.printStackTrace();
											} catch (SmackException.NotConnectedException e) {
												e.printStackTrace();
											} catch (XMPPException e) {
												e.printStackTrace();
											} catch (SmackException e) {
												e.printStackTrace();
											}
											
											// The list is reloaded even when sending or revoking
											// threw, so it reflects the local deletion made above.
											GetParticipantsAndDisplay listparts = new GetParticipantsAndDisplay(jabbID);
											listparts.execute(new ArrayList[0]);

										} else {

											Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_SHORT).show();
										}

									}
								});
								alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								});
								alert.show();
							}
							// Returning true consumes the long click in every case, so no normal
							// click follows it, even when the removal dialog was not shown.
							return true;
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}
}
