package com.app.wave.chat.gcm;

/**
 * Constants for push messaging: server address, project number and payload key names.
 */
public interface Config {

	static final String APP_SERVER_URL = "";

	// Google Project Number
	static final String GOOGLE_PROJECT_ID = "YOUR_GOOGLE_PROJECT_ID";
	static final String MESSAGE_KEY = "m";
	static final String XMPP_KEY = "x";

}
