// Stand-in for the SIP engine (a device, not rebuilt): a SIP address.
package org.linphone.core;

/**
 * A SIP address, written "sip:user@domain" or "Display Name <sip:user@domain>".
 */
public class LinphoneAddress {
	private String displayName;
	private final String userName;
	private final String domain;

	public LinphoneAddress(String address) {
		int open = address.indexOf('<');
		if (open >= 0) {
			String name = address.substring(0, open).replace("\"", "").trim();
			displayName = name.length() > 0 ? name : null;
			address = address.substring(open + 1, address.indexOf('>'));
		}
		if (address.startsWith("sip:")) {
			address = address.substring(4);
		}
		int at = address.indexOf('@');
		userName = at < 0 ? address : address.substring(0, at);
		domain = at < 0 ? "" : address.substring(at + 1);
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String name) {
		displayName = name;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * Package-private in this stub, while the engine's address type offers getDomain publicly.
	 */
	String getDomain() {
		return domain;
	}

	public String asStringUriOnly() {
		return "sip:" + userName + "@" + domain;
	}

	@Override
	public String toString() {
		return displayName == null ? asStringUriOnly() : "\"" + displayName + "\" <" + asStringUriOnly() + ">";
	}
}
