/*
 * Runs the phone-number verification screen: it takes the number from the launching intent's
 * extras, starts a countdown, and waits for a six-character code. The verify button's current
 * label decides its action. One label re-sends the registration request (RegisterTask), which
 * restarts the countdown; the other validates the typed code (ValidateCodeTask). A separate button
 * asks the server to call the number (VerificationCallTask). Each task calls WebserviceHelper off
 * the UI thread and then updates shared view fields in onPostExecute. On a "Success" validation,
 * SIP and XMPP details go into default shared preferences before ProfileSetting is launched and
 * this activity finishes.
 */
package com.app.wave;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.app.wave.chat.utils.InternetUtils;
import com.app.wave.database.DataBaseHelper;
import com.app.wave.database.DatabaseManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.ContactService;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;
import org.linphone.compatibility.Compatibility;

/**
 * Implements View.OnClickListener so a single onClick serves both the verify/resend button and the
 * call-me button; it tells them apart by reference.
 */
public class VerificationActivity extends Activity implements View.OnClickListener {

	/**
	 * These view fields are static, so the static timer and stopProgressTimer can reach them; each
	 * onCreate reassigns them to the current layout's views.
	 */
	public static EditText edtVerifyCode1;
	public static Button btnVerifyCode;
	public static ProgressBar progressBar;
	public static LinearLayout progressHolder;
	public static LinearLayout txtHolder;
	public static TextView txtMsgText;
	WebserviceHelper service;
	InternetUtils net;
	ProgressBar progressBarCustom;
	TextView txtProgressCustom;
	int progress;
	LinearLayout progressHolderCustom;

	/**
	 * Read on every tick as the bar's starting value before the computed percentage overwrites it;
	 * nothing in this class assigns it after initialization.
	 */
	int total = 0;
	TextView txtTimer;
	/**
	 * Filled from intent extras in onCreate; number is country_code followed by phone_number and
	 * is the key used for the local database rows and preferences.
	 */
	String phone_number = "", country_code = "", country_name = "", email = "", number = "";

	SharedPreferences prefs;
	SharedPreferences.Editor editor;

	DataBaseHelper dbHelper;
	DatabaseManager db;
	String mailId = "", time = "", name = "";
	String urlpic = null, urlthum = null;
	byte[] bArray = null, bArray_thum = null;

	Handler mHandler;
	private ServiceWaitThread mThread;

	/**
	 * retry_attempts is incremented on every resend attempt; the timer's onFinish reveals the
	 * voice-call option once it is at least 1.
	 */
	Boolean isResend = false;
	/**
	 * Static, so one timer is shared by every instance; startProgressTimer cancels the previous
	 * one before creating a new one, which keeps at most one countdown ticking.
	 */
	static CountDownTimer cdt;
	private long wait_time_sms = 30000 * 2;
	int retry_attempts = 0;
	String loginUsername;
	String loginPassword;

	String sipId;
	String sipPassword;
	String sipDomain;

	LinearLayout voiceCallHolder;
	Button btnCallme;

	/* ConnectMEPlus */
	SharedPreferences sharedpreferences;
	ConnectMEPlus connectMEService;
	ConnectMEUtils utils;
	String status = "";
	String xmpp_server = "";
	String sip_domain = "";
	String connectMEACTNumber;
	String connectMEMenaConfNumber;
	String connectMEHelpDeskNumber;
	String connectMEName;
	String connectMEEmail;
	String connectMECredit;
	String connectMEActiveNo;
	String connectMEAppVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resizes the window when the soft keyboard opens instead of panning it.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		setContentView(R.layout.activity_verification);

		setTitle(getResources().getString(R.string.verify_phonenumber));

		service = new WebserviceHelper();
		db = new DatabaseManager(getApplicationContext());
		connectMEService = new ConnectMEPlus();
		utils = new ConnectMEUtils(this);

		net = new InternetUtils(getApplicationContext());

		progressBarCustom = (ProgressBar) findViewById(R.id.profile_progress);
		progressBarCustom.setVisibility(View.INVISIBLE);
		txtProgressCustom = (TextView) findViewById(R.id.progressText);
		txtProgressCustom.setVisibility(View.INVISIBLE);
		progressHolderCustom = (LinearLayout) findViewById(R.id.progressHolderCustom);
		progressHolderCustom.setVisibility(View.INVISIBLE);

		btnCallme = (Button) findViewById(R.id.btn_callme);
		btnCallme.setOnClickListener(this);

		// Without extras the four fields keep their "" defaults and number becomes "". If extras
		// exist but a key is missing, that field becomes null and the concatenation below produces
		// the text "null" inside number.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			country_code = extras.getString("country_code");
			phone_number = extras.getString("phone_num");
			country_name = extras.getString("country_name");
			email = extras.getString("email");
		}
		number = country_code + phone_number;

		// Stores the full number and the bare country code under resource-string keys; commit
		// writes synchronously before the screen continues.
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		editor = prefs.edit();
		editor.putString(getString(R.string.KathyPhoneNumber), number);
		editor.putString(getString(R.string.KathyPhoneCode), country_code);
		editor.commit();

		// Seeds local rows for this number with the still-empty name, mail and time values and
		// null picture URLs.
		db.addImage(number, name, mailId, time, urlpic);
		db.addThum(number, urlthum);

		/* $$ Progress bar and Timer */
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		txtTimer = (TextView) findViewById(R.id.textTimer);
		progressHolder = (LinearLayout) findViewById(R.id.progressHolder);
		
		txtMsgText = (TextView) findViewById(R.id.txtMsgText);
		btnVerifyCode = (Button) findViewById(R.id.btn_varifycode);

		btnVerifyCode.setOnClickListener(this);
		txtHolder = (LinearLayout) findViewById(R.id.txtHolder);

		edtVerifyCode1 = (EditText) findViewById(R.id.edtVerifyCode1);
		edtVerifyCode1.requestFocus();

		// Nothing appends to sb1, so it stays empty. The delete in beforeTextChanged never runs,
		// and afterTextChanged requests focus after every edit.
		final StringBuilder sb1 = new StringBuilder();
		edtVerifyCode1.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Log.i("wave", "edtVerifyCode1.length() >> "
						+ edtVerifyCode1.length());

				// The label chosen here drives onClick, which compares the button text with these
				// same string resources. Example: typing "12345" shows the resend label; the sixth
				// character, "123456", switches it to the validate label. Lengths above six match
				// neither branch and leave the label as it was.
				if (edtVerifyCode1.length() < 6) {
					btnVerifyCode.setVisibility(View.VISIBLE);
					txtMsgText.setVisibility(View.VISIBLE);
					txtMsgText.setText(getResources().getString(
							R.string.sms_not_received));
					btnVerifyCode.setText(getResources().getString(
							R.string.resend));

				} else if (edtVerifyCode1.length() == 6) {
					btnVerifyCode.setVisibility(View.VISIBLE); // show verify
																// button
					txtMsgText.setVisibility(View.VISIBLE);
					txtMsgText.setText(getResources().getString( R.string.message_received));
					btnVerifyCode.setText(getResources().getString( R.string.validate_code));
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (sb1.length() == 1) {
					sb1.deleteCharAt(0);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

				if (sb1.length() == 0) {
					edtVerifyCode1.requestFocus();
				}
			}
		});

		// This holder stays hidden until the timer ends after a retry, or until a validation
		// attempt fails.
		voiceCallHolder = (LinearLayout) findViewById(R.id.voiceCallHolder);

		btnCallme = (Button) findViewById(R.id.btn_callme);
		btnCallme.setOnClickListener(this);

		// Starting the countdown here means it begins as soon as the screen opens.
		startProgressTimer();
	}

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

	@Override
	public void onBackPressed() {
		Intent backToRegisteration = new Intent(this, RegistrationActivity.class);
		backToRegisteration.putExtra("country_code", country_code);
		backToRegisteration.putExtra("phone_num", phone_number);
		backToRegisteration.putExtra("country_name", country_name);
		backToRegisteration.putExtra("email", email);
		stopProgressTimer();
		startActivity(backToRegisteration);
		finish();
	}

	/**
	 * Saves the "isVerified" flag in default shared preferences; the local editor shadows the
	 * editor field.
	 */
	public void setIsVarifiedValue(boolean status) {

		sharedpreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedpreferences.edit();
		editor.putBoolean("isVerified", status);
		editor.commit();
	}

	

	public void startProgressTimer() {

		// Runs for 10,000 ms and ticks every 1,000 ms. onFinish switches the button to resend
		// mode unless a full six-character code has been entered.
		if (cdt != null) {
			cdt.cancel();
		}
		// The countdown length is hard-coded to 10000, matching the divisor used for the
		// percentage in onTick.
		cdt = new CountDownTimer(10000, 1000) {
			public void onTick(long millisUntilFinished) {
				
				progressHolder.setVisibility(View.VISIBLE);
				progressBar.setProgress(total);
				// Example: millisUntilFinished = 7400 gives sec = 7 and min = 0, which is padded
				// to "00:07".
				long sec = (millisUntilFinished / 1000);
				long min = (millisUntilFinished / 1000) / 60;
				sec = sec % 60;
				min = min % 60;

				String strMin = "";
				if (min < 10) {
					strMin = "0" + min;
				} else {
					strMin = min + "";
				}
				String strSec = "";
				if (sec < 10) {
					strSec = "0" + sec;
				} else {
					strSec = sec + "";
				}
				String time = strMin + ":" + strSec;

				txtTimer.setText(time);

				// This increment is overwritten two lines down by setProgress, so the bar always
				// ends a tick at the elapsed percentage.
				progressBar.incrementProgressBy(1); // set the progressbar

				// Elapsed share of the 10000 ms scaled to 0–100. Example: 7400 ms left gives (2600
				// / 10000.0) * 100 = 26.
				int dtotal = (int) (((10000 - millisUntilFinished) / 10000.0) * 100);
				progressBar.setProgress(dtotal);

			}

			// When exactly six characters are already typed, the text and label set by the
			// TextWatcher are kept; any other length falls back to the resend prompt.
			public void onFinish() {
				progressHolder.setVisibility(View.INVISIBLE);
				txtHolder.setVisibility(View.VISIBLE);
				txtMsgText.setVisibility(View.VISIBLE);
				btnVerifyCode.setVisibility(View.VISIBLE);
				if (edtVerifyCode1.length() != 6) {
					txtMsgText.setText(getResources().getString(R.string.sms_not_received));
					btnVerifyCode.setText(getResources().getString( R.string.resend));
				}
				if (retry_attempts >= 1) {
					voiceCallHolder.invalidate();
					voiceCallHolder.setVisibility(View.VISIBLE);
				}
			}
		};
		cdt.start();
	}

	/**
	 * Static, so it cancels whichever timer was started last, even by another instance. It relies
	 * on cdt being set, which startProgressTimer does from onCreate.
	 */
	public static void stopProgressTimer() {
		cdt.cancel();
	}

	/**
	 * The counter rises before the connectivity check, so an offline tap still counts toward
	 * showing the voice-call option when the next countdown finishes.
	 */
	public void retrySMSSending() {
		retry_attempts++;
		if (net.isConnectedToInternet()) {
			VerificationActivity.RegisterTask regTask = new RegisterTask();
			// The empty array fills the varargs parameter; doInBackground ignores its arguments
			// and reads activity fields instead.
			regTask.execute(new ArrayList[0]);
		} else {
			Toast.makeText(getApplicationContext(),
					"Please check network connectivity..", Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.registration, menu);
		return true;
	}

	/**
	 * Re-sends the registration request for the number. The outcome is passed through the
	 * returnData field, not the returned list, because ret is never filled.
	 */
	class RegisterTask extends
			AsyncTask<ArrayList<String>, Void, ArrayList<String>> {

		CustomProgressDialog progressDialog;
		ArrayList<String> ret;
		String returnData = "";
		String osVersion = "", appVersion = "", deviceModel = "";

		@Override
		protected void onPreExecute() {
			// onPreExecute already runs on the UI thread, and runOnUiThread runs the block
			// immediately there. The device details are therefore set before doInBackground builds
			// its request.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBarCustom.setVisibility(View.VISIBLE);
					txtProgressCustom.setVisibility(View.VISIBLE);
					progressHolderCustom.setVisibility(View.VISIBLE);
					txtProgressCustom.setText("");

					osVersion = getOSVersion();
					appVersion = getAppVersion();
					deviceModel = getDeviceModel();
					btnVerifyCode.setEnabled(false);

				}
			});
		}

		@Override
		protected ArrayList<String> doInBackground(
				ArrayList<String>... passing) {
			try {
				String NAMESPACE = service.getNamespace();
				String SOAP_ACTION = service.registerUser(false);
				String METHOD_NAME = service.registerUser(true);
				String URL = service.getServiceURL();

				// The phone number is sent with every "+" removed from the country code. Example:
				// "+44" and "7700900123" become "447700900123". The device token is read from a
				// static field on SplashScreenActivity.
				Object[][] reqParamArray = {
						{ "phonenumber",
								country_code.replace("+", "")
										+ phone_number },
						{ "device", "ANDROID" },
						{ "devicetoken",
								SplashScreenActivity.gcmRegID },
						{ "osversion", osVersion },
						{ "appversion", appVersion },
						{ "modelname", deviceModel }, };

				returnData = service.getHttpTransportResponse(NAMESPACE,
						SOAP_ACTION, METHOD_NAME, URL, reqParamArray,
						VerificationActivity.this);

				// Null is mapped to "" so the equals checks in onPostExecute can't throw. An
				// exception thrown before the assignment also leaves returnData at "".
				if (returnData == null)
					returnData = "";

			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {

			// The branches match exact server strings. Only "Success" restarts the countdown and
			// switches the label to validate; any unrecognised text, including "", shows the
			// generic failure dialog.
			if (returnData != null || returnData != "") {
				if (returnData.equals("Phone number already registered")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							VerificationActivity.this);
					builder.setTitle(getResources().getString(R.string.app_name));
					builder.setMessage("Phone number already registered");
					builder.setCancelable(true);
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
					progressBarCustom.setVisibility(View.INVISIBLE);
					txtProgressCustom.setVisibility(View.INVISIBLE);
					progressHolderCustom.setVisibility(View.INVISIBLE);
				} else if (returnData.equals("Success")) {
					progressBarCustom.setVisibility(View.INVISIBLE);
					txtProgressCustom.setVisibility(View.INVISIBLE);
					progressHolderCustom.setVisibility(View.INVISIBLE);
					txtHolder.setVisibility(View.INVISIBLE);
					txtMsgText.setVisibility(View.INVISIBLE);
					progressHolder.setVisibility(View.VISIBLE);
					btnVerifyCode.setText(getResources().getString( R.string.validate_code));
					startProgressTimer();

				} else if (returnData.equals("Failed")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							VerificationActivity.this);
					builder.setTitle(getResources().getString(R.string.app_name));
					builder.setMessage(getResources().getString( R.string.unable_to_send_msg));
					builder.setCancelable(true);
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
					progressBarCustom.setVisibility(View.INVISIBLE);
					txtProgressCustom.setVisibility(View.INVISIBLE);
					progressHolderCustom.setVisibility(View.INVISIBLE);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							VerificationActivity.this);
					builder.setTitle(getResources().getString(R.string.app_name));
					builder.setMessage(getResources().getString( R.string.unable_to_send_msg));
					builder.setCancelable(true);
					builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
					progressBarCustom.setVisibility(View.INVISIBLE);
					txtProgressCustom.setVisibility(View.INVISIBLE);
					progressHolderCustom.setVisibility(View.INVISIBLE);
				}
			}
			// The button disabled in onPreExecute is re-enabled whatever the outcome.
			btnVerifyCode.setEnabled(true);
		}
	}

	public String getOSVersion() {
		String myVersion = android.os.Build.VERSION.RELEASE;
		return myVersion;
	}

	/**
	 * Returns "" when the package lookup fails.
	 */
	public String getAppVersion() {
		String version = "";
		try {
			PackageManager manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/**
	 * The match is case-sensitive. Example: manufacturer "acme" and model "X1" give "Acme X1";
	 * model "acme X1" starts with the manufacturer and gives "Acme X1" without repeating the name.
	 */
	public String getDeviceModel() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		} else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	/**
	 * Null or empty input gives ""; only the first character is changed, and the rest of the
	 * string is kept as is.
	 */
	private String capitalize(String s) {
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		} else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == btnVerifyCode) {
			if (btnVerifyCode.getText().toString()
					.equals(getResources().getString(R.string.validate_code))) {
				validateCode();
			} else if (btnVerifyCode.getText().toString()
					.equals(getResources().getString(R.string.resend)))
				retrySMSSending();
		}
		// The call request needs connectivity; offline, only a toast is shown.
		if (v == btnCallme) {
			if (net.isConnectedToInternet()) {
				VerificationActivity.VerificationCallTask veificationCallTask = new VerificationCallTask();
				veificationCallTask.execute(new ArrayList[0]);
			} else {
				Toast.makeText(getApplicationContext(),
						"Please check network connectivity..", Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	public void validateCode() {
		if (net.isConnectedToInternet()) {
			VerificationActivity.ValidateCodeTask verifyCode = new ValidateCodeTask();
			verifyCode.execute(new ArrayList[0]);
		} else {
			Toast.makeText(getApplicationContext(),
					"Please check network connectivity..", Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Sends the number and the typed code for validation; the server reply is parsed as JSON in
	 * onPostExecute.
	 */
	class ValidateCodeTask extends
			AsyncTask<ArrayList<String>, Void, ArrayList<String>> {
		CustomProgressDialog progressDialog;
		ArrayList<String> ret;
		String returnData = "";

		@Override
		protected void onPreExecute() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					voiceCallHolder.setVisibility(View.INVISIBLE);
					progressBarCustom.setVisibility(View.VISIBLE);
					txtProgressCustom.setVisibility(View.VISIBLE);
					progressHolderCustom.setVisibility(View.VISIBLE);
					txtProgressCustom.setText("Validating code");
					btnVerifyCode.setEnabled(false);
				}
			});
		}

		@Override
		protected ArrayList<String> doInBackground(
				ArrayList<String>... passing) {
			try {
				String NAMESPACE = service.getNamespace();
				String SOAP_ACTION = service.validateToken(false);
				String METHOD_NAME = service.validateToken(true);
				String URL = service.getServiceURL();
				// The full field text is sent as-is, without checking that it has six characters.
				String codeToVerify = edtVerifyCode1.getText().toString();

				/*
				 * phonenumber = number to be registered,
				 * token = verification code
				 */

				Log.i("cmp", "cmp wave test phonenumber>> "	+ country_code.replace("+", "") + phone_number);
				Log.i("cmp", "cmp wave test token>> " + codeToVerify);

				Object[][] reqParamArray = { { "phonenumber",
						country_code.replace("+", "") + phone_number },
						{ "token", codeToVerify } };

				returnData = service.getHttpTransportResponse(NAMESPACE,
						SOAP_ACTION, METHOD_NAME, URL, reqParamArray,
						VerificationActivity.this);

				if (returnData == null)
					returnData = "";

			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			// getString throws JSONException on a missing key, and new JSONObject("") throws for
			// an empty response. Either way, the fields after the failing key keep their previous
			// values and the server details are not saved. status is cleared first, and a success
			// reply missing a key is not treated as success; both lead to the generic failure dialog.
			status = "";
			try {
				JSONObject jsonRes = new JSONObject(returnData);
				status = jsonRes.getString("status");
				xmpp_server = jsonRes.getString("xmpp_server");
				sip_domain = jsonRes.getString("sip_domain");
				sipPassword = jsonRes.getString("sip_pass");
				connectMEACTNumber = jsonRes.getString("act_number");
				connectMEHelpDeskNumber = jsonRes.getString("helpdesk");
				connectMEMenaConfNumber = jsonRes.getString("menaconference");
				// sipId is the same "+"-stripped number that was sent as phonenumber;
				// manageAccounts uses it as both the account user and the SIP user.
				String phone_num = country_code + phone_number;
				sipId = phone_num.replace("+", "");

				/* Set user parameters */
				setUserRegistrationDetailsToPreference(xmpp_server, sip_domain);

			} catch (JSONException e) {
				e.printStackTrace();
				if (status.equals("Success")) {
					status = "";
				}
			}

			if (returnData != null || returnData != "") {
				if (status != null || status != "") {
					// Only "Success" leaves the screen. The other known statuses and the fallback
					// keep the user here and show the voice-call option.
					if (status.equals("Phone number already registered")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								VerificationActivity.this);
						builder.setTitle(getResources().getString(R.string.app_name));
						builder.setMessage("Phone number already registered");
						builder.setCancelable(true);
						builder.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
						progressBarCustom.setVisibility(View.INVISIBLE);
						txtProgressCustom.setVisibility(View.INVISIBLE);
						progressHolderCustom.setVisibility(View.INVISIBLE);
						voiceCallHolder.setVisibility(View.VISIBLE); 
					} else if (status.equals("Success")) {
						
						// Order matters: the verified flag and account preferences are written
						// before ProfileSetting starts. The timer is stopped before finish so its
						// onFinish can't update views afterwards.
						setIsVarifiedValue(true);
						manageAccounts(sipId, sipPassword, sipId, sipPassword,
								sip_domain, xmpp_server, connectMEACTNumber,
								connectMEHelpDeskNumber,
								connectMEMenaConfNumber);
						
						Intent mainScreenIntent = new Intent( VerificationActivity.this, ProfileSetting.class);
						mainScreenIntent.putExtra("country_code", country_code);
						mainScreenIntent.putExtra("phone_num", phone_number);
						startActivity(mainScreenIntent);
						startContactService();
						stopProgressTimer();
						finish();

					} else if (status.equals("Invalid token")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								VerificationActivity.this);
						builder.setTitle(getResources().getString(R.string.app_name));
						builder.setMessage("Invalid Token");
						builder.setCancelable(true);
						builder.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
						txtHolder.setVisibility(View.VISIBLE);
						txtMsgText.setVisibility(View.VISIBLE);
						txtMsgText.setText(getResources().getString(R.string.try_resending));
						progressBarCustom.setVisibility(View.INVISIBLE);
						txtProgressCustom.setVisibility(View.INVISIBLE);
						progressHolderCustom.setVisibility(View.INVISIBLE);
						voiceCallHolder.setVisibility(View.VISIBLE); 
						btnVerifyCode.setText(getResources().getString(R.string.resend));
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								VerificationActivity.this);
						builder.setTitle(getResources().getString(R.string.app_name));
						builder.setMessage(getResources().getString( R.string.unable_to_send_msg));
						builder.setCancelable(true);
						builder.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
						AlertDialog alertDialog = builder.create();
						alertDialog.show();
						progressBarCustom.setVisibility(View.INVISIBLE);
						txtProgressCustom.setVisibility(View.INVISIBLE);
						progressHolderCustom.setVisibility(View.INVISIBLE);
						voiceCallHolder.setVisibility(View.VISIBLE); 
					}
				}
			}
			// Re-enabled on every path, including after a "Success" navigation has already called
			// finish.
			btnVerifyCode.setEnabled(true);
		}
	}

	/* Call Verification */
	class VerificationCallTask extends
			AsyncTask<ArrayList<String>, Void, ArrayList<String>> {
		CustomProgressDialog progressDialog;
		ArrayList<String> ret;
		String returnData = "";

		@Override
		protected void onPreExecute() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBarCustom.setVisibility(View.VISIBLE);
					txtProgressCustom.setVisibility(View.VISIBLE);
					txtProgressCustom.setText("  You will get a call to this number.Please wait...");
					progressHolderCustom.setVisibility(View.VISIBLE);
					btnVerifyCode.setEnabled(false);
				}
			});
		}

		@Override
		protected ArrayList<String> doInBackground(
				ArrayList<String>... passing) {
			try {
				String NAMESPACE = service.getNamespace();
				String SOAP_ACTION = service.callMeCaptcha(false);
				String METHOD_NAME = service.callMeCaptcha(true);
				String URL = service.getServiceURL();

				/*
				 * phonenumber = <number to be registered>
				 */

				Object[][] reqParamArray = { { "phonenumber",
						country_code.replace("+", "") + phone_number } };

				returnData = service.getHttpTransportResponse(NAMESPACE,
						SOAP_ACTION, METHOD_NAME, URL, reqParamArray,
						VerificationActivity.this);

				if (returnData == null)
					returnData = "";

			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}

		/**
		 * Only the exact reply "Success" gives the sent toast; an empty result, including one left
		 * by an exception, gives the not-sent toast.
		 */
		@Override
		protected void onPostExecute(ArrayList<String> result) {

			if (returnData.equals("Success")) {
				Toast.makeText(VerificationActivity.this, getResources().getString(R.string.call_captcha_request_sent),Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(VerificationActivity.this, getResources().getString(R.string.call_captcha_request_not_sent),Toast.LENGTH_LONG).show();
			}
			progressBarCustom.setVisibility(View.INVISIBLE);
			txtProgressCustom.setVisibility(View.INVISIBLE);
			progressHolderCustom.setVisibility(View.INVISIBLE);
			btnVerifyCode.setEnabled(true);
		}
	}
	
	/* Start service for contacts refresh */
	public void startContactService() {
		Intent intent = new Intent(this, ContactService.class);
		startService(intent);
	}

	/**
	 * Uses literal keys "xmpp_server" and "sip_server", separate from the resource-string keys
	 * that manageAccounts writes.
	 */
	public void setUserRegistrationDetailsToPreference(String xmpp_server,
			String sip_server) {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("xmpp_server", xmpp_server);
		editor.putString("sip_server", sip_server);
		editor.commit();
	}

	/**
	 * Resolves the key from a string resource id and commits each value on its own, so a run of
	 * calls makes one synchronous write per value.
	 */
	private void writePreference(int key, String value) {
		SharedPreferences mPref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		mPref.edit().putString(getString(key), value).commit();
	}

	/* set SIP user account */
	protected void updateSIPDetails(String username, String password,
			String domain) {

		writePreference(R.string.pref_username_key, username);
		writePreference(R.string.pref_passwd_key, password);
		writePreference(R.string.pref_domain_key, domain);

		System.out.println("android.os.Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			System.out.println("Checked in here" + Build.VERSION.SDK_INT);

		}

		else {
			System.out.println("VPN support available");
		}

	}

	/**
	 * Writes nine values, each with its own commit. username and password go under the account
	 * keys, and username1 and password1 under the SIP keys; ValidateCodeTask passes the same
	 * values for both pairs. The SDK check at the end only prints.
	 */
	public void manageAccounts(String username, String password,
			String username1, String password1, String domain,
			String xmpp_domain, String act, String help_desk_num,
			String menaconferencenumber) {

		writePreference(R.string.connectmeuser, username);
		writePreference(R.string.connectmepassword, password);
		writePreference(R.string.pref_username_key, username1);
		writePreference(R.string.pref_passwd_key, password1);
		writePreference(R.string.pref_domain_key, domain);
		writePreference(R.string.pref_xmpp_server, xmpp_domain);
		writePreference(R.string.pref_actNumber, act);
		writePreference(R.string.pref_helpdesk_num, help_desk_num);
		writePreference(R.string.pref_menaconference_num,	menaconferencenumber);

		System.out.println("android.os.Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			System.out.println("Checked in here" + Build.VERSION.SDK_INT);

		}

		else {
			System.out.println("VPN support available");
		}

	}

	/**
	 * mHandler is created here, on the calling thread, before either path can post to it. If
	 * LinphoneService is ready, onServiceReady runs at once; otherwise the service is started and
	 * a thread polls until it reports ready.
	 */
	private void gotoLinPhoneActivity() {
		mHandler = new Handler();

		Compatibility.initPushNotificationService(this);
		if (LinphoneService.isReady()) {
			onServiceReady();
		} else {
			// start linphone as background
			startService(new Intent(Intent.ACTION_MAIN)
					.setClass(this, LinphoneService.class));
			mThread = new ServiceWaitThread();
			mThread.start();
		}
	}

	/**
	 * Registers LinphoneActivity as the activity for incoming calls, then starts it 1000 ms later
	 * with this activity's intent data and finishes this screen.
	 */
	protected void onServiceReady() {
		final Class<? extends Activity> classToStart = LinphoneActivity.class;
		final Class<? extends Activity> receiverClass = LinphoneActivity.class;
		LinphoneService.instance().setActivityToLaunchOnIncomingReceived(
				receiverClass);

		// wait this initialization to route the intent
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent()
						.setClass(VerificationActivity.this, classToStart)
						.setData(getIntent().getData()));

				finish();
			}
		}, 1000);
	}

	/**
	 * Polls LinphoneService.isReady every 30 ms; an interrupt is rethrown as a RuntimeException.
	 * Once the service is ready, it posts onServiceReady to mHandler's thread and clears mThread.
	 */
	private class ServiceWaitThread extends Thread {
		public void run() {
			while (!LinphoneService.isReady()) {
				try {
					sleep(30);
				} catch (InterruptedException e) {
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
	};

}
