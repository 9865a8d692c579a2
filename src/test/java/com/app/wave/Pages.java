package com.app.wave;

import java.util.ArrayList;
import java.util.List;

import org.linphone.LinphoneActivity;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/** Moves about the main screen as a user does: drawer pages and list rows. */
public class Pages {

	/** Drawer positions, in the order of R.array.nav_drawer_items. */
	public static final int CONTACTS = 3, ALL_CONTACTS = 4, CONTACTS_LIST = 5, FAVORITES = 6;

	/** Taps the drawer item and returns the page it shows. */
	@SuppressWarnings("unchecked")
	public static <T extends Fragment> T open(AndroidSystem system, int position) {
		LinphoneActivity main = system.top(LinphoneActivity.class);
		ListView drawer = main.findViewById(R.id.list_slidermenu);
		drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
		system.step();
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
