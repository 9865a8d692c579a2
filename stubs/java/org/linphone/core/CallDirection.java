// Stand-in for the SIP engine (a device, not rebuilt): the direction of a call.
package org.linphone.core;

/**
 * Who placed a call: this device (Outgoing) or the remote party (Incoming).
 */
public enum CallDirection {
	Incoming, Outgoing
}
