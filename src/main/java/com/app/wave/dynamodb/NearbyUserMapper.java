package com.app.wave.dynamodb;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIndexHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

/**
 * A row of the people-near-me table: its numeric hashKey and rangeKey, and schoolName, which holds
 * the user's phone number and is the key of the schoolName-index.
 */
@DynamoDBTable(tableName = "waveTrackNearByPeople")
public class NearbyUserMapper {

	private Long hashKey;
	private String rangeKey;
	private String schoolName;

	@DynamoDBHashKey(attributeName = "hashKey")
	public Long getHashKey() {
		return hashKey;
	}

	public void setHashKey(Long hashKey) {
		this.hashKey = hashKey;
	}

	@DynamoDBRangeKey(attributeName = "rangeKey")
	public String getRangeKey() {
		return rangeKey;
	}

	public void setRangeKey(String rangeKey) {
		this.rangeKey = rangeKey;
	}

	@DynamoDBIndexHashKey(attributeName = "schoolName", globalSecondaryIndexName = "schoolName-index")
	public String getSchoolName() {
		return schoolName;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}
}
