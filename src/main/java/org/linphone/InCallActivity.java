package org.linphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.app.wave.ConnectMEPlus;
import com.app.wave.ConnectMEUtils;
import com.app.wave.ConnectMeUtil;
import com.app.wave.R;
import com.app.wave.adapters.ConferenceAdapter;
import com.app.wave.chat.valueholders.ConferenceHolder;
import com.app.wave.database.DatabaseManager;

import java.util.ArrayList;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;

/**
 * The in-call screen: shows who the current call is with and hangs it up. It dials the pin of a
 * conference called from the conference list once the call runs, writes an outgoing call to the
 * call history when it ends (IncomingCallActivity writes the incoming ones, which get their
 * duration then), and closes then.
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
		LinphoneManager.addListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mCall = LinphoneManager.getLc().getCurrentCall();
		if (mCall == null) {
			finish();
			return;
		}
		LinphoneAddress address = mCall.getRemoteAddress();
		String number = address.getUserName();
		// A called number is named as the device's contacts name it; a caller keeps its own name.
		String name = mCall.getDirection() == CallDirection.Outgoing
				? new ConnectMeUtil().getContactName(number, getContentResolver()) : address.getDisplayName();
		contactNameOrNumber.setText(name != null ? name : number);
		txtNumber.setText(number);
		if (mCall.getState() == State.StreamsRunning) {
			sendConferencePin();
		}
	}

	@Override
	protected void onDestroy() {
		LinphoneManager.removeListener(this);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		LinphoneManager.getLc().terminateCall(mCall);
	}

	@Override
	public void onCallStateChanged(LinphoneCall call, State state, String message) {
		if (call != mCall) {
			return;
		}
		if (state == State.StreamsRunning) {
			sendConferencePin();
		} else if (state == State.CallEnd || state == State.Error) {
			if (call.getDirection() == CallDirection.Outgoing) {
				insertCallHistory(call);
			} else {
				// IncomingCallActivity wrote the call's row while it rang; it gets its duration now.
				new DatabaseManager(this).updateCallDuration(String.valueOf(call.getCallLog().getTimestamp()),
						ConnectMEUtils.secondsToDisplayableString(call.getDuration()));
			}
			finish();
		}
	}

	/**
	 * The conference list leaves the pin and the pause before it in ConnectMEPlus; they are
	 * dialed once, after that many pauses.
	 */
	private void sendConferencePin() {
		if (ConnectMEPlus.conference_pin.length() > 0) {
			String pauses = new ConferenceAdapter(this, 0, new ArrayList<ConferenceHolder>())
					.createPuseString(ConnectMEPlus.conference_pause);
			mCall.sendDtmfs(pauses + ConnectMEPlus.conference_pin);
			ConnectMEPlus.conference_pin = "";
			ConnectMEPlus.conference_pause = "";
		}
	}

	/**
	 * Writes the call as IncomingCallActivity writes the incoming ones, under the number called.
	 */
	private void insertCallHistory(LinphoneCall call) {
		CallHistory callHistory = new CallHistory();
		callHistory.setNumber(call.getRemoteAddress().getUserName());
		callHistory.setId(String.valueOf(call.getCallLog().getTimestamp()));
		callHistory.setDate(call.getCallLog().getStartDate());
		callHistory.setDuration(ConnectMEUtils.secondsToDisplayableString(call.getDuration()));
		callHistory.setIconStatus("Outgoing");
		new DatabaseManager(this).insertCallHistoryData(callHistory);
	}
}
