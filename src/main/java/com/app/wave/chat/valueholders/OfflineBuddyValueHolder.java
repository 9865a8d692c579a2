package com.app.wave.chat.valueholders;

/**
 * An offline buddy: the display name (null when unknown) and the user id.
 */
public class OfflineBuddyValueHolder {

	private String name;
	private String user;

	public String getName() {
		return name;
	}

	public String getUser() {
		return user;
	}
}
