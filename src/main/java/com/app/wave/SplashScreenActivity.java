/*
 * Picks the first screen from saved preferences and starts the background work for it. If the XMPP
 * server, username and SIP domain preferences are all set and the profile flag is on, it starts
 * LinphoneService and opens LinphoneActivity once the service is ready. It also starts the
 * contact, directory and XMPP services and re-registers the push token. If only the first check
 * passes, it opens ProfileSetting. Otherwise it opens the bundled country database, loads country
 * values on a background task, deletes the external "wave" folder and opens RegistrationActivity
 * after a delay. Separately, a saved user number triggers a profile fetch whose numbers are stored
 * back into preferences.
 */
package com.app.wave;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.SQLException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import com.app.wave.chat.utils.InternetUtils;
import com.app.wave.database.DataBaseHelper;
import com.app.wave.database.DatabaseManager;
import com.app.wave.dynamodb.AmazonClientManager;
import com.app.wave.models.CountryValueHolder;
import com.app.wave.service.XMPPConnectService;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.ContactService;
import org.linphone.DirectoryService;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;
import org.linphone.compatibility.Compatibility;

public class SplashScreenActivity extends Activity {

	/**
	 * Delay in milliseconds between the country values finishing loading and RegistrationActivity
	 * opening.
	 */
	private static int SPLASH_TIME_OUT = 2000;
	InternetUtils net;
	/**
	 * Replaced by a fresh instance on every onCreate; being public static, other classes can reach
	 * the latest one.
	 */
	public static AmazonClientManager clientManager = null;
	WebserviceHelper service;
	SharedPreferences prefs;
	private ServiceWaitThread mThread;
	Handler mHandler;
	DatabaseManager dbManager;
	DataBaseHelper dbHelper;
	/**
	 * Filled by GetCountryValues from the bundled database, and only on the unverified route, so
	 * it stays unset after a verified start.
	 */
	public static List<CountryValueHolder> countryValues;
	/**
	 * Written by the token task in reRegisterToken; it holds "" until a token has been obtained.
	 */
	public static String gcmRegID = "";
	GoogleCloudMessaging gcm;
	/**
	 * Read from the "user_number" preference in onCreate; GetProfile sends it with every '+'
	 * removed.
	 */
	String number = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Crashlytics.start(this);
		setContentView(R.layout.activity_splashscreen);
		net = new InternetUtils(getApplicationContext());
		clientManager = new AmazonClientManager(getApplicationContext());
		service = new WebserviceHelper();
		prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		dbManager = new DatabaseManager(SplashScreenActivity.this);
		// Verified means all three server and user preferences are non-empty; the profile flag
		// then chooses between the main screen and ProfileSetting.
		if (isVerified() == true) {
			if (isProfileSetted() == true) {
				gotoLinPhoneActivity();
				startContactService();
				startDirectoryService();
				reRegisterToken();
			} else {
				Intent mainScreenIntent = new Intent(SplashScreenActivity.this,
						ProfileSetting.class);
				startActivity(mainScreenIntent);
				startContactService();
			}

		} else {

			// The database has to be created before it is opened. A creation failure is rethrown
			// as an Error and an open failure is rethrown as is, so startup stops either way.
			dbHelper = new DataBaseHelper(this);
			countryValues = new ArrayList<CountryValueHolder>();

			try {
				dbHelper.createDataBase();
			} catch (IOException e) {
				throw new Error("Unable to create database");
			}

			try {
				dbHelper.openDataBase();
			} catch (SQLException sqle) {

				throw sqle;
			}

			// Countries are read off the UI thread, and navigation to registration happens only in
			// this task's onPostExecute.
			GetCountryValues getCountryValues = new GetCountryValues();
			getCountryValues.execute();
		}
		number = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("user_number", "");
		// The profile fetch runs on every route, as long as a number has been saved.
		if(!number.equals("")) {
		GetProfile getProfile = new GetProfile();
		getProfile.execute();
		}
	}

	/**
	 * Sets or clears only the translucent status bit and leaves every other window flag untouched:
	 * true ORs the bit in, false ANDs with its complement.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	/**
	 * The SOAP call runs in doInBackground and parsing in onPostExecute on the UI thread. The ret
	 * field passed between them is never set, so the response travels in returnData.
	 */
	class GetProfile extends AsyncTask<ArrayList<String>, Void, ArrayList<String>> {
		ArrayList<String> ret;
		Vector profileInfoVector;
		ProgressDialog dialog;
		public String returnData = "";
		String response_from_server = "";
		String response_data_from_server = "";
		String phonenumber = "";
		String photourl = "";
		String thumburl = "";
		String is_verified = "";
		String firstname = "";
		String lastname = "";
		String email = "";

		@Override
		protected void onPreExecute() {
			profileInfoVector = new Vector();
		}

		@Override
		protected ArrayList<String> doInBackground(ArrayList<String>... passing) {
			try {

				String NAMESPACE = service.getNamespace();
				// The same helper gives the SOAP action when passed false and the method name when
				// passed true.
				String SOAP_ACTION = service.getProfile(false);
				String METHOD_NAME = service.getProfile(true);
				String URL = service.getServiceURL();
				// A saved number such as "+15551234" is sent as "15551234".
				Object[][] reqParamArray = {
						{ "phonenumber", number.replace("+",
								"") } };

				returnData = service.getHttpTransportResponse(NAMESPACE,
						SOAP_ACTION, METHOD_NAME, URL, reqParamArray,
						SplashScreenActivity.this);
				// A null response becomes "". Parsing "" then throws JSONException in
				// onPostExecute, so no preference is written.
				if (returnData == null) {
					returnData = "";

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;

		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			try {
				JSONObject obj = new JSONObject(returnData);
				// Writes happen only for a "Success" status. If "profile", "act_number",
				// "helpdesk" or "menaconference" is missing, the lookup throws before commit, so
				// nothing is saved.
				if(obj.getString("stat").equals("Success")) {
					obj.getJSONObject("profile");
					String actNumber = obj.getString("act_number");
					String helpdesk = obj.getString("helpdesk");
					String menaconference = obj.getString("menaconference");
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext());
					prefs.edit();
					SharedPreferences.Editor editor1 = prefs.edit();
					editor1.putString(
							getResources().getString(R.string.pref_actNumber),
							actNumber);
					editor1.putString(
							getResources().getString(R.string.pref_helpdesk_num),
							helpdesk);
					editor1.putString(
							getResources().getString(R.string.pref_menaconference_num),
							menaconference);
					// commit writes synchronously, here on the UI thread, before onPostExecute
					// returns.
					editor1.commit();
				}

			} catch (JSONException e) {
				e.printStackTrace();

			}

		}
	}

	/**
	 * Copies the bundled ringtone.wav into wave/ringtone/ on external storage, creating the
	 * folders first and overwriting any existing file; errors are only printed.
	 */
	private void copyAssetsRingtone() {
		AssetManager assetManager = this.getAssets();
		String destinationFolder = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/wave/ringtone/";
		String filename = "ringtone.wav";
		File file = new File(destinationFolder);
		file.mkdirs();

		File newSoundFile = new File(destinationFolder, "ringtone.wav");
		InputStream in;
		OutputStream out;
		try {
			in = assetManager.open(filename);
			out = new FileOutputStream(newSoundFile);

			copyFile(in, out);

			in.close();
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void copyFile(InputStream in, OutputStream out) throws IOException {
		// Copies in 1024-byte chunks until read returns -1, writing only the bytes actually read:
		// 2500 bytes go out as 1024, 1024 and 452. The caller closes both streams.
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * Runs copyAssetsRingtone off the UI thread and passes no result on.
	 */
	class CopyRingtone extends
			AsyncTask<ArrayList<String>, Void, ArrayList<String>> {
		ArrayList<String> ret;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected ArrayList<String> doInBackground(
				ArrayList<String>... passing) {

			try {

				copyAssetsRingtone();

			} catch (Exception e) {
				e.printStackTrace();

			}

			return ret;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {

		}

	}

	/**
	 * Loads the country list in the background, then schedules the move to registration.
	 */
	class GetCountryValues extends
			AsyncTask<ArrayList<String>, Void, ArrayList<String>> {
		ArrayList<String> ret;

		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			SplashScreenActivity.this.runOnUiThread(new Runnable() {
				public void run() {

				}
			});
		}

		@Override
		protected ArrayList<String> doInBackground(
				ArrayList<String>... passing) {

			try {
				// The list is loaded before the external wave folder, including any copied
				// ringtone, is removed. An exception in either step is printed, and onPostExecute
				// still runs.
				countryValues = dbHelper.getCountryValues();

				File folder = new File(Environment.getExternalStorageDirectory().toString()+"/wave/");
				if(folder.exists()) {
					SplashScreenActivity.deleteDirectory(folder);
				}

			} catch (Exception e) {
				e.printStackTrace();

			}

			return ret;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			// A null or empty list schedules no navigation, so the splash screen stays until it is
			// paused.
			if ((countryValues != null) && (!countryValues.isEmpty())) {

				// This Handler is created in onPostExecute on the UI thread, so startActivity runs
				// there after SPLASH_TIME_OUT.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {

						Intent i = new Intent(SplashScreenActivity.this,
								RegistrationActivity.class);
						startActivity(i);

					}
				}, SPLASH_TIME_OUT);

			}

		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Finishing on every pause keeps the splash screen out of the back stack once any next
		// screen opens, and also ends it if the user leaves during the delay.
		finish();
	}

	public void startContactService() {
		Intent i = new Intent(SplashScreenActivity.this, ContactService.class);
		startService(i);
	}

	public void startDirectoryService() {

		Intent i = new Intent(SplashScreenActivity.this, DirectoryService.class);
		startService(i);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.registration, menu);
		return true;
	}

	/**
	 * Returns true only when the XMPP server, username and SIP domain preferences are all
	 * non-empty.
	 */
	public boolean isVerified() {

		boolean returnValue = false;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		String xmpp_server = prefs.getString("pref_xmpp_server", "");
		String username = prefs.getString("pref_username_key", "");
		String sipServer = prefs.getString("pref_domain_key", "");
		prefs.getBoolean("", false);

		if ((xmpp_server.equals("")) || (username.equals(""))
				|| (sipServer.equals(""))) {

			returnValue = false;

		} else
			returnValue = true;

		return returnValue;
	}

	/**
	 * Reads the isProfileCreated flag, which defaults to false when it has never been saved.
	 */
	public boolean isProfileSetted() {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		boolean created = prefs.getBoolean("isProfileCreated", false);

		return created;

	}

	/**
	 * mHandler must be created first, because both onServiceReady and ServiceWaitThread post
	 * through it. Creating it here on the UI thread makes those posts run on the UI thread.
	 */
	public void gotoLinPhoneActivity() {

		mHandler = new Handler();
		Compatibility.initPushNotificationService(this);
		if (LinphoneService.isReady()) {
			onServiceReady();
		} else {
			// start linphone as background
			startService(new Intent(android.content.Intent.ACTION_MAIN)
					.setClass(this, LinphoneService.class));
			mThread = new ServiceWaitThread();
			mThread.start();
		}

		// The XMPP service is started only while a connection is reported.
		if (net.isConnectedToInternet()) {

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			String xmpp_server = "";
			xmpp_server = prefs.getString("pref_xmpp_server", "");
			if (!xmpp_server.equals("") || xmpp_server != null) {
				startXMPPConnectionService();
			}
		}
	}

	public void startXMPPConnectionService() {
		Intent startXMPPService = new Intent(SplashScreenActivity.this,
				XMPPConnectService.class);
		startService(startXMPPService);
	}

	/**
	 * Registers LinphoneActivity as the target for incoming calls, then opens it after one second
	 * with this activity's intent data and finishes the splash screen.
	 */
	protected void onServiceReady() {

		final Class<? extends Activity> classToStart = LinphoneActivity.class;
		final Class<? extends Activity> receiverClass = LinphoneActivity.class;

		LinphoneService.instance().setActivityToLaunchOnIncomingReceived(
				receiverClass);

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent().setClass(SplashScreenActivity.this,
						classToStart).setData(getIntent().getData()));
				finish();

			}
		}, 1000);

	}

	/**
	 * Gets a push token in the background, then sends it with the user's phone number to the
	 * server through a SOAP call.
	 */
	public void reRegisterToken() {  

        AsyncTask<Void, Void, String> updateToken = new AsyncTask<Void, Void, String>() {
            String NAMESPACE = "";
            String SOAP_ACTION = "";
            String METHOD_NAME = "";
            String URL = "";
            String returnData = "";

            protected void onPostExecute(String msg) {

            }

            String msg = "";

            @Override
            protected String doInBackground(Void... params) {
                try {
                    String senderId = "YOUR_GCM_SENDER_ID";
                    try {
                        // Created once and kept in the activity field, so later calls reuse it.
                        if (gcm == null) {
                            gcm = GoogleCloudMessaging
                                    .getInstance(SplashScreenActivity.this
                                    );
                        }
                        InstanceID instanceID = InstanceID
                                .getInstance(getApplicationContext());
                        // If getting the token throws IOException, the method returns before the
                        // server request, so the server keeps whatever token it had.
                        gcmRegID = instanceID.getToken(senderId,
                                "GCM", null);

                        msg = "Device registered, registration ID=" +
                                gcmRegID;
                      
                        Log.i("wave", "GCM TOKEN >> device registered");

                    
                    }   catch (IOException ex) {
                        // On failure the request below is not sent, so the server keeps the
                        // token it has.
                        msg = "Error :" + ex.getMessage();
                        return returnData;
                    }
                    NAMESPACE = service.getNamespace();
                    SOAP_ACTION = service.reRegisterToken(false);
                    METHOD_NAME = service.reRegisterToken(true);
                    URL = service.getServiceURL();

                    SharedPreferences prefs = PreferenceManager
                            .getDefaultSharedPreferences(getApplicationContext());
                    String phone_num = "";

                    // Looks up one phone-number preference and falls back to a second key when the
                    // first is missing or empty.
                    phone_num = prefs.getString(getString(R.string.KathyPhoneNumber), "");

                    if (phone_num == null || phone_num.equals("")) {

                        phone_num = prefs.getString(
                                getString(R.string.connectmeuser), "");

                    }

                    Log.i("reregistertoken ", "reregistertoken reregistertoken >> token obtained");
                    Log.i("reregistertoken ", "reregistertoken phonenumber >> " + phone_num);
                    Object[][] reqParamArray = {
                            {
                                    "phonenumber",
                                    phone_num.replace("+", "") },
                            { "devicetoken", gcmRegID } };

                    // The response is kept in returnData, but onPostExecute does nothing with it.
                    returnData = service.getHttpTransportResponse(
                            NAMESPACE, SOAP_ACTION, METHOD_NAME, URL,
                            reqParamArray, SplashScreenActivity.this
                           );

                    if (returnData == null) {
                        returnData = "";

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return returnData;
            }

        };

        // The three nulls fill the Void varargs, which doInBackground ignores.
        updateToken.execute(null, null, null);
    
    }

	/**
	 * Polls LinphoneService.isReady every 30 ms off the UI thread, then hands onServiceReady to
	 * the UI thread through mHandler and clears mThread.
	 */
	private class ServiceWaitThread extends Thread {
		public void run() {
			while (!LinphoneService.isReady()) {
				try {
					sleep(30);

				} catch (InterruptedException e) {
					// An interruption ends the thread with a RuntimeException before anything is
					// posted, so LinphoneActivity is not opened from here.
					throw new RuntimeException(
							"waiting thread sleep() has been interrupted");
				}
			}

			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onServiceReady();
				}
			});
			mThread = null;
		}
	}

	/**
	 * Deletes depth-first: files first, subfolders recursively, then the folder itself. Only the
	 * final delete decides the result, so a child that failed leaves the folder non-empty and
	 * makes it false. If listFiles returns null, true is returned and nothing is deleted.
	 */
	public static boolean deleteDirectory(File path) {
		if (path.exists()) {
			File[] files = path.listFiles();
			if (files == null) {
				return true;
			}
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		return (path.delete());
	}
}
