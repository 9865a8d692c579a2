// Stand-in for the push receiver of the Play services library: a plain stand-in. A push broadcast
// (action com.google.android.c2dm.intent.RECEIVE) is handed with its extras to the app's service
// that declares the same action, e.g. GCMNotificationIntentService.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

public class GcmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent.getAction()).setPackage(context.getPackageName()).putExtras(intent);
		ResolveInfo info = context.getPackageManager().resolveService(service, 0);
		if (info != null) {
			context.startService(service.setClassName(context, info.serviceInfo.name));
		}
	}
}
