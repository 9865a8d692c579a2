/*
 * Carries one chat entry as twenty String properties, each exposed through a getter and setter
 * with no checks, defaults or conversion. Several accessor names differ from the field they touch,
 * so the fields below note the mapping where it matters. Every value, including flags and
 * coordinates, is text, and all start as null since no constructor sets them.
 */
package com.app.wave.chat.valueholders;

public class ChatValueHolder {
	/**
	 * Fields have package-private access, so other classes in com.app.wave.chat.valueholders can
	 * read or assign them directly, bypassing the accessors.
	 */
	String slno;
	String chat_date;
	String chat_time;
	String chat_from;
	String chat_to;
	String chat_text;
	/**
	 * Independent of locationSharedLatitude and locationSharedLongitude below; setting one pair
	 * leaves the other untouched.
	 */
	String latitude;
	String longitude;
	String msg_status;
	/**
	 * Read and written through getIsInOut and setIsInOut; the String is stored as given, so
	 * callers decide the encoding of both this flag and is_read.
	 */
	String is_incoming_outgoing;
	String is_read;
	String contact_name;
	String contact_number;
	String image;
	String placeHolderImage;
	String locationSharedImageData;
	String locationSharedLatitude;
	String locationSharedLongitude;
	String audio;
	String senderName;
	

	/**
	 * The identifier accessors map to the slno field, not to a field named id.
	 */
	public String getID() {
		return slno;
	}

	public void setID(String slno) {
		this.slno = slno;
	}

	/**
	 * Date and time are kept in separate Strings, so building one moment requires combining
	 * getChatDate and getChatTime.
	 */
	public String getChatDate() {
		return chat_date;
	}

	public void setChatDate(String chat_date) {
		this.chat_date = chat_date;
	}

	public String getChatTime() {
		return chat_time;
	}

	public void setChatTime(String chat_time) {
		this.chat_time = chat_time;
	}

	public String getChatFrom() {
		return chat_from;
	}

	public void setChatFrom(String chat_from) {
		this.chat_from = chat_from;
	}

	public String getChatTo() {
		return chat_to;
	}

	public void setChatTo(String chat_to) {
		this.chat_to = chat_to;
	}

	public String getChatText() {
		return chat_text;
	}

	public void setChatText(String chat_text) {
		this.chat_text = chat_text;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getMsgStatus() {
		return msg_status;
	}

	public void setMsgStatus(String msg_status) {
		this.msg_status = msg_status;
	}

	public String getIsInOut() {
		return is_incoming_outgoing;
	}

	public void setIsInOut(String is_incoming_outgoing) {
		this.is_incoming_outgoing = is_incoming_outgoing;
	}

	public String getIsRead() {
		return is_read;
	}

	public void setIsRead(String is_read) {
		this.is_read = is_read;
	}

	public String getContact_name() {
		return contact_name;
	}

	public void setContact_name(String contact_name) {
		this.contact_name = contact_name;
	}

	public String getContact_number() {
		return contact_number;
	}

	public void setContact_number(String contact_number) {
		this.contact_number = contact_number;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getPlaceHolderImage() {
		return placeHolderImage;
	}

	public void setPlaceHolderImage(String placeHolderImage) {
		this.placeHolderImage = placeHolderImage;
	}

	public String getLocationSharedImageData() {
		return locationSharedImageData;
	}

	public void setLocationSharedImageData(String locationSharedImageData) {
		this.locationSharedImageData = locationSharedImageData;
	}

	public String getLocationSharedLatitude() {
		return locationSharedLatitude;
	}

	public void setLocationSharedLatitude(String locationSharedLatitude) {
		this.locationSharedLatitude = locationSharedLatitude;
	}

	public String getLocationSharedLongitude() {
		return locationSharedLongitude;
	}

	public void setLocationSharedLongitude(String locationSharedLongitude) {
		this.locationSharedLongitude = locationSharedLongitude;
	}

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}
	
	

}
