/*
 * Builds the messages screen: a fragment with three lists (one-to-one conversations, help desk
 * entries and groups), all loaded from the local database. Each reload runs GetBuddiesAndDisplay,
 * which reads the database on a background thread and then builds fresh adapters on the UI thread.
 * It also stores the buddy and help desk adapters in static fields of LinphoneActivity, so the
 * next onCreateView can show them before its own reload finishes. Reloads start from onResume,
 * from the sync menu item, and from packet listeners that setListeners adds to the shared XMPP
 * connection; onDestroyView removes those listeners. When the screen was reached from a chat push,
 * onCreateView first forwards the stored push fields to the chat or group chat activity.
 */
package com.app.wave.chat;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Contacts;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.app.wave.ConnectMEPlus;
import com.app.wave.ConnectMEUtils;
import com.app.wave.ConnectMeUtil;
import com.app.wave.R;
import com.app.wave.adapters.BuddyListAdapter;
import com.app.wave.adapters.GroupListAdapter;
import com.app.wave.adapters.HelpDeskAdapter;
import com.app.wave.chat.utils.InternetUtils;
import com.app.wave.chat.valueholders.GroupInfoHolder;
import com.app.wave.database.DatabaseManager;
import com.app.wave.models.BuddyValueHolder;
import com.app.wave.service.XMPPConnectService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.linphone.ContactRefreshService;
import org.linphone.FragmentsAvailable;
import org.linphone.LinphoneActivity;

public class ChatContactsList extends Fragment implements View.OnClickListener {

	String[] values =  { "910000000000"};
	String [] noHelpDeskOnline =  {"Wave"};
	/**
	 * These views and adapters are static and are overwritten by each onCreateView and each
	 * reload, so updateBuddyList and the search watcher always act on the most recent instance's
	 * views.
	 */
	public static EditText edtSearch;
	public static TextView txtMsg;
	LinearLayout lstHolderRoot;
	public static ListView lstBuddies;
	 public static ListView lstHelpDesk;
	public static ListView lstGroups;
	static BuddyListAdapter buddylistAdapter;
	static GroupListAdapter grpAdapter;
	static HelpDeskAdapter helpDeskAdapter;
	DatabaseManager dbManager;
	ProgressBar progressbar;
	private static ExecutorService THREADPOOL;
	/**
	 * Set to the hosting activity in onCreateView; the casts to Activity and LinphoneActivity
	 * elsewhere depend on that.
	 */
	static Context context;
	ConnectMEUtils utils;
	ConnectMeUtil connectMeUtil;
	PacketListener chatListener;
	PacketListener groupChatListener;
	/**
	 * Static so that each reload can remove the watcher added by the previous reload before adding
	 * its own.
	 */
	static TextWatcher searchWatcher;
	String searchText = null; 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		
		View view = inflater.inflate(R.layout.activity_contactlist, container,
				false);
		
		// Must be set before getContactName and startActivity below, since both go through
		// context.
		context = getActivity();
		
		
		// The two push values pick the target screen: one-to-one chat here, group chat in the next
		// block. Because equals is called on it, isFromChatPush must be non-null.
		if(ConnectMEPlus.isFromChatPush.equals("from_chat_push")){
			
			Bundle bundle = new Bundle();
			bundle.putString("user_to",ConnectMEPlus.user_to);
			bundle.putString("user_from",ConnectMEPlus.user_from);
			bundle.putInt("user_status",ConnectMEPlus.user_status);
			// Resolves the pushed number to a name from the device contacts; an unmatched number
			// yields an empty string.
			bundle.putString("user_name",getContactName(ConnectMEPlus.user_name));
			bundle.putString("subject",ConnectMEPlus.user_to);
			Intent chatIntent = new Intent (context, ChatActivity.class);
			// If the chat activity is already in the task, the activities above it are closed and
			// it is reused instead of a second copy being stacked.
			chatIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			chatIntent.putExtras(bundle);
			context.startActivity(chatIntent);
		}
		
		if(ConnectMEPlus.isFromChatPush.equals("from_group_chat_push")){
			
			Bundle bundle = new Bundle();
			bundle.putString("user_to",ConnectMEPlus.user_to);
			bundle.putString("user_from",ConnectMEPlus.user_from);
			bundle.putInt("user_status",ConnectMEPlus.user_status);			
			bundle.putString("user_name",getContactName(ConnectMEPlus.user_name));
			bundle.putString("subject",ConnectMEPlus.user_to);
			Intent chatIntent = new Intent (context, GroupChatActivity.class);
			chatIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			chatIntent.putExtras(bundle);
			context.startActivity(chatIntent);
		}
		

		THREADPOOL = Executors.newSingleThreadExecutor();
		
		connectMeUtil = new ConnectMeUtil();
		((LinphoneActivity) context).setTitle(getResources().getString(R.string.messages));

		setHasOptionsMenu(true);
		

		utils = new ConnectMEUtils(context);
		InternetUtils internetUtils = new InternetUtils(context);
		
		// A start is requested only when the device is online and a connection object exists but
		// is disconnected; a null connection does not trigger one here.
		if(internetUtils.isConnectedToInternet() && XMPPConnectService.connection != null && !XMPPConnectService.connection.isConnected()){
			startXMPPConnectionService();
		}		

		lstBuddies = (ListView) view.findViewById(R.id.lst_buddies);
        lstHelpDesk =(ListView)view.findViewById(R.id.lstHelpDesk);
		lstGroups = (ListView) view.findViewById(R.id.lst_grps);
		
		Log.i("wave", "Here contact list 11 ");
		
	    // Shows the adapters saved by the last completed reload at once; onResume then starts a
	    // fresh reload that replaces them.
	    if(LinphoneActivity.backedupHelpDeskAdapter != null){
			
	    Log.i("wave", "progresscheck is help not null");
	    	
		if(!LinphoneActivity.backedupHelpDeskAdapter.isEmpty()){
			Log.i("wave", "progresscheck help not is empty");
			lstHelpDesk.setAdapter(LinphoneActivity.backedupHelpDeskAdapter);
		}
		
		}
		
		if(LinphoneActivity.backedupMessagesAdapter != null){
			
			Log.i("wave", "progresscheck not null");
			if(!LinphoneActivity.backedupMessagesAdapter.isEmpty()){
				
				Log.i("wave", "progresscheck not is empty");
				lstBuddies.setAdapter(LinphoneActivity.backedupMessagesAdapter);
			}	
				
		}
		
		Log.i("wave", "Here contact list 2 ");

		progressbar = (ProgressBar) view.findViewById(R.id.progressbar);

		txtMsg = (TextView) view.findViewById(R.id.txt_result);
		edtSearch = (EditText) view.findViewById(R.id.edt_search);
		getActivity().getWindow().setSoftInputMode(
		        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
			
		// Closes any open keyboard. Together with ADJUST_PAN, the window pans rather than resizes
		// when the keyboard does appear.
		imm.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);


		edtSearch.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				edtSearch.requestFocus();
				getActivity().getWindow().setSoftInputMode(
				        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				
				edtSearch.addTextChangedListener(new TextWatcher() {

					@Override
					public void afterTextChanged(Editable text) {
						if (buddylistAdapter != null && text != null) {
							if(!text.equals("")){
							}
						}
					}

					@Override
					public void beforeTextChanged(CharSequence arg0, int arg1,
							int arg2, int arg3) {
					}

					@Override
					public void onTextChanged(CharSequence s, int arg1,
							int arg2, int arg3) {
						if (buddylistAdapter != null && s != null) {
							if(!s.equals("")){
							}
						}	
					}

				});
			}
			
		});

		// Listeners are added only if the connection is already up at this point; nothing below
		// adds them later for this view.
		setListeners();
		edtSearch.requestFocus();
		
		return view;
	}


	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Removing both listeners stops incoming messages from starting reloads that would touch
		// this view's lists after they are destroyed.
		if (XMPPConnectService.connection != null) {
			if (chatListener != null) {
				XMPPConnectService.connection.removePacketListener(chatListener);
			}
			if (groupChatListener != null) {
				XMPPConnectService.connection.removePacketListener(groupChatListener);
			}
		}
		chatListener = null;
		groupChatListener = null;
	}

	// Reloads the buddy list whenever a chat or group chat message arrives
	public void setListeners() {
		
		Log.i("wave", "TESTJAB111REACEHED HERE");

		if (XMPPConnectService.connection != null && XMPPConnectService.connection.isConnected()) {

				PacketFilter filter = new MessageTypeFilter(
						org.jivesoftware.smack.packet.Message.Type.chat);
				XMPPConnectService.connection.addPacketListener(chatListener = new PacketListener() {
		
					@Override
					public void processPacket(Packet packet) {
						((Activity) context).runOnUiThread(new Runnable() {

							@Override
							public void run() {
								GetBuddiesAndDisplay getbuddyListAndDisplay = new GetBuddiesAndDisplay();
								// The empty array passes no parameters, and doInBackground does
								// not read any. Each arriving message starts its own task, so a
								// burst of five messages leads to five reloads.
								getbuddyListAndDisplay.execute(new ArrayList[0]);
							}

						});
		
					}
		
				}, filter);
			
			PacketFilter grpfilter = new MessageTypeFilter(
					org.jivesoftware.smack.packet.Message.Type.groupchat);
			XMPPConnectService.connection.addPacketListener(groupChatListener = new PacketListener() {
	
				@Override
				public void processPacket(Packet packet) {
					((Activity) context).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							
							Log.i("wave", "tweek1");

		
							GetBuddiesAndDisplay getbuddyListAndDisplay = new GetBuddiesAndDisplay();
							getbuddyListAndDisplay.execute(new ArrayList[0]);
							Log.i("wave", "tweek2");

	
						}
					});
	
				}
	
			}, grpfilter);
		}
	}
	
	/**
	 * onPreExecute runs on the UI thread and creates empty lists plus a DatabaseManager.
	 * doInBackground fills the lists from the database, and onPostExecute rebuilds all three
	 * adapters from them. The returned list is always empty.
	 */
	public class GetBuddiesAndDisplay extends AsyncTask<ArrayList<String>, Void, ArrayList<String>> {
		ArrayList<String> ret;
		ProgressDialog dialog;
		ArrayList<BuddyValueHolder> buddyList;
		ArrayList<BuddyValueHolder> helpDeskList;
		List<GroupInfoHolder> groupList;

		@Override
		protected void onPreExecute() {

			ret = new ArrayList<String>();
			buddyList = new ArrayList<BuddyValueHolder>();
			helpDeskList = new ArrayList<BuddyValueHolder>();

			dbManager = new DatabaseManager(context);

		}

		@Override
		protected ArrayList<String> doInBackground(ArrayList<String>... passing) {

			buddyList = dbManager.getBuddies();
			helpDeskList = dbManager.getHelpDesk();
			// Like the two reads above, it may not throw here: the chat service also refreshes
			// through a page that was never shown, whose database has no context.
			try {
				// If this read throws, groupList stays null for this task and that null is what
				// GroupListAdapter receives.
				groupList = dbManager.getGroupInfos();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return ret;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			// Any exception here is logged and ends the method, so every step after the failing
			// one is skipped for this reload.
			try{
				
			// The groups, each row opening the group's info page.
			grpAdapter = new GroupListAdapter(context, R.layout.chatroom_item, groupList);
			lstGroups.setAdapter(grpAdapter);
				
			if(!helpDeskList.isEmpty()){

				// Sorts using BuddyValueHolder's own compareTo ordering.
				Collections.sort(helpDeskList);
			    helpDeskAdapter = new HelpDeskAdapter(context, R.layout.conversationlist_item, helpDeskList);
			    // Saved so that the next onCreateView can show this adapter before its own reload
			    // completes.
			    LinphoneActivity.backedupHelpDeskAdapter = helpDeskAdapter;
		        lstHelpDesk.setAdapter(helpDeskAdapter);
			    
				
			}else{
				
				// No help desk entries yet: show a default welcome entry
				BuddyValueHolder buddyVal = new BuddyValueHolder();
				buddyVal.setBuddyName("Wave Messenger");
				// The placeholder row addresses the help desk account on the configured XMPP host,
				// e.g. helpdesk@ followed by XMPP_HOST.
				buddyVal.setName("helpdesk@"+ XMPPConnectService.XMPP_HOST);
				buddyVal.setBuddyNumber("Wave Messenger");
				buddyVal.setRecentChat("Welcome to Wave Messenger");
				buddyVal.setDateTime("");
				helpDeskList.add(buddyVal);

				helpDeskAdapter = new HelpDeskAdapter(context, R.layout.conversationlist_item, helpDeskList);
				LinphoneActivity.backedupHelpDeskAdapter = helpDeskAdapter;
				lstHelpDesk.setAdapter(helpDeskAdapter);
				
			}
			
			// Re-reads the box so that a rebuilt list keeps the user's filter. For example, if
			// "an" is typed when a message arrives, the new adapter is filtered to "an" straight
			// away.
			searchText = edtSearch.getText().toString();
			
			if (buddyList != null || !buddyList.isEmpty()) {

				Collections.sort(buddyList);
				buddylistAdapter = new BuddyListAdapter(context, R.layout.conversationlist_item, buddyList);
				// Saved so that the next onCreateView can show this adapter before its own reload
				// completes.
				LinphoneActivity.backedupMessagesAdapter = buddylistAdapter;
				lstBuddies.setAdapter(buddylistAdapter);
				
				if((searchText != null) || !searchText.isEmpty()){
					buddylistAdapter.filterBuddies(searchText.toString()); 
				}
			
				buddylistAdapter.notifyDataSetChanged();

				edtSearch.requestFocus();
			}

			// With no conversations, the txt_result message is shown and the list is emptied;
			// otherwise the message is hidden.
			if (buddyList.size() == 0) {

				edtSearch.requestFocus();
				if(getActivity() != null){
				getActivity().getWindow().setSoftInputMode(
				        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				}
				txtMsg.setVisibility(View.VISIBLE);
				lstBuddies.setAdapter(null);
				lstBuddies.invalidate();

			} else {
				txtMsg.setVisibility(View.GONE);

			}

			// Removing the previous watcher first keeps exactly one filter watcher on the box, no
			// matter how many reloads have run.
			edtSearch.removeTextChangedListener(searchWatcher);
			edtSearch.addTextChangedListener(searchWatcher = new TextWatcher() {

				@Override
				public void afterTextChanged(Editable text) {
					
					Log.i("wave", "string val >> "+ text.toString());

					// Filters the newest adapter on every edit, including the setText("") calls in
					// onResume and the sync item, which pass an empty string.
					buddylistAdapter.filterBuddies(text.toString());
				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
						int arg2, int arg3) {
				}

				@Override
				public void onTextChanged(CharSequence s, int arg1,
						int arg2, int arg3) {
				}
				
			});
			
		}
		catch (Exception e){
		
			e.printStackTrace();

		}
	}

	}
	
	/**
	 * Gives each string a fixed id equal to its index in the list passed to the constructor. If a
	 * string appears twice, the later index wins: for ["a","b","a"], a maps to 2 and b to 1, so
	 * position 0 reports id 2.
	 */
	private class StableArrayAdapter extends ArrayAdapter<String> {

		HashMap<String, Integer> mIdMap = new HashMap<String, Integer>();

		public StableArrayAdapter(Context context, int textViewResourceId,
				List<String> objects) {
			super(context, textViewResourceId, objects);
			for (int i = 0; i < objects.size(); ++i) {
				mIdMap.put(objects.get(i), i);
			}
		}

		@Override
		public long getItemId(int position) {
			String item = getItem(position);
			return mIdMap.get(item);
		}

		@Override
		public boolean hasStableIds() {
			// Declaring stable ids lets a ListView match rows by getItemId across data changes.
			return true;
		}

	}

	/**
	 * Looks up a phone number in the device contacts and returns the first matching name, or "" if
	 * none matches.
	 */
	public String  getContactName(String phone)
	{
		Uri uri;
		String[] projection;
		Uri mBaseUri = Contacts.Phones.CONTENT_FILTER_URL;
		projection = new String[] { android.provider.Contacts.People.NAME };
		// Use the ContactsContract phone lookup where the platform provides it
		try
		{
			Class<?> c =
					Class.forName("android.provider.ContactsContract$PhoneLookup");
			// CONTENT_FILTER_URI is a static field, so the argument to get is ignored. If the
			// class or field is missing, the legacy URI and the People.NAME column set above stay
			// in use.
			mBaseUri = (Uri) c.getField("CONTENT_FILTER_URI").get(mBaseUri);
			projection = new String[] { "display_name" };
		}
		catch (Exception e)
		{
		}


		// Encoding keeps characters such as '+' or '#' in the number inside a single path segment
		// of the filter URI.
		uri = Uri.withAppendedPath(mBaseUri, Uri.encode(phone));
		Cursor cursor =context.getContentResolver().query(uri, projection, null, null,
				null);

		String contactName="";
		if (cursor.moveToFirst()) {
			contactName = cursor.getString(0);
		}
		cursor.close();
		cursor = null;

		return contactName;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		((LinphoneActivity) context).setTitle(getResources()
				.getString(R.string.messages));
		// The menu is highlighted only when a LinphoneActivity instance exists.
		if(LinphoneActivity.isInstanciated()){
			LinphoneActivity.instance().selectMenu(FragmentsAvailable.CONNECTME_MORE);
		}
		
		// Clearing the box first means the reload that follows, and the filter watcher if one is
		// registered, both see an empty search.
		edtSearch.setText("");

		addValuesToBuddyList();

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		super .onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.chat_contactlist_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		switch (item.getItemId()) {

		case R.id.sync_contact:

			// The contact refresh is started only if isMyServiceRunning finds no running instance
			// of ContactRefreshService.
			if(!isMyServiceRunning(ContactRefreshService.class)){
				LinphoneActivity.instance().startContactRefreshService();
			}
			

			if (XMPPConnectService.connection != null && !XMPPConnectService.connection.isConnected() ) {
				startXMPPConnectionService();
			}
			
			
			if(edtSearch!=null){
				edtSearch.setText("");
			}
			addValuesToBuddyList();
			break;
			
        case R.id.add_buddies:
        	
			if (XMPPConnectService.connection != null && !XMPPConnectService.connection.isConnected() ) {
				startXMPPConnectionService();
			}
			
			loadAddBuddyPage();
			break;
			
        case R.id.add_group:
        	LinphoneActivity.instance().addAddGroupPage();
        	break;
			
		default:
			return super .onOptionsItemSelected(item);
		}
		// Returning true marks the handled items as consumed; any other id is passed to the
		// superclass.
		return true;
	}
	
	public void startXMPPConnectionService(){
		Intent xmppService = new Intent(context, XMPPConnectService.class);
		context.startService(xmppService);
	}


	public void loadAddBuddyPage(){
		// Checks the XMPP connection first and the network second, and shows a different toast for
		// each failure. The add-buddy page opens only when both checks pass.
		if(XMPPConnectService.connection != null && XMPPConnectService.connection.isConnected()){

			if(utils.isOnline()){


				try {
					
					LinphoneActivity.instance().addAddBuddyPage();
					
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(context, "Couldnot open page", Toast.LENGTH_SHORT).show();
				}
			}else{


				Toast.makeText(context, "Internet connection not available", Toast.LENGTH_SHORT).show();

			}
		}else{

			Toast.makeText(context, "Disconnected from server. Reconnecting....", Toast.LENGTH_SHORT).show();
		}				
	}



	/**
	 * Starts a reload from the UI thread. onPostExecute reads the search box again when the task
	 * finishes, so the text present at that moment is the one applied.
	 */
	public  void addValuesToBuddyList() {
		
		if(edtSearch != null){
		searchText = edtSearch.getText().toString();
		}
		Log.i("wave", "REver here");

		GetBuddiesAndDisplay getbuddyListAndDisplay = new GetBuddiesAndDisplay();
		getbuddyListAndDisplay.execute(new ArrayList[0]);

	}

	/**
	 * Relies on the static context and adapter from the latest onCreateView and reload, so at
	 * least one reload must have finished before this is called.
	 */
	public static void updateBuddyList(){

		((Activity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				buddylistAdapter.notifyDataSetChanged();
				lstBuddies.invalidate();
			}
		});
	}
	
	/**
	 * Compares the class name with each running service's component class name and returns true at
	 * the first match. Passing Integer.MAX_VALUE as the limit asks for the full list.
	 */
	private boolean isMyServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

}
