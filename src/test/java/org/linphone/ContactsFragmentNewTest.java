/*
 * Drives the contacts page through the app's screens: after the app's user registers and the
 * start-up sync marks peers as app users, the tests check the full list and the app users' tab,
 * search, opening a chat, a sync from the menu, a call, reloading on every show, and sharing a
 * contact twice to the same user. Each test fills the device contacts before the user registers,
 * so the sync at start-up sees them. waveTab switches to the app users' tab and waits for exactly
 * the names given.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.app.wave.AndroidSystem;
import com.app.wave.DeviceContacts;
import com.app.wave.Journeys;
import com.app.wave.Pages;
import com.app.wave.R;
import com.app.wave.chat.ChatActivity;
import com.app.wave.chat.valueholders.ChatValueHolder;
import com.app.wave.database.DatabaseManager;
import com.app.wave.service.XMPPConnectService;

/** The contacts page: all contacts and the app's users, search, call, chat, share and sync. */
@RunWith(RobolectricTestRunner.class)
public class ContactsFragmentNewTest {

	@Test
	public void listsSearchesChatsSyncsAndCalls() throws Exception {
		DeviceContacts.install();
		String alice = Journeys.registerPeer("Alice Peer");
		DeviceContacts.add("Alice Peer", DeviceContacts.written(alice));
		// Carol's number is never registered, so she appears in the full list but not among the
		// app's users.
		DeviceContacts.add("Carol Stranger", DeviceContacts.written("1" + Journeys.newPhoneNumber()));
		AndroidSystem system = new AndroidSystem();
		Journeys.registerNewUser(system, "Me Tester");
		DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
		assertTrue(system.waitFor(() -> db.checkIfExistsKathiTalkContatcs(alice), 30000));

		ContactsFragmentNew page = Pages.open(system, Pages.CONTACTS);
		ListView all = page.getView().findViewById(R.id.contactsList);
		// The full list must show exactly these two names in this order.
		assertTrue(system.waitFor(() -> Pages.texts(all, R.id.name).equals(Arrays.asList("Alice Peer", "Carol Stranger")), 20000));
		List<View> rows = Pages.rows(all);
		// Only an app user's row gives the kathitalk view a background: Alice in row 0 has one,
		// Carol in row 1 none.
		assertNotNull("app user marked", rows.get(0).findViewById(R.id.kathitalk).getBackground());
		assertNull(rows.get(1).findViewById(R.id.kathitalk).getBackground());

		EditText search = page.getView().findViewById(R.id.edtValue1);
		search.setText("car");
		// "car" matches only Carol.
		assertTrue(system.waitFor(() -> Pages.texts(all, R.id.name).equals(Arrays.asList("Carol Stranger")), 20000));
		search.setText("zzz");
		// A search with no match leaves the list empty instead of falling back to every contact.
		assertTrue("no match, no rows", system.waitFor(() -> all.getAdapter().getCount() == 0, 20000));

		// The app's users: a row opens a chat with the user.
		ListView wave = waveTab(system, page, "Alice Peer");
		Pages.rows(wave).get(0).findViewById(R.id.message_icon).performClick();
		system.step();
		// The chat is addressed to the peer's number at the XMPP host.
		assertEquals(alice + "@" + Journeys.XMPP_HOST, system.top(ChatActivity.class).getIntent().getStringExtra("user_to"));
		// Closing the chat returns to the main screen before the sync step.
		system.top().finish();
		system.step();

		// Sync finds a contact that became a user since the last sync.
		String erin = Journeys.registerPeer("Erin Late");
		DeviceContacts.add("Erin Late", DeviceContacts.written(erin));
		// Erin was added after start-up, so the tab still lists only Alice until a sync runs.
		wave = waveTab(system, page, "Alice Peer");
		// The sync from the menu must find Erin, who registered after the last sync.
		shadowOf(system.top()).clickMenuItem(R.id.sync);
		assertTrue(system.waitFor(() -> db.checkIfExistsKathiTalkContatcs(erin), 30000));

		// A row calls the user.
		Pages.rows(wave).get(0).findViewById(R.id.kathitalk).performClick();
		system.step();
		assertNotNull(system.top(InCallActivity.class));
		// The call goes to Alice's number as the remote user name.
		assertEquals(alice, LinphoneManager.getLc().getCurrentCall().getRemoteAddress().getUserName());
		// The call is ended so that no call is left running when the test finishes.
		LinphoneManager.getLc().terminateCall(LinphoneManager.getLc().getCurrentCall());
		system.step();
	}

	/** Every show loads the contacts again, while the list shows those of the show before. */
	@Test
	public void showsEveryContactOnEachShow() throws Exception {
		DeviceContacts.install();
		// Forty contacts, for example i = 7 gives "Contact 07" with number 12025550007; the
		// two-digit names sort in the order they were added.
		for (int i = 0; i < 40; i++) {
			DeviceContacts.add(String.format("Contact %02d", i), "1202555" + String.format("%04d", i));
		}
		AndroidSystem system = new AndroidSystem();
		Journeys.registerNewUser(system, "Me Tester");
		// The page is shown four times, leaving for the keypad between shows.
		for (int show = 0; show < 4; show++) {
			ContactsFragmentNew page = Pages.open(system, Pages.CONTACTS);
			ListView all = page.getView().findViewById(R.id.contactsList);
			assertTrue(system.waitFor(() -> all.getAdapter() != null && all.getAdapter().getCount() == 40, 20000));
			// The last row being "Contact 39" shows the full set was loaded on this show.
			assertEquals("Contact 39", Pages.texts(all, R.id.name).get(39));
			Pages.open(system, Pages.KEYPAD);
		}
	}

	@Test
	public void sharesAContactOncePerBuddy() throws Exception {
		DeviceContacts.install();
		String alice = Journeys.registerPeer("Alice Peer");
		DeviceContacts.add("Alice Peer", DeviceContacts.written(alice));
		AndroidSystem system = new AndroidSystem();
		String me = Journeys.registerNewUser(system, "Me Tester");
		DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
		// Sharing sends chat messages, so the test also waits for the app's XMPP login as this
		// user.
		assertTrue(system.waitFor(() -> db.checkIfExistsKathiTalkContatcs(alice)
				&& XMPPConnectService.connection != null && XMPPConnectService.connection.isAuthenticated()
				&& XMPPConnectService.connection.getUser().startsWith(me), 30000));
		XMPPTCPConnection peer = Journeys.peer(alice);
		List<String> received = new CopyOnWriteArrayList<String>();
		// The peer keeps the body of every chat message it receives, in arrival order.
		peer.addPacketListener(p -> received.add(((Message) p).getBody()), new MessageTypeFilter(Message.Type.chat));

		// The page is given a contact to share: the message icon sends it to the user tapped.
		Contact shared = new Contact(null, "Carol Shared");
		shared.setPhoneNumber("12025550123");
		Bundle args = new Bundle();
		args.putSerializable("Contact", shared);
		// Opens the contacts page with the contact to share in its arguments.
		LinphoneActivity.instance().changeCurrentFragment(FragmentsAvailable.CONTACTS, args);
		system.step();
		ContactsFragmentNew page = Pages.page(system);
		Pages.rows(waveTab(system, page, "Alice Peer")).get(0).findViewById(R.id.message_icon).performClick();
		system.step();
		assertNotNull(system.top(ChatActivity.class));
		system.top().finish();
		system.step();

		// So does the Message button of the user's page.
		Pages.rows(waveTab(system, page, "Alice Peer")).get(0).findViewById(R.id.layout).performClick();
		system.step();
		ConnectmeContact detail = Pages.page(system);
		detail.getView().findViewById(R.id.message_icon).performClick();
		system.step();

		// One message for each of the two ways of sharing.
		assertTrue(system.waitFor(() -> received.size() == 2, 20000));
		// The second body is JSON naming the shared contact.
		assertTrue(received.get(1).contains("\"sharedContactName\":\"Carol Shared\""));
		// The chat history between Alice and the app's user, read through Journeys.read.
		List<ChatValueHolder> chats = Journeys.read(() -> db.getChatHistory(alice + "@" + Journeys.XMPP_HOST, me + "@" + Journeys.XMPP_HOST));
		assertEquals(2, chats.size());
		// The second history entry holds the shared contact's number.
		assertEquals("12025550123", chats.get(1).getContact_number());
		// Both shares went to the same user, so there is still one buddy row.
		assertEquals("one buddy row", 1, db.getBuddies().size());
		assertEquals(alice + "@" + Journeys.XMPP_HOST, db.getBuddies().get(0).getBuddyNumber());
	}

	/** Shows the app's users' tab and waits for the rows of the given names. */
	static ListView waveTab(AndroidSystem system, ContactsFragmentNew page, String... names) {
		// Tapping linphoneContacts shows the app users' list, kathiList.
		page.getView().findViewById(R.id.linphoneContacts).performClick();
		ListView wave = page.getView().findViewById(R.id.kathiList);
		assertTrue(system.waitFor(() -> Pages.texts(wave, R.id.name).equals(Arrays.asList(names)), 20000));
		return wave;
	}
}
