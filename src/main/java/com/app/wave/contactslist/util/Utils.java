package com.app.wave.contactslist.util;

import android.os.Build;

/**
 * Platform checks of the contacts screens.
 */
public class Utils {

	/**
	 * True from Android 3.0 (API 11) on, where the action bar exists.
	 */
	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
