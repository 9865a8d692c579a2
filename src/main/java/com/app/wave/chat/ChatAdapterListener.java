/*
 * Declares one callback, refreshlist, taking an untyped Object argument.
 */
package com.app.wave.chat;

public interface ChatAdapterListener {
	public void refreshlist(Object obj);
}
