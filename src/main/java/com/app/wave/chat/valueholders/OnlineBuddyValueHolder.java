package com.app.wave.chat.valueholders;

/**
 * An online buddy: the display name (null when unknown) and the user id.
 */
public class OnlineBuddyValueHolder {

	private String name;
	private String user;

	public String getName() {
		return name;
	}

	public String getUser() {
		return user;
	}
}
