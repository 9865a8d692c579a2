package org.linphone;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;

/**
 * A listener that LinphoneManager hands engine events to.
 */
public interface LinphoneSimpleListener {

	/**
	 * Told of every state change of every call.
	 */
	public static interface LinphoneOnCallStateChangedListener extends LinphoneSimpleListener {
		void onCallStateChanged(LinphoneCall call, State state, String message);
	}
}
