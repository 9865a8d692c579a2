/*
 * Lists linphone Contact objects in add_buddy_item rows with a fixed call icon. Tapping a row
 * starts an outgoing SIP call to that contact's phone number through LinphoneManager. The call
 * starts only when the number is non-empty, the device is online and no call is already in
 * progress.
 */
package com.app.wave.chat.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.wave.R;
import com.app.wave.chat.utils.InternetUtils;

import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smack.RosterEntry;
import org.linphone.Contact;
import org.linphone.LinphoneManager;
import org.linphone.ui.AddressText;

public class SIPListAdapter extends ArrayAdapter<String> {
	Context myContext;
	ArrayList<Contact> contactList;
	String name = "";

	String number = "";
	InternetUtils internetUtils;

	Collection<RosterEntry> entries;

	public SIPListAdapter(Context context, int textViewResourceId,
			ArrayList<Contact> offlineContacts) {
		super(context, textViewResourceId);

		myContext = context;
		contactList = offlineContacts;
	}

	@Override
	public int getCount() {
		return contactList.size();
	}

	@Override
	public String getItem(int position) {
		// Returns the Contact's toString text, not its name.
		return String.valueOf(contactList.get(position));
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) myContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.add_buddy_item, null);
		}
		((Activity) myContext).getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);

		final TextView tv_contact_name = (TextView) v
				.findViewById(R.id.txt_username);

		final ImageView imgAdd = (ImageView) v.findViewById(R.id.img_add);
		final LinearLayout layHolder = (LinearLayout) v
				.findViewById(R.id.holder);
		name = contactList.get(position).getName();

		imgAdd.setVisibility(View.VISIBLE);
		imgAdd.setBackgroundResource(R.drawable.chat_clean_over);
		// The else branch clears the text, so a recycled row does not keep the previous contact's
		// name when this one has none.
		if (name != null && !name.equals("")) {
			tv_contact_name.setText(name);
		} else {
			tv_contact_name.setText("");
		}

		layHolder.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The number is read when the row is tapped, not at bind time. A null number
				// places no call.
				String number = contactList.get(position).getPhoneNumber();
				// A new InternetUtils is built on each tap, so connectivity is checked at that
				// moment.
				internetUtils = new InternetUtils(myContext);
				if (number != null && !number.equals("")) {
					if (internetUtils.isConnectedToInternet()) {
						// AddressText carries the number into newOutgoingCall, and its displayed
						// name is fixed rather than taken from the contact.
						AddressText address = new AddressText(myContext, null);
						address.setDisplayedName("ACTNumber");
						address.setText(number);
						// Taps while any call is active do nothing.
						if (LinphoneManager.getLc().getCallsNb() == 0) {
							LinphoneManager.getInstance().newOutgoingCall(
									address);
						}
					}
				}
			}
		});

		return v;
	}

}
