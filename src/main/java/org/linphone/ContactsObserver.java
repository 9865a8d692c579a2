/*
 * Restarts the contact sync through LinphoneActivity on each change; the one-argument onChange
 * also calls the two-argument one, so it starts the service twice.
 */
package org.linphone;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

class ContactsObserver extends ContentObserver {
   public ContactsObserver(Handler handler) {
	   super(handler);
	   
	}
public ContactsObserver() {
       super(null);
   }

   @Override
   public void onChange(boolean selfChange) {
       this.onChange(selfChange, null);
       LinphoneActivity.instance().startContactService();
   }

   @Override
   public void onChange(boolean selfChange, Uri uri) {
	   LinphoneActivity.instance().startContactService();
   }
}
