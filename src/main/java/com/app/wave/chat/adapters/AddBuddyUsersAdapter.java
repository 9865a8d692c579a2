/*
 * Shows each entry of a Vector as an add_buddy_item row, where every entry is itself a Vector
 * whose items 0 and 1 form the displayed name. The count and the items come from that Vector, not
 * from the ArrayAdapter's own list. Tapping a row toggles its img_add icon between visible and
 * invisible.
 */
package com.app.wave.chat.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.wave.R;

import java.util.Collection;
import java.util.Vector;

import org.jivesoftware.smack.RosterEntry;

public class AddBuddyUsersAdapter extends ArrayAdapter<String> {
	Context myContext;
	Vector userVector;

	String name = "";

	Collection<RosterEntry> entries;

	public AddBuddyUsersAdapter(Context context, int textViewResourceId, Vector offlineContacts) {
		super(context, textViewResourceId);

		myContext = context;
		userVector = offlineContacts;
	}

	@Override
	public int getCount() {
		return userVector.size();
	}

	@Override
	public String getItem(int position) {
		// Returns the inner Vector rendered as text, such as "[Ann, Lee, ...]", not the displayed
		// name.
		return String.valueOf(userVector.get(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.add_buddy_item, null);
		}
		((Activity) myContext).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		final TextView tv_contact_name = (TextView) v.findViewById(R.id.txt_username);

		final ImageView imgAdd = (ImageView) v.findViewById(R.id.img_add);
		final LinearLayout layHolder = (LinearLayout) v.findViewById(R.id.holder_layout);

		// Items 0 and 1 are joined by a space, so "Ann" and "Lee" give "Ann Lee". Each inner
		// Vector needs at least seven items, because item 6 is read below.
		name = ((Vector) userVector.get(position)).get(0).toString() + " "
				+ ((Vector) userVector.get(position)).get(1).toString();

		if (((Vector) userVector.get(position)).get(1) != null) {
			tv_contact_name.setText(name);
		}
		String propertyEmail = ((Vector) userVector.get(position)).get(6).toString();

		layHolder.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((Activity) myContext).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				InputMethodManager imm = (InputMethodManager) myContext.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The toggle state lives only in the view, so a recycled row keeps the icon state
				// its previous item left behind.
				if (imgAdd.getVisibility() == View.INVISIBLE) {
					imgAdd.setVisibility(View.VISIBLE);
					((Activity) myContext).getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				} else if (imgAdd.getVisibility() == View.VISIBLE) {

					imgAdd.setVisibility(View.INVISIBLE);
					((Activity) myContext).getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				}
			}
		});
		return v;
	}

}
