/*
 * A peer creates a group that includes the app's user and sends four kinds of room message, then
 * the service is made to rejoin its rooms and the stored history must still hold each message
 * once. Groups.start registers the peer and the user and waits for the contact sync. The peer's
 * createGroup invites the user. texts reads back the incoming rows, and peersLeave disconnects the
 * peer after each test.
 */
package com.app.wave.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.app.wave.Journeys;
import com.app.wave.chat.group.Groups;
import com.app.wave.chat.valueholders.ChatValueHolder;

/** XMPPConnectService's group listener: room history replayed on a rejoin. */
@RunWith(RobolectricTestRunner.class)
public class XMPPConnectServiceGroupsTest {

	Groups groups;

	@After
	public void peersLeave() throws Exception {
		groups.stop();
	}

	@Test
	public void replayedRoomMessagesAreStoredOnce() throws Exception {
		groups = Groups.start("Alice Group");
		Groups.Peer alice = groups.peers.get(0);
		String room = alice.createGroup("Replay", groups.me);
		// The group is stored under its subject only once the app has joined the room, so sending
		// before this could race the join.
		assertTrue("joined", groups.system.waitFor(() -> groups.db.getGroupName(room).equals("Replay"), 20000));
		alice.send(room, alice.body("message", "first"));
		// The stored text is "image" for a picture URL, "location" for a geo body with location
		// fields and "Contact" for a shared contact, as the final list shows.
		alice.send(room, alice.body("image", "https://media.example/a.png", "placeHolderImage", ""));
		alice.send(room, alice.body("image", "geo:1.0,2.0", "placeHolderImage", "", "locationSharedImageData", "",
				"locationSharedLatitude", 1.0, "locationSharedLongitude", 2.0));
		alice.send(room, alice.body("sharedContactName", "Carol", "sharedContactNumber", "12025550111"));
		// Waiting for the last message sent before the rejoin keeps the replayed history from
		// overlapping the first deliveries.
		assertTrue(groups.system.waitFor(() -> texts(room).contains("Contact"), 20000));

		// On a reconnection the service joins its rooms again, and the room sends its history.
		groups.system.service(XMPPConnectService.class).rejoinAllGroups();
		// This message is sent after the rejoin and serves as a marker: once it is stored, the
		// comparison below runs.
		alice.send(room, alice.body("message", "after"));
		assertTrue(groups.system.waitFor(() -> texts(room).contains("after"), 20000));
		// Each text appearing exactly once, in sending order, is what shows that the replayed
		// history was not stored a second time.
		assertEquals(List.of("first", "image", "location", "Contact", "after"), texts(room));
	}

	/** The texts of the room's incoming rows. */
	List<String> texts(String room) {
		List<String> texts = new ArrayList<String>();
		// History is read for the room and the user's full JID; only incoming rows are kept, so
		// anything the user sent is excluded.
		for (ChatValueHolder row : Journeys.read(() -> groups.db.getChatHistory(room, groups.me + "@" + Journeys.XMPP_HOST))) {
			if (row.getIsInOut().equals("incoming")) {
				texts.add(row.getChatText());
			}
		}
		return texts;
	}
}
