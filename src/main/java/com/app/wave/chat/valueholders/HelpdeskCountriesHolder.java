package com.app.wave.chat.valueholders;

/**
 * A helpdesk line: the country it serves and the number to dial there.
 */
public class HelpdeskCountriesHolder {

	private String country;
	private String number;

	public String getCountry() {
		return country;
	}

	public String getNumber() {
		return number;
	}
}
