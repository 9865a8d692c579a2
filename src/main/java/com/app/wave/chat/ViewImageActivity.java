/*
 * Shows one image full screen from the "url" and "placeholder" intent extras. With an empty
 * placeholder it decodes the named file in the external storage wave folder at once. Otherwise it
 * shows the Base64 placeholder and, when online, runs GetImage. GetImage derives a file name from
 * the URL, downloads the file into the folder if it is absent, and then swaps the placeholder for
 * it on the main thread. The task shares the activity's imageUrl, profilePic and progressBar2
 * fields.
 */
package com.app.wave.chat;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.app.wave.ConnectMEUtils;
import com.app.wave.ConnectMeUtil;
import com.app.wave.R;
import com.app.wave.database.DatabaseManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class ViewImageActivity extends Activity {
	private ImageView profilePic;
	String number;
	DatabaseManager dbManager;
	String imageUrl;
	String placeHolder;
	ProgressBar progressBar2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		setContentView(R.layout.profile_view);
		dbManager = new DatabaseManager(ViewImageActivity.this);
		Bundle bundle = getIntent().getExtras();
		imageUrl = bundle.getString("url");
		placeHolder = bundle.getString("placeholder");
		profilePic = (ImageView) findViewById(R.id.profile_image_fullscreen);
		progressBar2 = (ProgressBar) findViewById(R.id.progressBar2);
		// Both extras must be present; on this branch imageUrl is used as a file name inside the
		// wave folder.
		if(placeHolder.equals("")){
			progressBar2.setVisibility(View.INVISIBLE);
			BitmapFactory.Options options=new BitmapFactory.Options();
			// inSampleSize 2 halves each side, so a 2000x1500 image decodes at 1000x750.
			options.inSampleSize = 2;
			Bitmap bmp =BitmapFactory.decodeFile( Environment.getExternalStorageDirectory().toString()+"/wave/"+imageUrl,options);
			profilePic.setImageBitmap(bmp);
		}else{
			byte[] imageBytes = Base64.decode(placeHolder,
					Base64.DEFAULT);
			Bitmap photo = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
			profilePic.setImageBitmap(photo);
			ConnectMeUtil myUtil = new ConnectMeUtil();
			ConnectMEUtils myUtils = new ConnectMEUtils(getApplicationContext());
			if (myUtils.isOnline()) {
				GetImage gt = new GetImage();
				gt.execute();
			}else{
				Toast.makeText(getApplicationContext(), "Connect to network", Toast.LENGTH_SHORT).show();

			}
			
		}
	}
	class GetImage extends AsyncTask<ArrayList<String>, Void, String> {
		ProgressDialog progressDialog;
		ArrayList<String> ret;
		String url;
		String result;
		int myProgress;
		String picUrl = null;
		String urlToDownload;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(ArrayList<String>... arg0) {
			boolean isPicToBeDownloaded;
			try {
				urlToDownload = imageUrl;
				result = urlToDownload.substring(
						urlToDownload.indexOf(".com") + 5,
						urlToDownload.indexOf("?"));
				if(!isFileExists(result)){
					isPicToBeDownloaded = true;
				}else{
					isPicToBeDownloaded = false;
				}
				// An already cached file is reused, and a name that resolves outside the wave
				// folder is never fetched.
				if (isPicToBeDownloaded && isInWaveFolder(result)) {
					delete(result);

					downloadFile(urlToDownload, result);
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return result;
		}

		protected void onPostExecute(String EncodedProfilePic) {
			try {
				// This runs on the main thread, so it may touch the views, and the spinner is
				// hidden whatever the outcome.
				progressBar2.setVisibility(View.INVISIBLE);
				BitmapFactory.Options options=new BitmapFactory.Options();
				options.inSampleSize = 2;
				// A null name or an unreadable file yields a null bitmap, so the placeholder
				// stays.
				Bitmap bmp =BitmapFactory.decodeFile( Environment.getExternalStorageDirectory().toString()+"/wave/"+EncodedProfilePic,options);
				if (bmp != null) {
					profilePic.setImageBitmap(null);
					profilePic.setImageBitmap(bmp);
				}
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Buffers the whole response in memory byte by byte and writes the file only after the read
	 * ends, so a failed read creates no file. Any IOException is printed and swallowed.
	 */
	public void downloadFile(String photourl, String fileName) {
		try {
			String root = Environment.getExternalStorageDirectory().toString();
			File myDir = new File(root + "/wave");
			if (!myDir.exists())
				myDir.mkdirs();
			URL url = new URL(photourl);
			// Checked again because this public method can be called with any name.
			if (!isInWaveFolder(fileName))
				return;
			File file = new File(myDir, fileName);

			long startTime = System.currentTimeMillis();

			URLConnection ucon = url.openConnection();
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);

			ByteArrayBuffer baf = new ByteArrayBuffer(50);
			try {
				int current = 0;
				while ((current = bis.read()) != -1) {
					baf.append((byte) current);
				}
			} finally {
				bis.close();
			}
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(baf.toByteArray());
			} finally {
				fos.close();
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	private boolean isFileExists(String filename) {
		File file = new File(Environment.getExternalStorageDirectory()
				.toString() + "/wave/" + filename);

		if (file.exists()) {
			return true;
		} else {
			return false;
		}
	}

	private boolean delete(String filename) {
		File file = new File(Environment.getExternalStorageDirectory()
				.toString() + "/wave/" + filename);
		return file.delete();
	}

	/**
	 * Compares canonical paths with the folder path plus a separator, so "../x", the folder itself
	 * and a sibling such as "wave2/x" are all rejected. A canonicalisation error also counts as
	 * outside.
	 */
	private boolean isInWaveFolder(String filename) {
		try {
			File base = new File(Environment.getExternalStorageDirectory()
					.toString() + "/wave").getCanonicalFile();
			File target = new File(base, filename).getCanonicalFile();
			return target.getPath().startsWith(base.getPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	private String getDecodedUrl(String url) {
		String actualUrl = "";
		try {
			actualUrl = URLDecoder.decode(url, "UTF-8").replaceAll(" ", "%2B");
		} catch (Exception e) {
		}
		return actualUrl;
	}
}
