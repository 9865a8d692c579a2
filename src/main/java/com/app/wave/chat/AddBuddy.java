/*
 * Fragment that shows contacts sorted by name, filters them as the user types, and opens
 * ChatActivity for a tapped row. onResume picks the source: the static
 * ConnectMEPlus.waveContactList through setList, or the database through GetMatchContacts. Both
 * paths sort the list, build a KathiTalkAdapter and attach one TextWatcher that calls
 * filterBuddies. The adapter keeps the list it receives and rewrites it in place when filtering.
 * That can be the static list itself, so the lifecycle hooks filter with "" to restore its full
 * content.
 */
package com.app.wave.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.app.wave.ConnectMEPlus;
import com.app.wave.ConnectMeUtil;
import com.app.wave.R;
import com.app.wave.database.DatabaseManager;
import com.app.wave.lazyloader.ImageLoaderLazy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.linphone.Contact;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneUtils;
import org.linphone.compatibility.Compatibility;
import org.linphone.mediastream.Log;

public class AddBuddy extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	private ListView kathiTalkList;
	ProgressDialog progressDialog;
	KathiTalkAdapter adapter;
	Context context; 
	/**
	 * xmpp_server and username come from preferences. Together with a row's phone number they form
	 * the chat addresses passed to ChatActivity.
	 */
	String xmpp_server,status,username, phone_num = "",user_to,user_from;
	EditText val; 
	TextWatcher searchWatcher;
	
	DatabaseManager db;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_addbuddy, container, false);
		context = getActivity();
		db = new DatabaseManager(context);
		((LinphoneActivity)context).setTitle(getResources().getString(R.string.add_buddy));
		setHasOptionsMenu(true); 
		kathiTalkList = (ListView) view.findViewById(R.id.kathiList);
		kathiTalkList.setOnItemClickListener(this);
		val = (EditText) view.findViewById(R.id.edtValue);
		
		// ADJUST_PAN shifts the window instead of resizing it when the keyboard appears.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		 InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	        inputMethodManager.hideSoftInputFromWindow(val.getWindowToken(), 0);
	        
	        val.setOnClickListener(new View.OnClickListener() {
	 			 
				@Override
				public void onClick(View v) {
					val.requestFocus();
					getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				}
			});
	        
	        // Preferences are loaded before any row can be tapped, because the row click reads
	        // username and xmpp_server.
	        getValuesFromPreference();    
		 
		val.requestFocus();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		((LinphoneActivity)context).setTitle(getResources().getString(R.string.add_buddy));

		
		// The shared static list takes priority. The database is queried only when that list is
		// null and there is no adapter yet or it has no rows.
		if(ConnectMEPlus.waveContactList != null){
			Log.i("wave", "HERE 1111");
			if(adapter != null){
				// Clears any earlier filter first. Otherwise the filtered static list would be
				// snapshotted by the new adapter as if it were complete.
				adapter.filterBuddies("");
			}
			setList(ConnectMEPlus.waveContactList);
			}else{
				Log.i("wave", "HERE 2222");
				
				// The database is queried only when nothing is shown yet, so the list is not
				// reloaded on every resume.
				if(adapter == null || adapter.getCount() == 0 ){
					GetMatchContacts getMatch = new GetMatchContacts();
					getMatch.execute();
				}
			}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Restores the full list so a filtered static list is not left behind. A null adapter (no
		// list ever set) throws, and the exception is caught.
		try {
			adapter.filterBuddies("");
		} catch (Exception e) {
			e.printStackTrace();
		}
	} 
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			adapter.filterBuddies("");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setList(ArrayList<Contact> waveContactList){
	
		
		Log.i("wave", "favotires size val11 >>"+waveContactList.isEmpty());
		// Sorts the caller's list in place, so ConnectMEPlus.waveContactList itself becomes
		// ordered by name.
		Collections.sort(waveContactList, new CustomComparator());
		if(waveContactList.isEmpty()){
			Log.i("wave", "favotires HERE1 >>");
			// An empty list only hides the ListView. No adapter or watcher is created, and any
			// earlier adapter remains attached.
			kathiTalkList.setVisibility(View.INVISIBLE);
		}else{
			Log.i("wave", "favotires HERE2 >>");
			adapter = new KathiTalkAdapter(waveContactList, true);
			kathiTalkList.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			
			// Each call replaces the previous watcher. The watcher reads the adapter field when the
			// text changes, so it acts on the newest adapter.
			val.removeTextChangedListener(searchWatcher);
			val.addTextChangedListener(searchWatcher = new TextWatcher() {
				 
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
			 
				}
			 
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			 
				}
			 
				@Override
				public void afterTextChanged(Editable s) {
					adapter.filterBuddies(s.toString());
				}
			});
	}
	}

	public class CustomComparator implements java.util.Comparator<Contact> {
	    @Override
	    public int compare(Contact o1, Contact o2) {
	        // Compares lowercased names, so "alice" sorts before "Bob" regardless of case. A null
	        // name throws.
	        return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
	    }
	}
	
	/**
	 * Loads contacts from DatabaseManager on a worker thread and installs them on the UI thread.
	 */
	class GetMatchContacts extends AsyncTask<ArrayList<String>, Void, List<Contact>> {
		DatabaseManager dbManager;
		List<Contact> contactsList;
		public ConnectMEPlus service;
		ExpandableListAdapter expListAdapter;
		ArrayList<String> ret;

		@Override
		protected void onPreExecute() {
			ret = new ArrayList<String>();
		}

		@Override
		protected List<Contact> doInBackground(
				ArrayList<String>... passing) {
			try {
				dbManager = new DatabaseManager(context);
				// On an exception contactsList stays null, and onPostExecute then shows nothing.
				contactsList = dbManager.getKathiTalkContatcs();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return contactsList;
		}

		@Override
		protected void onPostExecute(List<Contact> contacts) {
			// Unlike setList, an empty non-null list still gets an adapter, which shows zero rows.
			if (contacts!= null) {
								
				Collections.sort(contacts, new CustomComparator());
				adapter = new KathiTalkAdapter(contacts, true);
				kathiTalkList.setAdapter(adapter);
				adapter.notifyDataSetChanged();

				val.removeTextChangedListener(searchWatcher);
				val.addTextChangedListener(searchWatcher = new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s,int start, int before, int count) {
					}

					@Override
					public void beforeTextChanged(CharSequence s,int start, int count, int after) {}

					@Override
					public void afterTextChanged(Editable s) {
						adapter.filterBuddies(s.toString());

					}
				});
			}			
		
		}
	}
	
	/**
	 * contacts and origContactList start as the same list object as the caller's. arraylist is a
	 * private copy taken at construction, and filterBuddies refills the shared list from it.
	 */
	class KathiTalkAdapter extends BaseAdapter implements Filterable {

		private List<Contact> contacts;
		private List<Contact> origContactList;
		private int margin;
		private Bitmap bitmapUnknown;
		private Filter contactsFilter;
		private Cursor cursor;
		ImageLoaderLazy imageLoader;
		private ArrayList<Contact> arraylist;

		KathiTalkAdapter(List<Contact> contactsList, boolean header) {
			this.contacts = contactsList;
			this.origContactList = contactsList;
			this.arraylist = new ArrayList<Contact>();
			this.arraylist.addAll(origContactList);
			this.imageLoader = new ImageLoaderLazy(context);
			// 10 raw pixels is the fallback when the fragment is not attached. In that case
			// bitmapUnknown also stays null.
			margin = 10;
			if (AddBuddy.this.isAdded()) {
				margin = LinphoneUtils.pixelsToDpi(getResources(), 10);
				bitmapUnknown = BitmapFactory.decodeResource(getResources(), R.drawable.default_icon_contact);
			}
		}
		
		  // Filter Class
	    public void filterBuddies(String charText) {
	        // Example: with snapshot [Anna, Ben] and text "AN", the text becomes "an" and only
	        // Anna is copied back. Names are lowercased with the default locale.
	        charText = charText.toLowerCase(Locale.getDefault());
	        // Clearing the shared list also empties contacts, because both fields refer to it.
	        // getCount therefore reports the filtered size.
	        origContactList.clear();
	        if (charText.length() == 0) {
	            origContactList.addAll(arraylist);
	        } 
	        else 
	        {
	        	 for (Contact wp : arraylist) 
		         {
		        	 // Contacts with a null name never match non-empty text, but they come back
		        	 // when the text is empty.
		        	 if(wp.getName() != null){
		             if (wp.getName().toLowerCase().contains(charText)) 
		             {
		            	 origContactList.add(wp);
		             }
		        	 }
		         }
	        }
	        notifyDataSetChanged();
	    }

		@Override
		public Filter getFilter() {
			// The ContactsFilter is created on first request and reused. The text watchers call
			// filterBuddies instead.
			if (contactsFilter == null)
				contactsFilter = new ContactsFilter();
			return contactsFilter;
		}

		public void resetData() {
			// Points contacts back at origContactList. That undoes the list swap ContactsFilter
			// makes in publishResults.
			contacts = origContactList;
		}


		@Override
		public int getCount() {
			return contacts.size();
		}

		@Override
		public Object getItem(int position) {
			// Positions inside the list return its element. Any other position is resolved through
			// Compatibility.getContact with the cursor field.
			if (position >= contacts.size()) {
				return Compatibility.getContact(getActivity().getContentResolver(), cursor, position);
			} else {
				return contacts.get(position);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public class ViewHolder {
			TextView name;
			ImageView icon;
		}

		/**
		 * Recycles rows through ViewHolder: a new row is inflated only when convertView is null.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Contact contact = (Contact) getItem(position);
			View view = convertView;
			ConnectMeUtil connectMEHistory = new ConnectMeUtil(); 
			
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
			ViewHolder holder; 
			if (convertView == null) {
				
				
				view = mInflater.inflate(R.layout.contact_cell, parent, false);
				holder = new ViewHolder();
				holder.name = (TextView) view.findViewById(R.id.name);
				holder.icon = (ImageView) view.findViewById(R.id.icon);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// Overwrites the contact's name with the one ConnectMeUtil resolves from its phone
			// number. Later filtering therefore matches on the resolved name of any row already
			// shown.
			contact.setName(connectMEHistory.getContactName(contact.getPhoneNumber(),context.getContentResolver()));
			holder.name.setText(contact.getName());
			
        	BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString() + "/wave/" + contact.getPhoneNumber());
			
        	db.getPhotoUrlfromDB(contact.getPhoneNumber());
			// The image is looked up by phone number.
			imageLoader.DisplayImage(contact.getPhoneNumber(),holder.icon);
		
			LinearLayout layout = (LinearLayout) view.findViewById(R.id.layout);
			layout.setPadding(0, margin, 0, margin);
			// Taps are handled on the row's layout. The fragment's own onItemClick does nothing.
			layout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
				
					// Example: username "u1" and server "srv" give "u1@srv". The recipient address
					// is built the same way from the phone number.
					String user_from = username+"@"+xmpp_server;
					Contact contact = (Contact)kathiTalkList.getItemAtPosition(position);
					phone_num = contact.getPhoneNumber();
					String user_to = phone_num+"@"+xmpp_server;
					String status = "1";
				
					Bundle bundle = new Bundle();
					bundle.putString("user_to",user_to); 
					bundle.putString("user_from",user_from);
					// The status "1" is passed as the int 1.
					bundle.putInt("user_status", Integer.parseInt(status));
					bundle.putString("user_name", contact.getName());
					
					Intent chatIntent = new Intent(context, ChatActivity.class);
					chatIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  
					chatIntent.putExtras(bundle);
					
					context.startActivity(chatIntent);
					// Removes this fragment right after starting the chat, so going back does not
					// return to it.
					getActivity().getSupportFragmentManager().popBackStackImmediate();

				}
			});
		
			return view;
		}
		
		public void setUserImage(String number, ImageView holder){   
			
			// Reads an image file named after the number under the "wave" folder of external
			// storage. When none decodes, the default icon is used, which is null if the adapter
			// was built while the fragment was detached.
			Bitmap bmp = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString() + "/wave/" + number);
			if(bmp!=null)
				{ 
					holder.setImageBitmap(bmp);
					
				}else{  
					holder.setImageBitmap(bitmapUnknown); 
				}	
		}

		/**
		 * Case-insensitive match on the current contacts list. An empty or null constraint returns
		 * origContactList unchanged.
		 */
		private class ContactsFilter extends Filter {

			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				if ((constraint != null) && (constraint.length() != 0)) {
					List<Contact> nContactList = new ArrayList<Contact>();

					for (Contact p : contacts) {
							if (p.getName().toUpperCase().contains(constraint.toString().toUpperCase())) {
							nContactList.add(p);
						}
					}

					results.values = nContactList;
					results.count = nContactList.size();
				} else {
					results.values = origContactList;
					results.count = origContactList.size();
				}

				return results;
			}

			protected void publishResults(CharSequence constraint, FilterResults results) {
				// With zero matches, contacts is left as it was and the view is only invalidated.
				if (results.count == 0) {
					notifyDataSetInvalidated();
				} else {
					// Replacing contacts breaks its link to origContactList until resetData is
					// called.
					contacts = (List<Contact>) results.values;
					((Activity) context).runOnUiThread(new Runnable() {
						public void run() {
							new KathiTalkAdapter(contacts, false);
							notifyDataSetChanged();
						}
					});
				}
			}
		}
	}
	
	public void getValuesFromPreference(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Missing preferences become "", which yields addresses such as "@" plus the server, or a
		// bare "@".
		xmpp_server = prefs.getString("pref_xmpp_server","");
		username = prefs.getString("pref_username_key","");
	}

	@Override
	public void onClick(View v) {
		

	}

	/**
	 * Row taps are handled by the listener set in getView, so this callback does nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		
	}
}
