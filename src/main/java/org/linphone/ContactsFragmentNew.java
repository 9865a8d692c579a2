/*
 * Android support-library fragment that shows two lists: the phone address book, through
 * ContactsListAdapter in contactsList, and the wave contacts read from the local database, through
 * ConnectMEPlusAdapter in kathiTalkList. Each onResume calls prepareContactsInBackground, which
 * reopens the contacts cursor and starts a worker thread. That thread builds Contact objects,
 * marks those whose numbers exist in the database, and publishes the finished list on the UI
 * thread. The allContacts and linphoneContacts tabs switch modes through changeContactsAdapter; in
 * wave mode it runs the GetMatchContacts AsyncTask, which installs a fresh ConnectMEPlusAdapter
 * and a TextWatcher on val. contactCursor is guarded by the fragment's monitor, and the worker
 * stops as soon as its cursor is replaced or closed.
 */
package org.linphone;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AlphabetIndexer;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.app.wave.ConnectMEPlus;
import com.app.wave.ConnectMEUtils;
import com.app.wave.ConnectMeUtil;
import com.app.wave.R;
import com.app.wave.chat.ChatActivity;
import com.app.wave.chat.utils.DateTimeUtils;
import com.app.wave.database.DatabaseManager;
import com.app.wave.lazyloader.ImageLoaderLazy;
import com.app.wave.service.XMPPConnectService;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.compatibility.Compatibility;

/**
 * Handles clicks on the two tab TextViews; its item-click method is empty because each row
 * installs its own click listener in the adapters' getView.
 */
public class ContactsFragmentNew extends Fragment implements OnClickListener,
		OnItemClickListener {
	/**
	 * Set by prepareContactsInBackground and only logged in onResume.
	 */
	boolean isLoadingStarted;
	Context context;
	DatabaseManager db;
	/**
	 * True while the wave tab is shown; it drives the menu, the tab toggle and the adapter choice.
	 * onResume loads the stored preference into it, but resetContactSelection, called right after,
	 * sets it back to false.
	 */
	private boolean onlyDisplayLinphoneContacts;
	/**
	 * Search box for the phone list; val is the search box for the wave list, and only one of the
	 * two is visible at a time.
	 */
	private EditText allSearch;
	private TextView newContact, allContacts, linphoneContacts, noContact,
			noSipContact;
	private ListView contactsList, kathiTalkList;
	private Handler mHandler = new Handler();
	/**
	 * Saved in onPause and restored by invalidate once the list adapter has been rebuilt.
	 */
	private int lastKnownPosition;
	/**
	 * editOnClick comes from the arguments and makes a row click open the editor. editConsumed is
	 * set when an edit or an add is launched, so the next onResume clears editOnClick and
	 * sipAddressToAdd.
	 */
	private boolean editOnClick = false;
	private boolean editConsumed = false;
	/**
	 * The Contact passed in the "Contact" argument; it is copied here only when the device is
	 * online and is forwarded to the display calls.
	 */
	private Contact contactToCopy;
	private String sipAddressToAdd;
	private boolean onlyDisplayChatAddress = false;
	private LayoutInflater mInflater;
	/**
	 * Built over the phone contacts cursor in changeContactsAdapter. The section methods of both
	 * adapters delegate to it, so they depend on that build having run.
	 */
	private AlphabetIndexer indexer;
	/**
	 * contactCursor is replaced on every load and closed in onDestroy; the worker thread compares
	 * its own cursor against this field to detect that it has been superseded.
	 */
	private Cursor contactCursor, sipContactCursor;
	private EditText val;
	/**
	 * Kept so the previous watcher can be removed before a new one is added; this ensures only one
	 * watcher filters the current wave adapter.
	 */
	private TextWatcher valWatcher;
	Bitmap bitmapUnknown;
	private ArrayList<Contact> contactList, sipContactList;
	ConnectMEPlusAdapter adapter;
	ContactsListAdapter phoneContacts;
	String xmpp_server, username;

	/**
	 * Inflates the layout, reads the optional arguments, and wires the tab, list and search
	 * listeners. The view starts in all-contacts mode, with allSearch shown and val hidden.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		View view = inflater.inflate(R.layout.contacts_list, container, false);
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		context = getActivity();
		db = new DatabaseManager(context);
		setHasOptionsMenu(true);
		getActivity().getActionBar().setTitle("Contacts");
		if (getArguments() != null) {
			editOnClick = getArguments().getBoolean("EditOnClick");
			sipAddressToAdd = getArguments().getString("SipAddress");
			onlyDisplayChatAddress = getArguments().getBoolean(
					"ChatAddressOnly");
		}

		Log.i("wave", "testisContactsLoaded >> "
				+ ConnectMEPlus.isContactsLoaded);

		noSipContact = (TextView) view.findViewById(R.id.noSipContact);
		noContact = (TextView) view.findViewById(R.id.noContact);

		contactsList = (ListView) view.findViewById(R.id.contactsList);
		contactsList.setOnItemClickListener(this);
		
		kathiTalkList = (ListView) view.findViewById(R.id.kathiList);
		kathiTalkList.setOnItemClickListener(this);

		allContacts = (TextView) view.findViewById(R.id.allContacts);
		allContacts.setOnClickListener(this);
		linphoneContacts = (TextView) view.findViewById(R.id.linphoneContacts);
		linphoneContacts.setOnClickListener(this);

		val = (EditText) view.findViewById(R.id.editValue);

		allSearch = (EditText) view.findViewById(R.id.edtValue1);
		allSearch.setText("");
		allSearch.requestFocus();
		val.setText("");
		val.requestFocus();

		// Filters the phone adapter on every edit and turns fast scroll off while filtering. When
		// an edit inserts nothing (count 0), for example deleting one character with before 1,
		// fast scroll is switched back on in the same call.
		allSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				Log.i("wave", "!! HERE !!");
				if (count < before) {
					Log.i("wave", "CONTACTTEFRESH HERE 1 @@!!@@");
				}
				if (phoneContacts != null) {
					Log.i("wave", "CONTACTTEFRESH HERE 2 !!");
					phoneContacts.getFilter().filter(s.toString());
					contactsList.setFastScrollEnabled(false);
				}
				if (count == 0) {
					Log.i("wave", "CONTACTTEFRESH HERE 3 !!");
					contactsList.setFastScrollEnabled(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Both flags start false, so allContacts is disabled and linphoneContacts is enabled; the
		// disabled tab marks the current mode.
		allContacts.setEnabled(onlyDisplayLinphoneContacts);
		linphoneContacts.setEnabled(!allContacts.isEnabled());
		
		// Fallback icon used when a contact has neither a photo bitmap nor a photo URI.
		bitmapUnknown = BitmapFactory.decodeResource(getResources(),
		R.drawable.default_icon_contact);

		// Both search boxes take focus on click and keep the pan input mode, so the keyboard
		// slides the layout instead of resizing it.
		val.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				val.requestFocus();
				((Activity) context).getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

			}
		});
		allSearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				allSearch.requestFocus();
				((Activity) context).getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

			}
		});
		allSearch.setVisibility(View.VISIBLE);
		val.setVisibility(View.GONE);
		return view;
	}

	/**
	 * Synchronized on the fragment, the same monitor the worker uses per row and onDestroy uses
	 * when closing. The cursor is swapped under this lock. The UI-thread post only starts the
	 * worker, and the flag below is set before any row has been read.
	 */
	public synchronized void prepareContactsInBackground() {
		isLoadingStarted = true;
		if (contactCursor != null) {
			contactCursor.close();
		}
		if (sipContactCursor != null) {
			sipContactCursor.close();
		}
		contactCursor = Compatibility.getContactsCursor(context
				.getContentResolver());
		// Captured so the worker can tell whether contactCursor has since been replaced by a newer
		// load or cleared.
		final Cursor loadCursor = contactCursor;

		((Activity) context).runOnUiThread(new Runnable() {

			public void run() {

				Thread sipContactsHandler = new Thread(new Runnable() {
					public void run() {
						// Filled here, and shown only once it is whole, on the UI thread.
						final ArrayList<Contact> loaded = new ArrayList<Contact>();
						try {
							// The count is read under the lock on every pass, so closing or
							// replacing the cursor stops the worker before its next row. The list
							// built so far is then dropped and contactList keeps its previous
							// value.
							for (int i = 0; ; i++) {
								Contact contact;
								synchronized (ContactsFragmentNew.this) {
									if (loadCursor != contactCursor || loadCursor.isClosed()) {
										return;
									}
									if (i >= loadCursor.getCount()) {
										break;
									}
									contact = Compatibility.getContact(
											context.getContentResolver(),
											loadCursor, i);
								}
								// Contacts without an ID are skipped and never appear in the list.
								if (contact.getID() != null) {
									List<String> numberosOrAddresses = Compatibility
											.extractContactNumbersAndAddresses(
													contact.getID(),
													context.getContentResolver());
									// Each number is normalised before the database lookup. For
									// example, "+1 555-0100" loses the plus, then the dash, then
									// the whitespace and becomes "15550100".
									db = new DatabaseManager(context);
									// Mark the contact when any of its numbers is a known wave contact
									for (int j = 0; j < numberosOrAddresses
											.size(); j++) {
										String numberToCheck = "";
										numberToCheck = numberosOrAddresses
												.get(j).replace("+", "")
												.replaceAll("-", "")
												.replaceAll("\\s", "");
										boolean kathitalk = db
												.checkIfExistsKathiTalkContatcs(numberToCheck);
										// The flag is only ever set to true, so one matching
										// number is enough to mark the contact.
										if (kathitalk) {
											contact.setIsWaveContact(kathitalk);
										}
									}
									if (contact != null) {
										loaded.add(contact);
									}
								}
							}
							((Activity) context).runOnUiThread(new Runnable() {
								public void run() {
									contactList = loaded;
									refreshContactsAdapter(loaded);
									phoneContacts.getFilter().filter(allSearch.getText().toString());
								}
							});
						} catch (RuntimeException e) {
							e.printStackTrace();
							markContactsNotLoaded();
						} catch (Exception e) {
							e.printStackTrace();
							markContactsNotLoaded();
						}
					}
				});

				sipContactsHandler.start();
			}
		});
		Log.i("wave", "## TEST ##");

		// Set as soon as the worker is started; markContactsNotLoaded sets it back to false if the
		// load fails.
		ConnectMEPlus.isContactsLoaded = true;
	}

	/**
	 * Posts to the UI thread because the adapter must be notified there. It is called once the
	 * worker thread's list is whole and from onPostExecute.
	 */
	public void refreshContactsAdapter(final ArrayList<Contact> contacts) {
		((Activity) context).runOnUiThread(new Runnable() {

			public void run() {
				phoneContacts.refreshAdapter(contacts);
			}
		});
	}

	/**
	 * Puts the fragment into all-contacts mode. Clearing allSearch fires its watcher, which
	 * filters the current phone adapter with empty text before changeContactsAdapter replaces that
	 * adapter.
	 */
	public void resetContactSelection() {
		getActivity().invalidateOptionsMenu();
		getActivity().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		kathiTalkList.setVisibility(View.GONE);
		contactsList.setVisibility(View.VISIBLE);
		onlyDisplayLinphoneContacts = false;
		allSearch.setVisibility(View.VISIBLE);
		allSearch.setText("");
		val.setVisibility(View.GONE);
		changeContactsAdapter();
	}

	/**
	 * Both tabs hide the keyboard and call invalidateOptionsMenu, so onCreateOptionsMenu runs
	 * again with the new mode.
	 */
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.allContacts) {
			getActivity().invalidateOptionsMenu();
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			kathiTalkList.setVisibility(View.GONE);
			contactsList.setVisibility(View.VISIBLE);
			onlyDisplayLinphoneContacts = false;
			allSearch.setVisibility(View.VISIBLE);
			allSearch.setText("");
			val.setVisibility(View.GONE);
			changeContactsAdapter();
		} else if (id == R.id.linphoneContacts) {
			getActivity().invalidateOptionsMenu();
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			kathiTalkList.setVisibility(View.VISIBLE);
			contactsList.setVisibility(View.GONE);
			onlyDisplayLinphoneContacts = true;
			allSearch.setVisibility(View.GONE);
			contactsList.setAdapter(null);
			// With the flag now true, changeContactsAdapter already starts a GetMatchContacts. The
			// cached list, when present, is shown at once and is replaced when that task finishes.
			changeContactsAdapter();
			if (ConnectMEPlus.waveContactList != null) {
				Log.i("wave", "HERE 1111");
				setList(ConnectMEPlus.waveContactList);
			} else {
				Log.i("wave", "HERE 2222");
				GetMatchContacts getMatch = new GetMatchContacts();
				// The empty array only satisfies the varargs signature; doInBackground ignores its
				// parameters.
				getMatch.execute(new ArrayList[0]);

			}
		}
	}
	
	
	/*******
	 * set contacts in kathitalk listview
	 *****************************/

	public synchronized void setList(final ArrayList<Contact> waveContactList) {
		Log.i("wave", "favotires size val11 >>" + waveContactList.isEmpty());
		Collections.sort(waveContactList, new CustomComparator());
		if (waveContactList.isEmpty()) {
			Log.i("wave", "favotires HERE1 >>");
			kathiTalkList.setVisibility(View.INVISIBLE);
		} else {
			Log.i("wave", "favotires HERE2 >>");
			// The adapter receives a copy because filterBuddies clears and refills the list it was
			// given. Without the copy, typing in val would alter the shared list.
			adapter = new ConnectMEPlusAdapter(new ArrayList<Contact>(waveContactList), true);
			val.removeTextChangedListener(valWatcher);
			valWatcher = new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {
					adapter.filterBuddies(s.toString());
				}
			};
			val.addTextChangedListener(valWatcher);

			kathiTalkList.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * The sync item is shown only in wave mode and the new-contact item only in all-contacts mode.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.sync, menu);
		if (onlyDisplayLinphoneContacts) {
			MenuItemCompat.setShowAsAction(menu.findItem(R.id.sync),
					MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.findItem(R.id.sync).setVisible(true);
			MenuItemCompat.setShowAsAction(menu.findItem(R.id.new_contact),
					MenuItem.SHOW_AS_ACTION_NEVER);
			menu.findItem(R.id.new_contact).setVisible(false);
		} else {
			MenuItemCompat.setShowAsAction(menu.findItem(R.id.sync),
					MenuItem.SHOW_AS_ACTION_NEVER);
			menu.findItem(R.id.sync).setVisible(false);
			MenuItemCompat.setShowAsAction(menu.findItem(R.id.new_contact),
					MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.findItem(R.id.new_contact).setVisible(true);
		}
	}


	/**
	 * Scans every running service and compares class names, returning true on the first match.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getActivity()
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(
					service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Setting editConsumed makes the next onResume drop sipAddressToAdd and editOnClick after the
	 * add screen returns.
	 */
	public void addNewContact() {
		editConsumed = true;
		LinphoneActivity.instance().addContact(null, sipAddressToAdd);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Starts the refresh service only if it is not already running. Clearing val fires its
		// watcher, which resets the current wave filter, before the database list is read again.
		case R.id.sync: {
			if (!isMyServiceRunning(ContactRefreshService.class)) {
				LinphoneActivity.instance().startContactRefreshService();
			}
			val.setText("");
			GetMatchContacts getMatchContacts = new GetMatchContacts();
			getMatchContacts.execute(new ArrayList[0]);
		}
			return true;
		case R.id.new_contact: {
			addNewContact();
		}
			return true;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Sizes the buffer from available(), fills it with a single read, and decodes it as UTF-8; on
	 * an IOException it returns null.
	 */
	public String loadJSONFromAsset(String jsonFileName) {
		String json = null;
		try {
			InputStream is = context.getResources().getAssets()
					.open(jsonFileName);
			int size = is.available();
			byte[] buffer = new byte[size];
			is.read(buffer);
			is.close();
			json = new String(buffer, "UTF-8");
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
		return json;
	}

	/**
	 * Null until the first background load has been published on the UI thread.
	 */
	public ArrayList<Contact> getAllContacts() {
		return contactList;
	}

	public Cursor getAllContactsCursor() {
		return contactCursor;
	}

	/**
	 * Builds a new phone adapter from the current list and cursor on every call. In all-contacts
	 * mode, an empty cursor shows the noContact message instead of the list. In wave mode, the
	 * database is reloaded. The chosen mode is then saved back to LinphoneActivity.
	 */
	private void changeContactsAdapter() {
		changeContactsToggle();
		Cursor allContactsCursor = getAllContactsCursor();
		LinphoneActivity.instance().getSIPContactsCursor();
		// A null list is tolerated here because ContactsListAdapter.getCount returns 0 when its
		// filtered list is null.
		phoneContacts = new ContactsListAdapter(getAllContacts(), allContactsCursor);
		noSipContact.setVisibility(View.GONE);
		noContact.setVisibility(View.GONE);
		contactsList.setVisibility(View.VISIBLE);
		if (!onlyDisplayLinphoneContacts) {
			if (allContactsCursor.getCount() == 0) {
				noContact.setVisibility(View.VISIBLE);
				contactsList.setVisibility(View.GONE);
			} else {
				// The section string starts with a space, so names that sort before "A" fall into
				// the first section.
				indexer = new AlphabetIndexer(allContactsCursor, Compatibility
						.getCursorDisplayNameColumnIndex(allContactsCursor),
						" ABCDEFGHIJKLMNOPQRSTUVWXYZ");
				contactsList.setAdapter(phoneContacts);
			}
		} else { // connectme
			getActivity().getWindow()
					.setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			kathiTalkList.setVisibility(View.VISIBLE);
			contactsList.setVisibility(View.GONE);
			onlyDisplayLinphoneContacts = true;
			allSearch.setVisibility(View.GONE);
			contactsList.setAdapter(null);
			GetMatchContacts getMatch = new GetMatchContacts();
			getMatch.execute(new ArrayList[0]);
		}
		LinphoneActivity.instance().setLinphoneContactsPrefered(
				onlyDisplayLinphoneContacts);
	}

	/**
	 * Keeps the tab buttons consistent with the mode: the button for the mode already shown is
	 * disabled.
	 */
	private void changeContactsToggle() {
		if (onlyDisplayLinphoneContacts) {
			allContacts.setEnabled(true);
			linphoneContacts.setEnabled(false);
		} else {
			allContacts.setEnabled(false);
			linphoneContacts.setEnabled(true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {

	}

	/**
	 * The order matters. The load starts first, edit state is cleared, the stored tab preference
	 * is read, the selection is reset, and invalidate then rebuilds the adapter after these steps
	 * through the handler.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Log.i("cmp", "isLoadingStarted >> +" + isLoadingStarted);
		// Contacts are loaded again each time the page shows.
		prepareContactsInBackground();
		if (editConsumed) {
			editOnClick = false;
			sipAddressToAdd = null;
		}
		if (LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().selectMenu(FragmentsAvailable.CONTACTS);
			onlyDisplayLinphoneContacts = LinphoneActivity.instance()
					.isLinphoneContactsPrefered();

		}
		resetContactSelection();
		invalidate();
	}

	@Override
	public void onPause() {
		// Remembers the first visible row so invalidate can scroll back to it.
		lastKnownPosition = contactsList.getFirstVisiblePosition();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Closing and clearing the cursor under the fragment's lock makes the worker's identity
		// check fail, so it returns without touching a closed cursor.
		synchronized (this) {
			if (contactCursor != null) {
				contactCursor.close();
				contactCursor = null;
			}
		}
		super.onDestroy();
	}

	/**
	 * The flag is written on the UI thread, the same thread that publishes a finished list.
	 */
	private void markContactsNotLoaded() {
		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				ConnectMEPlus.isContactsLoaded = false;
			}
		});
	}

	/**
	 * Posted through mHandler so it runs after the current UI work; it rebuilds the adapter and
	 * then restores the saved scroll row.
	 */
	public void invalidate() {
		mHandler.post(new Runnable() {
			public void run() {
				changeContactsAdapter();
				contactsList.setSelectionFromTop(lastKnownPosition, 0);
			}
		});
	}

	/**
	 * Wave-contact adapter. contacts and origContactList start as the same list, and arraylist is
	 * a private copy that serves as the unchanging source for filterBuddies.
	 */
	class ConnectMEPlusAdapter extends BaseAdapter implements SectionIndexer,
			Filterable {
		private ArrayList<Contact> origContactList;
		private Cursor cursor;
		private ArrayList<Contact> contacts;

		ConnectMEPlusAdapter(ArrayList<Contact> contactsList,
				boolean onlyDisplayLinphoneContacts) {
			contacts = contactsList;
			this.origContactList = contactsList;
			arraylist = new ArrayList<Contact>();
			arraylist.addAll(origContactList);
			imageLoader = new ImageLoaderLazy(context);
			// Padding starts at 10 raw pixels and is converted from 10 dp only while the fragment
			// is attached, since getResources needs that.
			margin = 10;
			if (isAdded()) {
				margin = LinphoneUtils.pixelsToDpi(getResources(), 10);
				bitmapUnknown = BitmapFactory.decodeResource(getResources(),
						R.drawable.default_icon_contact);
			}
		}

		private ArrayList<Contact> arraylist;
		public ImageLoaderLazy imageLoader;

		/**
		 * Clears origContactList and refills it from the arraylist copy, either with everything or
		 * with case-insensitive substring matches. For example, "ann" keeps "Joanne". Contacts
		 * with no name are skipped. While contacts still refers to the same list, getCount sees
		 * the result directly.
		 */
		public synchronized void filterBuddies(String charText) {
			charText = charText.toLowerCase(Locale.getDefault());
			origContactList.clear();
			int i;
			for (i = 0; i < arraylist.size(); i++) {

			}
			if (charText.length() == 0) {
				origContactList.addAll(arraylist);
			} else {
				for (Contact wp : arraylist) {
					if (wp.getName() != null) {
						if (wp.getName().toLowerCase().contains(charText)) {
							origContactList.add(wp);
						}
					}
				}
			}
			notifyDataSetChanged();
		}

		private Filter contactsFilter;

		/**
		 * Created lazily, so the same ContactsFilter instance is reused by every call.
		 */
		@Override
		public Filter getFilter() {
			if (contactsFilter == null)
				contactsFilter = new ContactsFilter();
			return contactsFilter;
		}

		public void resetData() {
			contacts = origContactList;
		}

		public int getCount() {
			return contacts.size();
		}

		public Object getItem(int position) {
			if (position >= contacts.size()) {
				return Compatibility.getContact(getActivity()
						.getContentResolver(), cursor, position);
			}
			return contacts.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		private int margin;

		/**
		 * Reuses row views through ViewHolder. On each bind, the display name is looked up again
		 * from the phone number and written back into the Contact, and the avatar is loaded by
		 * phone number.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final Contact contact = (Contact) getItem(position);
			final ConnectMeUtil c = new ConnectMeUtil();
			View v = convertView;

			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

			ViewHolder holder;
			if (convertView == null) {
				v = mInflater.inflate(R.layout.connectme_contact_cell, parent,
						false);
				holder = new ViewHolder();
				holder.name = (TextView) v.findViewById(R.id.name);
				holder.time = (TextView) v.findViewById(R.id.time);
				holder.icon = (ImageView) v.findViewById(R.id.icon);
				holder.call = (ImageView) v.findViewById(R.id.kathitalk);

				holder.messageIcon = (ImageView) v
						.findViewById(R.id.message_icon);

				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();

			}

			String name = c.getContactName(contact.getPhoneNumber(), context
					.getContentResolver());
			contact.setName(name);

			holder.name.setText(contact.getName());

			holder.messageIcon.setVisibility(View.VISIBLE);

			holder.messageIcon.setBackgroundResource(R.drawable.message_icon);

			holder.call.setBackgroundResource(R.drawable.call_icon);

			imageLoader.DisplayImage(contact.getPhoneNumber(), holder.icon);

			holder.call.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					LinphoneActivity.instance().setAddresGoToDialerAndCall(
							contact.getPhoneNumber(), contact.getName(),
							contact.getPhotoUri());
				}
			});

			holder.messageIcon.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Both addresses take the form user@server, with the server and username read
					// from the default preferences at click time.
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(context);
					xmpp_server = prefs.getString("pref_xmpp_server", "");
					username = prefs.getString("pref_username_key", "");
					String user_from = username + "@" + xmpp_server;
					String user_to = contact.getPhoneNumber() + "@"
							+ xmpp_server;

					String user_status = "1";

					Bundle b1 = getArguments();
					ConnectMEUtils localPrivateUtils = new ConnectMEUtils(
							getActivity().getApplicationContext());
					// Share the contact passed in the arguments with the selected buddy
					if ((b1 != null) && (localPrivateUtils.isOnline())) {
						Contact contact1 = (Contact) getArguments()
								.getSerializable("Contact");
						if (contact1 != null) {
							String name = contact1.getName();
							String sharedContactNumber = contact1
									.getPhoneNumber();
							// The shared contact travels as a JSON chat body with zero
							// coordinates, the contact's name and number, and the current date and
							// time. The packet carries a delivery receipt request.
							double chat_date = DateTimeUtils.getCurrentDate();
							double chat_time = DateTimeUtils.getCurrentTime();
							new SimpleDateFormat("ddMMyyhhmmss").format(Calendar
									.getInstance().getTime());
							try {
								JSONObject messageJSON = new JSONObject();
								messageJSON.put("latitude", 0.0);
								messageJSON.put("longitude", 0.0);
								messageJSON.put("sharedContactName", name);
								messageJSON.put("sharedContactNumber",
										sharedContactNumber);
								messageJSON.put("date", chat_date);
								messageJSON.put("time", chat_time);

								String chatMessage = messageJSON.toString();

								Message msg = new Message(
										user_to, Message.Type.chat);
								msg.setFrom(XMPPConnectService.connection
										.getUser());
								msg.setBody(chatMessage);
								msg.addExtension(new DeliveryReceiptRequest());

								DeliveryReceiptManager
										.addDeliveryReceiptRequest(msg);

								msg.addExtension(new DeliveryReceipt(msg
										.getPacketID()));

								XMPPConnectService.connection.sendPacket(msg);

								// Vector layout: date, time, recipient, sender, type "Contact",
								// two zero coordinates, status "Sending", direction "outgoing",
								// "1", packet ID, name and number. The duplicate check passes
								// elements 0, 1 and 4, which are the date, the time and the
								// "Contact" label.
								Vector m1 = new Vector();
								m1.add(Double.valueOf(chat_date));
								m1.add(Double.valueOf(chat_time));
								m1.add(user_to);
								m1.add(user_from);
								m1.add("Contact");
								m1.add(Double.valueOf(0.0D));
								m1.add(Double.valueOf(0.0D));

								m1.add("Sending");
								m1.add("outgoing");
								m1.add("1");
								m1.add(msg.getPacketID());
								m1.add(name);
								m1.add(sharedContactNumber);

								String chat_date_n = m1.get(0).toString();
								String chat_time_n = m1.get(1).toString();
								String buddy_number = m1.get(4).toString();
								if (!XMPPConnectService.dbManager
										.checkChatExists(chat_date_n,
												chat_time_n, buddy_number)) {
									XMPPConnectService.dbManager
											.insertChatData(m1);
								}

								// Buddy row: own username, the recipient's number, the full
								// address, type, date and time. The update is keyed by the part
								// before "@"; for 15550100@host that key is 15550100.
								Vector m2 = new Vector();
								m2.add(username);
								m2.add(user_to.substring(0,
										user_to.indexOf("@")));
								m2.add(user_to);
								m2.add("Contact");
								m2.add(Double.valueOf(chat_date));
								m2.add(Double.valueOf(chat_time));

								String time_key = String.valueOf(chat_date)
										+ String.valueOf(chat_time);

								if (!XMPPConnectService.dbManager
										.checkBuddyExists(user_to)) {
									XMPPConnectService.dbManager
											.insertBuddyDetails(m2);
								} else {
									XMPPConnectService.dbManager
											.updateBuddyDetails(m2,
													user_to.substring(0,
															user_to.indexOf("@")));
								}

							} catch (SmackException.NotConnectedException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
					// The chat screen always opens with status 1, whether or not a contact was
					// shared.
					Bundle b = new Bundle();
					b.putString("user_to", user_to);
					b.putString("user_from", user_from);
					b.putInt("user_status", Integer.parseInt(user_status));
					b.putString("user_name", contact.getName());

					Intent chat_intent = new Intent(context,
							ChatActivity.class);
					chat_intent
							.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					chat_intent.putExtras(b);
					context.startActivity(chat_intent);
				}
			});

			LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout);
			layout.setPadding(0, margin, 0, margin);
			// The row click reads the contact from kathiTalkList at this row's position and shows
			// it with the argument contact attached. An IllegalStateException from the display
			// call is ignored.
			layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try {
						Bundle b1 = getArguments();
						ConnectMEUtils localPrivateUtils = new ConnectMEUtils(
								getActivity().getApplicationContext());
						if ((b1 != null) && (localPrivateUtils.isOnline())) {
							contactToCopy = (Contact) getArguments()
									.getSerializable("Contact");
						}

						Contact contact = (Contact) kathiTalkList
								.getItemAtPosition(position);
						Log.i("CONTACT", "todisplay>>" + contact);
						LinphoneActivity.instance().displayConnectmeContacts(
								contact, contactToCopy);
					} catch (IllegalStateException ise) {
					}
				}
			});
			return v;
		}

		/**
		 * Caches the child views of a reused row so getView avoids repeated findViewById calls.
		 */
		public class ViewHolder {
			ImageView icon, call, messageIcon, dayNightIcon;
			TextView name, time;
		}

		/**
		 * Delegates to the fragment's indexer, which is built over the phone contacts cursor.
		 */
		public int getPositionForSection(int section) {
			return indexer.getPositionForSection(section);
		}

		public int getSectionForPosition(int position) {
			return indexer.getSectionForPosition(position);
		}

		public Object[] getSections() {
			return indexer.getSections();
		}

		/**
		 * An empty prefix restores origContactList. Otherwise, names in the currently shown list
		 * are matched by case-insensitive substring. A result with zero matches invalidates the
		 * view but leaves contacts unchanged.
		 */
		private class ContactsFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence prefix) {
				FilterResults results = new FilterResults();
				if (prefix == null || prefix.length() == 0) {
					results.values = origContactList;
					results.count = origContactList.size();
				} else {
					ArrayList<Contact> nContactList = new ArrayList<Contact>();
					for (Contact phone : contacts) {
						if (phone.getName().toUpperCase()
								.contains(prefix.toString().toUpperCase())) {
							nContactList.add(phone);
						}
					}
					results.values = nContactList;
					results.count = nContactList.size();
				}
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected synchronized void publishResults(CharSequence constraint,
					FilterResults results) {
				if (results.count == 0) {
					notifyDataSetInvalidated();
				} else {
					contacts = (ArrayList<Contact>) results.values;
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							new ConnectMEPlusAdapter(contacts, false);
							notifyDataSetChanged();
						}
					});
				}
			}

		}
	}

	/*******
	 * Get all contacts from database and add it to contactList
	 *****************************/

	class GetMatchContacts extends AsyncTask<ArrayList<String>, Void, ArrayList<Contact>> {
		ArrayList<String> ret;

		ExpandableListAdapter expListAdapter;
		DatabaseManager dbManager;
		ArrayList<Contact> contactsList;

		GetMatchContacts() {

		}

		@Override
		protected void onPreExecute() {
			ret = new ArrayList<String>();
			val.setVisibility(View.VISIBLE);
			val.requestFocus();

		}

		/**
		 * If the query throws, the field stays null and onPostExecute skips the update.
		 */
		@Override
		protected ArrayList<Contact> doInBackground(ArrayList<String>... passing) {
			try {
				dbManager = new DatabaseManager(context);
				contactsList = dbManager.getKathiTalkContatcs();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return contactsList;
		}

		/****** Call on execution finish *********************/

		@Override
		protected synchronized void onPostExecute(ArrayList<Contact> r) {
			if (r != null) {
				Collections.sort(r, new CustomComparator());
				// The new list is also given to the phone adapter as its source list; its visible
				// rows change only when that adapter is filtered again.
				adapter = new ConnectMEPlusAdapter(r, true);

				kathiTalkList.setAdapter(adapter);
				refreshContactsAdapter(r);

				// Replaces the watcher so val filters only this newest adapter.
				val.removeTextChangedListener(valWatcher);
				valWatcher = new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						adapter.filterBuddies(s.toString());

					}
				};
				val.addTextChangedListener(valWatcher);
			}
			val.requestFocus();
		}
	}

	/**
	 * Phone-contact adapter. contacts is the source list and filteredContacts holds the rows
	 * shown; both start as the same list.
	 */
	public class ContactsListAdapter extends BaseAdapter implements
			SectionIndexer, Filterable {
		private ArrayList<Contact> contacts = new ArrayList<Contact>();
		private ArrayList<Contact> filteredContacts = new ArrayList<Contact>();
		private Cursor cursor;
		boolean isWaveContact = false;
		public DatabaseManager dbManager;

		ContactsListAdapter(ArrayList<Contact> contactsList, Cursor c) {
			this.contacts = contactsList;
			this.filteredContacts = contactsList;
			this.cursor = c;
		}

		/**
		 * Replaces only the source list, so rows change once getFilter results have been
		 * published.
		 */
		public synchronized void refreshAdapter(ArrayList<Contact> contacts) {
			this.contacts = contacts;
			notifyDataSetChanged();
		}

		/**
		 * Builds a new Filter on every call. Matching is a case-insensitive substring test over
		 * contacts, so "jo" matches "Major". If filtering throws, values stays null, publishing
		 * sets filteredContacts to null, and getCount then returns 0. A null contacts list skips
		 * publishing entirely.
		 */
		public Filter getFilter() {
			Filter filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence prefix) {
					FilterResults results = new FilterResults();
					try {
						if (prefix == null || prefix.length() == 0) {
							results.values = contacts;
							results.count = contacts.size();
						} else {
							ArrayList<Contact> nContactList = new ArrayList<Contact>();
							for (Contact phone : contacts) {
								if (phone.getName().toUpperCase()
										.contains(prefix.toString().toUpperCase())) {
									nContactList.add(phone);
								}
							}
							results.values = nContactList;
							results.count = nContactList.size();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					return results;
				}

				@SuppressWarnings("unchecked")
				@Override
				protected synchronized void publishResults(final CharSequence charSequence,
						final FilterResults filterResults) {
					try {
						((Activity) context).runOnUiThread(new Runnable() {
							public void run() {
								if (contacts != null) {
									filteredContacts = (ArrayList<Contact>) filterResults.values;
									notifyDataSetChanged();
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			return filter;
		}

		/**
		 * Returns 0 for a null filtered list, which covers the time before the first load.
		 */
		public int getCount() {
			if (filteredContacts != null) {
				return filteredContacts.size();
			} else {
				return 0;
			}
		}

		/**
		 * Positions past the filtered list are read from the cursor by index.
		 */
		public Object getItem(int position) {
			if (position >= filteredContacts.size()) {
				return Compatibility.getContact(getActivity()
						.getContentResolver(), cursor, position);
			}
			return filteredContacts.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		private int margin;

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v = null;
			Contact contact = null;
			do {
				contact = (Contact) getItem(position);
			} while (contact == null);
			if (convertView != null) {
				v = convertView;
			} else {

				// Uses the inflater stored by onCreateView.
				v = mInflater.inflate(R.layout.contact_cell, parent, false);
			}
			TextView name = (TextView) v.findViewById(R.id.name);
			name.setText(contact.getName());

			ImageView icon = (ImageView) v.findViewById(R.id.icon);
			// The photo bitmap takes precedence, then the photo URI, then the default icon.
			if (contact.getPhoto() != null) {
				icon.setImageBitmap(contact.getPhoto());
			} else if (contact.getPhotoUri() != null) {
				icon.setImageURI(contact.getPhotoUri());
			} else {
				icon.setImageBitmap(bitmapUnknown);
			}

			LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout);
			layout.setPadding(0, margin, 0, margin);
			// Forces the keyboard toggle and reads the contact from contactsList at this row's
			// position. It then opens the editor when editOnClick is set, and the detail view
			// otherwise.
			layout.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					InputMethodManager lInputMethodManager = (InputMethodManager) getActivity()
							.getSystemService(Activity.INPUT_METHOD_SERVICE);
					lInputMethodManager.toggleSoftInput(
							InputMethodManager.SHOW_FORCED
									| InputMethodManager.SHOW_IMPLICIT, 0);
					Contact contact = (Contact) contactsList
							.getItemAtPosition(position);
					Bundle b1 = getArguments();
					ConnectMEUtils localPrivateUtils = new ConnectMEUtils(
							getActivity().getApplicationContext());
					if ((b1 != null) && (localPrivateUtils.isOnline())) {
						contactToCopy = (Contact) getArguments()
								.getSerializable("Contact");
					}
					if (editOnClick) {
						editConsumed = true;
						LinphoneActivity.instance().editContact(contact,
								sipAddressToAdd);
					} else {
						try {
							LinphoneActivity.instance()
									.displayContact(contact, contactToCopy,
											onlyDisplayChatAddress);
						} catch (IllegalStateException ise) {
						}
					}
				}

			});
			// The marker reflects the flag set by the background load when one of the contact's
			// numbers matched the database.
			ImageView kathitalk = (ImageView) v.findViewById(R.id.kathitalk);
			isWaveContact = contact.getIsWaveContact();
			Log.i("wave", "test isWaveContact >> " + isWaveContact);
			if (isWaveContact) {
				kathitalk.setBackgroundResource(R.drawable.contact_indication);

			} else {

				kathitalk.setBackground(null);
			}
			return v;
		}

		/**
		 * Delegates to the fragment's indexer built in changeContactsAdapter.
		 */
		public int getPositionForSection(int section) {
			return indexer.getPositionForSection(section);
		}

		public int getSectionForPosition(int position) {
			return indexer.getSectionForPosition(position);
		}

		public Object[] getSections() {
			return indexer.getSections();
		}

	}

	/**
	 * Orders contacts by lowercased name, so "alice" sorts before "Bob". Without lowercasing,
	 * "Bob" would come first because uppercase letters compare lower.
	 */
	public class CustomComparator implements Comparator<Contact> {
		public int compare(Contact object1, Contact object2) {
			String s1 = object1.getName().toLowerCase();
			String s2 = object2.getName().toLowerCase();
			return s1.compareTo(s2);
		}
	}

}
