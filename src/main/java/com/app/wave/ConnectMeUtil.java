/*
 * Shows the recent-calls screen as a fragment with two expandable lists, one for all calls and one
 * for missed calls, each given its own footer view. onCreateView wires the views, gets the shared
 * DatabaseManager instance, and reads the stored username and password from default preferences.
 * The other methods are standalone helpers. They convert date strings between formats and time
 * zones, look up contacts by name or number through the contacts provider, and format a count of
 * seconds as hours, minutes and seconds.
 */
package com.app.wave;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.app.wave.database.DatabaseManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.linphone.FragmentsAvailable;
import org.linphone.LinphoneActivity;

public class ConnectMeUtil extends Fragment implements View.OnClickListener {
	Context context;
	Button btnMissed, btnAll;
	LinearLayout calls;
	LinearLayout missedCalls;

	/**
	 * Time zone that convertTime uses when parsing incoming timestamps.
	 */
	public final String SEVER_TIMEZONE = "America/Canada";
	public ExpandableListView expListView;
	List<String> childList;
	List<String> childListMissed;
	public List<String> groupList;
	LinearLayout footer_layout;
	public ExpandableListView expListViewMissed;
	public List<String> groupListMissed;
	LinearLayout footer_layout_missed;
	ProgressBar loadingHistory;
	public DatabaseManager dbManager;
	ListView historyList;
	ConnectMEPlus service;
	public EditText edtContactName;

	Map<String, List<String>> laptopCollection;
	String username, password;
	Vector childValues, favVals;
	boolean missed_call_loaded;
	/**
	 * Starts on the all-calls tab, which matches the green highlight given to btnAll in
	 * onCreateView.
	 */
	String tab_indicator = "all";
	Vector missedChildValues;
	public String returnData = "";
	private FragmentsAvailable history = FragmentsAvailable.CONNECTME_HISTORY;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.connectme_history, container,
				false);
		context = getActivity();
		((LinphoneActivity) context).setTitle(getResources().getString(
				R.string.recent_calls));
		service = new ConnectMEPlus();
		dbManager = DatabaseManager.getInstance(context);
		calls = (LinearLayout) view.findViewById(R.id.lay_call_list);
		missedCalls = (LinearLayout) view
				.findViewById(R.id.lay_missed_call_list);
		expListView = (ExpandableListView) view
				.findViewById(R.id.elv_call_list);

		// The footer is inflated against the list only for layout parameters; attachToRoot is
		// false, so addFooterView is what actually places it.
		footer_layout = (LinearLayout) ((Activity) context).getLayoutInflater()
				.inflate(R.layout.footer_view, expListView, false)
				.findViewById(R.id.footer_layout);
		expListView.addFooterView(footer_layout);

		expListViewMissed = (ExpandableListView) view
				.findViewById(R.id.elv_missed_call_list);

		footer_layout_missed = (LinearLayout) ((Activity) context)
				.getLayoutInflater()
				.inflate(R.layout.footer_view_missed, expListViewMissed, false)
				.findViewById(R.id.footer_layout_missed);
		expListViewMissed.addFooterView(footer_layout_missed);
		loadingHistory = (ProgressBar) view.findViewById(R.id.loadingHistory);

		btnMissed = (Button) view.findViewById(R.id.btn_missed);
		btnAll = (Button) view.findViewById(R.id.btn_all);
		btnMissed.setOnClickListener(this);
		btnAll.setOnClickListener(this);
		btnAll.setTextColor(Color.parseColor("#52CF09"));
		missedChildValues = new Vector();
		groupList = new ArrayList<String>();
		groupListMissed = new ArrayList<String>();

		ArrayList<String> historyParams = new ArrayList<String>();

		SharedPreferences mPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Credentials default to empty strings when none were saved.
		username = mPref.getString(getString(R.string.connectmeuser), "");
		password = mPref.getString(getString(R.string.connectmepassword), "");

		historyParams.add(username);
		historyParams.add(password);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	public String convertTime(String inDate, String inDateFormat,
			String outDateFormat) {

		String convertedDate = "";

		try {

			// The input is read in the server zone and written in the device's default zone, so
			// the same instant shows as local time; a parse failure or bad pattern returns "".
			SimpleDateFormat sourceFormat = new SimpleDateFormat(inDateFormat);

			sourceFormat.setTimeZone(TimeZone.getTimeZone(SEVER_TIMEZONE));

			Date parsed = sourceFormat.parse(inDate);

			TimeZone tz = TimeZone.getTimeZone(TimeZone.getDefault().getID());

			SimpleDateFormat destFormat = new SimpleDateFormat(outDateFormat);

			destFormat.setTimeZone(tz);

			convertedDate = destFormat.format(parsed);

		} catch (Exception ex) {

			ex.printStackTrace();

		}

		return convertedDate;

	}

	public void onClick(View v) {

	}

	public String convertDate(String inFormat, String outFormat, String inDate) {
		String outDate = "";
		SimpleDateFormat originalFormat;
		SimpleDateFormat targetFormat;
		Date date;
		try {
			originalFormat = new SimpleDateFormat(inFormat);
			targetFormat = new SimpleDateFormat(outFormat);
			// No zone conversion happens here; a ParseException returns "", while an invalid
			// pattern throws IllegalArgumentException to the caller.
			date = originalFormat.parse(inDate);
			outDate = targetFormat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return outDate;
	}

	public String getPhoneNumber(String name, Context context) {
		String ret = null;
		// LIKE with wildcards on both sides matches any display name containing the text, so "ann"
		// also matches "Joanna".
		String selection = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
				+ " like ?";
		String[] selectionArgs = new String[] { "%" + name + "%" };
		String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER };
		Cursor c = context
				.getContentResolver()
				.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						projection, selection, selectionArgs, null);
		// Only the first matching row is used; with no match the result is "Unsaved".
		if (c.moveToFirst()) {
			ret = c.getString(0);
		}
		c.close();
		if (ret == null) {
			ret = "Unsaved";
		}
		return ret;
	}

	public String getContactName(final String phone_number, ContentResolver cr) {

		Uri uri = Uri.withAppendedPath(
				ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
				Uri.encode(phone_number));

		String[] projection = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME };

		// Defaults to the number itself, so an unknown caller is shown by number.
		String contactName = phone_number;

		Cursor cursor = cr.query(uri, projection, null, null, null);

		try {
			// PhoneLookup matches on the number; the first contact found supplies the name.
			if (cursor.moveToFirst()) {
				int index = cursor
						.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
				contactName = cursor.getString(index);
			} 

		} finally {

			if (cursor != null) {
				cursor.close();
			}

		}
		return contactName;
	}

	public static String splitToComponentTimes(double d)
	{
		// Fractions are dropped, so 59.9 gives "0:0:59"; fields are not zero-padded, so 3725
		// seconds traces to 1 hour, remainder 125, 2 minutes, 5 seconds, giving "1:2:5".
		long biggy = (long)d;
	    final int SECONDS_IN_MINUTE = 60;
	    long longVal = biggy;
	    int hours = (int) longVal / (SECONDS_IN_MINUTE * SECONDS_IN_MINUTE);
	    int remainder = (int) longVal - hours * (SECONDS_IN_MINUTE * SECONDS_IN_MINUTE);
	    int mins = remainder / SECONDS_IN_MINUTE;
	    remainder = remainder - mins * SECONDS_IN_MINUTE;
	    int secs = remainder;

	    return "" + String.valueOf(hours) + ":"
	            + String.valueOf(mins) + ":" + String.valueOf(secs);
	}
}
