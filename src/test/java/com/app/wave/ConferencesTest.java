/*
 * Exercises the main screen's conference list through one registered user: two conferences are
 * added, one with a calendar event, then the list is searched, and the first entry is edited,
 * dialled and deleted. The content resolver's shadow records calendar inserts, updates and
 * deletes, so each step is checked against the calendar as well as the list.
 */
package com.app.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.InCallActivity;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;

import com.app.wave.chat.valueholders.ConferenceHolder;
import com.app.wave.database.DatabaseManager;

import android.app.AlertDialog;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class ConferencesTest {
	/**
	 * JUnit makes a new instance for each test, so each test gets its own AndroidSystem, whose
	 * constructor ends the previous test's activities and services.
	 */
	private final AndroidSystem system = new AndroidSystem();

	@Before
	public void setUp() {
		// Registers an empty contacts provider, so the app's contact queries return nothing left
		// over from another test.
		DeviceContacts.install();
	}

	/**
	 * Conferences: added (one with a calendar event), searched, edited, dialled with the pin after
	 * its pauses, and deleted with its calendar event.
	 */
	@Test
	public void conferences() throws Exception {
		Journeys.registerNewUser(system, "Ann Host");
		// An 11-digit dial-in, "1" followed by the 10 digits from newPhoneNumber; the in-call
		// screen must show it unchanged.
		String dialIn = "1" + Journeys.newPhoneNumber();
		Pages.open(system, Pages.CONFERENCES);
		LinphoneActivity main = system.top(LinphoneActivity.class);
		ShadowContentResolver calendar = shadowOf(main.getContentResolver());
		add(main, "Weekly sync", dialIn, "4321", 2, true);
		assertEquals(CalendarContract.Events.CONTENT_URI, calendar.getInsertStatements().get(0).getUri());
		assertEquals("Weekly sync", calendar.getInsertStatements().get(0).getContentValues().get(CalendarContract.Events.TITLE));
		add(main, "Board call", "15550100922", "", 0, false);
		// The second add leaves the calendar box unchecked, so the number of inserts stays at one.
		assertEquals(1, calendar.getInsertStatements().size());
		ListView list = main.findViewById(R.id.lstConference);
		// The list fills asynchronously, so two rows means both saves have reached it.
		assertTrue(system.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000));

		EditText search = main.findViewById(R.id.edtSearch);
		// An upper-case query finds "Board call", so the filter ignores case; the counts are read
		// without a step, so filtering happens on the text change itself.
		search.setText("BOARD");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Board call", name(list, 0));
		search.setText("");
		assertEquals(2, list.getAdapter().getCount());

		// Row 0 is "Weekly sync", as the name check confirms; tapping it opens the form filled
		// from the stored conference.
		row(list, 0).findViewById(R.id.holder).performClick();
		system.step();
		EditText name = main.findViewById(R.id.edt_name);
		assertEquals("Weekly sync", name.getText().toString());
		name.setText("Weekly standup");
		main.findViewById(R.id.btnDone).performClick();
		system.step();
		assertEquals("Weekly standup", calendar.getUpdateStatements().get(0).getContentValues().get(CalendarContract.Events.TITLE));
		ListView edited = main.findViewById(R.id.lstConference);
		assertTrue(system.waitFor(() -> edited.getAdapter() != null && name(edited, 0).equals("Weekly standup"), 10000));

		row(edited, 0).findViewById(R.id.btnCall).performClick();
		system.step();
		InCallActivity inCall = system.top(InCallActivity.class);
		assertEquals(dialIn, ((TextView) inCall.findViewById(R.id.txtNumber)).getText().toString());
		// Two pauses on the seek bar and the pin 4321 give ";;4321": one ';' for each pause, then
		// the pin.
		assertEquals(";;4321", LinphoneManager.getLc().getCurrentCall().getSentDtmfs());
		inCall.findViewById(R.id.hangUp).performClick();
		system.step();

		// The event id is read before the delete, while the row still exists, so it can be matched
		// against the delete's first selection argument.
		String eventId = new DatabaseManager(main).getConferences().get(0).getEventID();
		ListView shown = main.findViewById(R.id.lstConference);
		row(shown, 0).findViewById(R.id.holder).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(system.waitFor(() -> shown.getAdapter().getCount() == 1 && name(shown, 0).equals("Board call"), 10000));
		ShadowContentResolver.DeleteStatement deleted = calendar.getDeleteStatements().get(0);
		assertEquals(CalendarContract.Events.CONTENT_URI, deleted.getUri());
		assertEquals(eventId, deleted.getSelectionArgs()[0]);
	}

	/** Adds a conference through the list's add item. */
	private void add(LinphoneActivity main, String name, String dialIn, String pin, int pauses, boolean inCalendar) {
		// The step lets the add form appear before its fields are filled.
		shadowOf(main).clickMenuItem(R.id.add_conference);
		system.step();
		((EditText) main.findViewById(R.id.edt_name)).setText(name);
		((EditText) main.findViewById(R.id.edt_dial_in_number)).setText(dialIn);
		((EditText) main.findViewById(R.id.edt_pin)).setText(pin);
		((SeekBar) main.findViewById(R.id.seek_pause)).setProgress(pauses);
		((CheckBox) main.findViewById(R.id.chk_addToCalender)).setChecked(inCalendar);
		main.findViewById(R.id.btnDone).performClick();
		system.step();
	}

	/**
	 * Builds a fresh row from the adapter with no view to reuse, so clicks reach the listeners
	 * that the adapter sets.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static String name(ListView list, int position) {
		return ((TextView) row(list, position).findViewById(R.id.txtConfName)).getText().toString();
	}
}
