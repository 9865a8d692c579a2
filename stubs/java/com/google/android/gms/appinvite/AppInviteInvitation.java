// Stand-in for the app-invite client of the Play services library: a plain stand-in. The invitation
// is a plain ACTION_SEND intent carrying the title, the message and the deep link as text; a share
// sends no invitations that have ids.
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

public class AppInviteInvitation {

	/** Ids of the invitations sent; a plain share has none. */
	public static String[] getInvitationIds(int resultCode, Intent data) {
		return new String[0];
	}

	public static class IntentBuilder {

		private final CharSequence title;
		private CharSequence message = "";
		private Uri deepLink;

		public IntentBuilder(CharSequence title) {
			this.title = title;
		}

		public IntentBuilder setMessage(CharSequence message) {
			this.message = message;
			return this;
		}

		public IntentBuilder setDeepLink(Uri deepLink) {
			this.deepLink = deepLink;
			return this;
		}

		public Intent build() {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, title.toString());
			intent.putExtra(Intent.EXTRA_TEXT, deepLink == null ? message.toString() : message + " " + deepLink);
			return intent;
		}
	}
}
