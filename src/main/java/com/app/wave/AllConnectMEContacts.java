/*
 * Shows the device's contacts that have a phone number as a searchable list, and marks those whose
 * numbers are found in the app's local database. onCreateView registers a contacts ContentObserver
 * and starts GetContacts. That task reads contacts in the background, then binds a
 * ContactsListAdapter, builds the AlphabetIndexer and attaches the search watcher. Typing runs the
 * adapter's Filter, which narrows the adapter's own list. Tapping a row opens the contact through
 * LinphoneActivity. The observer is unregistered in onDestroyView, paired with its registration in
 * onCreateView.
 */
package com.app.wave;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.app.wave.database.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

import org.linphone.Contact;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneUtils;
import org.linphone.compatibility.Compatibility;

public class AllConnectMEContacts extends  Fragment implements AdapterView.OnItemClickListener,AbsListView.OnScrollListener {

	private EditText allSearch;
	private ListView contactsList;
	private String sipAddressToAdd;
	private Contact contactToCopy;
	private TextView noSipContact,noContact;
	public List<Contact> contacts;
	Context context;
	public ContactsListAdapter phoneContacts;
	GetContacts getContacts;
	private boolean editOnClick = false;
	private boolean editConsumed = false;
	private boolean onlyDisplayChatAddress = false;
	private AlphabetIndexer indexer;
	ContactsObserver contactsObserver;
	FrameLayout frameLayout;
	ProgressBar progressBar;
	int listLength = 0;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.all_connectme_contacts, container, false);
		context = getActivity();
		frameLayout = (FrameLayout)view.findViewById(R.id.framelayout);
		progressBar = (ProgressBar)view.findViewById(R.id.contacts_progressBar);
		frameLayout.setVisibility(View.GONE);
		allSearch = (EditText)view.findViewById(R.id.edtValue1);
		allSearch.setText("");
		allSearch.requestFocus();
		contactsObserver = new ContactsObserver();
		// Registered with descendants set to true, so a change to any contact row under this Uri
		// triggers the observer until onDestroyView unregisters it.
		context.getContentResolver().registerContentObserver(Contacts.CONTENT_URI, true, contactsObserver);

	    allSearch.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				allSearch.requestFocus();
				((Activity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			}
		});
		noSipContact = (TextView)view.findViewById(R.id.noSipContact);
		noContact = (TextView)view.findViewById(R.id.noContact);
		contactsList = (ListView)view.findViewById(R.id.contactsList);
	  contactsList.setOnItemClickListener(this);
	  contactsList.setOnScrollListener(this);
		// No adapter is bound until GetContacts finishes, so the list starts empty.
		contactsList.setAdapter(null);
		
		getContacts = new GetContacts();
		getContacts.execute(new ArrayList[0]);
		return view;
	}

	@Override
	public void onDestroyView() {
		context.getContentResolver().unregisterContentObserver(contactsObserver);
		super.onDestroyView();
	}


	/**
	 * Any change to the contacts provider asks LinphoneActivity to start its contact service. The
	 * no-argument constructor passes a null Handler, so onChange is delivered on a binder thread
	 * rather than the main thread.
	 */
	class ContactsObserver extends ContentObserver {

		public ContactsObserver(Handler handler) {
			super(handler);
		}
		public ContactsObserver() {
			super(null);
		}

		@Override
		public void onChange(boolean selfChange) {
			this.onChange(selfChange, null);

			Log.i("observerrr","observerrr");

			LinphoneActivity.instance().startContactService();
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {

			LinphoneActivity.instance().startContactService();

			Log.i("observerr","observerr");
		}
	}

	
	/**
	 * contacts is the list currently shown, while origContactList keeps the full list from
	 * construction. Both start as the same list, and resetData points contacts back at the full
	 * one.
	 */
	class ContactsListAdapter extends BaseAdapter implements SectionIndexer,Filterable {
		private List<Contact> contacts;
		private Filter contactsFilter;
		private List<Contact> origContactList;
		private Bitmap bitmapUnknown;
		private Cursor cursor;
		private int margin;
		public DatabaseManager dbManager;
		ContactsListAdapter(List<Contact> contacts, boolean showContactImages) {
			
			this.contacts = contacts;
			this.origContactList = contacts;
			margin = 10;
			// margin falls back to 10 raw pixels when the fragment is detached. In that case
			// bitmapUnknown also stays null, so a contact without a photo shows no image.
			if (isAdded()) {
				margin = LinphoneUtils.pixelsToDpi(getResources(), 10);
				bitmapUnknown = BitmapFactory.decodeResource(getResources(), R.drawable.default_icon_contact);
			}
		}

		@Override
		public Filter getFilter() {
			if (contactsFilter == null)
				contactsFilter = new ContactsFilter();
			
			return contactsFilter;
		}
		public void resetData() {
			contacts = origContactList;
		}
		@Override
		public int getCount() {
			return contacts.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions past the in-memory list are resolved through Compatibility.getContact
			// using the adapter's cursor.
			if (position >= contacts.size()) {
				return Compatibility.getContact(getActivity().getContentResolver(), cursor, position);
			} else {
				return contacts.get(position);
			}
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}


		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Contact contact = (Contact) getItem(position);
			// Runs a contacts lookup and a database check for every bound row, so scrolling cost
			// grows with the number of numbers per contact.
			List<String> numberosOrAddresses = Compatibility.extractContactNumbersAndAddresses(contact.getID(), context.getContentResolver());
			View view = convertView;
			dbManager = new DatabaseManager(context);
			boolean anyWaveContactExist = false;
			for (int i = 0; i < numberosOrAddresses.size(); i++) {
				// Normalises a number before the database lookup. For example, "+1 555-0100" loses
				// "+" to give "1 555-0100", loses "-" to give "1 5550100", and loses whitespace to
				// give "15550100". One matching number is enough to show the app icon.
				String matchEntry = numberosOrAddresses.get(i).replace("+", "").replaceAll("-", "").replaceAll("\\s", "");
				boolean isExist = dbManager.checkIfExistsKathiTalkContatcs(matchEntry);
				if (isExist) {
					anyWaveContactExist = true;
				}
			}
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewHolder holder;
			// Views are recycled through the ViewHolder tag, so both branches below must reset the
			// icon and badge for the new contact.
			if (convertView == null) {
				view = mInflater.inflate(R.layout.contact_cell, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) view.findViewById(R.id.name);
				holder.icon = (ImageView) view.findViewById(R.id.icon);
				holder.kathitalk = (ImageView) view.findViewById(R.id.kathitalk);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			holder.name.setText(contact.getName());
			if (contact.getPhotoUri() != null) {
				holder.icon.setImageURI(contact.getPhotoUri());
			} else {
				holder.icon.setImageBitmap(bitmapUnknown);
			}

			if (anyWaveContactExist) {
				holder.kathitalk.setBackgroundResource(R.drawable.app_icon);
			} else {
				holder.kathitalk.setBackground(null);
			}

			LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);
			layout.setPadding(0, margin, 0, margin);
			layout.setOnClickListener(new View.OnClickListener() {
			 @Override
			public void onClick(View arg0) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT | InputMethodManager.SHOW_FORCED, 0);
					// The contact is read back from the ListView at the captured position, not
					// from the contact bound when this view was built.
					Contact contact = (Contact) contactsList.getItemAtPosition(position);
					Bundle arguments = getArguments();

					ConnectMEUtils utils = new ConnectMEUtils(getActivity().getApplicationContext());
					// A contact to copy is taken from the fragment arguments only when arguments
					// exist and ConnectMEUtils reports the device online. Otherwise the field
					// keeps its previous value.
					if ((arguments != null) && utils.isOnline()) {
						contactToCopy = (Contact) getArguments().getSerializable("Contact");
					}
					if (editOnClick) {
						editConsumed = true;
						LinphoneActivity.instance().editContact(contact, sipAddressToAdd);
					} else {
						try {
							// An IllegalStateException from displayContact is caught and ignored.
							LinphoneActivity.instance().displayContact(contact, contactToCopy, onlyDisplayChatAddress);
						}catch(IllegalStateException e){

						}
					}
			 }
			});

	 return view;
		}
		private class ContactsFilter extends Filter{
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// An empty or null query restores the full list. Otherwise names are matched
				// case-insensitively by substring, over the current contacts list rather than the
				// full one. This is why the search watcher resets the data when characters are
				// deleted.
				if(constraint == null || constraint.length() == 0){
					results.values = origContactList;
					results.count = origContactList.size();
				}
				else{
					List<Contact> nContactList = new ArrayList<Contact>();
					for(Contact phone : contacts){
						if(phone.getName().toUpperCase().contains(constraint.toString().toUpperCase())){
							nContactList.add(phone);
						}
					}

					results.values = nContactList;
					results.count = nContactList.size();
				}
				return results;
			}
			@Override
			protected void publishResults(CharSequence constraint,FilterResults results) {
				// The filtered list replaces contacts before notifyDataSetChanged runs on the UI
				// thread, so getCount and getView see the new list.
				contacts = (List<Contact>)results.values;

				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						phoneContacts = new ContactsListAdapter(contacts, false);
						notifyDataSetChanged();
					}
				});
			}

		}
		@Override
		public int getPositionForSection(int section) {
			// indexer is only assigned in GetContacts.onPostExecute, so these section lookups need
			// that load to have finished. The indexer is built over the cursor rows, not the
			// filtered list.
			return indexer.getPositionForSection(section);
		}

		@Override
		public int getSectionForPosition(int position) {
			return indexer.getSectionForPosition(position);
		}
		@Override
		public Object[] getSections() {
			return indexer.getSections();
		}

		 public class ViewHolder {
			TextView name;
			ImageView icon,kathitalk;
			
		}

	}

	@SuppressLint("NewApi")
	public List<Contact> readContacts()
	{

		Uri allContacts =  Contacts.CONTENT_URI; // Uri pointing to all contacts
		ContentResolver cr = context.getContentResolver();
		String[] projection =
				{
				Contacts._ID,
				Contacts.DISPLAY_NAME,
				Contacts.PHOTO_URI,
				Contacts.HAS_PHONE_NUMBER,
				};
		// Sorts on upper(DISPLAY_NAME), so the order ignores case. For example, "alice" sorts
		// before "Bob".
		Cursor cur  = cr.query(allContacts, projection, null, null, "upper(" + Contacts.DISPLAY_NAME + ") ASC");


		Contact contacts = null;
		List<Contact> listContacts = new ArrayList<Contact>();

		if (cur.getCount() > 0)
		{
			while (cur.moveToNext())
			{
				String id = cur.getString(cur.getColumnIndex(Contacts._ID));
				String name = cur.getString(cur.getColumnIndex(Contacts.DISPLAY_NAME));
				String photoUri = cur.getString(cur.getColumnIndex(Contacts.PHOTO_URI));
				// Only contacts whose HAS_PHONE_NUMBER is above zero are kept. The photo Uri is
				// used when present.
				if (Integer.parseInt(cur.getString(cur.getColumnIndex(Contacts.HAS_PHONE_NUMBER))) > 0)
				{
					if (photoUri != null) {
						try{
							contacts = new Contact(id, name,  Uri.parse(photoUri));
						}catch(Exception e)
						{
							e.printStackTrace();
						}
					} else {
						contacts = new Contact(id, name);
					}
					listContacts.add(contacts);
				}
			}
			// The cursor is closed on both paths. An empty query returns an empty list rather than
			// null.
			cur.close();
			return listContacts;
		}
		else
		{
			cur.close();
			return listContacts;
		}

	}

	class GetContacts extends AsyncTask<ArrayList<String>,Void,List<Contact>>
	{
		Cursor allContactsCursor;
		ArrayList<String> ret;
		/**
		 * This field shadows the fragment's phoneContacts. The adapter built in onPostExecute is
		 * stored here, and the search watcher filters through it.
		 */
		ContactsListAdapter phoneContacts;
		@Override
		protected void onPreExecute() {

		}
		@Override
		protected List<Contact> doInBackground(ArrayList<String>... passing) {

			allContactsCursor = LinphoneActivity.instance().getAllContactsCursor();
			 // Assigns the fragment-level contacts field as well as returning the list to
			 // onPostExecute.
			 contacts = readContacts();
			return contacts;
		}
		@Override
		protected void onPostExecute(final List<Contact> contacts)
		{
			 phoneContacts = new ContactsListAdapter(contacts, true);
			// The empty-contacts message is driven by the cursor's row count, not by the filtered
			// list. When it shows, no adapter, indexer or search watcher is set up.
			if(allContactsCursor != null && allContactsCursor.getCount() == 0){
				noContact.setVisibility(View.VISIBLE);
			}else {
				contactsList.setAdapter(phoneContacts);
				phoneContacts.notifyDataSetChanged();
				listLength = contacts.size();
				// Sections are a space plus A to Z, taken from the display-name column of the same
				// cursor.
				indexer = new AlphabetIndexer(allContactsCursor, Compatibility.getCursorDisplayNameColumnIndex(allContactsCursor), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");

			  allSearch.addTextChangedListener(new TextWatcher() {
				  @Override
				  public void onTextChanged(CharSequence s, int start, int before, int count) {
					  if (count < before) {
						  // We're deleting char so we need to reset the adapter data
						  if (phoneContacts != null)
							  phoneContacts.resetData();
					  }
					  if (phoneContacts != null) {
						  phoneContacts.getFilter().filter(s.toString());
						  contactsList.setFastScrollEnabled(false);
					  }
					  // Fast scroll comes back only when the field is empty.
					  if (s.length() == 0)
						  contactsList.setFastScrollEnabled(true);

				  }

				  @Override
				  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				  }

				  @Override
				  public void afterTextChanged(Editable s) {

				  }
			  });

			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Splits list into consecutive copies of at most L items, with the last chunk holding the
	 * remainder. For example, five items with L = 2 give [0,1], [2,3], [4]. An empty list gives no
	 * chunks. L must be positive, because with 0 the loop index never advances.
	 */
	static <T> List<List<T>> chopped(List<T> list, final int L) {
		List<List<T>> parts = new ArrayList<List<T>>();
		final int N = list.size();
		for (int i = 0; i < N; i += L) {
			parts.add(new ArrayList<T>(
					list.subList(i, Math.min(N, i + L)))
			);
		}
		return parts;
	}
}
