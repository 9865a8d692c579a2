/*
 * Wraps DynamoDB access for the app: each public method takes the low-level client from the shared
 * AmazonClientManager and runs scans, queries, puts or deletes against fixed table names. Removing
 * a user's rows takes two steps: getGlobalhashKey looks the phone number up through the
 * schoolName-index secondary index to collect each row's hashKey/rangeKey pair, and deleteEntry
 * then deletes each pair from the base table. loadCDRValues pages through call records in a
 * start-time window and mirrors them into the local database through DatabaseManager, which the
 * constructor must set first. Most methods catch and print exceptions and return a default value.
 */
package com.app.wave.dynamodb;

import android.content.Context;
import android.util.Log;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.DeleteItemRequest;
import com.amazonaws.services.dynamodbv2.model.DeleteItemResult;
import com.amazonaws.services.dynamodbv2.model.ExpectedAttributeValue;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.QueryRequest;
import com.amazonaws.services.dynamodbv2.model.QueryResult;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;
import com.app.wave.chat.valueholders.CDRValuesHolder;
import com.app.wave.database.DatabaseManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DynamoDBManager {

	private static final String TAG = "DynamoDBManager";
	Context context;
	/**
	 * Static, so one manager is shared by every instance; each new DynamoDBManager replaces it
	 * with one built from its own Context.
	 */
	static AmazonClientManager clientManager;
	
	/*
	 * The class constructor
	 */
	public DynamoDBManager(Context con) {
		context = con;
		// Create the service client manager
		clientManager = new AmazonClientManager(context);
		// Only loadCDRValues uses dbManager, and it calls it without a null check, so it must be
		// assigned here.
		dbManager = new DatabaseManager(context);
		AmazonDynamoDBClient ddb = clientManager.ddb();
	}
	
	/**
	 * Scans the directory table and returns the first ScanResult, whose LastEvaluatedKey a caller
	 * can read to see whether more pages exist. If the scan throws, the exception is printed and
	 * null is returned.
	 */
	public ScanResult getUserList() {
		ScanResult ScanResult =null;
		  AmazonDynamoDBClient ddb = clientManager.ddb();
		  Map<String, AttributeValue> lastKeyEvaluated = null;
		  do {
		      try {
		          ScanRequest req = new ScanRequest()
		            .withTableName("directory");

		          req.setExclusiveStartKey(lastKeyEvaluated);
		          ScanResult result = ddb.scan(req);
		          result.getLastEvaluatedKey();
		          return result;
		        } catch (AmazonServiceException ex) {
		         // Lets the client manager react to a service error, such as an authentication
		         // failure, before the trace is printed; since lastKeyEvaluated stays null, the
		         // loop then ends and null is returned.
		         clientManager.wipeCredentialsOnAuthError(ex);
		          ex.printStackTrace();
		        } catch (Exception ex) {
		          ex.printStackTrace();
		       }
		  } while (lastKeyEvaluated != null);
		  return ScanResult;
	}
	
	
	/**
	 * Issues a conditional put of a fixed item to UserTableExample. The expected-value map makes
	 * DynamoDB reject the write with a ConditionalCheckFailedException when the stored item
	 * already has a schoolName attribute; nothing here catches it, so it reaches the caller.
	 */
	public void updateValue(String phone, String geojson)
	{
		AmazonDynamoDBClient ddb = clientManager.ddb();
		Map<String,AttributeValue> item = new HashMap<String,AttributeValue>();
		item.put("schoolName", new AttributeValue().withN("1234"));
		item.put("geohash", new AttributeValue().withS("FavoriteColors"));
		item.put("geohash", new AttributeValue().withS("FavoriteColors"));
		// A string set is unordered, holds no duplicates and cannot be empty.
		item.put("Data", new AttributeValue().withSS("Green","Red", "Black"));
		PutItemRequest putItemRequest = new PutItemRequest("UserTableExample", item);

		Map<String,ExpectedAttributeValue> expected = new HashMap<String,ExpectedAttributeValue>();
		expected.put("schoolName", new ExpectedAttributeValue().withExists(false));
		putItemRequest.setExpected( expected );

		ddb.putItem( putItemRequest );
	}

	/**
	 * Queries the schoolName-index secondary index of waveTrackNearByPeople for rows whose
	 * schoolName equals the phone number, following LastEvaluatedKey until every page is read. On
	 * an exception it prints the trace and returns what it has found so far, so a failure before
	 * the first page gives false.
	 */
	public boolean getcheckIfUserValExistsinDynamoDB(String phonenumber)
	{
		boolean isExists = false;
		Log.i("wave","PHINE NUMBER133 >> "+phonenumber);
		try {

			AmazonDynamoDBClient ddb = clientManager.ddb();

			Condition hashKeyCondition = new Condition()
					.withComparisonOperator(ComparisonOperator.EQ.toString())
					.withAttributeValueList( new AttributeValue().withS(phonenumber) );
			Map<String, Condition> keyConditions = new HashMap<String, Condition>();
			keyConditions.put("schoolName", hashKeyCondition);

			Map<String, AttributeValue> lastEvaluatedKey = null;
			do {
				QueryRequest queryRequest = new QueryRequest()
						.withTableName("waveTrackNearByPeople")
						.withKeyConditions(keyConditions)
						.withExclusiveStartKey(lastEvaluatedKey)
						.withIndexName("schoolName-index");

				QueryResult queryResult = ddb.query(queryRequest);


				// Any item on any page sets the flag; paging still continues after a match.
				for (Map<String, AttributeValue> item : queryResult.getItems()) {
					isExists = true;
				}
				lastEvaluatedKey = queryResult.getLastEvaluatedKey();
			} while (lastEvaluatedKey != null);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return isExists;
	}

	/**
	 * Runs the same index query as getcheckIfUserValExistsinDynamoDB but collects each match's
	 * base-table key into a map from rangeKey (string) to hashKey (a number kept as its decimal
	 * string). A secondary index always projects the table's key attributes, so both are present
	 * on each item. Items sharing a rangeKey overwrite one another, and the last one read wins.
	 */
	public Map<String, String> getGlobalhashKey(String phonenumber)
	{
		String key = "";
		List<String> list = new ArrayList<String>();
		Map<String, String> row = new HashMap<String, String>();
		Log.i("wave","PHINE NUMBER133 >> "+phonenumber);
		try {

			AmazonDynamoDBClient ddb = clientManager.ddb();

			Condition hashKeyCondition = new Condition()
					.withComparisonOperator(ComparisonOperator.EQ.toString())
					.withAttributeValueList( new AttributeValue().withS(phonenumber) );
			Map<String, Condition> keyConditions = new HashMap<String, Condition>();
			keyConditions.put("schoolName", hashKeyCondition);

			Map<String, AttributeValue> lastEvaluatedKey = null;
			do {
				QueryRequest queryRequest = new QueryRequest()
						.withTableName("waveTrackNearByPeople")
						.withKeyConditions(keyConditions)
						.withExclusiveStartKey(lastEvaluatedKey)
						.withIndexName("schoolName-index");

				QueryResult queryResult = ddb.query(queryRequest);

				for (Map<String, AttributeValue> item : queryResult.getItems()) {
					row.put(item.get("rangeKey").getS(),item.get("hashKey").getN());
				}
				lastEvaluatedKey = queryResult.getLastEvaluatedKey();
				Log.i("wave", "HASH KEY >> " + key);
			} while (lastEvaluatedKey != null);
		}catch (Exception e) {
			e.printStackTrace();
		}
		return row;
	}

	/**
	 * Deletes the waveTrackNearByPeople rows found under phoneNumber: getGlobalhashKey gathers
	 * their key pairs, then one DeleteItem request is sent per pair to the base table. An
	 * exception ends the loop and leaves the later rows in place; it is only printed.
	 */
	public boolean deleteEntry(String phoneNumber)
	{
		boolean returnValue = false;
		try {
			Log.i("wave","11delete11");
			Map<String, String> rangeKey = getGlobalhashKey(phoneNumber);
			Log.i("wave","DELETE TEST rangeKey.size() >> "+rangeKey.size());
			AmazonDynamoDBClient ddb = clientManager.ddb();

			Iterator myVeryOwnIterator = rangeKey.keySet().iterator();
			while(myVeryOwnIterator.hasNext()) {
				String rangeKey_new=(String)myVeryOwnIterator.next();
				String hashKey_new=(String)rangeKey.get(rangeKey_new);
				Log.i("wave","DELETE TEST rangeKey 11 >> "+rangeKey_new);
				Log.i("wave","DELETE TEST rangeKey 22 >> "+hashKey_new);

				Map<String, AttributeValue> key = new HashMap<String, AttributeValue>();
				// The key types must match the table schema, with hashKey as a number and rangeKey
				// as a string; for example, the map entry ("abc", "42") becomes hashKey N 42 and
				// rangeKey S abc.
				key.put("hashKey", new AttributeValue().withN(hashKey_new));
				key.put("rangeKey", new AttributeValue().withS(rangeKey_new));

				DeleteItemRequest deleteItemRequest = new DeleteItemRequest(
						"waveTrackNearByPeople", key);

				DeleteItemResult result = ddb.deleteItem(deleteItemRequest);
			}

		}catch (Exception e) {
			e.printStackTrace();
		}
		return returnValue;
	}

	/**
	 * Scans the whole table mapped by NearbyUserMapper, keeps items whose schoolName equals
	 * phoneN, and returns the first match. It returns null when nothing matches or the scan
	 * throws. The filter is applied after items are read, so the cost grows with table size, and
	 * size() makes the mapper's lazily loaded list fetch every page.
	 */
	public NearbyUserMapper getAccountByAccountId(String phoneN) {
		NearbyUserMapper userMap = null;
		try {
			AmazonDynamoDBClient ddb = clientManager.ddb();
			DynamoDBMapper dbMapper = new DynamoDBMapper(ddb);

			DynamoDBScanExpression scanExpression = new DynamoDBScanExpression();
			scanExpression.addFilterCondition("schoolName", new Condition()
					.withComparisonOperator(ComparisonOperator.EQ)
					.withAttributeValueList(new AttributeValue().withS(phoneN)));


			List<NearbyUserMapper> accounts = dbMapper.scan(NearbyUserMapper.class, scanExpression);

			if (accounts != null && accounts.size() > 0) {
				userMap = accounts.get(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return userMap;
	}

	static int n = 0;
	DatabaseManager dbManager;
	/**
	 * Replaces the locally stored call records with those for phonenumber whose starttime lies
	 * between startDate and endDate, inclusive at both ends. The local table is cleared first and
	 * nothing here catches exceptions, so a failure mid-way propagates and leaves only the records
	 * inserted before it. The phone number is sent as a number attribute, so it must parse as one.
	 */
	public List<CDRValuesHolder> loadCDRValues(String phonenumber,String startDate,String endDate)
	{
		dbManager.deleteAllCDRValues();

		List<CDRValuesHolder> cdrVals = new ArrayList<CDRValuesHolder>();
		AmazonDynamoDBClient ddb = clientManager.ddb();

		Condition hashKeyCondition = new Condition()
				.withComparisonOperator(ComparisonOperator.EQ.toString())
				.withAttributeValueList( new AttributeValue().withN(phonenumber) );
		Map<String, Condition> keyConditions = new HashMap<String, Condition>();
		keyConditions.put("phonenumber", hashKeyCondition);

		// BETWEEN on string attributes compares by byte order, so both bounds must use a format
		// whose text order matches time order; for example, "9" sorts after "10".
		Condition rangeKeyCondition =
				new Condition().withComparisonOperator(ComparisonOperator.BETWEEN.toString())
						.withAttributeValueList(
								new AttributeValue().withS(startDate.toString()),
								new AttributeValue().withS(endDate.toString()));

		Map<String, AttributeValue> lastEvaluatedKey = null;
		do {
			QueryRequest queryRequest = new QueryRequest()
					.withTableName("wave_cdr")
					.withKeyConditions(keyConditions)
					.withExclusiveStartKey(lastEvaluatedKey)
					.addKeyConditionsEntry("starttime", rangeKeyCondition);

			QueryResult queryResult = ddb.query(queryRequest);

			// A null LastEvaluatedKey means the last page has been read and ends the loop.
			lastEvaluatedKey = queryResult.getLastEvaluatedKey();
			for (Map<String, AttributeValue> item : queryResult.getItems()) {
				CDRValuesHolder cdrValueHolder = new CDRValuesHolder();
				// Each item must carry all seven attributes; a missing one throws a
				// NullPointerException out of the method.
				cdrValueHolder.setPhonenumber(item.get("phonenumber").getN());
				cdrValueHolder.setStoptime(item.get("stoptime").getS());
				cdrValueHolder.setSessiontime(item.get("sessiontime").getN());
				cdrValueHolder.setCalledstation(item.get("calledstation").getS());
				cdrValueHolder.setStarttime(item.get("starttime").getS());
				cdrValueHolder.setSessionbill(item.get("sessionbill").getS());
				cdrValueHolder.setDestination(item.get("destination").getS());

				dbManager.insertCDRValues(cdrValueHolder);
				cdrVals.add(cdrValueHolder);
			}

		} while (lastEvaluatedKey != null);
		return cdrVals;
	}

	// EX: Setting DynamoDB Class Annotations for object mapper
	@DynamoDBTable(tableName = "directory")
	public static class EyConnectDirectory {
		private String name;
		
		private String office;
		
		private int extension;

		@DynamoDBHashKey(attributeName = "name")
		public String getUserName() {
			return this.name;
		}
		
		@DynamoDBAttribute(attributeName = "office")
		public String getOffice() {
			return office;
		}

		@DynamoDBAttribute(attributeName = "extension")
		public int getLastName() {
			return extension;
		}

		
	}
}
