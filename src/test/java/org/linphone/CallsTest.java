/*
 * Drives the dialer, incoming-call, in-call and recent-calls screens through LinphoneManager's
 * core and checks what each call leaves in the call history. Each test registers a user, acts
 * through views or through the core's receiveCall and terminateCallFromRemote, and calls
 * system.step() so the screens react. It then opens the recent calls with recentCalls, which waits
 * for an expected row count. row returns the adapter's CallHistory item, and text renders a row's
 * view to read one field.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import com.app.wave.AndroidSystem;
import com.app.wave.DeviceContacts;
import com.app.wave.Journeys;
import com.app.wave.Pages;
import com.app.wave.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {
	/**
	 * JUnit makes a new instance for each test, so each test starts with its own AndroidSystem.
	 */
	private final AndroidSystem system = new AndroidSystem();

	@Before
	public void setUp() {
		DeviceContacts.install();
	}

	/**
	 * A number typed in the dialer is called on the in-call screen, under the name the device's
	 * contacts give it, hung up and listed as outgoing.
	 */
	@Test
	public void placeCall() throws Exception {
		Journeys.registerNewUser(system, "Ann Caller");
		String number = "1" + Journeys.newPhoneNumber();
		DeviceContacts.add("Dan Dialled", number);
		// Right after registration the app is expected to show the dialer page.
		assertTrue(Pages.page(system) instanceof DialerFragment);
		LinphoneActivity main = system.top(LinphoneActivity.class);
		((EditText) main.findViewById(R.id.Adress)).setText(number);
		main.findViewById(R.id.Call).performClick();
		system.step();
		InCallActivity inCall = system.top(InCallActivity.class);
		assertEquals(number, ((TextView) inCall.findViewById(R.id.txtNumber)).getText().toString());
		// The name shown comes from the device contact added with this number, not from what was
		// typed.
		assertEquals("Dan Dialled", ((TextView) inCall.findViewById(R.id.contactNameOrNumber)).getText().toString());
		assertEquals(LinphoneCall.State.StreamsRunning, LinphoneManager.getLc().getCurrentCall().getState());

		inCall.findViewById(R.id.hangUp).performClick();
		system.step();
		assertEquals(0, LinphoneManager.getLc().getCallsNb());
		ListView list = recentCalls(system, 1);
		assertEquals(number, row(list, 0).getNumber());
		// For outgoing and missed calls, the call_time field of a row shows the direction label
		// rather than a time.
		assertEquals("Outgoing", text(list, 0, R.id.call_time));
	}

	/**
	 * An incoming call shows the caller's name and photo; accepted, it runs and is listed as
	 * incoming, under the caller's number and with how long it ran.
	 */
	@Test
	public void receiveCall() throws Exception {
		Journeys.registerNewUser(system, "Ann Callee");
		String caller = "1" + Journeys.newPhoneNumber();
		// The photo file is placed under external storage at wave/<caller number>; the incoming
		// screen shows it, which is checked by its 8-pixel width.
		File photo = new File(Environment.getExternalStorageDirectory(), "wave/" + caller);
		photo.getParentFile().mkdirs();
		Files.write(photo.toPath(), Journeys.png(8, 8, Color.TRANSPARENT));
		// The quoted display name in the SIP address is what the incoming screen shows, with no
		// device contact needed.
		LinphoneManager.getLc().receiveCall("\"Bob Peer\" <sip:" + caller + "@sip.wave.example>", false);
		system.step();
		IncomingCallActivity incoming = system.top(IncomingCallActivity.class);
		assertEquals("Bob Peer", ((TextView) incoming.findViewById(R.id.txt_caller)).getText().toString());
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) incoming.findViewById(R.id.img_caller)).getDrawable();
		assertEquals(8, shown.getBitmap().getWidth());

		incoming.findViewById(R.id.btn_accept).performClick();
		system.step();
		InCallActivity inCall = system.top(InCallActivity.class);
		assertEquals(LinphoneCall.State.StreamsRunning, LinphoneManager.getLc().getCurrentCall().getState());
		assertEquals("Bob Peer", ((TextView) inCall.findViewById(R.id.contactNameOrNumber)).getText().toString());
		// Waiting a little over two seconds makes the listed duration "0:02"; a shorter wait would
		// give "0:01".
		Thread.sleep(2100);
		inCall.findViewById(R.id.hangUp).performClick();
		system.step();
		ListView list = recentCalls(system, 1);
		assertEquals(caller, row(list, 0).getNumber());
		// For incoming calls the direction is held in the row's icon status.
		assertEquals("Incoming", row(list, 0).getIconStatus());
		assertEquals("0:02", row(list, 0).getDuration());
	}

	/**
	 * A call declined here and one the caller gives up on are both listed as missed; a caller
	 * without a display name is shown by number.
	 */
	@Test
	public void declinedAndUnansweredCallsAreMissed() throws Exception {
		Journeys.registerNewUser(system, "Ann Busy");
		LinphoneCore lc = LinphoneManager.getLc();
		String caller = "1" + Journeys.newPhoneNumber();
		// With no display name in the address, txt_caller falls back to the bare number.
		lc.receiveCall("sip:" + caller + "@sip.wave.example", false);
		system.step();
		IncomingCallActivity incoming = system.top(IncomingCallActivity.class);
		assertEquals(caller, ((TextView) incoming.findViewById(R.id.txt_caller)).getText().toString());
		incoming.findViewById(R.id.btn_decline).performClick();
		system.step();
		LinphoneCall unanswered = lc.receiveCall("sip:1" + Journeys.newPhoneNumber() + "@sip.wave.example", false);
		system.step();
		lc.terminateCallFromRemote(unanswered);
		system.step();
		// When the caller gives up, the incoming screen must close by itself and no call may
		// remain on the core.
		assertNull(system.top(IncomingCallActivity.class));
		assertEquals(0, lc.getCallsNb());

		ListView list = recentCalls(system, 2);
		// Both the declined call and the unanswered one are labelled "Missed".
		assertEquals("Missed", text(list, 0, R.id.call_time));
		assertEquals("Missed", text(list, 1, R.id.call_time));
	}

	/** A call the called party ends while the in-call screen is paused is still listed as outgoing. */
	@Test
	public void callEndedWhileInCallScreenPausedIsListed() throws Exception {
		Journeys.registerNewUser(system, "Ann Away");
		String number = "1" + Journeys.newPhoneNumber();
		LinphoneActivity main = system.top(LinphoneActivity.class);
		((EditText) main.findViewById(R.id.Adress)).setText(number);
		main.findViewById(R.id.Call).performClick();
		system.step();
		assertTrue(system.top() instanceof InCallActivity);
		// The last controller on the stack belongs to the in-call screen, which is driven directly
		// to pause and stop it as a screen-off would.
		ActivityController<? extends Activity> inCall = system.stack.get(system.stack.size() - 1);
		inCall.pause().stop(); // screen off
		LinphoneManager.getLc().terminateCallFromRemote(LinphoneManager.getLc().getCurrentCall());
		inCall.restart().resume(); // screen on
		system.step();
		// On resume the in-call screen must notice that the call ended and close.
		assertNull(system.top(InCallActivity.class));
		ListView list = recentCalls(system, 1);
		assertEquals(number, row(list, 0).getNumber());
		assertEquals("Outgoing", text(list, 0, R.id.call_time));
	}

	/** Recent calls: the list, search, redial, deleting one call (the others stay) and deleting all. */
	@Test
	public void recentCalls() throws Exception {
		Journeys.registerNewUser(system, "Ann Recent");
		String[] numbers = { "1" + Journeys.newPhoneNumber(), "1" + Journeys.newPhoneNumber(), "1" + Journeys.newPhoneNumber() };
		for (String number : numbers) {
			call(system, number);
			Thread.sleep(1100); // a call is deleted by its start date, to the second
		}
		ListView list = recentCalls(system, 3);
		// The newest call is listed first, so numbers[2], dialled last, is at the top.
		assertEquals(numbers[2], row(list, 0).getNumber());
		CallHistoryFragment page = (CallHistoryFragment) Pages.page(system);
		// Searching on all but the first three characters of the second number must leave just
		// that number's row.
		page.search.setText(numbers[1].substring(3));
		assertTrue(system.waitFor(() -> list.getAdapter().getCount() == 1 && row(list, 0).getNumber().equals(numbers[1]), 5000));
		page.search.setText("");
		assertTrue(system.waitFor(() -> list.getAdapter().getCount() == 3, 5000));

		// Position 2 is the oldest call, numbers[0]; tapping it redials that number.
		list.performItemClick(null, 2, 2);
		system.step();
		InCallActivity inCall = system.top(InCallActivity.class);
		assertEquals(numbers[0], ((TextView) inCall.findViewById(R.id.txtNumber)).getText().toString());
		inCall.findViewById(R.id.hangUp).performClick();
		system.step();
		// The redial adds a fourth row at the top, so the order becomes numbers[0], numbers[2],
		// numbers[1], numbers[0].
		ListView again = recentCalls(system, 4);
		assertEquals(numbers[0], row(again, 0).getNumber());

		// Position 2 is numbers[1]; deleting it leaves numbers[0], numbers[2], numbers[0], and
		// both numbers[0] calls stay because they differ in start second.
		again.getOnItemLongClickListener().onItemLongClick(again, null, 2, 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(system.waitFor(() -> again.getAdapter().getCount() == 3, 5000));
		assertEquals(numbers[0], row(again, 0).getNumber());
		assertEquals(numbers[2], row(again, 1).getNumber());
		assertEquals(numbers[0], row(again, 2).getNumber());

		LinphoneActivity main = system.top(LinphoneActivity.class);
		shadowOf(main).clickMenuItem(R.id.delete_all);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// After deleting all calls the list has no adapter and the empty-result view is shown.
		assertTrue(system.waitFor(() -> again.getAdapter() == null
				&& main.findViewById(R.id.txt_result).getVisibility() == View.VISIBLE, 5000));
	}

	/** Calls the number from the dialer and hangs up. */
	static void call(AndroidSystem system, String number) {
		// The keypad page is opened each time because the previous call may have left another page
		// on top.
		Pages.open(system, Pages.KEYPAD);
		LinphoneActivity main = system.top(LinphoneActivity.class);
		((EditText) main.findViewById(R.id.Adress)).setText(number);
		main.findViewById(R.id.Call).performClick();
		system.step();
		system.top(InCallActivity.class).findViewById(R.id.hangUp).performClick();
		system.step();
	}

	/** Opens the recent calls and waits until they list the given number of calls. */
	static ListView recentCalls(AndroidSystem system, int count) {
		Pages.open(system, Pages.RECENT);
		ListView list = system.top(LinphoneActivity.class).findViewById(R.id.all_listview);
		// This fails the test if the count is not reached within 20 seconds.
		assertTrue(system.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count, 20000));
		return list;
	}

	static CallHistory row(ListView list, int position) {
		return (CallHistory) list.getAdapter().getItem(position);
	}

	static String text(ListView list, int position, int id) {
		// A fresh row view is built from the adapter, so the field can be read for any position,
		// even one not laid out on screen.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}
}
