/*
 * Builds the version line from a label string followed by the versionName that the package manager
 * reports for this app.
 */
package org.linphone;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import com.app.wave.R;

/**
 * The About screen: the app's name and version.
 */
public class AboutConnectMEPlus extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_connectmeplus);
		TextView txtVersion = (TextView) findViewById(R.id.txtVersion);
		// If the lookup fails, the stack trace is only logged and txtVersion keeps its text from
		// the layout.
		try {
			txtVersion.setText(getString(R.string.connectmeappversion) + " "
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
