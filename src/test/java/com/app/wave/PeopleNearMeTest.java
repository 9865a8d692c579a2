package com.app.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.wave.chat.ChatActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.InCallActivity;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PeopleNearMeTest {

	/** A spot of its own for each test, away from the points of other tests and runs. */
	private final double lat = new Random().nextDouble() * 100 - 50, lng = new Random().nextDouble() * 300 - 150;

	/** Puts a user's point through the geo service, as the app on that user's phone does. */
	private static void putPoint(String number, double lat, double lng) {
		String reply = new WebserviceHelper().postToInsertDynamoWebservice("dynamodb-geo",
				new Object[][] { { "lat", lat }, { "lng", lng }, { "schoolName", number } });
		assertTrue(reply, reply.contains("rangeKey"));
	}

	private static String usersAt(double lat, double lng) {
		return new WebserviceHelper().postToDynamoWebservice("dynamodb-geo",
				new Object[][] { { "lat", lat }, { "lng", lng }, { "radiusInMeter", 100 } });
	}

	/** Gives the device a GPS fix at the given time. */
	private static void fix(double lat, double lng, long time) {
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setTime(time);
		shadowOf(locations).simulateLocation(fix);
	}

	/** Gives the device a GPS fix, then opens People near me from the More page. */
	private GoogleMap openPeopleNearMe(AndroidSystem system) {
		fix(lat, lng, System.currentTimeMillis());
		LinphoneActivity main = (LinphoneActivity) system.top();
		Pages.open(system, Pages.MORE);
		main.findViewById(R.id.btnPeopleNearMe).performClick();
		system.step();
		return ((MapView) main.findViewById(R.id.mapView)).getMap();
	}

	private static List<String> titles(GoogleMap map) {
		List<String> titles = new ArrayList<String>();
		for (Marker marker : map.getMarkers()) {
			titles.add(marker.getTitle());
		}
		return titles;
	}

	@Test
	public void peopleWithinTheRadiusAreMarkedAndOfferChatAndCall() throws Exception {
		AndroidSystem system = new AndroidSystem();
		DeviceContacts.install();
		String me = Journeys.registerNewUser(system, "Mia Mapper");
		String near = Journeys.registerPeer("Nick Near"), far = Journeys.registerPeer("Fay Far");
		putPoint(near, lat + 0.01, lng);
		putPoint(far, lat + 0.1, lng);
		putPoint(me, lat - 1, lng);

		GoogleMap map = openPeopleNearMe(system);
		assertTrue(system.waitFor(() -> titles(map).contains(near), 20000));
		assertFalse(titles(map).contains(far));
		// the user's old point is deleted and the new one put
		assertTrue(system.waitFor(() -> usersAt(lat, lng).contains(me) && !usersAt(lat - 1, lng).contains(me), 20000));

		// a later fix adds the user's own marker, not another one of the last person drawn
		int drawn = map.getMarkers().size();
		fix(lat, lng + 0.001, System.currentTimeMillis() + 60000);
		system.step();
		assertEquals(drawn + 1, map.getMarkers().size());
		assertNull(titles(map).get(drawn));

		Marker marker = map.getMarkers().get(titles(map).indexOf(near));
		map.performInfoWindowClick(marker);
		assertEquals(near, ((TextView) map.getInfoWindow().findViewById(R.id.txt_username)).getText().toString());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(system.waitFor(() -> system.top() instanceof InCallActivity, 5000));
		assertEquals(near, LinphoneManager.getLc().getCurrentCall().getRemoteAddress().getUserName());
		system.top().findViewById(R.id.hangUp).performClick();
		assertTrue(system.waitFor(() -> system.top() instanceof LinphoneActivity, 5000));

		// the user's own marker shows "You" with the own picture and offers nothing (the picture is read
		// when the app's folder exists; the bitmap shadow keeps the path it was decoded from)
		new File(Environment.getExternalStorageDirectory(), "wave").mkdirs();
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		map.performInfoWindowClick(map.getMarkers().get(titles(map).indexOf(null)));
		assertEquals("You", ((TextView) map.getInfoWindow().findViewById(R.id.txt_username)).getText().toString());
		BitmapDrawable picture = (BitmapDrawable) ((ImageView) map.getInfoWindow().findViewById(R.id.contact_image)).getDrawable();
		assertEquals(new File(Environment.getExternalStorageDirectory(), "wave/profile/" + me).getPath(),
				shadowOf(picture.getBitmap()).getCreatedFromPath());
		assertEquals(options, ShadowAlertDialog.getLatestAlertDialog());

		map.performInfoWindowClick(marker);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(system.waitFor(() -> system.top() instanceof ChatActivity, 5000));
		assertEquals(near + "@" + Journeys.XMPP_HOST, system.top().getIntent().getStringExtra("user_to"));
	}

	@Test
	public void nobodyWithinTheRadiusLeavesOnlyTheUsersOwnMarker() throws Exception {
		AndroidSystem system = new AndroidSystem();
		DeviceContacts.install();
		String me = Journeys.registerNewUser(system, "Lou Alone");
		// from an earlier visit: the query finds the user alone
		putPoint(me, lat + 0.005, lng);
		GoogleMap map = openPeopleNearMe(system);
		assertTrue(system.waitFor(() -> !usersAt(lat + 0.005, lng).contains(me), 20000));
		system.step();
		assertEquals(new HashSet<String>(Arrays.asList((String) null)), new HashSet<String>(titles(map)));
	}
}
