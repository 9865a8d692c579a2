package com.app.wave.dynamodb;

import android.content.Context;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.app.wave.ConnectMEPlus;

/**
 * Holds the DynamoDB client (region us-east-1, the app's credentials), made when first asked for.
 */
public class AmazonClientManager {

	private static final String TAG = "AmazonClientManager";

	private AmazonDynamoDBClient ddb;

	public AmazonClientManager(Context context) {
	}

	public synchronized AmazonDynamoDBClient ddb() {
		if (ddb == null) {
			ddb = new AmazonDynamoDBClient(new BasicAWSCredentials(
					ConnectMEPlus.MY_ACCESS_KEY_ID, ConnectMEPlus.MY_SECRET_KEY));
			ddb.setRegion(Region.getRegion(Regions.US_EAST_1));
		}
		return ddb;
	}

	/**
	 * When the service refused the credentials, drops the client so that the next ddb() signs in
	 * afresh.
	 */
	public synchronized void wipeCredentialsOnAuthError(AmazonServiceException ex) {
		if (ex.getStatusCode() == 401 || ex.getStatusCode() == 403
				|| "UnrecognizedClientException".equals(ex.getErrorCode())
				|| "InvalidSignatureException".equals(ex.getErrorCode())
				|| "ExpiredTokenException".equals(ex.getErrorCode())) {
			Log.i(TAG, "credentials refused: " + ex.getErrorCode());
			ddb = null;
		}
	}
}
