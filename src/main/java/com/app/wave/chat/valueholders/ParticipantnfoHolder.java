/*
 * Holds one participant's details as six String properties and one boolean, set and read through
 * accessors with no validation.
 */
package com.app.wave.chat.valueholders;

public class ParticipantnfoHolder {
	/**
	 * A primitive boolean, so it reads false until setIsadmin(true) is called; it is separate from
	 * affiliation and nothing here keeps the two consistent.
	 */
	private boolean isAdmin;
	private String memberjid;
	private String affiliation;
	private String participantNo;
	private String groupInfo;
	private String jabName;
	private String phonenumber;

	public String getMemberJid() {
		return memberjid;
	}

	public void setMemberJid(String memberjid) {
		this.memberjid = memberjid;
	}

	public String getAffiliation() {
		return affiliation;
	}

	public void setAffiliation(String affiliation) {
		this.affiliation = affiliation;
	}

	public String getParticipantNo() {
		return participantNo;
	}

	public void setParticipantNo(String participantNo) {
		this.participantNo = participantNo;
	}

	/**
	 * Reads groupInfo under the getter name getGoupInfo, while the setter is setGroupInfo, so
	 * callers need both names.
	 */
	public String getGoupInfo() {
		return groupInfo;
	}

	public void setGroupInfo(String groupInfo) {
		this.groupInfo = groupInfo;
	}

	public String getPhonenumber() {
		return phonenumber;
	}

	public void setPhonenumber(String phonenumber) {
		this.phonenumber = phonenumber;
	}

    public String getJabName() {
        return jabName;
    }
    public void setJabName(String jabName) {
        this.jabName = jabName;
    }
    
    public boolean getIsAdmin() {
        return isAdmin;
    }
    public void setIsadmin(boolean isAdmin) {
        this.isAdmin = isAdmin;
    }
	
}
