/*
 * Holds the display values for one buddy entry (names, number, latest chat text, a group subject
 * and a time) and sorts newest first. Time is kept twice, as a display string and as a Date, and
 * only the Date takes part in ordering.
 */
package com.app.wave.models;

import java.util.Date;

public class BuddyValueHolder implements Comparable<BuddyValueHolder> {

    /**
     * The strings start empty, so their getters return non-null before any setter runs; dateTime
     * starts null.
     */
    String buddyName = "";
    String name = "";
    String buddyNumber = "";
    String recentChat = "";
    String date_time = "";
    String groupsubject = "";
    Date dateTime;

    public String getBuddyName() {
        return buddyName;
    }

    public void setBuddyName(String buddy_name) {
        this.buddyName = buddy_name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBuddyNumber() {
        return buddyNumber;
    }

    public void setBuddyNumber(String buddy_number) {
        this.buddyNumber = buddy_number;
    }

    public String getRecentChat() {
        return recentChat;
    }

    public void setRecentChat(String recent_chat) {
        this.recentChat = recent_chat;
    }

    public String getDateTime() {
        return date_time;
    }

    public void setDateTime(String _date_time) {
        this.date_time = _date_time;
    }

    public Date getDate() {
        return dateTime;
    }

    public void setDate(Date dateTime) {
        this.dateTime = dateTime;
    }

    @Override
    public int compareTo(BuddyValueHolder o) {
        return o.getDate().compareTo(getDate());
    }

    public String getGroupSubject() {
        return groupsubject;
    }

    public void setGroupSubject(String groupsubject) {
        this.groupsubject = groupsubject;
    }

}
