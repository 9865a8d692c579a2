/*
 * Deletes the stored entry for a phone number through DynamoDBManager on a background thread.
 * Exceptions are printed and swallowed, so callers get no failure signal.
 */
package com.app.wave.asynctasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.app.wave.chat.valueholders.ConferenceHolder;
import com.app.wave.dynamodb.DynamoDBManager;

import java.util.ArrayList;
import java.util.List;

public class DeleteUser extends AsyncTask<ArrayList<String>, Void, ArrayList<String>> {

	List<ConferenceHolder> conferList;
	ProgressDialog dialog;
	ArrayList<String> ret;
	Boolean isUserExists = false;
	String phone;
	Context context;
	DynamoDBManager dynamoDBManager;

	/**
	 * The number is used exactly as passed, with no '+' stripping. CheckUserExists passes a number
	 * it has already stripped.
	 */
	DeleteUser(String phoneNUmber, Context context) {
		dynamoDBManager = new DynamoDBManager(context);
		this.context = context;
		this.phone = phoneNUmber;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected ArrayList<String> doInBackground(ArrayList<String>... passing) {
		try {
			Log.i("wave", "delete phone >> " + this.phone);
			// Runs on the worker thread. It has no ordering link to any insert task started
			// alongside it.
			dynamoDBManager.deleteEntry(this.phone);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	@Override
	protected void onPostExecute(ArrayList<String> result) {
	}

}
