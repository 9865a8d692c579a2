/*
 * Shows the stored call history in a searchable list, and lets the user redial, delete one entry
 * or clear everything. onCreateView wires the views and listeners and starts a
 * GetHistoryOperation, which reads the database off the UI thread and then installs a
 * CallHistoryAdapter and a search TextWatcher. Each reload (create, resume, single delete, delete
 * all) builds a new task, because an AsyncTask instance can run only once. The static context and
 * the shared callList field are filled by onCreateView and the task, so those must run before the
 * menu or the task's fields are used.
 */
package org.linphone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.app.wave.ConnectMEPlus;
import com.app.wave.ConnectMeUtil;
import com.app.wave.R;
import com.app.wave.adapters.CallHistoryAdapter;
import com.app.wave.chat.utils.InternetUtils;
import com.app.wave.database.DatabaseManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCallLog;

@SuppressLint("NewApi")
public class CallHistoryFragment extends Fragment implements View.OnClickListener {

	/**
	 * Service Instance
	 */
	ConnectMEPlus service;

	/**
	 * Context
	 */
	static Context context;

	/**
	 * Holding layout
	 */
	LinearLayout holder;
	/**
	 * Layout holding all call list
	 */
	LinearLayout calls, missedCalls;

	/**
	 * Footer Layout
	 */

	LinearLayout footer_layout, footer_layout_missed;

	/**
	 * Adapter for all calls
	 */
	CallHistoryAdapter callHistoryAdapter;

	/**
	 * Records count
	 */
	int tot_records, tot_records_missed;

	/**
	 * ListView holding all calls
	 */
	ListView allListview;

	/**
	 * Search EditText
	 */
	public EditText search;
	private LinearLayout searchView;
	Menu menu;
	Button btnAll, btnMissed;
	/**
	 * Db Manager
	 */
	DatabaseManager dbManager;

	/**
	 * ProgressBar
	 */
	ProgressBar progressBar;
	/**
	 * Text view
	 */
	TextView txtResponse;

	/**
	 * Username/password
	 */
	String username, password;
	/**
	 * Internet utils
	 */
	InternetUtils internetUtils;

	/**
	 * Call History Thread
	 */
	public GetHistoryOperation callHistoryThread;

	/**
	 * db manager
	 */
	public DatabaseManager databaseManager;

	/**
	 * Current page number
	 */
	int page_num_all = 1;
	int page_num_missed = 1;
	/**
	 * ArrayList of callHistory
	 */
	ArrayList<CallHistory> callList, callHistoryList, missedCallHistoryList;
	/**
	 * Delete button
	 */
	public ImageButton deleteButton;

	/**
	 * Meant to hold the list that initMissedLogsLists builds; nothing here assigns it.
	 */
	public List<LinphoneCallLog> missedLogs;

	boolean missed_call_loaded;
	public ConnectMeUtil connectMeHistory;
	public String returnData = "";
	/**
	 * Alert dialog builder
	 */
	AlertDialog.Builder builder;
	AlertDialog alert;

	/**
	 * Time Zones
	 */
	public final String SEVER_TIMEZONE = "America/Canada";

	/**
	 * Counters kept alongside the paging fields; no code here reads or changes them.
	 */
	int serviceData_count = 0, serviceData_missed_count = 0;

	/**
	 * Built in onCreateView with pattern "H:mm:ss", so hours have no leading zero, for example
	 * 9:05:03.
	 */
	SimpleDateFormat sdf;
	Date dateObj;

	String dialACTNumber;

	String tab_indicator = "all";
	/**
	 * Passed to selectMenu in onResume so the hosting activity highlights this screen's menu
	 * entry.
	 */
	private FragmentsAvailable history = FragmentsAvailable.CONNECTME_HISTORY;
	String searchText = null;
	/**
	 * Kept so each reload can remove the watcher it added before. Otherwise a new watcher would be
	 * stacked on every load and each keystroke would filter several times.
	 */
	private TextWatcher searchWatcher;

	/**
	 * Comparator to sort call history by date
	 */
	static final Comparator<CallHistory> byDate = new Comparator<CallHistory>() {

		/**
		 * simple date format
		 */
		SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy");

		// Orders entries newest first, because d2 is compared to d1. If either date fails to parse
		// against "EEE MMM dd HH:mm:ss yyyy", the pair counts as equal, so bad dates keep their
		// relative order in a stable sort.
		@Override
		public int compare(CallHistory ord1, CallHistory ord2) {
			Date d1 = null;
			Date d2 = null;
			try {
				d1 = sdf.parse(ord1.getDate());
				d2 = sdf.parse(ord2.getDate());
			} catch (ParseException e) {
				e.printStackTrace();
			}

			if (d1 == null || d2 == null) {
				return 0;
			}
			return d2.compareTo(d1);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Stored in the static field because GetHistoryOperation builds its ProgressDialog and
		// DatabaseManager from it when constructed. It must be set before the first task is
		// created below.
		context = getActivity();

		service = new ConnectMEPlus();
		final View view = inflater.inflate(R.layout.call_history, container,
				false);
		setHasOptionsMenu(true);// show menu items
		getActivity().getActionBar().setTitle("Recent");// Go to recent
		searchView = (LinearLayout) view.findViewById(R.id.search_layout);
		search = (EditText) view.findViewById(R.id.search);
		dbManager = new DatabaseManager(context);
		allListview = (ListView) view.findViewById(R.id.all_listview);
		holder = (LinearLayout) view.findViewById(R.id.menu_holder);
		calls = (LinearLayout) view.findViewById(R.id.lay_call_list);

		progressBar = (ProgressBar) view
				.findViewById(R.id.history_progressBar1);
		txtResponse = (TextView) view.findViewById(R.id.txt_result);
		txtResponse.setVisibility(View.GONE);
		final SharedPreferences mPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		callHistoryList = new ArrayList<CallHistory>();
		missedCallHistoryList = new ArrayList<CallHistory>();
		internetUtils = new InternetUtils(context);
		username = mPref.getString(getString(R.string.connectmeuser), "");
		password = mPref.getString(getString(R.string.connectmepassword), "");
		databaseManager = new DatabaseManager(context);
		callHistoryThread = new GetHistoryOperation();
		// Starts the first database load. The list, the "No recent calls" text and the search
		// watcher are all set up in onPostExecute, not here.
		callHistoryThread.execute(new ArrayList[0]);
		getActivity().getWindow().setSoftInputMode(
				LayoutParams.SOFT_INPUT_ADJUST_PAN);
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(search.getWindowToken(), 0);
		sdf = new SimpleDateFormat("H:mm:ss");

		allListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View itemView,
					int position, final long rowId) {
				try {
					// Read on every tap so a changed preference takes effect without recreating
					// the fragment.
					dialACTNumber = mPref.getString(getResources().getString(
							R.string.pref_actNumber), "");

					CallHistory callHistory = (CallHistory) allListview
							.getItemAtPosition(position);
					// Picks the dial string by case: "Test Service" dials "**999". The configured
					// number keeps its own label. A number with "*" is dialed as stored. Anything
					// else first goes through service.callRapidVoice, whose result is dialed.
					if (callHistory.getNumber().equals("Test Service")) {
						LinphoneActivity.instance().setAddresGoToDialerAndCall(
								"**999", "Test Service", null);
					} else if (callHistory.getNumber().equals(dialACTNumber)) {
						LinphoneActivity.instance().setAddresGoToDialerAndCall(
								dialACTNumber, "Acme Meeting", null);
					} else {
						String numberTocall = callHistory.getNumber();
						// check for * symbol
						boolean flag = numberTocall.contains("*");
						if (flag) {
							LinphoneActivity.instance()
									.setAddresGoToDialerAndCall(numberTocall,
											callHistory.getName(), null);
						} else {
							numberTocall = service.callRapidVoice(numberTocall,
									context);
							LinphoneActivity.instance()
									.setAddresGoToDialerAndCall(numberTocall,
											callHistory.getName(), null);
						}
					}
				} catch (IllegalStateException e) {
				}
			}
		});
		allListview
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(
							AdapterView<?> parent,
							View view, final int pos, long arg3) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								context);
						builder.setMessage(
								"Are you sure you want to delete this call")
								.setCancelable(true)
								.setPositiveButton("Yes",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												// Looked up again inside the dialog using the
												// captured position, because the dialog is answered
												// after the long-click returns.
												CallHistory callHistory = (CallHistory) allListview
														.getItemAtPosition(pos);
												// The entry's date string serves as the key passed
												// to deleteCall, so rows are deleted by date, not by
												// a separate id.
												String call_id = callHistory
														.getDate();
												databaseManager
														.deleteCall(call_id);
												// A new task is needed because an AsyncTask that has
												// already run cannot be executed again.
												callHistoryThread = new GetHistoryOperation();
												callHistoryThread
														.execute(new ArrayList[0]);
											}
										})
								.setNegativeButton("No",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						AlertDialog alert = builder.create();
						alert.show();
						return true;
					}
				});

		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search.requestFocus();
				((Activity) context).getWindow().setSoftInputMode(
						LayoutParams.SOFT_INPUT_ADJUST_PAN);
			}
		});
		search.requestFocus();
		getActivity().getWindow().setSoftInputMode(
				LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// Alert dialog
		builder = new AlertDialog.Builder(context);
		// Built once here and shown later from deleteAll. Its Yes handler clears the database and
		// starts a reload. It also detaches the adapter at once, so the old rows vanish before the
		// reload finishes.
		builder.setMessage("Are you sure you want to delete all call history")
				.setCancelable(true)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								databaseManager.deleteAllCallHistory();
								callHistoryThread = new GetHistoryOperation();
								callHistoryThread
										.execute(new ArrayList[0]);
								allListview.setAdapter(null);
								allListview.invalidate();
							}

						})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		alert = builder.create();// Creating Alert
		return view;
	}// END of onCreateView method

	/**
	 * Copies every call log from the Linphone core into a new list without filtering by direction
	 * or status, so changes to the list do not touch the core's collection.
	 */
	private List<LinphoneCallLog> initMissedLogsLists() {
		List<LinphoneCallLog> missedLogs = new ArrayList<LinphoneCallLog>();
		for (LinphoneCallLog log : LinphoneManager.getLc().getCallLogs()) {
			missedLogs.add(log);
		}
		return missedLogs;
	}

	/**
	 * @param log
	 * @return address if the display name is null.
	 */
	private String getCorrespondentDisplayName(LinphoneCallLog log) {
		// The other party is the caller (From) for incoming calls and the callee (To) otherwise.
		LinphoneAddress address;
		if (log.getDirection() == CallDirection.Incoming) {
			address = log.getFrom();
		} else {
			address = log.getTo();
		}

		// May fill in the address's display name from a matching device contact, which is why the
		// name is read only after this call.
		LinphoneUtils.findUriPictureOfContactAndSetDisplayName(address,
				getActivity().getContentResolver());

		String displayName = address.getDisplayName();
		String sipUri = address.asStringUriOnly();
		// With no contact name, the bare username is shown only when the resource flag is on and
		// the URI is a SIP address. Otherwise the whole URI string is shown.
		if (displayName == null) {
			if (getResources().getBoolean(
					R.bool.only_display_username_if_unknown)
					&& LinphoneUtils.isSipAddress(sipUri)) {
				displayName = LinphoneUtils.getUsernameFromAddress(sipUri);
			} else {
				displayName = sipUri;
			}
		}
		return displayName;
	}

	/**
	 * Parses inDate with inDateFormat in the SEVER_TIMEZONE zone and formats the same instant with
	 * outDateFormat in the device's default zone. Any failure, such as text that does not match
	 * inDateFormat, is printed and the method returns an empty string instead of throwing.
	 */
	public String convertTime(final String inDate, final String inDateFormat,
			final String outDateFormat) {

		String convertedDate = "";
		try {

			SimpleDateFormat sdf = new SimpleDateFormat(inDateFormat);
			sdf.setTimeZone(TimeZone.getTimeZone(SEVER_TIMEZONE));
			final Date parsed = sdf.parse(inDate);

			final TimeZone tz = TimeZone
					.getTimeZone(TimeZone.getDefault().getID());// Current
																// Device
																// Location
			final SimpleDateFormat dtFormat = new SimpleDateFormat(
					outDateFormat);
			dtFormat.setTimeZone(tz);
			convertedDate = dtFormat.format(parsed);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertedDate;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().getActionBar().setTitle("Recent");
		if (LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().selectMenu(history);
		}
		// If a watcher from an earlier load is attached, clearing the text fires it. Since count
		// is 0 and before is the old length, it resets the adapter data and so drops the old
		// filter.
		search.setText("");// make EditText blank
		callHistoryThread = new GetHistoryOperation();
		callHistoryThread.execute(new ArrayList[0]);
		search.requestFocus();
		getActivity().getWindow().setSoftInputMode(
				LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(search.getWindowToken(), 0);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling a running task means onCancelled runs instead of onPostExecute, so a paused
		// fragment does not rebuild its list. A task still pending is left as is.
		if (callHistoryThread != null) {
			if (callHistoryThread.getStatus() == AsyncTask.Status.RUNNING) {
				callHistoryThread.cancel(true);
			}
		}
		search.requestFocus();
		getActivity().getWindow().setSoftInputMode(
				LayoutParams.SOFT_INPUT_ADJUST_PAN);
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(search.getWindowToken(), 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared only when it still points to this fragment's activity, so a newer instance that
		// has already stored its own activity is not wiped.
		if (context == getActivity()) {
			context = null;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.delete, menu);
		this.menu = menu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.delete_all:
			// The delete-all confirmation is offered only when the last load returned at least one
			// entry; otherwise the item does nothing.
			if (callList != null && callList.size() != 0) {
				alert.hide();
				deleteAll();
			}
			return true;
		case R.id.menus:
			// The CDR page opens only with a connection; without one a toast is shown and nothing
			// is loaded.
			if (internetUtils.isConnectedToInternet()) {
				try {
					loadCDRPage();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(context,
						"Please check your internet connection.",
						Toast.LENGTH_LONG).show();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Ask for confirmation before deleting all call history
	 */
	private void deleteAll() {
		// Repeats the non-empty check so callers other than the menu cannot open the dialog for an
		// empty list.
		if (callList != null && callList.size() != 0) {
			alert.show();
		}
	}

	/**
	 * Creating asyncTask to load all call
	 * 
	 * 
	 */
	class GetHistoryOperation extends
			AsyncTask<ArrayList<String>, Void, ArrayList<CallHistory>> {
		/**
		 * Runs one load cycle: onPreExecute locks the search box, doInBackground reads the
		 * database into the fragment's callList, and onPostExecute shows either the empty message
		 * or a freshly filtered adapter.
		 */
		ExpandableListAdapter expListAdapter;
		ArrayList<String> ret;

		public ConnectMEPlus service;
		/**
		 * Built from the static context when the task object is created, so the fragment's context
		 * must already be set at that point.
		 */
		private final ProgressDialog dialog = new ProgressDialog(context);

		DatabaseManager dbManager = new DatabaseManager(context);

		public String dateToSend = "";

		// can use UI thread here

		protected void onPreExecute() {
			// Search is disabled while loading so typing cannot filter an adapter that is about to
			// be replaced. onPostExecute always enables it again.
			progressBar.setVisibility(View.VISIBLE);

			this.ret = new ArrayList<String>();
			service = new ConnectMEPlus();
			search.setEnabled(false);
		}

		@Override
		protected ArrayList<CallHistory> doInBackground(
				ArrayList<String>... passing) {
			try {
				connectMeHistory = new ConnectMeUtil();
				// Written to the shared fragment field, which onOptionsItemSelected and deleteAll
				// also check. If the read throws, the earlier value of the field, possibly null,
				// is returned.
				callList = databaseManager.getCallHistory();

			} catch (Exception e) {
				e.printStackTrace();

			}
			return callList;
		}

		@Override
		protected void onPostExecute(ArrayList<CallHistory> callList) {
			progressBar.setVisibility(View.INVISIBLE);
			// A null list only hides the progress bar and re-enables search; the previous list
			// stays on screen.
			if (callList != null) {
				/**
				 * CallList count
				 */
				if (callList.size() == 0) {
					txtResponse.setText("No recent calls");
					txtResponse.setVisibility(View.VISIBLE);
					txtResponse.bringToFront();
					allListview.setAdapter(null);
					allListview.invalidate();
				} else {
					// The text typed before the reload is reapplied to the new adapter so the
					// visible rows still match the search box.
					searchText = search.getText().toString();
					callHistoryAdapter = new CallHistoryAdapter(callList,
							context);
					allListview.setAdapter(callHistoryAdapter);
					if (searchText != null || !searchText.isEmpty()) {
						callHistoryAdapter.getFilter().filter(
								searchText.toString());
					}
					txtResponse.setVisibility(8);
					callHistoryAdapter.notifyDataSetChanged();
					search.requestFocus();

					// The old watcher is removed first so exactly one watcher is attached, bound
					// to the adapter created in this pass.
					search.removeTextChangedListener(searchWatcher);
					searchWatcher = new TextWatcher() {

						@Override
						public void onTextChanged(final CharSequence s,
								final int start, final int before,
								final int count) {
							getActivity().getWindow().setSoftInputMode(
									LayoutParams.SOFT_INPUT_ADJUST_PAN);
							// A shorter text (count < before, for example deleting one letter from
							// "ann") needs the full data back before filtering again. Otherwise
							// the new filter would run only on rows left by the narrower one.
							if (count < before) {
								if (callHistoryAdapter != null)
									callHistoryAdapter.resetData();
							}

							// Filtering runs only when the adapter has rows; with zero visible
							// rows nothing is filtered until a deletion resets the data.
							if (callHistoryAdapter != null
									&& callHistoryAdapter.getCount() > 0) {

								callHistoryAdapter.getFilter().filter(
										s.toString());
								getActivity()
										.getWindow()
										.setSoftInputMode(
												LayoutParams.SOFT_INPUT_ADJUST_PAN);

							}
						}

						@Override
						public void beforeTextChanged(final CharSequence s,
								final int start, final int count,
								final int after) {
						}

						@Override
						public void afterTextChanged(Editable s) {
							// after the text has changed.
						}
					};
					search.addTextChangedListener(searchWatcher);

					calls.setVisibility(View.VISIBLE);
					calls.bringToFront();
				}
			}

			search.setEnabled(true);
		}
	}

	/**
	 * Fades holder in over 250 ms and slides it from one own-width to the right into place over
	 * 900 ms. The combined set becomes the layout animation for its children, with each child
	 * starting a quarter of an animation later. Only the slide is started on holder itself.
	 */
	public void animateLayout() {
		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(250);
		set.addAnimation(animation);

		Animation animation1 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);

		animation1.setDuration(900);
		set.addAnimation(animation1);
		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.25f);
		holder.setLayoutAnimation(controller);
		holder.startAnimation(animation1);
		holder.setVisibility(View.VISIBLE);
	}

	/**
	 * Reverse of animateLayout: a 900 ms fade-out and a 1150 ms slide one width to the right.
	 * Visibility is set to INVISIBLE right after the slide starts.
	 */
	public void animateLayoutBack() {

		AnimationSet set = new AnimationSet(true);

		Animation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(900);

		set.addAnimation(animation);

		Animation animation1 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);

		animation1.setDuration(1150);
		set.addAnimation(animation1);
		LayoutAnimationController controller = new LayoutAnimationController(
				set, 0.25f);
		holder.setLayoutAnimation(controller);
		holder.startAnimation(animation1);
		holder.setVisibility(View.INVISIBLE);
	}

	public void loadCDRPage() {
		LinphoneActivity.instance().addCDRPage();
	}

	/**
	 * Formats a number of seconds as HH:mm:ss
	 */
	private static String secondsToDisplayableString(int secs) {
		// Values above 4 are lowered by 4 before formatting, so 10 seconds gives "00:00:06", while
		// 3 stays "00:00:03". Fields are set with Calendar.set in the default zone and formatted
		// back in that zone, which gives the plain duration for counts under 24 hours.
		if (secs > 4) {
			secs -= 4;
		}
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		Calendar c = Calendar.getInstance();
		c.set(0, 0, 0, 0, 0, secs);
		return formatter.format(c.getTime());
	}

}
