/*
 * Plain holder whose fields are all strings; InCallActivity fills one for an outgoing call and
 * passes it to DatabaseManager.insertCallHistoryData.
 */
package org.linphone;

/**
 * One row of the call history.
 */
public class CallHistory {
	/**
	 * InCallActivity sets this to the call log's timestamp as text.
	 */
	private String id;
	private String date;
	private String name;
	private String number;
	private String iconStatus;
	private String time;
	/**
	 * Set from ConnectMEUtils.secondsToDisplayableString, so it holds a display string, not a
	 * count of seconds.
	 */
	private String duration;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	/**
	 * "Outgoing", "Incoming", "Missed" or the call status text.
	 */
	public String getIconStatus() {
		return iconStatus;
	}

	public void setIconStatus(String iconStatus) {
		this.iconStatus = iconStatus;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}
}
