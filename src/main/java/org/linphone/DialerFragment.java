package org.linphone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.wave.R;

import org.linphone.ui.AddressText;

/**
 * The dialer: a number or SIP address and a call button. The arguments may carry the address
 * ("SipUri") and the name to show for it ("DisplayName").
 */
public class DialerFragment extends Fragment implements View.OnClickListener {
	private AddressText mAddress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialer, container, false);
		mAddress = (AddressText) view.findViewById(R.id.Adress);
		view.findViewById(R.id.Call).setOnClickListener(this);
		if (getArguments() != null) {
			mAddress.setDisplayedName(getArguments().getString("DisplayName"));
			mAddress.setText(getArguments().getString("SipUri"));
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(R.string.tab_dialer);
		LinphoneActivity.instance().selectMenu(FragmentsAvailable.DIALER);
	}

	/**
	 * Calls the address, unless it is empty or a call is already running.
	 */
	@Override
	public void onClick(View v) {
		if (mAddress.getText().length() > 0 && LinphoneManager.getLc().getCallsNb() == 0) {
			LinphoneManager.getInstance().newOutgoingCall(mAddress);
		}
	}
}
