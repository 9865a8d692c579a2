package com.app.wave.chat.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The push receiver that is registered at run time (deactivation unregisters it). There is one
 * instance, so registering and unregistering always name the same receiver. Each push it gets is
 * handed on to GCMNotificationIntentService.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	private static GcmBroadcastReceiver instance;

	public static synchronized BroadcastReceiver getInstance() {
		if (instance == null) {
			instance = new GcmBroadcastReceiver();
		}
		return instance;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(intent).setClass(context, GCMNotificationIntentService.class));
	}
}
