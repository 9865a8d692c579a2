/*
 * Reads the device contacts that have phone numbers, sends their normalized numbers in batches to
 * a SOAP match service, and stores the result locally. Each number of a contact becomes its own
 * Contact, and the list is sorted by name. Each matched entry that comes back is saved to the
 * database, and its thumbnail is downloaded into a "wave" folder on external storage.
 * onHandleIntent sets the static context and myDir before anything else, because decoding,
 * matching and downloading all read them. The full local list is stored after the batches, and the
 * service then stops itself.
 */
package org.linphone;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import com.amazonaws.services.s3.AmazonS3Client;
import com.app.wave.ConnectMEPlus;
import com.app.wave.WebserviceHelper;
import com.app.wave.chat.utils.InternetUtils;
import com.app.wave.database.DatabaseManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.linphone.compatibility.Compatibility;

public class ContactService extends IntentService {

	
	/**
	 * Assigned at the start of each onHandleIntent; decodeSampledBitmapFromUri and
	 * matchContactsAndSave read it, so they need that to have run first.
	 */
	public static Context context;
	WebserviceHelper service;
	AmazonS3Client s3Client ;
	/**
	 * Target folder for downloadFile, which refuses any file whose canonical path falls outside
	 * it.
	 */
	File myDir;
	public ConnectMEPlus connectME;
	SharedPreferences prefs;
	public ContactService() {
		super("ContactService");
		
	}
	
	/**
	 * Scales by one side only: the height ratio when the image is wider than tall, otherwise the
	 * width ratio, rounded. Example: 400 wide, 300 high, 100x100 requested gives round(300/100) =
	 * 3; an image within both limits keeps 1.
	 */
	public static int calculateInSampleSize(
			BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Calculate ratios of height and width to requested height and width
			if (width > height) {
				inSampleSize = Math.round((float)height / (float)reqHeight);
			} else {
				inSampleSize = Math.round((float)width / (float)reqWidth);
			}
		}
		return inSampleSize;
	}
	public static Bitmap decodeSampledBitmapFromUri(Uri uri, int reqWidth, int reqHeight) throws FileNotFoundException {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass fills in only outWidth and outHeight, without allocating pixels, so the
		// sample size can be chosen before the real decode.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, options);
		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		// A new stream is opened because the bounds pass has already consumed the first one.
		return BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri), null, options);
	}
	public List<Contact> readContacts() 
	{
		ContentResolver cr = getApplicationContext().getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI,null, null, null, null);
		List<Contact> listContacts = new ArrayList<Contact>();
		Contact contacts;
		List<String> numerosOrAddresses = null;
		if (cur.getCount() > 0)
		{
			while (cur.moveToNext())
			{
				String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)); 
				Bitmap bitmap = null;
				String url =  cur.getString(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
				// Contacts without a phone number are skipped entirely.
				if(Integer.parseInt(cur.getString(
						cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0)
				{
					// If the photo can't be opened, the exception is caught outside the number
					// loop, so none of that contact's numbers are added.
					if(url!=null)
					{
						try {
							bitmap = decodeSampledBitmapFromUri(Uri.parse(url), 100, 100);
							contacts = new Contact(id, name,Uri.parse(url),bitmap);
							
							numerosOrAddresses = 
									Compatibility.extractContactNumbersAndAddresses
									(contacts.getID(),getApplicationContext().getContentResolver());
							
							if(numerosOrAddresses!=null){
								for(int i=0;i<numerosOrAddresses.size();i++){
									// A fresh Contact is made per number, so a contact with three
									// numbers yields three list entries sharing id, name and
									// bitmap.
									contacts = new Contact(id, name,Uri.parse(url),bitmap);
									// Only "+" and "-" are removed here; for example,
									// "+1-555-0100" becomes "15550100".
									String updateNumber = numerosOrAddresses.get(i).replace("+","");
									updateNumber = updateNumber.replaceAll("-","");
									contacts.setPhoneNumber(updateNumber);
								
									listContacts.add(contacts);
								}
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					else
					{
						contacts = new Contact(id, name);
						numerosOrAddresses = 
								Compatibility.extractContactNumbersAndAddresses
								(contacts.getID(),getApplicationContext().getContentResolver());
						
						if(numerosOrAddresses!=null){
							for(int i=0;i<numerosOrAddresses.size();i++){
								contacts = new Contact(id, name);
								String updateNumber = numerosOrAddresses.get(i).replace("+","");
								updateNumber = updateNumber.replaceAll("-","");
								contacts.setPhoneNumber(updateNumber);
								listContacts.add(contacts);
							}
						}
					}
				}
			}
		}	

		// Sorting is case-insensitive because both names are lowercased before comparing.
		Collections.sort(listContacts, new CustomComparator());

		return listContacts;
	}
	public class CustomComparator implements Comparator<Contact>{

		@Override
		public int compare(Contact arg0, Contact arg1) {
			return arg0.getName().toLowerCase().compareTo(arg1.getName().toLowerCase());
		}

	}
	/**
	 * Splits the list into consecutive copies of size L, with a shorter last part. For example, 5
	 * items with L = 2 give sizes 2, 2, 1. L must be above zero or i never advances.
	 */
	public static <T> List<List<T>> chopped(List<T> list, final int L) {
		List<List<T>> parts = new ArrayList<List<T>>();
		final int N = list.size();
		for (int i = 0; i < N; i += L) {
			parts.add(new ArrayList<T>(
					list.subList(i, Math.min(N, i + L)))
					);
		}
		return parts;
	}

	public void matchContactsAndSave(JSONArray jArray) {
		try {
			DatabaseManager manager = new DatabaseManager(context);
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// The user's own number goes with the batch as "phonenumber"; the batch is sent as one
			// JSON string.
			final String username = prefs.getString("pref_username_key","");
			Object[][] reqParamArray = {
					{ "phonenumber", username.toString() } ,
					{ "contacts",  jArray.toString()},
			};
			service = new WebserviceHelper();
			String NAMESPACE = service.getNamespace();
			String SOAP_ACTION = service
					.getMatchContacts(false);
			String METHOD_NAME = service.getMatchContacts(true);
			String URL = service.getServiceURL();
			WebserviceHelper service = new WebserviceHelper();
			String returnData = service.getHttpTransportResponse(
					NAMESPACE, SOAP_ACTION, METHOD_NAME, URL,
					reqParamArray, getApplicationContext());

			if (returnData != null) {
				List<Contact> contacts = new ArrayList<Contact>();
				Contact contactsUserDetails;
				// The reply is a JSON object whose values are objects, each holding phonenumber,
				// thumburl and photourl.
				JSONObject jsonObj = new JSONObject(returnData);
				Iterator iterator = jsonObj.keys() ; 

				while(iterator.hasNext()){
					contactsUserDetails = new Contact();
					String key = (String)iterator.next();
					JSONObject issue = jsonObj.getJSONObject(key);

					String _pubKey=issue.optString("phonenumber");
					String thumburl = issue.optString("thumburl");
					String photourl = issue.optString("photourl");
					// optString returns an empty string rather than null when the key is absent,
					// so only the literal text "null" skips the download. The thumbnail is saved
					// under the phone number as its file name.
					if(thumburl!=null){
						if(!thumburl.equals("null")){
							downloadFile(thumburl, _pubKey);
						}
					}
					contactsUserDetails.setPhoneNumber(_pubKey);
					contactsUserDetails.setThumbURL(thumburl);
					contactsUserDetails.setPhotoUrl(photourl);
					contacts.add(contactsUserDetails);
				}
				// Any parse or network exception before this line drops the whole batch; it is
				// only logged.
				manager.insertKathiTalkContacts(contacts);
				cacheValuesToShow();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public void cacheValuesToShow(){
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		try
		{
			connectME = new ConnectMEPlus();
			String root = Environment.getExternalStorageDirectory().toString();
			myDir = new File(root+"/wave");
			if (!myDir.exists()) {
				myDir.mkdirs();
			}

			context = getApplicationContext();
			List<Contact> contacts = readContacts();
			JSONArray jArray;
			DatabaseManager dbManager = new DatabaseManager(context);
			List<List<Contact>> parts = null;
			int chopValue;
			// Batches are 60 when there are over 60 contacts, 2 when under 60, and 1 at exactly
			// 60. Example: 130 contacts give 60, 60, 10; 59 give 29 pairs and a single.
			if(contacts.size()>60){ chopValue = 60;}else if(contacts.size()<60){chopValue = 2;}
			else{chopValue = 1;}

			parts = chopped(contacts, chopValue);
			for(int i=0;i<parts.size();i++){
				jArray= new JSONArray();
				for(int j=0;j<parts.get(i).size();j++){

					// Numbers are read again by contact ID, not taken from each Contact's stored
					// number.
					List<String> numerosOrAddresses = 
							Compatibility.extractContactNumbersAndAddresses
							(parts.get(i).get(j).getID(),getApplicationContext().getContentResolver());
					if(numerosOrAddresses!=null){
						for(int k=0;k<numerosOrAddresses.size();k++){
							// Example: "+0 44-20" loses "+" and "-" to give "0 4420", then the
							// leading zero to give " 4420", then whitespace to give "4420". The
							// lookahead keeps a lone "0".
							String updateNumber = numerosOrAddresses.get(k).replace("+","");
							updateNumber = updateNumber.replaceAll("-","");
							updateNumber = updateNumber.replaceFirst("^0+(?!$)", "");
							updateNumber = updateNumber.replaceAll("\\s","");
							jArray.put(updateNumber);
						}
					}
				}
				InternetUtils internetUtils = new InternetUtils(context);
				// A batch built while offline is simply not sent; later batches still check again.
				if(internetUtils.isConnectedToInternet()){
					matchContactsAndSave(jArray);
				}

			}


			// The local list is stored whether or not any batch was matched, but an exception
			// earlier skips it.
			dbManager.insertContacts(contacts);
		}

			

		catch(Exception e){
			e.printStackTrace();

		}
		// Reached even after an exception, because the catch above swallows it.
		stopSelf();
	}
	public void downloadFile(String fromUrl,String fileName) {

		try {
			// URLDecoder turns "+" into a space, so the next step replaces spaces with the
			// percent-encoded plus.
			String resultThumb = URLDecoder.decode(fromUrl, "UTF-8");
			String decodedUrl = resultThumb.replaceAll(" ", "%2B");

			fromUrl 
			= "https://assets.example/"+decodedUrl;

			URL url = new URL(fromUrl); 
			File file = new File(myDir, fileName);
			// Stops a phone-number file name such as "../x" from writing outside myDir.
			if (!isInsideDirectory(myDir, file)) {
				return;
			}

			long startTime = System.currentTimeMillis();

			/* Open a connection to that URL. */
			HttpsURLConnection ucon = (HttpsURLConnection) url.openConnection();

			/* Define InputStreams to read from the URLConnection. */
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			/*
			 * Read bytes to the Buffer until there is nothing more to read(-1).
			 */
			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			int current = 0;
			// Reads byte by byte into a growing buffer; the file is created only after the whole
			// body has arrived, so a failed download writes nothing.
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}

			/* Write the downloaded bytes to the file. */
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(baf.toByteArray());
			fos.close();
		} catch (IOException e) {

		}
	}

	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		// The trailing separator stops a sibling such as "wave2" from passing as inside "wave".
		String basePath = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(basePath);
	}

}
