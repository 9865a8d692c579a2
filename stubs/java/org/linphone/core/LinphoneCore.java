// Stand-in for the SIP engine (a device, not rebuilt): the engine itself. Calls change state as they are
// placed, accepted and terminated, listeners hear every change, ended calls go into the call log.
// There is no network and no sound: a called party answers at once, and receiveCall /
// terminateCallFromRemote play the remote party of an incoming call.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The SIP engine. Listeners are called on the thread that makes the change, so the app's
 * own calls and the simulated remote party's both belong on the main thread.
 */
public class LinphoneCore {
	private final List<LinphoneCoreListener> listeners = new ArrayList<LinphoneCoreListener>();
	private final List<LinphoneCall> calls = new ArrayList<LinphoneCall>();
	private final List<LinphoneCallLog> callLogs = new ArrayList<LinphoneCallLog>();
	private LinphoneAddress identity;
	private boolean speakerEnabled;

	public void addListener(LinphoneCoreListener listener) {
		listeners.add(listener);
	}

	public void removeListener(LinphoneCoreListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Stops the engine: its calls are dropped, unlogged, and no listener hears of it again.
	 */
	public void destroy() {
		calls.clear();
		listeners.clear();
	}

	/**
	 * Registers the SIP account, "sip:user@domain".
	 */
	public void addProxyConfig(String identity) {
		this.identity = new LinphoneAddress(identity);
	}

	/**
	 * Drops the SIP account: no call can be placed until one is added again.
	 */
	public void clearProxyConfigs() {
		identity = null;
	}

	/**
	 * The address to call for a number or a SIP address; a number is taken in the account's
	 * domain. Null without an account or for empty text.
	 */
	public LinphoneAddress interpretUrl(String text) {
		if (identity == null || text.length() == 0) {
			return null;
		}
		return new LinphoneAddress(text.indexOf('@') >= 0 ? text : "sip:" + text + "@" + identity.getDomain());
	}

	/**
	 * Calls the address. The called party answers at once, so the call runs through
	 * OutgoingInit, OutgoingProgress, OutgoingRinging and Connected to StreamsRunning.
	 */
	public LinphoneCall invite(LinphoneAddress to) {
		LinphoneCall call = new LinphoneCall(CallDirection.Outgoing, identity, to, new LinphoneCallParams());
		call.params = createDefaultCallParameters();
		calls.add(call);
		setState(call, LinphoneCall.State.OutgoingInit);
		setState(call, LinphoneCall.State.OutgoingProgress);
		setState(call, LinphoneCall.State.OutgoingRinging);
		connect(call);
		return call;
	}

	/**
	 * Plays a remote party calling this device: a new call in IncomingReceived.
	 * from is "sip:user@domain" or "Display Name <sip:user@domain>".
	 */
	public LinphoneCall receiveCall(String from, boolean video) {
		LinphoneCallParams offered = new LinphoneCallParams();
		offered.setVideoEnabled(video);
		LinphoneCall call = new LinphoneCall(CallDirection.Incoming, identity, new LinphoneAddress(from), offered);
		calls.add(call);
		setState(call, LinphoneCall.State.IncomingReceived);
		return call;
	}

	/**
	 * Answers a ringing incoming call; false if the call is no longer ringing.
	 */
	public boolean acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) {
		if (call.getState() != LinphoneCall.State.IncomingReceived) {
			return false;
		}
		call.params = params;
		connect(call);
		return true;
	}

	/**
	 * Hangs up on this side; a ringing incoming call is thereby declined, and logged as missed.
	 */
	public void terminateCall(LinphoneCall call) {
		end(call);
	}

	/**
	 * Plays the remote party hanging up; a ringing incoming call is thereby missed.
	 */
	public void terminateCallFromRemote(LinphoneCall call) {
		end(call);
	}

	public LinphoneCall[] getCalls() {
		return calls.toArray(new LinphoneCall[calls.size()]);
	}

	public int getCallsNb() {
		return calls.size();
	}

	/**
	 * The latest call that has not ended, or null.
	 */
	public LinphoneCall getCurrentCall() {
		return calls.isEmpty() ? null : calls.get(calls.size() - 1);
	}

	/**
	 * Logs of the ended calls, latest first.
	 */
	public LinphoneCallLog[] getCallLogs() {
		return callLogs.toArray(new LinphoneCallLog[callLogs.size()]);
	}

	public LinphoneCallParams createDefaultCallParameters() {
		return new LinphoneCallParams();
	}

	public void enableSpeaker(boolean enabled) {
		speakerEnabled = enabled;
	}

	public boolean isSpeakerEnabled() {
		return speakerEnabled;
	}

	/**
	 * Whether video offered by a caller is accepted without asking: never, nothing in the app turns it on.
	 */
	public boolean isVideoAutoAccepted() {
		return false;
	}

	private void connect(LinphoneCall call) {
		call.connectedAt = System.currentTimeMillis();
		call.getCallLog().status = LinphoneCallLog.CallStatus.Success;
		setState(call, LinphoneCall.State.Connected);
		setState(call, LinphoneCall.State.StreamsRunning);
	}

	private void end(LinphoneCall call) {
		if (!calls.remove(call)) {
			return;
		}
		call.endedAt = System.currentTimeMillis();
		callLogs.add(0, call.getCallLog());
		setState(call, LinphoneCall.State.CallEnd);
	}

	private void setState(LinphoneCall call, LinphoneCall.State state) {
		call.state = state;
		for (LinphoneCoreListener listener : new ArrayList<LinphoneCoreListener>(listeners)) {
			listener.callState(this, call, state, state.name());
		}
	}
}
