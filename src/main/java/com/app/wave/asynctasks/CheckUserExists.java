/*
 * Asks DynamoDBManager, off the UI thread, whether an entry exists for a phone number. Back on the
 * UI thread it starts follow-up tasks: DeleteUser and then InsertNewLatLongValues when an entry
 * was found, or only InsertNewLatLongValues when none was. The number has its '+' removed once in
 * the constructor, and every follow-up task receives that form.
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

public class CheckUserExists extends AsyncTask<ArrayList<String>, Void, ArrayList<String>>{

	List<ConferenceHolder> conferList;
	ProgressDialog dialog;
	ArrayList<String> ret;
	Boolean isUserExists = false;
	String phoneNumber;
	Context context;
	DynamoDBManager dynamoDBManager;
	
	public CheckUserExists(String phoneNum,Context con){
		this.phoneNumber = phoneNum;
		this.context = con;
		dynamoDBManager = new DynamoDBManager(con);
		// Every '+' is removed, so "+15550100" becomes "15550100". A null phoneNum throws here.
		this.phoneNumber = this.phoneNumber.replace("+","");
	}

	@Override
	protected void onPreExecute() {  		
	}

	@Override
	protected ArrayList<String> doInBackground(ArrayList<String>... passing) {
		try {
			  // If the lookup throws, isUserExists keeps its initial false, and onPostExecute then
			  // takes the insert-only branch.
			  isUserExists = dynamoDBManager.getcheckIfUserValExistsinDynamoDB(this.phoneNumber);
			

		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	@Override
	protected void onPostExecute(ArrayList<String> result) {
		Log.i("wave", "IS USER EXISTS >> "+isUserExists);
		Log.i("wave","IS USER EXISTS phoneNumber>> "+this.phoneNumber);
		// Both branches start InsertNewLatLongValues. Only the delete step depends on the lookup.
		if(isUserExists){
		      DeleteUser deleteUser = new DeleteUser(this.phoneNumber, this.context);
		      deleteUser.execute();
		      InsertNewLatLongValues  insertDynamoValuesTask = new  InsertNewLatLongValues(this.phoneNumber, this.context);
		      insertDynamoValuesTask.execute();
        	  
        	  
        }else{
        	   InsertNewLatLongValues  insertDynamoValuesTask = new  InsertNewLatLongValues(this.phoneNumber, this.context);
               insertDynamoValuesTask.execute();
        
        }
	}

}
