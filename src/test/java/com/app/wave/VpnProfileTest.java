package com.app.wave;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.DialerFragment;
import org.robolectric.RobolectricTestRunner;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.widget.EditText;

@RunWith(RobolectricTestRunner.class)
public class VpnProfileTest {
	private final AndroidSystem system = new AndroidSystem();

	@Before
	public void setUp() {
		DeviceContacts.install();
	}

	/**
	 * On a connectivity change the VPN profile is fetched into the app's files, once the user has
	 * given an e-mail on the profile page; once its link is stored, a later fetch uses it.
	 */
	@Test
	public void connectivityChangeFetchesProfile() throws Exception {
		String number = Journeys.registerNewUser(system, "Ann Vpn");
		Context app = system.top().getApplicationContext();
		File profile = new File(app.getFilesDir(), "connectmeandroid.ovpn");
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		system.step();
		// A download would run in two background tasks, the address and then the file: both have had their turn.
		for (int task = 0; task < 2; task++) {
			AtomicBoolean done = new AtomicBoolean();
			AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
			assertTrue(system.waitFor(done::get, 20000));
			system.step();
		}
		assertFalse(profile.exists());

		Pages.open(system, Pages.PROFILE);
		((EditText) system.top().findViewById(R.id.edt_email)).setText("ann@example.com");
		system.top().findViewById(R.id.profile_done).performClick();
		assertTrue(system.waitFor(() -> Pages.page(system) instanceof DialerFragment, 30000));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(system.waitFor(() -> profile.length() > 0, 20000));
		assertTrue(Files.readString(profile.toPath()).contains("VPN profile for " + number));

		// The stored link serves a later fetch, as after a download that broke off.
		assertTrue(profile.delete());
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(system.waitFor(() -> profile.length() > 0, 20000));
	}
}
