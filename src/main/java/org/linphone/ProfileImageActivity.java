/*
 * Shows a contact's profile picture full screen. It first displays any copy cached in the wave
 * folder on external storage under the phone number. A background task then looks up the photo
 * path for that number in the local database. If no local file with the name derived from that
 * path exists, the task downloads the image, and afterwards the view is redrawn from that file.
 * The action bar title is set to the contact name looked up by the same number.
 */
package org.linphone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.app.wave.ConnectMeUtil;
import com.app.wave.R;
import com.app.wave.database.DatabaseManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class ProfileImageActivity extends Activity {

	private ImageView profilePic;
	ProgressBar progressBar2;
	String number;
	DatabaseManager dbManager;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fadein,R.anim.fadeout);
		setContentView(R.layout.profile_view);
		dbManager = new DatabaseManager(this);
		Bundle receivedData = getIntent().getExtras();
		// Requires a "number" extra; it keys the cached file, the name lookup and the photo path
		// lookup.
		number = receivedData.getString("number");
		profilePic = (ImageView) findViewById(R.id.profile_image_fullscreen);
		progressBar2 = (ProgressBar) findViewById(R.id.progressBar2);
		// Shows the cached image at once; decodeFile yields null when the file is absent, which
		// leaves the view empty.
		Bitmap bmp = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString()+"/wave/"+number);
		profilePic.setImageBitmap(bmp);
		ConnectMeUtil connectMEHistory=new ConnectMeUtil();
		String name=connectMEHistory.getContactName(number, getApplicationContext().getContentResolver());
		getActionBar().setTitle(name);

		GetImage getImage = new GetImage();
		getImage.execute(new ArrayList[0]);

	}

	/**
	 * Saves the resource at photourl as fileName inside the wave folder; any IOException is
	 * swallowed, so callers get no signal of failure.
	 */
	public void downloadFile(String photourl, String fileName) {

		try {
			String root = Environment.getExternalStorageDirectory().toString();
			File myDir=new File(root+"/wave");
			if(!myDir.exists()){
				myDir.mkdirs();
			}
			URL url = new URL(photourl);
			File file = new File(myDir, fileName);
			// Also creates subfolders when fileName contains slashes, which the derived names can.
			file.getParentFile().mkdirs();
			long startTime = System.currentTimeMillis();
			URLConnection ucon = url.openConnection();
			try {
				InputStream is = ucon.getInputStream();
				try {
					BufferedInputStream bis = new BufferedInputStream(is);

					// The whole body is read into memory, growing from a 50-byte start, before the
					// file is opened, so a failed read writes no file.
					ByteArrayBuffer baf = new ByteArrayBuffer(50);
					int current = 0;
					while ((current = bis.read()) != -1) {
						baf.append((byte) current);
					}
					FileOutputStream fos = new FileOutputStream(file);
					try {
						fos.write(baf.toByteArray());
					} finally {
						fos.close();
					}
				} finally {
					is.close();
				}
			} finally {
				// The finally blocks close innermost first: the file, then the input stream, then
				// the HTTP connection.
				if (ucon instanceof HttpURLConnection) {
					((HttpURLConnection) ucon).disconnect();
				}
			}

		} catch (IOException e) {

		}
	}


	private boolean isFileExists(String filename) {
		File folder1 = new File(Environment.getExternalStorageDirectory().toString()+"/wave/"+filename);
		boolean success = folder1.exists();
		return success;
	}
	private boolean delete(String filename) {
		File folder1 = new File(Environment.getExternalStorageDirectory().toString()+"/wave/"+filename);
		boolean success = folder1.delete();
		return success;
	}

	/**
	 * Decodes URL escapes as UTF-8, then replaces each space with the literal text %2B; on failure
	 * it returns the empty string.
	 */
	private String getDecodedUrl(String url) {
		String actualUrl = "";
		try {
			actualUrl = URLDecoder.decode(url, "UTF-8").replaceAll(" ", "%2B");
		} catch (Exception e) {

		}
		return actualUrl;

	}

	class GetImage extends AsyncTask<ArrayList<String>, Void, String> {
		ArrayList<String> ret;
		int myProgress;
		String url;
		String picUrl = null;
		String result;
		ProgressDialog progressDialog;


		protected void onPreExecute() {

		}

		protected String doInBackground(ArrayList<String>... passing) {
			try {
				url=dbManager.getPhotoUrlfromDB(number);
				String actualUrl = URLDecoder.decode(url, "UTF-8").replaceAll(" ", "%2B");
				String urlToDownload = "https://media.example/bucket.com/" + actualUrl;
				// local file name: the part after ".com/" up to the ".png" extension
				result = urlToDownload.substring(urlToDownload.indexOf(".com") + 5, urlToDownload.indexOf(".png"));
				// Downloads only when no file with the derived name exists, so an already cached
				// image is not fetched again here.
				boolean ifExists = isFileExists(result);
				boolean exists = actualUrl.contains(result);
				boolean isPicToBeDownloaded;
				if (!ifExists) {
					isPicToBeDownloaded = true;
				} else {
					isPicToBeDownloaded = false;
				}

				if (isPicToBeDownloaded) {

					delete(result);
					downloadFile(urlToDownload, result);

				}
			} catch (Exception e) {
			}
			// Returns null if any step throws before result is set. For example, a path without
			// ".png" makes indexOf return -1 and substring throw; for a decoded path
			// photos/abc.png the name is photos/abc.
			return result;
		}
		@SuppressWarnings("unchecked")
		protected void onPostExecute(String photourl2) {
			try {

				// Runs on the UI thread: hides the spinner, then redraws from the file named by
				// the task's result.
				progressBar2.setVisibility(View.INVISIBLE);
				profilePic.setImageBitmap(null);
				Bitmap bmp = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString()+"/wave/"+photourl2);
				profilePic.setImageBitmap(bmp);

			} catch (Exception e) {

			}

		}
	}

}
