package com.app.wave.chat.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection right now.
 */
public class InternetUtils {

	private Context context;

	public InternetUtils(Context context) {
		this.context = context;
	}

	/**
	 * True when the active network is connected.
	 */
	public boolean isConnectedToInternet() {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
