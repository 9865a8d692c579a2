package com.app.wave;

import android.content.Context;

import com.app.wave.chat.utils.InternetUtils;

/**
 * Small helpers of the screens: the connection check and the call duration text.
 */
public class ConnectMEUtils {

	private Context context;

	public ConnectMEUtils(Context context) {
		this.context = context;
	}

	/**
	 * True when the device has a connected network.
	 */
	public boolean isOnline() {
		return new InternetUtils(context).isConnectedToInternet();
	}

	/**
	 * Seconds as "m:ss", or "h:mm:ss" from an hour on: 75 gives "1:15", 3725 gives "1:02:05".
	 */
	public static String secondsToDisplayableString(int seconds) {
		int hours = seconds / 3600;
		int minutes = (seconds % 3600) / 60;
		int secs = seconds % 60;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, secs);
		}
		return String.format("%d:%02d", minutes, secs);
	}
}
