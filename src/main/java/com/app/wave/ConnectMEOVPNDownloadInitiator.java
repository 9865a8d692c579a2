/*
 * Starts the configuration-file download service when the device reports a connected network and
 * stops it when the broadcast reports no connectivity. On each broadcast, onReceive first decides
 * whether to start the service, then separately checks whether to stop it. The service is started
 * only when the user id and email preferences are both non-empty and the config file is not yet in
 * internal storage. Once the file exists, further broadcasts start nothing.
 */
package com.app.wave;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.io.File;

public class ConnectMEOVPNDownloadInitiator extends BroadcastReceiver {
	

	@Override
	public void onReceive(Context context, Intent intent) {
		// With extras, the service starts only if the attached network info is in the CONNECTED
		// state; a broadcast without extras starts it unconditionally.
		if(intent.getExtras() != null) {
	        NetworkInfo ni=(NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
	        if(ni!=null && ni.getState()==NetworkInfo.State.CONNECTED) 
	        	initiateOVPNDownloaderService(context);        	
	    } else {
	    	initiateOVPNDownloaderService(context);
	    }


	    // This runs after the start step, so a broadcast that carries a no-connectivity flag of
	    // true ends by stopping the service; a missing flag defaults to false.
	    if(intent.getExtras() != null && intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY,Boolean.FALSE)) {
	    	stopOVPNDownloaderService(context);
	    }
		
	}
	
	private void initiateOVPNDownloaderService(Context context) {		
		SharedPreferences  mPref 	= PreferenceManager.getDefaultSharedPreferences(context);
		String connectMEId			= mPref.getString(context.getString(R.string.connectmeuser), "");
		String connectMEEmail		= mPref.getString(context.getString(R.string.KathyEmail), "");
		if(!connectMEId.equals("") && !connectMEEmail.equals("")) { // without user id and email, no point downloading config file
			// The file name and the files directory match what the download service writes, so an
			// existing file means nothing is fetched again.
			File file = new File(context.getFilesDir(), "connectmeandroid.ovpn");
			if(file.exists())
			System.out.println("connectmeandroid.ovpn: file exists");
			else {
			    Intent i = new Intent(context, ConnectMEOVPNDownloader.class);
			    context.startService(i);		    
			}
		}
	}
	
	private void stopOVPNDownloaderService(Context context){
		try {
			Intent intent = new Intent(context, ConnectMEOVPNDownloader.class);
			context.stopService(intent);
		} catch(Exception ex) {
			ex.printStackTrace();
		}		
	}


}
