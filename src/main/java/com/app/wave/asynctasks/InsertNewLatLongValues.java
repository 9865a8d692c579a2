/*
 * Posts the device's position and a phone number to the "dynamodb-geo" web service. The position
 * is read from GPSTrackerServiceUtils in the constructor, on the calling thread. It is not read
 * when the background work runs, so it reflects the moment the task was created.
 */
package com.app.wave.asynctasks;

import android.content.Context;
import android.os.AsyncTask;

import com.app.wave.WebserviceHelper;
import com.app.wave.chat.utils.GPSTrackerServiceUtils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class InsertNewLatLongValues extends AsyncTask<ArrayList<String>, Void, ArrayList<String>>{
	Double latitude = 0.0,longitude = 0.0;
	 ArrayList<String> ret;
	 GPSTrackerServiceUtils gpsTrackerServiceUtils;
	 WebserviceHelper webserviceHelper;
	 Context context;
	 String phoneNumber,webserviceResponse = "";

	 InsertNewLatLongValues(String phoneNum,Context context){
		 this.phoneNumber = phoneNum;
		 // Strips every '+', so the number matches the form CheckUserExists uses.
		 if(this.phoneNumber.contains("+")){
			 this.phoneNumber = this.phoneNumber.replace("+", "");
		 }
		 
		 gpsTrackerServiceUtils = new GPSTrackerServiceUtils(context);
			// The coordinates are copied into fields here. Later position changes do not affect
			// this task.
			LatLng currentPosition = new LatLng(gpsTrackerServiceUtils.getLatitude(), gpsTrackerServiceUtils.getLongitude());
			this.latitude = currentPosition.latitude;
			this.longitude = currentPosition.longitude;
		    this.context = context;
		    gpsTrackerServiceUtils =  new GPSTrackerServiceUtils(context);
		    webserviceHelper = new WebserviceHelper();
	 }
	 @Override
		protected ArrayList<String> doInBackground(ArrayList<String>... passing) {
			try {
				// The phone number is sent under the key "schoolName", next to "lat" and "lng".
				Object[][] reqParamArray = {
		                {"lat", this.latitude},
		                {"lng", this.longitude},
		                {"schoolName",this.phoneNumber}
		        };
		        // The response is kept only in this field. A failure is printed and leaves the
		        // field as "".
		        this.webserviceResponse = webserviceHelper.postToInsertDynamoWebservice("dynamodb-geo",reqParamArray);
		        
			} catch (Exception e) {
				e.printStackTrace();
			}
			return ret;
		}
	
}
