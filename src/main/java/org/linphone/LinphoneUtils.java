package org.linphone;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.TelephonyManager;
import android.util.TypedValue;

import java.util.Arrays;
import java.util.List;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

/**
 * Helpers for SIP addresses, calls and sizes.
 */
public final class LinphoneUtils {

	private LinphoneUtils() {
	}

	/**
	 * Looks the address's user name up in the phone's contacts. When a contact has that number,
	 * its name becomes the address's display name and its photo Uri is returned; otherwise null.
	 */
	public static Uri findUriPictureOfContactAndSetDisplayName(LinphoneAddress address, ContentResolver resolver) {
		Uri lookup = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address.getUserName()));
		Cursor cursor = resolver.query(lookup, new String[] { PhoneLookup.DISPLAY_NAME, PhoneLookup.PHOTO_URI }, null, null, null);
		if (cursor == null) {
			return null;
		}
		Uri photo = null;
		if (cursor.moveToFirst()) {
			address.setDisplayName(cursor.getString(0));
			if (cursor.getString(1) != null) {
				photo = Uri.parse(cursor.getString(1));
			}
		}
		cursor.close();
		return photo;
	}

	/**
	 * True for "sip:user@domain".
	 */
	public static boolean isSipAddress(String address) {
		return address.startsWith("sip:") && address.indexOf('@') > 0;
	}

	/**
	 * The user part of "sip:user@domain".
	 */
	public static String getUsernameFromAddress(String address) {
		if (address.startsWith("sip:")) {
			address = address.substring(4);
		}
		int at = address.indexOf('@');
		return at < 0 ? address : address.substring(0, at);
	}

	public static List<LinphoneCall> getLinphoneCalls(LinphoneCore lc) {
		return Arrays.asList(lc.getCalls());
	}

	/**
	 * True when connected over Wi-Fi or another non-mobile network, or over a mobile network of
	 * 3G speed or better.
	 */
	public static boolean isHightBandwidthConnection(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return false;
		}
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return true;
		}
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return false;
		default:
			return true;
		}
	}

	/**
	 * The number of pixels that dp density-independent pixels take on this screen.
	 */
	public static int pixelsToDpi(Resources res, int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
	}
}
