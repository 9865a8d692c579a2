// Stand-in for the push-messaging client of the Play services library: a plain stand-in with no push
// server behind it. Tokens come from InstanceID; unregister forgets the token of this install.
package com.google.android.gms.gcm;

import android.content.Context;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GoogleCloudMessaging {

	/** Token scope for push messages. */
	public static final String INSTANCE_ID_SCOPE = "GCM";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/** Stops push delivery to this install: its token is dropped, so the next getToken gives a new one. */
	public void unregister() throws IOException {
		InstanceID.getInstance(context).deleteInstanceID();
	}
}
