/*
 * Drives the screen shown for an incoming SIP call: on resume it picks the call in
 * IncomingReceived state, shows the caller's name and picture, and lets the user accept or decline
 * it. Between onResume and onPause the activity is registered as a call-state listener; it closes
 * itself when its call ends and, for each state change of an incoming call, stores a call history
 * row on a background thread. Accepting builds call parameters from the remote offer and the
 * connection type, then hands the call to LinphoneActivity's video or in-call screen. The static
 * instance and active flag let other code check whether this screen exists or is visible.
 */
package org.linphone;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Contacts;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.app.wave.ConnectMEUtils;
import com.app.wave.R;
import com.app.wave.database.DatabaseManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCallParams;
import org.linphone.mediastream.Log;

/**
 * 
 * IncomingCallActivity class. 
 * For displaying profile picture of caller.
 * Accept and Reject button.
 *
 */
public class IncomingCallActivity extends Activity implements View.OnClickListener, LinphoneSimpleListener.LinphoneOnCallStateChangedListener {
	/**
	 * Set in onCreate and onResume and cleared in onDestroy; read through instance() and
	 * isInstanciated().
	 */
	private static IncomingCallActivity instance;
	TextView txtCallerName;
	ImageView imgCaller;
	ImageButton btnAccept;
	ImageButton btnDecline;

	DatabaseManager dbManager;
	private LinphoneCall mCall;
	/**
	 * True only between onStart and onStop, and reset again in onDestroy.
	 */
	static boolean active = false;

	File newSoundFile;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Keeps the display awake for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.incoming);	




		dbManager=new DatabaseManager(this);
		txtCallerName = (TextView) findViewById(R.id.txt_caller);
		imgCaller = (ImageView) findViewById(R.id.img_caller);

		btnAccept = (ImageButton) findViewById(R.id.btn_accept);
		btnDecline = (ImageButton) findViewById(R.id.btn_decline);

		btnAccept.setOnClickListener(this);
		btnDecline.setOnClickListener(this);


	}

	@Override
	public void onStart(){
		super.onStart();
		active = true;

	}

	@Override
	public void onStop(){
		super.onStop();
		active = false;
	}

	@Override
	public void onClick(View v) {
		// The screen finishes after answer() whether or not the call was accepted; a failed accept
		// only shows a toast.
		if (v == btnAccept) {
			answer();
			finish();
		}

		if (v == btnDecline) {
			// Accept is disabled first so it cannot be tapped while the call is being terminated.
			btnAccept.setEnabled(false);
			decline();
			finish();
		}
	}



	public static IncomingCallActivity instance() {

		return instance;
	}

	public static boolean isInstanciated() {
		return instance != null;
	}

	@Override
	protected void onResume() {

		super.onResume();
		instance = this;

		// Call-state events reach this activity only while it is resumed, because onPause removes
		// the listener.
		LinphoneManager.addListener(this);
		try{
			if(LinphoneManager.getLc()!=null){
				// finish() does not return from onResume, so the search for the incoming call
				// below still runs.
				LinphoneCall cal = LinphoneManager.getLc().getCurrentCall();
				if(cal == null){
					finish();
				}
			}

			if (LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null) {
				// Takes the first call in IncomingReceived state; if none matches, mCall keeps its
				// previous value, which is null on the first resume.
				for (LinphoneCall call : LinphoneUtils.getLinphoneCalls(LinphoneManager.getLc())) {
					if (State.IncomingReceived == call.getState()) {
						mCall = call;
						break;
					}
				}
			}
		}catch(RuntimeException e){
			// A RuntimeException from the core is only printed; the null check below then decides
			// whether the screen stays open.
			e.printStackTrace();

		}



		if (mCall == null) {
			Log.e("Couldn't find incoming call");
			finish();
			return;
		}



		LinphoneAddress address = mCall.getRemoteAddress();

		// May fill the address's display name from the contacts, which the next line prefers over
		// the lookup by number.
		LinphoneUtils.findUriPictureOfContactAndSetDisplayName(address, getContentResolver());

		txtCallerName.setText(address.getDisplayName() != null ? address.getDisplayName() : getContactName(address.getUserName()));

		getResources().getBoolean(R.bool.only_display_username_if_unknown);

		String number = address.getUserName();
		setImage(number);

	}

	/**
	 * Queries PhoneLookup when that class can be loaded by reflection, otherwise the older
	 * Contacts phone filter, and returns column 0 of the first row. When no row matches or the
	 * name is null or empty, the number itself is returned, e.g. an unknown "1234" yields "1234".
	 */
	public String getContactName(String phoneNumber) {
		Uri mBaseUri = Contacts.Phones.CONTENT_FILTER_URL;
		String[] projection = new String[] { android.provider.Contacts.People.NAME, };
		try {
			// Any failure here leaves the older URI and People.NAME projection in place.
			Class<?> c =Class.forName("android.provider.ContactsContract$PhoneLookup");
			mBaseUri = (Uri) c.getField("CONTENT_FILTER_URI").get(mBaseUri);
			projection = new String[] { "display_name" };
		} catch (Exception e) {
		}
		Uri uri = Uri.withAppendedPath(mBaseUri, Uri.encode(phoneNumber));
		Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
		String contactName = "";
		if (cursor.moveToFirst()) {
			contactName = cursor.getString(0);
		}
		if(contactName==null || contactName.equals("")){
			contactName=phoneNumber;
		}
		cursor.close();
		return contactName;
	}

	@Override
	protected void onPause() {
		super.onPause();
		LinphoneManager.removeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
		active = false;
	}

	@Override
	public void onCallStateChanged(LinphoneCall call, State state,
			String message) {

		// Runs on every state change of an incoming call, each time with the id taken from the
		// call log timestamp.
		if(call.getDirection() == CallDirection.Incoming){
			insertCallHistory(call);
		}
		// Only the end of the call this screen shows closes it; other calls are ignored.
		if (call == mCall && State.CallEnd == state) {
			finish();
		}
		if (state == State.StreamsRunning) {
			// Re-applies the current speaker setting once media streams are running.
			LinphoneManager.getLc().enableSpeaker(LinphoneManager.getLc().isSpeakerEnabled());
		}
	}

	private boolean isActualImgExists(String photoName){
		File folder1 = new File(Environment.getExternalStorageDirectory().toString() + "/wave/" + photoName);
		// The empty check matters because an empty name makes the path the wave folder itself,
		// which would pass exists().
		return !photoName.equals("") && folder1.exists();
	}

	private boolean isThumbImgExists(String number){
		File folder1 = new File(Environment.getExternalStorageDirectory().toString() + "/wave/" + number);
		// No empty check here, so an empty number also resolves to the wave folder.
		return folder1.exists();
	}

	/**
	 * Tries, in order, the full photo named after its stored URL, a file named after the number,
	 * then the placeholder drawable.
	 */
	public void setImage(String number){

		try {

			String photoName="";
			// URLDecoder turns '+' into spaces, and the next line writes each space back as "%2B",
			// the encoded plus sign.
			String actual_url= URLDecoder.decode(dbManager.getPhotoUrlfromDB(number),"UTF-8");
			actual_url=actual_url.replaceAll(" ", "%2B");
			String urlToDownload = "https://media-store.example/" + actual_url;
			// The offset 9 skips ".example/" (8 characters plus the slash), e.g. an actual_url of
			// "p/x.png" gives the photoName "p/x".
			if(!(actual_url.equals("")) && urlToDownload.indexOf(".png") != -1){
				// path of the photo after the host, without the ".png" extension
				photoName=urlToDownload.substring(urlToDownload.indexOf(".example")+9, urlToDownload.indexOf(".png"));
			}
			if(isActualImgExists(photoName)){
				Bitmap bmp =BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString()+ "/wave/" + photoName);
				imgCaller.setImageBitmap(bmp);

			}
			else if(isThumbImgExists(number)){
				Bitmap bmp =BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString() + "/wave/" + number);
				imgCaller.setImageBitmap(bmp);
			}
			else{
				imgCaller.setImageDrawable(getResources().getDrawable(R.drawable.profile_pic_holder_sliding_menu));
			}

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}



	private void decline() {
		// Ends the call picked in onResume.
		LinphoneManager.getLc().terminateCall(mCall);
	}

	@SuppressWarnings("deprecation")
	private void answer() {
try{
		LinphoneCallParams params = LinphoneManager.getLc().createDefaultCallParameters();

		// Low bandwidth is true whenever the connection is not judged high bandwidth.
		boolean isLowBandwidthConnection = !LinphoneUtils.isHightBandwidthConnection(this);

		// Video is offered only when the remote side enabled it and the manager exists and
		// auto-accepts the camera.
		if (mCall != null && mCall.getRemoteParams() != null && mCall.getRemoteParams().getVideoEnabled() && LinphoneManager.isInstanciated() && LinphoneManager.getInstance().isAutoAcceptCamera()) {
			params.setVideoEnabled(true);
		} else {
			params.setVideoEnabled(false);
		}

		if (isLowBandwidthConnection) {
			params.enableLowBandwidth(true);
			Log.d("Low bandwidth enabled in call params");
		}


		// A false return shows a toast and no follow-up screen is started.
		if (!LinphoneManager.getInstance().acceptCallWithParams(mCall, params)) {
			Toast.makeText(this, R.string.couldnt_accept_call, Toast.LENGTH_LONG).show();
		} else {

			// If LinphoneActivity does not exist, the call is accepted but no in-call screen is
			// launched here.
			if(LinphoneActivity.isInstanciated()){
			final LinphoneCallParams remoteParams = mCall.getRemoteParams();

			if (remoteParams != null && remoteParams.getVideoEnabled() && LinphoneManager.getInstance().isAutoAcceptCamera()) {
				LinphoneActivity.instance().startVideoActivity(mCall);
			} else {
				LinphoneActivity.instance().startIncallActivity(mCall);
			}
			}
		}

}catch(Exception e){
	// Any exception while accepting is printed and the activity still finishes in onClick.
	e.printStackTrace();
}
	}

	public void insertCallHistory(final LinphoneCall call){
		final CallHistory callHistory=new CallHistory();
		callHistory.setNumber(call.getRemoteAddress().getUserName());
		// The call log timestamp serves as the row id.
		callHistory.setId(String.valueOf(call.getCallLog().getTimestamp()));
		callHistory.setDate(call.getCallLog().getStartDate());
		callHistory.setDuration(ConnectMEUtils.secondsToDisplayableString(call.getDuration()));
		// Outgoing calls map to "Outgoing"; incoming calls map to "Missed" when the log status
		// string is "Missed", else "Incoming"; any other direction stores the raw status string.
		if(call.getDirection() == CallDirection.Outgoing){
			callHistory.setIconStatus("Outgoing");
		}
		else if(call.getDirection() == CallDirection.Incoming && call.getCallLog().getStatus().toString().equals("Missed")){

			callHistory.setIconStatus("Missed");
		}
		else if(call.getDirection() == CallDirection.Incoming && !call.getCallLog().getStatus().toString().equals("Missed")){
			callHistory.setIconStatus("Incoming");
		}
		else{
			callHistory.setIconStatus(call.getCallLog().getStatus().toString());
		}
		
		// The database write runs off the UI thread, and any exception it throws is dropped.
		Thread threadCallHis = new Thread(new Runnable() {
			@Override
			public void run() {
				// a potentially time consuming task
				try{
				dbManager.insertCallHistoryData(callHistory);
				}
				catch(Exception ex){
					
				}
			}
		});

		threadCallHis.start();
	}
	/**
	 * Uses the From address for incoming logs and To otherwise; without a contact name it returns
	 * the SIP username when the setting is on and the URI is a SIP address, else the full URI.
	 */
	public String getCorrespondentDisplayName(LinphoneCallLog log) {

		LinphoneAddress address;
		if (log.getDirection() == CallDirection.Incoming) {
			address = log.getFrom();
		} else {
			address = log.getTo();
		}

		LinphoneUtils.findUriPictureOfContactAndSetDisplayName(address, getApplicationContext().getContentResolver());

		String displayName = address.getDisplayName();
		String address1 = address.asStringUriOnly();
		if (displayName == null) {
			if (getResources().getBoolean(R.bool.only_display_username_if_unknown) && LinphoneUtils.isSipAddress(address1)) {
				displayName = LinphoneUtils.getUsernameFromAddress(address1);
			} else {
				displayName = address1;
			}
		}
		return displayName;
	}

	/**
	 * Copies the bundled ringtone to external storage in the background.
	 */

	class DownloadRingtoneTask extends AsyncTask<ArrayList<String>, Void, String> {
		@Override
		protected void onPreExecute() {

		}
		@Override
		protected String doInBackground(ArrayList<String>... passing) {

			try{

				// Runs the copy off the UI thread; exceptions are printed and the task returns
				// null either way.
				setRingtone();
			}
			catch (Exception e) {
				e.printStackTrace();
			} 
			return null;

		}

		@Override
		protected void onPostExecute(String photourl) {


		}


	}
	
	/**
	 * Creates the wave/ringtone folder on external storage and copies the app's raw ringtone
	 * resource into ringtone.wav there.
	 */
	public void setRingtone()  {
	
		String ringtoneuri=""; 
		String wavepath=	Environment.getExternalStorageDirectory().getAbsolutePath() + "/wave/ringtone";
		
		ringtoneuri=wavepath;

		File file = new File(ringtoneuri);

		if (!file.exists()) { 
			// mkdirs also creates the missing parent wave folder.
			file.mkdirs();
		} 

		newSoundFile = new File(ringtoneuri, "ringtone.wav");

		Uri mUri =Uri.parse("android.resource://com.app.wave/raw/ringtone"); 

		ContentResolver mCr = getContentResolver();


		AssetFileDescriptor soundFile;
		try {
			// An existing ringtone.wav is never overwritten, so the copy happens only once.
			if(!newSoundFile.exists()){
				soundFile = mCr.openAssetFileDescriptor(mUri, "r");
				try {

				if(!newSoundFile.exists()){

					// The copy goes in 1024-byte chunks, writing only the i bytes each read
					// returned, since the last read may be short.
					byte[] readData = new byte[1024];
			
					FileInputStream fis = soundFile.createInputStream();
					try {

					FileOutputStream fos = new FileOutputStream(newSoundFile);
					try {

					int i = fis.read(readData);

					while (i != -1) { 
						fos.write(readData, 0, i);
						i = fis.read(readData);
					}

					} finally {
						// The nested finally blocks close the output, input and descriptor in
						// reverse order even when the copy fails.
						fos.close();
					}
					} finally {
						fis.close();
					}
				}
				} finally {
					soundFile.close();
				}
			}
		} catch (IOException e) {
		
		}
	}

}
