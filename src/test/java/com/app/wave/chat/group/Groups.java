package com.app.wave.chat.group;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.xdata.Form;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.LinphoneActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.wave.AndroidSystem;
import com.app.wave.DeviceContacts;
import com.app.wave.Journeys;
import com.app.wave.MediaStoreProvider;
import com.app.wave.Pages;
import com.app.wave.R;
import com.app.wave.WebserviceHelper;
import com.app.wave.chat.GroupChatActivity;
import com.app.wave.database.DatabaseManager;
import com.app.wave.service.XMPPConnectService;

/**
 * The app's user and peers the test plays (Smack clients that join a room when invited and keep
 * the room messages they get), all in the device's contacts, with the steps a user takes on the
 * group screens.
 */
public class Groups {

	public static final String ROOMS = "@conference." + Journeys.XMPP_HOST;

	public final AndroidSystem system = new AndroidSystem();
	public final DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
	public final List<Peer> peers = new ArrayList<Peer>();
	public String me;
	MediaStoreProvider media;

	/** A peer: its number, name, connection, the rooms it joined and the room messages it got. */
	public static class Peer {
		public String number, name;
		public XMPPTCPConnection connection;
		public final Map<String, MultiUserChat> rooms = new ConcurrentHashMap<String, MultiUserChat>();
		public final List<Message> heard = new CopyOnWriteArrayList<Message>();

		/** The body of the first room message it got that passes the test, or null. */
		public JSONObject heard(Predicate<JSONObject> test) {
			for (Message message : heard) {
				try {
					JSONObject json = new JSONObject(message.getBody());
					if (test.test(json)) {
						return json;
					}
				} catch (JSONException | NullPointerException notJson) {
				}
			}
			return null;
		}

		/** The first body holding each of the keys given with their values (a null value: any). */
		public JSONObject heard(String... keysAndValues) {
			return heard(json -> {
				for (int i = 0; i < keysAndValues.length; i += 2) {
					String value = keysAndValues[i + 1];
					if (!json.has(keysAndValues[i]) || value != null && !value.equals(json.optString(keysAndValues[i]))) {
						return false;
					}
				}
				return true;
			});
		}

		MultiUserChat join(String room) throws Exception {
			MultiUserChat muc = new MultiUserChat(connection, room);
			muc.join(number);
			rooms.put(room, muc);
			return muc;
		}

		/**
		 * Creates a group as the app does (CreateChatGroupService): the room, its creation notice,
		 * the invitations, the member list and the backend's registration; returns the room.
		 */
		public String createGroup(String subject, String... members) throws Exception {
			String room = number + "_" + System.currentTimeMillis() + "_1" + ROOMS;
			MultiUserChat muc = new MultiUserChat(connection, room);
			muc.create(number);
			muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
			rooms.put(room, muc);
			muc.changeSubject(subject);
			double time = System.currentTimeMillis();
			send(room, new JSONObject().put("sender", number).put("info_message", "Group Creation").put("date", time)
					.put("time", time).put("idOfMessage", time + "created").put("grpsubject", subject)
					.put("grpjabberid", room).put("initialSubject", subject));
			JSONArray all = new JSONArray().put(number);
			for (String member : members) {
				muc.invite(member + "@" + Journeys.XMPP_HOST, new JSONObject().put("info_message", "Participant Addition")
						.put("configured_jid", member).put("sender", number).put("date", String.valueOf(time))
						.put("time", String.valueOf(time)).put("idOfMessage", time + "added").put("grpjabberid", room)
						.put("grpsubject", subject).toString());
				all.put(member);
			}
			send(room, new JSONObject().put("sender", number).put("date", String.valueOf(time + 1))
					.put("time", String.valueOf(time + 1)).put("idOfMessage", time + "joined")
					.put("HIDDENMESSAGE_PARTICIPANTADDITION", all.toString()));
			all.remove(0);
			WebserviceHelper service = new WebserviceHelper();
			Journeys.call(service, service.getAddGroupMembers(true), "Success", new Object[][] {
					{ "roomId", room.substring(0, room.indexOf("@")) }, { "subject", subject },
					{ "waveId", number }, { "arr_wavid", all.toString() } });
			return room;
		}

		/** A room message as GroupChatActivity sends it, with the given keys and values added. */
		public JSONObject body(Object... keysAndValues) throws Exception {
			double time = System.currentTimeMillis();
			JSONObject json = new JSONObject().put("latitude", 0.0).put("longitude", 0.0).put("date", time)
					.put("time", time).put("idOfMessage", time + number).put("sender", number);
			for (int i = 0; i < keysAndValues.length; i += 2) {
				json.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
			Thread.sleep(2);
			return json;
		}

		public void send(String room, JSONObject body) throws Exception {
			Message message = rooms.get(room).createMessage();
			message.setBody(body.toString());
			rooms.get(room).sendMessage(message);
		}
	}

	/** Registers the peers and the app's user, and waits for the contact sync to find the peers. */
	public static Groups start(String... names) throws Exception {
		DeviceContacts.install();
		Groups groups = new Groups();
		groups.media = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		for (String name : names) {
			final Peer peer = new Peer();
			peer.name = name;
			peer.number = Journeys.registerPeer(name);
			DeviceContacts.add(name, DeviceContacts.written(peer.number));
			peer.connection = Journeys.peer(peer.number);
			peer.connection.addPacketListener(p -> peer.heard.add((Message) p), new MessageTypeFilter(Message.Type.groupchat));
			MultiUserChat.addInvitationListener(peer.connection, (conn, room, inviter, reason, password, message) -> {
				try {
					peer.join(room);
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
			groups.peers.add(peer);
		}
		groups.me = Journeys.registerNewUser(groups.system, "Me Tester");
		assertTrue("logged in and synced", groups.system.waitFor(() -> XMPPConnectService.connection != null
				&& XMPPConnectService.connection.isAuthenticated()
				&& XMPPConnectService.connection.getUser().startsWith(groups.me + "@")
				&& groups.peers.stream().allMatch(p -> groups.db.checkIfExistsKathiTalkContatcs(p.number)), 30000));
		return groups;
	}

	public void stop() throws Exception {
		for (Peer peer : peers) {
			peer.connection.disconnect();
		}
	}

	public LinphoneActivity main() {
		return system.top(LinphoneActivity.class);
	}

	/**
	 * Creates a group from the Messages page with the given members and, if asked, an icon picked
	 * from the gallery; returns the room once every member has joined.
	 */
	public String createGroup(String subject, boolean icon, Peer... members) throws Exception {
		Pages.open(system, Pages.MESSAGES);
		shadowOf(main()).clickMenuItem(R.id.add_group);
		system.step();
		CreateChatGroup create = Pages.page(system);
		((EditText) create.getView().findViewById(R.id.edt_subject)).setText(subject);
		if (icon) {
			pickIcon(main(), create.getView().findViewById(R.id.group_icon), Color.RED);
		}
		create.getView().findViewById(R.id.btn_done).performClick();
		system.step();
		AddGroupParticipantFragment add = Pages.page(system);
		ListView contacts = add.getView().findViewById(R.id.add_participant_list);
		assertTrue("app users listed", system.waitFor(() -> contacts.getAdapter() != null
				&& contacts.getAdapter().getCount() == peers.size(), 20000));
		check(contacts, members);
		shadowOf(main()).clickMenuItem(R.id.add_contacts);
		String[] room = new String[1];
		assertTrue("members joined", system.waitFor(() -> (room[0] = db.getGroupJabberID(subject)) != null
				&& java.util.Arrays.stream(members).allMatch(p -> p.rooms.containsKey(room[0])), 30000));
		return room[0];
	}

	/** Ticks the rows of the given peers in a list of app users. */
	public void check(ListView contacts, Peer... members) {
		for (int i = 0; i < contacts.getAdapter().getCount(); i++) {
			View row = contacts.getAdapter().getView(i, null, contacts);
			String name = ((TextView) row.findViewById(R.id.name)).getText().toString();
			for (Peer peer : members) {
				if (peer.name.equals(name)) {
					((CheckBox) row.findViewById(R.id.checkBox1)).setChecked(true);
				}
			}
		}
	}

	/**
	 * Taps the icon view, chooses the gallery in the dialog and picks a new 800-pixel picture of the
	 * colour, which the crop screen hands back.
	 */
	public void pickIcon(Activity activity, View iconView, int colour) throws Exception {
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.android.camera";
		camera.activityInfo.name = "Camera";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		iconView.performClick();
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		choose.getListView().performItemClick(null, 1, 1);
		system.step();
		Intent pick = system.external.get(system.external.size() - 1);
		Uri picture = picture(800, colour);
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
		system.step();
	}

	/** A one-colour square picture put into the device's media store; its uri, as a picker gives it. */
	public Uri picture(int size, int colour) throws Exception {
		File file = File.createTempFile("picture", ".png");
		Files.write(file.toPath(), Journeys.png(size, size, colour));
		return media.add(file.toPath());
	}

	/**
	 * Opens the group's chat from its row on the Messages page, once the app has stored what the
	 * room sent: it does so on Smack's thread through the database's one shared cursor, which the
	 * chat screen's first read on the UI thread would otherwise meet.
	 */
	public GroupChatActivity openChat(String subject) {
		long[] rows = { -1, System.currentTimeMillis() };
		system.waitFor(() -> {
			long now = android.database.DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "tbl_chatHistory");
			if (now != rows[0]) {
				rows[0] = now;
				rows[1] = System.currentTimeMillis();
			}
			return System.currentTimeMillis() - rows[1] > 1000;
		}, 10000);
		Pages.open(system, Pages.MESSAGES);
		ListView buddies = main().findViewById(R.id.lst_buddies);
		assertTrue("group listed", system.waitFor(() -> Pages.texts(buddies, R.id.txt_buddy_name).contains(subject), 20000));
		Pages.rows(buddies).get(Pages.texts(buddies, R.id.txt_buddy_name).indexOf(subject)).findViewById(R.id.holder).performClick();
		assertTrue(system.waitFor(() -> system.top(GroupChatActivity.class) != null, 10000));
		return system.top(GroupChatActivity.class);
	}

	/** Opens the group's info screen from the group chat's menu. */
	public GroupInfoActivity openInfo(String subject) {
		GroupChatActivity chat = openChat(subject);
		shadowOf(chat).clickMenuItem(R.id.grp_edit);
		assertTrue(system.waitFor(() -> system.top(GroupInfoActivity.class) != null, 10000));
		return system.top(GroupInfoActivity.class);
	}

	/** The members the backend holds for the room. */
	public static String members(String room) {
		WebserviceHelper service = new WebserviceHelper();
		return Journeys.call(service, service.getGroupMembers(true).trim(), "",
				new Object[][] { { "roomId", room.substring(0, room.indexOf("@")) } });
	}
}
