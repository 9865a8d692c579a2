/*
 * Orders online contacts by display name, falling back to the user id when the name is null, and
 * ignores case by lower-casing both, so "alice" sorts before "Bob".
 */
package com.app.wave.chat;

import com.app.wave.chat.valueholders.OnlineBuddyValueHolder;

import java.util.Comparator;

public class OrderOnlineContactsByName implements Comparator<OnlineBuddyValueHolder> {

	@Override
	public int compare(OnlineBuddyValueHolder content1, OnlineBuddyValueHolder content2) {
		int retVal = 0;
		String o1Name="";
		String o2Name="";
		if(content1.getName()!=null) {
			o1Name = content1.getName();
		} else {
			o1Name = content1.getUser();
		}
		if(content2.getName()!=null) {
			o2Name = content2.getName();
		} else {
			o2Name = content2.getUser();
		}
		
		// toLowerCase uses the default locale; the result is then clamped to -1, 0 or 1 below.
		retVal = o1Name.toLowerCase().compareTo(o2Name.toLowerCase());
        if(retVal > 0){
            return 1;
        }else if(retVal < 0){
            return -1;
        }else{
            return 0;
        }
	}
}
