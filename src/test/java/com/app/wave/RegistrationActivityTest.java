/*
 * Drives registration through the real screens: each test starts the app from its splash screen,
 * waits until the registration screen is on top, then works its fields and buttons with clicks.
 * The first test switches the country through the country list and registers a fresh number until
 * a code and a chat account exist for it. The second test walks through three refusals on one
 * screen. latestMessage is shared with the verification tests.
 */
package com.app.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;

/** Registering a phone number: country, number check, registerUser and create_xmpp_account_nw. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationActivityTest {

	@Test
	@Config(qualifiers = "fr-rFR")
	public void registersTheNumberInTheCountryPickedFromTheList() throws Exception {
		AndroidSystem system = new AndroidSystem();
		RegistrationActivity registration = open(system);
		// With the fr-rFR qualifier, the default country and its code follow the device's region.
		assertEquals("France", text(registration, R.id.txt_country));
		assertEquals("+33", text(registration, R.id.txt_phonecode));

		registration.findViewById(R.id.txt_country).performClick();
		// Clicking the country field opens the country list as a separate activity.
		assertTrue(system.waitFor(() -> system.top(CountryListActivity.class) != null, 20000));
		CountryListActivity list = system.top(CountryListActivity.class);
		((EditText) list.findViewById(R.id.edt_search)).setText("United States");
		ListView countries = list.findViewById(R.id.lst_countries);
		// Row 0 is taken as the match once the search text has narrowed the list; the click goes
		// to the row view the adapter built.
		countries.getAdapter().getView(0, null, countries).performClick();
		assertTrue(system.waitFor(() -> system.top() == registration, 20000));
		assertEquals("United States", text(registration, R.id.txt_country));
		assertEquals("+1", text(registration, R.id.txt_phonecode));
		// The choice is also kept in the default preferences under CountryName.
		assertEquals("United States", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getString("CountryName", ""));

		String number = Journeys.newPhoneNumber();
		((EditText) registration.findViewById(R.id.txt_phonenumber)).setText(number);
		registration.findViewById(R.id.btn_ok).performClick();
		assertTrue(system.waitFor(() -> system.top(VerificationActivity.class) != null, 20000));
		// The code is looked up under the number with the digit 1 put in front, matching the +1
		// chosen above.
		Journeys.smsCode("1" + number);
		// Retried until a connection as the new full number opens and closes without an exception,
		// which shows its chat account was created.
		assertTrue(system.waitFor(() -> {
			try {
				Journeys.peer("1" + number).disconnect();
				return true;
			} catch (Exception e) {
				return false;
			}
		}, 20000));
	}

	@Test
	public void refusesAnEmptyAnInvalidAndAnAlreadyRegisteredNumber() throws Exception {
		String registered = Journeys.registerPeer("Ann Other");
		AndroidSystem system = new AndroidSystem();
		RegistrationActivity registration = open(system);

		registration.findViewById(R.id.btn_ok).performClick();
		// An empty number is refused at once with the phonenum_null message, with no wait.
		assertEquals(registration.getString(R.string.phonenum_null), latestMessage());

		((EditText) registration.findViewById(R.id.txt_phonenumber)).setText("12345");
		registration.findViewById(R.id.btn_ok).performClick();
		// A short number is refused with phonenum_err followed by the selected country's name;
		// with no locale qualifier that country is United States.
		assertEquals(registration.getString(R.string.phonenum_err) + " United States", latestMessage());

		((EditText) registration.findViewById(R.id.txt_phonenumber)).setText(registered.substring(1));
		registration.findViewById(R.id.btn_ok).performClick();
		assertTrue(system.waitFor(() -> "Phone number already registered".equals(latestMessage()), 20000));
		// After the server refuses, the button is enabled again and the screen stays on top, so
		// another number can be tried.
		assertTrue(registration.findViewById(R.id.btn_ok).isEnabled());
		assertTrue(system.top() == registration);
	}

	private static RegistrationActivity open(AndroidSystem system) {
		system.launch(SplashScreenActivity.class);
		assertTrue(system.waitFor(() -> system.top(RegistrationActivity.class) != null, 20000));
		return system.top(RegistrationActivity.class);
	}

	private static String text(RegistrationActivity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Gives null when no alert dialog has been shown; callers put the literal first in equals, so
	 * null just compares false.
	 */
	static String latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}
}
