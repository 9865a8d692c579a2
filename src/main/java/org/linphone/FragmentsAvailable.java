package org.linphone;

/**
 * The pages that LinphoneActivity hosts. SLIDER_SETTINGS is no page of its own: the drawer pages
 * record it as the current fragment when they are left.
 */
public enum FragmentsAvailable {
	PROFILE,
	DIALER,
	CONNECTME_HISTORY,
	CONTACTS,
	ALL_CONTACTS,
	CONTACTS_LIST,
	CONTACT,
	FAVORITES,
	ADD_FAVORITE,
	CHAT,
	ADD_BUDDY,
	EDIT_BUDDY,
	ADD_GROUP,
	GROUP_PARTICIPANTS,
	GROUP_INFO,
	CONFERENCE_DIALER,
	ADD_CONFERENCE,
	LOAD_DIRECTORY,
	LOAD_CISCO,
	CDR,
	SIGNAL_STRENGTH,
	PEOPLE_NEAR_ME,
	HELP,
	CONNECTME_MORE,
	SLIDER_SETTINGS
}
