/*
 * Lets the user tick contacts and then creates a members-only multi-user chat room for them,
 * recording the room, owner and participants in the local database and registering members with a
 * SOAP web service. On each resume, GetMatchContacts loads contacts from the database and shows
 * them through WaveAdapter. The adapter's checkbox listeners keep the static selectedContacts
 * vector of phone numbers in step with the ticks, and the search box filters the shown list in
 * place. The add menu action writes a "Creating group" row and starts CreateChatGroupService with
 * the room JID built from jabbID. createMultiUserChatGroup creates, configures and joins the room,
 * then sends invitations and a hidden member-list message, either at once or after UploadBucket
 * has uploaded the group icon.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.NetworkOnMainThreadException;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.MediaStore;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.app.wave.ConnectMEPlus;
import com.app.wave.ConnectMeUtil;
import com.app.wave.R;
import com.app.wave.WebserviceHelper;
import com.app.wave.chat.utils.DateTimeUtils;
import com.app.wave.chat.utils.EmojiMapUtil;
import com.app.wave.chat.utils.InternetUtils;
import com.app.wave.database.DatabaseManager;
import com.app.wave.lazyloader.ImageLoaderLazy;
import com.app.wave.service.CreateChatGroupService;
import com.app.wave.service.XMPPConnectService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.bookmarks.BookmarkManager;
import org.jivesoftware.smackx.bookmarks.Bookmarks;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.provider.MUCUserProvider;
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
import org.linphone.LinphoneUtils;
import org.linphone.compatibility.Compatibility;
import org.linphone.mediastream.Log;

public class AddGroupParticipantFragment extends Fragment implements View.OnClickListener,
		AdapterView.OnItemClickListener, InvitationListener {
	ListView lstContacts;
	EditText search;
	/**
	 * Built only in GetMatchContacts.onPostExecute over allContactsCursor; WaveAdapter's section
	 * methods read it and so depend on that task having finished.
	 */
	private AlphabetIndexer indexer;
	private int lastKnownPosition;
	private LayoutInflater mInflater;
	/**
	 * Refers to the very list the current WaveAdapter was built from, so filterBuddies clearing
	 * and refilling it changes what the adapter shows.
	 */
	private List<Contact> origContactList;
	private List<Contact> tempContactList;
	WaveAdapter adapter;
	GetMatchContacts getMatch;
	Cursor allContactsCursor;
	InputMethodManager inputMethodManager;
	String fav_name = null;
	String fav_num = null;
	boolean isNumAvail = false;
	List<String> contactsForFav = new ArrayList<String>();
	List<String> addFavContact = new ArrayList<String>();
	public ImageLoaderLazy imageLoader;
	public DatabaseManager dbManager;
	Context context;
	AmazonS3Client s3Client;
	View view;
	ProgressDialog progressDialog;
	/**
	 * Set by uploadActualImage only after the file write and presigned URL steps succeed, so it
	 * stays null when there is no icon or the upload fails early; it is always read through
	 * shortImageUrl.
	 */
	public URL imageUrlToSend = null;
	public URL thumbUrlToSend = null;
	/**
	 * Local part of the room JID, in the form username_millis_random; set once per view creation
	 * by setJabberIDGroup and reused by the menu action and both member-registration tasks.
	 */
	String jabbID = "";
	SharedPreferences mPref;
	String username = "";
	String loggedinNumber = "";
	public InternetUtils internetUtils;
	/**
	 * Phone numbers of the ticked contacts, as strings and without duplicates; static, so it is
	 * replaced in onCreateView to keep an earlier screen's picks from leaking into a new group.
	 */
	public static Vector selectedContacts;
	JSONArray jsonParticipantArray;
	/**
	 * Assigned in createMultiUserChatGroup; setSubject, sendCreatedMessage and
	 * UploadBucket.onPostExecute all send through it, so they need that method to have run first.
	 */
	MultiUserChat muc;
	ConnectMeUtil connectMEUtil;
	Contact contactOnlyone;
	private TextWatcher searchWatcher;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		mInflater = inflater;
		View view = inflater.inflate(R.layout.add_participant, container, false);
		context = getActivity();
		dbManager = new DatabaseManager(context);
		search = (EditText) view.findViewById(R.id.edtSearch);
		// Pan mode keeps the search field visible above the keyboard instead of resizing the list.
		getActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN);
		inputMethodManager = (InputMethodManager)  getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(search.getWindowToken(), 0);
		connectMEUtil = new ConnectMeUtil();
		mPref = PreferenceManager.getDefaultSharedPreferences(context);
		String xmpp_server = mPref.getString(getString(R.string.pref_xmpp_server), "");
		// Reads the same preference key as username below, so loggedinNumber and username hold the
		// same value; loggedinNumber becomes the room nickname in createMultiUserChatGroup.
		loggedinNumber = mPref.getString(getString(R.string.connectmeuser), "");
		internetUtils = new InternetUtils(context);
		SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
		username =prefs.getString(
				getString(R.string.connectmeuser), "");
		// Must come after username is read, because the generated room id embeds it.
		setJabberIDGroup();
		
		// A fresh vector for each created view, so ticks from a previous visit do not carry into
		// this group.
		selectedContacts = new Vector();
		
		search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				search.requestFocus();
			}
		});
		lstContacts = (ListView) view.findViewById(R.id.add_participant_list);
		// Multiple choice lets several rows be checked at once; the real selection is tracked
		// through the row checkboxes, not the ListView's checked state.
		lstContacts.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Needed for onCreateOptionsMenu and onOptionsItemSelected to be called on this fragment.
		setHasOptionsMenu(true);
		return view;
	}

	/**
	 * Returns a value from 0 to 24998 inclusive, using a new Random for each call.
	 */
	public int randomNumber() {
		 Random rand = new Random();

		    int randomNum = rand.nextInt(24999);
		    return randomNum;
	}
	
	/**
	 * Makes the room id unique per creation: with username u1, a clock of 123456 ms and a random
	 * value of 42, jabbID becomes u1_123456_42.
	 */
	public void setJabberIDGroup() {
		Calendar calendar = Calendar.getInstance();
		String timestamp = String.valueOf(calendar.getTimeInMillis());
		String randomNumber = String.valueOf(randomNumber());
		jabbID = username + "_" + timestamp + "_" + randomNumber;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		try {
			if (adapter != null) {
				// An empty filter copies the full snapshot back into origContactList, so the
				// shared list is whole again after this fragment leaves.
				adapter.filterBuddies("");
			}
			// Sets which fragment LinphoneActivity records as current when this one detaches.
			LinphoneActivity.currentFragment = FragmentsAvailable.ADD_GROUP;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling the load keeps its onPostExecute from running against views that may be going
		// away; AsyncTask calls onCancelled instead.
		if (getMatch != null)
			if (getMatch.getStatus() == AsyncTask.Status.RUNNING)
				getMatch.cancel(true);
		if (getActivity() != null) {
			// Leaves the keyboard hidden for whatever screen comes next.
			getActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// muc is set only by createMultiUserChatGroup, before the invitation listener is added.
		if (muc != null) {
			MultiUserChat.removeInvitationListener(XMPPConnectService.connection, this);
		}
		try {
			if (adapter != null) {
				adapter.filterBuddies("");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		((LinphoneActivity) context).setTitle(getResources().getString(R.string.addParticipants));
		if (LinphoneActivity.isInstanciated())
			LinphoneActivity.instance().selectMenu(FragmentsAvailable.FAVORITES);

		search.requestFocus();
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(search.getWindowToken(), 0);
		getActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN);

		
		Log.i("wave", "HERE 0000");
		// Both branches start a fresh GetMatchContacts; the extra setList call only runs for a
		// cached list that exists but is empty, which hides the list until the task's result makes
		// it visible again.
		if (ConnectMEPlus.waveContactList != null) {
			Log.i("wave", "HERE 1111");
			Log.i("wave", "HERE 2222");

			getMatch = new GetMatchContacts();
			getMatch.execute();
			if (ConnectMEPlus.waveContactList.isEmpty()) {
				Log.i("wave", "HERE 3333");
				setList(ConnectMEPlus.waveContactList);
			}
		} else {
			Log.i("wave", "HERE 4444");
			Log.i("wave", "HERE 5555");

			getMatch = new GetMatchContacts();
			getMatch.execute();
		}
	}

	public void setList(ArrayList<Contact> contactSet) {
		// Sorts the caller's list in place, case-insensitively by name.
		Collections.sort(contactSet, new CustomComparator());
		// An empty list only hides the ListView; the previous adapter and search watcher stay as
		// they were.
		if (contactSet.isEmpty())
		{
			Log.i("wave", "favotires HERE1 >>");
			lstContacts.setVisibility(View.INVISIBLE);
		}
		else {
			Log.i("wave", "favotires HERE2 >>");
					adapter = new WaveAdapter(contactSet, true);
					lstContacts.setAdapter(adapter);
					adapter.notifyDataSetChanged();

					// The old watcher is removed first so exactly one watcher filters the current
					// adapter; without this, each call would stack another listener that filters a
					// stale adapter.
					search.removeTextChangedListener(searchWatcher);
					search.addTextChangedListener(searchWatcher = new TextWatcher() {

						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
						}

						@Override
						public void beforeTextChanged(CharSequence s,
								int start, int count, int after) {
						}

						@Override
						public void afterTextChanged(Editable s) {
							adapter.filterBuddies(s.toString());

						}
					});

		}
	}

	/**
	 * Lists device contacts that have at least one phone number, each with its photo bitmap when a
	 * photo URI exists, sorted by name. A contact whose photo fails to load is left out entirely,
	 * because the add happens inside the try.
	 */
	public List<Contact> readContacts() {
		ContentResolver cr = context.getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,null, null, null, null);
		List<Contact> listContacts = new ArrayList<Contact>();
		Contact contacts;
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				String photoUri = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_URI ));
				// HAS_PHONE_NUMBER is read as text and parsed; a value of 0 skips the contact.
				if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
				    if (photoUri != null) {
					Bitmap bitmap;
					try {
						bitmap = MediaStore.Images.Media.getBitmap(cr, Uri.parse(photoUri));
						contacts = new Contact(id, name, Uri.parse(photoUri),bitmap);
						listContacts.add(contacts);		
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				    }
				    else
				    {
				    	contacts = new Contact(id, name);
						listContacts.add(contacts);					    	
				    }
				}
			}
		}
		// The cursor is closed before sorting, once every row has been copied into Contact
		// objects.
		cur.close();
		Collections.sort(listContacts, new CustomComparator());
		return listContacts;
	}

	
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		
	}

	@Override
	public void onClick(View arg0) {
		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.add_buddy_menu, menu);
		getArguments();
		MenuItem add = menu.getItem(0);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
			switch (item.getItemId()) {
			case R.id.add_contacts:
				// At least one tick is needed; with none, the user sees the selection error toast.
				if (selectedContacts != null && selectedContacts.size() > 0) {
					Bundle bundle = getArguments();
					// Without fragment arguments nothing happens and no message is shown, because
					// the subject comes from the arguments.
					if (bundle != null) {
						String subjectName = bundle.getString("subjectName");
						InternetUtils utils = new InternetUtils(context);
						if (utils.isConnectedToInternet()) {
							insertCreatingMessage(jabbID + "@conference." + XMPPConnectService.XMPP_HOST, subjectName);
							startGroupCreationService(jabbID + "@conference."+ XMPPConnectService.XMPP_HOST, subjectName);
							navigateToList();
						} else {
							Toast.makeText(
									context,
									"Not connected to internet.",
									Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					Toast.makeText(context, context.getResources().getString(R.string.addparticipants_select_err),
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				// Other menu items go to the default handling, and its result is returned.
				ret = super.onOptionsItemSelected(item);
			}
		return ret;
	}
	
	public void startGroupCreationService(String jabberID, String subject) {
		try {
			
			byte[] byteArray = null;
			Bundle bundle = getArguments();
			if (bundle != null) {
				// The icon is optional; when absent, a null byte array is put in the extras and
				// the service gets no icon.
				byte[] byteArray1 = bundle.getByteArray("groupIcon");
				if (byteArray1 != null) {
					byteArray = bundle.getByteArray("groupIcon");
					Log.i("wave", "gg REACHED HERE gg");
				}
			}
			// The application context starts the service, so the request does not depend on this
			// activity staying alive.
			Intent mIntent = new Intent(getActivity().getApplicationContext(), CreateChatGroupService.class);

					Bundle mBundle = new Bundle();

					mBundle.putString("jabberID", jabberID);
					mBundle.putString("subject", subject);
					mBundle.putByteArray("groupIcon", byteArray);
					mIntent.putExtras(mBundle);
					getActivity().getApplicationContext().startService(mIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds an auto-join conference bookmark named by the subject, through the bookmark manager of
	 * XMPPConnectService.connection, with the connection's full user as nickname.
	 */
	public void setBookMark(String jabberID, XMPPTCPConnection connection, String subject) {
			try {
	           Bookmarks i=new Bookmarks();
			BookmarkManager bm=BookmarkManager.getBookmarkManager(XMPPConnectService.connection);
			bm.addBookmarkedConference(subject, jabberID,true,XMPPConnectService.connection.getUser(),"success");
		} catch (Exception e) {
			e.printStackTrace();
			
		}
	}

	/**
	 * Records the room locally once creation is done: a buddy row named after the subject with the
	 * text You created group "subject", plus a group-info row.
	 */
	public void insertCreatedMessage(String jabID, String subject) {
		SharedPreferences mPref = PreferenceManager
                .getDefaultSharedPreferences(context);
		String xmppServer = mPref.getString("xmpp_server", "");
		String chatFrom = mPref.getString(getResources().getString(R.string.pref_username_key), "");
		
		double chat_date = DateTimeUtils.getCurrentDate();
		String chat_to = jabID;
		String chat_from = chatFrom + "@" + xmppServer;

		double chat_time = DateTimeUtils.getCurrentTime();

		double chat_latitude = 0.0;
		double chat_longitude = 0.0;

		Vector xmppChatReceiveMessageValues = new Vector();
		String chat_text = "You created group \"" + subject + "\"";

		xmppChatReceiveMessageValues.add(chat_date);
		xmppChatReceiveMessageValues.add(chat_time);
		xmppChatReceiveMessageValues.add(chat_to);
		xmppChatReceiveMessageValues.add(chat_from);
		xmppChatReceiveMessageValues.add(chat_text);
		xmppChatReceiveMessageValues.add(chat_latitude);
		xmppChatReceiveMessageValues.add(chat_longitude);
		xmppChatReceiveMessageValues.add("Received message");
		xmppChatReceiveMessageValues.add("info_message");
		xmppChatReceiveMessageValues.add("1");
		String imageURL = "";
		xmppChatReceiveMessageValues.add(imageURL);

		// Both writes are guarded by existence checks, so calling this again for the same room and
		// text adds no duplicate rows.
		if (!dbManager.checkChatExists(chat_to, chat_text)) {
			addbuddyToDB(chat_to, chat_text, chat_date, chat_time, subject);
		}
		
		if(!dbManager.checkGroupInfoExists(jabID)){
			dbManager.insertGroupinfo(jabID, subject);
		}
	}
	
	/**
	 * Same writes as insertCreatedMessage, but with the placeholder text "Creating group ....";
	 * the menu action calls it before the service is started.
	 */
	public void insertCreatingMessage(String jabID, String subject) {
		SharedPreferences mPref = PreferenceManager
                .getDefaultSharedPreferences(context);
		String xmppServer = mPref.getString("xmpp_server", "");
		String chatFrom = mPref.getString(getResources().getString(R.string.pref_username_key), "");
		
		double chat_date = DateTimeUtils.getCurrentDate();
		String chat_to = jabID;
		String chat_from = chatFrom + "@" + xmppServer;

		double chat_time = DateTimeUtils.getCurrentTime();

		double chat_latitude = 0.0;
		double chat_longitude = 0.0;

		Vector xmppChatReceiveMessageValues = new Vector();
		String chat_text = "Creating group ....";

		xmppChatReceiveMessageValues.add(chat_date);
		xmppChatReceiveMessageValues.add(chat_time);
		xmppChatReceiveMessageValues.add(chat_to);
		xmppChatReceiveMessageValues.add(chat_from);
		xmppChatReceiveMessageValues.add(chat_text);
		xmppChatReceiveMessageValues.add(chat_latitude);
		xmppChatReceiveMessageValues.add(chat_longitude);
		xmppChatReceiveMessageValues.add("Received message");
		xmppChatReceiveMessageValues.add("info_message");
		xmppChatReceiveMessageValues.add("1");
		String imageURL = "";
		xmppChatReceiveMessageValues.add(imageURL);

		if (!dbManager.checkChatExists(chat_to, chat_text)) {
			addbuddyToDB(chat_to, chat_text, chat_date, chat_time, subject);
		}
		
		if(!dbManager.checkGroupInfoExists(jabID)){
			dbManager.insertGroupinfo(jabID, subject);
		}
	}
	
	/**
	 * Returns the display name for a phone number, or an empty string when no contact matches. The
	 * legacy Contacts.Phones URI and projection are the starting values, and reflection switches
	 * to PhoneLookup whenever that class exists; if the lookup throws, the legacy values remain.
	 */
	public String getContactName(String phoneNumber) {

		Uri mBaseUri = Contacts.Phones.CONTENT_FILTER_URL;
		String[] mProjection = new String[] { Contacts.Phones.NAME };
		try {
			Class<?> c = Class
					.forName("android.provider.ContactsContract$PhoneLookup");
			mBaseUri = (Uri) c.getField("CONTENT_FILTER_URI").get(mBaseUri);
			mProjection = new String[] { android.provider.ContactsContract.PhoneLookup.DISPLAY_NAME };
		} catch (Exception e) {
		}
		// The number is URI-encoded and appended to the filter URI, so characters such as + or
		// spaces survive the lookup.
		Uri mUri = Uri.withAppendedPath(mBaseUri, Uri.encode(phoneNumber));
		Cursor c = context.getContentResolver().query(mUri,
				mProjection, null, null, null);
		String name = "";
		if (c.moveToFirst()) {
			name = c.getString(0);
		}
		c.close();
		return name;
	}
	
	public void addbuddyToDB(String jid, String chat_text, double chat_date,
			double chat_time, String contactName) {
		Vector buddyValues = new Vector();
		
		buddyValues.add(contactName);
		buddyValues.add(jid.substring(0, jid.indexOf("@")));
		buddyValues.add(jid);
		buddyValues.add(chat_text);
		buddyValues.add(chat_date);
		buddyValues.add(chat_time);
		String chatDate_Time = String.valueOf(chat_date)
				+ String.valueOf(chat_time);
		Log.i("wave",
				"creategroup buddy insert true/false >> " + XMPPConnectService.dbManager.checkBuddyExists(jid));
		// The existence check uses the full JID, but the update is keyed by the local part.
		if (!XMPPConnectService.dbManager.checkBuddyExists(jid)) {
			Log.i("wave", "getBuddyValies ERE 1");
			XMPPConnectService.dbManager.insertBuddyDetails(buddyValues);
		} else {
			Log.i("wave", "getBuddyValies ERE 2");
			XMPPConnectService.dbManager.updateBuddyDetails(buddyValues,
					jid.substring(0, jid.indexOf("@")));
		}
	}
	
	/**
	 * Sends a groupchat message that carries the given subject and a fixed body through muc, so
	 * muc must already be set; exceptions are only printed.
	 */
	public void setSubject(String jid, String randomnum, String subject) {
		try {
			JSONObject messageJson = new JSONObject();
			String messageStr = messageJson.toString();

			Message message = new Message(jid, Message.Type.groupchat);
			message.setBody("<subject>thegrptest</subject>");
			
				message.setSubject(subject);
			
			
			message.setFrom(username + "@"
					+ XMPPConnectService.XMPP_HOST);
			message.setTo(jid);
			muc.sendMessage(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates the room on the given connection, applies the members-only configuration, joins it
	 * and then invites selectedContacts. With a group icon, the invitations are deferred to
	 * UploadBucket so the image URLs exist first; without one, they are sent at once. Either way,
	 * the members are registered with the web service at the end.
	 */
	public void createMultiUserChatGroup(String jabberID, XMPPTCPConnection connection,
			String subject, String nickName) {
		
		SharedPreferences mPref = PreferenceManager
                .getDefaultSharedPreferences(context);
		String xmppServer = mPref.getString("xmpp_server", "");
		String chatFrom = mPref.getString(getResources().getString(R.string.pref_username_key), "");
		// Reads the same preference key as the username field.
		String username = mPref.getString(getString(R.string.connectmeuser), "");

		try {
			muc = new MultiUserChat(connection, jabberID);
			// Creates the room, then submits a plain submit form before the detailed configuration
			// below replaces its settings; join follows only after both forms.
			muc.create(jabberID);
			muc.sendConfigurationForm(new Form("submit"));
			setMultiUserChatConfig(muc);
			// Joins under loggedinNumber as nickname.
			muc.join(loggedinNumber);
			// Registers the parser for muc#user "x" extensions so invitation packets on this
			// connection are decoded.
			ProviderManager.addExtensionProvider("x", "http://jabber.org/protocol/muc#user", new MUCUserProvider());

			// The fragment itself is the invitation listener; onDestroy removes it again whenever
			// muc was set.
			MultiUserChat.addInvitationListener(connection,this);
			
			muc.addInvitationRejectionListener(new InvitationRejectionListener() {
	            @Override
	            public void invitationDeclined(String invitee, String reason)
	            {
	               Log.i("cmp","invitationDeclined");
	            }
	        });
			
			Bundle bundle = getArguments();
			// The icon path: the decoded bitmap serves as both the full image and the thumbnail,
			// and UploadBucket does the invites in its onPostExecute after uploading.
			if (bundle != null && bundle.getByteArray("groupIcon") != null) {
				byte[] byteArray = bundle.getByteArray("groupIcon");
				
				Bitmap actualImageBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length); 
				Bitmap thumImageBitmap = actualImageBitmap;
				
				ByteArrayOutputStream bos_thum = new ByteArrayOutputStream();
		        thumImageBitmap.compress(Bitmap.CompressFormat.PNG, 40, bos_thum);
		        
				startMultipleTask(new UploadBucket(actualImageBitmap, thumImageBitmap, jabberID, subject));
				
				// Holds only the selected numbers, without the owner, for the server call below.
				JSONArray members = new JSONArray();
				for(int i=0;i<selectedContacts.size();i++){
					members.put(selectedContacts.get(i));
				}
				// Passes the bare jabbID, without the conference domain, as the room id.
				startMultipleTask(new AddGroupMembersToServer(jabbID, subject, username, members));
			} else {
				// The no-icon path: imageUrlToSend and thumbUrlToSend are normally still null
				// here, so shortImageUrl yields null and org.json drops those keys from the
				// invitation and hidden JSON.
				try {
					
					insertCreatedMessage(jabberID, subject);
					// The sender is the connection's user with the resource removed, for example
					// u1@host/phone becomes u1@host; the user string must contain "/".
					sendCreatedMessage(XMPPConnectService.connection.getUser().substring(0, XMPPConnectService.connection.getUser().indexOf("/")), jabberID, muc, subject, "Group Creation");
					
					// The creator is stored as owner before the invitees, who are stored as admin
					// inside the loop.
					dbManager.insertParticipantinfo(username+"@"+XMPPConnectService.XMPP_HOST, "owner", username, jabberID, username);
					dbManager.setAffiliationAsOwner(jabberID, username+"@"+XMPPConnectService.XMPP_HOST);
					
					// Starts with the owner at index 0; the loop appends each invitee, so the
					// hidden message lists every member.
					JSONArray membersArray = new JSONArray();
					membersArray.put(username);
					// One id for the whole batch, time_username_roomlocal, for example
					// 12.5_u1_u1_123456_42; every invitation and the hidden message carry it.
					String idOfMessage = String.valueOf(DateTimeUtils.getCurrentTime()) + "_" + username
							+ "_" + jabberID.substring(0, jabberID.indexOf("@"));
					for (int i = 0; i < selectedContacts.size(); i++) {
						JSONObject messageJson = new JSONObject();
						double chat_date = DateTimeUtils.getCurrentDate();
						double chat_time = DateTimeUtils.getCurrentTime();
						messageJson.put("info_message","Participant Addition");
						messageJson.put("configured_jid", selectedContacts.get(i));
						messageJson.put("sender", username);
						messageJson.put("date", String.valueOf(chat_date));
						messageJson.put("time", String.valueOf(chat_time));
						messageJson.put("idOfMessage", idOfMessage);
						membersArray.put(selectedContacts.get(i));
						messageJson.put("time", String.valueOf(chat_time));
						messageJson.put("grpjabberid", jabberID);
						messageJson.put("grpsubject", subject);
						messageJson.put("actualImageURL", shortImageUrl(imageUrlToSend));
						messageJson.put("thumbnailImageURL", shortImageUrl(thumbUrlToSend));
						String messageStr = messageJson.toString();
						Log.i("wave", "selectedcontacts >> " + selectedContacts.get(i));
						// The JSON string travels as the invitation reason; each invitee is
						// addressed as number@host and then granted ownership of the room.
						muc.invite(selectedContacts.get(i) + "@" + XMPPConnectService.XMPP_HOST, messageStr);
						muc.grantOwnership(selectedContacts.get(i) + "@" + XMPPConnectService.XMPP_HOST);
						// Re-sent once per invitee, so with three invitees the subject is set
						// three times.
						muc.changeSubject(subject);
						dbManager.insertParticipantinfo(selectedContacts.get(i)+"@"+XMPPConnectService.XMPP_HOST, "admin", selectedContacts.get(i).toString(), jabberID, selectedContacts.get(i).toString());
					}
					
					
					
					// The hidden message gives room occupants the full member list, owner
					// included, as a JSON string under HIDDENMESSAGE_PARTICIPANTADDITION.
					JSONObject hiddenMessageJson = new JSONObject();
					Log.i("wave", "TESTYYY hiddenMessageJSON imageUrlToSend >> " + shortImageUrl(imageUrlToSend));
					Log.i("wave", "TESTYYY hiddenMessageJSON thumbnailImageURL >> " + shortImageUrl(thumbUrlToSend));
					hiddenMessageJson.put("actualImageURL", shortImageUrl(imageUrlToSend));
					hiddenMessageJson.put("thumbnailImageURL", shortImageUrl(thumbUrlToSend));
					hiddenMessageJson.put("sender", username);
					hiddenMessageJson.put("date", String.valueOf(DateTimeUtils.getCurrentDate()));
					hiddenMessageJson.put("time", String.valueOf(DateTimeUtils.getCurrentTime()));
					hiddenMessageJson.put("idOfMessage", idOfMessage);
					hiddenMessageJson.put("HIDDENMESSAGE_PARTICIPANTADDITION",
							membersArray.toString());
					String hiddenMessage = hiddenMessageJson
							.toString();
					Message message1 = new Message(jabberID, Message.Type.groupchat);
					message1.setBody(hiddenMessage);
					message1.setFrom(username + "@"+ XMPPConnectService.XMPP_HOST);
					message1.setTo(jabberID);
					muc.sendMessage(message1);
					// the owner is not sent to the server as a member
					membersArray.remove(0);
					// Runs through execute(), on the default serial executor, unlike the icon
					// path, which uses startMultipleTask.
					new AddGroupMembersToServer(jabbID, subject, username, membersArray).execute();
					navigateToList();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// Built on both paths; it becomes the participant list that AddGroupMembers sends
			// along with the room id.
			jsonParticipantArray = new JSONArray();
			for(int i=0;i<selectedContacts.size();i++){
				jsonParticipantArray.put(selectedContacts.get(i));
			}
			Log.i("wave", "CHATPUSHHERE TeSt");
			// Passes username@host and the full room JID; AddGroupMembers cuts both at "@" before
			// calling the service.
			AddGroupMembers addgroupMembers = new AddGroupMembers(username+"@"+XMPPConnectService.XMPP_HOST, jabberID, subject, jsonParticipantArray);
			addgroupMembers.execute();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Posts a "Group Creation" info JSON into the room through multiChat, after checking
	 * connectivity. from_user and to_user must both contain "@".
	 */
	public void sendCreatedMessage(String from_user, String to_user, MultiUserChat multiChat, String subject, String infoMesssage) {
		String chatMessage = "";
		String chat_to = "";
		double chat_latitude = 0.0;
		double chat_longitude = 0.0;
		String splitFromUser = from_user.substring(0, from_user.indexOf("@"));
		Log.i("wave", new StringBuilder("splitFromUser >> ").append(splitFromUser).toString());
		// The readable "name created group" sentence is only used to test that emoji replacement
		// yields a non-empty string; the body sent is the JSON built below.
		String entered_text = new StringBuilder(String.valueOf(connectMEUtil.getContactName(splitFromUser,context.getContentResolver()))).append(" created group \"").append(subject).append("\"")
		.toString();
		if(internetUtils.isConnectedToInternet()){
			try {
				
				// When this check fails, chatMessage and chat_to stay empty strings, yet the send
				// block below still runs.
				if (EmojiMapUtil.replaceUnicodeEmojis(entered_text) != null
						&& EmojiMapUtil.replaceUnicodeEmojis(entered_text).length() > 0) {
					double chat_date = DateTimeUtils.getCurrentDate();
					double chat_time = DateTimeUtils.getCurrentTime();
					chat_to = to_user;
					String chat_from = from_user;
					String chat_text = infoMesssage;
					
					String idOfMessage = String.valueOf(chat_time)
							+ chat_to.substring(0, chat_to.indexOf("@"))
							+ chat_from.substring(0, chat_from.indexOf("@"));
					JSONObject messageJson = new JSONObject();
					
					// The JSON carries at most one image field: the full image URL when it is set,
					// otherwise the thumbnail URL when that is set.
					if (imageUrlToSend != null)
					{
						Log.i("wave", "TESTYYY hiddenMessageJSON imageUrlToSend >> " + imageUrlToSend.toString().substring(0, 31));
						messageJson.put("actualImageURL", imageUrlToSend.toString().substring(0, 31));
					}
					else 
					{
						Log.i("wave", "TESTYYY hiddenMessageJSON thumbnailImageURL >> " + shortImageUrl(thumbUrlToSend));
						messageJson.put("thumbnailImageURL", shortImageUrl(thumbUrlToSend));
					}
					messageJson.put("info_message", chat_text);
					messageJson.put("latitude", chat_latitude);
					messageJson.put("longitude", chat_longitude);
					messageJson.put("date", chat_date);
					messageJson.put("time", chat_time);
					messageJson.put("idOfMessage", idOfMessage);
					messageJson.put("grpsubject", subject);
					messageJson.put("grpjabberid", to_user);
					chatMessage = messageJson.toString();
				}
				
					try {
						Message msg1 = new Message(chat_to, Message.Type.groupchat);
						msg1.setFrom(XMPPConnectService.connection.getUser());
						msg1.setTo(chat_to);
						msg1.setBody(chatMessage);

						// The outgoing message carries delivery receipt request extensions plus a
						// receipt that refers to its own packet id.
						msg1.addExtension(new DeliveryReceiptRequest());
						DeliveryReceiptManager
								.addDeliveryReceiptRequest(msg1);
						msg1.addExtension(new DeliveryReceipt(msg1
								.getPacketID()));
						multiChat.sendMessage(msg1);
					} catch (Exception e) {
						e.printStackTrace();
					}
			}
		  catch (JSONException e) {
			e.printStackTrace();
		  }
		}
		else 
		{
			// When offline, nothing is sent and only this toast appears.
			Toast.makeText(context, "Please check your internet connection.",
					Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * Keeps the first 31 characters of the URL string; a null URL stays null, and putting null
	 * into a JSONObject removes that key.
	 */
	private String shortImageUrl(URL url) {
		return url != null ? url.toString().substring(0, 31) : null;
	}

	/**
	 * Posts to the UI thread so it can be called from background work; context must be an
	 * Activity.
	 */
	public void navigateToList() {
		((Activity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				LinphoneActivity.instance().addChatPage();
			}
		});
	}

	/**
	 * Makes the room non-public, persistent, members-only and open to subject changes by
	 * occupants. A failure here is only printed, so createMultiUserChatGroup goes on to join
	 * anyway.
	 */
	private void setMultiUserChatConfig(MultiUserChat muc) {
		try {
			Form form = muc.getConfigurationForm();
			Form submitForm = form.createAnswerForm();
			submitForm.setAnswer("muc#roomconfig_publicroom", false);
			submitForm.setAnswer("muc#roomconfig_persistentroom", true);
			submitForm.setAnswer("muc#roomconfig_changesubject", true);
			submitForm.setAnswer("muc#roomconfig_membersonly", true);
			muc.sendConfigurationForm(submitForm);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	@Override
	public void invitationReceived(XMPPConnection conn, String room, String inviter,String reason, String password, Message message) 
	{
		// Incoming invitations are not acted on; the joined string is discarded.
		String info = inviter + password;
	}
	
	
	/**
	 * Uploads the full icon under the key jabbID + ".PNG" and stores its presigned URL in
	 * imageUrlToSend. Any exception leaves the field unchanged, and NetworkOnMainThreadException
	 * is swallowed silently.
	 */
	public void uploadActualImage(Bitmap bm) {
		try {
			List<String> ids = new ArrayList<String>();
			
			Bitmap thumbnail = bm;
			// Builds a new S3 client on each call, so s3Client always has credentials before the
			// presign and put calls below.
			initializeBucket();
			Bitmap resizedBitmap = Bitmap.createScaledBitmap(thumbnail, 100, 100,
					false);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
			Calendar c = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("ddMMyyhhmmss");
			String formattedDate = df.format(c.getTime());
			// With jabbID u1_123456_42, the key is u1_123456_42.PNG; uploadThumbImage builds its
			// key the same way.
			String PIC_NAME = jabbID + ".PNG";
			Log.i("awsimage", new StringBuilder("awsimage").append(PIC_NAME)
					.toString());
			// insertImage returns a content URI string; getRealPathFromURI turns it into the file
			// path that is uploaded.
			String pathCrop = MediaStore.Images.Media.insertImage(
					context.getContentResolver(), thumbnail, PIC_NAME, null);
			FileOutputStream out = null;
			// The wave folder on external storage must already exist; otherwise this throws
			// FileNotFoundException, the generic catch prints it, and no URL is stored.
			out = new FileOutputStream(Environment
					.getExternalStorageDirectory().toString()
					+ "/wave/" + PIC_NAME);
			thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			String urlPicToUpload = getRealPathFromURI(context,
					Uri.parse(pathCrop));

			Date dates = new Date();
			Calendar cal = Calendar.getInstance();
			cal.setTime(dates);
			// The presigned link expires six months after now.
			cal.add(Calendar.MONTH, 6);
			dates = cal.getTime();
			ResponseHeaderOverrides override = new ResponseHeaderOverrides();
			// The response header override makes downloads through this link report image/png.
			override.setContentType("image/png");
			GeneratePresignedUrlRequest generatePresignedUrlRequest = new GeneratePresignedUrlRequest(
					ConnectMEPlus.BUCKET_NAME, PIC_NAME);
			generatePresignedUrlRequest.setExpiration(dates);
			generatePresignedUrlRequest.setResponseHeaders(override);
			URL url = s3Client.generatePresignedUrl(generatePresignedUrlRequest);
			String urlpic = URLEncoder.encode(url.toString(), "UTF-8");
			// When ConnectMEPlus.isLocation is set, the put is skipped, but the URL is still
			// generated and stored.
			if (!ConnectMEPlus.isLocation) {
				PutObjectRequest por = new PutObjectRequest(
						ConnectMEPlus.BUCKET_NAME, PIC_NAME,
						new File(urlPicToUpload));
				s3Client.putObject(por);
			}
			imageUrlToSend = url;
			Log.i("awsimage", new StringBuilder("awsimage >> ").append(url)
					.toString());
			Log.i("awsimages",
					new StringBuilder("awsimages >> ").append(urlpic)
							.toString());
			Log.i("awsimages",
					new StringBuilder("awsimages >> ").append(PIC_NAME)
							.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NetworkOnMainThreadException e1) {

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Same steps as uploadActualImage, but the resulting presigned URL goes to thumbUrlToSend.
	 */
	public void uploadThumbImage(Bitmap bm) {
		try {
			List<String> ids = new ArrayList<String>();
			
			Bitmap thumbnail = bm;
			initializeBucket();
			Bitmap resizedBitmap = Bitmap.createScaledBitmap(thumbnail, 100, 100,
					false);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
			Calendar c = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("ddMMyyhhmmss");
			String formattedDate = df.format(c.getTime());
			String PIC_NAME = jabbID + ".PNG";
			Log.i("awsimage", new StringBuilder("awsimage").append(PIC_NAME)
					.toString());
			String pathCrop = MediaStore.Images.Media.insertImage(
					context.getContentResolver(), thumbnail, PIC_NAME, null);
			FileOutputStream out = null;
			// As in uploadActualImage, a missing wave folder makes this throw, and thumbUrlToSend
			// is then left unset.
			out = new FileOutputStream(Environment
					.getExternalStorageDirectory().toString()
					+ "/wave/" + PIC_NAME);
			thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			String urlPicToUpload = getRealPathFromURI(context,
					Uri.parse(pathCrop));

			Date dates = new Date();
			Calendar cal = Calendar.getInstance();
			cal.setTime(dates);
			cal.add(Calendar.MONTH, 6);
			dates = cal.getTime();
			ResponseHeaderOverrides override = new ResponseHeaderOverrides();
			override.setContentType("image/png");
			GeneratePresignedUrlRequest generatePresignedUrlRequest = new GeneratePresignedUrlRequest(
					ConnectMEPlus.BUCKET_NAME, PIC_NAME);
			generatePresignedUrlRequest.setExpiration(dates);
			generatePresignedUrlRequest.setResponseHeaders(override);
			URL url = s3Client.generatePresignedUrl(generatePresignedUrlRequest);
			String urlpic = URLEncoder.encode(url.toString(), "UTF-8");
			// The same isLocation rule applies: the URL is still stored even when the put is
			// skipped.
			if (!ConnectMEPlus.isLocation) {
				PutObjectRequest por = new PutObjectRequest(
						ConnectMEPlus.BUCKET_NAME, PIC_NAME,
						new File(urlPicToUpload));
				s3Client.putObject(por);
			}
			thumbUrlToSend = url;
			Log.i("awsimage", new StringBuilder("awsimage thumb >> ").append(url)
					.toString());
			Log.i("awsimages",
					new StringBuilder("awsimages thumb >> ").append(urlpic)
							.toString());
			Log.i("awsimages",
					new StringBuilder("awsimages thumb >> ").append(PIC_NAME)
							.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (NetworkOnMainThreadException e1) {

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the client from the static ConnectMEPlus credentials; a failure is printed and the
	 * previous client, possibly null, stays in place.
	 */
	public void initializeBucket() {
		try {
			s3Client = new AmazonS3Client(new BasicAWSCredentials(ConnectMEPlus.MY_ACCESS_KEY_ID,
					ConnectMEPlus.MY_SECRET_KEY));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the DATA column of the first row for a media content URI. The cursor is closed in
	 * finally even when the query or read throws; an empty result makes getString throw after
	 * moveToFirst returns false.
	 */
	public String getRealPathFromURI(Context context, Uri contentUri) {
	    Cursor cursor = null;
	    try { 
	        String[] proj = { MediaStore.Images.Media.DATA };
	        cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        cursor.moveToFirst();
	        return cursor.getString(column_index);
	    } finally {
	        if (cursor != null) {
	            cursor.close();
	        }
	    }
	}
	
	/**
	 * Returns true as soon as any adapter item has its group indicator set, which the row checkbox
	 * sets, and false otherwise.
	 */
	public boolean isSelected(final ListView listview) {
        boolean isSelected = false;
            for (int i = 0;i < listview.getAdapter().getCount();i++) {
                final Contact v = (Contact) listview.getItemAtPosition(i);
                if (v.isGroupIndicator()) {
                    isSelected = true;
                    break;
                }
            }
        return isSelected;
	}
	
	/**
	 * Makes a synchronous SOAP call that registers members for a room, so it must run off the UI
	 * thread. The members go as one JSON array string under arr_wavid; the reply is only logged,
	 * and exceptions are printed.
	 */
	public void addGroupMembersToServer(String jabberID, String subject,
			String waveId, JSONArray membersArray) {
		try {
			Object[][] parameters = { { "roomId", jabberID }, { "subject", subject }, {"waveId",waveId}, { "arr_wavid", membersArray.toString() } };
			WebserviceHelper service = new WebserviceHelper();
			String NAMESPACE = service.getNamespace();
			// The same helper method gives the SOAP action for false and the method name for true.
			String SOAP_ACTION = service.addGroupMembers(false);
			String METHOD_NAME = service.addGroupMembers(true);
			String URL = service.getServiceURL();
			String returnData = service.getHttpTransportResponse(NAMESPACE,SOAP_ACTION, METHOD_NAME, URL, parameters, context);
			Log.i(returnData);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Runs the task on the thread pool, only on Honeycomb and later
	void startMultipleTask(AsyncTask asyncTask) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	/**
	 * Orders contacts by lower-cased name, so "bob" and "Bob" compare equal; a contact with a null
	 * name makes this throw.
	 */
	public class CustomComparator implements Comparator<Contact> {
		@Override
		public int compare(Contact o1, Contact o2) {
			return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
		}
	}

	/**
	 * Runs addGroupMembersToServer in the background while a blocking progress dialog is shown,
	 * and skips the call when offline.
	 */
	class AddGroupMembersToServer extends AsyncTask<Bitmap, String, ArrayList<String>> {

		ProgressDialog progressDialog;
		String uri;
		Bitmap thumbImage;
		 String jabberID;
		 String subject;
		 String waveId;
		 JSONArray membersArray;
		

		AddGroupMembersToServer( String jabberID, String subject,
				String waveId, JSONArray membersArray)
		{
			this.jabberID = jabberID;
			this.subject = subject;
			this.waveId  = waveId;
			this.membersArray = membersArray;
		}

		@Override
		protected void onPreExecute() {
			// Uses getActivity(), so the fragment must still be attached when the task starts.
			progressDialog = ProgressDialog.show(getActivity(),"Creating...", "Please wait...", true);
		}

		@Override
		protected ArrayList<String> doInBackground(Bitmap... params) {
			InternetUtils utils = new InternetUtils(context);
			if (utils.isConnectedToInternet()) {
				// Sends the fragment's username field; the waveId given to the constructor is kept
				// but not passed on.
				addGroupMembersToServer(jabberID, subject, username, membersArray);
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			// Dismissed whether or not the call was made or succeeded.
			progressDialog.dismiss();
		}

	}
	
	/**
	 * Registers the participants through the getAddGroupMembers web method, which differs from the
	 * one addGroupMembersToServer uses, sending only the local parts of the owner and room JIDs.
	 */
	private class AddGroupMembers extends AsyncTask<ArrayList<String>, Void, ArrayList<String>> {
		ArrayList<String> ret;
		public WebserviceHelper service;
		String waveid = "";
		String roomid = "";
		String sub =  "";
		public String returnData = "";
		JSONArray grpParticipants;

		public AddGroupMembers(String waveID, String roomID, String subject,
				JSONArray participants) {
			this.waveid = waveID;
			this.roomid = roomID;
			this.sub = subject;
			this.grpParticipants = participants;
		}

		@Override
		protected void onPreExecute() {
			ret = new ArrayList<String>();
			service = new WebserviceHelper();
		}

		@Override
		protected ArrayList<String> doInBackground(ArrayList<String>... passing) {
			try {
					String NAMESPACE = service.getNamespace();
					String SOAP_ACTION = service.getAddGroupMembers(false);
					String METHOD_NAME = service.getAddGroupMembers(true);
					String URL = service.getServiceURL();
					mPref.getString(getString(R.string.connectmeuser), "");
					Log.i("wave",
							"**********************************************************************************************************");
					Log.i("wave",
							"**********************************************************************************************************");
					Log.i("wave",
							"**********************************************************************************************************");
					Log.i("wave",
							"**********************************************************************************************************");
					Log.i("wave", "CHATPUSHHERE");
					Log.i("wave", "CHATPUSHHERE waveid >> " + waveid.substring(0, waveid.indexOf("@")));
					Log.i("wave", "CHATPUSHHERE roomid >> " + roomid.substring(0, roomid.indexOf("@")));
					Log.i("wave", "CHATPUSHHERE sub >> " + sub);
		
					Object[][] req_param_array = {
							{ "roomId",roomid.substring(0, roomid.indexOf("@"))},
							{ "subject", sub },
							{ "waveId", waveid.substring(0, waveid.indexOf("@"))},
							{ "arr_wavid", grpParticipants.toString()} };
					returnData = service.getHttpTransportResponse(NAMESPACE,
		                    SOAP_ACTION, METHOD_NAME, URL, req_param_array, context);
					Log.i("wave", "CHATPUSHHERE return >> " + returnData);

			} catch (Exception e) {
				e.printStackTrace();
			}
			// Always returns the empty list from onPreExecute; the reply is kept only in
			// returnData.
			return ret;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
		}
	}
	
	/**
	 * Uploads the icon and then, on the UI thread, does what the no-icon path of
	 * createMultiUserChatGroup does right away: writes the created rows, invites everyone and
	 * sends the hidden member list.
	 */
	class UploadBucket extends AsyncTask<Bitmap, String, ArrayList<String>> {

		ProgressDialog progressDialog;
		String uri;
		String jabberID; 
		String subject;
		Bitmap thumbImage;
		Bitmap thumbnail;

		/**
		 * The first argument is stored as thumbnail and uploaded as the full image; the second is
		 * uploaded as the thumbnail.
		 */
		UploadBucket( Bitmap thumbnail, Bitmap thumImageBitmap, String jabberID, String subject)
		{
			this.thumbImage = thumImageBitmap;
			this.thumbnail  = thumbnail;
		    this.jabberID = jabberID; 
			this.subject = subject;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ArrayList<String> doInBackground(Bitmap... params) {
			InternetUtils utils = new InternetUtils(context);
			// When offline, both uploads are skipped, yet onPostExecute still runs and invites
			// without image URLs.
			if (utils.isConnectedToInternet()) {
				uploadActualImage(thumbnail);
				uploadThumbImage(thumbImage);
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			
			try {
				
				// Runs after both uploads have returned, so the hidden message below can include
				// whatever URLs they stored.
				insertCreatedMessage(jabberID, subject);
				sendCreatedMessage(XMPPConnectService.connection.getUser().substring(0, XMPPConnectService.connection.getUser().indexOf("/")), jabberID, muc, subject, "Group Creation");
				
				// Unlike the no-icon path, this does not also call setAffiliationAsOwner.
				dbManager.insertParticipantinfo(username+"@"+XMPPConnectService.XMPP_HOST, "owner", username, jabberID, username);
				
				JSONArray membersArray = new JSONArray();
				membersArray.put(username);
				String idOfMessage = String.valueOf(DateTimeUtils.getCurrentTime()) + "_" + username
						+ "_" + jabberID.substring(0, jabberID.indexOf("@"));
				// The per-invitee JSON here carries no image URL keys; the URLs go only into the
				// hidden message.
				for (int i = 0; i < selectedContacts.size(); i++) {
					JSONObject messageJson = new JSONObject();
					double chat_date = DateTimeUtils.getCurrentDate();
					double chat_time = DateTimeUtils.getCurrentTime();
					messageJson.put("info_message","Participant Addition");
					messageJson.put("configured_jid", selectedContacts.get(i));
					messageJson.put("sender", username);
					messageJson.put("date", String.valueOf(chat_date));
					messageJson.put("time", String.valueOf(chat_time));
					messageJson.put("idOfMessage", idOfMessage);
					membersArray.put(selectedContacts.get(i));
					messageJson.put("time", String.valueOf(chat_time));
					messageJson.put("grpjabberid", jabberID);
					messageJson.put("grpsubject", subject);
					String messageStr = messageJson.toString();
					Log.i("wave", "selectedcontacts >> " + selectedContacts.get(i));
					muc.invite(selectedContacts.get(i) + "@" + XMPPConnectService.XMPP_HOST, messageStr);
					muc.grantOwnership(selectedContacts.get(i) + "@" + XMPPConnectService.XMPP_HOST);
					muc.changeSubject(subject);
					dbManager.insertParticipantinfo(selectedContacts.get(i)+"@"+XMPPConnectService.XMPP_HOST, "admin", selectedContacts.get(i).toString(), jabberID, selectedContacts.get(i).toString());
				}
					JSONObject hiddenMessageJson = new JSONObject();
					Log.i("wave", "TESTYYY hiddenMessageJSON imageUrlToSend >> " + shortImageUrl(imageUrlToSend));
					Log.i("wave", "TESTYYY hiddenMessageJSON thumbnailImageURL >> " + shortImageUrl(thumbUrlToSend));
					hiddenMessageJson.put("actualImageURL", shortImageUrl(imageUrlToSend));
					hiddenMessageJson.put("thumbnailImageURL", shortImageUrl(thumbUrlToSend));
					hiddenMessageJson.put("sender", username);
					hiddenMessageJson.put("date", String.valueOf(DateTimeUtils.getCurrentDate()));
					hiddenMessageJson.put("time", String.valueOf(DateTimeUtils.getCurrentTime()));
					hiddenMessageJson.put("idOfMessage", idOfMessage);
					hiddenMessageJson.put("HIDDENMESSAGE_PARTICIPANTADDITION",
							membersArray.toString());
					String hiddenMessage = hiddenMessageJson.toString();
					Message message = new Message(jabberID, Message.Type.groupchat);
					message.setBody(hiddenMessage);
					message.setFrom(username + "@"+ XMPPConnectService.XMPP_HOST);
					message.setTo(jabberID);
					muc.sendMessage(message);

					navigateToList();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * One task per bound row: the background step touches the cached file and database photo URL
	 * for the contact's number, and the image is shown in onPostExecute.
	 */
	private class ThumbnailTask extends
			AsyncTask<ArrayList<String>, Void, ArrayList<String>> {

		ArrayList<String> ret;
		private int mPosition;
		public String returnData = "";
		private WaveAdapter.ViewHolder mHolder;

		Contact mContact;

		public ThumbnailTask(int position, WaveAdapter.ViewHolder holder, Contact contact) {
			mPosition = position;
			mHolder = holder;
			mContact = contact;
		}

		@Override
		protected void onPreExecute() {
			ret = new ArrayList<String>();

		}

		@Override
		protected ArrayList<String> doInBackground(ArrayList<String>... passing) {
			try {
				BitmapFactory.decodeFile(Environment
						.getExternalStorageDirectory().toString()
						+ "/wave/" + mContact.getPhoneNumber());
				String photo_uri = dbManager.getPhotoUrlfromDB(mContact.getPhoneNumber());
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			// Display is keyed by phone number; a holder rebound to another row by the time this
			// runs is left to that row's own task.
			if (mHolder.contact == mContact)
				imageLoader.DisplayImage(mContact.getPhoneNumber(),mHolder.icon);
		}
	}

	/**
	 * Loads contacts from the local database in the background, then installs a fresh WaveAdapter,
	 * the section indexer and the search watcher on the UI thread.
	 */
	class GetMatchContacts extends
			AsyncTask<ArrayList<String>, Void, List<Contact>> {

		ArrayList<String> ret;
		DatabaseManager dbManager;
		List<Contact> contactsList;
		ExpandableListAdapter expListAdapter;

		@Override
		protected void onPreExecute() {
			ret = new ArrayList<String>();
			getActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}

		@Override
		protected List<Contact> doInBackground(ArrayList<String>... passing) {
			try {
				// A failure here leaves contactsList null, and onPostExecute then leaves the
				// screen unchanged.
				dbManager = new DatabaseManager(context);
				contactsList = dbManager.getKathiTalkContatcs();
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			// Fetched from the activity on the background thread; the indexer below reads it.
			allContactsCursor = LinphoneActivity.instance()
					.getAllContactsCursor();
			return contactsList;
		}

		@Override
		protected void onPostExecute(List<Contact> result) {

			if (result != null) {
				Collections.sort(result, new CustomComparator());
				adapter = new WaveAdapter(result, true);
				lstContacts.setAdapter(adapter);
				lstContacts.setVisibility(View.VISIBLE);
				adapter.notifyDataSetChanged();

				// The indexer's sections are the characters of this string, a space followed by A
				// to Z; its positions come from the activity's contacts cursor, not from the
				// adapter's list.
				indexer = new AlphabetIndexer(allContactsCursor,
						Compatibility
								.getCursorDisplayNameColumnIndex(allContactsCursor),
						" ABCDEFGHIJKLMNOPQRSTUVWXYZ");

				// Replaces the previous watcher so typing filters only this newest adapter.
				search.removeTextChangedListener(searchWatcher);
				search.addTextChangedListener(searchWatcher = new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						getActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN);
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						adapter.filterBuddies(s.toString());
					}
				});

			}

		}

	}

	/**
	 * Holds the list shown in the ListView and a snapshot copy taken at construction. Search
	 * clears and refills the shown list from the snapshot, and getView keeps each contact's ticked
	 * state and selectedContacts in step.
	 */
	class WaveAdapter extends BaseAdapter implements SectionIndexer, Filterable {
		private List<Contact> contacts;
		private int margin;
		private Filter contactsFilter;
		private Cursor cursor;
		private Bitmap bitmapUnknown;
		private ArrayList<Contact> arraylist;

		WaveAdapter(List<Contact> contactsList,
				boolean isAlphascrollerShown) {
			// contacts, origContactList and tempContactList all refer to the caller's list; only
			// arraylist is a separate copy, and it acts as the master for filtering.
			contacts = contactsList;
			origContactList = contactsList;
			tempContactList = contactsList;
			arraylist = new ArrayList<Contact>();
			arraylist.addAll(origContactList);
			// Each new adapter replaces the fragment's image loader.
			imageLoader = new ImageLoaderLazy(context);
			margin = 10;
			// The 10 px fallback is used when the fragment is detached, because the dp conversion
			// and the default bitmap both need resources.
			if (isAdded()) {
				margin = LinphoneUtils.pixelsToDpi(getResources(), 10);
				bitmapUnknown = BitmapFactory.decodeResource(getResources(),
						R.drawable.default_icon_contact);
			}

		}

		public void resetBuddies() {
			origContactList.clear();
			origContactList.addAll(arraylist);
			notifyDataSetChanged();
		}

		/**
		 * Rebuilds the shared list from the snapshot: an empty query restores everyone, otherwise
		 * names containing the lower-cased text are kept. With the snapshot Ann, Bob, Dan and the
		 * query "AN", Ann and Dan remain. Contacts with null names are skipped.
		 */
		public void filterBuddies(String charText) {
			final String s = charText.toLowerCase(Locale.getDefault());
			origContactList.clear();

			if (s.length() == 0) {
				origContactList.addAll(arraylist);
			} else {
				for (Contact wp : arraylist) {

					if (wp.getName() != null) {
						if (wp.getName().toLowerCase().contains(s))

							origContactList.add(wp);
					}

				}
			}
			notifyDataSetChanged();
		}

		@Override
		public Filter getFilter() {
			if (contactsFilter == null)
				contactsFilter = new ContactsFilter();

			return contactsFilter;
		}

		private class ContactsFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// An empty constraint returns the current shared list unchanged; otherwise,
				// matches are collected case-insensitively from contacts.
				if (constraint == null || constraint.length() == 0) {
					results.values = origContactList;
					results.count = origContactList.size();
				} else {
					List<Contact> nContactList = new ArrayList<Contact>();
					for (Contact p : contacts) {
						if (p.getName().toUpperCase()
								.contains(constraint.toString().toUpperCase()))
							nContactList.add(p);
					}
					results.values = nContactList;
					results.count = nContactList.size();
				}
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// No matches only invalidates the view and keeps the current list.
				if (results.count == 0)
					notifyDataSetInvalidated();
				else {
					contacts = (List<Contact>) results.values;
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							new WaveAdapter(contacts, false);
							notifyDataSetChanged();
						}
					});
				}
			}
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
			// Positions past the list are looked up through Compatibility.getContact with the
			// adapter's cursor field.
			if (position >= contacts.size())
				return Compatibility.getContact(
						getActivity().getContentResolver(), cursor, position);
			return contacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Contact contact = (Contact) getItem(position);
			// Stores the row into the fragment's view field, not a local variable.
			view = convertView;

			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewHolder holder;
			if (convertView == null) {
				view = mInflater.inflate(R.layout.contact_cell_group,
						parent, false);
				
				getActivity().getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN);
				holder = new ViewHolder();
				holder.name = (TextView) view.findViewById(R.id.name);
				holder.icon = (ImageView) view.findViewById(R.id.icon);
				holder.checkBox = (CheckBox)view.findViewById(R.id.checkBox1);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			// The name is looked up from device contacts on every bind and written back into the
			// Contact, so filtering and sorting see the refreshed name afterwards.
			String name = connectMEUtil.getContactName(contact.getPhoneNumber(), context.getContentResolver());
			contact.setName(name);
			holder.name.setText(name);
			// Set before the thumbnail task starts so its onPostExecute can tell whether this
			// holder still shows the same contact.
			holder.contact = contact;
			new ThumbnailTask(position, holder, contact).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
			LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);
			layout.setPadding(0, margin, 0, margin);
			// A new listener is installed before setChecked below, so when a recycled row's state
			// is changed, it updates this row's contact and not the one shown before. For example,
			// a row reused from ticked A for unticked B fires setChecked(false) on B's listener
			// and removes B's number, not A's.
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						contact.setGroupIndicator(true);
						// The contains check keeps each number in selectedContacts at most once,
						// however often the box is toggled or rebound.
						if(!selectedContacts.contains(contact.getPhoneNumber()))
							selectedContacts.add(contact.getPhoneNumber());
					}
					else{
						contact.setGroupIndicator(false);
						selectedContacts.remove(contact.getPhoneNumber());
					}
				}
			});
			
			// Restores the tick from the contact's indicator, since recycled rows keep the
			// previous row's checkbox state.
			if(contact.isGroupIndicator()){
				holder.checkBox.setChecked(true);
			}
			else{
				holder.checkBox.setChecked(false);
			}

			// Tapping the row only records the number and whether it is a favourite; it does not
			// toggle the checkbox.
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
			/**
			 * Compared by reference in ThumbnailTask.onPostExecute before an image is set.
			 */
			Contact contact;
		}

		/**
		 * These section methods delegate to the fragment's indexer, which only
		 * GetMatchContacts.onPostExecute assigns.
		 */
		@Override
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

}
