// Stand-in for the SIP engine (a device, not rebuilt): one call. No sound is played or recorded.
package org.linphone.core;

/**
 * One call. Its state is moved by the LinphoneCore that holds it.
 */
public class LinphoneCall {
	public enum State {
		IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected, StreamsRunning, CallEnd, Error
	}

	private final CallDirection direction;
	private final LinphoneAddress remoteAddress;
	private final LinphoneCallParams remoteParams;
	private final LinphoneCallLog callLog;
	State state;
	LinphoneCallParams params;
	long connectedAt;
	long endedAt;
	private final StringBuilder sentDtmfs = new StringBuilder();

	LinphoneCall(CallDirection direction, LinphoneAddress local, LinphoneAddress remote, LinphoneCallParams remoteParams) {
		this.direction = direction;
		this.remoteAddress = remote;
		this.remoteParams = remoteParams;
		callLog = direction == CallDirection.Incoming ? new LinphoneCallLog(direction, remote, local)
				: new LinphoneCallLog(direction, local, remote);
	}

	public State getState() {
		return state;
	}

	public CallDirection getDirection() {
		return direction;
	}

	public LinphoneAddress getRemoteAddress() {
		return remoteAddress;
	}

	/**
	 * What the remote party offers (video or not).
	 */
	public LinphoneCallParams getRemoteParams() {
		return remoteParams;
	}

	public LinphoneCallLog getCallLog() {
		return callLog;
	}

	/**
	 * Sends the digits as DTMF tones to the remote party; ';' is a pause.
	 */
	public void sendDtmfs(String dtmfs) {
		sentDtmfs.append(dtmfs);
	}

	/**
	 * What the remote party has heard of sendDtmfs so far.
	 */
	public String getSentDtmfs() {
		return sentDtmfs.toString();
	}

	/**
	 * Seconds since the call was connected, up to its end; 0 if it never was.
	 */
	public int getDuration() {
		if (connectedAt == 0) {
			return 0;
		}
		long end = endedAt != 0 ? endedAt : System.currentTimeMillis();
		return (int) ((end - connectedAt) / 1000);
	}
}
