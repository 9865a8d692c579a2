/*
 * Welcome screen that receives the country code and phone number. When its button is pressed, it
 * forwards both values to ProfileSetting and starts ContactService. A second path starts
 * LinphoneService, waits for it on a polling thread, and then opens LinphoneActivity. mHandler has
 * to be created before that thread or onServiceReady posts to it.
 */
package com.app.wave;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.app.wave.service.XMPPConnectService;

import org.linphone.ContactService;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneService;
import org.linphone.compatibility.Compatibility;

public class WelcomeActivity extends Activity implements View.OnClickListener {
	
	Button btnGetIn;
	Handler mHandler;
	private ServiceWaitThread mThread;
	String phone_number = "";
	String country_code = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		setTitle(getResources().getString(R.string.welcome));
		
		// With no extras, both fields keep "". With extras that lack a key, getString returns null
		// for that key.
		Bundle extras = getIntent().getExtras();
		if(extras!=null){
			country_code = extras.getString("country_code");
			phone_number = extras.getString("phone_num");
		}
		
		
		btnGetIn = (Button) findViewById(R.id.btn_getin);
		btnGetIn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		// Compared by identity, because this activity is the click listener only for btnGetIn.
		if(v==btnGetIn){
			
			Intent mainScreenIntent = new Intent(this, ProfileSetting.class);
			mainScreenIntent.putExtra("country_code", country_code);
			mainScreenIntent.putExtra("phone_num", phone_number);
			startActivity(mainScreenIntent);
			
			// The service starts after ProfileSetting is launched, and this activity is not
			// finished.
			startContactService();
			
		}
		
	}
	
	public void startContactService() {
		Intent service = new Intent(this, ContactService.class);
		startService(service);
	}
	
	
	private void gotoLinPhoneActivity() {
		// Created first because ServiceWaitThread and onServiceReady both post to it.
		mHandler = new Handler();

		Compatibility.initPushNotificationService(this);
		if (LinphoneService.isReady()) {
			onServiceReady();
		} else {
			startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
			mThread = new ServiceWaitThread();
			mThread.start();
			
		}
		
		// Started in both branches without waiting for LinphoneService.
		startXMPPConnectionService();
		
	}
	
	public void startXMPPConnectionService() {
		Intent service = new Intent(this, XMPPConnectService.class);
		startService(service);
	}
	
	
	protected void onServiceReady() {
		final Class<? extends Activity> classToStart = LinphoneActivity.class;
		LinphoneService.instance().setActivityToLaunchOnIncomingReceived(
				LinphoneActivity.class);
		// After 1000 ms, opens LinphoneActivity carrying this activity's intent data, then
		// finishes this screen.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				startActivity(new Intent().setClass(
						WelcomeActivity.this, classToStart).setData(getIntent()
						.getData()));
				finish();
			}
		}, 1000);
	}

	// Polls until LinphoneService is ready, then continues on the UI thread
	private class ServiceWaitThread extends Thread {
		public void run() {
			// Checks readiness every 30 ms. An interrupt throws a RuntimeException, which ends the
			// thread without calling onServiceReady.
			while (!LinphoneService.isReady()) {
				try {
					sleep(30);
				} catch (InterruptedException e) {
					throw new RuntimeException("waiting thread sleep() has been interrupted");
				}
			}
			// Runs onServiceReady on the thread that created mHandler, not on this worker thread.
			mHandler.post(new Runnable() {
				public void run() {
					onServiceReady();
				}
			});
			mThread = null;
		}
	}
}
