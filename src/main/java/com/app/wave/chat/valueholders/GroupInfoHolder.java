package com.app.wave.chat.valueholders;

/**
 * A chat group: its room name and its subject.
 */
public class GroupInfoHolder {

	private String name;
	private String subject;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
}
