/*
 * A profile screen that lets the signed-in user set a display name, an email and a photo, then
 * saves them to the server. On creation it reads the saved name and email from default shared
 * preferences, a cached photo from external storage under /wave/profile/ plus the number, and the
 * stored photo URLs from DatabaseManager. A picked or captured image goes through a downsample, a
 * MediaStore insert and a square crop, and the crop's result yields a full PNG, a thumbnail and
 * matching S3 object keys. Save runs UploadBucket, which uploads any new images and derives their
 * URLs, then chains AddProfileInfo, which posts the profile to the web service and, on success,
 * updates the database, the cached photo file and the preferences. The fields are shared state
 * written by the click handlers, the activity results and both background tasks, so that order
 * matters.
 */
package com.app.wave;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Patterns;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.app.wave.chat.utils.InternetUtils;
import com.app.wave.database.DatabaseManager;
import com.app.wave.service.XMPPConnectService;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.json.JSONObject;
import org.linphone.FragmentsAvailable;
import org.linphone.LinphoneActivity;
import org.linphone.UserProfilePic;

/**
 * One onClick serves both the photo and the done button and tells them apart by view identity; the
 * photo also has its own long-press listener.
 */
public class ProfileInfo extends Fragment implements View.OnClickListener {
	EditText phoneNum, profile_name, profile_mail, edtActiveNum;
	SharedPreferences pref;
	SharedPreferences.Editor editor, edit;
	String pref_App_version;
	ProgressBar progress;
	TextView tvAppVersion, tvName, tvEmail, tvConnectMeId, tvActiveNum,
			tvSipExt, tvRemCredits;
	Button btnProfileSet, skip, btnChangeActNum;
	Context context;
	DatabaseManager db;
	String username, user_number;
	/**
	 * PIC_NAME and THUMB_NAME are the S3 keys of the pending upload; each is set after a pick and
	 * cleared on delete, and an empty key makes uploadFile skip that object.
	 */
	String PIC_NAME = "";
	/**
	 * user_number with every '+' removed; it names the cached photo file, prefixes both S3 keys
	 * and is searched for in the presigned URL to cut it down.
	 */
	String numberWithoutPlusSymbol = "";
	String THUMB_NAME = "";
	String PATH = "";
	/**
	 * One millisecond timestamp per pick, shared by the actual and thumbnail keys so the two stay
	 * paired, e.g. 4477_actual_1700000000000.png and 4477_thumbnail_1700000000000.png.
	 */
	String timeStamp = "";
	WebserviceHelper service;
	InternetUtils net;
	Boolean isNetAvail;
	ProgressBar progressBarCustom;
	LinearLayout progressHolderCustom;
	TextView txtProgressCustom;
	String number = "";
	String mailId = "";
	String time = "";
	String name = "";
	String urlpic = null;
	String urlthum = null;
	String urlActual = null;
	String firstName = "";
	String lastName = "";
	String profileName = null;
	String profileEmail = null;
	String amazonPathActual = null;
	String amazonPathThumb = null;
	String pathActual = null;
	String pathCrop = null;
	String PathCropActual = null;
	String pathThumbnail = null;
	String path = null;
	String partToBeReplaced = null;
	/**
	 * Values sent as photourl and thumburl; they start from the database, are replaced after a
	 * successful upload, and are emptied by the delete option.
	 */
	String urlToUpload = null;
	String thumbUrlToUpload = null;
	Bitmap thePic = null;
	Bitmap picSize = null;
	Bitmap bitmap = null;
	PutObjectRequest por;
	PutObjectRequest porthum;
	AmazonS3Client s3Client;
	ByteArrayOutputStream bos = null;
	ByteArrayOutputStream bos2 = null;
	ByteArrayOutputStream bos_profile = null;
	URL url = null;
	URL urlThumb = null;
	/**
	 * PNG bytes of the current photo; on a successful save they are written to the cache file, and
	 * when null that file is deleted instead.
	 */
	byte[] bArray = null;
	byte[] bArray_thum = null;
	SharedPreferences preferences;
	String phoneNumber;
	ImageView imgImage, imgEdtPic;
	UploadBucket uploadBucket;
	AddProfileInfo addInfo;
	Boolean isEmail = true;
	String fileName;
	/**
	 * Chooses which dialog a tap on the photo opens: without a picture there is no delete option.
	 */
	Boolean isProfilePic = false;
	public Dialog dialog;
	Boolean isFile = false;
	String password;

	Boolean isSaved = false;
	Boolean isUploadFailed = false;

	LinearLayout lay_holder;
	ProgressBar progressBar;
	/**
	 * Starts true and turns false only after a crop has produced files; while false, a successful
	 * save removes the three MediaStore copies made during the pick.
	 */
	Boolean isDeleted = true;
	Boolean isPresent = false;

	Uri mCapturedImageURI = null;

	int height = 150;
	int width = 150;
	 String strProfileName="";
	 String strProfileEmail="";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.profile, container, false);

		context = getActivity();
		db = new DatabaseManager(context);
		net = new InternetUtils(context);
		// Only a first reading; onClick checks connectivity again before each save.
		isNetAvail = net.isConnectedToInternet();

		((LinphoneActivity) context).setTitle("Profile");

		// progress is bound to the same view id just below, so both fields refer to one widget.
		progressBarCustom = (ProgressBar) view.findViewById(R.id.profile_progress);
		progressBarCustom.setVisibility(View.INVISIBLE);

		txtProgressCustom = (TextView) view.findViewById(R.id.progressText);
		txtProgressCustom.setVisibility(View.INVISIBLE);

		progressHolderCustom = (LinearLayout) view.findViewById(R.id.progressHolderCustom);
		progressHolderCustom.setVisibility(View.INVISIBLE);

		service = new WebserviceHelper();
		progress = (ProgressBar) view.findViewById(R.id.profile_progress);
		progress.setVisibility(View.INVISIBLE);

		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		phoneNumber = preferences.getString(getString(R.string.KathyPhoneNumber), "");

		user_number = preferences.getString("user_number", "");
		numberWithoutPlusSymbol = user_number.replace("+", "");

		imgImage = (ImageView) view.findViewById(R.id.profile_pic);
		Bitmap bitmapNoImage1 = BitmapFactory.decodeResource(context.getResources(),R.drawable.profile_pic_holder);
		RoundImage roundedImage1 = new RoundImage(bitmapNoImage1);
		imgImage.setImageDrawable(roundedImage1);

		profile_name = (EditText) view.findViewById(R.id.edt_name);
		profile_name.requestFocus();

		profile_mail = (EditText) view.findViewById(R.id.edt_email);

		// Returning false from onCreateActionMode stops the selection action bar, so cut, copy and
		// paste are not offered in this field.
		profile_name.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			public void onDestroyActionMode(ActionMode mode) {
			}

			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return false;
			}

			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}
		});

		profile_mail.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				return false;
			}

			public void onDestroyActionMode(ActionMode mode) {
			}

			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				return false;
			}

			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return false;
			}
		});

		pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		strProfileName= prefs.getString(getString(R.string.KathyName), "");
		strProfileEmail= prefs.getString(getString(R.string.KathyEmail), "");

		// decodeFile gives null when the cache file is missing or cannot be decoded, which shows
		// the placeholder and marks the user as having no picture.
		Bitmap bmp = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString()+"/wave/profile/"+numberWithoutPlusSymbol);
		if (bmp == null) {
			Bitmap bitmapNoImage = BitmapFactory.decodeResource(context.getResources(),R.drawable.profile_pic_holder);
			RoundImage roundedImage = new RoundImage(bitmapNoImage);
			imgImage.setImageDrawable(roundedImage);

			isProfilePic = false;
		} else {
			RoundImage roundedImage = new RoundImage(bmp);
			imgImage.setImageDrawable(roundedImage);
			imgImage.setEnabled(true);
			isProfilePic = true;

			// The cached photo is re-encoded into bArray so that saving without picking a new
			// image rewrites the same file instead of deleting it.
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
			bArray = stream.toByteArray();

		}

		// The stored URLs become the defaults to send, so a save without a new photo resends what
		// the server already has.
		urlpic = db.getProfileUrl(user_number);
		if (urlpic != null) {
			urlToUpload = urlpic;
		}

		urlthum = db.getProfileUrlThumb(user_number);
		if (urlthum != null) {
			thumbUrlToUpload = urlthum;
		}

		imgImage.setOnClickListener(this);
		// A long press shows the user's own photo full screen.
		imgImage.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				startActivity(new Intent(context, UserProfilePic.class).putExtra("number", user_number));
				return true;
			}
		});

		phoneNum = (EditText) view.findViewById(R.id.edt_phone);
		phoneNum.setText(user_number);

		// The number comes from preferences and cannot be edited here.
		phoneNum.setEnabled(false);

		btnProfileSet = (Button) view.findViewById(R.id.profile_done);
		btnProfileSet.setOnClickListener(this);

		// Fills the fields when at least one of name or email was saved before.
		if(isProfileDetailsNull()==false){
			setProfileDetails();
		}
		
		profile_name.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Panning the window keeps the focused field visible above the soft keyboard;
				// returning false lets normal touch handling go on.
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				return false;
			}
		});
		profile_name.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
		profile_mail.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				return false;
			}
		});
		
		profile_mail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});

		return view;
	}

	
	public void setProfileDetails(){
		profile_name.setText(strProfileName);
		profile_mail.setText(strProfileEmail);
		
	}
	
	/**
	 * True only when both the saved name and the saved email are empty; one non-empty value gives
	 * false.
	 */
	public boolean isProfileDetailsNull(){
		boolean returnValue=false;
		
		if (strProfileName.equals("") && strProfileEmail.equals("")) {
			returnValue=true;
		}
		
		return returnValue;
	}
	
	/**
	 * A failure is only printed and leaves s3Client as it was, so uploadFile then fails and sets
	 * isUploadFailed if it has a key to upload.
	 */
	public void initializeBucket() {
		try {

			s3Client = new AmazonS3Client(new BasicAWSCredentials(
					ConnectMEPlus.MY_ACCESS_KEY_ID, ConnectMEPlus.MY_SECRET_KEY));

		}

		catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Errors, including an existing bucket, are printed and swallowed.
	 */
	public void createBucket() {
		try {

			s3Client.createBucket(ConnectMEPlus.BUCKET_NAME);
		}

		catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds a presigned GET URL that expires in one year, then uploads the file for each key that
	 * is set. An empty PIC_NAME or THUMB_NAME skips that object. Any exception is printed and sets
	 * isUploadFailed, and the URL fields keep their previous values.
	 */
	public void uploadFile() {
		isUploadFailed = false;
		try {

			Date date = new Date();

			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			// The expiry is one calendar year after the current time, e.g. a request made on 10
			// March expires on 10 March of the following year.
			cal.add(Calendar.YEAR, 1);
			java.util.Date expirationDate = cal.getTime();

			ResponseHeaderOverrides override = new ResponseHeaderOverrides();
			override.setContentType("image/png");
			if (!PIC_NAME.equals("")) {
				// Generating pre-signed URL
				GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest(
						ConnectMEPlus.BUCKET_NAME, PIC_NAME);
				urlRequest.setExpiration(expirationDate);
				urlRequest.setResponseHeaders(override);
				url = s3Client.generatePresignedUrl(urlRequest);
				urlpic = url.toString();
				// URL-encoding turns ':' into %3A, '/' into %2F and '?' into %3F, so the key and
				// query stay in one encoded string for the substring cut below.
				urlpic = URLEncoder.encode(urlpic, "UTF-8");

				por = new PutObjectRequest(ConnectMEPlus.BUCKET_NAME, PIC_NAME,
						new File(amazonPathActual));

				s3Client.putObject(por);
				// indexOf("") is always 0, so this takes everything from the start of the encoded
				// URL up to the number that begins the object's key.
				partToBeReplaced = urlpic.substring(
						urlpic.indexOf("") + 0,
						urlpic.indexOf(numberWithoutPlusSymbol));
				// Worked example: in an encoded URL such as
				// https%3A%2F%2Fhost%2F4477_actual_1700000000000.png%3FX..., everything before
				// 4477 is removed, leaving 4477_actual_1700000000000.png%3FX.... If the number is
				// not found, indexOf gives -1, substring throws, and the catch marks the upload
				// failed.
				urlToUpload = urlpic.replace(partToBeReplaced, "");

			}

			if (!THUMB_NAME.equals("")) {

				GeneratePresignedUrlRequest urlRequestThumb = new GeneratePresignedUrlRequest(
						ConnectMEPlus.BUCKET_NAME, THUMB_NAME);
				urlRequestThumb.setExpiration(expirationDate);
				urlRequestThumb.setResponseHeaders(override);
				urlThumb = s3Client.generatePresignedUrl(urlRequestThumb);
				urlthum = urlThumb.toString();
				urlthum = URLEncoder.encode(urlthum, "UTF-8");

				porthum = new PutObjectRequest(ConnectMEPlus.BUCKET_NAME,
						THUMB_NAME, new File(amazonPathThumb));
				s3Client.putObject(porthum);

				// The thumbnail reuses the prefix taken from the actual picture's URL, since both
				// keys live in the same bucket and begin with the same number.
				thumbUrlToUpload = urlthum.replace(partToBeReplaced, "");

			}

		} catch (Exception e) {
			e.printStackTrace();
			isUploadFailed = true;
		}

	}
	
	/**
	 * Loads the user's own vCard over the shared XMPP connection, sets the home email to
	 * username@server, the app version and the given photo URL, then saves it back; Smack errors
	 * are only printed.
	 */
	public void setXMPPVCard(String urlthum){
		try {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);

			String xmpp_server = prefs.getString(
					"pref_xmpp_server", "");
			String xmpp_username = prefs.getString(
					"pref_username_key", "");

			VCard vCard = new VCard();
			vCard.load(XMPPConnectService.connection);
			vCard.setEmailHome(xmpp_username + "@"
					+ xmpp_server);
			vCard.setField("version", getResources().getString(
					R.string.wave_xmpp_version));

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
	/**
	 * Loads the vCard of a fixed bare JID at the configured server into a local object; Smack
	 * errors are printed and not rethrown.
	 */
	public void getXMPPVCard(){
		try {
			
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);
			String xmpp_server = prefs.getString(
					"pref_xmpp_server", "");
			prefs.getString(
					"pref_username_key", "");
			
			org.jivesoftware.smackx.vcardtemp.packet.VCard card = new org.jivesoftware.smackx.vcardtemp.packet.VCard();
			
			card.load(XMPPConnectService.connection,"15550000001"+ "@"
					+ xmpp_server);
			
			
		}catch (XMPPException e) {
			e.printStackTrace();
		} catch (SmackException.NoResponseException e) {
			e.printStackTrace();
		} catch (SmackException.NotConnectedException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		System.out.println("onResume  activated");

		((LinphoneActivity) context).setTitle("Profile");
		// Resetting and then selecting marks the profile entry in the menu each time this screen
		// comes back to the front.
		LinphoneActivity.instance().resetSelection();
		LinphoneActivity.instance().selectMenu(FragmentsAvailable.PROFILE);
	}
	
	/**
	 * Removes every '+', not only the leading one, but only when the string starts with '+':
	 * "+1+2" becomes "12" while "12+3" stays unchanged. A null argument throws.
	 */
	public static String removePlusSymbol(String num) {
		String actNum = num;
		if (num.startsWith("+")) {
			actNum = num.replace("+", "");
		}

		return actNum;
	}
	
	AlertDialog.Builder builder;
	AlertDialog alert;

	/**
	 * Request code 11 is the camera and 12 the gallery. For the camera, an empty MediaStore row
	 * titled temp.png is inserted first and its URI passed as EXTRA_OUTPUT so the camera writes
	 * the photo there; the URI is kept in mCapturedImageURI for onActivityResult. The dialog is
	 * kept in alert so onPause can cancel it.
	 */
	private void selectImage() {
		final CharSequence[] options = { "Take Photo", "Choose from Gallery" };

		builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Add Photo");
		builder.setItems(options, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {

				if (options[item].equals("Take Photo")) {
					String fileName = "temp.png";
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, fileName);
					mCapturedImageURI = context.getContentResolver().insert(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							values);
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
					startActivityForResult(intent, 11);

				} else if (options[item].equals("Choose from Gallery")) {
					Intent intent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, 12);

				}
			}
		});
		alert = builder.create();
		alert.show();
	}

	/**
	 * Same choices as selectImage plus delete.
	 */
	private void selectImageForEdition() {
		final CharSequence[] options = { "Take Photo", "Choose from Gallery",
				"Delete profile picture" };

		builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Add Photo");
		builder.setItems(options, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int item) {

				if (options[item].equals("Take Photo")) {
					String fileName = "temp.png";
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, fileName);
					mCapturedImageURI = context.getContentResolver().insert(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							values);
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
					startActivityForResult(intent, 11);

				} else if (options[item].equals("Choose from Gallery")) {
					Intent intent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					startActivityForResult(intent, 12);

				} else if (options[item].equals("Delete profile picture")) {
					// Deleting changes only local state; nothing leaves the device until save,
					// which then sends empty URLs, and the null bArray makes the cached file be
					// deleted.
					imgImage.setImageResource(R.drawable.profile_pic_holder);
					bArray = null;
					bArray_thum = null;
					urlpic = "";
					urlthum = "";
					urlToUpload = "";
					thumbUrlToUpload = "";
					PIC_NAME = "";
					THUMB_NAME = "";
					isProfilePic = false;
					// Set back to true so a later save does not delete MediaStore rows from an
					// earlier pick.
					isDeleted = true;
					imgImage.setEnabled(true);
				}
			}
		});
		alert = builder.create();
		alert.show();
	}

	/**
	 * Request code 1 marks the crop result in onActivityResult; CropImage takes a file path, not a
	 * content URI.
	 */
	public void runCropImage(String path) {
		// create explicit intent
		Intent intent = new Intent(context, CropImage.class);

		// tell CropImage activity to look for image to crop
		intent.putExtra(CropImage.IMAGE_PATH, path);

		// allow CropImage activity to rescale image
		intent.putExtra(CropImage.SCALE, true);

		// keep the crop area square
		intent.putExtra(CropImage.ASPECT_X, 2);
		// Equal X and Y ratios keep the crop area square.
		intent.putExtra(CropImage.ASPECT_Y, 2);

		// start activity CropImage with certain request code and listen
		// for result
		startActivityForResult(intent, 1);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		getActivity();
		// Cancelled picks, captures and crops fall through with no change.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 11) {

				File f = new File(Environment.getExternalStorageDirectory()
						.toString());
				for (File temp : f.listFiles()) {
					if (temp.getName().equals("temp.png")) {
						f = temp;
						break;
					}
				}
				try {
					// A fresh timestamp per capture gives new keys, so each upload goes to a new
					// object.
					timeStamp = String.valueOf(System.currentTimeMillis());
					String[] projection = { MediaStore.Images.Media.DATA };
					Cursor cursor = context
							.getContentResolver()
							.query(mCapturedImageURI, projection, null, null,
									null);
					int column_index_data = cursor
							.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
					cursor.moveToFirst();
					String capturedImageFilePath = cursor
							.getString(column_index_data);
					cursor.close();

					numberWithoutPlusSymbol = user_number.replace("+", "");
					PIC_NAME = numberWithoutPlusSymbol + "_actual_" + timeStamp
							+ ".png";

					BitmapFactory.Options bounds = new BitmapFactory.Options();
					// A sample size of 4 decodes at a quarter of the width and height, e.g. a
					// 4000x3000 photo becomes 1000x750.
					bounds.inSampleSize = 4;
					bitmap = BitmapFactory.decodeFile(capturedImageFilePath,
							bounds);

					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos);

					// insertImage returns a content URI string, which getRealPathFromURI turns
					// into the file path that CropImage needs.
					pathCrop = MediaStore.Images.Media
							.insertImage(context.getContentResolver(), bitmap,
									PIC_NAME, null);
					PathCropActual = getRealPathFromURI(context,
							Uri.parse(pathCrop));

					runCropImage(PathCropActual);

				} catch (Exception e) {
					e.printStackTrace();
				}

			} else if (requestCode == 12) {

				Uri selectedImage = data.getData();

				String[] filePath = { MediaStore.Images.Media.DATA };
				Cursor c = context.getContentResolver().query(selectedImage,
						filePath, null, null, null);
				c.moveToFirst();
				int columnIndex = c.getColumnIndex(filePath[0]);
				String picturePath = c.getString(columnIndex);
				c.close();
				PATH = picturePath;

				timeStamp = String.valueOf(System.currentTimeMillis());
				numberWithoutPlusSymbol = user_number.replace("+", "");
				PIC_NAME = numberWithoutPlusSymbol + "_actual_" + timeStamp
						+ ".png";

				BitmapFactory.Options boundsize = new BitmapFactory.Options();
				// Gallery images are decoded at half size, e.g. 2000x1500 from 4000x3000.
				boundsize.inSampleSize = 2;
				picSize = BitmapFactory.decodeFile(picturePath, boundsize);

				bos2 = new ByteArrayOutputStream();
				picSize.compress(Bitmap.CompressFormat.PNG, 80, bos2);

				pathCrop = MediaStore.Images.Media.insertImage(
						context.getContentResolver(), picSize, PIC_NAME, null);
				PathCropActual = getRealPathFromURI(context, Uri.parse(pathCrop));

				runCropImage(PathCropActual);

			} else if (requestCode == 1) {
				// get the returned data
				path = data.getStringExtra(CropImage.IMAGE_PATH);

				// get the cropped bitmap

				if (path == null) {
					// A crop with no path shows the placeholder and leaves the keys and flags as
					// they were.
					imgImage.setImageResource(R.drawable.profile_pic_holder);
				} else {
					thePic = BitmapFactory.decodeFile(path);
					RoundImage roundedImage = new RoundImage(thePic);
					imgImage.setImageDrawable(roundedImage);

					isProfilePic = true;

					bos_profile = new ByteArrayOutputStream();
					// The quality value is ignored for PNG, which is lossless.
					thePic.compress(Bitmap.CompressFormat.PNG, 80, bos_profile);

					pathActual = MediaStore.Images.Media.insertImage(
							context.getContentResolver(), thePic, PIC_NAME,
							null);

					// The cropped image is inserted into MediaStore so it has a file path that
					// PutObjectRequest can read.
					amazonPathActual = getRealPathFromURI(context,
							Uri.parse(pathActual));

					// These bytes are what a successful save writes to the cache file.
					bArray = bos_profile.toByteArray();

					BitmapFactory.Options boundthumb = new BitmapFactory.Options();
					boundthumb.inSampleSize = 2;
					// The thumbnail is decoded from the cropped file at half width and height.
					picSize = BitmapFactory.decodeFile(path, boundthumb);

					// The actual key without its .png ending; AddProfileInfo stores it through
					// db.updateImage.
					time = numberWithoutPlusSymbol + "_actual_"+ timeStamp;

					THUMB_NAME = numberWithoutPlusSymbol + "_thumbnail_"+ timeStamp + ".png";

					ByteArrayOutputStream bos_thum = new ByteArrayOutputStream();
					picSize.compress(Bitmap.CompressFormat.PNG, 40, bos_thum);

					bArray_thum = bos_thum.toByteArray();

					// Like the full image, the thumbnail gets a MediaStore row only to obtain a
					// file path for the upload.
					pathThumbnail = MediaStore.Images.Media.insertImage(
							context.getContentResolver(), picSize, THUMB_NAME,
							null);
					amazonPathThumb = getRealPathFromURI(context,
							Uri.parse(pathThumbnail));

					// This marks that the crop, full-image and thumbnail MediaStore rows exist and
					// should be removed after a successful save.
					isDeleted = false;
				}

			}
		}
	}

	/**
	 * Reads the DATA column of the first row of the queried URI; the cursor is closed in finally
	 * even when the column lookup throws.
	 */
	public String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;

		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = context.getContentResolver().query(contentUri, proj, null,
					null, null);
			int column_index = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			return cursor.getString(column_index);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Leaving the screen cancels a running upload or save, and the dialog.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (alert != null) {
			alert.cancel();
		}

		if (uploadBucket != null) {
			if (uploadBucket.getStatus() == AsyncTask.Status.RUNNING) {
				// A cancelled AsyncTask skips onPostExecute, so the drawer is re-enabled here, as
				// onPostExecute would have done.
				LinphoneActivity.instance().disableDrawer(true);
				uploadBucket.cancel(true);
			}
		}

		if (addInfo != null) {
			if (addInfo.getStatus() == AsyncTask.Status.RUNNING) {
				LinphoneActivity.instance().disableDrawer(true);
				addInfo.cancel(true);
			}
		}

	}

	@Override
	public void onClick(View v) {

		if (v == imgImage) {
			if (!isProfilePic) {
				selectImage();
			} else if (isProfilePic) {
				selectImageForEdition();
			}
		}

		if (v == btnProfileSet) {


			// The name is split at its first space: "Ana Maria Lopez" gives firstName "Ana" and
			// lastName "Maria Lopez", and "Ana" alone gives an empty last name. An empty field
			// leaves both as they were.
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
			Boolean isValid = Patterns.EMAIL_ADDRESS.matcher(mailId).matches();
			// An empty email is accepted: "" fails the pattern, but its length of 0 keeps isEmail
			// true.
			if (!isValid && mailId.length() != 0) {
				profile_mail.setError("Invalid Email");
				isEmail = false;
			} else {
				isEmail = true;
			}

			if (isEmail) {

				isNetAvail = net.isConnectedToInternet();

				// Without a connection only a toast is shown, and no task starts.
				if (isNetAvail) {

					uploadBucket = new UploadBucket();
					// The upload hands over to AddProfileInfo unless uploadFile failed.
					uploadBucket.execute(new ArrayList[0]);

				} else {

					Toast.makeText(context,
							"Please check network connectivity",
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * The path is always built from numberWithoutPlusSymbol; callers pass that same value as
	 * filename.
	 */
	private boolean isFileExists(String filename) {
		File f = new File(Environment.getExternalStorageDirectory().toString()+"/wave/profile/"+numberWithoutPlusSymbol);
		return f.exists();
	}

	private boolean delete(String filename) {
		File f = new File(Environment.getExternalStorageDirectory().toString()+"/wave/profile/"+numberWithoutPlusSymbol);
		return f.delete();
	}
	

	/**
	 * Second step of a save, started only by UploadBucket.onPostExecute after a successful upload.
	 * It sends the profile through WebserviceHelper, and when the status is a success, it stores
	 * the result and sets isSaved for onPostExecute.
	 */
	class AddProfileInfo extends AsyncTask<ArrayList<String>, Void, ArrayList<String>> {

		private final LinphoneActivity linphone = new LinphoneActivity();
		public String returnData = "";
		ArrayList<String> ret;
		Vector profileInfoVector;
		String response_from_server = "";
		String response_data_from_server = "";

		@Override
		protected void onPreExecute() {
			profileInfoVector = new Vector();

			// The drawer is disabled while the request runs; onPostExecute and onPause turn it
			// back on.
			LinphoneActivity.instance().disableDrawer(false);

			progressBarCustom.setVisibility(View.VISIBLE);

			txtProgressCustom.setVisibility(View.VISIBLE);

			progressHolderCustom.setVisibility(View.VISIBLE);
			txtProgressCustom.setText("Setting profile details");

		}

		@Override
		protected ArrayList<String> doInBackground(ArrayList<String>... passing) {
			// Cleared at the start so a failed or thrown run reports failure.
			isSaved = false;

			try {

				String NAMESPACE = service.getNamespace();
				String SOAP_ACTION = service.addprofile(false);
				String METHOD_NAME = service.addprofile(true);
				String URL = service.getServiceURL();
				
				// The name is read again and trimmed, then split at its first space as in onClick.
				name = profile_name.getText().toString().toString().trim();
				profileName = name;
				if (profileName != null && !profileName.isEmpty()) {
					if (profileName.contains(" ")) {
						firstName = profileName.substring(0, profileName.indexOf(" "));
						lastName = profileName.substring(profileName.indexOf(" ") + 1, profileName.length());
					} else {
						firstName = profileName;
						lastName = "";
					}
				}
				
				profileEmail = profile_mail.getText().toString();
				mailId = profileEmail;

				numberWithoutPlusSymbol = user_number.replace("+", "");

				// request parameters as name/value pairs
				Object[][] reqParamArray = {
						{ "phonenumber", numberWithoutPlusSymbol },
						{ "firstname", Base64.encodeToString(firstName.getBytes(), Base64.DEFAULT) },
						{ "lastname", Base64.encodeToString(lastName.getBytes(), Base64.DEFAULT) },
						{ "email", mailId },
						{ "photourl", urlToUpload },
						{ "thumburl", thumbUrlToUpload } };

				returnData = service.getHttpTransportResponse(NAMESPACE, SOAP_ACTION, METHOD_NAME, URL,
						reqParamArray, getActivity());

				// A null response becomes "", which skips parsing and leaves isSaved false.
				if (returnData == null) {
					returnData = "";
				}

				if (!returnData.equals("")) {

					// A response that is not JSON, or has no status, throws JSONException, which
					// the outer catch prints.
					JSONObject obj = new JSONObject(returnData);

					String ss = obj.getString("status");

					if (returnData != null || returnData != "") {

						// Both the plain success status and the no-change status count as saved.
						if (ss.equals("Success")
								|| ss.equals("Success. No updations in data provided")) {

							// The database gets the name, email, actual key and both URLs, which
							// onCreateView reads back as the next defaults.
							db.updateImage(user_number, profileName, profileEmail, time, urlToUpload);
							db.updateThum(user_number, thumbUrlToUpload);

							if (!isProfilePic) {
								amazonPathActual = "";
								amazonPathThumb = "";
							}

							// The old cache file is removed first, so it is then replaced by
							// bArray or left deleted when there is no photo.
							isFile = isFileExists(numberWithoutPlusSymbol);
							if (isFile) {
								delete(numberWithoutPlusSymbol);
							}
							
							try {
								String root = Environment
										.getExternalStorageDirectory().toString();

								File myDir = new File(root + "/wave" + "/profile");
								if (!myDir.exists()) {
									myDir.mkdirs();
								}

								if (bArray != null) {
									File file = new File(myDir,
											numberWithoutPlusSymbol);
									FileOutputStream fos = new FileOutputStream(file);
									try {
										fos.write(bArray);
									} finally {
										fos.close();
									}
								} 
								else {
									delete(numberWithoutPlusSymbol);

								}

							} catch (IOException e) {
							}
							editor = preferences.edit();
							editor.putString(getString(R.string.KathyName), profileName);
							editor.putString(getString(R.string.KathyEmail), profileEmail);
							// commit writes synchronously, which is acceptable on this background
							// thread.
							editor.commit();
							
							// Removes the crop, full-image and thumbnail rows inserted during the
							// last pick, which were needed only as file paths for cropping and
							// upload.
							if (isDeleted == false) {
								context.getContentResolver().delete(Uri.parse(pathCrop), null, null);
								context.getContentResolver().delete(Uri.parse(pathActual), null, null);
								context.getContentResolver().delete(Uri.parse(pathThumbnail), null, null);
							}

							isSaved = true;

						} else if (returnData.equals("Failed")) {

							isSaved = false;
						}
					}

				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {

			// isSaved is set in doInBackground, which clears it at the start of each run.
			if (isSaved == true) {

				Toast.makeText(context, "Profile updated", Toast.LENGTH_LONG).show();
				
				// On success the dialer page is added for the user to go on to.
				LinphoneActivity.instance().addDialerPage();

			} else {
				Toast.makeText(context, "service failed", Toast.LENGTH_LONG).show();

			}

			// Progress and editing are restored in both outcomes.
			LinphoneActivity.instance().disableDrawer(true);
			progressBarCustom.setVisibility(View.INVISIBLE);
			txtProgressCustom.setVisibility(View.INVISIBLE);
			progressHolderCustom.setVisibility(View.INVISIBLE);

			imgImage.setEnabled(true);
			profile_name.setEnabled(true);
		}

	}
	

	// Aws S3 Bucket related Code

	class UploadBucket extends
			AsyncTask<ArrayList<String>, Void, ArrayList<String>> {

		/**
		 * First step of a save: it uploads any new images off the UI thread, then hands off to
		 * AddProfileInfo. It shows the same progress text, so the user sees one continuous save.
		 */
		@Override
		protected void onPreExecute() {
			LinphoneActivity.instance().disableDrawer(false);
			progressBarCustom.setVisibility(View.VISIBLE);

			txtProgressCustom.setVisibility(View.VISIBLE);

			progressHolderCustom.setVisibility(View.VISIBLE);
			txtProgressCustom.setText("Setting profile details");

			// Editing stays disabled until the save finishes and enables it again.
			imgImage.setEnabled(false);
			profile_name.setEnabled(false);
		}

		@Override
		protected ArrayList<String> doInBackground(
				ArrayList<String>... passing) {

			ArrayList<String> ret = new ArrayList<String>();
			// A new S3 client is built on each run before the upload.
			initializeBucket();

			uploadFile();

			return ret;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			progressBarCustom.setVisibility(View.INVISIBLE);
			txtProgressCustom.setVisibility(View.INVISIBLE);
			progressHolderCustom.setVisibility(View.INVISIBLE);
			LinphoneActivity.instance().disableDrawer(true);

			// A failed upload ends the chain here; editing is re-enabled because AddProfileInfo,
			// which would normally do it, is not started.
			if (isUploadFailed) {
				Toast.makeText(context, "service failed", Toast.LENGTH_LONG).show();
				imgImage.setEnabled(true);
				profile_name.setEnabled(true);
				return;
			}

			// Started from onPostExecute, on the UI thread as execute requires, so the save runs
			// only after the URLs are final.
			addInfo = new AddProfileInfo();
			addInfo.execute(new ArrayList[0]);
		}

	}
}
