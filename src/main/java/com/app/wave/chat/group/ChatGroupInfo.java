/*
 * Shows a group's subject and participants, with buttons to add participants or leave the group,
 * and holds helpers that create, configure and rejoin multi-user chat rooms. onCreateView reads
 * the JID and subject from the fragment arguments, fetches bookmarked conferences when connected,
 * and starts GetParticipantsAndDisplay to load participants from the database off the main thread.
 * createMultiUserChatGroup and rejoinGroup both set up a room through setMultiUserChatConfig. Only
 * createMultiUserChatGroup registers this fragment as the invitation listener, and
 * invitationReceived then joins any room it is invited to. The muc field is shared by these paths,
 * and onDestroy uses it to decide whether to unregister.
 */
package com.app.wave.chat.group;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.app.wave.R;
import com.app.wave.adapters.ParticipantListAdapter;
import com.app.wave.chat.valueholders.ParticipantnfoHolder;
import com.app.wave.database.DatabaseManager;
import com.app.wave.service.XMPPConnectService;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.bookmarks.BookmarkManager;
import org.jivesoftware.smackx.bookmarks.Bookmarks;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.disco.packet.DiscoverItems;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.provider.MUCUserProvider;
import org.jivesoftware.smackx.pubsub.AccessModel;
import org.jivesoftware.smackx.pubsub.ConfigureForm;
import org.jivesoftware.smackx.pubsub.FormType;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.SimplePayload;
import org.jivesoftware.smackx.xdata.Form;
import org.linphone.LinphoneActivity;
import org.linphone.mediastream.Log;

public class ChatGroupInfo extends Fragment implements View.OnClickListener,
		InvitationListener {

	public Button btnAddParticipants;
	public Button btnExitGroup;
	ListView participantList;
    EditText edtSubject;
	public Context context;
	public DatabaseManager db;
	/**
	 * Static, so the subject captured in onClick stays readable after this fragment instance is
	 * gone.
	 */
	public static String strSubject = "";
	SharedPreferences mPref;
	ParticipantListAdapter partAdapter;
	String jabbID = "";
	String subName = "";
	MultiUserChat muc;
	String loggedinNumber = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.chat_group_info, container, false);
		// The host activity serves as context. The title call below casts it, so the fragment must
		// be hosted by LinphoneActivity.
		context = getActivity();
		db = new DatabaseManager(context);
		((LinphoneActivity) context).setTitle(getResources().getString(
				R.string.add_new_group));
		mPref = PreferenceManager.getDefaultSharedPreferences(context);
		mPref.getString(getString(R.string.pref_xmpp_server), "");
		loggedinNumber = mPref.getString(getString(R.string.connectmeuser),
				"");
		setHasOptionsMenu(true);
		Bundle bun = getArguments();
		if (bun != null) {
			jabbID = bun.getString("jabberID");
			subName = bun.getString("subject");
		}

		Log.i("wave",  "JABTEST jabbID >>" + jabbID);
		Log.i("wave",  "JABTEST subName >>" + subName);

		participantList = (ListView) view.findViewById(R.id.lstHelpDesk);
		btnAddParticipants = (Button) view
				.findViewById(R.id.btn_add_participants);
        edtSubject = (EditText) view.findViewById(R.id.edt_subject);
		btnAddParticipants.setOnClickListener(this);

		btnExitGroup = (Button) view.findViewById(R.id.exit_group_button);
		btnExitGroup.setOnClickListener(this);
        edtSubject.setText(subName);

		try {
			// Bookmarks are fetched only while connected. Smack errors are printed and do not stop
			// the view from being built.
			if (XMPPConnectService.connection.isConnected()) {

				BookmarkManager bm = BookmarkManager.getBookmarkManager(XMPPConnectService.connection);

				bm.getBookmarkedConferences();
				Log.i("ono");
			}
		} catch (XMPPException e) {
			e.printStackTrace();
		} catch (SmackException e) {
			e.printStackTrace();
		}

		// The task takes the JID as read from the arguments. The empty array is passed because
		// doInBackground ignores its parameters.
		GetParticipantsAndDisplay getTask = new GetParticipantsAndDisplay(
				jabbID);
		getTask.execute(new ArrayList[0]);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		// Until a room is set up here muc is null and no listener was added.
		if (muc != null) {
			MultiUserChat.removeInvitationListener(XMPPConnectService.connection, this);
		}
		super.onDestroy();

	}

	/**
	 * onPreExecute seeds empty lists, doInBackground replaces partList with the database rows for
	 * the JID, and onPostExecute binds an adapter on the UI thread. A null or empty result leaves
	 * the list without an adapter.
	 */
	public class GetParticipantsAndDisplay extends
			AsyncTask<ArrayList<String>, Void, ArrayList<String>> {
		ArrayList<String> ret;
		List<ParticipantnfoHolder> partList;
		ProgressDialog dialog;
		String jabbId = "";

		GetParticipantsAndDisplay(String jabberID) {
			this.jabbId = jabberID;
		}

		@Override
		protected void onPreExecute() {
			this.ret = new ArrayList<String>();
			this.partList = new ArrayList<ParticipantnfoHolder>();
		}

		@Override
		protected ArrayList<String> doInBackground(
				ArrayList<String>... passing) {
			this.partList = db.getParticipantInfos(this.jabbId);

			// ret is always the empty list from onPreExecute, and onPostExecute ignores it.
			return ret;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			try {

				if (this.partList != null && !this.partList.isEmpty()) {
					partAdapter = new ParticipantListAdapter(context,
							R.layout.chatroom_item, this.partList);
					participantList.setAdapter(partAdapter);
					partAdapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Steps run in order: accept defaults, apply settings, join as the login number, set the
	 * subject and nickname, then invite. One catch covers them all, so a failure skips every later
	 * step silently.
	 */
	public void rejoinGroup(String jabbID, XMPPTCPConnection xmppConnection,
			String subName, String nickName) {
		try {
			this.muc = new MultiUserChat(xmppConnection, jabbID);
			// An empty submit form accepts the server's default room settings, following the
			// XEP-0045 instant-room pattern. The specific answers are then sent by
			// setMultiUserChatConfig.
			muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
			setMultiUserChatConfig(muc);
			muc.join(loggedinNumber);
			muc.changeSubject(subName);
			muc.changeNickname(nickName);
			sendInvite(muc, "aaabb");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The room is created with the group ID as nickname, then joined again under the login number.
	 * The database row and the later node setup happen only if every earlier step succeeds.
	 * Returns whether they did.
	 */
	public boolean createMultiUserChatGroup(String jabberGroupID,
			XMPPTCPConnection xmppConnection, String subName,
			String nickName) {
		try {

			this.muc = new MultiUserChat(xmppConnection, jabberGroupID);
			 // The group ID itself is the creator's nickname. The join that follows switches to
			 // the login number.
			 muc.create(jabberGroupID);

			muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
			setMultiUserChatConfig(muc);
			muc.join(loggedinNumber);
			muc.changeSubject(subName);
			muc.changeNickname(nickName);

			// Maps the x element in the muc#user namespace to MUCUserProvider, so Smack can parse
			// invitation payloads for the listener added next.
			ProviderManager.addExtensionProvider("x",
					"http://jabber.org/protocol/muc#user",
					new MUCUserProvider());

			// This is paired with the removal in onDestroy. That removal happens only when muc is
			// non-null, which holds here because muc was set above.
			MultiUserChat.addInvitationListener(xmppConnection, this);

			muc.addInvitationRejectionListener(new InvitationRejectionListener() {

				public void invitationDeclined(String arg0, String arg1) {
					Log.i("cmp", "invitationDeclined");

				}
			});

			DatabaseManager dbMannager = new DatabaseManager(context);
			dbMannager.insertGroupinfo(jabberGroupID, subName);

			setBookMark();
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * nextInt(24999) yields 0 through 24998 inclusive.
	 */
	public int randomNumber() {
		int randomNumber = 0;
		randomNumber = (new Random().nextInt(24999));
		return randomNumber;
	}

	/**
	 * Creates a pubsub leaf node with non-persistent items, payload delivery and open access, then
	 * publishes one fixed XML payload to it. Any failure is printed and ignored, so
	 * createMultiUserChatGroup still returns true.
	 */
	public void setBookMark() {
		try {
			Bookmarks bookmarks = new Bookmarks();

			ConfigureForm form = new ConfigureForm(FormType.submit);
			form.setPersistentItems(false);
			form.setDeliverPayloads(true);
			form.setAccessModel(AccessModel.open);

			PubSubManager mgr = new PubSubManager(
					XMPPConnectService.connection,
					"pubsub.xmpp-host.example");
			LeafNode myNode = (LeafNode) mgr.createNode("TestNode");

			myNode.sendConfigurationForm(form);
			String elementNamespace = "pubsub:testnode:elementname";
			String elementId = "elementname";
			String xml = "<elementname>my content</elementname>";
			SimplePayload simplePayload = new SimplePayload(elementId,
					elementNamespace, xml);

			PayloadItem payloadItem = new PayloadItem(simplePayload);
			myNode.publish(payloadItem);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Invites a fixed user, grants that user admin, runs service discovery on the room, and stores
	 * a bookmark for it. Each catch prints its exception and returns normally.
	 */
	public void sendInvite(MultiUserChat muc, String invite) {
		try {
			muc.invite(
					"15550100001@xmpp-host.example",
					"aaabb");
			muc.grantAdmin("15550100001@xmpp-host.example");
			String room = muc.getRoom();

			muc.getOccupants();

			ServiceDiscoveryManager discoManager = ServiceDiscoveryManager
					.getInstanceFor(XMPPConnectService.connection);

			DiscoverItems discoItems = discoManager.discoverItems(room);

			List<DiscoverItems.Item> items = discoItems.getItems();

			Bookmarks bookmarks = new Bookmarks();
			BookmarkManager bm = BookmarkManager.getBookmarkManager(XMPPConnectService.connection);

			// Arguments are name, room JID, autojoin, nickname (the connection's full user) and
			// password. With autojoin true, clients that honour bookmarks rejoin the room at
			// login.
			bm.addBookmarkedConference("aabb", room, true,
					XMPPConnectService.connection.getUser(), "success");

			Log.i("@@@");
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		} catch (XMPPException.XMPPErrorException e) {
			e.printStackTrace();
		} catch (SmackException.NoResponseException e) {
			e.printStackTrace();
		} catch (XMPPException e) {
			e.printStackTrace();
		} catch (SmackException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Answers four fields of the room's configuration form: public, persistent, subject changeable
	 * by occupants, and members only. Errors are printed and not rethrown, so callers continue
	 * even when configuration fails.
	 */
	private void setMultiUserChatConfig(MultiUserChat muc) {
		try {
			Form form = muc.getConfigurationForm();
			Form answerForm = form.createAnswerForm();

			answerForm.setAnswer("muc#roomconfig_publicroom", true);
			answerForm.setAnswer("muc#roomconfig_persistentroom", true);
			answerForm.setAnswer("muc#roomconfig_changesubject", true);
			answerForm.setAnswer("muc#roomconfig_membersonly", true);
			muc.sendConfigurationForm(answerForm);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btnAddParticipants) {
			// The subject is stored untrimmed, exactly as typed, before the host opens the
			// participant page.
			strSubject = edtSubject.getText().toString();
			LinphoneActivity.instance().addGroupParticipantPage(strSubject);
		}

		if (v == btnExitGroup) {
			// Joins with the JID as nickname, reapplies configuration, rejoins as the login
			// number, grants and then revokes membership for the JID, and leaves. The local group
			// row is deleted only if every one of these calls succeeds.
			MultiUserChat multiUserChat = new MultiUserChat(
					XMPPConnectService.connection, jabbID);

			try {
				multiUserChat.createOrJoin(jabbID);
				multiUserChat.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
				setMultiUserChatConfig(multiUserChat);
				multiUserChat.join(loggedinNumber);
				multiUserChat.grantMembership(jabbID);
				multiUserChat.revokeMembership(jabbID);
				multiUserChat.leave();
				db = new DatabaseManager(context);
				db.deleteGroup(jabbID, subName);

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
	}

	/**
	 * Under Smack's listener signature, arg1 is the room address, arg2 the inviter, arg3 the
	 * reason, arg4 the password and arg5 the invitation message.
	 */
	@Override
	public void invitationReceived(XMPPConnection arg0,
			String arg1, String arg2, String arg3, String arg4, Message arg5) {
		try{

			Log.i("invitation success","invitation success");

			// Joins the room that the invitation names.
			muc = new MultiUserChat(arg0, arg1);
			muc.join(loggedinNumber);
			muc.sendMessage("I joined this room!! Bravo!!");
		}catch (SmackException.NoResponseException e) {
			e.printStackTrace();
		} catch (XMPPException.XMPPErrorException e) {
			e.printStackTrace();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		} catch (XMPPException e) {
			e.printStackTrace();
		}

		// Logged after the try, so it also appears when joining failed.
		Log.e("abc", "join room successfully");

	}
}
