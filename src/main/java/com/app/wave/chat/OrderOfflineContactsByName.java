/*
 * Orders offline contacts by display name, falling back to the user id when the name is null. The
 * comparison is case-sensitive, so "Bob" sorts before "alice" because 'B' precedes 'a'.
 */
package com.app.wave.chat;

import com.app.wave.chat.valueholders.OfflineBuddyValueHolder;

import java.util.Comparator;

public class OrderOfflineContactsByName implements Comparator<OfflineBuddyValueHolder> {

	@Override
	public int compare(OfflineBuddyValueHolder content1, OfflineBuddyValueHolder content2) {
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
		
		retVal = o1Name.compareTo(o2Name);
        // Clamps the compareTo result to -1, 0 or 1.
        if(retVal > 0){
            return 1;
        }else if(retVal < 0){
            return -1;
        }else{
            return 0;
        }
	}
}
