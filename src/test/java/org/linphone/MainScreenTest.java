package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.app.wave.AndroidSystem;
import com.app.wave.ConfigurableConferenceDialer;
import com.app.wave.ConnectMESettings;
import com.app.wave.CostActivity;
import com.app.wave.DeviceContacts;
import com.app.wave.FavoritesContacts;
import com.app.wave.HelpFragment;
import com.app.wave.Journeys;
import com.app.wave.LoadCisco;
import com.app.wave.Pages;
import com.app.wave.ProfileInfo;
import com.app.wave.AllConnectMEContacts;
import com.app.wave.R;
import com.app.wave.chat.ChatContactsList;
import com.app.wave.contactslist.ui.ContactsListActivity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private final AndroidSystem system = new AndroidSystem();

	@Before
	public void setUp() {
		DeviceContacts.install();
	}

	/** The main screen opens on the dialer, and its drawer opens each of its pages. */
	@Test
	public void drawerOpensEachPage() throws Exception {
		Journeys.registerNewUser(system, "Ann Drawer");
		assertTrue(Pages.page(system) instanceof DialerFragment);
		String[] titles = system.top(LinphoneActivity.class).getResources().getStringArray(R.array.nav_drawer_items);
		Class<?>[] pages = { ProfileInfo.class, DialerFragment.class, CallHistoryFragment.class, ContactsFragmentNew.class,
				AllConnectMEContacts.class, ContactsListActivity.class, FavoritesContacts.class, ChatContactsList.class,
				ConfigurableConferenceDialer.class, LoadDirectory.class, LoadCisco.class, CostActivity.class,
				SignalStrengthFragment.class, HelpFragment.class, ConnectMESettings.class };
		assertEquals(pages.length, titles.length);
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], pages[i], Pages.open(system, i).getClass());
		}
	}

	/**
	 * The connection-strength test downloads the stand-in's file and rates the connection (how,
	 * depends on the machine's speed).
	 */
	@Test
	public void connectionStrength() throws Exception {
		Journeys.registerNewUser(system, "Ann Signal");
		Pages.open(system, Pages.CONNECTION_STRENGTH);
		LinphoneActivity main = system.top(LinphoneActivity.class);
		View again = main.findViewById(R.id.testButton);
		// The rating's toast is left out: the speed is the machine's.
		assertTrue(system.waitFor(() -> again.getVisibility() == View.VISIBLE, 60000));
		assertEquals(Color.RED, ((ColorDrawable) main.findViewById(R.id.redButton1).getBackground()).getColor());
	}
}
