/*
 * Holds one record's values as seven independent String properties with public getters and setters
 * and no validation or conversion; every field stays null until its setter is called.
 */
package com.app.wave.chat.valueholders;

public class CDRValuesHolder {

	private String phonenumber;
	private String stoptime;
	/**
	 * Kept as a String like the start and stop times, so any duration arithmetic needs parsing by
	 * the caller; nothing here relates it to starttime or stoptime.
	 */
	private String sessiontime;
	private String calledstation;
	private String starttime;

	/**
	 * Stored verbatim as text, with no currency or number format enforced.
	 */
	private String sessionbill;
	private String destination;
	
	public String getPhonenumber() {
        return phonenumber;
    }
    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    public String getStoptime() {
        return stoptime;
    }
    public void setStoptime(String stoptime) {
        this.stoptime = stoptime;
    }

    public String getSessiontime() {
        return sessiontime;
    }
    public void setSessiontime(String sessiontime) {
        this.sessiontime = sessiontime;
    }

    public String getCalledstation() {
        return calledstation;
    }
    public void setCalledstation(String calledstation) {
        this.calledstation = calledstation;
    }

    public String getStarttime() {
        return starttime;
    }
    public void setStarttime(String starttime) {
        this.starttime = starttime;
    }

    public String getSessionbill() {
        return sessionbill;
    }
    public void setSessionbill(String sessionbill) {
        this.sessionbill = sessionbill;
    }

    public String getDestination() {
        return destination;
    }
    public void setDestination(String destination) {
        this.destination = destination;
    }
	
}
