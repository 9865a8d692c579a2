/*
 * Lets the user tick contacts from a searchable list, then creates or joins an XMPP multi-user
 * chat room, invites each ticked contact, stores them as participants, posts the member list to a
 * SOAP web service and opens the group info screen. The list comes either from the static
 * ConnectMEPlus.waveContactList cache or from a background database query in GetMatchContacts.
 * WaveAdapter shows it and narrows it as the search text changes. Each ticked state is kept on the
 * Contact itself through setGroupIndicator. The add_contacts menu item starts
 * createMultiUserChatGroup on a worker thread. That thread hands back to the UI thread to start
 * AddNewGroupMembersToServer and navigateToList.
 */
package com.app.wave.chat.group;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AlphabetIndexer;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.app.wave.ConnectMEPlus;
import com.app.wave.ConnectMeUtil;
import com.app.wave.R;
import com.app.wave.WebserviceHelper;
import com.app.wave.chat.utils.DateTimeUtils;
import com.app.wave.chat.utils.EmojiMapUtil;
import com.app.wave.chat.utils.InternetUtils;
import com.app.wave.database.DatabaseManager;
import com.app.wave.lazyloader.ImageLoaderLazy;
import com.app.wave.service.XMPPConnectService;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.bookmarks.BookmarkManager;
import org.jivesoftware.smackx.bookmarks.Bookmarks;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.xdata.Form;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.Contact;
import org.linphone.FragmentsAvailable;
import org.linphone.LinphoneActivity;
import org.linphone.compatibility.Compatibility;
import org.linphone.mediastream.Log;

public class AddGroupParticipantActivity extends Activity{

	/**
	 * Application context, used for the database, content resolver, image loader and toasts.
	 */
	Context context;
	/**
	 * Set by setList or GetMatchContacts.onPostExecute; createMultiUserChatGroup reads its
	 * arraylist to find the ticked contacts.
	 */
	WaveAdapter adapter;
	View view; 
	GetMatchContacts getMatch;
	Cursor allContactsCursor;
	Contact contactOnlyone;
	/**
	 * Both are pointed by the WaveAdapter constructor at the same list object the adapter
	 * displays, so clearing and refilling origContactList changes the rows shown.
	 */
	private List<Contact> origContactList,tempContactList;
	String fav_name=null,fav_num=null;
	boolean isNumAvail;
	List<String> contactsForFav = new ArrayList<String>();
	List<String> addFavContact = new ArrayList<String>();
	EditText search;
	public DatabaseManager dbManager;
	ListView lstContacts;
	InputMethodManager inputMethodManager;
	public InternetUtils internetUtils;
	private AlphabetIndexer indexer;
	private LayoutInflater mInflater;
	private int lastKnownPosition;
	SharedPreferences mPref;
	MultiUserChat muc;
	ProgressDialog progressDialog;
	/**
	 * Generated once in onCreate by setJabberIDGroup and passed as the nickName argument of
	 * createMultiUserChatGroup.
	 */
	String jabbID = "";
	/**
	 * Logged-in user's number, used as the room nickname for createOrJoin and join and as the
	 * waveId given to AddNewGroupMembersToServer.
	 */
	String loggedinNumber = "";
	String username = "";
	/**
	 * Reads username from preferences before calling setJabberIDGroup, because that method builds
	 * jabbID from it; swapping the two would give an ID starting with an empty name.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.add_participant);
		context = getApplicationContext();
		setTitle("Add Participants");

		dbManager = new DatabaseManager(context);
		search = (EditText) findViewById(R.id.edtSearch);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(search.getWindowToken(), 0);

		mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		mPref.getString(getString(R.string.pref_xmpp_server),"");
		loggedinNumber = mPref.getString(getString(R.string.connectmeuser), "");
		internetUtils = new InternetUtils(context);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		username= prefs.getString(getString(R.string.connectmeuser), "");
		setJabberIDGroup();
		
		search.setOnClickListener (new View.OnClickListener() {
	           @Override
	           public void onClick(View v) 
	           {	              
	               search.requestFocus();           
	           }
	       });

		lstContacts = (ListView) findViewById(R.id.add_participant_list);
		// Tick state is kept on each Contact by the row checkboxes in getView, and
		// createMultiUserChatGroup reads it from there.
		lstContacts.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	}

	/**
	 * nextInt's bound is exclusive, so the result lies in 0 to 24998.
	 */
	public int randomNumber() {
		Random r = new Random();
		return r.nextInt(24999);
	}
	/**
	 * Joins username, the current time in milliseconds and a random number with underscores; for
	 * example "555", 1000 and 42 give "555_1000_42".
	 */
	public void setJabberIDGroup() {

		Calendar c = Calendar.getInstance();
		String strCurrentTime = String.valueOf(c.getTimeInMillis());
		String random_num = String.valueOf(randomNumber());
		jabbID = username +"_"+strCurrentTime+"_"+random_num;
	}

	@Override
	public void onResume(){
		super.onResume();
		setTitle(getResources().getString(R.string.addParticipants));
		if (LinphoneActivity.isInstanciated())
			LinphoneActivity.instance().selectMenu(FragmentsAvailable.FAVORITES);
		search.requestFocus();
		inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(search.getWindowToken(), 0);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// A cached list is used when present. Otherwise a fetch starts when no adapter exists yet
		// or the adapter is empty.
		if(ConnectMEPlus.waveContactList!=null){
			Log.i("wave", "HERE 1111");
				setList(ConnectMEPlus.waveContactList);
		}else{
			Log.i("wave", "HERE 2222");
			if(adapter==null || adapter.getCount()==0){
				GetMatchContacts getMatch = new GetMatchContacts();
				getMatch.execute();
			}
		}
	}

	/**
	 * Sorts the caller's list in place, then gives the adapter a copy, so later in-place filtering
	 * never alters the cached list. An empty list hides the ListView and creates no adapter or
	 * watcher. Each call registers another watcher on the search field, and every watcher reads
	 * the adapter field, so all of them filter whichever adapter is current.
	 */
	public void setList(ArrayList<Contact> waveContactList){

		Collections.sort(waveContactList, new CustomComparator());
		if (waveContactList.isEmpty()){
			Log.i("wave", "favotires HERE1 >>");
			lstContacts.setVisibility(View.INVISIBLE);
		}
		else{
			Log.i("wave", "favotires HERE2 >>");
			adapter = new WaveAdapter(new ArrayList<Contact>(waveContactList), true);
			lstContacts.setAdapter(adapter);
			adapter.notifyDataSetChanged();

			search.addTextChangedListener(new TextWatcher() {

				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}

				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}

				public void afterTextChanged(Editable s) {
					// Runs after each edit, so each character typed rebuilds the shown rows from
					// the adapter's full snapshot.
					adapter.filterBuddies(s.toString());
				}
			});
		}
	}
	
	/**
	 * Queries every device contact and keeps only those whose HAS_PHONE_NUMBER count is above
	 * zero. Contacts with a photo URI get the decoded bitmap; if loading it throws, the exception
	 * is logged and that contact is left out. The list is sorted only when the cursor had rows,
	 * and the cursor is closed before returning.
	 */
	public List<Contact> readContacts(){

		ContentResolver cr =  context.getContentResolver();
		Cursor cur =  cr.query(ContactsContract.Contacts.CONTENT_URI, null,null,null, null);
		List<Contact> listContacts = new ArrayList<Contact>();
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				String photoUri = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
				Contact contacts;
				if(Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0){
					if(photoUri!=null){
						Bitmap myBitmap;
						try {
							myBitmap = MediaStore.Images.Media.getBitmap(cr,Uri.parse(photoUri));
							contacts = new Contact(id,name, Uri.parse(photoUri), myBitmap);
							listContacts.add(contacts);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}else{
						contacts = new Contact(id,name);
						listContacts.add(contacts);
					}
				}
			}

			Collections.sort(listContacts, new CustomComparator());
		}
		
		cur.close();
		return listContacts;
	}

	/**
	 * Orders contacts by lowercased name, so "Alice" sorts before "bob" ("alice" < "bob"); both
	 * names must be non-null.
	 */
	public class CustomComparator implements Comparator<Contact> {
		@Override
		public int compare(Contact o1, Contact o2) {
			return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
		}
	}

	/**
	 * Loads the app's contacts from the database off the UI thread and grabs the device contacts
	 * cursor; onPostExecute then builds the adapter, the section indexer and the search watcher.
	 */
	class GetMatchContacts extends AsyncTask<ArrayList<String>, Void, List<Contact>>{

		ArrayList<String> ret;
		ExpandableListAdapter expListAdapter;
		DatabaseManager dbManager;
		List<Contact> contactsList;

		@Override
		protected void onPreExecute() {
			ret = new ArrayList<String>();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}

		@Override
		protected List<Contact> doInBackground(ArrayList<String>... passing){

			try {
				// If the query throws, contactsList stays null and onPostExecute does nothing.
				dbManager = new DatabaseManager(context);
				contactsList = dbManager.getKathiTalkContatcs();

			} catch (Exception e) {

				e.printStackTrace();
			}

			// Read on the background thread and kept in a field so onPostExecute can build the
			// AlphabetIndexer from it.
			allContactsCursor = LinphoneActivity.instance().getAllContactsCursor();

			return contactsList;
		}

		@Override
		protected void onPostExecute(List<Contact> contacts) {

			if(contacts!=null){

				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				Collections.sort(contacts, new CustomComparator());
				adapter = new WaveAdapter(contacts, true);
				lstContacts.setAdapter(adapter);
				adapter.notifyDataSetChanged();

				// Section positions come from the rows of allContactsCursor and its display name
				// column; the section alphabet starts with a space, so names not starting with a
				// letter fall in section 0.
				indexer =new AlphabetIndexer(allContactsCursor, Compatibility.getCursorDisplayNameColumnIndex(allContactsCursor)," ABCDEFGHIJKLMNOPQRSTUVWXYZ");

				search.addTextChangedListener(new TextWatcher() {

					public void onTextChanged(CharSequence s, int start, int before,
							int count) {
						getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
					}

					public void beforeTextChanged(CharSequence s, int start, int count,
							int after) {
					}

					public void afterTextChanged(Editable s) {
						adapter.filterBuddies(s.toString());
					}
				});
			}
		}
	}

	/**
	 * Backs the participant list. contacts is the list shown, arraylist is a full copy taken at
	 * construction, and filtering rewrites origContactList, which is the same object as contacts,
	 * so getCount follows the filter.
	 */
	class WaveAdapter extends BaseAdapter implements SectionIndexer, Filterable{

		private Cursor cursor; 
		private List<Contact> contacts;
		private Bitmap bitmapUnknown;
		private Filter contactsFilter;
		private ArrayList<Contact> arraylist;
		private int margin;
		public ImageLoaderLazy imageLoader;

		/**
		 * The margin of 10 becomes the top and bottom padding of every row in getView.
		 */
		WaveAdapter(List<Contact> contactsList, boolean header){

			contacts = contactsList;
			origContactList=contactsList;
			tempContactList=contactsList;
			this.arraylist = new ArrayList<Contact>();
			this.arraylist.addAll(origContactList);
			imageLoader=new ImageLoaderLazy(context);
			margin = 10;
		}
		/**
		 * Refills the shown list from the snapshot, undoing any filter.
		 */
		public void resetBuddies() {
			origContactList.clear();
			origContactList.addAll(arraylist);
			notifyDataSetChanged();
		}
		
		// Filters the list by the search value and refreshes the view
		public void filterBuddies(String charText) {
			// The query is lowercased with the default locale and matched as a substring of each
			// lowercased name; contacts with a null name are skipped. For example "an" keeps "Dan"
			// and "Anna" but not "Bob", and an empty query restores every contact.
			charText = charText.toLowerCase(Locale.getDefault());
			origContactList.clear();
			if (charText.length() == 0) {
				origContactList.addAll(arraylist);
			} else {
				for (Contact wp : arraylist) {
					if (wp.getName() != null && wp.getName().toLowerCase().contains(charText)) {
						origContactList.add(wp);
					}
				}
			}
			notifyDataSetChanged();
		}
		@Override
		public Filter getFilter() {
			if (contactsFilter == null) {
				contactsFilter = new ContactsFilter();
			}
			return contactsFilter;
		}

		// Performs search
		private class ContactsFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				if (constraint != null && constraint.length() != 0) {
					List<Contact> nContactList = new ArrayList<Contact>();
					for (Contact p : contacts) {
						if (p.getName().toUpperCase().contains(constraint.toString().toUpperCase())) {
							nContactList.add(p);
						}
					}

					results.values = nContactList;
					results.count = nContactList.size();
					return results;

				} else {
					results.values = origContactList;
					results.count = origContactList.size();
					return results;
				}
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				if(results.count ==0 ){
					notifyDataSetInvalidated();
				}else{
					contacts = (List<Contact>) results.values;
					AddGroupParticipantActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new WaveAdapter(contacts, false);
							WaveAdapter.this.notifyDataSetChanged();
						}
					});
				}			
			}
		}

		public void resetData(){
			// Points the shown list back at origContactList, which is the same object unless the
			// filter replaced contacts.
			contacts=origContactList;
		}

		public int getCount() {
			return contacts.size();
		}

		public Object getItem(int position) {
			// Positions inside the list return its Contact; positions past the end are resolved
			// through Compatibility.getContact from the cursor field.
			return position >= contacts.size() ? Compatibility.getContact(getContentResolver(), cursor, position) : contacts.get(position);
		}

		public long getItemId(int position) {
			// The row position doubles as the ID, so IDs change whenever filtering changes the
			// list.
			return position;
		}

		/**
		 * Reuses recycled rows through ViewHolder, refreshes the contact's name from the device
		 * address book, loads the avatar by phone number and binds the checkbox to this contact's
		 * tick state.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			final Contact contact = (Contact) getItem(position);
			ConnectMeUtil connectMEHistory=new ConnectMeUtil();
				view = convertView;
				LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final ViewHolder viewHolder;

				if (convertView == null) {
					view = mInflater.inflate(R.layout.contact_cell_group, parent, false);
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
					viewHolder = new ViewHolder();
					viewHolder.name = (TextView) view.findViewById(R.id.name);
					viewHolder.icon = (ImageView) view.findViewById(R.id.icon);
					viewHolder.checkBox = (CheckBox) view.findViewById(R.id.checkBox1);

					view.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}
				// This overwrites the name stored on the Contact object, which is shared with
				// arraylist, so later sorting and filtering of this contact use the looked-up
				// name.
				contact.setName(connectMEHistory.getContactName(contact.getPhoneNumber(),context.getContentResolver()));
				viewHolder.name.setText(contact.getName());
				BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString()+"/wave/"+contact.getPhoneNumber());
				dbManager.getPhotoUrlfromDB(contact.getPhoneNumber());
				// ImageLoaderLazy is keyed by phone number, so rows of the same number share one
				// image.
				imageLoader.DisplayImage(contact.getPhoneNumber(), viewHolder.icon);
				
				LinearLayout layout=(LinearLayout) view.findViewById(R.id.layout);
				layout.setPadding(0, margin, 0, margin);
				// The listener is replaced before setChecked below, so the setChecked call on a
				// recycled row writes to this row's contact; in the reverse order the old listener
				// would change the previous contact's tick.
				viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			           @Override
			           public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
			    	     if(checked){
			    	    	 contact.setGroupIndicator(true);
			    	    	 
			    	     }else{
			    	    	 contact.setGroupIndicator(false);
			    	     }
			           }            
			      });

				// Restores the stored tick on each bind, so recycled checkboxes never carry
				// another contact's state.
				if(contact.isGroupIndicator()){
					viewHolder.checkBox.setChecked(true);
				}else{
					viewHolder.checkBox.setChecked(false);
				}
				// Tapping the row body only records the number in fav_num and whether it is in the
				// favourites table; it does not tick the checkbox.
				layout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						fav_num = contact.getPhoneNumber();
						isNumAvail = dbManager.isNumAvailInfav(fav_num);						
					}
				});

			return view;
		}

		public class ViewHolder {
			TextView name;
			ImageView icon;
			CheckBox checkBox;
		}

		/**
		 * This and the two section methods below delegate to the indexer built in
		 * GetMatchContacts.onPostExecute.
		 */
		public int getPositionForSection(int section) {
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

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_buddy_menu, menu);
		menu.findItem(R.id.add_contacts);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.add_contacts:{
			
			if(lstContacts!=null){
					Bundle bundle = getIntent().getExtras();
					String subjectName = bundle.getString("subject");
					String jabberID = bundle.getString("jabberID");
					
					InternetUtils utils = new InternetUtils(context);
					
					if(utils.isConnectedToInternet()){
									
						createMultiUserChatGroup(jabberID,XMPPConnectService.connection,subjectName,jabbID);
						
					} else {
							Toast.makeText(context, "Not connected to internet.", Toast.LENGTH_SHORT).show();
					}
						
			}
		}
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	public void setBookMark(String jabberID,XMPPTCPConnection connection,String subject){
		try {
			new Bookmarks();
			
			BookmarkManager.getBookmarkManager(XMPPConnectService.connection);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	} 

	/**
	 * Builds an 11-value chat row (date, time, to, from, text, latitude, longitude, status,
	 * direction, "1", empty ID) for a "You created group" notice; for subject "Team" the text is
	 * You created group "Team". It is inserted only if no chat with the same recipient and text
	 * exists, and then the group is recorded as a buddy.
	 */
	public void insertCreatedMessage(String jabID, String subject){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String xmppServer= prefs.getString("xmpp_server","");
		String chatFrom= prefs.getString(getResources().getString(R.string.pref_username_key),"");
		double date = DateTimeUtils.getCurrentDate();
		String chat_to = jabID;
		// The sender is the username preference joined to the xmpp_server preference with "@".
		String chat_from = chatFrom + "@" + xmppServer;
		double time = DateTimeUtils.getCurrentTime();
		double latitude = 0.0;
		double longitude = 0.0;
		
		Vector<Object> chatValues = new Vector<Object>();
		String text = "You created group \"" + subject+"\"";
		chatValues.add(date);
		chatValues.add(time);
		chatValues.add(chat_to);
		chatValues.add(chat_from);
		chatValues.add(text);
		chatValues.add(latitude);
		chatValues.add(longitude);
		chatValues.add("Received message");
		chatValues.add("incoming");
		chatValues.add("1");
		chatValues.add("");

		if (!dbManager.checkChatExists(chat_to, text)) {
			dbManager.insertChatData(chatValues);
			addbuddyToDB(chat_to, text, date, time, subject);

		}
	}
	
	/**
	 * Starts from the legacy phone filter URI and People.NAME, then uses reflection to switch to
	 * PhoneLookup.CONTENT_FILTER_URI and "display_name"; if the lookup throws, the legacy pair is
	 * kept. Reading a static field ignores the object passed to get. Returns an empty string when
	 * no contact matches.
	 */
	public String getContactName(String phoneNumber) {
		Uri mBaseUri = Contacts.Phones.CONTENT_FILTER_URL;
		String[] projection = new String[] { Contacts.People.NAME };
		try {
			Class<?> c = Class.forName("android.provider.ContactsContract$PhoneLookup");
			mBaseUri = (Uri) c.getField("CONTENT_FILTER_URI").get(mBaseUri);
			projection = new String[] { "display_name" };
		} catch (Exception e) {
		}
		Uri uri = Uri.withAppendedPath(mBaseUri, Uri.encode(phoneNumber));
		Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
		String contactName = "";
		if (cursor.moveToFirst()) {
			contactName =  cursor.getString(0);
		}

		cursor.close();
		return contactName;
	}
	
	/**
	 * Sends a chat message saying from_user added to_user, then stores it locally with status
	 * "Sending" and direction "outgoing". Both addresses must contain "@", because the message ID
	 * is cut from the parts before it; time 1234.0, to "111@h" and from "222@h" give
	 * "1234.0111222".
	 */
	public void sendMessage(String from_user, String to_user){
		String chatMessage = "";
		String idOfMessage = "";
		
		double chat_date = 0.0;
		double chat_time = 0.0;
		String chat_to = "";
		String chat_from = "";
		String chat_text = "";
		double latitude = 0.0;
		double longitude = 0.0;

		String entered_text = from_user+"added "+to_user;
		if(internetUtils.isConnectedToInternet()){
			try {

				// When the emoji-replaced text is null or empty, no JSON is built and the packet
				// goes out with an empty body and zeroed date and time.
				if(EmojiMapUtil.replaceUnicodeEmojis(entered_text)!= null && EmojiMapUtil.replaceUnicodeEmojis(entered_text).length()>0){
					chat_date = DateTimeUtils.getCurrentDate();
					chat_time = DateTimeUtils.getCurrentTime();
					chat_to = to_user;
					chat_from = from_user;
					chat_text = entered_text;
					idOfMessage = String.valueOf(chat_time) 
							+chat_to.substring(0,chat_to.indexOf("@"))+chat_from.substring(0,chat_from.indexOf("@"));

					JSONObject messageJSON = new JSONObject();
					messageJSON.put("message", chat_text);
					messageJSON.put("latitude", latitude);
					messageJSON.put("longitude", longitude);
					messageJSON.put("date", chat_date);
					messageJSON.put("time", chat_time);
					messageJSON.put("idOfMessage", idOfMessage);
					chatMessage = messageJSON.toString();
				}

				try {
					Log.i("wave", "test rrr chat_to >>"+chat_to);
					Log.i("wave", "test rrr chat_from >>"+ XMPPConnectService.connection.getUser());
					// The packet carries a delivery receipt request and a receipt extension; send
					// failures are logged and the local row is still written below.
					final Message msg = new Message(chat_to,Message.Type.chat);
					msg.setFrom(XMPPConnectService.connection.getUser());
					msg.setBody(chatMessage);
					msg.addExtension(new DeliveryReceiptRequest());
					DeliveryReceiptManager.addDeliveryReceiptRequest(msg);
					msg.addExtension(new DeliveryReceipt(msg.getPacketID()));

					XMPPConnectService.connection.sendPacket(msg);
				}catch (SmackException.NotConnectedException e) {
					e.printStackTrace();
				} catch (Exception e) {

					e.printStackTrace();
				}

				Vector<Object> chatValues = new Vector<Object>();
				chatValues.add(chat_date);
				chatValues.add(chat_time);
				chatValues.add(chat_to);
				chatValues.add(chat_from);
				chatValues.add(chat_text);
				chatValues.add(latitude);
				chatValues.add(longitude);
				chatValues.add("Sending");
				chatValues.add("outgoing");
				chatValues.add("1");
				chatValues.add(idOfMessage);

				String date = chatValues.get(0).toString();
				String time = chatValues.get(1).toString();
				String chat = chatValues.get(4).toString();

				// A row is skipped when one with the same date, time and text already exists, so
				// repeated calls within the same time value store one copy.
				boolean isMsgAlreadyExists = XMPPConnectService.dbManager.checkChatExists(date, time, chat);

				if(!isMsgAlreadyExists){
					XMPPConnectService.dbManager.insertChatData(chatValues);
				}

			} catch (JSONException e) {

				e.printStackTrace();
			}
		}else{
			Toast.makeText(context, "Please check your internet connection.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Saves the group as a buddy row: subject twice as name, chat_to as number, then last text,
	 * date and time. An existing buddy is updated, keyed by the part of chat_to before "@", so
	 * chat_to must contain "@" on that path.
	 */
	public void addbuddyToDB(String chat_to, String chat_text,double chat_date, double chat_time, String subject){
		
		Vector<Object> buddyValues = new Vector<Object>();
		String testBuddy = subject;
		String testNumber = chat_to;
		
		Log.i("wave", "testBuddy Name >> "+testBuddy);
		Log.i("wave", "testBuddy chat_to >> "+testNumber);
		
		buddyValues.add(testBuddy);
		buddyValues.add(testBuddy);
		buddyValues.add(testNumber);
		buddyValues.add(chat_text);
		buddyValues.add(chat_date);
		buddyValues.add(chat_time);
		
		boolean bExists = XMPPConnectService.dbManager.checkBuddyExists(testNumber);

		if(!bExists){
			XMPPConnectService.dbManager.insertBuddyDetails(buddyValues);
		}else{
			XMPPConnectService.dbManager.updateBuddyDetails(buddyValues, chat_to.substring(0, chat_to.indexOf("@")));
		}
	}
	
	/**
	 * All room work runs on a new thread, because Android forbids network calls on the main
	 * thread. The room is created or joined with loggedinNumber as nickname, every ticked contact
	 * is invited and stored, and the UI thread then starts the server call and navigation.
	 */
	public void createMultiUserChatGroup(final String jabberID, final XMPPTCPConnection connection,final String subject, String nickName){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.getString("xmpp_server","");
		prefs.getString(getResources().getString(R.string.pref_username_key),"");
		final String username= prefs.getString(getString(R.string.connectmeuser), "");
		new Thread(new Runnable() {
		@Override
		public void run() {
			
		try {
		
			muc = new MultiUserChat(connection, jabberID);
			
			muc.createOrJoin(loggedinNumber);
			
			muc.join(loggedinNumber);
			final JSONArray membersArray = new JSONArray();
			String idOfMessage = String.valueOf(DateTimeUtils.getCurrentTime()) +"_"+username+"_"+jabberID.substring(0, jabberID.indexOf("@"));
			// All contacts the adapter was built with are scanned, so checked contacts hidden by
			// the search text are invited too.
			for(int i=0;i<adapter.arraylist.size();i++){
				Contact contact = adapter.arraylist.get(i);
				if(contact.isGroupIndicator())
				{
					JSONObject messageJSON = new JSONObject();
					
					double date = DateTimeUtils.getCurrentDate();
					double time = DateTimeUtils.getCurrentTime();
					
					messageJSON.put("info_message", "Participant Addition");
					messageJSON.put("configured_jid", contact.getPhoneNumber());
					messageJSON.put("sender", username);
					messageJSON.put("date", String.valueOf(date));
					messageJSON.put("time", String.valueOf(time));
					messageJSON.put("idOfMessage", idOfMessage);
					// Collects the bare phone numbers of ticked contacts for the web service, for
					// example ["111","222"].
					membersArray.put(contact.getPhoneNumber());
					messageJSON.put("time", String.valueOf(time));
					messageJSON.put("grpjabberid", jabberID);
					messageJSON.put("grpsubject", subject);
					
					String chatMessage = messageJSON.toString();
					
					
					// The JSON is sent as the invite reason. Each invitee is then granted
					// ownership and, if this group has no row for the phone number, stored with
					// the role "admin".
					muc.invite(contact.getPhoneNumber() + "@" + XMPPConnectService.XMPP_HOST, chatMessage);
					muc.grantOwnership(contact.getPhoneNumber() + "@" + XMPPConnectService.XMPP_HOST);
					boolean exists = dbManager.checkIfParticipantExists(contact.getPhoneNumber(), jabberID);
					if (!exists) {
						dbManager.insertParticipantinfo(contact.getPhoneNumber() + "@" + XMPPConnectService.XMPP_HOST, "admin", contact.getPhoneNumber(), jabberID,
								contact.getPhoneNumber());
					}
					
				}
			}//End of for
			
			// AsyncTask must be executed and activities started from the UI thread, so both are
			// posted there.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
			// Only the room's local part before "@" is sent as roomId.
			new AddNewGroupMembersToServer(jabberID.substring(0, jabberID.indexOf("@")), subject, loggedinNumber, membersArray).execute();
			
			navigateToList(subject,jabberID);		
				}
			});
			
		} catch (Exception e) {
			e.printStackTrace();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(context, "Could not add participants.", Toast.LENGTH_SHORT).show();
				}
			});
		}
		}
		}).start();
	}

	/**
	 * Opens GroupInfoActivity with the room ID and subject, then finishes this activity so Back
	 * does not return to the picker.
	 */
	public void navigateToList(String subject,String jabberID) {
		Intent intent = new Intent(this,GroupInfoActivity.class);
		intent.putExtra("jabberID", jabberID);
		intent.putExtra("subject", subject);
		startActivity(intent);
		finish();
	}

	/**
	 * Submits the room configuration as not public, persistent, subject changeable by occupants
	 * and members only; any failure is logged and the room keeps its current settings.
	 */
	private void setMultiUserChatConfig(MultiUserChat muc){
		try{
			Form form = muc.getConfigurationForm();
			Form submitForm = form.createAnswerForm();

			submitForm.setAnswer("muc#roomconfig_publicroom",false);
			submitForm.setAnswer("muc#roomconfig_persistentroom", true);
			submitForm.setAnswer("muc#roomconfig_changesubject", true);
			submitForm.setAnswer("muc#roomconfig_membersonly", true);

			muc.sendConfigurationForm(submitForm);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Shows a blocking progress dialog while the member list is posted to the web service, then
	 * dismisses it.
	 */
	class AddNewGroupMembersToServer extends AsyncTask<Bitmap, String, ArrayList<String>>{

		String uri;
		Bitmap thumbImage;
		ProgressDialog progressDialog;

		String jabberID;
		String subject;
		String waveId;
		JSONArray membersArray;
		AddNewGroupMembersToServer(String jabberID, String subject, String waveId, JSONArray membersArray){
			this.jabberID = jabberID;
			this.subject = subject;
			this.waveId = waveId;
			this.membersArray = membersArray;
		}

		@Override
		protected void onPreExecute() {
			// navigateToList finishes the activity straight after, so the dialog goes with its
			// window and onPostExecute dismisses it only while the activity is not finishing.
			progressDialog=ProgressDialog.show(AddGroupParticipantActivity.this, "Creating...","Please wait...",true);
		}

		@Override
		protected ArrayList<String> doInBackground(Bitmap... params) {
			// When offline nothing is sent and there is no retry; the result is always null.
			InternetUtils utils = new InternetUtils(context);
			if(utils.isConnectedToInternet()){				
				// Sends the activity's username as waveId.
				addGroupMembersToServer(this.jabberID, this.subject, username, this.membersArray);				
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			if (!isFinishing())
				progressDialog.dismiss();
		}
	}
	
	/**
	 * Builds the SOAP parameters roomId, subject, waveId and arr_wavid, the last being the member
	 * JSON array as text. addMembers(false) gives the SOAP action and addMembers(true) the method
	 * name. The response is only logged, and any exception is logged and dropped.
	 */
	private void addGroupMembersToServer(String jabberID, String subject, String waveId, JSONArray membersArray) {
		try {
			final Object[][] reqParamArray = new Object[][] { { "roomId", jabberID }, { "subject", subject }, { "waveId", waveId },{ "arr_wavid",membersArray.toString() } };

			WebserviceHelper service = new WebserviceHelper();
			String NAMESPACE = service.getNamespace();
			String SOAP_ACTION = service.addMembers(false);
			String METHOD_NAME = service.addMembers(true);
			String URL = service.getServiceURL();

			final String returnData = service.getHttpTransportResponse(NAMESPACE, SOAP_ACTION, METHOD_NAME, URL, reqParamArray, context);
			Log.i(returnData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
