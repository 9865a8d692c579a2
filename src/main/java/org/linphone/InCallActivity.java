package org.linphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.app.wave.R;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;

/**
 * The in-call screen: shows who the current call is with and hangs it up. It closes when the
 * call ends.
 */
public class InCallActivity extends Activity implements View.OnClickListener, LinphoneSimpleListener.LinphoneOnCallStateChangedListener {
	private TextView contactNameOrNumber;
	private TextView txtNumber;
	private LinphoneCall mCall;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.incall);
		contactNameOrNumber = (TextView) findViewById(R.id.contactNameOrNumber);
		txtNumber = (TextView) findViewById(R.id.txtNumber);
		findViewById(R.id.hangUp).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LinphoneManager.addListener(this);
		mCall = LinphoneManager.getLc().getCurrentCall();
		if (mCall == null) {
			finish();
			return;
		}
		LinphoneAddress address = mCall.getRemoteAddress();
		String number = address.getUserName();
		contactNameOrNumber.setText(address.getDisplayName() != null ? address.getDisplayName() : number);
		txtNumber.setText(number);
	}

	@Override
	protected void onPause() {
		super.onPause();
		LinphoneManager.removeListener(this);
	}

	@Override
	public void onClick(View v) {
		LinphoneManager.getLc().terminateCall(mCall);
	}

	@Override
	public void onCallStateChanged(LinphoneCall call, State state, String message) {
		if (call == mCall && state == State.CallEnd) {
			finish();
		}
	}
}
