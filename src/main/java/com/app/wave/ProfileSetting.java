/*
 * Lets a user create or edit a profile. On start it fetches the stored profile from a SOAP web
 * service, downloads the saved photo into a local cache folder under wave/profile and shows it
 * rounded. Tapping the picture opens a camera or gallery chooser whose result goes through a crop
 * screen, after which full-size and thumbnail PNGs are saved to the MediaStore under names built
 * from the phone number and a timestamp. Pressing Done runs UploadBucket, which puts both files
 * into S3 and derives shortened presigned URLs, then AddProfileInfo, which sends name, email and
 * those URLs to the service and updates the local database. Most state lives in activity fields
 * shared by these tasks, so their order matters; a successful save or the skip menu marks the
 * profile created and hands over to LinphoneActivity.
 */
package com.app.wave;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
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
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.util.Patterns;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.app.wave.chat.utils.DateTimeUtils;
import com.app.wave.chat.utils.InternetUtils;
import com.app.wave.database.DatabaseManager;
import com.app.wave.service.XMPPConnectService;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import org.apache.http.util.ByteArrayBuffer;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;
import org.linphone.compatibility.Compatibility;

public class ProfileSetting extends Activity implements View.OnClickListener {

	EditText profile_name, profile_mail, phoneNum;
	/**
	 * PIC_NAME and THUMB_NAME are the S3 object keys, of the form <number>_actual_<millis>.png and
	 * <number>_thumbnail_<millis>.png; an empty key makes uploadFile skip that object.
	 */
	String PIC_NAME = "", THUMB_NAME = "", PATH = "", timeStamp = "";
	String number="", mailId="", time="", name="", numberWithoutPlusSymbol="";
	/**
	 * urlpic and urlthum hold URL-encoded presigned S3 URLs. urlToUpload and thumbUrlToUpload hold
	 * the same URLs with the part before the phone number removed, and these are what the web
	 * service and database receive.
	 */
	String urlpic =null, urlthum = "", urlActual="", firstName ="";
	String lastName ="", username = null;
	Button btnProfileSet, skip;
	Boolean isNetAvail, isEmail=true ;
	URL url = null , urlThumb = null;
	/**
	 * Bytes of the current picture, set by downloadFile or by the crop result. They are written to
	 * the local cache after a save and cleared when the picture is deleted.
	 */
	byte[] bArray = null, bArray_thum = null;
	/**
	 * amazonPathActual and amazonPathThumb are the filesystem paths uploaded to S3. pathCrop,
	 * pathActual and pathThumbnail are MediaStore content URIs, removed after a successful save
	 * when isDeleted is false.
	 */
	String amazonPathActual="", amazonPathThumb="", pathActual = null,pathThumbnail = null,
			pathCrop = null, PathCropActual = null, path = null, partToBeReplaced=null,
			urlToUpload=null, thumbUrlToUpload=null;

	ImageView imgImage;
	WebserviceHelper service ;
	AmazonS3Client s3Client ;
	PutObjectRequest por;
	PutObjectRequest porthum;
	InternetUtils net;
	SharedPreferences Commpref;
	SharedPreferences.Editor editor;
	String user_number;
	String user_mail;
	GetProfile getProfile;
	UploadBucket uploadBucket;
	AddProfileInfo addInfo;
	DatabaseManager db;
	ProgressDialog dialog, dialog2;
	Bitmap bitmap, thePic = null, picSize = null, pic=null, thumbnail=null;
	Bitmap bmp=null;
	ByteArrayOutputStream bos2=null, bos_profile=null;
	int c=0;
	Handler mHandler;
	private ServiceWaitThread mThread;
	SharedPreferences.Editor edit;
	/**
	 * isProfilePic decides which chooser a tap on the picture opens. isDeleted stays true until a
	 * crop result is accepted. isSaved carries AddProfileInfo's outcome from the background step
	 * to onPostExecute.
	 */
	Boolean isProfilePic = false, isFile = false, isSaved = false, isDeleted = true;
	ProgressBar progressBarCustom;
	TextView txtProgressCustom;
	LinearLayout progressHolderCustom;
	Uri mCapturedImageURI=null;
	String 	phone_number="", country_code="";
    SharedPreferences prefs;
    SharedPreferences preferences;
    int height = 150;
    int width =  150;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.profile);
		setTitle("Profile");

		db = new DatabaseManager(getApplicationContext());
		service = new WebserviceHelper();
		net = new InternetUtils(getApplicationContext());
		isNetAvail = net.isConnectedToInternet();

		// The extras are optional; without them number is just two empty strings joined.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			country_code = extras.getString("country_code");
			phone_number = extras.getString("phone_num");
		}

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		progressBarCustom = (ProgressBar) findViewById(R.id.profile_progress);
		progressBarCustom.setVisibility(View.INVISIBLE);
		txtProgressCustom = (TextView) findViewById(R.id.progressText);
		txtProgressCustom.setVisibility(View.INVISIBLE);
		progressHolderCustom = (LinearLayout) findViewById(R.id.progressHolderCustom);
		progressHolderCustom.setVisibility(View.INVISIBLE);
        prefs = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        editor = prefs.edit();
        editor.putString(getString(R.string.KathyPhoneNumber), number);
        editor.commit();
        // The stored number, not the extras, is the identity used for file names, S3 keys and
        // service calls.
        user_number = prefs.getString("user_number", "");
        user_mail = prefs.getString("user_mail", "");

		number = country_code+phone_number;
		// For a stored number +4912345 this gives 4912345, which prefixes every S3 key and names
		// the cached picture file.
		numberWithoutPlusSymbol = user_number.replace("+", "");
		imgImage = (ImageView) findViewById(R.id.profile_pic);
		imgImage.setOnClickListener(this);
		// This placeholder stays shown until GetProfileAndSetValues or a crop result replaces it.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.profile_pic_holder);
	    RoundImage roundedImage = new RoundImage(bitmap);
	    imgImage.setImageDrawable(roundedImage);
	    Commpref = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());

	    phoneNum = (EditText) findViewById(R.id.edt_phone);
		phoneNum.setText(user_number);
		phoneNum.setEnabled(false);

		btnProfileSet = (Button) findViewById(R.id.profile_done);
		btnProfileSet.setOnClickListener(this);

		profile_name = (EditText) findViewById(R.id.edt_name);
		profile_name.requestFocus();
		profile_mail = (EditText) findViewById(R.id.edt_email);

		// Returning false from onCreateActionMode stops the text-selection action bar from
		// opening, so no copy, cut or paste menu appears on the name field; the same is done for
		// the email field below.
		profile_name.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
			@Override 
			public void onDestroyActionMode(ActionMode mode) { } 
			@Override 
			public boolean onCreateActionMode(ActionMode mode, Menu menu) { 
				return false;       
				} 
			@Override 
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) 
			{ 
				return false;
			} 
			@Override 
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) 
			{ 
				return false; 
			} 
		});

		profile_mail.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
			@Override 
			public void onDestroyActionMode(ActionMode mode) { } 
			@Override 
			public boolean onCreateActionMode(ActionMode mode, Menu menu) { 
				return false;       
				} 
			@Override 
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) 
			{ 
				  return false; 
			} 
			@Override 
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) 
			{ 
				return false; 
			}
		 });

		// Both run on every onCreate. The fetch needs network, and the welcome chat insert is
		// guarded against duplicates.
		getProfileAndSetImage();
		insertWelcomeChat();
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on) {
		// Sets or clears only the translucent-status bit, using OR and AND-NOT, leaves all other
		// window flags as they were, and then reapplies the attributes.
		Window win = getWindow();

		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	public void getProfileAndSetImage() {
		// GetProfile starts only if connectivity was found in onCreate or in the last onResume;
		// otherwise the form stays empty and a toast tells the user.
		if (isNetAvail) {
			getProfile = new GetProfile();
			getProfile.execute(new ArrayList[0]);
		} else {
			Toast.makeText(getApplicationContext(), "Please check network connectivity", Toast.LENGTH_LONG).show();
		}
	}

	public void insertWelcomeChat() {

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String isWelcomeTextdeleted = prefs.getString("is_welcome_deleted", "");

		// The insert is skipped once the preference holds the string 1; any other value, including
		// a missing one, lets it go ahead.
		if(!isWelcomeTextdeleted.equals("1")) {

			String xmppServer = prefs.getString("xmpp_server", "");
			String chatFrom = prefs.getString(getResources().getString(R.string.pref_username_key), "");
			double date = DateTimeUtils.getCurrentDate();
			String chat_to = "helpdesk@" + xmppServer;
			String chat_from = chatFrom + "@" + xmppServer;
			double time = DateTimeUtils.getCurrentTime();
			double latitude = 0, longitude = 0;
			// The values are positional, so their order is exactly what insertChatData receives:
			// date, time, chat_to, chat_from, text, latitude, longitude, a status label, the
			// direction and two trailing fields.
			Vector chatValues = new Vector();
			String text = "Welcome to Wave Messenger";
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
			// checkChatExists on the helpdesk address and text keeps repeated onCreate calls from
			// adding the same welcome line twice.
			if (false == db.checkChatExists(chat_to, text))
				db.insertChatData(chatValues);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		System.out.println("onResume  activated");
		setTitle("Profile");
		isNetAvail = net.isConnectedToInternet();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The dialogs are dismissed here so no dialog outlives the window when the activity leaves
		// the foreground.
		if (dialog != null) {
			dialog.dismiss();
		}
		if (dialog2 != null) {
			dialog2.dismiss();
		}
		if (progressHolderCustom != null) {
			progressHolderCustom.setVisibility(View.INVISIBLE);
		}

		// cancel(true) interrupts the background thread, and a cancelled AsyncTask does not run
		// onPostExecute. So a cancelled fetch or save leaves the fields as they were and does not
		// start the next task in the chain.
		if (getProfile != null && getProfile.getStatus() == AsyncTask.Status.RUNNING) {
			getProfile.cancel(true);
		}

		if (uploadBucket != null && uploadBucket.getStatus() == AsyncTask.Status.RUNNING) {
			uploadBucket.cancel(true);
		}

		if (addInfo != null && addInfo.getStatus() == AsyncTask.Status.RUNNING) {
			addInfo.cancel(true);
		}
	}

	public void downloadFile(String photourl, String fileName) {
		try {
			// URLDecoder turns each plus sign into a space, so the next line turns spaces into
			// %2B, putting the plus back in encoded form before the URL is rebuilt on the fixed
			// media host.
			String resultThumb = URLDecoder.decode(photourl, "UTF-8");
			String decodedUrl = resultThumb.replaceAll(" ", "%2B");
			String urlToDownload = "https://media-store.example/"+decodedUrl;

			URL url = new URL(urlToDownload);
			String root = Environment.getExternalStorageDirectory().toString();
			// This cache folder on external storage is shared with GetProfileAndSetValues and
			// AddProfileInfo; mkdirs also creates the wave folder if it is absent.
			File myDir = new File(root + "/wave/profile");
			if (!myDir.exists())
				myDir.mkdirs();

			File file = new File(myDir, fileName);
			URLConnection ucon = url.openConnection();

			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			ByteArrayBuffer baf = new ByteArrayBuffer(50);

			int current = 0;
			// Reads one byte per call through the buffered stream; the ByteArrayBuffer starts at
			// 50 bytes and grows as needed.
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}				
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(baf.toByteArray());
			fos.close();

			// The same bytes are kept in bArray, which GetProfileAndSetValues later writes back to
			// the cache. On an IOException, bArray keeps its earlier value and the method returns
			// quietly.
			bArray = baf.toByteArray();

		} catch (IOException e) {}
	}

	public void initializeBucket() {
		try {
			// A new client is built on each Done press from the credentials held in ConnectMEPlus.
			// If this fails, s3Client keeps its earlier value, possibly null, and the catch in
			// uploadFile absorbs the resulting error.
			s3Client = new AmazonS3Client(new BasicAWSCredentials(ConnectMEPlus.MY_ACCESS_KEY_ID, ConnectMEPlus.MY_SECRET_KEY));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void createBucket() {	
		try {
			// Creates the bucket named in ConnectMEPlus; any service error is only printed.
			s3Client.createBucket(ConnectMEPlus.BUCKET_NAME);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void uploadFile() {
		try {
			// The presigned URLs expire one year from the moment of the upload.
			Date date = new Date();
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			cal.add(Calendar.YEAR, 1);
			Date newDate = cal.getTime();

			ResponseHeaderOverrides override = new ResponseHeaderOverrides();
			// Every download through these URLs is served with image/png as its content type,
			// whatever type the object was stored with.
			override.setContentType("image/png");

			// Skipped when no picture key is set, for example after the picture was deleted.
			if (!PIC_NAME.equals("")) {
				GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest(ConnectMEPlus.BUCKET_NAME, PIC_NAME);
				urlRequest.setExpiration(newDate);
				urlRequest.setResponseHeaders(override);
				// The SDK computes the presigned URL locally, and it is URL-encoded before being
				// stored. The put that follows uploads the local file at amazonPathActual under
				// the key PIC_NAME.
				url = s3Client.generatePresignedUrl(urlRequest);
				urlpic = url.toString();
				urlpic = URLEncoder.encode(urlpic,"UTF-8");
				por = new PutObjectRequest(ConnectMEPlus.BUCKET_NAME, PIC_NAME, new File(amazonPathActual));
			    s3Client.putObject(por);

			    //drop the common URL prefix that comes before the number
			    partToBeReplaced = urlpic.substring(urlpic.indexOf("")+0, urlpic.indexOf(numberWithoutPlusSymbol));
				// indexOf of an empty string is 0, so the removed part runs from the start up to
				// the first occurrence of the number. For example, an encoded URL whose path holds
				// 4912345_actual_T.png is cut so that it begins at 4912345_actual_T.png, query
				// string included. If the number is absent, substring throws and the catch below
				// ends the upload.
				urlToUpload = urlpic.replace(partToBeReplaced,"");
			}

			// The thumbnail step reuses the partToBeReplaced computed in the picture branch above,
			// so it relies on that branch having run earlier in the same call.
			if (!THUMB_NAME.equals("")) {
				GeneratePresignedUrlRequest urlRequestThumb = new GeneratePresignedUrlRequest(ConnectMEPlus.BUCKET_NAME, THUMB_NAME);
				urlRequestThumb.setExpiration(newDate);
	        	urlRequestThumb.setResponseHeaders(override);
	        	urlThumb = s3Client.generatePresignedUrl(urlRequestThumb);
	        	urlthum = urlThumb.toString();	

			    urlthum = URLEncoder.encode(urlthum,"UTF-8");
			    porthum = new PutObjectRequest(ConnectMEPlus.BUCKET_NAME, THUMB_NAME, new File(amazonPathThumb));
			    s3Client.putObject(porthum);

				//drop the same common URL prefix from the thumbnail URL
				thumbUrlToUpload = urlthum.replace(partToBeReplaced,"");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setXMPPVCard(String urlthum){
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String xmpp_server = prefs.getString("pref_xmpp_server", "");
			String xmpp_username = prefs.getString("pref_username_key", "");

			// Loads the connection user's current vCard, overwrites the email-home, version and
			// photo fields, and saves it back; any failure is printed and the vCard stays unsaved.
			VCard vCard = new VCard();
			vCard.load(XMPPConnectService.connection);

			vCard.setEmailHome(xmpp_username+"@"+xmpp_server);
			vCard.setField("version", getResources().getString(R.string.wave_xmpp_version));
			vCard.setField("photo", urlthum);

			vCard.save(XMPPConnectService.connection);
		} catch (XMPPException e) {
			e.printStackTrace();
		} catch (SmackException.NoResponseException e) {
			e.printStackTrace();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
	}

	public void getXMPPVCard(){
		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			String xmpp_server = prefs.getString("pref_xmpp_server", "");
			String xmpp_username = prefs.getString("pref_username_key", "");

			VCard card = new VCard();
			// Loads the vCard of the username and server address read from preferences.
			card.load(XMPPConnectService.connection, xmpp_username+"@"+xmpp_server);

		} catch (XMPPException e) {
			e.printStackTrace();
		} catch (SmackException.NoResponseException e) {
			e.printStackTrace();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
	}

	private void selectImage()
	{
		// Options are matched by their label text, so these strings and the checks in onClick must
		// stay identical.
		final CharSequence[] options = { "Take Photo", "Choose from Gallery" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Add Photo");
		builder.setItems(options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (options[item].equals("Take Photo"))
				{
					String fileName = "temp.png";
				    ContentValues values = new ContentValues();
				    values.put(MediaStore.Images.Media.TITLE, fileName);
				    // Inserting an empty MediaStore row gives the camera a content URI to write
				    // the photo into. onActivityResult reads the file path back from the same
				    // mCapturedImageURI, so this field must survive until the result arrives.
				    mCapturedImageURI = getApplicationContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
					// Request code 11 is the camera, 12 the gallery and 1 the crop screen;
					// onActivityResult branches on these.
					startActivityForResult(intent, 11);
				}
				else if (options[item].equals("Choose from Gallery"))
				{

					Intent intent = new Intent(
							Intent.ACTION_PICK,
							android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

					startActivityForResult(intent, 12);
				}

			}
		});
		builder.show();
	}

	private void selectImageForEdition()
	{
		// Same chooser as selectImage, with a delete option added; it is used once a picture is
		// shown.
		final CharSequence[] options = { "Take Photo", "Choose from Gallery", "Delete profile picture" };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Add Photo!");
		builder.setItems(options, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (options[item].equals("Take Photo"))
				{
					String fileName = "temp.png";
				    ContentValues values = new ContentValues();
				    values.put(MediaStore.Images.Media.TITLE, fileName);
				    mCapturedImageURI = getApplicationContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
					startActivityForResult(intent, 11);
				}
				else if (options[item].equals("Choose from Gallery"))
				{

					Intent intent = new Intent(
							Intent.ACTION_PICK,
							android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

					startActivityForResult(intent, 12);
				} else if (options[item].equals("Delete profile picture"))
				{
					// Deleting resets every field the upload and save read. The next Done press
					// then uploads nothing and sends empty photo and thumbnail URLs. The image is
					// set directly here, without the rounded drawable.
					imgImage.setImageResource(R.drawable.profile_pic_holder);
					bArray = null;
					bArray_thum = null;
					urlpic ="";
					urlthum = "";
					PIC_NAME = "";
					THUMB_NAME = "";
					isProfilePic = false;
					isDeleted = true;
					urlToUpload="";
					thumbUrlToUpload="";
					imgImage.setEnabled(true);
				}
			}
		});
		builder.show();
	}

	public void runCropImage(String path){     
		Intent intent = new Intent(getApplicationContext(), CropImage.class);
		intent.putExtra("image-path", path); //represents the location of your photo on your SD Card
		intent.putExtra("scale", true);
		// Equal aspect values ask the crop screen for a square selection; its result comes back
		// with request code 1.
		intent.putExtra("aspectX", 2);
		intent.putExtra("aspectY", 2);
		startActivityForResult(intent, 1); 
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed results fall through with nothing changed.
		if (resultCode == RESULT_OK)
			if (requestCode == 11) {

				for(File temp : new File(Environment.getExternalStorageDirectory().toString()).listFiles()) {
		            if(temp.getName().equals("temp.png")) {  
		                break;
		            }
		        }

				try {
					// The crop branch reuses this timestamp for THUMB_NAME and time, so the full
					// picture and the thumbnail keys share it.
					timeStamp = String.valueOf(System.currentTimeMillis());
					String[] projection = { MediaStore.Images.Media.DATA };
					Cursor cursor = getApplicationContext().getContentResolver().query(mCapturedImageURI, projection, null, null, null);
					int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					String capturedImageFilePath = cursor.getString(column_index_data);
					cursor.close();
					
					numberWithoutPlusSymbol = user_number.replace("+", "");
					PIC_NAME = numberWithoutPlusSymbol+"_actual_"+timeStamp+".png";
	
				    BitmapFactory.Options bounds = new BitmapFactory.Options();
				    // inSampleSize 4 decodes a quarter of the width and height; a 4000x3000 photo
				    // becomes 1000x750, one sixteenth of the pixels.
				    bounds.inSampleSize = 4;
				    bitmap = BitmapFactory.decodeFile(capturedImageFilePath, bounds);
				
				    ByteArrayOutputStream bos = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos);
					
					// The reduced bitmap is saved as a new MediaStore image, and its real file
					// path goes to the crop screen, which takes a path rather than a content URI.
					pathCrop = MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(), bitmap, PIC_NAME, null);
					PathCropActual = getRealPathFromURI(getApplicationContext(), Uri.parse(pathCrop));
														 
		            runCropImage(PathCropActual);
					 
					} catch (Exception e) {
						e.printStackTrace();
					}
			} else if (requestCode == 12) {
				// The picked URI is resolved to a file path through the DATA column; the code
				// expects one row holding a readable path.
				Uri selectedImage = data.getData();
				String[] filePath = { MediaStore.Images.Media.DATA };
				Cursor c = getApplicationContext().getContentResolver().query(selectedImage, filePath,	null, null, null);
				c.moveToFirst();
				int columnIndex = c.getColumnIndex(filePath[0]);
				String picturePath = c.getString(columnIndex);
				c.close();
				PATH = picturePath;
				timeStamp = String.valueOf(System.currentTimeMillis());
				numberWithoutPlusSymbol = user_number.replace("+", "");
				PIC_NAME = numberWithoutPlusSymbol+"_actual_"+timeStamp+".png";

		        BitmapFactory.Options boundsize = new BitmapFactory.Options();
		        // The gallery image is halved in each dimension before going to the crop screen;
		        // 3000x2000 becomes 1500x1000.
		        boundsize.inSampleSize =2;

		        picSize = BitmapFactory.decodeFile(picturePath, boundsize);
				bos2 = new ByteArrayOutputStream();
				picSize.compress(Bitmap.CompressFormat.PNG, 80, bos2);
				pathCrop = MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(), picSize, PIC_NAME, null);
				
				PathCropActual = getRealPathFromURI(getApplicationContext(), Uri.parse(pathCrop));
				runCropImage(PathCropActual);
			} else if (requestCode == 1) {
				// A null path means the crop screen returned no file: the placeholder is shown and
				// no picture state changes.
				path = data.getStringExtra("image-path");
				if (path == null) {
					imgImage.setImageResource(R.drawable.profile_pic_holder);
				} else {
					thePic = BitmapFactory.decodeFile(path);
					imgImage.setImageBitmap(thePic);
					isProfilePic = true;
					bos_profile = new ByteArrayOutputStream();
					// PNG is lossless, so the quality argument 80 is ignored; bArray receives the
					// full cropped image as PNG bytes.
					thePic.compress(Bitmap.CompressFormat.PNG, 80, bos_profile);
			    	pathActual = MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(), thePic, PIC_NAME, null);
			    	// uploadFile puts the file at this path to S3 under PIC_NAME.
			    	amazonPathActual = getRealPathFromURI(getApplicationContext(), Uri.parse(pathActual));

					bArray = bos_profile.toByteArray();

			        BitmapFactory.Options boundthumb = new BitmapFactory.Options();
			        boundthumb.inSampleSize =2;

			        // The thumbnail is the cropped file decoded at half width and height; 600x600
			        // becomes 300x300.
			        picSize = BitmapFactory.decodeFile(path, boundthumb);
					// time is PIC_NAME without its .png ending, and db.updateImage stores it.
					time = numberWithoutPlusSymbol+"_actual_"+timeStamp;
					THUMB_NAME = numberWithoutPlusSymbol+"_thumbnail_"+timeStamp+".png";
					ByteArrayOutputStream bos_thum = new ByteArrayOutputStream();
					picSize.compress(Bitmap.CompressFormat.PNG, 40, bos_thum);	
					bArray_thum = bos_thum.toByteArray();
					pathThumbnail = MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(), picSize, THUMB_NAME, null);
					amazonPathThumb = getRealPathFromURI(getApplicationContext(), Uri.parse(pathThumbnail));
					// Records that new MediaStore entries exist, so AddProfileInfo deletes them
					// after a successful save.
					isDeleted = false;
				}
			}
		} 

	public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            // Looks up the DATA column of a MediaStore URI. A URI without that column makes
            // getColumnIndexOrThrow throw, and the finally block closes the cursor in every case.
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

	@Override
	public void onClick(View v) {
		if (v == btnProfileSet) {
			name = profile_name.getText().toString();
			username = name;

            // Splits at the first space only: Ann Lee Ray gives firstName Ann and lastName Lee
            // Ray. A name with no space leaves lastName empty, and an empty field keeps the
            // previous values.
            if (username != null && !username.isEmpty()) {
                if(username.contains(" ")) {
                    firstName = username.substring(0, username.indexOf(" "));
                    lastName = username.substring(username.indexOf(" ") + 1, username.length());
                } else {
                    firstName = username;
                    lastName = "";
                }
            }

			mailId = profile_mail.getText().toString();

			Boolean isValid = android.util.Patterns.EMAIL_ADDRESS.matcher(mailId).matches();
			// An empty email is accepted; only a non-empty value that fails the platform email
			// pattern blocks the save.
			if (!isValid && mailId.length() != 0) {
				profile_mail.setError("Invalid Email");
				isEmail = false;
			} else {
				isEmail = true;
			}

			if (isEmail) {
				isNetAvail = net.isConnectedToInternet();
				if (isNetAvail) {
					// Done starts the chain of UploadBucket and then AddProfileInfo; the task is
					// kept in a field so onPause can cancel it.
					uploadBucket = new UploadBucket();
				    uploadBucket.execute(new ArrayList[0]);
				} else {
					Toast.makeText(getApplicationContext(), "Please check network connectivity", Toast.LENGTH_LONG).show();
				}
			}
		}

		if (v == imgImage) {
		    // isProfilePic is true after a crop result or a downloaded picture, and then the
		    // chooser also offers delete.
		    if (!isProfilePic) {
		    	selectImage();
		    } else if (isProfilePic){
		    	selectImageForEdition();   
		    } 
		}
	}
	
	/**
	 * Fetches the profile from the service on a worker thread and fills the form on the main
	 * thread; the response travels in the returnData field rather than in the task's result.
	 */
	class GetProfile extends AsyncTask<ArrayList<String>, Void, ArrayList<String>> {

		ProgressDialog dialog;
		ArrayList<String> ret;
		public String returnData = "";
		String response_from_server = "";
		String response_data_from_server = "";
		Vector profileInfoVector;
		String phonenumber ="", photourl ="", thumburl ="",  is_verified ="",  firstname ="",  lastname ="",  email ="";

		@Override
		protected void onPreExecute() {
			profileInfoVector = new Vector();
			// Done stays disabled while fetching, so a save cannot start from a half-filled form.
			btnProfileSet.setEnabled(false);
			btnProfileSet.setClickable(false);
			progressBarCustom.setVisibility(View.VISIBLE);
			txtProgressCustom.setVisibility(View.VISIBLE);
			progressHolderCustom.setVisibility(View.VISIBLE);
			txtProgressCustom.setText("Fetching profile details from server");
		}

		@Override
		protected ArrayList<String> doInBackground(ArrayList<String>... passing) {
			try {
				String NAMESPACE = service.getNamespace();
				String SOAP_ACTION = service.getProfile(false);
				String METHOD_NAME = service.getProfile(true);
				String URL = service.getServiceURL();
				
				// The service identifies the user by the number without its plus sign.
				numberWithoutPlusSymbol = user_number.replace("+", "");
				Object[][] reqParamArray = {  
						{ "phonenumber" , numberWithoutPlusSymbol },
						};

				returnData = service.getHttpTransportResponse(NAMESPACE, SOAP_ACTION, METHOD_NAME, URL, reqParamArray, ProfileSetting.this);
				Log.i("cmp","connectME profile setting Return data >> "+returnData.toString());
				if (returnData == null) {
					returnData = "";
				}
			
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The task's result is not read. onPostExecute reads returnData instead, which stays
			// empty when the call throws.
			return ret;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			try {
				// An empty or non-JSON returnData throws JSONException here and lands in the catch
				// branch, which restores the form and reports a connectivity problem.
				JSONObject obj = new JSONObject(returnData);
				String status = obj.getString("stat");

				if (status.equals("Success")) {		
					// Missing keys in the profile object also throw JSONException and are handled
					// the same way.
					JSONObject profile	= obj.getJSONObject("profile");		
			        phonenumber = profile.getString("phonenumber");
			        photourl = profile.getString("photourl");
			        thumburl = profile.getString("thumburl");
			        is_verified = profile.getString("is_verified");
			        firstname = profile.getString("firstname");
			        lastname = profile.getString("lastname");
			        email = profile.getString("email");

			        username = firstname+" "+lastname;
			        mailId = email;

			        // With both names empty, username is a single space; it matches, and the name
			        // field is left untouched.
			        if (!username.matches(" ")) {
			        	profile_name.setText(username);
			        }

			        profile_mail.setText(email);
			        editor = prefs.edit();
			        editor.putString(getString(R.string.KathyName), firstname+" "+lastname);
			        editor.putString(getString(R.string.KathyEmail), email);
			        editor.commit();

					progressBarCustom.setVisibility(View.INVISIBLE);
					txtProgressCustom.setVisibility(View.INVISIBLE);
					progressHolderCustom.setVisibility(View.INVISIBLE);
					btnProfileSet.setEnabled(true);
					btnProfileSet.setClickable(true);
					isNetAvail = net.isConnectedToInternet();
					if (isNetAvail) {
						if (!photourl.equals("")) {
							urlToUpload = photourl;
							// Every occurrence of actual becomes thumbnail, matching the key
							// pattern uploadFile uses for the pair.
							String urlToThumb = photourl.replace("actual","thumbnail");
							thumbUrlToUpload = urlToThumb;
							// A full photo URL, when present, is downloaded; otherwise thumburl is
							// tried, and it may be empty as well.
							GetProfileAndSetValues getGetProfileAndSetValues = new GetProfileAndSetValues(photourl, (firstname+ " " +lastname));
							getGetProfileAndSetValues.execute(new ArrayList[0]);
						} else {
							GetProfileAndSetValues getGetProfileAndSetValues = new GetProfileAndSetValues(thumburl, (firstname+ " " +lastname));
							getGetProfileAndSetValues.execute(new ArrayList[0]);
						}
					} else {
						Toast.makeText(getApplicationContext(), "Please check network connectivity", Toast.LENGTH_LONG).show();
					}
				} else {
					progressBarCustom.setVisibility(View.INVISIBLE);
					txtProgressCustom.setVisibility(View.INVISIBLE);
					progressHolderCustom.setVisibility(View.INVISIBLE);
					btnProfileSet.setEnabled(true);
					btnProfileSet.setClickable(true);
					Toast.makeText(getApplicationContext(), "Service failed", Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
				progressBarCustom.setVisibility(View.INVISIBLE);
				txtProgressCustom.setVisibility(View.INVISIBLE);
				progressHolderCustom.setVisibility(View.INVISIBLE);
				btnProfileSet.setEnabled(true);
				btnProfileSet.setClickable(true);
				Toast.makeText(getApplicationContext(), "Please check network connectivity", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Downloads the stored picture into the cache and shows it, then makes it the picture uploaded
	 * on the next Done press.
	 */
	class GetProfileAndSetValues extends AsyncTask<ArrayList<String>, Void, String> { 
		ArrayList<String> ret;
		int myProgress;
		String result;
		ProgressDialog progressDialog;
		String pic_url = "", name = "", num  = "";

		GetProfileAndSetValues (String url, String name) {
			pic_url = url;
			this.name = name;
		}

		@Override
		protected void onPreExecute() {
			progressBarCustom.setVisibility(View.VISIBLE);
			txtProgressCustom.setVisibility(View.VISIBLE);
			progressHolderCustom.setVisibility(View.VISIBLE);
			txtProgressCustom.setText("Fetching profile details from server");
		}

		@Override
		protected String doInBackground(ArrayList<String>... passing) {
			try {
				// num is the cache file name. It is set only when the stored number starts with a
				// plus, and then it equals numberWithoutPlusSymbol, which onPostExecute uses to
				// read the file.
				if (user_number.startsWith("+")) {
					num = user_number.replace("+", "");
				}
				isNetAvail = net.isConnectedToInternet();
				if (isNetAvail) {
					downloadFile(pic_url, num);
				} else {
					Toast.makeText(getApplicationContext(), "Please check network connectivity", Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {}
			// The returned value is not read; the downloaded data reaches onPostExecute through
			// bArray and the cache file.
			return result;
		}

		@Override
		protected void onPostExecute(String photourl) {
			try {

				// decodeFile returns null when the file is missing or is not an image, which
				// selects the placeholder branch.
				bmp = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString() + "/wave/profile/"+numberWithoutPlusSymbol);
				path = Environment.getExternalStorageDirectory().toString() + "/wave/profile/"+numberWithoutPlusSymbol;
				if(bmp!=null){
					isProfilePic = true;
				    RoundImage roundedImage = new RoundImage(bmp);
				    imgImage.setImageDrawable(roundedImage);
				} else {
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.profile_pic_holder);
				    RoundImage roundedImage = new RoundImage(bitmap);
				    imgImage.setImageDrawable(roundedImage);
				}
			    
			    // The database is updated with the values GetProfile fetched, before any edit by
			    // the user.
			    db.updateImage(user_number, username, mailId, time, urlToUpload);
			    db.updateThum(user_number, thumbUrlToUpload);
		        editor = prefs.edit();
		        editor.putString(getString(R.string.KathyName), username);
		        editor.commit();

				isFile = isFileExists(numberWithoutPlusSymbol);
				if (isFile) {
					delete(numberWithoutPlusSymbol);
				}

				String root = Environment.getExternalStorageDirectory().toString();
				File myDir = new File(root + "/wave/profile");
				if (!myDir.exists()) {
					myDir.mkdirs();
				}
				// The cache file is rewritten from bArray, or deleted when no bytes were
				// downloaded.
				if (bArray != null) {
					File file = new File(myDir, numberWithoutPlusSymbol);
					FileOutputStream fos = new FileOutputStream(file);
					try {
						fos.write(bArray);
					} finally {
						fos.close();
					}
				} else {
					delete(numberWithoutPlusSymbol);
				}
				// Fresh keys with a new timestamp both point at the cached file. So a Done press
				// without a new picture uploads the existing picture as both the full image and
				// the thumbnail.
				timeStamp = String.valueOf(System.currentTimeMillis());
				PIC_NAME = numberWithoutPlusSymbol+"_actual_"+timeStamp+".png";
				amazonPathActual = path;
				THUMB_NAME = numberWithoutPlusSymbol+"_thumbnail_"+timeStamp+".png";
				amazonPathThumb = path;
			} catch (Exception e) {}
			progressBarCustom.setVisibility(View.INVISIBLE);
			txtProgressCustom.setVisibility(View.INVISIBLE);
			progressHolderCustom.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Saves the form to the service once UploadBucket has produced the picture URLs, then updates
	 * the database, the preferences and the cache.
	 */
	class AddProfileInfo extends AsyncTask<ArrayList<String>, Void, ArrayList<String>> {

		ArrayList<String> ret;
		public String returnData = "";
		String response_from_server = "";
		String response_data_from_server = "";
		Vector profileInfoVector;

		@Override
		protected void onPreExecute() {
			profileInfoVector = new Vector();
			progressBarCustom.setVisibility(View.VISIBLE);
			txtProgressCustom.setVisibility(View.VISIBLE);
			progressHolderCustom.setVisibility(View.VISIBLE);
			txtProgressCustom.setText("Setting profile details");
		}

		@Override
		protected ArrayList<String> doInBackground(ArrayList<String>... passing) {
			try {
				String NAMESPACE = service.getNamespace();
				String SOAP_ACTION = service.addprofile(false);
				String METHOD_NAME = service.addprofile(true);
				String URL = service.getServiceURL();

				// The form is read again here, so the values present when UploadBucket disabled
				// the fields are what gets saved.
				name = profile_name.getText().toString();
				username = name;

                if (username != null && !username.isEmpty()) {
                    if (username.contains(" ")) {
                        firstName = username.substring(0, username.indexOf(" "));
                        lastName = username.substring(username.indexOf(" ") + 1, username.length());
                    } else {
                        firstName = username;
                        lastName = "";
                    }
                }

				mailId = profile_mail.getText().toString();

				numberWithoutPlusSymbol = user_number.replace("+", "");

				// The names are Base64-encoded with the DEFAULT flag, which ends the output with a
				// newline; Ann becomes QW5u plus a newline. Email and URLs are sent as they are.
				Object[][] reqParamArray = {
						{ "phonenumber" , numberWithoutPlusSymbol },
						{ "firstname" , Base64.encodeToString(firstName.getBytes(), Base64.DEFAULT) },
						{ "lastname" , Base64.encodeToString(lastName.getBytes(), Base64.DEFAULT) },
						{ "email" , mailId },
						{ "photourl" , urlToUpload },
						{ "thumburl" , thumbUrlToUpload },
				};

				returnData = service.getHttpTransportResponse(NAMESPACE, SOAP_ACTION, METHOD_NAME, URL, reqParamArray, ProfileSetting.this);
				if (returnData == null) {
					returnData = "";
				}

				// handling the connectMEPlus response
				JSONObject obj = new JSONObject(returnData);
				// The save response is read from the status key; a response without that key
				// throws, and isSaved stays false.
				String statusString = obj.getString("status");

				if (returnData != null || returnData != "") {
					// Both the plain success text and the no-changes text count as a successful
					// save.
					if (statusString.equals("Success") || statusString.equals("Success. No updations in data provided")) {

						// The local records mirror what was sent, so the database holds the same
						// shortened URLs as the service.
						db.updateImage(user_number,	username, mailId, time, urlToUpload);
					    db.updateThum(user_number, thumbUrlToUpload);

					    editor = prefs.edit();
				        editor.putString(getString(R.string.KathyName),	username);
				        editor.putString(getString(R.string.KathyEmail),mailId);
				        editor.commit();
				        
						isFile = isFileExists(numberWithoutPlusSymbol);
						if (isFile) {
							delete(numberWithoutPlusSymbol);
						}

						String root = Environment.getExternalStorageDirectory().toString();
						File myDir = new File(root + "/wave/profile");
						if (!myDir.exists()) {
							myDir.mkdirs();
						}

						if (bArray != null) {
							File file = new File(myDir, numberWithoutPlusSymbol);
							FileOutputStream fos = new FileOutputStream(file);
							try {
								fos.write(bArray);
							} finally {
								fos.close();
							}
						} else {
							delete(numberWithoutPlusSymbol);
						}
												
						// The temporary MediaStore entries exist to be removed only when a new
						// picture was cropped in this session.
						if(!isDeleted){
							getApplicationContext().getContentResolver().delete(Uri.parse(pathCrop), null, null);
							getApplicationContext().getContentResolver().delete(Uri.parse(pathActual), null, null);
							getApplicationContext().getContentResolver().delete(Uri.parse(pathThumbnail), null, null);
						}
						// onPostExecute reads this on the main thread after this method returns.
						isSaved = true;
					} else if (returnData.equals("Failed")) {
						isSaved = false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			if (isSaved) {
				Toast.makeText(getApplicationContext(), "Profile created successfully", Toast.LENGTH_LONG).show();
				// The flag is set before leaving, so it is already in place when LinphoneActivity
				// opens.
				setIsProfileCreated(true);
				gotoLinPhoneActivity();
			} else {
				Toast.makeText(getApplicationContext(), "service failed", Toast.LENGTH_LONG).show();
			}
			progressBarCustom.setVisibility(View.INVISIBLE);
			txtProgressCustom.setVisibility(View.INVISIBLE);
			progressHolderCustom.setVisibility(View.INVISIBLE);
			// Re-enables the inputs that UploadBucket disabled, whether or not the save worked.
			imgImage.setEnabled(true);
			profile_name.setEnabled(true);
			profile_mail.setEnabled(true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.profile_skip, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		switch (item.getItemId()) {
		case R.id.skip_profile:
			// Skip leaves without saving anything but still marks the profile as created.
			setIsProfileCreated(true);
			gotoLinPhoneActivity();
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		return returnValue;
	}
	
	private void gotoLinPhoneActivity(){
		// The Handler is created here on the main thread so ServiceWaitThread can post
		// onServiceReady back to it; it must exist before the thread starts.
		mHandler = new Handler();
		Compatibility.initPushNotificationService(this);

		if (LinphoneService.isReady()) {
			onServiceReady();
		} else {
			// The service is started and its readiness polled from a separate thread, so the main
			// thread stays free while the service comes up.
			startService(new Intent(Intent.ACTION_MAIN).setClass(ProfileSetting.this, LinphoneService.class));
			mThread = new ServiceWaitThread();
			mThread.start();
		}
		// The XMPP service is started from here only when the device is online at this moment.
		if(net.isConnectedToInternet()){
			startXMPPConnectionService();
		}	
	}

	public void setIsProfileCreated(boolean status){
        // Uses the default preferences, which the rest of the code reads, so the flag lands where
        // it is looked up.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("isProfileCreated", status);
		editor.commit();
	}

	public void startXMPPConnectionService() {
		Intent xmppService = new Intent(this, XMPPConnectService.class);
		startService(xmppService);
	}
	
	protected void onServiceReady() {
		final Class<? extends Activity> classToStart = LinphoneActivity.class;
		final Class<? extends Activity> receiverClass = LinphoneActivity.class;
		// From now on, incoming calls open LinphoneActivity.
		LinphoneService.instance().setActivityToLaunchOnIncomingReceived(receiverClass);
		// The switch to LinphoneActivity happens one second later and carries this activity's
		// intent data; finish then removes the profile screen from the back stack.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				startActivity(new Intent().setClass(ProfileSetting.this, classToStart).setData(getIntent().getData()));
				finish();
			}
		}, 1000);
	}
	
	private class ServiceWaitThread extends Thread {
		public void run() {
			// Polls every 30 ms until the service reports ready. An interrupt ends the thread with
			// a RuntimeException, and onServiceReady is then not posted.
			while (!LinphoneService.isReady()) {
				try {
					sleep(30);
				} catch (InterruptedException e) {
					throw new RuntimeException("waiting thread sleep() has been interrupted");
				}
			}
			// Posting through mHandler makes onServiceReady run on the main thread.
			mHandler.post(new Runnable() {
				public void run() {
					onServiceReady();
				}
			});
			mThread = null;
		}
	}

	private boolean isFileExists(String filename) {
		// Checks the cache entry in wave/profile named by the current numberWithoutPlusSymbol
		// field.
		File folder1 = new File(Environment.getExternalStorageDirectory().toString() + "/wave/profile/" + numberWithoutPlusSymbol);
		boolean success = folder1.exists();
		return success;
	}

	private boolean delete(String filename) {
		// Removes that same cache entry and returns the result of File.delete, which is false when
		// the entry did not exist.
		File folder1 = new File(Environment.getExternalStorageDirectory().toString() + "/wave/profile/" + numberWithoutPlusSymbol);
		boolean success = folder1.delete();
		return success;
	}

	/**
	 * First step of the save chain: uploads the picture pair to S3 off the main thread, then
	 * starts AddProfileInfo if the device is still online.
	 */
	class UploadBucket extends AsyncTask<ArrayList<String>, Void, ArrayList<String>> {

		@Override
		protected void onPreExecute() {
			progressBarCustom.setVisibility(View.VISIBLE);
			txtProgressCustom.setVisibility(View.VISIBLE);
			progressHolderCustom.setVisibility(View.VISIBLE);
			txtProgressCustom.setText("Setting profile details");
			// The inputs stay disabled until AddProfileInfo finishes or the chain stops for lack
			// of network.
			imgImage.setEnabled(false);
			profile_name.setEnabled(false);
			profile_mail.setEnabled(false);
		}

		@Override
		protected ArrayList<String> doInBackground(ArrayList<String>... passing) {
			ArrayList<String> ret = new ArrayList<String>();
			// Both calls catch their own exceptions, so the task reaches onPostExecute unless it
			// is cancelled. The save then goes on even after a failed upload, using whatever URLs
			// the fields hold.
			initializeBucket();
			uploadFile();
			return ret;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			progressBarCustom.setVisibility(View.INVISIBLE);
			txtProgressCustom.setVisibility(View.INVISIBLE);
			progressHolderCustom.setVisibility(View.INVISIBLE);
			isNetAvail = net.isConnectedToInternet();
			if (isNetAvail) {
				addInfo = new AddProfileInfo();
			    addInfo.execute(new ArrayList[0]);
			} else {
				Toast.makeText(getApplicationContext(), "Please check network connectivity", Toast.LENGTH_LONG).show();
				imgImage.setEnabled(true);
				profile_name.setEnabled(true);
				profile_mail.setEnabled(true);
			}
		}
	}
}
