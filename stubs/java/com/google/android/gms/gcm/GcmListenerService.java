// Stand-in for the push listener service of the Play services library: a plain stand-in. A push is
// delivered by starting the service with an intent whose extras are the message data; the extra
// "from" names the sender and is passed apart from the data.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

	/** Called on the main thread for each push, with the sender and the message data. */
	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
			String from = data.getString("from");
			data.remove("from");
			onMessageReceived(from, data);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
