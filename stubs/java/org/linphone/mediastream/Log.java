// Stand-in for the SIP engine's media-stream logger: each call writes its arguments, joined by
// spaces, to android.util.Log.
package org.linphone.mediastream;

/**
 * Varargs logger: Log.i(tag, message), Log.i(message), and so on.
 */
public final class Log {
	private static final String TAG = "wave";

	private Log() {
	}

	public static void i(Object... objects) {
		android.util.Log.i(TAG, toString(objects));
	}

	public static void d(Object... objects) {
		android.util.Log.d(TAG, toString(objects));
	}

	public static void e(Object... objects) {
		android.util.Log.e(TAG, toString(objects));
	}

	private static String toString(Object... objects) {
		StringBuilder sb = new StringBuilder();
		for (Object o : objects) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(o);
		}
		return sb.toString();
	}
}
