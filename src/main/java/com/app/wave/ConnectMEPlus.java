package com.app.wave;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.style.ImageSpan;

import com.app.wave.chat.utils.InternetUtils;
import com.app.wave.chat.valueholders.FavoritesValueHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.linphone.Contact;

/**
 * App-wide values (storage and service settings, state handed between screens by pushes and
 * taps) and the helpers the screens share.
 */
public class ConnectMEPlus {

	public static final String BUCKET_NAME = "wave-media";
	public static final String MY_ACCESS_KEY_ID = "ACCESS_KEY_PLACEHOLDER";
	public static final String MY_SECRET_KEY = "SECRET_KEY_PLACEHOLDER";
	/** File the signal-strength test downloads. */
	public static final String SIGNAL_STRENGH_URL = "https://speed-test.example/speedtest.bin";
	/** Radius of the people-near-me search, in metres. */
	public static final int PEOPLE_NEARBY_RADIUS = 5000;
	/** When set, pictures are not uploaded; their URL is still built. */
	public static boolean isLocation = false;

	public static ArrayList<Contact> waveContactList;
	public static ArrayList<FavoritesValueHolder> favoritesVector;
	public static boolean isContactsLoaded = false;
	public static String lastCalledNumber = "";

	/** Where a screen was opened from: "not_from_chat_push", "from_chat_push", "from_group_chat_push", "from_missed_call", "add_to_contact" or "view_contact". */
	public static String isFromChatPush = "not_from_chat_push";
	public static String user_to = "";
	public static String user_from = "";
	public static String user_name = "";
	public static int user_status = 0;
	public static String group_subject = "";
	public static String number_from_chat = "";
	public static String call_to_number = "";
	public static String conference_pin = "";
	public static String conference_pause = "";
	public static String logged_in_user_email = "";

	/**
	 * The smiley codes of the chat with their images. EmojiMapUtil turns Unicode emoji into these
	 * codes and getSmiledText shows them as the images.
	 */
	private static final Map<String, Integer> SMILEYS = new LinkedHashMap<String, Integer>();
	private static final Pattern SMILEY_PATTERN;

	static {
		SMILEYS.put(":)", R.drawable.smile);
		SMILEYS.put(":D", R.drawable.laughing);
		SMILEYS.put("xD", R.drawable.laughing_loud);
		SMILEYS.put("xP", R.drawable.laughing_tongue_out);
		SMILEYS.put(";)", R.drawable.winking);
		SMILEYS.put(":P", R.drawable.tongue_out);
		SMILEYS.put(":9", R.drawable.tongue);
		SMILEYS.put("8)", R.drawable.cool);
		SMILEYS.put("<3", R.drawable.love);
		SMILEYS.put(":]", R.drawable.satisfied);
		SMILEYS.put(":O", R.drawable.surprised);
		SMILEYS.put(":|", R.drawable.contempt);
		SMILEYS.put(":(", R.drawable.sad);
		SMILEYS.put(":((", R.drawable.very_sad);
		SMILEYS.put(":'(", R.drawable.crying);
		SMILEYS.put(":'((", R.drawable.weeping);
		SMILEYS.put(":@", R.drawable.angry);
		SMILEYS.put(">:O", R.drawable.yelling);

		// Longest codes first, so ":((" is not read as ":(" followed by "(".
		List<String> codes = new ArrayList<String>(SMILEYS.keySet());
		Collections.sort(codes, new Comparator<String>() {
			public int compare(String a, String b) {
				return b.length() - a.length();
			}
		});
		StringBuilder regex = new StringBuilder();
		for (String code : codes) {
			if (regex.length() > 0) {
				regex.append('|');
			}
			regex.append(Pattern.quote(code));
		}
		SMILEY_PATTERN = Pattern.compile(regex.toString());
	}

	public ConnectMEPlus() {
	}

	/**
	 * The text with each smiley code shown as its image.
	 */
	public static Spannable getSmiledText(Context context, String text) {
		Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
		Matcher matcher = SMILEY_PATTERN.matcher(text);
		while (matcher.find()) {
			spannable.setSpan(new ImageSpan(context, SMILEYS.get(matcher.group())),
					matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannable;
	}

	/**
	 * Puts a number from the call history into the form the SIP server dials: digits only, the
	 * "00" international prefix dropped, and a national number (one leading 0) given the user's
	 * own country code in place of the 0. "+44 20-7946" gives "44207946"; "0207946" with the
	 * user's code "+44" gives "44207946".
	 */
	public String callRapidVoice(String number, Context context) {
		String digits = number.replaceAll("[^0-9]", "");
		if (digits.startsWith("00")) {
			return digits.substring(2);
		}
		if (digits.startsWith("0")) {
			String ownCode = PreferenceManager.getDefaultSharedPreferences(context)
					.getString(context.getString(R.string.KathyPhoneCode), "").replace("+", "");
			if (!ownCode.equals("")) {
				return ownCode + digits.substring(1);
			}
		}
		return digits;
	}

	/**
	 * True when the device has a connected network.
	 */
	public boolean isInternetOn(Context context) {
		return new InternetUtils(context).isConnectedToInternet();
	}

	/**
	 * The web service call that returns the VPN profile link: { URL, namespace, SOAP action,
	 * method name }.
	 */
	public Object[] getVPNDetails() {
		WebserviceHelper service = new WebserviceHelper();
		String method = "getvpndetails";
		return new Object[] { service.getServiceURL(), service.getNamespace(),
				service.SOAPACTION + method, method };
	}

	/**
	 * Calls a web service method; see WebserviceHelper.getHttpTransportResponse.
	 */
	public String getHttpTransportResponse(String namespace, String soapAction, String methodName,
			String url, Object[][] params, Context context) {
		return new WebserviceHelper().getHttpTransportResponse(namespace, soapAction, methodName,
				url, params, context);
	}
}
