/*
 * Shows one contact's details: a cropped round photo, the name, and a single row with the phone
 * number, the contact's local time with a day or night icon, and message and dial buttons.
 * onCreate prepares the database, preferences and default picture, and restarts the XMPP service
 * if a connection object exists but is down. onCreateView only reads the arguments and inflates
 * the layout; onResume then calls displayContact, which rebuilds the row on every resume. The
 * message button can send a chosen contact over XMPP as a JSON chat message, record it in the chat
 * and buddy tables, and then open ChatActivity. Both dial paths start a call only when no call is
 * in progress.
 */
package org.linphone;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.app.wave.ConnectMEPlus;
import com.app.wave.R;
import com.app.wave.RoundImage;
import com.app.wave.chat.ChatActivity;
import com.app.wave.chat.utils.DateTimeUtils;
import com.app.wave.database.DatabaseManager;
import com.app.wave.service.XMPPConnectService;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Vector;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.ui.AddressText;

public class ConnectmeContact extends Fragment implements OnClickListener,Serializable {
	private View view;
	private Contact contact;
	/**
	 * Optional contact passed as "ContactToCopy"; when it is present, tapping the message icon
	 * sends it as a shared contact before the chat opens.
	 */
	private Contact contactToCopy;
	private LayoutInflater inflater;
	private Bitmap bitmapUnknown;
	Context context;
	public DatabaseManager dbManager;
	ConnectMEPlus service;
	/**
	 * Set to "am" or "pm" by displayContact and used in the local time text.
	 */
	String timeIndication;
	SharedPreferences prefs;
	String xmpp_server,username;
	/**
	 * Set only when a countries.json entry matches the dial code, so they keep any earlier value
	 * if nothing matches.
	 */
	String country_name,country_code;
	String zone;
	
	/**
	 * Set to the contact's phone number in displayContact; the dial icon listener reads it when it
	 * is clicked, not when the row is built.
	 */
	String displayednumberOrAddress;
	

	
	/**
	 * Crops the centred square whose side is the shorter dimension. For a 400x300 source, the x
	 * offset is 400/2 - 300/2 = 50, giving a 300x300 square from (50,0); a 300x400 source gets the
	 * same square with a y offset of 50.
	 */
	public Bitmap cropBitmap(Bitmap srcBmp) {
	    Bitmap dstBmp;
	    if (srcBmp.getWidth() >= srcBmp.getHeight()){

	      dstBmp = Bitmap.createBitmap(
	         srcBmp, 
	         srcBmp.getWidth()/2 - srcBmp.getHeight()/2,
	         0,
	         srcBmp.getHeight(), 
	         srcBmp.getHeight()
	      );

	    }else{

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
	
	 @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);

	        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	        dbManager = new DatabaseManager(getActivity().getApplicationContext());
	        service= new ConnectMEPlus();
	        prefs  = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
	        bitmapUnknown = BitmapFactory.decodeResource(getResources(), R.drawable.connectme_icon_contacts_large);
	        
	        // The service is started only when a connection object exists and is not connected; if
	        // the static connection is null, nothing is started here.
	        if (XMPPConnectService.connection != null ) {
				
	        	if (!XMPPConnectService.connection.isConnected()) {

					getActivity().startService(
							new Intent(getActivity(), XMPPConnectService.class));
				}
			}

	    }
	 
	 @Override
	    public void onDetach() {
	    	super.onDetach();
	    	// When this detail view is detached, the activity's current fragment is set back to
	    	// the contacts list.
	    	LinphoneActivity.currentFragment = FragmentsAvailable.CONTACTS;
	    }
	    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		context = getActivity();
		
		// Precondition: the arguments must hold a Contact under "ContactToDisplay", because the
		// log lines below dereference it straight away.
		contact = (Contact) getArguments().getSerializable("ContactToDisplay");
		Log.i("CONTACTdd", "getContactdisplay>>" + contact);
		Log.i("CONTACTdd", "getContactname>>" + contact.getName());
		Log.i("CONTACTdd", "getContactdnumber>>" + contact.getPhoneNumber());

		contactToCopy = (Contact) getArguments().getSerializable("ContactToCopy");
		this.inflater = inflater;
		view = inflater.inflate(R.layout.contact, container, false);
		
		getActivity().setTitle(getResources().getString(R.string.contacts));
		
		LinphoneActivity.instance().setLinphoneContactsPrefered(true);
				
		// The view is returned empty; displayContact fills it from onResume.
		return view;
	}

	/**
	 * Fills the inflated view from the contact field, using the preferences and database opened in
	 * onCreate, so it must run after onCreate and onCreateView.
	 */
	private void displayContact(LayoutInflater inflater, View view) {
		
		Log.i("CONTACT", "getContactdisplay>>" + contact);
		Log.i("CONTACT", "getContactname>>" + contact.getName());
		Log.i("CONTACT", "getContactdnumber>>" + contact.getPhoneNumber());
		
		ImageView contactPicture = (ImageView) view.findViewById(R.id.contactPicture);
		
		// The custom photo is read from the "wave" folder on external storage, in a file named by
		// the phone number.
		Bitmap bmp=BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString()+"/wave/"+contact.getPhoneNumber());
		
		String photoUrl = dbManager.getPhotoUrlfromDB(contact.getPhoneNumber());
		
		// The stored photo is used only if the file decodes and the database holds a non-empty
		// photo URL for the number; otherwise the default icon is shown. Either bitmap is
		// square-cropped and then rounded.
		if (bmp != null && !photoUrl.matches("")) {
			Bitmap newBmp = cropBitmap(bmp);
            RoundImage roundedImage = new RoundImage(newBmp);
            contactPicture.setImageDrawable(roundedImage);
		} else {
			Bitmap newbitmapUnknown = cropBitmap(bitmapUnknown);
	
					RoundImage roundedImage = new RoundImage(newbitmapUnknown);
			        contactPicture.setImageDrawable(roundedImage);

		} 
		// The photo opens full screen.
		contactPicture.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(context, ProfileImageActivity.class).putExtra("number", contact.getPhoneNumber()));
			}
		});
		
		
		final TextView contactName = (TextView) view.findViewById(R.id.contactName);
		
		contactName.setText(contact.getName());

		if(getActivity()!=null)
		{
			InputMethodManager inputMethodManager = (InputMethodManager)  getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(contactName.getWindowToken(), 0);
		}
		
		final TableLayout controls = (TableLayout) view.findViewById(R.id.controls);
		// Clearing the table first stops repeated onResume calls from stacking duplicate rows.
		controls.removeAllViews();

				View v = inflater.inflate(R.layout.contact_control_row, null);
				
				displayednumberOrAddress=contact.getPhoneNumber();
				
				username = prefs.getString("pref_username_key", "");
				
				TextView tv = (TextView) v.findViewById(R.id.numeroOrAddress);
				TextView time = (TextView) v.findViewById(R.id.time);
				
				ImageView message = (ImageView) v.findViewById(R.id.message_icon);
				ImageView dial = (ImageView) v.findViewById(R.id.dial);
				
				ImageView lightIndication = (ImageView) v.findViewById(R.id.light);
				lightIndication.setVisibility(View.INVISIBLE);
				
				message.setVisibility(View.VISIBLE);
				
				tv.setText(displayednumberOrAddress);
				tv.setSelected(true);

				// The tag carries the number to dialListener, so tapping anywhere on the row
				// places a call.
				v.setTag(displayednumberOrAddress);
				v.setOnClickListener(dialListener);
				
				final String contactToCommunicate=displayednumberOrAddress;
				
				PhoneNumberUtil util = PhoneNumberUtil.getInstance();
				String numberToCheck=displayednumberOrAddress;
				try {
					// The stored number is expected to have no leading "+". Adding one lets parse
					// with an empty region read the country code; for example a number beginning
					// "91" gives code 91, which becomes "+91" to compare with dial_code.
					numberToCheck = "+" + numberToCheck;
					String codeToCompare =String.valueOf(util.parse(numberToCheck, "").getCountryCode());
					
					codeToCompare =  "+" + codeToCompare;
					 
					try {
					    String json = loadJSONFromAsset("countries.json");
					    JSONArray jsonarray = new JSONArray(json);

					    // Every entry is scanned, so if several share a dial code, the last one
					    // sets the country name and code.
					    for (int j = 0; j < jsonarray.length(); j++) {
					        JSONObject jo_inside = jsonarray.getJSONObject(j);
					        if(jo_inside.getString("dial_code").equalsIgnoreCase(codeToCompare))
					        {
					        	country_name = jo_inside.getString("name");
					        	country_code = jo_inside.getString("code");
					        }
					    }
					    
					    // latest.json maps country codes under "countries" to objects that hold a
					    // name, an abbr and a zones array.
					    String json_time = loadJSONFromAsset("latest.json");
					    JSONObject json_countries = new JSONObject(json_time);
					    JSONObject countries = json_countries.getJSONObject("countries");
					    JSONObject abbr = countries.getJSONObject(country_code);
					    
					    String countryName = abbr.getString("name");
					    String abbrCode = abbr.getString("abbr");
					    
					    if(abbrCode.equalsIgnoreCase(country_code))
					    {
					    	// Only the first listed zone is used, so for countries with several
					    	// zones the time shown is that zone's time.
					    	zone = abbr.getJSONArray("zones").getString(0);
					    	Calendar c = Calendar.getInstance(TimeZone.getTimeZone(zone));

					    	// AM_PM is 0 for AM, and HOUR runs from 0 to 11. At 14:05 local time
					    	// this gives hour 2 and PM, so the text reads "02:05 pm" followed by
					    	// the country name, and the day icon is shown because 2 < 6. Noon and
					    	// midnight show as "00".
					    	int timeIndicator = c.get(Calendar.AM_PM);
					    	int hour = c.get(Calendar.HOUR);
					    	String hours = String.valueOf(hour);
					    	// Pads single digits so that hours and minutes always have two
					    	// characters.
					    	if(hours.length()==1)
					    	{
					    		hours="0"+hours;
					    	}
					    	String minutes = String.valueOf(c.get(Calendar.MINUTE));
					    	if(minutes.length()==1)
					    	{
					    		minutes="0"+minutes;
					    	}
					    					    		
					    	// Day icon from 6 am to 6 pm in the contact's time zone, night icon otherwise
					    	if(timeIndicator==0)
					    	{
					    		timeIndication = "am";
					    		if(hour>=6)
					    		{
					    			lightIndication.setImageDrawable(getResources().getDrawable(R.drawable.day));
					    			lightIndication.setVisibility(View.VISIBLE);
					    		}
					    		else
					    		{
					    			lightIndication.setImageDrawable(getResources().getDrawable(R.drawable.night));
					    			lightIndication.setVisibility(View.VISIBLE);
					    		}
					    	}
					    	else
					    	{
					    		timeIndication = "pm";
					    		if(hour<6)
					    		{
					    			lightIndication.setImageDrawable(getResources().getDrawable(R.drawable.day));
					    			lightIndication.setVisibility(View.VISIBLE);
					    		}
					    		else
					    		{
					    			lightIndication.setImageDrawable(getResources().getDrawable(R.drawable.night));
					    			lightIndication.setVisibility(View.VISIBLE);
					    		}
					    	}
					    	
					    	time.setText(hours+":"+minutes+" "+timeIndication+" "+countryName);
					    }				    
					} catch (JSONException e1) {
					    e1.printStackTrace();
					}
				
				} catch (NumberParseException e1) {
					e1.printStackTrace();
				}

				
				
				message.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						
					// Preferences are re-read at click time, so the current server and username
					// form the JIDs.
					SharedPreferences  prefs  = PreferenceManager.getDefaultSharedPreferences(context);
				  	xmpp_server = prefs.getString("pref_xmpp_server", "");
				  	
				    username = prefs.getString("pref_username_key", "");
					
					final String user_from = username+"@"+xmpp_server;
					final String user_to = contactToCommunicate+"@"+xmpp_server;
					
				
					// The status is always "1"; it is passed to ChatActivity as user_status.
					String status="1";
							
					// A contact is shared only when there is both a contact to copy and a
					// connection; otherwise the chat just opens.
					if(contactToCopy!=null && XMPPConnectService.connection!=null)
					{
						
						String name=contactToCopy.getName();
						String number=contactToCopy.getPhoneNumber();
						
						double chat_date = DateTimeUtils.getCurrentDate();
						double chat_time = DateTimeUtils.getCurrentTime();
							
						String timeStampSave = new SimpleDateFormat(
								"ddMMyyhhmmss").format(Calendar
								.getInstance().getTime());
							
						try {
											
							// The body is JSON with zero coordinates, the shared contact's name
							// and number, and the current date and time.
							JSONObject messageJSON=new JSONObject();
							
							messageJSON.put("latitude", 0.0);
							messageJSON.put("longitude", 0.0);
							messageJSON.put("sharedContactName", name);
							messageJSON.put("sharedContactNumber", number);
							messageJSON.put("date", chat_date);
							messageJSON.put("time", chat_time);
							
							final String chatMessage=messageJSON.toString();
							
							Message msg = new Message(user_to, Message.Type.chat);
									    		
							msg.setFrom(XMPPConnectService.connection.getUser());
							msg.setBody(chatMessage);
									    		
							// The message carries a delivery receipt request before it is sent.
							DeliveryReceiptRequest receipt = new DeliveryReceiptRequest();
							msg.addExtension(receipt);
									    		
							DeliveryReceiptManager.addDeliveryReceiptRequest(msg);
							msg.addExtension(new DeliveryReceipt(msg.getPacketID()));
									    		
							XMPPConnectService.connection.sendPacket(msg);
							
							// The order of values matters: indexes 0, 1 and 4 (date, time and the
							// "Contact" type) are read back below for the duplicate check, and the
							// packet ID sits at index 10.
							Vector<Object> chatValues = new Vector<Object>();
							chatValues.add(chat_date); 
							chatValues.add(chat_time); 
							chatValues.add(user_to); 
							chatValues.add(user_from); 
							chatValues.add("Contact"); 
							chatValues.add(0.0); 
							chatValues.add(0.0); 
							chatValues.add("Sending");
							chatValues.add("outgoing");
							chatValues.add("1");
							chatValues.add(msg.getPacketID());
							chatValues.add(name); 
							chatValues.add(number); 
								
							String date = chatValues.get(0).toString();
							String time = chatValues.get(1).toString();
							String chat = chatValues.get(4).toString();
								
							// The row is inserted only if no chat with the same date, time and
							// type already exists, so a repeated send in the same instant is not
							// stored twice.
							boolean checkChat = XMPPConnectService.dbManager.checkChatExists(date,time,chat);
								
							if(!checkChat)
							{
								XMPPConnectService.dbManager.insertChatData(chatValues);
							}
							
						    Vector<Object> buddyValues = new Vector<Object>();
							
							buddyValues.add(username);
							buddyValues.add(user_to.substring(0, user_to.indexOf("@")));
							buddyValues.add(user_to);
							buddyValues.add("Contact");
							buddyValues.add(chat_date);
							buddyValues.add(chat_time);
							
							String unreadCounter_date=String.valueOf(chat_date)+String.valueOf(chat_time);
							
							// The buddy entry is inserted the first time and updated after that:
							// its number is user_to and its name the part before "@".
							boolean checkBuddies = XMPPConnectService.dbManager.checkBuddyExists(user_to);
							
							if(!checkBuddies)
							{
								XMPPConnectService.dbManager.insertBuddyDetails(buddyValues);
							}
							
							else
							{
								
								XMPPConnectService.dbManager.updateBuddyDetails(buddyValues,user_to.substring(0, user_to.indexOf("@")));
							}
						}catch (SmackException.NotConnectedException e) {	
							e.printStackTrace();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}					
					Bundle bundle = new Bundle();
				   	bundle.putString("user_to", user_to);
				   	bundle.putString("user_from", user_from);
				   	bundle.putInt("user_status",Integer.parseInt(status));	
				   	bundle.putString("user_name", contact.getName());
				   				    	
			    	Intent chatIntent = new Intent(context,ChatActivity.class);
			 
			    	// CLEAR_TOP removes any activities above an existing ChatActivity on the
			    	// stack.
			    	chatIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    	chatIntent.putExtras(bundle);
			    	
			    	
			    	context.startActivity(chatIntent);
					
					}
				});
				
				dial.setOnClickListener(new OnClickListener() {
					
					public void onClick(View v) {
						
						
						// Unlike dialListener, this path keeps any "+" in the number and does not
						// check that LinphoneActivity is instantiated.
						InputMethodManager inputMethodManager = (InputMethodManager)  getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(contactName.getWindowToken(), 0);
						
						LinphoneManager.AddressType address = new AddressText(context, null);
						address.setDisplayedName("FavoriteContact");
						address.setText(displayednumberOrAddress);
						
						// A new call is placed only when no call is active; otherwise the tap does
						// nothing.
						if (LinphoneManager.getLc().getCallsNb() == 0) {
							LinphoneManager.getInstance().newOutgoingCall(address);
						}

					}
				});
				
				controls.addView(v);
	}
	
	/**
	 * Reads a whole asset into a buffer sized by available() and decodes it as UTF-8. It returns
	 * null if the asset cannot be opened or read, and callers pass the result straight to the JSON
	 * constructors.
	 */
	public String loadJSONFromAsset(String filename) {
	    String json = null;
	    try {

	        InputStream is = context.getResources().getAssets().open(filename);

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
	 * Dials the number stored in the row's tag after removing every "+" sign, and only while
	 * LinphoneActivity exists and no call is active.
	 */
	private OnClickListener dialListener = new OnClickListener() {
		public void onClick(View v) {
			if (LinphoneActivity.isInstanciated()) {
				String number = LinphoneManager.removePlusSymbol(v.getTag().toString());
				number = number.replace("+", "");
				LinphoneManager.AddressType addressTocall = new AddressText(context, null);
				addressTocall.setDisplayedName("FavoriteContact");
				addressTocall.setText(number);
				if (LinphoneManager.getLc().getCallsNb() == 0) {
					LinphoneManager.getInstance().newOutgoingCall(addressTocall);
				}
			}
		}
	};

	
	/**
	 * The contact view is rebuilt on each resume, so the local time and the photo are refreshed
	 * whenever the fragment returns.
	 */
	@Override
	public void onResume() {
		super.onResume();

		getActivity().setTitle(getResources().getString(R.string.contacts));
		
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		
		if (LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().selectMenu(FragmentsAvailable.CONTACT);
		}
		// A contact with a null or empty name makes the activity show the contacts list, but the
		// code below still runs.
		if (contact != null && (contact.getName() == null || contact.getName().equals(""))) {
			LinphoneActivity.instance().displayContacts(false);
		}
		displayContact(inflater, view);
	}

	@Override
	public void onClick(View v) {
				
		// No view IDs are handled, so every click falls to the default branch.
		switch (v.getId()) {
		default:
			break;
		}
	}	
}
