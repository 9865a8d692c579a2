/*
 * Lists BuddyValueHolder entries as helpdesk conversation rows: every row shows the same rounded
 * app icon and a fixed title, a shortened last message with smileys, a Today/Yesterday/date label
 * with time, and an unread badge from DatabaseManager. Tapping a row writes the chosen entry into
 * the shared chat_to and buddyName fields and resolves the contact name from the phone book.
 * goToChatActivity then builds the ChatActivity intent from those fields plus the username and
 * server read from preferences at construction. filterBuddies rebuilds the caller's list in place
 * from the arraylist snapshot taken in the constructor.
 */
package com.app.wave.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.wave.ConnectMEPlus;
import com.app.wave.R;
import com.app.wave.RoundImage;
import com.app.wave.chat.ChatActivity;
import com.app.wave.chat.ChatContactsList;
import com.app.wave.chat.utils.ConnectMeChatUtils;
import com.app.wave.database.DatabaseManager;
import com.app.wave.models.BuddyValueHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HelpDeskAdapter extends ArrayAdapter<String>{
	
	Context myContext;
	String chat_to;
	String chat_from;
	String lastConversation;
	String buddyName;
	DatabaseManager dbManager;
	String username;
	String xmpp_server;
	ConnectMEPlus connectMEOBJ;
	List<BuddyValueHolder> buddyValues;
	private Bitmap bitmapUnknown, waveBitmap;
	private ArrayList<BuddyValueHolder> arraylist;

	public HelpDeskAdapter(Context context, int textViewResourceId, List<BuddyValueHolder> objects) {
		// objects is not passed to super; getCount and getItem read buddyValues directly.
		super(context, textViewResourceId);

		myContext = context;
		buddyValues = objects;
		arraylist = new ArrayList<BuddyValueHolder>();
		arraylist.addAll(objects);
		dbManager = new DatabaseManager(myContext);
		connectMEOBJ = new ConnectMEPlus();
		bitmapUnknown = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.connectme_icon_contacts_large);
		// Decoded once; getView crops and rounds this same bitmap for every row.
		waveBitmap = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.app_icon);
		getValuesFromPreference();		
	}
	
	// Crops the bitmap to a centred square
	public Bitmap cropBitmap(Bitmap srcBmp){
		Bitmap dstBmp;
		// Landscape or square source: the side is the height and x is half the width surplus, e.g.
		// 400x300 gives x = 200 - 150 = 50, a 300x300 square from (50, 0).
		if (srcBmp.getWidth() >= srcBmp.getHeight()){

		  dstBmp = Bitmap.createBitmap(
		     srcBmp, 
		     srcBmp.getWidth()/2 - srcBmp.getHeight()/2,
		     0,
		     srcBmp.getHeight(), 
		     srcBmp.getHeight()
		     );

		}else{

		  // Portrait source: e.g. 300x500 gives y = 250 - 150 = 100, a 300x300 square from (0,
		  // 100).
		  dstBmp = Bitmap.createBitmap(
		     srcBmp,
		     0, 
		     srcBmp.getHeight()/2 - srcBmp.getWidth()/2,
		     srcBmp.getWidth(),
		     srcBmp.getWidth() 
		     );
		}
		
		return dstBmp;
	}

	public int getCount() {
		return buddyValues.size();
	}

	public String getItem(int position) { 
		return String.valueOf(buddyValues.get(position));
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View v = convertView;
		if(v==null){

			LayoutInflater vi = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.helpdesk_convlist_item, null);

		}

		TextView txtBuddyName = (TextView) v.findViewById(R.id.txt_buddy_name);
		TextView txtRecentChat = (TextView) v.findViewById(R.id.txt_last_chat);
		TextView txtTime = (TextView) v.findViewById(R.id.txt_time);
		TextView txtDate = (TextView) v.findViewById(R.id.txt_date);
		TextView txt_chat_num = (TextView) v.findViewById(R.id.txt_chat_num);
		ImageView imgBuddyImage = (ImageView) v.findViewById(R.id.img_buddyImage);
		
		// The crop and RoundImage are rebuilt on each bind, and the picture does not depend on the
		// row's buddy.
		Bitmap newbitmapUnknown = cropBitmap(waveBitmap);
		RoundImage roundedImage = new RoundImage(newbitmapUnknown);
		imgBuddyImage.setImageDrawable(roundedImage);
		
		buddyValues.get(position).getBuddyNumber();
		
		txtBuddyName.setText("Wave Messenger");
		
		// getRecentChat must not return null, since equals is called on the result.
		lastConversation = buddyValues.get(position).getRecentChat();

		if (lastConversation.equals("")){
			txtRecentChat.setText("Welcome to Wave Messenger");
			txtDate.setText("");
			txtTime.setText("");
		}else{
			// A message longer than 24 characters is cut to its first 24 and ".." is added, so a
			// 30-character message shows as 26 characters.
			if(lastConversation.length() > 24 ){		
				lastConversation = lastConversation.substring(0, 24);
				lastConversation = lastConversation+"..";
			}else{
				lastConversation = lastConversation;
			}

			// getSmiledText turns the shortened text into a Spannable before it is shown.
			Spannable spannedText = ConnectMEPlus.getSmiledText(myContext, lastConversation);
			txtRecentChat.setText(spannedText);
			
			String date_time = buddyValues.get(position).getDateTime();
			// The value is epoch milliseconds as a string; Long.valueOf throws
			// NumberFormatException if it is not numeric.
			if(!date_time.equals("")){

				String date = ConnectMeChatUtils.convertMillisToDateString(Long.valueOf(date_time), "dd-MM-yyyy");
				String time = ConnectMeChatUtils.convertMillisToDateString(Long.valueOf(date_time), "h:mm a");

				// c1 is now minus one day; Calendar.add rolls the year too, so comparing year and
				// day-of-year with c2 still tests "yesterday" across New Year.
				Calendar c1 = Calendar.getInstance();
				c1.add(Calendar.DAY_OF_YEAR, -1);

				// Reparsing the formatted date drops the time of day, so only the calendar day is
				// compared.
				Date chat_date = ConnectMeChatUtils.getDatefromString(date, "dd-MM-yyyy");
				Calendar c2 = Calendar.getInstance();
				c2.setTime(chat_date);

				if(c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
						c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)){

					txtDate.setText("Yesterday");
				}else{

					// "Today" is found by comparing the formatted strings in the same pattern,
					// tested only after the Yesterday check.
					if(ConnectMeChatUtils.getCurrentDateTime("dd-MM-yyyy").equals(date)){
						txtDate.setText("Today");
					}else{
						txtDate.setText(date);
					}
				}
				txtTime.setText(time);

			}else{
				txtDate.setText("");
				txtTime.setText("");
			}

		}

		// Preferences are read again on every bind into locals; this xmpp_server shadows the field
		// of the same name.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
		String xmpp_server = preferences.getString("pref_xmpp_server", "");
		String xmpp_username = preferences.getString("pref_username_key", "");

		chat_to = buddyValues.get(position).getName();
		buddyName = buddyValues.get(position).getBuddyName();
		
		chat_from = xmpp_username+"@"+xmpp_server;

		String unreadCount = dbManager.getUnreadMsgCount(chat_to);
		
		// Only the exact string "0" hides the badge; any other count is shown on the count
		// background.
		if(!unreadCount.equals("0")){
			txt_chat_num.setText(unreadCount);
			txt_chat_num.setBackgroundResource(R.drawable.count_bckgrnd);
		}else{
			txt_chat_num.setText("");
			// A fully transparent background hides the badge area.
			txt_chat_num.setBackgroundColor(Color.parseColor("#00000000"));	
		}

		RelativeLayout layHolder = (RelativeLayout) v.findViewById(R.id.holder);

		layHolder.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// These field writes are what goToChatActivity reads, so they must happen before
				// that call; buddyName is "" when the number has no contact.
				chat_to = buddyValues.get(position).getName();
				String buddyNumber =  buddyValues.get(position).getBuddyNumber();
				buddyName = getContactName(buddyNumber);
				goToChatActivity();

			}
		});

		return v;

	}
	
	public void deleteConversation(String buddyName, String chat_to, String chat_from){  
		// The conversation row is deleted by the buddyName argument and the history by the from/to
		// pair.
		dbManager.deleteConversation(buddyName);
		dbManager.deleteAllChatHistory(chat_from, chat_to);
		ChatContactsList contactList = new ChatContactsList();
		contactList.addValuesToBuddyList();
	}
	
	// Filters the list by buddy name
	public void filterBuddies(String charText) {
		// Both sides are lowercased with the default locale, so matching ignores case: "ann"
		// matches "Joanne".
		charText = charText.toLowerCase(Locale.getDefault());
		// buddyValues is the caller's list, so this clear and refill change it in place; an empty
		// query restores every entry from the snapshot.
		buddyValues.clear();
		if (charText.length() == 0) {
			buddyValues.addAll(arraylist);
		} 
		else 
		{
			for (BuddyValueHolder wp : arraylist) 
			{
				if (wp.getBuddyName().toLowerCase(Locale.getDefault()).contains(charText)) 
				{
					buddyValues.add(wp);
				}
			}
		}
		// Notifying makes the ListView call getCount and getView again on the filtered list.
		notifyDataSetChanged();
	}
	
	public void goToChatActivity(){

		// username and xmpp_server are the values read at construction, not the ones getView reads
		// on each bind.
		String user_from = username+"@"+xmpp_server;
		String user_to = chat_to;
		String status;
		
		status = "1";

		ConnectMEPlus.isFromChatPush = "not_from_chat_push";

		Bundle extras = new Bundle();
		extras.putString("user_to",user_to);
		extras.putString("user_from",user_from);
		// status is fixed at "1", so user_status is always the int 1.
		extras.putInt("user_status",Integer.parseInt(status));
		extras.putString("user_name", buddyName);

		Intent chatIntent = new Intent(myContext,ChatActivity.class);
		// NEW_TASK lets the activity start from a non-Activity context; SINGLE_TOP reuses a
		// ChatActivity already at the top, delivering the intent to its onNewIntent.
		chatIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		chatIntent.putExtras(extras);
		
		myContext.startActivity(chatIntent);
	}
	
	public void getValuesFromPreference(){

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(myContext);
		xmpp_server = preferences.getString("pref_xmpp_server", "");
		username = preferences.getString("pref_username_key", "");
	}
	
	public String getContactName(String phoneNumber) {
		Uri mBaseUri = Contacts.Phones.CONTENT_FILTER_URL;
		String[] projection = new String[] { android.provider.Contacts.People.NAME };
		String nameToBeReturned = "";
		// Use the newer ContactsContract lookup when it is available
		try {
			Class<?> c = Class.forName("android.provider.ContactsContract$PhoneLookup");
			// The argument to get is ignored for this static field; if anything throws, the legacy
			// URI and projection are kept.
			mBaseUri = (Uri) c.getField("CONTENT_FILTER_URI").get(mBaseUri);
			projection = new String[] {"display_name"};
		} catch (Exception e) {
		}
		Uri uri = Uri.withAppendedPath(mBaseUri, Uri.encode(phoneNumber));
		Cursor cursor = myContext.getContentResolver().query(uri, projection, null, null, null);
		// Only column 0 of the first match is taken; with no match "" is returned.
		if (cursor.moveToFirst()) {
			nameToBeReturned = cursor.getString(0);
		}

		cursor.close();
		return nameToBeReturned;
	}

}
