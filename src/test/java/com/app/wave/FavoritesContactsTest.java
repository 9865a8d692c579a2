/*
 * Walks through the favourites page for a registered user, with one other app user in the device
 * contacts: the peer is added from the add-favourite list, then messaged, called and removed with
 * a long press. The page's empty message is checked both before the add and after the removal.
 */
package com.app.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.InCallActivity;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.app.wave.chat.ChatActivity;
import com.app.wave.database.DatabaseManager;

/** Favourites: add one of the app's users, list, call, chat, and remove on a long press. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesContactsTest {

	@Test
	public void addsCallsChatsAndRemovesAFavourite() throws Exception {
		// The contacts provider must exist before the app starts, so that it reads the peer's
		// contact on its first run.
		DeviceContacts.install();
		String alice = Journeys.registerPeer("Alice Peer");
		// Stores the peer in the formatted way a device writes numbers, for example "+1
		// 201-555-0123"; the provider's phone lookup compares digits only.
		DeviceContacts.add("Alice Peer", DeviceContacts.written(alice));
		AndroidSystem system = new AndroidSystem();
		Journeys.registerNewUser(system, "Me Tester");
		DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
		// Waits until the app's database records the peer as one of its users; until then the add
		// list would not offer her.
		assertTrue(system.waitFor(() -> db.checkIfExistsKathiTalkContatcs(alice), 30000));

		FavoritesContacts favorites = Pages.open(system, Pages.FAVORITES);
		TextView result = favorites.getView().findViewById(R.id.txt_result);
		assertTrue(system.waitFor(() -> result.getText().toString().equals("No numbers added in favorites"), 20000));

		shadowOf(system.top()).clickMenuItem(R.id.addFriend);
		system.step();
		AddFavoriteFragment add = Pages.page(system);
		ListView users = add.getView().findViewById(R.id.lstFavoriteContact);
		assertTrue(system.waitFor(() -> Pages.texts(users, R.id.name).equals(Arrays.asList("Alice Peer")), 20000));
		// Tapping the only row adds that user and shows a toast.
		users.performItemClick(Pages.rows(users).get(0), 0, 0);
		system.step();
		assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());

		// Fetches the current page again, as the add screen was on top in the meantime.
		favorites = Pages.page(system);
		ListView list = favorites.getView().findViewById(R.id.lst_favorites);
		assertTrue(system.waitFor(() -> Pages.texts(list, R.id.txt_contact_name).equals(Arrays.asList("Alice Peer")), 20000));

		Pages.rows(list).get(0).findViewById(R.id.btn_msg).performClick();
		system.step();
		// The chat is addressed to the peer's number at the XMPP host.
		assertEquals(alice + "@" + Journeys.XMPP_HOST, system.top(ChatActivity.class).getIntent().getStringExtra("user_to"));
		// AndroidSystem.step sees the finishing chat activity, destroys it and resumes the main
		// screen below it.
		system.top().finish();
		system.step();

		Pages.rows(list).get(0).findViewById(R.id.btn_call).performClick();
		system.step();
		assertNotNull(system.top(InCallActivity.class));
		assertEquals(alice, LinphoneManager.getLc().getCurrentCall().getRemoteAddress().getUserName());
		// Ends the call through the core rather than the UI; the wait then covers the in-call
		// screen closing.
		LinphoneManager.getLc().terminateCall(LinphoneManager.getLc().getCurrentCall());
		assertTrue(system.waitFor(() -> system.top(LinphoneActivity.class) != null, 20000));

		View row = Pages.rows(list).get(0);
		row.findViewById(R.id.holder2).performLongClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		system.step();
		// The removal toast names the number, not the contact name.
		assertEquals(alice + " removed from favorites.", ShadowToast.getTextOfLatestToast());
		TextView empty = favorites.getView().findViewById(R.id.txt_result);
		// After the removal the list has no adapter and the empty message is shown again.
		assertTrue(system.waitFor(() -> empty.getText().toString().equals("No numbers added in favorites")
				&& empty.getVisibility() == View.VISIBLE && list.getAdapter() == null, 20000));
	}
}
