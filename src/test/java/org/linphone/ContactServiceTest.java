/*
 * Checks contact sync end to end against the backend: peers are registered and put into the device
 * contacts next to a number that is never registered, then the app's user registers and the test
 * waits on the app database for what the start-up sync stored. givePhoto uploads one-colour
 * pictures to the bucket and names them in the peer's profile, so the sync has a thumbnail to
 * fetch; thumbnail gives the file path the test expects for it. A last contact, added while the
 * app runs, must be picked up through the change signal.
 */
package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.util.Base64;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.app.wave.AndroidSystem;
import com.app.wave.ConnectMEPlus;
import com.app.wave.DeviceContacts;
import com.app.wave.Journeys;
import com.app.wave.WebserviceHelper;
import com.app.wave.database.DatabaseManager;

/** Contact sync: the device's numbers go to matchcontacts and the registered ones are kept. */
@RunWith(RobolectricTestRunner.class)
public class ContactServiceTest {

	@Test
	public void syncKeepsRegisteredNumbersWithThumbnails() throws Exception {
		DeviceContacts.install();
		String alice = Journeys.registerPeer("Alice Peer");
		// Alice's photo is put in place before the app's user registers, so her profile already
		// names a thumbnail when the start-up sync reads it.
		givePhoto(alice, "Alice Peer", Color.RED);
		String bob = Journeys.registerPeer("Bob Two");
		// This number is never registered, so the sync must not keep it; that is checked further
		// down.
		String stranger = "1" + Journeys.newPhoneNumber();
		long aliceId = DeviceContacts.add("Alice Peer", DeviceContacts.written(alice));
		// Bob has two numbers, and only the first is registered; the check below looks up only
		// that first one.
		long bobId = DeviceContacts.add("Bob Two", DeviceContacts.written(bob), DeviceContacts.written("1" + Journeys.newPhoneNumber()));
		DeviceContacts.add("Carol Stranger", DeviceContacts.written(stranger));

		AndroidSystem system = new AndroidSystem();
		Journeys.registerNewUser(system, "Me Tester");
		DatabaseManager db = new DatabaseManager(RuntimeEnvironment.getApplication());
		// The thumbnail file existing shows that the sync downloaded Alice's photo as well as
		// marking both peers as registered.
		assertTrue("synced at start-up", system.waitFor(() -> db.checkIfExistsKathiTalkContatcs(alice)
				&& db.checkIfExistsKathiTalkContatcs(bob) && thumbnail(alice).exists(), 30000));
		// Last, every device number is kept with its contact, as read ("+" and "-" dropped), the
		// first of Bob's two as well.
		String read = DeviceContacts.written(alice).replaceAll("[+-]", ""), bobRead = DeviceContacts.written(bob).replaceAll("[+-]", "");
		// getCallIdContatcs takes the number as read, so "+" and "-" are stripped first; its
		// result is compared with the contact id as a string.
		assertTrue(system.waitFor(() -> String.valueOf(aliceId).equals(db.getCallIdContatcs(read))
				&& String.valueOf(bobId).equals(db.getCallIdContatcs(bobRead)), 30000));
		assertFalse("not registered", db.checkIfExistsKathiTalkContatcs(stranger));
		// The top-left pixel being red shows that the stored file is the uploaded one-colour
		// picture.
		assertEquals(Color.RED, BitmapFactory.decodeFile(thumbnail(alice).getPath()).getPixel(0, 0));

		// A contact added while the app runs is synced through the observer.
		String dave = Journeys.registerPeer("Dave Later");
		DeviceContacts.add("Dave Later", DeviceContacts.written(dave));
		// Signals the change to the contacts that the app's observer listens for.
		DeviceContacts.changed();
		assertTrue("synced on change", system.waitFor(() -> db.checkIfExistsKathiTalkContatcs(dave), 30000));
	}

	static File thumbnail(String number) {
		return new File(Environment.getExternalStorageDirectory(), "wave/" + number);
	}

	/**
	 * Stores a one-colour photo (16 pixels wide) and its thumbnail (8) in the bucket and names them
	 * in the peer's profile, as the profile screen does.
	 */
	static void givePhoto(String number, String name, int colour) throws Exception {
		AmazonS3Client s3 = Journeys.s3();
		for (String kind : new String[] { "actual", "thumbnail" }) {
			// The full picture is 16 pixels square and the thumbnail 8.
			int size = kind.equals("actual") ? 16 : 8;
			byte[] png = Journeys.png(size, size, colour);
			ObjectMetadata metadata = new ObjectMetadata();
			// The length is given up front because the upload reads from a stream.
			metadata.setContentLength(png.length);
			s3.putObject(ConnectMEPlus.BUCKET_NAME, number + "_" + kind + ".png", new ByteArrayInputStream(png), metadata);
		}
		WebserviceHelper service = new WebserviceHelper();
		// The first name goes Base64-encoded, last name and email empty, and both urls are the
		// object keys just uploaded; the call must answer "Success".
		Journeys.call(service, service.addprofile(true), "Success", new Object[][] { { "phonenumber", number },
				{ "firstname", Base64.encodeToString(name.getBytes(), Base64.DEFAULT) },
				{ "lastname", "" }, { "email", "" }, { "photourl", number + "_actual.png" },
				{ "thumburl", number + "_thumbnail.png" } });
	}
}
