package com.app.wave.chat.group;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.Contact;
import org.linphone.DirectoryService;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.app.wave.ConnectMEPlus;
import com.app.wave.Pages;
import com.app.wave.R;

/** Adding members to an existing group from its info screen. */
@RunWith(RobolectricTestRunner.class)
public class AddGroupParticipantActivityTest {

	Groups groups;

	@After
	public void peersLeave() throws Exception {
		groups.stop();
	}

	@Test
	public void ownerAddsAMember() throws Exception {
		groups = Groups.start("Alice Group", "Bob Group");
		Groups.Peer alice = groups.peers.get(0), bob = groups.peers.get(1);
		// The screen lists the app's users that DirectoryService loads when the app starts after
		// registration; the test starts it as that start does.
		Context app = RuntimeEnvironment.getApplication();
		app.startService(new Intent(app, DirectoryService.class));
		assertTrue(groups.system.waitFor(() -> ConnectMEPlus.waveContactList != null && ConnectMEPlus.waveContactList
				.stream().map(Contact::getPhoneNumber).collect(Collectors.toList()).contains(bob.number), 20000));
		// Bob is a participant of another group already.
		groups.createGroup("Shakers", false, bob);
		String room = groups.createGroup("Movers", false, alice);

		groups.openInfo("Movers").findViewById(R.id.btn_add_participants).performClick();
		groups.system.step();
		AddGroupParticipantActivity add = groups.system.top(AddGroupParticipantActivity.class);
		ListView contacts = add.findViewById(R.id.add_participant_list);
		assertTrue(groups.system.waitFor(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 2, 20000));
		groups.check(contacts, bob);
		// A search that hides the ticked row does not untick it.
		((EditText) add.findViewById(R.id.edtSearch)).setText("alice");
		assertTrue(groups.system.waitFor(() -> contacts.getAdapter().getCount() == 1, 5000));
		shadowOf(add).clickMenuItem(R.id.add_contacts);
		assertTrue("joined and registered", groups.system.waitFor(() -> bob.rooms.containsKey(room)
				&& Groups.members(room).contains(bob.number), 20000));
		assertNotNull(bob.rooms.get(room).getOccupant(room + "/" + groups.me));

		GroupInfoActivity info = groups.system.top(GroupInfoActivity.class);
		ListView members = info.findViewById(R.id.lstHelpDesk);
		assertTrue(groups.system.waitFor(() -> Pages.texts(members, R.id.txt_buddy_name).contains("Bob Group"), 10000));
	}
}
