package com.app.wave.chat.group;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.robolectric.RobolectricTestRunner;

import android.widget.ListView;

import com.app.wave.Pages;
import com.app.wave.R;
import com.app.wave.SplashScreenActivity;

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
		// The app's users are listed from what the start-up loads, so the app is started again.
		groups.system.launch(SplashScreenActivity.class);
		assertTrue(groups.system.waitFor(() -> groups.system.top(LinphoneActivity.class) != null, 20000));
		String room = groups.createGroup("Movers", false, alice);

		groups.openInfo("Movers").findViewById(R.id.btn_add_participants).performClick();
		groups.system.step();
		AddGroupParticipantActivity add = groups.system.top(AddGroupParticipantActivity.class);
		ListView contacts = add.findViewById(R.id.add_participant_list);
		assertTrue(groups.system.waitFor(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 2, 20000));
		groups.check(contacts, bob);
		shadowOf(add).clickMenuItem(R.id.add_contacts);
		assertTrue("joined and registered", groups.system.waitFor(() -> bob.rooms.containsKey(room)
				&& Groups.members(room).contains(bob.number), 20000));
		assertNotNull(bob.rooms.get(room).getOccupant(room + "/" + groups.me));

		GroupInfoActivity info = groups.system.top(GroupInfoActivity.class);
		ListView members = info.findViewById(R.id.lstHelpDesk);
		assertTrue(groups.system.waitFor(() -> Pages.texts(members, R.id.txt_buddy_name).contains("Bob Group"), 10000));
	}
}
