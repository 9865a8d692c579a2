/*
 * Drives one group through the app's subject editor and icon editor and checks that each change
 * reaches the peer's room, the icon file, the storage bucket and the local group database.
 * Groups.start brings up the peer, createGroup returns the room's address, and every editor is
 * opened from the info screen and then found with system.top after system.step. The step that cuts
 * the chat connection comes last, because every later subject change would fail.
 */
package com.app.wave.chat.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.wave.ConnectMEPlus;
import com.app.wave.Journeys;
import com.app.wave.R;
import com.app.wave.service.XMPPConnectService;

/** Changing a group's subject (ChangeGroupSubject) and icon (EditGroupImageActivity); the members see it. */
@RunWith(RobolectricTestRunner.class)
public class ChangeGroupSubjectTest {

	Groups groups;

	@After
	public void peersLeave() throws Exception {
		groups.stop();
	}

	@Test
	public void changesSubjectAndIconForEveryMember() throws Exception {
		groups = Groups.start("Alice Group");
		Groups.Peer alice = groups.peers.get(0);
		String room = groups.createGroup("Walkers", false, alice);
		// The room's local part, for example "x" for "x@y", which names both the icon file and the
		// uploaded object.
		String name = room.substring(0, room.indexOf("@"));

		// Tapping the subject on the info screen opens ChangeGroupSubject, and the step lets that
		// screen be created so that top finds it.
		groups.openInfo("Walkers").findViewById(R.id.edt_subject).performClick();
		groups.system.step();
		ChangeGroupSubject change = groups.system.top(ChangeGroupSubject.class);
		((EditText) change.findViewById(R.id.edt_subject)).setText("Runners");
		change.findViewById(R.id.btn_change_subject_ok).performClick();
		// Polls for up to 20000 ms until the peer's room carries the new subject and the peer has
		// heard the app's "Changed Subject" notice.
		assertTrue("Alice sees it", groups.system.waitFor(() -> "Runners".equals(alice.rooms.get(room).getSubject())
				&& alice.heard("info_message", "Changed Subject", "changed_subject", "Runners") != null, 20000));
		GroupInfoActivity info = groups.system.top(GroupInfoActivity.class);
		assertEquals("Runners", ((TextView) info.findViewById(R.id.edt_subject)).getText().toString());

		info.findViewById(R.id.img_buddyImage).performClick();
		groups.system.step();
		EditGroupImageActivity edit = groups.system.top(EditGroupImageActivity.class);
		groups.pickIcon(edit, edit.findViewById(R.id.profile_image_fullscreen), Color.GREEN);
		// The icon notice is told apart from the subject notice and from chat lines by having
		// actualImageURL but neither info_message nor sender.
		assertTrue("Alice told", groups.system.waitFor(() -> alice.heard(json -> json.has("actualImageURL")
				&& !json.has("info_message") && !json.has("sender")) != null, 20000));
		File icon = new File(Environment.getExternalStorageDirectory(), "wave/" + name + ".PNG");
		int pixel = BitmapFactory.decodeFile(icon.getPath()).getPixel(0, 0);
		// A green pick gives a pixel with green above 200 and red below 50.
		assertTrue("the green picture", Color.green(pixel) > 200 && Color.red(pixel) < 50);
		// The 800-pixel pick is read at half size, and the crop hands that back whole; its thumbnail is 200.
		assertEquals("the cropped picture", 400, BitmapFactory.decodeFile(icon.getPath()).getWidth());
		assertTrue(Journeys.s3().getObjectMetadata(ConnectMEPlus.BUCKET_NAME, name + ".PNG").getContentLength() > 0);
		// Once the icon is saved, a new info screen replaces the old one, and the check below
		// reads the icon from that new screen.
		assertTrue(groups.system.waitFor(() -> groups.system.top(GroupInfoActivity.class) != info, 10000));
		assertEquals(BitmapFactory.decodeFile(icon.getPath()).getWidth(), ((ImageView) groups.system
				.top(GroupInfoActivity.class).findViewById(R.id.img_buddyImage)).getDrawable().getIntrinsicWidth());

		// Alice's change reaches the app too.
		alice.send(room, alice.body("info_message", "Changed Subject", "changed_subject", "Joggers"));
		// An info_message from a member renames the group in the app's database.
		assertTrue(groups.system.waitFor(() -> groups.db.getGroupName(room).equals("Joggers"), 20000));

		// With the chat connection lost the change fails: the editor stays and says so.
		XMPPConnectService.connection.disconnect();
		groups.system.top(GroupInfoActivity.class).findViewById(R.id.edt_subject).performClick();
		groups.system.step();
		ChangeGroupSubject again = groups.system.top(ChangeGroupSubject.class);
		((EditText) again.findViewById(R.id.edt_subject)).setText("Hikers");
		again.findViewById(R.id.btn_change_subject_ok).performClick();
		// The toast is checked without waiting, so the refusal happens during the click itself.
		assertEquals("The subject could not be changed", ShadowToast.getTextOfLatestToast());
		assertEquals(again, groups.system.top());
		// The failed change leaves the name that the member's message set.
		assertEquals("Joggers", groups.db.getGroupName(room));
	}
}
