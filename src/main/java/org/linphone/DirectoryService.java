/*
 * Fills in-memory and local caches on each intent. It starts background tasks that copy matched
 * contacts and favorites from the database into static ConnectMEPlus fields. If a user number is
 * saved, it also starts a user-existence check. When online, it scans the user list from DynamoDB
 * and writes each entry into the local directory table. The static context is set first because
 * the tasks read it.
 */
package org.linphone;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ScanResult;
import com.app.wave.ConnectMEPlus;
import com.app.wave.asynctasks.CheckUserExists;
import com.app.wave.chat.utils.InternetUtils;
import com.app.wave.database.DatabaseManager;
import com.app.wave.dynamodb.DynamoDBManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DirectoryService extends IntentService {

	public DynamoDBManager dynamoDb;
	public DatabaseManager dbManager;
	public static Context context;
	private ScanResult items = null;
	String number = "";

	public DirectoryService() {
		super("DirectoryService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		number = prefs.getString("user_number", "");
		// These tasks run on AsyncTask's background thread, separate from the scan below, so they
		// may finish before or after it.
		GetMatchContacts task = new GetMatchContacts();
		task.execute(new ArrayList[0]);
		GetFavorites getFavoriteTask = new GetFavorites();
		getFavoriteTask.execute(new ArrayList[0]);
		// An empty saved number means no user yet, so the existence check is skipped.
		if(!number.equals("")){
			CheckUserExists userExistTask = new CheckUserExists(number,context);
			userExistTask.execute(new ArrayList[0]);
		}
		try {
			InternetUtils internetUtils = new InternetUtils(context);
			dbManager = new DatabaseManager(context);

			dynamoDb = new DynamoDBManager(context);
			if(internetUtils.isConnectedToInternet()){
				items = dynamoDb.getUserList();
				if (items != null) {
					// Each item must carry string "name" and "office" and numeric "extension"; a
					// missing attribute throws, stops the loop, and skips stopSelf because the
					// catch is empty.
					for (final Map<String, AttributeValue> item : items.getItems()) {
						String name = item.get("name").getS();
						String location = item.get("office").getS();
						String extension = item.get("extension").getN();
						dbManager.insertDirectory(name, extension, location);
					}
				}	
			}
			stopSelf();
		} catch (Exception e) {
		}
	}

	class GetMatchContacts extends AsyncTask<ArrayList<String>, Void, List<Contact>> {

		List<Contact> contactsList;
		DatabaseManager dbManager;
		@Override
		protected List<Contact> doInBackground(ArrayList<String>... passing) {

			try {
				dbManager = new DatabaseManager(context);

				// The list is published through the static field; the task returns its own
				// contactsList field, which is never set.
				ConnectMEPlus.waveContactList = dbManager.getKathiTalkContatcs();
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return contactsList;
		}

		}
	public class GetFavorites extends
	AsyncTask<ArrayList<String>, Void, ArrayList<String>> {
		ArrayList ret = new ArrayList<String>();

		@Override
		protected ArrayList<String> doInBackground(
				ArrayList<String>... passing) {
			try {
				// Like GetMatchContacts, the result goes to a static field and the returned list
				// stays empty.
				ConnectMEPlus.favoritesVector = new DatabaseManager(context).getFavoriteContacts1();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}

	}
}
