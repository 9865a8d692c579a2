/*
 * Turns incoming GCM push messages into Android notifications for group chat, one-to-one chat,
 * incoming calls and missed calls. onMessageReceived reads the keys "x", "m" and "y" from the data
 * bundle and stores the bundle, a fresh DataBaseUtils and the "isVerified" flag in instance
 * fields. It then routes to sendGroupNotification or sendNotification, which read those fields, so
 * they only work after onMessageReceived has set them. Each send path stores the peer and the text
 * through DataBaseUtils, builds a notification whose tap opens LinphoneActivity, and copies the
 * conversation details into static fields on ConnectMEPlus.
 */
package com.app.wave.chat.gcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.provider.Settings;
import android.util.Log;

import com.app.wave.ConnectMEPlus;
import com.app.wave.R;
import com.app.wave.chat.ChatActivity;
import com.app.wave.chat.GroupChatActivity;
import com.app.wave.chat.utils.ConnectMeChatUtils;
import com.app.wave.chat.utils.DataBaseUtils;
import com.google.android.gms.gcm.GcmListenerService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.linphone.LinphoneActivity;

public class GCMNotificationIntentService extends GcmListenerService {
	
	public static final String TAG = "GCMNotificationIntentService";
	private NotificationManager mNotificationManager;
    Notification.Builder builder;
    DataBaseUtils databaseUtils;
    /**
     * Set from the "isVerified" preference on every message, defaulting to false. It gates the
     * chat, group and calling notifications but not the missed-call one.
     */
    public boolean userRegistered;
    /**
     * Fixed ids, so a new notification of a kind replaces the one already shown. Group and
     * one-to-one chat share id 0, and the missed-call path cancels id 1.
     */
    public static int CHAT_NOTIFICATION_ID = 0;
    public static int CALLING_NOTIFICATION_ID = 1;
    public static int MISSEDCALL_NOTIFICATION_ID = 2;
    public static boolean silentmode = false;
    /**
     * The bundle of the message being handled. The send methods read "x" (peer or room name) and
     * "m" (text) from it.
     */
    Bundle extras;
    Map notifHashMap;
    ConnectMeChatUtils utils;
    /**
     * Set to 1 before each notification is built and passed on through the intent extras and
     * ConnectMEPlus.
     */
    int user_status=0;
    String last_name = "";

    
	@Override
	public void onMessageReceived(String from, Bundle data) {
		
		notifHashMap = new HashMap();
		
        	Log.i("wave", "string from >> " + from);
        	Log.i(TAG, "gcm Reached here @@@@@");
        	Log.i(TAG, "gcm Reached here x value @@@@@ >> " + data.getString("x"));
			Log.i("wave", "string user x value >> " + data.getString("x"));
			Log.i("wave", "string user m value >> " + data.getString("m"));
			Log.i("wave", "string user y value >> " + data.getString("y"));
			
			// Recreated for every message with the application context. Both send methods write
			// through it, so it must be assigned before they run.
			databaseUtils = new DataBaseUtils(getApplicationContext());
			
            extras = data;
            
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(GCMNotificationIntentService.this);

			userRegistered = prefs.getBoolean("isVerified", false);
		
		if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
			
			// "m" is the notification text and is passed on as msg. "y" only decides the route.
			String messageType = data.getString("m");
			String y = data.getString("y");
			
			if(y != null) {
				
				if(y.contains("@conference.ec2")) {
					
					Log.i("wave", "string messageType 1>> " + messageType);
					
					
			        if (extras.get("m") != null) {
			        	sendGroupNotification(messageType);
			        }
				
				}
				
				else {
					Log.i("wave", "string messageType 2>> " + messageType);
			        if (extras.get("m") != null) {
			            sendNotification(messageType);
			        } 
				}
			}
			
			else {
				Log.i("wave", "string messageType 3>> " + messageType);
		        if (extras.get("m") != null) {
		            sendNotification(messageType);
		        } 
			}
			
		}
	}
	  
	/**
	 * Looks only at the top running task. It returns true when that task's top activity belongs to
	 * another package, and false when the list is empty or this app is on top.
	 */
	public static boolean isApplicationSentToBackground( Context context) {
	   ActivityManager am = (ActivityManager)        context.getSystemService(Context.ACTIVITY_SERVICE);
	       List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
	       if (!tasks.isEmpty()) {
	           ComponentName topActivity = tasks.get(0).topActivity;
	           if (!topActivity.getPackageName().equals(context.getPackageName())) {
	               return true;
	           }
	       }
	       return false;
	}
	 
	/**
	 * Acts only when the screen is off. The full wake lock with ACQUIRE_CAUSES_WAKEUP turns the
	 * screen on, and the partial lock keeps the CPU running. Both are acquired with a 10000 ms
	 * timeout, so they release themselves after ten seconds.
	 */
	public void wakeUpScreen(){
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		boolean isScreenOn = pm.isScreenOn();
		if (!isScreenOn) {
			PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyLock");
		    wl.acquire(10000);
		    PowerManager.WakeLock wl_cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyCpuLock");
		    wl_cpu.acquire(10000);
		}
	}
	
	/**
	 * Posts a group chat notification. msg is the text from "m", and the room name comes from "x".
	 */
	private void sendGroupNotification(String msg) {		
		
        SharedPreferences sharedpreferences = getSharedPreferences("loggedin_values",Context.MODE_PRIVATE);
		String logged_in_user_email = sharedpreferences.getString("logged_in_user_email", "");
		String logged_in_user = sharedpreferences.getString("logged_in_user", "");
		String xmpp_host = sharedpreferences.getString("xmpp_host", "");
		String package_name = sharedpreferences.getString("package_name", "");
		   
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String country_code = prefs.getString(getString(R.string.KathyPhoneNumber), "");
		String ok_country_code = country_code.replace("+", "");
		
		 String user_to = new String();
		 String user_name = new String();
		 String user_from = new String();
		 
		 String XMPP_USER = "";
		 	
			// "x" must be present in the bundle, because toString is called on the value directly.
			// Example: x " team " is trimmed to "team", which gives user_to
			// "team@conference.<xmpp_host>".
			XMPP_USER = extras.get("x").toString().trim();
			user_name=XMPP_USER;
			user_to = XMPP_USER+"@conference."+xmpp_host;
			user_from = logged_in_user_email+"@"+xmpp_host;
			Log.i("wave", "string user_to >> " + user_to);
			Log.i("wave", "string user_from >> " + user_from);

        mNotificationManager = (NotificationManager)
        		getSystemService(Context.NOTIFICATION_SERVICE);
        
        // The order is the room JID first, then the text. The row is stored before the active and
        // registered check, so it is recorded even when no notification is shown.
        Vector dbvalsFromPushNotf = new Vector();
        dbvalsFromPushNotf.add(user_to);
        dbvalsFromPushNotf.add(msg);
	  	databaseUtils.insertPushNotif(dbvalsFromPushNotf);
        
        Intent intent = null;
        
        user_status = 1;
            
            intent = new Intent(this, LinphoneActivity.class);        

      PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
              PendingIntent.FLAG_UPDATE_CURRENT);

      
      Vector distinctchatvals = new Vector();
      
      distinctchatvals = databaseUtils.getDistinctPushCounts();
      
      // The first two entries of the returned Vector must be numeric strings. Fewer than two
      // entries, or non-numeric text, makes this step throw.
      int sd = Integer.parseInt(distinctchatvals.get(0).toString());
      
      int adp = Integer.parseInt(distinctchatvals.get(1).toString());
      
      new Notification.Builder(this)
      .setSmallIcon(R.drawable.app_icon)
      .setContentTitle(getResources().getString(R.string.app_name))
      .setContentText(msg)
      .setStyle(new Notification.BigTextStyle()
              .bigText(msg))
      .setTicker(extras.get("m").toString())
      .setPriority(Notification.FLAG_HIGH_PRIORITY);
     
      Notification.Builder mNotifBuilder;
      
      // active is compared as the string "false". The notification is built only when the group
      // chat screen is not flagged active and the user is verified.
      if (GroupChatActivity.active.equals("false") && userRegistered == true) {
    		
    		mNotifBuilder = new Notification.Builder(this)
    	      .setSmallIcon(R.drawable.app_icon)
    	      .setContentTitle(getResources().getString(R.string.app_name))
    	      .setContentText(msg)
    	      .setStyle(new Notification.BigTextStyle()
    	              .bigText(msg))
    	      .setTicker(extras.get("m").toString())
    	      .setPriority(Notification.FLAG_HIGH_PRIORITY);
		  
		  Intent new_intent = new Intent(this, LinphoneActivity.class); 
		  Bundle bundle = new Bundle();
		  
                bundle.putString("user_to", user_to);
	  	        bundle.putString("user_from", user_from);
		  		// The room name is looked up as if it were a phone number, and an unmatched name
		  		// becomes "". ConnectMEPlus.user_name below still gets the raw value.
		  		bundle.putString("user_name", getContactName(user_name));
		  		bundle.putInt("user_status", user_status);
		  		bundle.putString("subject", user_to);
		  new_intent.putExtras(bundle);
		  
    	      
    	      // This intent targets the same component with request code 0, like the one built
    	      // just above it. Intent matching ignores extras, so with FLAG_UPDATE_CURRENT both
    	      // share one PendingIntent, and its extras become this bundle.
    	      PendingIntent contactListPendingIntent = 
    		            PendingIntent.getActivity(this, 0, new_intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	      
    	      // These mirror the bundle. The marker "from_group_chat_push" sets this path apart
    	      // from "from_chat_push" and "from_missed_call".
    	      ConnectMEPlus.isFromChatPush = "from_group_chat_push";
    		  ConnectMEPlus.user_to = user_to;
    		  ConnectMEPlus.user_from = user_from;
    		  ConnectMEPlus.user_name = user_name;
    		  ConnectMEPlus.user_status = user_status;
    		  ConnectMEPlus.group_subject = user_to;
    		  
    		  
    	      // Set pending intent into notification builder
    	      mNotifBuilder.setContentIntent(contactListPendingIntent);
    	      // Auto cancels notification tray on click
    	      mNotifBuilder.setAutoCancel(true);
    	      mNotifBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

    	      mNotificationManager.notify(CHAT_NOTIFICATION_ID,
    	              mNotifBuilder.build());
        }
	 }
	
	/**
	 * Posts a one-to-one notification and picks the case from the text. The peer JID is
	 * x@xmpp_host, without the conference part used for groups.
	 */
	private void sendNotification(String msg) {		
        
        SharedPreferences sharedpreferences = getSharedPreferences("loggedin_values",Context.MODE_PRIVATE);
		String logged_in_user_email = sharedpreferences.getString("logged_in_user_email", "");
		String logged_in_user = sharedpreferences.getString("logged_in_user", "");
		String xmpp_host = sharedpreferences.getString("xmpp_host", "");
		String package_name = sharedpreferences.getString("package_name", "");
		   
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String country_code = prefs.getString(getString(R.string.KathyPhoneNumber), "");
		String ok_country_code = country_code.replace("+", "");
	 
     String user_to = new String();
     String user_name = new String();
     String user_from = new String();
     
     String XMPP_USER = "";
     
    	 XMPP_USER = extras.get("x").toString().trim();
    	 
    	 user_to = XMPP_USER+"@"+xmpp_host;
    	 user_name = XMPP_USER;
    	 user_from = logged_in_user_email+"@"+xmpp_host;
		Log.i("wave", "string user_to >> " + user_to);
		Log.i("wave", "string user_from >> " + user_from);
     
        mNotificationManager = (NotificationManager)
        		getSystemService(Context.NOTIFICATION_SERVICE);
        
        Vector dbvalsFromPushNotf = new Vector();
        dbvalsFromPushNotf.add(user_to);
        dbvalsFromPushNotf.add(msg);
	  	databaseUtils.insertPushNotif(dbvalsFromPushNotf);
        
        Intent intent = null;
        
        user_status = 1;
        	
              intent = new Intent(this, LinphoneActivity.class);

      PendingIntent callPendingIntent = PendingIntent.getActivity(this, 0, intent,
              PendingIntent.FLAG_UPDATE_CURRENT);

      
      Vector distinctchatvals = new Vector();
      
      distinctchatvals = databaseUtils.getDistinctPushCounts();
      
      int sd = Integer.parseInt(distinctchatvals.get(0).toString());
      
      int adp = Integer.parseInt(distinctchatvals.get(1).toString());
      new Notification.Builder(this)
      .setSmallIcon(R.drawable.app_icon)
      .setContentTitle(getResources().getString(R.string.app_name))
      .setContentText(msg)
      .setStyle(new Notification.BigTextStyle()
              .bigText(msg))
      .setTicker(extras.get("m").toString())
      .setPriority(Notification.FLAG_HIGH_PRIORITY);
     
      Notification.Builder mNotifBuilder;
      
      // setContentText is called twice, and the later call sets the shown text to msg.
      mNotifBuilder = new Notification.Builder(this)
      .setSmallIcon(R.drawable.app_icon)
      .setContentTitle(getResources().getString(R.string.app_name))
      .setContentText(extras.get("m").toString())
      .setStyle(new Notification.BigTextStyle()
              .bigText(msg))
      .setTicker(extras.get("m").toString())
      .setPriority(Notification.FLAG_HIGH_PRIORITY)
      .setContentText(msg);
      
      Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      
      Uri ring_uri = Uri.parse("android.resource://" + package_name + "/" + R.raw.phoneringingtone);
      
      // The checks are case-sensitive and run in order. "Incoming calling" takes the first branch.
      // "Missed call from Bob" does not contain "calling", so it reaches the second. A text
      // containing both takes the first.
      if (msg.contains("calling")) {
    		
    		// Set pending intent into notification builder
		      mNotifBuilder.setContentIntent(callPendingIntent);
		      // Auto cancels notification tray on click
		      mNotifBuilder.setAutoCancel(true);
		      mNotifBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
		      // Only the calling notification is gated on registration here. The missed-call
		      // branch posts regardless.
		      if(userRegistered == true) {
		    	  mNotificationManager.notify(CALLING_NOTIFICATION_ID,
		              mNotifBuilder.build());
		      }
    	  
     } else if(msg.contains("Missed call")) {
    	  
    	  	Intent intent1 = new Intent(this, LinphoneActivity.class);
    		Bundle mbundle1 = new Bundle();
    		mbundle1.putString("is_from_chatpush", "from_missed_call");
    		mbundle1.putString("user_to", user_to);
  		  	mbundle1.putString("user_from", user_from);
  		  	mbundle1.putString("user_name", user_name);
  		  	mbundle1.putInt("user_status", user_status);
  		  	intent1.putExtras(mbundle1);
    		ConnectMEPlus.isFromChatPush = "from_missed_call";
    		
    		// NEW_TASK is needed to start an activity from a service context. CLEAR_TOP brings an
    		// existing LinphoneActivity to the front and closes the activities above it.
    		intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		// Request code 2 keeps this PendingIntent apart from the request-code-0 chat ones, so
    		// its missed-call extras are not replaced by a later chat message.
    		PendingIntent pendingIntent = PendingIntent.getActivity(this, MISSEDCALL_NOTIFICATION_ID, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
			mNotifBuilder.setContentIntent(pendingIntent);
			// Auto cancels notification tray on click
			mNotifBuilder.setAutoCancel(true);
			mNotifBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
			mNotificationManager.notify(MISSEDCALL_NOTIFICATION_ID,
					mNotifBuilder.build());
			
			// Once a call is reported missed, the incoming-call notification posted under id 1 is
			// removed.
			NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    	nMgr.cancel(CALLING_NOTIFICATION_ID);
    	 
      } else {   	  
    	  
    	  // Same gate as the group path, but it checks ChatActivity's active flag. The posted id 0
    	  // replaces any group notification already shown.
    	  if(ChatActivity.active.equals("false") && userRegistered == true) {
    		
    		mNotifBuilder = new Notification.Builder(this)
    	      .setSmallIcon(R.drawable.app_icon)
    	      .setContentTitle(getResources().getString(R.string.app_name))
    	      .setContentText(msg)
    	      .setStyle(new Notification.BigTextStyle()
    	              .bigText(msg))
    	      .setTicker(extras.get("m").toString())
    	      .setPriority(Notification.FLAG_HIGH_PRIORITY);
		  
		  Intent new_intent = new Intent(this, LinphoneActivity.class); 
		  Bundle bundle = new Bundle();
		  
                bundle.putString("user_to", user_to);
	  	        bundle.putString("user_from", user_from);
		  		bundle.putString("user_name", getContactName(user_name));
		  		bundle.putInt("user_status", user_status);
		  new_intent.putExtras(bundle);
		  
    	      
    	      PendingIntent contactListPendingIntent = 
    		            PendingIntent.getActivity(this, 0, new_intent, PendingIntent.FLAG_UPDATE_CURRENT);
    	      
    	      ConnectMEPlus.isFromChatPush = "from_chat_push";
    		  ConnectMEPlus.user_to = user_to;
    		  ConnectMEPlus.user_from = user_from;
    		  ConnectMEPlus.user_name = user_name;
    		  ConnectMEPlus.user_status = user_status;
    		  
    	      // Set pending intent into notification builder
    	      mNotifBuilder.setContentIntent(contactListPendingIntent);
    	      // Auto cancels notification tray on click
    	      mNotifBuilder.setAutoCancel(true);
    	      mNotifBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);

    	      mNotificationManager.notify(CHAT_NOTIFICATION_ID,
    	              mNotifBuilder.build());
        }
      }
	}	
    
	/**
	 * Takes a Context so that code outside this service can clear the incoming-call notification.
	 */
	public void cancelCallingNotification(Context context) {
		  NotificationManager nMgr = (NotificationManager) context
				    .getSystemService(Context.NOTIFICATION_SERVICE);
		  nMgr.cancel(CALLING_NOTIFICATION_ID);
		
		 }
	
	/**
	 * Returns the display name of the first contact that matches phoneNumber, or "" when none
	 * matches. It starts from the legacy Contacts phone filter URI and name column.
	 */
	public String getContactName(String phoneNumber) {
        
		  Uri mBaseUri = Contacts.Phones.CONTENT_FILTER_URL;
		  String[] projection = new String[]{Contacts.People.NAME};
		  
		  // Prefer the ContactsContract lookup when the platform provides it
		  try {
		    // If PhoneLookup exists, reflection swaps in its filter URI and the "display_name"
		    // column. Any exception keeps the legacy values.
		    Class<?> c =Class.forName("android.provider.ContactsContract$PhoneLookup");
		    // CONTENT_FILTER_URI is static, so the argument passed to get is ignored.
		    mBaseUri = (Uri) c.getField("CONTENT_FILTER_URI").get(mBaseUri);
		    projection = new String[] { "display_name" };
		  }catch (Exception e) {
		  }
		  
		  // Encoding escapes characters in the path segment. For example "+1 555" becomes
		  // "%2B1%20555".
		  Uri uri = Uri.withAppendedPath(mBaseUri, Uri.encode(phoneNumber));
		  Cursor c = getContentResolver().query(uri, projection, null,null, null);
		  String contactName = "";
		  // Only the first matching row is read, and with no rows the name stays "".
		  if(c.moveToFirst()) contactName = c.getString(0);
		  c.close();
		  return contactName;
	    }
}
