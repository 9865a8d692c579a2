/*
 * Full-screen screen whose one button deactivates the account when online. The click cancels the
 * chat, calling and missed-call notifications, unregisters GCM, disables its receiver, drops this
 * Linphone listener and clears proxy configs. DeActivateTask then does the slow part off the main
 * thread: it disconnects XMPP, clears preferences, calls the SOAP deactivate method and wipes
 * local data. Finally it relaunches the app in a fresh task. isDeactivateClicked blocks Back once
 * deactivation has begun.
 */
package org.linphone;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.app.wave.R;
import com.app.wave.WebserviceHelper;
import com.app.wave.chat.gcm.GCMNotificationIntentService;
import com.app.wave.chat.gcm.GcmBroadcastReceiver;
import com.app.wave.chat.utils.InternetUtils;
import com.app.wave.database.DatabaseManager;
import com.app.wave.service.XMPPConnectService;
import com.google.android.gms.gcm.GcmReceiver;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.linphone.core.LinphoneCall;

public class DeactivateActivity extends Activity implements LinphoneSimpleListener.LinphoneOnCallStateChangedListener{

	public Button deactivateButton;
	Context context;
	public WebserviceHelper webserviceHelper;
	SharedPreferences prefs;
	public boolean isDeactivateClicked;
	NotificationManager notificationManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.deactivate);
		context = getApplicationContext();
		deactivateButton = (Button) findViewById(R.id.deactivate_button);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		this.setFinishOnTouchOutside(false);
		isDeactivateClicked = false;
		webserviceHelper = new WebserviceHelper();
		notificationManager = (NotificationManager) getSystemService("notification");
		deactivateButton.setOnClickListener(new View.OnClickListener() {

			
			@Override
			public void onClick(View v) {
				InternetUtils internetUtils = new InternetUtils(getApplicationContext());
				if(internetUtils.isConnectedToInternet())
				{
					// Set before any work so that Back is ignored from here on, even if a later
					// step throws.
					isDeactivateClicked = true;
					notificationManager = (NotificationManager) getSystemService("notification");
					notificationManager.cancel(GCMNotificationIntentService.CHAT_NOTIFICATION_ID);
					notificationManager.cancel(GCMNotificationIntentService.CALLING_NOTIFICATION_ID);
					notificationManager.cancel(GCMNotificationIntentService.MISSEDCALL_NOTIFICATION_ID);
					LinphoneService.instance().removeMessageNotification();
					LinphoneService.instance().removeCustomNotification();

					GoogleCloudMessaging gcm;
					try {
						// Only IOException is caught here; the listener removal and proxy clearing
						// below run even if unregistering fails that way.
						gcm = GoogleCloudMessaging.getInstance(DeactivateActivity.this);
						gcm.unregister();
						ComponentName receiver = new ComponentName(getApplicationContext(), GcmReceiver.class);
						PackageManager pm = getApplicationContext().getPackageManager();
						pm.setComponentEnabledSetting(receiver,
								PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
								PackageManager.DONT_KILL_APP);
						unregisterReceiver(GcmBroadcastReceiver.getInstance());
					}
					catch (IOException e) {
						e.printStackTrace();
					}

					LinphoneManager.removeListener(DeactivateActivity.this);
					LinphoneManager.getLc().clearProxyConfigs();
					DeActivateTask task = new DeActivateTask();
					// The empty array only satisfies the varargs signature; doInBackground ignores
					// its parameters.
					task.execute(new ArrayList[0]);
				}else{
					Toast.makeText(getApplicationContext(),
							"Internet connection unavailable. Please try later",
							Toast.LENGTH_LONG).show();
				}



			}
		});
	}
	private void writePreference(int key, String value) {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }
	class DeActivateTask extends AsyncTask<ArrayList<String>,Void,String > {
		ProgressDialog progressDialog;
		ArrayList<String> ret;
		@Override
		protected void onPreExecute() {
			
		}

		@Override
		protected String doInBackground(ArrayList<String>... passing) {
			try
			{
				writePreference(R.string.pref_xmpp_server, "");
				writePreference(R.string.pref_username_key, "");
				writePreference(R.string.pref_domain_key, "");
				// The shared XMPP connection may not exist yet; a failed disconnect is logged and
				// does not stop deactivation.
				if(XMPPConnectService.connection!=null){
					try {
						XMPPConnectService.connection.disconnect();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			// The number has to be read before the preferences are cleared below, or the request
			// would carry an empty string. "+" is stripped to match the server's format.
			String number = prefs.getString("user_number","");
			Object[][] reqParamArray = { 
		               { "phonenumber",number.replace("+", "") } ,

		           };
			String NAMESPACE = webserviceHelper.getNamespace();
			
			String SOAP_ACTION = webserviceHelper.deactivateAccount(false);
			String METHOD_NAME = webserviceHelper.deactivateAccount(true);
			String URL = webserviceHelper.getServiceURL();
			WebserviceHelper service = new WebserviceHelper();
			
			// Clearing happens before the server call, so local settings are gone even if that
			// call fails.
			prefs.edit().clear().commit();
			String returnData = null;
			// A failed request is only logged; the local database and files are deleted
			// regardless.
			try {
				returnData = service
				.getHttpTransportResponse(NAMESPACE, SOAP_ACTION, METHOD_NAME, URL,
						reqParamArray, getApplicationContext());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			DatabaseManager dbManager = new DatabaseManager(getApplicationContext());
			// Deletes the database, then the entries directly inside the wave directory. Any
			// exception ends the cleanup.
			dbManager.deleteDatabase();
			File dir = new File(Environment.getExternalStorageDirectory()+"/wave");
			if (dir.isDirectory())
			{
				String[] children = dir.list();
				for (int i = 0; i < children.length; i++)
				{
					new File(dir, children[i]).delete();
				}
			}
			}catch(Exception e){
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String value) {
			
			try
			{
				// Popping with a null name and INCLUSIVE removes every fragment transaction on the
				// back stack.
				getFragmentManager().
				popBackStack(null,
						FragmentManager.POP_BACK_STACK_INCLUSIVE);
				Intent i = getBaseContext().getPackageManager()
						.getLaunchIntentForPackage(
								getBaseContext().getPackageName());
				// NEW_TASK with CLEAR_TASK discards the current task, so the launcher activity
				// starts with nothing behind it. Any failure here is ignored.
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
			}
			catch(Exception e){
				
			}
		}
	}
	   @Override
		public void onCallStateChanged(LinphoneCall call, LinphoneCall.State state,
				String message) {
			
		}
	   
	   @Override
		protected void onPause() {
			super.onPause();
			
			// Any pause, such as the screen turning off or another activity covering it, closes
			// this screen.
			finish();
					
					
			
		}
	   @Override
	   protected void onResume() {
	   	super.onResume();
	   	
	   }
	   @Override
	   public void onBackPressed() {
		   // Back works only until the button is pressed.
		   if(!isDeactivateClicked){
			   super.onBackPressed();
		   }
	   }
}
