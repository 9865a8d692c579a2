/*
 * Registers a user and opens the Profile page, where the stored name and phone number are already
 * filled in. The test then changes the name, e-mail and photo and saves. The pickPhoto,
 * profileOnTheBackend and assertPhotoServed helpers of ProfileSettingTest do the photo and backend
 * checks.
 */
package com.app.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.DialerFragment;
import org.linphone.LinphoneActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

/** Editing the profile on the main screen's Profile page. */
@RunWith(RobolectricTestRunner.class)
public class ProfileInfoTest {

	@Test
	public void theProfilePageShowsTheProfileAndSavesItsChanges() throws Exception {
		Uri picked = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY)
				.add(Paths.get("src/main/res/drawable/app_icon.png"));
		AndroidSystem system = new AndroidSystem();
		String number = Journeys.registerNewUser(system, "John Smith");
		LinphoneActivity main = system.top(LinphoneActivity.class);
		Pages.open(system, Pages.PROFILE);
		EditText name = main.findViewById(R.id.edt_name);
		assertEquals("John Smith", name.getText().toString());
		// The phone field shows the registered number with a leading plus.
		assertEquals("+" + number, ((EditText) main.findViewById(R.id.edt_phone)).getText().toString());

		name.setText("Johnny B Smith");
		((EditText) main.findViewById(R.id.edt_email)).setText("johnny@example.com");
		ProfileSettingTest.pickPhoto(system, main, picked);
		main.findViewById(R.id.profile_done).performClick();
		// Saving is finished once the page switches to the dialer; the upload can take up to 30
		// seconds.
		assertTrue(system.waitFor(() -> Pages.page(system) instanceof DialerFragment, 30000));
		JSONObject stored = ProfileSettingTest.profileOnTheBackend(number);
		// The name is split at its first space: "Johnny B Smith" gives firstname "Johnny" and
		// lastname "B Smith".
		assertEquals("Johnny", stored.getString("firstname"));
		assertEquals("B Smith", stored.getString("lastname"));
		assertEquals("johnny@example.com", stored.getString("email"));
		ProfileSettingTest.assertPhotoServed(stored.getString("photourl"), number + "_actual_");
		ProfileSettingTest.assertPhotoServed(stored.getString("thumburl"), number + "_thumbnail_");
	}
}
