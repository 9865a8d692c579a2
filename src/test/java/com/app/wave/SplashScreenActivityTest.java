/*
 * Checks where the splash screen sends the user. A fresh start must load the country table and
 * land on registration with the default country. Later starts reuse what an earlier AndroidSystem
 * stored before its shutDown, so three systems in a row act as three starts of the app.
 */
package com.app.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;
import org.robolectric.RobolectricTestRunner;

import android.widget.EditText;

/** Start: the splash screen routes on what registration, verification and the profile stored. */
@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

	@Test
	public void freshInstallLoadsTheCountriesAndOpensRegistration() {
		AndroidSystem system = new AndroidSystem();
		system.launch(SplashScreenActivity.class);
		assertTrue(system.waitFor(() -> system.top(RegistrationActivity.class) != null, 20000));
		// More than 200 entries shows the whole table was read; phone codes are kept without a
		// plus, which the registration screen adds.
		assertTrue(SplashScreenActivity.countryValues.size() > 200);
		assertTrue(SplashScreenActivity.countryValues.stream()
				.anyMatch(c -> c.getCountryName().equals("India") && c.getPhoneCode().equals("91")));
		RegistrationActivity registration = system.top(RegistrationActivity.class);
		assertEquals("United States", ((EditText) registration.findViewById(R.id.txt_country)).getText().toString());
		assertEquals("+1", ((EditText) registration.findViewById(R.id.txt_phonecode)).getText().toString());
	}

	@Test
	public void laterStartsGoToTheProfileOrTheMainScreen() throws Exception {
		AndroidSystem first = new AndroidSystem();
		// The first start registers and verifies a number but sets no profile.
		Journeys.verifyNewUser(first);
		first.shutDown();

		AndroidSystem second = new AndroidSystem();
		second.launch(SplashScreenActivity.class);
		assertTrue("verified without profile", second.waitFor(() -> second.top(ProfileSetting.class) != null, 20000));
		// Skipping the profile counts as having one: the third start goes straight to the main
		// screen.
		shadowOf(second.top()).clickMenuItem(R.id.skip_profile);
		assertTrue(second.waitFor(() -> second.top(LinphoneActivity.class) != null, 20000));
		second.shutDown();

		AndroidSystem third = new AndroidSystem();
		third.launch(SplashScreenActivity.class);
		assertTrue("verified with profile", third.waitFor(() -> third.top(LinphoneActivity.class) != null, 20000));
		// The service behind the main screen must report ready as well.
		assertTrue(LinphoneService.isReady());
	}
}
