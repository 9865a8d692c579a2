// Stand-in for the SIP engine (a device, not rebuilt): what the engine tells its listeners.
package org.linphone.core;

/**
 * Receives every state change of every call of a LinphoneCore.
 */
public interface LinphoneCoreListener {
	void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message);
}
