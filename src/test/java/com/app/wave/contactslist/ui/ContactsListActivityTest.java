/*
 * Checks that the contacts list shows only device contacts that have a number, in name order, and
 * that tapping one opens a detail screen for that contact's URI, with its name and each of its
 * numbers.
 */
package com.app.wave.contactslist.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.ContentUris;
import android.provider.ContactsContract.Contacts;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.app.wave.AndroidSystem;
import com.app.wave.DeviceContacts;
import com.app.wave.Journeys;
import com.app.wave.Pages;
import com.app.wave.R;

/** The device's contacts that have a number, and one contact's detail. */
@RunWith(RobolectricTestRunner.class)
public class ContactsListActivityTest {

	@Test
	public void listsContactsAndShowsOne() throws Exception {
		DeviceContacts.install();
		// Zoe has no number, so she is expected to be missing from the list below.
		DeviceContacts.add("Zoe Nonumber");
		// Bob's contact id is kept because the click must pass it and the detail screen's intent
		// must carry it.
		long bob = DeviceContacts.add("Bob Two", "+1 201-555-0101", "201-555-0102");
		DeviceContacts.add("Alice Peer", "+1 201-555-0100");
		AndroidSystem system = new AndroidSystem();
		Journeys.registerNewUser(system, "Me Tester");

		ContactsListActivity page = Pages.open(system, Pages.CONTACTS_LIST);
		ListView list = page.getView().findViewById(R.id.contact_list);
		// Alice is added after Bob but listed first, so the list is ordered by name and not by
		// insertion, and Zoe is left out.
		assertEquals(Arrays.asList("Alice Peer", "Bob Two"), Pages.texts(list, android.R.id.text1));

		// After the sort, Bob's row is at position 1; the id argument is his contact id, which
		// becomes the last segment of the detail intent's data URI.
		list.performItemClick(null, 1, bob);
		system.step();
		Activity detail = system.top(ContactDetailActivity.class);
		assertEquals(ContentUris.withAppendedId(Contacts.CONTENT_URI, bob), detail.getIntent().getData());
		assertEquals("Bob Two", ((TextView) detail.findViewById(R.id.contact_name)).getText().toString());
		LinearLayout numbers = detail.findViewById(R.id.contact_details_layout);
		List<String> lines = new ArrayList<String>();
		// Each child of the detail layout is read as one TextView holding one number, so the
		// expected list also fixes the order in which the numbers were added.
		for (int i = 0; i < numbers.getChildCount(); i++) {
			lines.add(((TextView) numbers.getChildAt(i)).getText().toString());
		}
		assertEquals(Arrays.asList("+1 201-555-0101", "201-555-0102"), lines);
	}
}
