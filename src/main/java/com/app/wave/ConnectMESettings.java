/*
 * Builds the "More" settings screen as a fragment. onCreateView inflates the layout, caches the
 * host activity and its default preferences, and sends the clicks of the buttons it finds to one
 * onClick dispatcher. That dispatcher branches on the view id: deactivation, store feedback, help,
 * about, app invites, the 3G toggle, or the nearby-people flow. The nearby-people flow checks the
 * GPS provider and may offer to open location settings through AsyncShowGPS. The 3G choice is kept
 * in preferences under the is3G key, written by toggleAction and read back into the toggle by
 * onResume, so onCreateView must run before any handler.
 */
package com.app.wave;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.google.android.gms.appinvite.AppInviteInvitation;

import java.util.ArrayList;

import org.json.JSONObject;
import org.linphone.AboutConnectMEPlus;
import org.linphone.DeactivateActivity;
import org.linphone.FragmentsAvailable;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.ui.AddressText;

public class ConnectMESettings extends Fragment implements View.OnClickListener {
	RelativeLayout btnDeactivate;
	RelativeLayout btnGiveFeedback, btnCCD, btnCisco, btnHelp, btnAbout,
			btnDialMenaConf, btnDirectory, btnPeopleNearMe;
	RelativeLayout appInvite;
	ToggleButton toggle3G;
	Context context;
	/**
	 * Last is3G value loaded in onResume; it becomes true when the preference has never been
	 * written.
	 */
	Boolean isNet3G;

	private boolean vpnSupport = false;
	private boolean isConnected = false;
	ListView historyList;

	JSONObject jsonObj;
	SharedPreferences preferences;
	SharedPreferences.Editor editor;
	private FragmentsAvailable more = FragmentsAvailable.CONNECTME_MORE;
	private ServiceConnection mConnection;

	LocationManager locationManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.connectme_settings, container,
				false);
		// The host activity is the context for preferences, dialogs, the location service and
		// package lookups, and it is cast to LinphoneActivity, so this fragment only works inside
		// that activity.
		context = getActivity();
		((LinphoneActivity) context).setTitle("More");
		preferences = PreferenceManager.getDefaultSharedPreferences(context);

		btnDeactivate = (RelativeLayout) view.findViewById(R.id.btnDeactivate);
		btnGiveFeedback = (RelativeLayout) view
				.findViewById(R.id.btnGiveFeedback);
		btnHelp = (RelativeLayout) view.findViewById(R.id.btnHelp);
		btnAbout = (RelativeLayout) view.findViewById(R.id.btnAbout);
		btnPeopleNearMe = (RelativeLayout) view
				.findViewById(R.id.btnPeopleNearMe);
		toggle3G = (ToggleButton) view.findViewById(R.id.btn_toggle_3g);
		appInvite = (RelativeLayout)view.findViewById(R.id.appinvite);

		btnDeactivate.setOnClickListener(this);
		btnGiveFeedback.setOnClickListener(this);
		btnHelp.setOnClickListener(this);
		btnAbout.setOnClickListener(this);
		appInvite.setOnClickListener(this);
		btnPeopleNearMe.setOnClickListener(this);
		toggle3G.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View arg0) {
		int id = arg0.getId();

		if (id == R.id.btnDeactivate) {
			// Deactivation opens when the manager is absent, or when no calls are active;
			// short-circuiting means getLc() is only reached once the manager exists, and with a
			// call in progress the tap does nothing.
			if (!(LinphoneManager.isInstanciated() && LinphoneManager
					.getInstance() != null)
					|| LinphoneManager.getLc().getCalls().length <= 0) {
				Intent intent = new Intent(getActivity(),
						DeactivateActivity.class);
				getActivity().startActivity(intent);
			}
		} else if (id == R.id.btnGiveFeedback) {
			try {
				String appPackageName = context.getPackageName();
				System.out.println("appPackageName: " + appPackageName);
				// Opens the store page for this app's own package; the flags keep that screen out
				// of the back history, and any failure such as no app handling the market scheme
				// is swallowed silently.
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=" + appPackageName));
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				startActivity(intent);

			} catch (Exception e) {
			}
		} else if (id == R.id.btnHelp) {
			LinphoneActivity.instance().addHelpPage();

		} else if (id == R.id.btnAbout) {
			Intent intent = new Intent(context, AboutConnectMEPlus.class);
			getActivity().startActivity(intent);
		} else if (id == R.id.appinvite) {
			
			// Builds the invitation intent with a fixed message and store deep link; the result
			// comes back to onActivityResult.
			Intent intent = new AppInviteInvitation.IntentBuilder(
					"wave messenger")
					.setMessage(
							"Hey, I started using Wave. It's an awesome free app for voip calls and text messages")

					.setDeepLink(
							Uri.parse("https://play.google.com/store/apps/details?id=com.app.wave"))
					.build();
			// Request code 8 must match the value checked in onActivityResult, or the invitation
			// result is ignored.
			startActivityForResult(intent, 8);
		} else if (id == R.id.btn_toggle_3g) {
			toggleAction();
		} else if (id == R.id.btnPeopleNearMe) {
			loadNearByPeople();
		}
	}

	public void loadConfigurableConferencePage() {
		LinphoneActivity.instance().changeCurrentFragment(
				FragmentsAvailable.CONFERENCE_DIALER, null);
	}

	public void loadNearByPeople() {
		// if no gps then show alert to enable the gps
		// else show the near people page
		chkforGPS();
	}

	private void chkforGPS() {
		// The location service is looked up on every tap, so a provider the user just enabled is
		// seen at once.
		locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);

		// if gps is disabled
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// With GPS off the user is asked first; the nearby-people page opens only when the GPS
			// provider is already enabled.
			createGpsDisabledAlert();
		} else {
			LinphoneActivity.instance().addNearPeoplePage();
		}
	}

	private void createGpsDisabledAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);
		alert.setTitle(getResources().getString(R.string.app_name));
		alert.setMessage("Your GPS is disabled! Would you like to enable it in settings now?");
		// Choosing to enable GPS starts AsyncShowGPS, which shows a progress dialog and then opens
		// the location settings screen.
		alert.setPositiveButton("Enable GPS", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// show progress dialog before showing the gps settings
				AsyncShowGPS asyncShowGPS = new AsyncShowGPS();
				// An empty array fills the varargs parameter; the task ignores its input.
				asyncShowGPS.execute(new ArrayList[0]);
				dialog.dismiss();

			}
		});
		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		alert.show();
	}

	private void showGpsOptions() {
		Intent gpsOptionsIntent = new Intent(
				android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		startActivity(gpsOptionsIntent);
	}

	public void dialMenaConference() {
		try {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			// The dial target comes from preferences and falls back to an empty string when unset.
			String dialMenaConf = prefs.getString(
					getResources().getString(R.string.pref_menaconference_num),
					"");
			AddressText addressAct = new AddressText(context, null);
			addressAct.setDisplayedName("MENA Conference");
			addressAct.setText(dialMenaConf);
			// A call is placed only when no call is in progress, so a tap during a call does
			// nothing; any exception is printed and otherwise ignored.
			if (LinphoneManager.getLc().getCallsNb() == 0) {
				LinphoneManager.getInstance().newOutgoingCall(addressAct);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void dialHelpdesk() {
		try {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			String dialHelpdesk = prefs.getString(getResources().getString(
					R.string.pref_helpdesk_num), "");
			AddressText addressAct = new AddressText(context, null);
			addressAct.setDisplayedName("Helpdesk");
			addressAct.setText(dialHelpdesk);
			// Same guard as the conference dialer: no new call while another is active.
			if (LinphoneManager.getLc().getCallsNb() == 0) {
				LinphoneManager.getInstance().newOutgoingCall(addressAct);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		((LinphoneActivity) context).setTitle("More");
		LinphoneActivity.instance().resetSelection();
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String helpDeskNumber2 = prefs.getString(getResources().getString(
				R.string.pref_helpdesk_num), "");
		String menaConf = prefs.getString(
				getResources().getString(R.string.pref_menaconference_num), "");
		// If the last dialed number equals the stored helpdesk number, the stored conference
		// number or the fixed code below, resuming redirects to the settings page instead of
		// staying here.
		if (ConnectMEPlus.lastCalledNumber.equals(helpDeskNumber2)) {

			LinphoneActivity.instance().resetSelection();
			LinphoneActivity.instance().addSettingsPage();

		} else if (ConnectMEPlus.lastCalledNumber.equals(menaConf)) {

			LinphoneActivity.instance().resetSelection();
			LinphoneActivity.instance().addSettingsPage();

		} else if (ConnectMEPlus.lastCalledNumber.equals("**999")) {
			LinphoneActivity.instance().resetSelection();
			LinphoneActivity.instance().addSettingsPage();
		}
		// Syncs the toggle with the stored choice; on first run the default true shows it checked.
		isNet3G = preferences.getBoolean(context.getString(R.string.is3G), true);
		if (isNet3G)
			toggle3G.setChecked(true);
		else
			toggle3G.setChecked(false);
	}

	@Override
	public void onPause() {
		super.onPause();
		// getActivity can be null once detached, so the window is touched only when an activity is
		// present.
		if (getActivity() != null)
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

	}

	public String getAppVersion() {
		PackageManager manager = context.getPackageManager();
		// Stays empty if the package lookup fails.
		String version = "";
		try {
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * Returns the consumer friendly device name
	 */
	public String getDeviceModel() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids repeating the maker; with MANUFACTURER "acme" and MODEL "acme X1" the result is
		// "Acme X1", while MODEL "X1" gives "Acme X1" too.
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	private String capitalize(String s) {
		// Null or empty input yields "" rather than failing on charAt.
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			// Only the first character changes, so "acme phone" becomes "Acme phone".
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	private void toggleAction() {
		// A ToggleButton flips its state before the listener runs, so checked here means the user
		// just switched it on; it is unchecked again until the user confirms.
		if (toggle3G.isChecked()) {
			toggle3G.setChecked(false);
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("Wave Messenger would like to access your 3G");
			builder.setCancelable(true);
			builder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Confirming stores true and only then shows the toggle as checked.
							editor = preferences.edit();
							editor.putBoolean(
									getResources().getString(R.string.is3G),
									true);
							editor.commit();
							toggle3G.setChecked(true);
							dialog.cancel();
						}
					});
			builder.setNegativeButton("Don't allow",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// Refusing stores false and keeps the toggle off.
							editor = preferences.edit();
							editor.putBoolean(
									getResources().getString(R.string.is3G),
									false);
							editor.commit();
							toggle3G.setChecked(false);
							dialog.cancel();
						}
					});
			final AlertDialog alertDialog = builder.create();
			alertDialog.show();
		} else {
			// Switching off needs no confirmation and is stored at once.
			editor = preferences.edit();
			editor.putBoolean(getResources().getString(R.string.is3G), false);
			editor.commit();
			toggle3G.setChecked(false);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the invite request code is handled; the invitation ids are read only on a
		// successful result.
		if (requestCode == 8) {
			if (resultCode == Activity.RESULT_OK) {
				AppInviteInvitation.getInvitationIds(resultCode, data);
			}
		}
	}

	/**
	 * Wraps opening location settings between showing and dismissing a progress dialog; the
	 * returned list is always the empty ret.
	 */
	public class AsyncShowGPS extends AsyncTask<ArrayList<String>, Void, ArrayList<String>> {
		ArrayList<String> ret;

		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			ret = new ArrayList<String>();
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(getResources().getString(
					R.string.load_location_settings));
			// The dialog cannot be cancelled by the user, so it stays up until onPostExecute
			// dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected ArrayList<String> doInBackground(ArrayList<String>... passing) {
			try {
				showGpsOptions();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			progressDialog.dismiss();

		}
	}

}
