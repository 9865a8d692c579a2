/*
 * Registers a user, opens the More page, taps deactivate and confirms, then waits for the
 * registration screen and checks what was removed: the backend no longer has a profile for the
 * number, and the app's preferences, database and files on external storage are cleared.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.app.wave.AndroidSystem;
import com.app.wave.Journeys;
import com.app.wave.Pages;
import com.app.wave.R;
import com.app.wave.RegistrationActivity;
import com.app.wave.WebserviceHelper;

/** Deactivation from the More page: the backend forgets the number, the app its data. */
@RunWith(RobolectricTestRunner.class)
public class DeactivateActivityTest {

	@Test
	public void deactivationWipesTheAccountAndReturnsToTheStart() throws Exception {
		AndroidSystem system = new AndroidSystem();
		String number = Journeys.registerNewUser(system, "John Smith");
		LinphoneActivity main = system.top(LinphoneActivity.class);
		Pages.open(system, Pages.MORE);
		main.findViewById(R.id.btnDeactivate).performClick();
		assertTrue(system.waitFor(() -> system.top(DeactivateActivity.class) != null, 20000));
		system.top(DeactivateActivity.class).findViewById(R.id.deactivate_button).performClick();
		assertTrue(system.waitFor(() -> system.top(RegistrationActivity.class) != null, 30000));

		// The registration screen is the only activity left on the stack.
		assertEquals(1, system.stack.size());
		WebserviceHelper service = new WebserviceHelper();
		// The profile lookup for the deactivated number must answer with a Failed status.
		Journeys.call(service, service.getProfile(true), "\"stat\":\"Failed\"", new Object[][] { { "phonenumber", number } });
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// The XMPP server preference is empty again and the profile no longer counts as created.
		assertEquals("", prefs.getString("pref_xmpp_server", ""));
		assertFalse(prefs.getBoolean("isProfileCreated", false));
		// The app's database file and its wave folder on external storage are both removed.
		assertFalse(app.getDatabasePath("wave_messenger.db").exists());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "wave").exists());
	}
}
