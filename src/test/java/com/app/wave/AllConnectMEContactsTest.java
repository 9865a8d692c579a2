/*
 * Drives the all-contacts page end to end under Robolectric. It seeds two device contacts, one of
 * them a registered peer, and registers the tester. It then checks the list order, the app-user
 * marker, search filtering, and that a contact's Dial places a SIP call. Each expected UI change
 * is polled with system.waitFor under a timeout, and clicks are followed by system.step before
 * their result is read.
 */
package com.app.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.ConnectmeContact;
import org.linphone.InCallActivity;
import org.linphone.LinphoneManager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.wave.database.DatabaseManager;

/** The all-contacts page: the device's contacts, the app's users marked, search, and a row's page. */
@RunWith(RobolectricTestRunner.class)
public class AllConnectMEContactsTest {

	@Test
	public void listsMarksSearchesAndOpensAContact() throws Exception {
		DeviceContacts.install();
		String alice = Journeys.registerPeer("Alice Peer");
		// Carol's number is never registered as a peer, so she serves as the contact without the
		// app.
		String carol = "1" + Journeys.newPhoneNumber();
		DeviceContacts.add("Alice Peer", DeviceContacts.written(alice));
		DeviceContacts.add("Carol Stranger", DeviceContacts.written(carol));
		AndroidSystem system = new AndroidSystem();
		Journeys.registerNewUser(system, "Me Tester");
		DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
		// The page opens only after Alice is stored as an app contact, so the marker checks below
		// don't depend on sync timing.
		assertTrue(system.waitFor(() -> db.checkIfExistsKathiTalkContatcs(alice), 30000));

		AllConnectMEContacts page = Pages.open(system, Pages.ALL_CONTACTS);
		ListView list = page.getView().findViewById(R.id.contactsList);
		// Alice before Carol matches the display-name order of the contacts query.
		assertTrue(system.waitFor(() -> Pages.texts(list, R.id.name).equals(Arrays.asList("Alice Peer", "Carol Stranger")), 20000));
		List<View> rows = Pages.rows(list);
		// The marker is the kathitalk view's background: it is set on Alice's row and absent on
		// Carol's.
		assertNotNull("app user marked", rows.get(0).findViewById(R.id.kathitalk).getBackground());
		assertNull(rows.get(1).findViewById(R.id.kathitalk).getBackground());

		EditText search = page.getView().findViewById(R.id.edtValue1);
		search.setText("car");
		assertTrue(system.waitFor(() -> Pages.texts(list, R.id.name).equals(Arrays.asList("Carol Stranger")), 20000));
		search.setText("carx");
		// "carx" matches no one, so the list empties; typing "car" again checks that filtering
		// recovers.
		assertTrue("no match, no rows", system.waitFor(() -> list.getAdapter().getCount() == 0, 20000));
		search.setText("car");
		assertTrue(system.waitFor(() -> list.getAdapter().getCount() == 1, 20000));

		// A row opens the contact's page, whose Dial calls the number.
		Pages.rows(list).get(0).findViewById(R.id.layout).performClick();
		system.step();
		ConnectmeContact contact = Pages.page(system);
		assertEquals(carol, ((TextView) contact.getView().findViewById(R.id.numeroOrAddress)).getText().toString());
		contact.getView().findViewById(R.id.dial).performClick();
		system.step();
		assertNotNull(system.top(InCallActivity.class));
		// The callee's user name equals Carol's number, so the dialled number reached the engine
		// as shown.
		assertEquals(carol, LinphoneManager.getLc().getCurrentCall().getRemoteAddress().getUserName());
		// Ends the call and steps, so no call stays live after the test.
		LinphoneManager.getLc().terminateCall(LinphoneManager.getLc().getCurrentCall());
		system.step();
	}
}
