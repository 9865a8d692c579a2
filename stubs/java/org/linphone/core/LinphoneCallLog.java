// Stand-in for the SIP engine (a device, not rebuilt): the record the engine keeps of a call.
package org.linphone.core;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Record of one call: direction, parties, when it started and how it ended.
 * The core lists it in getCallLogs() once the call has ended.
 */
public class LinphoneCallLog {
	/**
	 * How a call ended. An incoming call that was not answered, declined or not, is Missed; an
	 * unanswered outgoing call is Aborted.
	 */
	public enum CallStatus {
		Success, Aborted, Missed
	}

	private final CallDirection direction;
	private final LinphoneAddress from;
	private final LinphoneAddress to;
	private final long timestamp;
	CallStatus status;

	LinphoneCallLog(CallDirection direction, LinphoneAddress from, LinphoneAddress to) {
		this.direction = direction;
		this.from = from;
		this.to = to;
		timestamp = System.currentTimeMillis();
		status = direction == CallDirection.Incoming ? CallStatus.Missed : CallStatus.Aborted;
	}

	public CallDirection getDirection() {
		return direction;
	}

	public LinphoneAddress getFrom() {
		return from;
	}

	public LinphoneAddress getTo() {
		return to;
	}

	/**
	 * Start of the call in milliseconds since the epoch.
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Start of the call as "EEE MMM dd HH:mm:ss yyyy" in the default zone.
	 */
	public String getStartDate() {
		return new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy").format(new Date(timestamp));
	}

	public CallStatus getStatus() {
		return status;
	}
}
