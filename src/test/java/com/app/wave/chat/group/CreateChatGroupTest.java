/*
 * Two group-creation paths. In the first, the app creates a room with two peers and the test
 * checks what the peers hear, the backend's member list, the icon file and the upload. In the
 * second, a peer creates the room and invites the app, and the app's info screen must show the
 * group without the owner's controls.
 */
package com.app.wave.chat.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.app.wave.ConnectMEPlus;
import com.app.wave.Journeys;
import com.app.wave.Pages;
import com.app.wave.R;

/** Creating a group: subject, icon and members picked; the room made, members invited and registered. */
@RunWith(RobolectricTestRunner.class)
public class CreateChatGroupTest {

	Groups groups;

	@After
	public void peersLeave() throws Exception {
		groups.stop();
	}

	@Test
	public void createsRoomInvitesAndRegistersMembersWithIcon() throws Exception {
		groups = Groups.start("Alice Group", "Bob Group");
		Groups.Peer alice = groups.peers.get(0), bob = groups.peers.get(1);
		String room = groups.createGroup("Hikers", true, alice, bob);

		String name = room.substring(0, room.indexOf("@"));
		// The room's local part starts with the app user's id and an underscore, so a user "u"
		// gets a name such as "u_..." for the room.
		assertTrue(name.startsWith(groups.me + "_"));
		// Waits for three things: the subject at alice's room, the creation notice heard by bob,
		// and a message carrying the member list.
		assertTrue("creation told", groups.system.waitFor(() -> "Hikers".equals(alice.rooms.get(room).getSubject())
				&& bob.heard("info_message", "Group Creation") != null
				&& bob.heard("HIDDENMESSAGE_PARTICIPANTADDITION", null) != null, 10000));
		// The list holds the creator first and then the members in the order given to createGroup,
		// for example ["me","a","b"] as a JSON string.
		assertEquals(new JSONArray().put(groups.me).put(alice.number).put(bob.number).toString(),
				bob.heard("HIDDENMESSAGE_PARTICIPANTADDITION", null).getString("HIDDENMESSAGE_PARTICIPANTADDITION"));
		// Groups.members gives the backend's registered members of the room.
		assertTrue(Groups.members(room).contains(alice.number) && Groups.members(room).contains(bob.number));

		// The icon is kept and uploaded under the room's name, where the screens read it.
		File icon = new File(Environment.getExternalStorageDirectory(), "wave/" + name + ".PNG");
		int pixel = BitmapFactory.decodeFile(icon.getPath()).getPixel(0, 0);
		// The icon is expected to be red: red above 200 and green below 50 in its first pixel.
		assertTrue("the red picture", Color.red(pixel) > 200 && Color.green(pixel) < 50);
		assertNotNull(Journeys.s3().getObjectMetadata(ConnectMEPlus.BUCKET_NAME, name + ".PNG"));
	}

	/**
	 * Invited by another member, the app joins through XMPPConnectService's invitation listener and
	 * shows the group; as it does not own it, group info offers it neither adding nor removing.
	 */
	@Test
	public void invitedUserJoinsAndIsNotOfferedOwnersChanges() throws Exception {
		groups = Groups.start("Alice Group", "Bob Group");
		Groups.Peer alice = groups.peers.get(0), bob = groups.peers.get(1);
		// The peer creates the room with the app and bob as members, so the app only learns of it
		// through the invitation.
		String room = alice.createGroup("Picnic", groups.me, bob.number);

		GroupInfoActivity info = groups.openInfo("Picnic");
		assertEquals("Picnic", ((TextView) info.findViewById(R.id.edt_subject)).getText().toString());
		ListView members = info.findViewById(R.id.lstHelpDesk);
		assertTrue("members listed, the creator as admin", groups.system.waitFor(() -> Pages.texts(members, R.id.txt_buddy_name)
				.containsAll(Arrays.asList("Alice Group", "Bob Group")) && Pages.texts(members, R.id.txt_isadmin)
				.get(Pages.texts(members, R.id.txt_buddy_name).indexOf("Alice Group")).equals("ADMIN"), 20000));
		// INVISIBLE rather than GONE is what the info screen sets for a non-owner.
		assertEquals(View.INVISIBLE, info.findViewById(R.id.btn_add_participants).getVisibility());
		Dialog before = ShadowDialog.getLatestDialog();
		members.getOnItemLongClickListener().onItemLongClick(members, null, 0, 0);
		// Calling the long-press listener directly would show a confirmation if removal were
		// offered; the latest dialog staying the same object shows that none was opened.
		assertSame("no removal offered", before, ShadowDialog.getLatestDialog());
		// The app is still in the room after the long press.
		assertTrue(alice.rooms.get(room).getOccupants().contains(room + "/" + groups.me));
	}
}
