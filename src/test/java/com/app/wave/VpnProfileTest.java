package com.app.wave;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class VpnProfileTest {
	private final AndroidSystem system = new AndroidSystem();

	@Before
	public void setUp() {
		DeviceContacts.install();
	}

	/**
	 * On a connectivity change the VPN profile is fetched into the app's files, once the user's
	 * e-mail is known (nothing in the app stores it, so the test does).
	 */
	@Test
	public void connectivityChangeFetchesProfile() throws Exception {
		String number = Journeys.registerNewUser(system, "Ann Vpn");
		Context app = system.top().getApplicationContext();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		system.step();
		assertNull(system.service(ConnectMEOVPNDownloader.class));

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("connectmeemail", "ann@example.com").commit();
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		File profile = new File(app.getFilesDir(), "connectmeandroid.ovpn");
		assertTrue(system.waitFor(() -> profile.length() > 0, 20000));
		assertTrue(Files.readString(profile.toPath()).contains("VPN profile for " + number));
	}
}
