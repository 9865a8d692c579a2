package org.linphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.wave.AndroidSystem;
import com.app.wave.DeviceContacts;
import com.app.wave.Journeys;
import com.app.wave.Pages;
import com.app.wave.R;
import com.app.wave.SplashScreenActivity;
import com.app.wave.database.DatabaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoadDirectoryTest {

	@Test
	public void directoryIsCopiedAtStartSearchedAndDialled() throws Exception {
		DeviceContacts.install();
		AndroidSystem system = new AndroidSystem();
		Journeys.registerNewUser(system, "Dana Staff");
		// a later start copies the DynamoDB table into tbl_directory
		system.launch(SplashScreenActivity.class);
		DatabaseManager db = new DatabaseManager(system.top());
		assertTrue(system.waitFor(() -> system.top() instanceof LinphoneActivity && db.getEyDirectory().size() == 6, 30000));

		LinphoneActivity main = (LinphoneActivity) system.top();
		Pages.open(system, Pages.STAFF_DIRECTORY);
		ListView list = main.findViewById(R.id.directoryList);
		assertTrue(system.waitFor(() -> list.getAdapter() != null, 10000));
		assertEquals(View.INVISIBLE, list.getVisibility());

		((EditText) main.findViewById(R.id.edt_Search)).setText("210");
		assertTrue(system.waitFor(() -> list.getAdapter().getCount() == 6, 5000));
		((EditText) main.findViewById(R.id.edt_Search)).setText("carla");
		assertTrue(system.waitFor(() -> list.getAdapter().getCount() == 1, 5000));
		assertEquals(View.VISIBLE, list.getVisibility());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Carla Gomez", ((TextView) row.findViewById(R.id.txt_name)).getText().toString());
		assertEquals("New York", ((TextView) row.findViewById(R.id.loc)).getText().toString());

		row.findViewById(R.id.btn_fav).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(system.waitFor(() -> system.top() instanceof InCallActivity, 5000));
		assertEquals("2103", LinphoneManager.getLc().getCurrentCall().getRemoteAddress().getUserName());
		assertEquals("2103", ((TextView) system.top().findViewById(R.id.contactNameOrNumber)).getText().toString());
	}
}
