/*
 * Shows a contact's profile picture full screen, decoded from the file wave/profile/<number> under
 * external storage, where the number comes from the launching Intent with plus signs removed; if
 * no image is decoded, the view keeps its layout default and the progress bar stays hidden.
 */
package org.linphone;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.app.wave.R;
import com.app.wave.database.DatabaseManager;

public class UserProfilePic extends Activity {
	private ImageView profilePic;
	String number;
	byte[] bArray = null;
	DatabaseManager dbManager;
	String url, urlThumb;
	ProgressBar progressBar2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_view);

		dbManager = new DatabaseManager(UserProfilePic.this);

		// Requires an extras bundle holding "number"; "+12345" becomes the file name "12345".
		number = getIntent().getExtras().getString("number");
		number = number.replace("+", "");

		profilePic = (ImageView) findViewById(R.id.profile_image_fullscreen);
		progressBar2 = (ProgressBar) findViewById(R.id.progressBar2);
		progressBar2.setVisibility(View.INVISIBLE);

		// decodeFile returns null when the file is missing or cannot be decoded, which the check
		// below handles.
		Bitmap bmp = BitmapFactory
				.decodeFile(Environment.getExternalStorageDirectory().toString() + "/wave/profile/" + number);

		if (bmp != null) {
			profilePic.setImageBitmap(bmp);
		}

	}

}
