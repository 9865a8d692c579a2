package com.app.wave.service;

import static com.app.wave.Journeys.XMPP_HOST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.app.wave.AndroidSystem;
import com.app.wave.DeviceContacts;
import com.app.wave.Journeys;
import com.app.wave.R;
import com.app.wave.chat.ChatActivity;
import com.app.wave.chat.valueholders.ChatValueHolder;
import com.app.wave.database.DatabaseManager;
import com.app.wave.models.BuddyValueHolder;

/** The receiving side of one-to-one chat: what a peer sends lands in the chat history and the buddy list. */
@RunWith(RobolectricTestRunner.class)
public class XMPPConnectServiceTest {

	AndroidSystem system = new AndroidSystem();
	DatabaseManager db;
	String me, other;
	XMPPTCPConnection peer;
	List<String> peerGot = new CopyOnWriteArrayList<String>();

	/** A registered user on the main screen, whose service is logged in, and a peer. */
	@Before
	public void userAndPeer() throws Exception {
		DeviceContacts.install();
		me = Journeys.registerNewUser(system, "Me Tester");
		other = Journeys.registerPeer("Pat Peer");
		peer = Journeys.peer(other);
		peer.addPacketListener(p -> peerGot.add(((Message) p).getBody()), new MessageTypeFilter(Message.Type.chat));
		db = new DatabaseManager(RuntimeEnvironment.getApplication());
		assertTrue("logged in", system.waitFor(() -> XMPPConnectService.connection != null
				&& XMPPConnectService.connection.isAuthenticated()
				&& XMPPConnectService.connection.getUser().startsWith(me + "@"), 20000));
	}

	@Test
	public void storesIncomingMessageAndSendsReceipt() throws Exception {
		send(text("hello", "m1", System.currentTimeMillis()));
		assertTrue("stored", system.waitFor(() -> history().size() == 1 && buddy() != null, 20000));
		ChatValueHolder row = history().get(0);
		assertEquals("hello", row.getChatText());
		assertEquals("incoming", row.getIsInOut());
		assertEquals("0", row.getIsRead());
		assertEquals("hello", buddy().getRecentChat());
		assertTrue("receipt", system.waitFor(() -> peerGot.contains("{\"responseStatus\":\"Received message\",\"idOfMessage\":\"m1\"}"), 20000));
	}

	@Test
	public void duplicateIsStoredOnceAndUnknownReceiptChangesNothing() throws Exception {
		// The app's own message, not yet confirmed.
		Activity main = system.top();
		main.startActivity(new Intent(main, ChatActivity.class).putExtra("user_to", other + "@" + XMPP_HOST)
				.putExtra("user_from", me + "@" + XMPP_HOST));
		system.step();
		ChatActivity chat = system.top(ChatActivity.class);
		((EditText) chat.findViewById(R.id.message)).setText("mine");
		chat.findViewById(R.id.btn_chat_send).performClick();
		assertEquals("Sending", history().get(0).getMsgStatus());

		long time = System.currentTimeMillis();
		send(text("twice", "m2", time));
		send(text("twice", "m2", time));
		send(new JSONObject().put("responseStatus", "Received message").put("idOfMessage", "no-such-id"));
		send(text("after", "m3", time + 1000));
		assertTrue(system.waitFor(() -> history().size() == 3 && history().get(2).getChatText().equals("after"), 20000));
		assertEquals("mine", history().get(0).getChatText());
		assertEquals("Sending", history().get(0).getMsgStatus());
		assertEquals("twice", history().get(1).getChatText());
		assertEquals("incoming", history().get(1).getMsgStatus());
	}

	/** A text message as ChatActivity sends it. */
	static JSONObject text(String message, String id, long time) throws Exception {
		return new JSONObject().put("message", message).put("latitude", 0.0).put("longitude", 0.0)
				.put("date", (double) time).put("time", (double) time).put("idOfMessage", id);
	}

	void send(JSONObject body) throws Exception {
		Message msg = new Message(me + "@" + XMPP_HOST, Message.Type.chat);
		msg.setBody(body.toString());
		peer.sendPacket(msg);
	}

	List<ChatValueHolder> history() {
		return db.getChatHistory(other + "@" + XMPP_HOST, me + "@" + XMPP_HOST);
	}

	BuddyValueHolder buddy() {
		for (BuddyValueHolder buddy : db.getBuddies()) {
			if (buddy.getBuddyNumber().equals(other + "@" + XMPP_HOST)) {
				return buddy;
			}
		}
		return null;
	}
}
