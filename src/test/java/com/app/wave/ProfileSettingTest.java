/*
 * Tests the first-run profile form through two paths. In the first, a verified user fills in name,
 * e-mail and a gallery photo and saves. The test then checks the preference flag, the fields and
 * photo keys stored on the backend, and the photo saved on the device. In the second, the backend
 * refuses both the fetch and the save, and the form must stay usable. The static helpers are
 * shared with ProfileInfoTest.
 */
package com.app.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.EditText;

/** The first-run profile: name, e-mail and photo saved on the backend, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingTest {

	@Test
	public void theProfileWithAPhotoIsSavedAndTheMainScreenOpens() throws Exception {
		// The media store is registered before the app starts, with one image already in it.
		Uri picked = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY)
				.add(Paths.get("src/main/res/drawable/app_icon.png"));
		AndroidSystem system = new AndroidSystem();
		String number = Journeys.verifyNewUser(system);
		ProfileSetting profile = system.top(ProfileSetting.class);
		((EditText) profile.findViewById(R.id.edt_name)).setText("John Smith");
		((EditText) profile.findViewById(R.id.edt_email)).setText("john@example.com");
		pickPhoto(system, profile, picked);

		profile.findViewById(R.id.profile_done).performClick();
		// Success is the main screen appearing on top; 30 seconds leaves room for the photo
		// upload.
		assertTrue(system.waitFor(() -> system.top(LinphoneActivity.class) != null, 30000));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
				.getBoolean("isProfileCreated", false));
		JSONObject stored = profileOnTheBackend(number);
		assertEquals("John", stored.getString("firstname"));
		// "John Smith" splits at its first space into firstname and lastname.
		assertEquals("Smith", stored.getString("lastname"));
		assertEquals("john@example.com", stored.getString("email"));
		assertPhotoServed(stored.getString("photourl"), number + "_actual_");
		assertPhotoServed(stored.getString("thumburl"), number + "_thumbnail_");
		// Besides the upload, the photo is kept on the device under wave/profile/ with the number
		// as the file name.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "wave/profile/" + number).length() > 0);
	}

	@Test
	public void aProfileTheServerRefusesLeavesTheFormUsable() throws Exception {
		AndroidSystem system = new AndroidSystem();
		// A number the backend never registered: it answers the fetch and the save with Failed.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("user_number", "+1" + Journeys.newPhoneNumber()).commit();
		ProfileSetting profile = system.launch(ProfileSetting.class);
		// The failed fetch shows "Service failed". The failed save at 658 shows the lower-case
		// "service failed", so the two texts tell which call failed.
		assertTrue(system.waitFor(() -> "Service failed".equals(ShadowToast.getTextOfLatestToast()), 20000));
		// After the failed fetch, the save button must still be enabled.
		assertTrue("save offered", profile.findViewById(R.id.profile_done).isEnabled());

		((EditText) profile.findViewById(R.id.edt_email)).setText("john@example.com");
		profile.findViewById(R.id.profile_done).performClick();
		assertTrue(system.waitFor(() -> "service failed".equals(ShadowToast.getTextOfLatestToast()), 20000));
		// After the failed save, the e-mail field must still be editable.
		assertTrue("e-mail editable", profile.findViewById(R.id.edt_email).isEnabled());
	}

	/** Taps the picture, chooses the gallery, and answers as the gallery with the picked image. */
	static void pickPhoto(AndroidSystem system, Activity activity, Uri picked) {
		// The tap on the picture opens a choice dialog, and item 1 is the gallery. The step lets
		// the pick intent go out, where system.external records it.
		activity.findViewById(R.id.profile_pic).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		system.step();
		Intent pick = system.external.get(system.external.size() - 1);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Answers with RESULT_OK and the picked Uri as data, as a gallery would. The following
		// step runs the activity's handling of that result.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		system.step();
	}

	/** The profile that getprofile answers for the number. */
	static JSONObject profileOnTheBackend(String number) throws Exception {
		WebserviceHelper service = new WebserviceHelper();
		// The reply is JSON whose "profile" object holds the fields as the backend stored them.
		String reply = Journeys.call(service, service.getProfile(true), "profile", new Object[][] { { "phonenumber", number } });
		return new JSONObject(reply).getJSONObject("profile");
	}

	/** The photo URL as stored is the object's key, which the media host serves as the app downloads it. */
	static void assertPhotoServed(String storedUrl, String keyPrefix) throws Exception {
		// The stored URL is URL-encoded. Decoding it gives the object key, which starts with the
		// number followed by "_actual_" for the photo or "_thumbnail_" for the thumbnail.
		String key = URLDecoder.decode(storedUrl, "UTF-8");
		assertTrue(key, key.startsWith(keyPrefix));
		HttpURLConnection c = (HttpURLConnection) new URL("https://media-store.example/" + key).openConnection();
		// The media host must serve the key with status 200 and a non-empty body.
		assertEquals(200, c.getResponseCode());
		assertTrue(c.getInputStream().readAllBytes().length > 0);
	}
}
