/*
 * Binds a list of GroupInfoHolder entries to chatroom_item rows: each row shows the group's
 * subject and a fixed placeholder in the last-chat text. Tapping a row opens the group info page
 * through LinphoneActivity, passing that entry's name and subject. The caller's list is kept by
 * reference and drives the row count, while a separate copy is taken into arraylist at
 * construction. The XMPP server and username are read from default preferences once, in the
 * constructor. The remaining helpers delete a stored conversation, load a saved avatar from
 * external storage, and look up a phone-book name for a number.
 */
package com.app.wave.adapters;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.wave.ConnectMEPlus;
import com.app.wave.R;
import com.app.wave.chat.ChatContactsList;
import com.app.wave.chat.valueholders.GroupInfoHolder;
import com.app.wave.database.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

import org.linphone.LinphoneActivity;

public class GroupListAdapter extends ArrayAdapter<String>{
	
	Context myContext;
	String chat_to;
	String chat_from;
	String lastConversation;
	DatabaseManager dbManager;
	String username;
	String xmpp_server;
	ConnectMEPlus connectMEOBJ;
	List<GroupInfoHolder> grpInfo;
	String jabberID;
	String nameOnToast;
	String subject;
	private Bitmap bitmapUnknown;
	NotificationManager notificationManager;
	public static final int NOTIFICATION_ID = 0;
	private ArrayList<GroupInfoHolder> arraylist;

	public GroupListAdapter(Context context, int textViewResourceId, List<GroupInfoHolder> objects) {
		// The objects list is not handed to super, so ArrayAdapter's own list stays empty and
		// getCount and getItem are overridden to read grpInfo instead.
		super(context, textViewResourceId);

		myContext = context;
		// grpInfo is the caller's list itself, so later changes the caller makes show up after
		// notifyDataSetChanged; arraylist is a snapshot copied at this moment.
		grpInfo = objects;
		arraylist = new ArrayList<GroupInfoHolder>();
		arraylist.addAll(objects);
		dbManager = new DatabaseManager(myContext);
		connectMEOBJ = new ConnectMEPlus();
		// Decoded once and reused as the fallback picture in setUserImage.
		bitmapUnknown = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.default_icon_contact);
		getValuesFromPreference();
	}

	public int getCount() {
		return grpInfo.size();
	}

	public String getItem(int position) { 
		// The row item is the holder's string form via String.valueOf, which yields "null" for a
		// null element.
		return String.valueOf(grpInfo.get(position));
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A recycled row is reused as is; a new one is inflated only when the list passes none.
		View v = convertView;
		if(v==null){

			LayoutInflater vi = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.chatroom_item, null);

		}

		TextView txtBuddyName = (TextView) v.findViewById(R.id.txt_buddy_name);
		TextView txtRecentChat = (TextView) v.findViewById(R.id.txt_last_chat);
		TextView txt_chat_num = (TextView) v.findViewById(R.id.txt_chat_num);
		ImageView imgBuddyImage = (ImageView) v.findViewById(R.id.img_buddyImage);

		// jabberID and subject are fields overwritten on every bind, so afterwards they hold the
		// last bound row's values, not a particular row's.
		jabberID = grpInfo.get(position).getName();
		subject = grpInfo.get(position).getSubject();

		txtBuddyName.setText(subject);		
		txtRecentChat.setText("____:___");
		
		RelativeLayout layHolder = (RelativeLayout) v.findViewById(R.id.holder);

		// A new listener replaces any earlier one on a recycled row; it reads grpInfo at click
		// time at the captured position, so a list changed before the click yields whatever entry
		// then sits at that index.
		layHolder.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				goToGroupPage(grpInfo.get(position).getName(),grpInfo.get(position).getSubject());
			}
		});

		return v;

	}

	public void deleteConversation(String buddyName, String buddyNumber, String chat_to, String chat_from){
		// The conversation is removed by the number argument, the history by the from/to pair; a
		// fresh ChatContactsList then rebuilds the buddy list.
		dbManager.deleteConversation(buddyNumber);
		dbManager.deleteAllChatHistory(chat_from, chat_to);
		ChatContactsList contactList = new ChatContactsList();
		contactList.addValuesToBuddyList();
	}
	
	public void setUserImage(String number, ImageView holder){
		
		Bitmap bmp = null;
		// The file is named after the number under the wave folder of external storage; decodeFile
		// gives null when it is missing or not an image.
		bmp = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString()+"/wave/"+ number);
		String photoUrl = dbManager.getPhotoUrlfromDB(number);
		// The stored picture is used only if it decoded and the database holds a non-empty photo
		// URL (matches("") is true only for the empty string); otherwise the fallback icon is
		// shown.
		if(bmp != null && !photoUrl.matches("")){
			holder.setImageBitmap(bmp);
		}else{
			holder.setImageBitmap(bitmapUnknown);
		}
	}
	
	public void goToGroupPage(String jabberID, String subject){

		LinphoneActivity.instance().addGroupInfoPage(jabberID, subject);
	}
	
	public void getValuesFromPreference(){

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(myContext);
		// Both keys default to the empty string when absent.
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
			// CONTENT_FILTER_URI is a static field, so the object passed to get is ignored; if any
			// step throws, the legacy URI and People.NAME projection stay in effect.
			mBaseUri = (Uri) c.getField("CONTENT_FILTER_URI").get(mBaseUri);
			projection = new String[] {"display_name"};
		} catch (Exception e) {
		}
		// The number is URI-encoded and appended as the last path segment, so "+1 555" becomes
		// "%2B1%20555".
		Uri uri = Uri.withAppendedPath(mBaseUri, Uri.encode(phoneNumber));
		Cursor cursor = myContext.getContentResolver().query(uri, projection, null, null, null);
		if (cursor.moveToFirst()) {
			// Only column 0 of the first matching row is used; with no match the result stays "".
			nameToBeReturned = cursor.getString(0);
		}

		cursor.close();
		return nameToBeReturned;
	}
}
