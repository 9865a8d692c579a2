/*
 * A plain holder with one getter and setter pair per field and nothing else: no check, conversion
 * or derived value, so each getter returns exactly what its setter last received, null included,
 * and every field stays null until set.
 */
package com.app.wave.chat.valueholders;

/**
 * One conference as stored in the local table: every field is kept as the text it was given.
 */
public class ConferenceHolder {

	private String id;
	private String name;
	private String description;
	/**
	 * Date and time are held as two separate strings; nothing here joins or parses them, so their
	 * format is whatever the caller stored.
	 */
	private String date;
	private String time;
	private String dialInNumber;
	/**
	 * Being text, the pin and pause keep any leading zeros or separators as given.
	 */
	private String pin;
	private String pause;
	private String recurrence;
	private String addToCalender;
	private String eventID;

	/**
	 * The accessors spell ID in capitals while the field is id.
	 */
	public String getID() {
		return id;
	}

	public void setID(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getDialInNumber() {
		return dialInNumber;
	}

	public void setDialInNumber(String dialInNumber) {
		this.dialInNumber = dialInNumber;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getPause() {
		return pause;
	}

	public void setPause(String pause) {
		this.pause = pause;
	}

	public String getRecurrence() {
		return recurrence;
	}

	public void setRecurrence(String recurrence) {
		this.recurrence = recurrence;
	}

	public String getAddToCalender() {
		return addToCalender;
	}

	public void setAddToCalender(String addToCalender) {
		this.addToCalender = addToCalender;
	}

	public String getEventID() {
		return eventID;
	}

	public void setEventID(String eventID) {
		this.eventID = eventID;
	}
}
