// Stand-in for the instance-ID client of the Play services library: a plain stand-in with no server.
// The token is a random string made once per app install and kept in the app's preferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

	private final SharedPreferences prefs;

	private InstanceID(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences("instance_id", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	/** Returns the token of this install, making it on first use. */
	public String getToken(String senderId, String scope, Bundle extras) throws IOException {
		String token = prefs.getString("token", null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("token", token).commit();
		}
		return token;
	}

	/** Forgets the token; the next getToken makes a new one. */
	public void deleteInstanceID() throws IOException {
		prefs.edit().remove("token").commit();
	}
}
