package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.app.wave.AndroidSystem;
import com.app.wave.DeviceContacts;
import com.app.wave.Journeys;
import com.app.wave.Pages;
import com.app.wave.R;
import com.app.wave.database.DatabaseManager;

/** The photo viewers, opened from a user's page and from the Profile page, show the stored photo. */
@RunWith(RobolectricTestRunner.class)
public class ProfileImageActivityTest {

	@Test
	public void showTheStoredPhotos() throws Exception {
		DeviceContacts.install();
		String alice = Journeys.registerPeer("Alice Peer");
		ContactServiceTest.givePhoto(alice, "Alice Peer", Color.GREEN);
		DeviceContacts.add("Alice Peer", DeviceContacts.written(alice));
		AndroidSystem system = new AndroidSystem();
		String me = Journeys.registerNewUser(system, "Me Tester");
		DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
		assertTrue(system.waitFor(() -> db.checkIfExistsKathiTalkContatcs(alice)
				&& ContactServiceTest.thumbnail(alice).exists(), 30000));

		// A user's photo, tapped on the user's page: the full photo, fetched from the media host.
		ContactsFragmentNew contacts = Pages.open(system, Pages.CONTACTS);
		Pages.rows(ContactsFragmentNewTest.waveTab(system, contacts, "Alice Peer")).get(0).findViewById(R.id.layout).performClick();
		system.step();
		Pages.page(system).getView().findViewById(R.id.contactPicture).performClick();
		system.step();
		assertEquals(alice, system.top(ProfileImageActivity.class).getIntent().getStringExtra("number"));
		ImageView photo = system.top(ProfileImageActivity.class).findViewById(R.id.profile_image_fullscreen);
		assertTrue(system.waitFor(() -> width(photo) == 16, 20000));
		assertEquals(Color.GREEN, ((BitmapDrawable) photo.getDrawable()).getBitmap().getPixel(0, 0));
		assertEquals(View.INVISIBLE, system.top().findViewById(R.id.progressBar2).getVisibility());
		system.top().finish();
		system.step();

		// The user's own photo, kept where the profile screen keeps it: a long press on it on the
		// Profile page.
		File own = new File(Environment.getExternalStorageDirectory(), "wave/profile/" + me);
		own.getParentFile().mkdirs();
		Files.write(own.toPath(), Journeys.png(12, 12, Color.TRANSPARENT));
		Pages.open(system, Pages.PROFILE);
		system.top().findViewById(R.id.profile_pic).performLongClick();
		system.step();
		assertEquals(12, width(system.top(UserProfilePic.class).findViewById(R.id.profile_image_fullscreen)));
	}

	static int width(ImageView view) {
		return view.getDrawable() == null ? 0 : ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
	}
}
