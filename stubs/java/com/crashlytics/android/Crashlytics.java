// Stand-in for the crash-reporting client: a plain stand-in that reports nothing.
package com.crashlytics.android;

import android.content.Context;

public class Crashlytics {

	/** Crash reporting is off here. */
	public static void start(Context context) {
	}
}
