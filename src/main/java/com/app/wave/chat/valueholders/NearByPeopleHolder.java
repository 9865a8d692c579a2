package com.app.wave.chat.valueholders;

/**
 * A user found near the device: the position as text and the user's number.
 */
public class NearByPeopleHolder {

	private String latitude;
	private String longitude;
	private String user;

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}
}
