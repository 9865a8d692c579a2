/*
 * Keeps one process-wide SIP engine, whose life runs from createAndStart to destroy, and relays
 * the engine's call state changes to static listeners. The constructor builds the engine and
 * registers the manager as its listener. When both stored preferences are non-empty, it also adds
 * an account. The static accessors reach that engine through the single instance, and
 * newOutgoingCall and acceptCallWithParams pass work straight to it. callState fans each change
 * out to the listeners that implement the call-state interface.
 */
package org.linphone;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCall.State;
import org.linphone.core.LinphoneCallParams;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.mediastream.Log;

/**
 * Owns the SIP engine. LinphoneService creates it on start and destroys it on stop; it places
 * and accepts calls and passes the engine's call state changes to the registered listeners.
 */
public class LinphoneManager implements LinphoneCoreListener {

	/**
	 * An address to call, with the name to show for it.
	 */
	public static interface AddressType {
		void setText(CharSequence text);
		CharSequence getText();
		void setDisplayedName(String displayedName);
		String getDisplayedName();
	}

	private static LinphoneManager instance;
	/**
	 * Static, so it outlives destroy; addListener's contains check keeps each listener in it once.
	 */
	private static final List<LinphoneSimpleListener> simpleListeners = new ArrayList<LinphoneSimpleListener>();
	private final LinphoneCore mLc;

	/**
	 * Starts the engine with the SIP account that verification stored, if there is one.
	 */
	private LinphoneManager(Context context) {
		mLc = new LinphoneCore();
		mLc.addListener(this);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String username = prefs.getString("pref_username_key", "");
		String domain = prefs.getString("pref_domain_key", "");
		// If either the user name or the domain is empty, no proxy config is added and the engine
		// starts with no account.
		if (!username.equals("") && !domain.equals("")) {
			mLc.addProxyConfig("sip:" + username + "@" + domain);
		}
	}

	public static synchronized LinphoneManager createAndStart(Context context) {
		// Each call builds a fresh engine and makes it the one that getInstance and getLc return.
		instance = new LinphoneManager(context);
		return instance;
	}

	public static synchronized void destroy() {
		if (instance != null) {
			// The manager is detached from the engine before the engine is destroyed, so teardown
			// sends no callbacks into it.
			instance.mLc.removeListener(instance);
			instance.mLc.destroy();
		}
		instance = null;
	}

	public static synchronized LinphoneManager getInstance() {
		return instance;
	}

	public static synchronized boolean isInstanciated() {
		return instance != null;
	}

	public static synchronized LinphoneCore getLc() {
		// Throws NullPointerException before createAndStart or after destroy; code that may run
		// then uses getLcIfManagerNotDestroyedOrNull.
		return getInstance().mLc;
	}

	public static synchronized LinphoneCore getLcIfManagerNotDestroyedOrNull() {
		return instance == null ? null : instance.mLc;
	}

	public static void addListener(LinphoneSimpleListener listener) {
		if (!simpleListeners.contains(listener)) {
			simpleListeners.add(listener);
		}
	}

	public static void removeListener(LinphoneSimpleListener listener) {
		simpleListeners.remove(listener);
	}

	public static String removePlusSymbol(String number) {
		// Every plus sign is removed, not only a leading one: "+1+2" becomes "12".
		return number.replace("+", "");
	}

	/**
	 * Calls the address's text under its displayed name and opens the in-call screen.
	 */
	public void newOutgoingCall(AddressType address) {
		String to = address.getText().toString();
		LinphoneAddress lAddress = mLc.interpretUrl(to);
		// When the text can't be read as an address, nothing is dialled and no screen opens.
		if (lAddress == null) {
			Log.e("Couldn't make an address to call of", to);
			return;
		}
		lAddress.setDisplayName(address.getDisplayedName());
		LinphoneCall call = mLc.invite(lAddress);
		// The call is placed even when no activity is running; only the in-call screen is skipped
		// then.
		if (LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().startIncallActivity(call);
		}
	}

	public boolean isAutoAcceptCamera() {
		return mLc.isVideoAutoAccepted();
	}

	public boolean acceptCallWithParams(LinphoneCall call, LinphoneCallParams params) {
		return mLc.acceptCallWithParams(call, params);
	}

	@Override
	public void callState(LinphoneCore lc, LinphoneCall call, State state, String message) {
		// Iterating over a copy lets a listener add or remove listeners inside onCallStateChanged
		// without a ConcurrentModificationException.
		for (LinphoneSimpleListener listener : new ArrayList<LinphoneSimpleListener>(simpleListeners)) {
			if (listener instanceof LinphoneSimpleListener.LinphoneOnCallStateChangedListener) {
				((LinphoneSimpleListener.LinphoneOnCallStateChangedListener) listener).onCallStateChanged(call, state, message);
			}
		}
	}
}
