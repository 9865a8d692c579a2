/*
 * Collects a phone number and country, checks the number with libphonenumber against the country's
 * region code from the local database, and submits it to a SOAP web service to start registration.
 * onCreate fills the fields from intent extras or from the device locale. It also starts a
 * background push-token fetch whose result goes into a static field on SplashScreenActivity. The
 * OK button runs validation and then RegisterTask, which sends the number with that token and
 * device details and turns the server's text reply into a dialog or, on "Success", into
 * VerificationActivity. RegisterNewXMPPTask asks the same service to create a chat account for
 * that number, and the country field opens CountryListActivity, whose result updates the country,
 * its dialing code and a stored preference.
 */
package com.app.wave;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.app.wave.chat.utils.InternetUtils;
import com.app.wave.database.DataBaseHelper;
import com.app.wave.models.CountryValueHolder;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RegistrationActivity extends Activity implements View.OnClickListener {
    EditText edtCountryName, edtPhoneCode, edtPhoneNumber;
    Button btnOk;
    DataBaseHelper dbHelper;
    RelativeLayout rootLayout;
    WebserviceHelper service;
    ConnectMEUtils utils;
    InternetUtils net;
    ProgressBar progress;
    TextView txtProgress;
    LinearLayout progressHolder;
    List<CountryValueHolder> countryValues;
    /**
     * Name the database returns for the locale's country code; onCreate shows it in the country
     * field unless the extras name a country.
     */
    String countryName = "";
    GoogleCloudMessaging gcm;
    /**
     * These four are copied from the intent extras in onCreate and stay "" when the activity
     * starts with no extras.
     */
    String phone_number = "";
    String country_code = "";
    String country_name = "";
    String email = "";
    /**
     * Holds the result of the last validateMobileNumber call made from the OK button.
     */
    Boolean isValid = false;
    Boolean isValidEmail = false;

    /**
     * Used by both ways of opening the country picker, and checked again in onActivityResult so
     * only that picker's result updates the form.
     */
    public int REQUEST_CODE = 1;

    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        setTitle(getResources().getString(R.string.verify_phonenumber));
        net = new InternetUtils(getApplicationContext());
        dbHelper = new DataBaseHelper(this);

        // The extras keys match the ones RegisterTask puts on the VerificationActivity intent, so
        // the same values can be passed back into this screen.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            country_code = extras.getString("country_code");
            phone_number = extras.getString("phone_num");
            country_name = extras.getString("country_name");
            email = extras.getString("email");
        }
        // Keeps the keyboard closed when the screen opens, even though the number field is given
        // focus just below.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        this.edtCountryName = (EditText) findViewById(R.id.txt_country);
        this.edtCountryName.setOnClickListener(this);

        service = new WebserviceHelper();
        utils = new ConnectMEUtils(this);
        this.edtPhoneCode = (EditText) findViewById(R.id.txt_phonecode);
        this.edtPhoneNumber = (EditText) findViewById(R.id.txt_phonenumber);

        edtPhoneCode.setText(country_code);
        edtPhoneNumber.setText(phone_number);
        edtPhoneNumber.requestFocus();

        rootLayout = (RelativeLayout) findViewById(R.id.root_layout);

        progress = (ProgressBar) findViewById(R.id.profile_progress);
        progress.setVisibility(View.INVISIBLE);
        txtProgress = (TextView) findViewById(R.id.progressText);
        txtProgress.setVisibility(View.INVISIBLE);

        progressHolder = (LinearLayout) findViewById(R.id.progressHolder);
        progressHolder.setVisibility(View.INVISIBLE);

        // The picker opens whenever the country field gains focus, not only on a click, so
        // reaching the field by focus alone still leads to the country list rather than typing.
        edtCountryName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Intent countrylistIntent = new Intent(
                            RegistrationActivity.this, CountryListActivity.class);
                    startActivityForResult(countrylistIntent, REQUEST_CODE);
                }
            }
        });


        btnOk = (Button) findViewById(R.id.btn_ok);
        btnOk.setOnClickListener(this);

        countryValues = new ArrayList<CountryValueHolder>();
        // The locale's two-letter country code is the key for the database lookup; for a locale
        // whose country is "FR", the field shows whatever name the database maps to "FR".
        Locale loc = this.getResources().getConfiguration().locale;
        String country = loc.getCountry();
        countryName = this.dbHelper.getCountryName(country);
        this.edtCountryName.setText(countryName);
        // Fills the dialing code for the country name just placed in the field, so the code always
        // follows the name.
        this.initCountryValues();

        // Started before the user can press OK, so the token is often ready when RegisterTask
        // runs; RegisterTask fetches it again if it is still empty.
        registerInBackground();

        // A country name from the extras overrides the locale-based one, and its dialing code
        // replaces the one initCountryValues set.
        if (!country_name.isEmpty()) {
            this.edtCountryName.setText(country_name);
            this.edtPhoneCode.setText(dbHelper.getPhoneCodeForCountry(country_name));
        }

    }
    @TargetApi(19)
    private void setTranslucentStatus(boolean on) {
        Window win = this.getWindow();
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
     * Ends the whole process rather than returning to any earlier activity.
     */
    @Override
    public void onBackPressed() {
        System.exit(0);
    }

    /**
     * Requests a push token from InstanceID on a background thread and stores it in the shared
     * static SplashScreenActivity.gcmRegID.
     */
    public void registerInBackground() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(RegistrationActivity.this);
                    }

                    // Written to a static field so RegisterTask, and any other class reading
                    // SplashScreenActivity.gcmRegID, sees the same token.
                    SplashScreenActivity.gcmRegID = InstanceID.getInstance(getApplicationContext()).getToken("YOUR_GCM_SENDER_ID",
                            GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

                    // The message is returned to onPostExecute, which does nothing with it; the
                    // static field is the only lasting result.
                    msg = "Device registered, registration ID="
                            + SplashScreenActivity.gcmRegID;

                } catch (IOException ex) {
                    // On IOException gcmRegID keeps whatever value it had before, so
                    // RegisterTask's empty check decides whether to try again.
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {

            }
        }.execute(null, null, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        edtPhoneNumber.requestFocus();
    }

    /**
     * Android release string of the device, sent as "osversion" in the registration request.
     */
    public String getOSVersion() {
        String myVersion = android.os.Build.VERSION.RELEASE;

        return myVersion;
    }
    /**
     * versionName of this app's own package, or "" if the package lookup throws; sent as
     * "appversion".
     */
    public String getAppVersion(){
        String version = "";
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    this.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Avoids repeating the maker's name: manufacturer "maker" and model "M1" give "Maker M1", and
     * model "maker M1" gives "Maker M1" as well.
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
     * Only the first character is upper-cased and the rest is left as it is; null or empty input
     * gives "".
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

    /**
     * Returns true only when libphonenumber parses the number for the country's region and judges
     * it valid; any parse failure gives false.
     */
    public boolean validateMobileNumber(String mob_number, String country_name) {
        boolean isValidated = false;

        PhoneNumberUtil phoneUtil;
        phoneUtil = PhoneNumberUtil.getInstance();

        try {
            // The database turns the displayed country name into the region code libphonenumber
            // expects, so a name with no database entry cannot be validated.
            String abbreviation = dbHelper.getAbbreviation(country_name);
            Phonenumber.PhoneNumber phNumberProto = phoneUtil.parse(mob_number, abbreviation);
            isValidated = phoneUtil.isValidNumber(phNumberProto);
        } catch (NumberParseException e) {
            // A number that cannot be parsed, for example one with letters, lands here, and
            // isValidated stays false.
            e.printStackTrace();
        }
        return isValidated;
    }

    class GetCountryValues extends
            AsyncTask<ArrayList<String>, Void, ArrayList<String>> {
        ProgressDialog progressDialog;
        ArrayList<String> ret;

        @Override
        protected void onPreExecute() {

            runOnUiThread(new Runnable() {
                public void run() {
                }
            });

        }

        @Override
        protected ArrayList<String> doInBackground(ArrayList<String>... passing) {

            try {
                countryValues = dbHelper.getCountryValues();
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
     * Looks up the dialing code for whatever country name the field holds, so it must run after
     * the field is filled.
     */
    public void initCountryValues() {
        String country = this.edtCountryName.getText().toString();
        this.edtCountryName.setText(country);
        this.edtPhoneCode.setText(this.dbHelper.getPhoneCodeForCountry(country));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.registration, menu);
        return true;
    }

    /**
     * Saves the number under two keys: "user_number" as given and a second key, from a string
     * resource, without "+", so "+15551234" is also stored as "15551234".
     */
    public void setUserPhoneNumber(String user_number) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("user_number", user_number);
        editor.putString(getString(R.string.KathyPhoneNumber), user_number.replace("+", ""));
        editor.commit();
    }

    /**
     * Stores the address under "user_mail"; commit writes synchronously before returning.
     */
    public void setUserEmail(String user_mail) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("user_mail", user_mail);
        editor.commit();
    }

    /**
     * Applies the country chosen in CountryListActivity; a cancelled picker or another request
     * code leaves the form as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
            if (data.hasExtra("country_name")) {
                String country = data.getStringExtra("country_name");
                this.edtCountryName.setText(country);
                edtPhoneCode.setText(this.dbHelper.getPhoneCodeForCountry(country));

                // Persists the chosen country so it is available after this activity ends.
                Context context = getApplicationContext();
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(getString(R.string.CountryName), country);
                editor.commit();
            }
        }
    }

    /**
     * Sends the registration request and drives the form: fields are locked while it runs and are
     * unlocked, with a dialog, for every reply except "Success".
     */
    class RegisterTask extends
            AsyncTask<ArrayList<String>, Void, ArrayList<String>> {
        CustomProgressDialog progressDialog;
        ArrayList<String> ret;
        /**
         * Starts as "", so if doInBackground throws before a reply is assigned, onPostExecute
         * takes the generic error branch.
         */
        String returnData = "";
        String osVersion = "";
        String appVersion = "";
        String deviceModel = "";

        @Override
        protected void onPreExecute() {
            // onPreExecute already runs on the UI thread, where runOnUiThread runs the block at
            // once, so the three device values are set before doInBackground reads them.
            runOnUiThread(new Runnable() {
                public void run() {
                    // Locking the fields keeps the number stable while doInBackground reads it;
                    // the OK button was already disabled in onClick.
                    edtCountryName.setEnabled(false);
                    edtPhoneCode.setEnabled(false);
                    edtPhoneNumber.setEnabled(false);
                    progress.setVisibility(View.VISIBLE);
                    txtProgress.setVisibility(View.VISIBLE);
                    progressHolder.setVisibility(View.VISIBLE);
                    // With code "+1" and number "5551234" the text reads "Verifying mobile number
                    // +15551234".
                    txtProgress.setText("Verifying mobile number " + edtPhoneCode.getText().toString() +
                            edtPhoneNumber.getText().toString());
                    osVersion = getOSVersion();
                    appVersion = getAppVersion();
                    deviceModel = getDeviceModel();
                }
            });
        }

        @Override
        protected ArrayList<String> doInBackground(ArrayList<String>... passing) {
            try {
                // With no token held yet it is fetched here, on this background thread. If that
                // fails the request below is not sent and the generic error branch is shown.
                if(SplashScreenActivity.gcmRegID.equals("")){
                    SplashScreenActivity.gcmRegID = InstanceID.getInstance(getApplicationContext()).getToken("YOUR_GCM_SENDER_ID",
                            GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                }

                // The service helper supplies every SOAP coordinate, so changing the endpoint or
                // method means changing WebserviceHelper, not this task.
                String NAMESPACE = service.getNamespace();
                String SOAP_ACTION = service.registerUser(false);
                String METHOD_NAME = service.registerUser(true);
                String URL = service.getServiceURL();
                String phone_num = edtPhoneNumber.getText().toString();
                // The "+" is stripped and the code is joined to the number, so "+1" and "5551234"
                // are sent as "15551234".
                String phone_code = edtPhoneCode.getText().toString().replace("+", "");

                // Each row is a parameter name and its value, passed to the SOAP call in this
                // order.
                Object[][] reqParamArray = {
                        {"phonenumber", phone_code + phone_num},
                        {"device", "ANDROID"},
                        {"devicetoken", SplashScreenActivity.gcmRegID},
                        {"osversion", osVersion},
                        {"appversion", appVersion},
                        {"modelname", deviceModel}
                };

                returnData = service.getHttpTransportResponse(NAMESPACE,
                        SOAP_ACTION, METHOD_NAME, URL, reqParamArray, RegistrationActivity.this);
                // A null reply becomes "" so the string comparisons in onPostExecute fall through
                // to the generic error branch instead of throwing.
                if (returnData == null) {
                    returnData = "";
                }
            } catch (Exception e) {
                // Any failure, including a failed token fetch, leaves returnData as it was, which
                // also leads to the generic error dialog.
                e.printStackTrace();
            }
            return ret;
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            if (returnData != null || returnData != "") {
                // Replies are compared as exact, case-sensitive strings, so any other wording from
                // the server, or "", reaches the final else branch.
                if (returnData.equals("Phone number already registered")) {
                    btnOk.setEnabled(true);
                    edtCountryName.setEnabled(true);
                    edtPhoneCode.setEnabled(true);
                    edtPhoneNumber.setEnabled(true);

                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            RegistrationActivity.this);
                    builder.setTitle(getResources().getString(R.string.app_name));
                    builder.setMessage("Phone number already registered");
                    builder.setCancelable(true);
                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                    progress.setVisibility(View.INVISIBLE);
                    txtProgress.setVisibility(View.INVISIBLE);
                    progressHolder.setVisibility(View.INVISIBLE);
                } else if (returnData.equals("Success")) {
                    // The stored number keeps the field's dialing code exactly as typed, including
                    // any "+"; setUserPhoneNumber also saves a copy without it.
                    setUserPhoneNumber(edtPhoneCode.getText().toString()
                            + edtPhoneNumber.getText().toString());

                    edtCountryName.setEnabled(true);
                    edtPhoneCode.setEnabled(true);
                    edtPhoneNumber.setEnabled(true);

                    // The extras use the same keys onCreate reads, carrying the number on to
                    // verification.
                    Intent verifyIntent = new Intent(RegistrationActivity.this, VerificationActivity.class);
                    verifyIntent.putExtra("country_code", edtPhoneCode.getText().toString());
                    verifyIntent.putExtra("phone_num", edtPhoneNumber.getText().toString());
                    verifyIntent.putExtra("country_name", edtCountryName.getText().toString());
                    startActivity(verifyIntent);
                    // OK is not re-enabled here because this activity finishes once verification
                    // starts.
                    finish();

                    progress.setVisibility(View.INVISIBLE);
                    txtProgress.setVisibility(View.INVISIBLE);
                    progressHolder.setVisibility(View.INVISIBLE);
                } else if (returnData.equals("Failed")) {
                    // Same recovery as the other failure branches: every control is unlocked, a
                    // dialog explains the reply, and the progress views are hidden.
                    btnOk.setEnabled(true);
                    edtCountryName.setEnabled(true);
                    edtPhoneCode.setEnabled(true);
                    edtPhoneNumber.setEnabled(true);

                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            RegistrationActivity.this);
                    builder.setTitle(getResources()
                            .getString(R.string.app_name));
                    builder.setMessage(getResources().getString(
                            R.string.unable_to_send_msg));
                    builder.setCancelable(true);
                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                    progress.setVisibility(View.INVISIBLE);
                    txtProgress.setVisibility(View.INVISIBLE);
                    progressHolder.setVisibility(View.INVISIBLE);
                } else if (returnData.equals("Attempts exceeded.")) {
                    // The server has refused further attempts; the form is unlocked so the user
                    // can change the number.
                    btnOk.setEnabled(true);
                    edtCountryName.setEnabled(true);
                    edtPhoneCode.setEnabled(true);
                    edtPhoneNumber.setEnabled(true);

                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            RegistrationActivity.this);
                    builder.setTitle(getResources()
                            .getString(R.string.app_name));
                    builder.setMessage(getResources().getString(
                            R.string.attempts_exeeded));
                    builder.setCancelable(true);
                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                    progress.setVisibility(View.INVISIBLE);
                    txtProgress.setVisibility(View.INVISIBLE);
                    progressHolder.setVisibility(View.INVISIBLE);
                } else {
                    // Covers any other reply, an empty one and an exception in doInBackground, all
                    // shown with the same message as "Failed".
                    btnOk.setEnabled(true);
                    edtCountryName.setEnabled(true);
                    edtPhoneCode.setEnabled(true);
                    edtPhoneNumber.setEnabled(true);

                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            RegistrationActivity.this);
                    builder.setTitle(getResources()
                            .getString(R.string.app_name));
                    builder.setMessage(getResources().getString(
                            R.string.unable_to_send_msg));
                    builder.setCancelable(true);
                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                    progress.setVisibility(View.INVISIBLE);
                    txtProgress.setVisibility(View.INVISIBLE);
                    progressHolder.setVisibility(View.INVISIBLE);
                }
            }

        }

    }

    /**
     * Asks the service to create a chat account for the number; its only effect on the UI is a
     * toast when the reply is not "Success".
     */
    class RegisterNewXMPPTask extends AsyncTask<ArrayList<String>, Void, ArrayList<String>> {
        CustomProgressDialog progressDialog;
        ArrayList<String> ret;
        String returnData = "";
        String osVersion = "";
        String appVersion = "";
        String deviceModel = "";

        @Override
        protected void onPreExecute() {
            runOnUiThread(new Runnable() {
                public void run() {
                    edtCountryName.setEnabled(false);
                    edtPhoneCode.setEnabled(false);
                    edtPhoneNumber.setEnabled(false);
                    progress.setVisibility(View.VISIBLE);
                    txtProgress.setVisibility(View.VISIBLE);
                    progressHolder.setVisibility(View.VISIBLE);
                    txtProgress.setText("Verifying mobile number "
                            + edtPhoneCode.getText().toString()
                            + edtPhoneNumber.getText().toString());
                    osVersion = getOSVersion();
                    appVersion = getAppVersion();
                    deviceModel = getDeviceModel();
                }
            });
        }

        @Override
        protected ArrayList<String> doInBackground(ArrayList<String>... passing) {
            try {
                String NAMESPACE = service.getNamespace();
                String SOAP_ACTION = service.newXMPPAccount(false);
                String METHOD_NAME = service.newXMPPAccount(true);
                String URL = service.getServiceURL();
                String phone_num = edtPhoneNumber.getText().toString();
                String phone_code = edtPhoneCode.getText().toString().replace("+", "");

                // Only the joined dialing code and number are sent; no token or device details.
                Object[][] reqParamArray = {
                        {"phonenumber", phone_code + phone_num},
                };

                returnData = service.getHttpTransportResponse(NAMESPACE,
                        SOAP_ACTION, METHOD_NAME, URL, reqParamArray, RegistrationActivity.this);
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
            // An empty reply after an exception also counts as not "Success" and shows the toast.
            if (!returnData.equals("Success")) {
                Toast.makeText(getApplicationContext(), "Chat account could not be created", Toast.LENGTH_LONG).show();
            }
        }

    }

    @Override
    public void onClick(View v) {

        // Covers a tap on the country field when the focus listener in onCreate does not fire.
        if (v == edtCountryName) {
            Intent countrylistIntent = new Intent(this, CountryListActivity.class);
            startActivityForResult(countrylistIntent, REQUEST_CODE);
        }

        if (v == btnOk) {
            // Disabled first so repeated taps cannot start a second request; every path that does
            // not start RegisterTask turns it back on.
            btnOk.setEnabled(false);
            // Checks run in order: empty number, then libphonenumber validity for the chosen
            // country, then connectivity; the first failure stops the rest.
            if (this.edtPhoneNumber.getText().toString().equals("")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
                builder.setTitle(getResources().getString(R.string.app_name));
                builder.setMessage(getResources().getString(R.string.phonenum_null));
                builder.setCancelable(true);
                builder.setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                btnOk.setEnabled(true);
            } else {
                // The number is checked without its dialing code, using the country name from the
                // field to pick the region.
                isValid = validateMobileNumber(this.edtPhoneNumber.getText().toString(), this.edtCountryName.getText().toString());
                Log.i("ezchat", "isValid >> " + isValid);
                Log.i("ezchat", "isValid >> " + isValidEmail);
                if (!isValid) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(RegistrationActivity.this);
                    builder.setTitle(getResources().getString(R.string.app_name));
                    builder.setMessage(getResources().getString(R.string.phonenum_err) + " " + this.edtCountryName.getText());
                    builder.setCancelable(true);
                    builder.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    btnOk.setEnabled(true);
                }
                else  if (net.isConnectedToInternet()) {
                    // On Android versions where AsyncTask.execute uses the shared serial executor,
                    // the token fetch from onCreate, this request and the account request run in
                    // background one after another, in that order.
                    RegisterTask regTask = new RegisterTask();
                    // Start Registration Task
                    regTask.execute(new ArrayList<String>());

                    // This task only shows a failed reply. The form state is driven only by
                    // RegisterTask.
                    RegisterNewXMPPTask regNewAccount = new RegisterNewXMPPTask();
                    // Create the XMPP account for this number
                    regNewAccount.execute(new ArrayList<String>());

                } else {
                    // Offline: nothing is sent, and OK is re-enabled so the user can try again
                    // once connected.
                    Toast.makeText(getApplicationContext(),
                            "Please check network connectivity..",
                            Toast.LENGTH_LONG).show();
                    btnOk.setEnabled(true);
                }
            }
        }

    }
}
