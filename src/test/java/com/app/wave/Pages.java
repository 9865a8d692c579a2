package com.app.wave;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.linphone.LinphoneActivity;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/** Moves about the main screen as a user does: drawer pages, the page shown and list rows. */
public class Pages {

	/** Drawer positions, in the order of R.array.nav_drawer_items. */
	public static final int PROFILE = 0, KEYPAD = 1, RECENT = 2, CONTACTS = 3, ALL_CONTACTS = 4, CONTACTS_LIST = 5,
			FAVORITES = 6, MESSAGES = 7, CONFERENCES = 8, STAFF_DIRECTORY = 9, CISCO_DIRECTORY = 10,
			CALL_DETAILS = 11, CONNECTION_STRENGTH = 12, MORE = 14;

	/** Taps the drawer item and returns the page it shows. */
	public static <T extends Fragment> T open(AndroidSystem system, int position) {
		ListView drawer = system.top(LinphoneActivity.class).findViewById(R.id.list_slidermenu);
		drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
		system.step();
		return page(system);
	}

	/** The page that the main screen shows. */
	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T page(AndroidSystem system) {
		LinphoneActivity main = system.top(LinphoneActivity.class);
		assertTrue("main screen on top", main != null);
		return (T) main.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	/** The rows the list's adapter gives, as the list would show them. */
	public static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<View>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	/** The text of the given view in each row. */
	public static List<String> texts(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		for (View row : rows(list)) {
			texts.add(((TextView) row.findViewById(id)).getText().toString());
		}
		return texts;
	}
}
