/*
 * A peer registered with a photo and saved in the device contacts must appear on the contacts
 * page's Wave tab with its 8-pixel thumbnail. Opening the peer's page shows its name, the
 * thumbnail, its local time in the New York zone and the light view. The Message button then opens
 * a chat with the peer, and Dial places a call to its number. newYorkTime formats the clock text
 * the page is expected to show.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.wave.AndroidSystem;
import com.app.wave.DeviceContacts;
import com.app.wave.Journeys;
import com.app.wave.Pages;
import com.app.wave.R;
import com.app.wave.chat.ChatActivity;
import com.app.wave.database.DatabaseManager;

/** An app user's page: photo, the user's local time, Message and Dial. */
@RunWith(RobolectricTestRunner.class)
public class ConnectmeContactTest {

	@Test
	public void showsPhotoAndLocalTimeThenChatsAndCalls() throws Exception {
		DeviceContacts.install();
		String alice = Journeys.registerPeer("Alice Peer");
		ContactServiceTest.givePhoto(alice, "Alice Peer", Color.BLUE);
		DeviceContacts.add("Alice Peer", DeviceContacts.written(alice));
		AndroidSystem system = new AndroidSystem();
		Journeys.registerNewUser(system, "Me Tester");
		DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
		// The wait covers both the contact sync storing the peer as an app user and the thumbnail
		// file being written.
		assertTrue(system.waitFor(() -> db.checkIfExistsKathiTalkContatcs(alice)
				&& ContactServiceTest.thumbnail(alice).exists(), 30000));

		// The time is taken before the page opens so that the shown time can match either end of
		// the load.
		long now = System.currentTimeMillis();
		ContactsFragmentNew contacts = Pages.open(system, Pages.CONTACTS);
		View row = Pages.rows(ContactsFragmentNewTest.waveTab(system, contacts, "Alice Peer")).get(0);
		ImageView icon = row.findViewById(R.id.icon);
		assertTrue("the row shows the thumbnail", system.waitFor(() -> icon.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 8, 20000));
		row.findViewById(R.id.layout).performClick();
		system.step();
		View page = Pages.page(system).getView();
		assertEquals("Alice Peer", ((TextView) page.findViewById(R.id.contactName)).getText().toString());
		assertEquals("the 8-pixel thumbnail, not the default picture", 8,
				((ImageView) page.findViewById(R.id.contactPicture)).getDrawable().getIntrinsicWidth());
		// +1 is the United States in countries.json; latest.json gives its first zone.
		String time = ((TextView) page.findViewById(R.id.time)).getText().toString();
		// Either time is accepted so that a minute turning over while the page loads does not fail
		// the test.
		assertTrue(time, time.equals(newYorkTime(now)) || time.equals(newYorkTime(System.currentTimeMillis())));
		assertEquals(View.VISIBLE, page.findViewById(R.id.light).getVisibility());

		page.findViewById(R.id.message_icon).performClick();
		system.step();
		ChatActivity chat = system.top(ChatActivity.class);
		assertEquals(alice + "@" + Journeys.XMPP_HOST, chat.getIntent().getStringExtra("user_to"));
		assertEquals("Alice Peer", chat.getIntent().getStringExtra("user_name"));
		// The chat is finished so the peer's page is on top again for the Dial button.
		chat.finish();
		system.step();

		page.findViewById(R.id.dial).performClick();
		system.step();
		assertNotNull(system.top(InCallActivity.class));
		// The call's remote user name must be the peer's number.
		assertEquals(alice, LinphoneManager.getLc().getCurrentCall().getRemoteAddress().getUserName());
		// The call is ended so no call is left running when the test ends.
		LinphoneManager.getLc().terminateCall(LinphoneManager.getLc().getCurrentCall());
		system.step();
	}

	static String newYorkTime(long millis) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
		c.setTimeInMillis(millis);
		// Calendar.HOUR runs 0 to 11, so 13:05 is formatted as "01:05 pm United States" and noon
		// starts with "00"; an AM_PM value of 0 means am.
		return String.format("%02d:%02d %s United States", c.get(Calendar.HOUR), c.get(Calendar.MINUTE),
				c.get(Calendar.AM_PM) == 0 ? "am" : "pm");
	}
}
