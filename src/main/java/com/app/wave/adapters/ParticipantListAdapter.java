/*
 * Shows ParticipantnfoHolder entries as participant_item rows with the member's name, an ADMIN
 * label for admins, and a rounded avatar. Each bind first puts the rounded default icon in place,
 * then setUserImage replaces it when an image file named after the participant number exists in
 * the wave folder of external storage. cropBitmap feeds a centred square into RoundImage for every
 * avatar shown. The caller's list is kept by reference and sizes the adapter, and preferences are
 * read once at construction.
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
import android.widget.TextView;

import com.app.wave.ConnectMEPlus;
import com.app.wave.R;
import com.app.wave.RoundImage;
import com.app.wave.chat.valueholders.ParticipantnfoHolder;
import com.app.wave.database.DatabaseManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.linphone.LinphoneActivity;

public class ParticipantListAdapter extends ArrayAdapter<String>{
	
	Context myContext;
	String chat_to;
	String chat_from;
	String lastConversation;
	DatabaseManager dbManager;
	String username;
	String xmpp_server;
	ConnectMEPlus connectMEOBJ;
	List<ParticipantnfoHolder> partInfo;
	String jabberID;
	String nameOnToast;
	String subject;
	/**
	 * Shared by every setUserImage call and overwritten on each one.
	 */
	Bitmap bmp =null;
	String jabName = "";
	private Bitmap bitmapUnknown;
	NotificationManager notificationManager;
	public static final int NOTIFICATION_ID = 0;
	private ArrayList<ParticipantnfoHolder> arraylist;

	public ParticipantListAdapter(Context context, int textViewResourceId, List<ParticipantnfoHolder> objects) {
		// objects is not passed to super; the overridden getCount and getItem read partInfo.
		super(context, textViewResourceId);

		myContext = context;
		partInfo = objects;
		arraylist = new ArrayList<ParticipantnfoHolder>();
		arraylist.addAll(objects);
		dbManager = new DatabaseManager(myContext);
		connectMEOBJ = new ConnectMEPlus();
		bitmapUnknown = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.default_icon_contact);
		getValuesFromPreference();
	}

	public int getCount() {
		return partInfo.size();
	}

	public String getItem(int position) { 
		return String.valueOf(partInfo.get(position));
	}
	
	/**
	 * Returns the holder itself, whereas getItem returns only its string form.
	 */
	public ParticipantnfoHolder getItemAtPosition(int position){
		return partInfo.get(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View v = convertView;
		if(v==null){

			LayoutInflater vi = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.participant_item, null);
		}

		TextView txtBuddyName = (TextView) v.findViewById(R.id.txt_buddy_name);
		TextView txtIsAdmin = (TextView) v.findViewById(R.id.txt_isadmin);
		
		ImageView imgBuddyImage = (ImageView) v.findViewById(R.id.img_buddyImage);
		
		// The default is set first so that a recycled row keeps no earlier participant's avatar
		// when no image replaces it.
		Bitmap newbitmapUnknown = cropBitmap(bitmapUnknown);
		RoundImage roundedImage = new RoundImage(newbitmapUnknown);
		imgBuddyImage.setImageDrawable(roundedImage);
		
		jabberID = partInfo.get(position).getMemberJid();
		jabName = partInfo.get(position).getJabName();
		
		// The file is <external storage>/wave/<participant number>; setUserImage checks the same
		// path again.
		File imgFile = new File(Environment.getExternalStorageDirectory().toString()+"/wave/"+ partInfo.get(position).getParticipantNo());
		if(imgFile.exists()){
			setUserImage(partInfo.get(position).getParticipantNo(),imgBuddyImage);
		}

		txtBuddyName.setText(jabName);
		
		if(partInfo.get(position).getIsAdmin()){
			txtIsAdmin.setText("ADMIN");
		}else{
			txtIsAdmin.setText("");
		}

		return v;

	}
	
	public void setUserImage(String number, ImageView holder){
		
		// The photo URL is fetched before the file check, so it is looked up even when no file
		// exists.
		String photoUrl = dbManager.getPhotoUrlfromDB(number);
		File file = new File(Environment.getExternalStorageDirectory().toString()+"/wave/"+ number);
		if(file.exists()){
			bmp = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString()+"/wave/"+number);
			// Preferred case: the file decoded and the database has a non-empty photo URL.
			if(bmp != null && !photoUrl.matches("")){	
				
				Bitmap newBmp = cropBitmap(bmp);
		    	
				RoundImage roundedImage = new RoundImage(newBmp);
				holder.setImageDrawable(roundedImage);
				
			}else if(bmp != null && number.length() > 11){
				
				// Reached with an empty photo URL when the number is longer than 11 characters,
				// e.g. a 12-character number still shows its file; otherwise nothing is set and
				// the holder keeps its current image.
				Bitmap newBmp = cropBitmap(bmp);
		    	
				RoundImage roundedImage = new RoundImage(newBmp);
				holder.setImageDrawable(roundedImage);
				
			}
			
		}else{
			
			// With no file the rounded default icon is shown.
			Bitmap newbitmapUnknown = cropBitmap(bitmapUnknown);
			RoundImage roundedImage = new RoundImage(newbitmapUnknown);
			holder.setImageDrawable(roundedImage);
		}
	}
	
	public void goToGroupPage(String jabberID, String subject){

		LinphoneActivity.instance().addGroupInfoPage(jabberID, subject);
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
			// The argument to get is ignored for this static field; on any exception the legacy
			// URI and projection stay.
			mBaseUri = (Uri) c.getField("CONTENT_FILTER_URI").get(mBaseUri);
			projection = new String[] {"display_name"};
		} catch (Exception e) {
		}
		Uri uri = Uri.withAppendedPath(mBaseUri, Uri.encode(phoneNumber));
		Cursor cursor = myContext.getContentResolver().query(uri, projection, null, null, null);
		if (cursor.moveToFirst()) {
			nameToBeReturned = cursor.getString(0);
		}else{
			// With no matching contact the number itself is returned, so callers never get "".
			nameToBeReturned = phoneNumber;
		}

		cursor.close();
		return nameToBeReturned;
	}
	
	// Crops the bitmap to a centred square
	public Bitmap cropBitmap(Bitmap srcBmp){
		Bitmap dstBmp;
		// Landscape or square: e.g. 401x300 gives x = 200 - 150 = 50, and 50 + 300 = 350 stays
		// within the width.
		if (srcBmp.getWidth() >= srcBmp.getHeight()){

		  dstBmp = Bitmap.createBitmap(
		     srcBmp, 
		     srcBmp.getWidth()/2 - srcBmp.getHeight()/2,
		     0,
		     srcBmp.getHeight(), 
		     srcBmp.getHeight()
		     );

		}else{

		  // Portrait: e.g. 300x500 gives y = 250 - 150 = 100, a 300x300 square from (0, 100).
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
	
	
}
