/*
 * Displays a device contact's name and one TextView per number, both read through the content
 * resolver. newInstance stores the Uri in the arguments. onCreateView falls back to those
 * arguments only if setContact has not already set a Uri. Both paths end in showContact, which
 * clears the old content before it queries.
 */
package com.app.wave.contactslist.ui;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.wave.R;

import org.linphone.compatibility.Compatibility;

/**
 * One device contact: its name and, one a line, its numbers. A null contact shows nothing.
 */
public class ContactDetailFragment extends Fragment {

	/**
	 * Key under which newInstance stores the Uri and onCreateView reads it back.
	 */
	private static final String EXTRA_CONTACT_URI = "contact_uri";

	private Uri mContactUri;
	private TextView mContactName;
	private LinearLayout mDetailsLayout;

	public static ContactDetailFragment newInstance(Uri contactUri) {
		ContactDetailFragment fragment = new ContactDetailFragment();
		Bundle args = new Bundle();
		args.putParcelable(EXTRA_CONTACT_URI, contactUri);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.contact_detail_fragment, container, false);
		mContactName = (TextView) view.findViewById(R.id.contact_name);
		mDetailsLayout = (LinearLayout) view.findViewById(R.id.contact_details_layout);
		// A Uri given to setContact before the view existed wins over the one in the arguments.
		if (mContactUri == null && getArguments() != null) {
			mContactUri = getArguments().getParcelable(EXTRA_CONTACT_URI);
		}
		showContact();
		return view;
	}

	/**
	 * Shows this contact; null clears the view.
	 */
	public void setContact(Uri contactUri) {
		mContactUri = contactUri;
		// Before onCreateView the views are still null, so the Uri is only kept and onCreateView
		// shows it.
		if (mContactName != null) {
			showContact();
		}
	}

	private void showContact() {
		mContactName.setText("");
		mDetailsLayout.removeAllViews();
		if (mContactUri == null) {
			return;
		}
		// Column 0 is _ID and column 1 is DISPLAY_NAME, the order the getString calls below rely
		// on.
		Cursor cursor = getActivity().getContentResolver().query(mContactUri,
				new String[] { Contacts._ID, Contacts.DISPLAY_NAME }, null, null, null);
		// query may return null; the view then stays cleared.
		if (cursor == null) {
			return;
		}
		// An empty cursor, for example when the contact was deleted, leaves the view cleared; the
		// cursor is still closed below.
		if (cursor.moveToFirst()) {
			mContactName.setText(cursor.getString(1));
			for (String number : Compatibility.extractContactNumbersAndAddresses(cursor.getString(0),
					getActivity().getContentResolver())) {
				TextView line = new TextView(getActivity());
				line.setText(number);
				mDetailsLayout.addView(line);
			}
		}
		cursor.close();
	}
}
