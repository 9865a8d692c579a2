package com.app.wave.models;

/**
 * A country of the bundled table: its name and its dialling code without the "+".
 */
public class CountryValueHolder {

	private String countryName;
	private String phoneCode;

	public CountryValueHolder(String countryName, String phoneCode) {
		this.countryName = countryName;
		this.phoneCode = phoneCode;
	}

	public String getCountryName() {
		return countryName;
	}

	public String getPhoneCode() {
		return phoneCode;
	}

	/**
	 * The country list's item text, so it is the name the list filters on.
	 */
	@Override
	public String toString() {
		return countryName;
	}
}
