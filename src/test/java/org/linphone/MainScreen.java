package org.linphone;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import com.app.wave.AndroidSystem;
import com.app.wave.R;

import android.support.v4.app.Fragment;
import android.widget.ListView;

/**
 * Finds the way around the main screen for the tests: its drawer items by title and the page shown.
 */
public class MainScreen {

	/** Taps the drawer item of that title and returns the page it shows. */
	public static Fragment open(AndroidSystem system, String title) {
		LinphoneActivity main = system.top(LinphoneActivity.class);
		int position = Arrays.asList(main.getResources().getStringArray(R.array.nav_drawer_items)).indexOf(title);
		ListView drawer = main.findViewById(R.id.list_slidermenu);
		drawer.performItemClick(null, position, position);
		system.step();
		return page(system);
	}

	/** The page that the main screen shows. */
	public static Fragment page(AndroidSystem system) {
		LinphoneActivity main = system.top(LinphoneActivity.class);
		assertTrue("main screen on top", main != null);
		return main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}
}
