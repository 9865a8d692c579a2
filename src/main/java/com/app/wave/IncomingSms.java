/*
 * Watches incoming SMS for a verification token and fills it into VerificationActivity's static
 * views, stopping its progress timer and showing the validate controls. Any exception, including
 * missing "pdus" or views that are not set, is caught and logged.
 */
package com.app.wave;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.View;

public class IncomingSms extends BroadcastReceiver {
	/**
	 * Static, so it keeps the last extracted token across broadcasts.
	 */
	static String token = "";
	final SmsManager sms = SmsManager.getDefault();

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		try {
			if (bundle != null) {
				Object[] pdusObj = (Object[]) bundle.get("pdus");
				for (int i = 0; i < pdusObj.length; i++) {
					SmsMessage currentMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
					currentMessage.getDisplayOriginatingAddress();
					String message = currentMessage.getDisplayMessageBody();
					// Only bodies that contain "waveim-token" are processed; other messages are
					// skipped.
					if(message.contains("waveim-token")){
						if(message.contains("[")){
						// With "[" present, the token lies between the first ":" and the first
						// "[": in "waveim-token:1234[x]" the ":" is at index 12 and the "[" at 17,
						// which gives substring(13,17) = "1234".
						token = message.substring(message.indexOf(":")+1,message.indexOf("["));
						}
						else{
							// Without "[", the token is everything after the last ":", so
							// "waveim-token:1234" gives "1234".
							token = message.substring(message.lastIndexOf(":")+1,message.length());
						}
						VerificationActivity.stopProgressTimer();
						VerificationActivity.edtVerifyCode1.setText(token);
						// Moves the cursor to the end of the inserted token.
						VerificationActivity.edtVerifyCode1.setSelection(token.length());
						VerificationActivity.txtMsgText.setText(context.getResources().getString(R.string.message_received));
						VerificationActivity.btnVerifyCode.setText(context.getResources().getString(R.string.validate_code));
						VerificationActivity.progressHolder.setVisibility(View.INVISIBLE);
						VerificationActivity.txtHolder.setVisibility(View.VISIBLE);
						VerificationActivity.txtMsgText.setVisibility(View.VISIBLE);
						VerificationActivity.btnVerifyCode.setVisibility(View.VISIBLE);
						VerificationActivity.edtVerifyCode1.invalidate();
						VerificationActivity.txtMsgText.invalidate();
						VerificationActivity.progressHolder.invalidate();
						VerificationActivity.txtHolder.invalidate();
					}
				}
			}
		} catch (Exception e) {
			Log.e("SmsReceiver", "Exception smsReceiver" + e);
		}
	}
}
