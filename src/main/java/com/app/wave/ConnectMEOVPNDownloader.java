/*
 * Service that fetches an OpenVPN configuration file into internal storage using credentials held
 * in the default shared preferences. onStartCommand reads the user id, email and a cached config
 * URL. If the URL is cached, OVPNFileDownloader fetches the file directly. Otherwise
 * OVPNURLDownloader asks a SOAP endpoint for the URL, caches it under the connectmeovpnrl
 * preference, then chains into OVPNFileDownloader. Both tasks share the service's context,
 * credential fields, notification manager and builder, so onStartCommand must set these before
 * either task runs.
 */
package com.app.wave;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectMEOVPNDownloader extends Service{
	
	SharedPreferences mPref;
	String connectMEId;
	String connectMEEmail;
	String connectmeovpnrl;
	
	Context context;
	ConnectMEPlus service;
	
	NotificationManager mNotificationManager;
	/**
	 * One fixed id is used for every notify call, so each status update replaces the same
	 * notification instead of adding a new one.
	 */
	int notification_id = 6061;
	NotificationCompat.Builder builder;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		context = this;
		service = new ConnectMEPlus();
		mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		connectMEId 		= mPref.getString(getString(R.string.connectmeuser), "");
		connectMEEmail 		= mPref.getString(getString(R.string.KathyEmail), "");
		connectmeovpnrl 	= mPref.getString(getString(R.string.connectmeovpnrl), "");
		
		// Below API 14 the service stops at once and downloads nothing.
		if (Build.VERSION.SDK_INT < 14) {
			stopService();
		} else {
			// When there is no connection, only a toast is shown and the service keeps running
			// without a download.
			if(service.isInternetOn(context)) {
				System.out.println("ConnectMEOVPNDownloader initiated");
				if(!connectMEId.equals("") && !connectMEEmail.equals("")) { // without user id and email, no point doing service
					System.out.println("ConnectMEOVPNDownloader initiated downloading...");
					// A cached URL skips the SOAP lookup entirely; an empty one triggers the
					// lookup, which stores the URL for later starts.
					if(!connectmeovpnrl.equals(""))
						downloadOVPNFile(connectmeovpnrl);
					else {
						System.out.println("ConnectMEOVPNDownloader getOVPNLink()");
						getOVPNLink();
					}
				} else {
					stopSelf();
				}
			} else {
				Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_SHORT).show();
			}
		}
		return Service.START_NOT_STICKY;
	}
	
	public void stopService() {
		stopSelf();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
		
	/**
	 * @param ovpnurl
	 * 
	 * starts downloading the ovpn configuration file from the given URL
	 */
	
	public void downloadOVPNFile(String ovpnurl) {
		System.out.println("downloadOVPNFile says: " + ovpnurl);
		// The task's parameter type is a list, and doInBackground reads only passing[0].get(0), so
		// the URL is wrapped as the single element.
		ArrayList<String> pathparams = new ArrayList<String>();
		pathparams.add(ovpnurl);
		
		OVPNFileDownloader  downloader = new OVPNFileDownloader();
		downloader.execute(pathparams);		
		
	}
	
	
	
	/*
	 * Fetches the ovpn URL from the server.
	 * 
	 * If there is no internet connectivity, shows a toast instead.  
	 * 
	 */	
	public void getOVPNLink() {
		
		ConnectMEPlus service = new ConnectMEPlus();
		ArrayList<String> ovpnParams = new ArrayList<String>();
		// OVPNURLDownloader never reads its parameters, so this element only fills the list.
		ovpnParams.add("");
		if(service.isInternetOn(context)) {
			OVPNURLDownloader downloader = new OVPNURLDownloader();
			downloader.execute(ovpnParams);
		} else {
			Toast.makeText(context, "Please check network connectivity", Toast.LENGTH_LONG).show();
		}
	
	}
	
	
	/**
	 * The key is a string resource id resolved through getString, and commit writes the value
	 * synchronously before returning.
	 */
	private void writePreference(int key, String value){
		
		mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mPref.edit().putString(getString(key), value).commit();

	}

	class OVPNFileDownloader extends AsyncTask<ArrayList<String>, Void, ArrayList<String>>{
		/**
		 * Set to true only after the whole response has been copied. The cleanup in finally and
		 * onPostExecute both read it to choose what to do.
		 */
		boolean downloaded = false;
				
		@Override
		protected void onPreExecute(){	
			System.out.println("Going to set notification...");
			initiateNotificationforOVPNDownload();
		} 

		@Override
		protected ArrayList<String> doInBackground(ArrayList<String>... passing) { 
			String ovpnurl = "";
			ovpnurl								= passing[0].get(0);
			System.out.println("ovpnurl in downloader : " + ovpnurl);
			downloadOVPNFile(ovpnurl);
			
			ArrayList<String> ret = new ArrayList<String>();
			ret.add(ovpnurl);
			return ret;
		}

		/**
		 * Streams the HTTP response body into the config file. On a malformed URL or I/O error the
		 * exception is printed. If the output stream was opened but the copy did not finish, the
		 * partial file is deleted. The receiver treats any existing file as complete, so a
		 * truncated one would never be replaced.
		 */
		public void downloadOVPNFile(String ovpnurl) {			
			File file = new File(context.getFilesDir(), "connectmeandroid.ovpn");
			HttpURLConnection urlConnection = null;
			FileOutputStream fileOutput = null;
			InputStream inputStream = null;
			try {
				URL url = new URL(ovpnurl);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.setDoOutput(false);
				urlConnection.connect();
				inputStream = urlConnection.getInputStream();
				fileOutput = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
	            int bufferLength = 0; 
	            // read returns -1 at end of stream, which ends the loop; each chunk of up to 1024
	            // bytes is written in full.
	            while ( (bufferLength = inputStream.read(buffer)) > 0 ) { 
	            	fileOutput.write(buffer, 0, bufferLength);
	            }
	            fileOutput.close();
	            downloaded = true;
	            // On success the service stops itself once the file is written.
	            stopService();
			} catch (MalformedURLException e) {				
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fileOutput != null) {
					try { fileOutput.close(); } catch (IOException e) { e.printStackTrace(); }
				}
				if (inputStream != null) {
					try { inputStream.close(); } catch (IOException e) { e.printStackTrace(); }
				}
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				// A non-null stream means the file was created or truncated, so only then is there
				// something to delete.
				if (!downloaded && fileOutput != null) {
					file.delete();
				}
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			
		}	

		@Override
		protected void onPostExecute(ArrayList<String> result_array){
			if (result_array.equals(null)) {
				System.out.println("Probably JSONTokenizer exception again"); 
			} else {
				ArrayList<String> res = result_array;
				if(res.equals(null)) {
					System.out.println("Probably JSONTokenizer exception again: " + res.equals(null));	
				} else {
					// The outcome flag from the background step picks between the success and
					// failure text; only the failure path stops the service here.
					if (downloaded) {
						updateNotificationforOVPNDownload("connectME VPN configuration downloaded successfully");
					} else {
						updateNotificationforOVPNDownload("connectME VPN configuration download failed");
						stopService();
					}
				}				
			} 
		}
		
		public void initiateNotificationforOVPNDownload(){
			System.out.println("setting notification for file download...");
			mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		    // Rebuilds the shared builder. After a URL lookup it replaces the previous
		    // notification under the same id.
		    builder = new NotificationCompat.Builder(context)
	    	.setContentText("Downloading vpn configuration file (download...)")
	    	.setContentTitle("connectME VPN")
	    	.setSmallIcon(R.drawable.app_icon);
		    mNotificationManager.notify(notification_id, builder.build());
		}

		public void updateNotificationforOVPNDownload(String status_text){
	    	builder.setContentTitle("connectME VPN");
	    	// Every file-stage status gets the same suffix appended, for example the success text
	    	// ending in " (download...)".
	    	builder.setContentText(status_text + " (download...)"); 
		    mNotificationManager.notify(notification_id, builder.build());
		}
				
	}
	
	/**
	 * Looks up the config-file URL through a SOAP call, then hands it on to OVPNFileDownloader.
	 */
	class OVPNURLDownloader extends AsyncTask<ArrayList<String>, Void, ArrayList<String>>{
		
		
		@Override
		protected void onPreExecute(){	
			System.out.println("Going to set notification...");
			initiateNotificationforURLDownload();
		} 

		@Override
		protected ArrayList<String> doInBackground(ArrayList<String>... passing) { 
				
			ConnectMEPlus service 				= new ConnectMEPlus();
			// The returned array is read by position: index 0 is the endpoint URL, 1 the
			// namespace, 2 the SOAP action and 3 the method name.
			Object[] vpnDetails					= service.getVPNDetails();
			
			String NAMESPACE 					= vpnDetails[1].toString();
			String SOAP_ACTION 					= vpnDetails[2].toString();
			String METHOD_NAME 					= vpnDetails[3].toString();
			String URL = vpnDetails[0].toString() ;
			
			// Name/value request pairs taken from the credential fields that onStartCommand filled
			// in.
			Object[][] reqParamArray 			= {
					{"email", connectMEEmail},
					{"connectmeid", connectMEId}
			};
			
			updateNotificationforURLDownload("Downloading connectME VPN configuration");
			String returnData					= service.getHttpTransportResponse(NAMESPACE, SOAP_ACTION, METHOD_NAME, URL, reqParamArray, context);		 
			String ovpnurl = returnData;
			System.out.println("returnData of url: " + ovpnurl);			            
			ArrayList<String> ret = new ArrayList<String>();
			ret.add(ovpnurl);
			return ret;
		}
		
		@Override
		protected void onPostExecute(ArrayList<String> result_array){
			if (result_array.equals(null)) {
				System.out.println("Probably JSONTokenizer exception again"); 
			} else {
				ArrayList<String> res = result_array;
				if(res.equals(null)) {
					System.out.println("Probably JSONTokenizer exception again: " + res.equals(null));	
				} else {
					try {
						// The response is parsed as a JSON object whose "status" must equal
						// "Success" and whose "message" holds the file URL. A parse failure is
						// only printed and leaves the service running.
						JSONObject jsonRes 	= new  JSONObject(res.get(0));
						String status 		= jsonRes.getString("status");
						if(status.equals("Success")) {
							String path = jsonRes.getString("message");
							// Caching the URL before the download starts lets a later start skip
							// the lookup even if this download fails.
							writePreference(R.string.connectmeovpnrl, path);
							ArrayList<String> pathparams = new ArrayList<String>();
							pathparams.add(path);
							updateNotificationforURLDownload("connectME VPN configuration downloaded successfully");
							
							// Chains into the file stage, whose onPreExecute replaces this
							// notification under the same id.
							OVPNFileDownloader  downloader = new OVPNFileDownloader();
							downloader.execute(pathparams);
						} else {
							// Any status other than exactly "Success" ends the service without a
							// download.
							updateNotificationforURLDownload("connectME VPN configuration could not be downloaded");
							stopService();
						}
						 
					} catch (JSONException e) {						
						e.printStackTrace();
					}	
				}				
			}  
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			
		}
		
		public void initiateNotificationforURLDownload(){
			// Building and posting the notification is wrapped so that any failure is only printed
			// and does not stop the task.
			try {
				System.out.println("setting notification...");
				mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			    builder = new NotificationCompat.Builder(context)
		    	.setContentText("Downloading vpn configuration")
		    	.setContentTitle("connectME VPN")
		    	.setSmallIcon(R.drawable.app_icon);
			    mNotificationManager.notify(notification_id, builder.build());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void updateNotificationforURLDownload(String status_text){
			try {
		    	builder.setContentTitle("connectME VPN");
		    	builder.setContentText(status_text); 
			    mNotificationManager.notify(notification_id, builder.build());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	

}
