/*
 * Tests the Cisco directory page of the main screen. Each test goes through openCisco: it
 * registers a fresh user and opens the directory from the drawer. It then types into the search
 * box and waits for the directory list's adapter to change. The tests cover a search that yields
 * one row, which is then dialed. They also cover a trailing space that clears the shown rows, and
 * a search with no result that hides the list.
 */
package com.app.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.InCallActivity;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoadCiscoTest {

	/**
	 * Device contacts are installed before registering the user. The activity on top right after
	 * registration is the main screen, and the directory page opens inside it, so the returned
	 * activity stays valid for findViewById.
	 */
	private LinphoneActivity openCisco(AndroidSystem system) throws Exception {
		DeviceContacts.install();
		Journeys.registerNewUser(system, "Cole Search");
		LinphoneActivity main = (LinphoneActivity) system.top();
		Pages.open(system, Pages.CISCO_DIRECTORY);
		return main;
	}

	/** The name is typed letter by letter, each letter a search of its own. */
	@Test
	public void nameIsSearchedOnTheBackendAndATapDialsTheExtension() throws Exception {
		AndroidSystem system = new AndroidSystem();
		LinphoneActivity main = openCisco(system);
		ListView list = main.findViewById(R.id.ciscoList);
		// After each appended letter the test steps once, so that letter's change is handled
		// before the next letter is typed.
		for (char letter : "martin".toCharArray()) {
			((EditText) main.findViewById(R.id.edtSearch)).append(String.valueOf(letter));
			system.step();
		}
		// Passes only when exactly one result is listed within 10 seconds; waitFor returns false
		// on timeout.
		assertTrue(system.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000));
		assertEquals(View.VISIBLE, list.getVisibility());
		// A null convertView makes the adapter build a fresh row, as the list would for its first
		// row.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Bob Martin", ((TextView) row.findViewById(R.id.txt_name)).getText().toString());
		assertEquals("London", ((TextView) row.findViewById(R.id.loc)).getText().toString());

		// Tapping the row opens a confirmation dialog; only its positive button starts the call.
		row.findViewById(R.id.holder).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(system.waitFor(() -> system.top() instanceof InCallActivity, 5000));
		// The extension shown in the directory becomes the user name of the call's remote address.
		assertEquals("**2102", LinphoneManager.getLc().getCurrentCall().getRemoteAddress().getUserName());
		assertEquals("**2102", ((TextView) system.top().findViewById(R.id.contactNameOrNumber)).getText().toString());
	}

	/** A space typed after results are shown empties them, and the list still lays out. */
	@Test
	public void aSpaceAfterResultsEmptiesTheList() throws Exception {
		AndroidSystem system = new AndroidSystem();
		LinphoneActivity main = openCisco(system);
		ListView list = main.findViewById(R.id.ciscoList);
		((EditText) main.findViewById(R.id.edtSearch)).setText("martin");
		assertTrue(system.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 10000));
		((EditText) main.findViewById(R.id.edtSearch)).append(" ");
		system.step();
		// a layout pass that moves the list without measuring it anew
		list.layout(list.getLeft(), list.getTop() + 1, list.getRight(), list.getBottom());
		// The layout pass draws from the adapter as it now stands, and the space left it with no
		// rows to show.
		assertEquals(0, list.getChildCount());
	}

	@Test
	public void searchWithNoResultShowsNoList() throws Exception {
		AndroidSystem system = new AndroidSystem();
		LinphoneActivity main = openCisco(system);
		ListView list = main.findViewById(R.id.ciscoList);
		((EditText) main.findViewById(R.id.edtSearch)).setText("martin");
		// Waiting for a non-null adapter ensures the first search has answered before the second
		// text is set.
		assertTrue(system.waitFor(() -> list.getAdapter() != null, 10000));
		((EditText) main.findViewById(R.id.edtSearch)).setText("nobodyhere");
		// the search is done once the background tasks queued before this one have run
		AtomicBoolean searched = new AtomicBoolean();
		AsyncTask.SERIAL_EXECUTOR.execute(() -> searched.set(true));
		assertTrue(system.waitFor(searched::get, 10000));
		// Steps so the result of the finished search is applied to the list before checking it.
		system.step();
		// A search with no result drops the adapter entirely and hides the list as INVISIBLE, not
		// GONE.
		assertNull(list.getAdapter());
		assertEquals(View.INVISIBLE, list.getVisibility());
	}
}
