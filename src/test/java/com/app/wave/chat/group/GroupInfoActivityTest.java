/*
 * Walks one group through three views: the main screen's group list and its ChatGroupInfo page, a
 * GroupInfoActivity opened while the network is off, and a GroupInfoActivity opened online, where
 * the owner removes a member and then exits. The members helper turns each member row into a name
 * plus admin mark, so a whole list can be compared in one assertion. The steps depend on each
 * other: the offline screen and the chat are closed before openInfo, and the exit runs last
 * because it takes the app user out of the room.
 */
package com.app.wave.chat.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.wave.Pages;
import com.app.wave.chat.GroupChatActivity;
import com.app.wave.R;

/** Group info: icon, subject, members and admin, on the main screen and in GroupInfoActivity; remove; exit. */
@RunWith(RobolectricTestRunner.class)
public class GroupInfoActivityTest {

	Groups groups;

	@After
	public void peersLeave() throws Exception {
		groups.stop();
	}

	@Test
	public void showsGroupRemovesMemberAndExits() throws Exception {
		groups = Groups.start("Alice Group", "Bob Group");
		Groups.Peer alice = groups.peers.get(0), bob = groups.peers.get(1);
		String room = groups.createGroup("Climbers", true, alice, bob);

		// The main screen's groups list opens the group's page.
		Pages.open(groups.system, Pages.MESSAGES);
		ListView list = groups.main().findViewById(R.id.lst_grps);
		// Only the one group exists, so the list must hold exactly "Climbers".
		assertTrue(groups.system.waitFor(() -> Pages.texts(list, R.id.txt_buddy_name).equals(List.of("Climbers")), 20000));
		Pages.rows(list).get(0).findViewById(R.id.holder).performClick();
		groups.system.step();
		ChatGroupInfo page = Pages.page(groups.system);
		assertEquals("Climbers", ((TextView) page.getView().findViewById(R.id.edt_subject)).getText().toString());
		ListView pageMembers = page.getView().findViewById(R.id.lstHelpDesk);
		// On this page the app user's own row reads "you".
		assertTrue(groups.system.waitFor(() -> Pages.texts(pageMembers, R.id.txt_buddy_name)
				.containsAll(List.of("you", "Alice Group", "Bob Group")), 10000));

		// Opened offline, the screen has no room to act on: a removal confirmed back online is refused.
		GroupChatActivity chat = groups.openChat("Climbers");
		ConnectivityManager network = (ConnectivityManager) chat.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is saved here so it can be restored once the screen is up.
		NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		shadowOf(chat).clickMenuItem(R.id.grp_edit);
		assertTrue(groups.system.waitFor(() -> groups.system.top(GroupInfoActivity.class) != null, 10000));
		GroupInfoActivity offline = groups.system.top(GroupInfoActivity.class);
		// The network comes back before the removal, so the refused removal below comes from how
		// the screen was opened, not from the network at the time of the tap.
		shadowOf(network).setActiveNetworkInfo(online);
		ListView offlineMembers = offline.findViewById(R.id.lstHelpDesk);
		// Three rows: the app user, alice and bob, in the order checked further down, so position
		// 2 is bob.
		assertTrue(groups.system.waitFor(() -> members(offlineMembers).size() == 3, 10000));
		// The listener is called directly with a null view, at position 2 with id 2.
		offlineMembers.getOnItemLongClickListener().onItemLongClick(offlineMembers, null, 2, 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		groups.system.step();
		assertEquals("Please check your internet connection", ShadowToast.getTextOfLatestToast());
		// The refusal left bob registered with the backend.
		assertTrue(Groups.members(room).contains(bob.number));
		offline.finish();
		chat.finish();
		// Both screens are closed so that openInfo starts a new info screen while online.
		groups.system.step();

		GroupInfoActivity info = groups.openInfo("Climbers");
		assertEquals("Climbers", ((TextView) info.findViewById(R.id.edt_subject)).getText().toString());
		// The creation writes the icon file in the background, more than once; the screen shows it.
		File icon = new File(Environment.getExternalStorageDirectory(), "wave/" + room.substring(0, room.indexOf("@")) + ".PNG");
		// The shown width is read once, and the file is polled until its width matches, because
		// the file may be rewritten after the screen has loaded it.
		int shown = ((ImageView) info.findViewById(R.id.img_buddyImage)).getDrawable().getIntrinsicWidth();
		assertTrue("icon shown", groups.system.waitFor(() -> BitmapFactory.decodeFile(icon.getPath()).getWidth() == shown, 20000));
		ListView members = info.findViewById(R.id.lstHelpDesk);
		// Rows without an admin mark end in a space: "Alice Group" plus " " plus an empty mark
		// gives "Alice Group ".
		assertTrue("members, the owner as admin", groups.system.waitFor(() -> members(members).equals(
				List.of("you ADMIN", "Alice Group ", "Bob Group ")), 20000));

		// The owner removes Bob: long press on his row, then yes.
		members.getOnItemLongClickListener().onItemLongClick(members, null, 2, 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Removal must show in four places: the list, the notice that alice hears, the backend's
		// member list, and alice's view of the room's occupants.
		assertTrue("removed", groups.system.waitFor(() -> members(members).equals(List.of("you ADMIN", "Alice Group "))
				&& alice.heard("info_message", "Participant Removal", "configured_jid", bob.number) != null
				&& !Groups.members(room).contains(bob.number)
				&& !alice.rooms.get(room).getOccupants().contains(room + "/" + bob.number), 20000));

		// Exit: the others are told, the backend forgets the user, and the button offers deletion.
		Button exit = info.findViewById(R.id.exit_group_button);
		exit.performClick();
		assertTrue("left", groups.system.waitFor(() -> alice.heard("info_message", "Participant Left", "configured_jid", groups.me) != null
				&& !Groups.members(room).contains(groups.me), 20000));
		// The button's text changes right after the exit, so it is checked without polling.
		assertEquals("Delete", exit.getText().toString());
	}

	/** Each member row as its name, a space and its admin mark. */
	static List<String> members(ListView members) {
		// Both lists are read from the same rows, so index i pairs a name with its mark; this
		// relies on each row having both views.
		List<String> names = Pages.texts(members, R.id.txt_buddy_name), marks = Pages.texts(members, R.id.txt_isadmin);
		String[] rows = new String[names.size()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = names.get(i) + " " + marks.get(i);
		}
		return Arrays.asList(rows);
	}
}
