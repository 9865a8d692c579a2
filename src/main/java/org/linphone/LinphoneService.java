package org.linphone;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;

/**
 * Keeps the SIP engine running in the background: creates the LinphoneManager when it starts and
 * opens the incoming call screen when a call arrives.
 */
public final class LinphoneService extends Service implements LinphoneSimpleListener.LinphoneOnCallStateChangedListener {
	private static volatile LinphoneService instance;
	private Class<? extends Activity> incomingReceivedActivity = LinphoneActivity.class;

	public static boolean isReady() {
		return instance != null;
	}

	public static LinphoneService instance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		LinphoneManager.createAndStart(this);
		LinphoneManager.addListener(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		LinphoneManager.removeListener(this);
		LinphoneManager.destroy();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The activity opened under the incoming call screen when it is not running.
	 */
	public void setActivityToLaunchOnIncomingReceived(Class<? extends Activity> activity) {
		incomingReceivedActivity = activity;
	}

	/**
	 * This service posts no message notification (chat notifications belong to
	 * GCMNotificationIntentService), so there is none to remove.
	 */
	public void removeMessageNotification() {
	}

	/**
	 * This service posts no custom notification, so there is none to remove.
	 */
	public void removeCustomNotification() {
	}

	@Override
	public void onCallStateChanged(LinphoneCall call, State state, String message) {
		if (state == State.IncomingReceived) {
			Intent incoming = new Intent(this, IncomingCallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (LinphoneActivity.isInstanciated()) {
				startActivity(incoming);
			} else {
				startActivities(new Intent[] { new Intent(this, incomingReceivedActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), incoming });
			}
		}
	}
}
