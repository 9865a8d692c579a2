/*
 * Mutable contact record filled through setters or the chained constructors: each constructor sets
 * id and name, then adds the photo Uri, then the bitmap. Before LinphoneActivity puts a contact
 * into the contact page's Bundle, it fills in a missing phone number or name.
 */
package org.linphone;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.Serializable;

/**
 * A contact as the lists and fragments pass it around (also through Bundles, hence Serializable).
 * The photo and its Uri are not serializable and are left out of a copy.
 */
public class Contact implements Serializable {

	/**
	 * Kept fixed so that serialized copies still match this class; changing it makes Java
	 * serialization reject copies written with the old value.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	/**
	 * May be null for a device contact; displayContact then sets it to the contact's first number
	 * without "+", "-" and spaces, so "+1 555-0100" becomes "15550100".
	 */
	private String phoneNumber;
	private String thumbURL;
	private String photoUrl;
	private transient Uri photoUri;
	private transient Bitmap photo;
	/**
	 * Stays false unless setIsWaveContact is called, since no constructor sets it.
	 */
	private boolean isWaveContact;
	private boolean groupIndicator;

	// Local time where the contact lives, set from the number's country.
	private int time;
	private int hour;
	private String hours;
	private String minutes;
	private String countryName;
	private String countryCode;
	private String zone;
	private String timeIndication;

	/**
	 * Leaves every field null, false or zero; LinphoneActivity uses it for a contact known only by
	 * its number.
	 */
	public Contact() {
	}

	public Contact(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public Contact(String id, String name, Uri photoUri) {
		this(id, name);
		this.photoUri = photoUri;
	}

	public Contact(String id, String name, Uri photoUri, Bitmap photo) {
		this(id, name, photoUri);
		this.photo = photo;
	}

	/**
	 * LinphoneActivity appends this id to the Contacts content URI in editContact and uses it to
	 * look up the numbers in displayContact.
	 */
	public String getID() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getThumbURL() {
		return thumbURL;
	}

	public void setThumbURL(String thumbURL) {
		this.thumbURL = thumbURL;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public Bitmap getPhoto() {
		return photo;
	}

	public Uri getPhotoUri() {
		return photoUri;
	}

	public boolean getIsWaveContact() {
		return isWaveContact;
	}

	public void setIsWaveContact(boolean isWaveContact) {
		this.isWaveContact = isWaveContact;
	}

	public boolean isGroupIndicator() {
		return groupIndicator;
	}

	public void setGroupIndicator(boolean groupIndicator) {
		this.groupIndicator = groupIndicator;
	}

	/** Calendar.AM_PM at the contact's place. */
	public void setTime(int time) {
		this.time = time;
	}

	/** Calendar.HOUR at the contact's place. */
	public void setHour(int hour) {
		this.hour = hour;
	}

	public void setHours(String hours) {
		this.hours = hours;
	}

	public void setMinutes(String minutes) {
		this.minutes = minutes;
	}

	public void setCountryName(String countryName) {
		this.countryName = countryName;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}

	public void setTimeIndication(String timeIndication) {
		this.timeIndication = timeIndication;
	}
}
