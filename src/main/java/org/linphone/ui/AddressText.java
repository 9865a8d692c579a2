package org.linphone.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import org.linphone.LinphoneManager;

/**
 * The address to call: the number or SIP address as its text, and the name to show for it.
 */
public class AddressText extends EditText implements LinphoneManager.AddressType {
	private String displayedName;

	public AddressText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDisplayedName(String displayedName) {
		this.displayedName = displayedName;
	}

	public String getDisplayedName() {
		return displayedName;
	}
}
