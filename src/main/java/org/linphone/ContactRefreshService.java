package org.linphone;

/**
 * Refreshes the contacts on request (the sync menu items): it runs ContactService's work under its
 * own class name, so the pages can tell whether a refresh is already running.
 */
public class ContactRefreshService extends ContactService {
}
