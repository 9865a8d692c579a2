/*
 * Walks every item on the More page of the main screen in a single test and checks what each one
 * opens. The 3G toggle is also checked for whether it keeps the user's choice. Help and People
 * near me replace the shown page, so More is opened again after them. About and Deactivate open
 * activities of their own. Invite and feedback leave the app, and the intents they send are read
 * back through last().
 */
package com.app.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.AboutConnectMEPlus;
import org.linphone.DeactivateActivity;
import org.linphone.LinphoneActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.ToggleButton;

@RunWith(RobolectricTestRunner.class)
public class MorePageTest {
	private final AndroidSystem system = new AndroidSystem();

	@Before
	public void setUp() {
		// Runs before each test, so contacts are in place before the user registers.
		DeviceContacts.install();
	}

	/** Each item of the More page opens what it names, and the 3G toggle keeps the user's choice. */
	@Test
	public void moreOpensWhatItNames() throws Exception {
		Journeys.registerNewUser(system, "Ann More");
		LinphoneActivity main = system.top(LinphoneActivity.class);
		Pages.open(system, Pages.MORE);
		main.findViewById(R.id.btnHelp).performClick();
		system.step();
		assertTrue(Pages.page(system) instanceof HelpFragment);
		// The Help page loads its FAQ into a WebView; the shadow remembers the last URL loaded.
		assertEquals("https://faq-host.example/faq", shadowOf((WebView) main.findViewById(R.id.faqWebview)).getLastLoadedUrl());

		Pages.open(system, Pages.MORE);
		main.findViewById(R.id.btnAbout).performClick();
		system.step();
		AboutConnectMEPlus about = system.top(AboutConnectMEPlus.class);
		assertTrue(((TextView) about.findViewById(R.id.txtVersion)).getText().toString().startsWith("Version"));
		// About is closed and the queue stepped so the main screen is on top again for the next
		// taps.
		about.finish();
		system.step();

		main.findViewById(R.id.appinvite).performClick();
		system.step();
		assertEquals(Intent.ACTION_SEND, last().getAction());
		main.findViewById(R.id.btnGiveFeedback).performClick();
		system.step();
		assertEquals("market://details?id=com.app.wave", last().getDataString());

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		ToggleButton toggle3G = main.findViewById(R.id.btn_toggle_3g);
		// The toggle starts on. One tap turns it off and stores false at once. A second tap stays
		// off until the dialog's positive button is clicked, and only then are both the toggle and
		// the preference true.
		assertTrue(toggle3G.isChecked());
		toggle3G.performClick();
		assertFalse(prefs.getBoolean("is3G", true));
		toggle3G.performClick();
		assertFalse(toggle3G.isChecked());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		system.step();
		assertTrue(toggle3G.isChecked() && prefs.getBoolean("is3G", false));

		// GPS must be enabled for People near me to open its page.
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		main.findViewById(R.id.btnPeopleNearMe).performClick();
		system.step();
		assertTrue(Pages.page(system) instanceof PeopleNearMe);

		Pages.open(system, Pages.MORE);
		main.findViewById(R.id.btnDeactivate).performClick();
		system.step();
		assertNotNull(system.top(DeactivateActivity.class));
	}

	/**
	 * Assumes at least one outside intent was recorded; on an empty list the get throws.
	 */
	private Intent last() {
		return system.external.get(system.external.size() - 1);
	}
}
