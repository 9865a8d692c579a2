package com.app.wave.chat.valueholders;

/**
 * One favorite contact: its row id, name and number.
 */
public class FavoritesValueHolder {

	private String favID;
	private String contactName;
	private String contactNumber;

	public void setFavID(String favID) {
		this.favID = favID;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getContactNumber() {
		return contactNumber;
	}

	public void setContactNumber(String contactNumber) {
		this.contactNumber = contactNumber;
	}

	/**
	 * The name is what the favorites adapter hands out as the row's item text.
	 */
	@Override
	public String toString() {
		return contactName;
	}
}
