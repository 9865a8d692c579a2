// Stand-in for the SIP engine (a device, not rebuilt): the media settings of a call.
package org.linphone.core;

/**
 * Media settings offered by a caller or chosen when accepting a call. Nothing is streamed.
 */
public class LinphoneCallParams {
	private boolean videoEnabled;
	private boolean lowBandwidth;

	public boolean getVideoEnabled() {
		return videoEnabled;
	}

	public void setVideoEnabled(boolean enabled) {
		videoEnabled = enabled;
	}

	public void enableLowBandwidth(boolean enabled) {
		lowBandwidth = enabled;
	}
}
