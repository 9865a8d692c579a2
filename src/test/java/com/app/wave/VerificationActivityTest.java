/*
 * Tests the code-entry screen after Journeys.requestCode has registered a number and reached it.
 * The code either arrives in an SMS, delivered as a broadcast of a PDU built by pdu, or is typed
 * into the field. One button both validates and resends, its label telling which it will do, and
 * the gateway list of sent messages counts the resends. Each test ends on the profile screen; the
 * first also checks the account settings left in the default preferences.
 */
package com.app.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/** Verifying the number: the code from the SMS or typed, wrong and short codes, resend, call-me. */
@RunWith(RobolectricTestRunner.class)
public class VerificationActivityTest {

	@Test
	public void theCodeFromTheSmsVerifiesTheNumberAndStoresTheAccount() throws Exception {
		AndroidSystem system = new AndroidSystem();
		// requestCode returns the number in full, with its country digit, as the stored user name
		// below shows.
		String number = Journeys.requestCode(system);
		VerificationActivity verification = system.top(VerificationActivity.class);
		String code = Journeys.smsCode(number);
		// The PDU goes in an array under pdus, as the platform's SMS_RECEIVED broadcast carries
		// it; the code follows the token marker in the text.
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] { pdu("15550100999", "Your Wave code waveim-token:" + code) });
		RuntimeEnvironment.getApplication().sendBroadcast(sms);
		system.step();
		// The field gets only the code, none of the text around it.
		assertEquals(code, ((EditText) verification.findViewById(R.id.edtVerifyCode1)).getText().toString());
		Button button = verification.findViewById(R.id.btn_varifycode);
		assertEquals(verification.getString(R.string.validate_code), button.getText().toString());

		button.performClick();
		assertTrue(system.waitFor(() -> system.top(ProfileSetting.class) != null, 20000));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		assertTrue(prefs.getBoolean("isVerified", false));
		// Stored from the server's answer: the chat host, the domain, the full number under both
		// user keys, a non-empty password and the help-desk number.
		assertEquals(Journeys.XMPP_HOST, prefs.getString("pref_xmpp_server", ""));
		assertEquals("sip.wave.example", prefs.getString("pref_domain_key", ""));
		assertEquals(number, prefs.getString("pref_username_key", ""));
		assertEquals(number, prefs.getString("connectmeuser", ""));
		assertTrue(!prefs.getString("pref_passwd_key", "").isEmpty());
		assertEquals("15550100911", prefs.getString("pref_helpdesk_num", ""));
	}

	@Test
	public void wrongAndShortCodesAreRefusedResendAndCallMeSendTheCodeAgain() throws Exception {
		AndroidSystem system = new AndroidSystem();
		String number = Journeys.requestCode(system);
		VerificationActivity verification = system.top(VerificationActivity.class);
		EditText field = verification.findViewById(R.id.edtVerifyCode1);
		Button button = verification.findViewById(R.id.btn_varifycode);
		String code = Journeys.smsCode(number);

		// The next code up, wrapped to stay six digits: 123456 becomes 123457, and 999999 becomes
		// 1000000 % 1000000 = 0, written 000000; so it never equals the real code.
		field.setText(String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
		button.performClick();
		assertTrue(system.waitFor(() -> "Invalid Token".equals(RegistrationActivityTest.latestMessage()), 20000));
		// A refused code turns the button into resend and reveals the call-me option.
		assertEquals(verification.getString(R.string.resend), button.getText().toString());
		assertEquals(View.VISIBLE, verification.findViewById(R.id.voiceCallHolder).getVisibility());

		field.setText("123");
		// A three-digit code does not switch the label back to validate.
		assertEquals(verification.getString(R.string.resend), button.getText().toString());
		// The gateway count before the tap lets the resend show up as exactly one more message.
		int sent = Journeys.gateway(number).size();
		button.performClick();
		assertTrue(system.waitFor(() -> button.getText().toString().equals(verification.getString(R.string.validate_code)), 20000));
		assertEquals(sent + 1, Journeys.gateway(number).size());
		// The resent code replaces the first; the call-me request must repeat this one.
		String resent = Journeys.smsCode(number);

		verification.findViewById(R.id.btn_callme).performClick();
		assertTrue(system.waitFor(() -> verification.getString(R.string.call_captcha_request_sent)
				.equals(ShadowToast.getTextOfLatestToast()), 20000));
		assertTrue(Journeys.gateway(number).contains("CALL to +" + number + ": waveim-token:" + resent));

		Journeys.enterCode(system, resent);
		assertTrue(system.waitFor(() -> system.top(ProfileSetting.class) != null, 20000));
	}

	/** A full code typed while the countdown runs is validated by a tap after it has run out. */
	@Test
	public void aCodeTypedBeforeTheCountdownEndsIsValidatedAfterIt() throws Exception {
		AndroidSystem system = new AndroidSystem();
		String number = Journeys.requestCode(system);
		VerificationActivity verification = system.top(VerificationActivity.class);
		View countdownOver = verification.findViewById(R.id.txtHolder);
		((EditText) verification.findViewById(R.id.edtVerifyCode1)).setText(Journeys.smsCode(number));
		// txtHolder is invisible while the countdown runs and becomes visible when it ends.
		assertEquals(View.INVISIBLE, countdownOver.getVisibility());
		assertTrue(system.waitFor(() -> countdownOver.getVisibility() == View.VISIBLE, 20000));
		int sent = Journeys.gateway(number).size();

		verification.findViewById(R.id.btn_varifycode).performClick();
		assertTrue(system.waitFor(() -> system.top(ProfileSetting.class) != null, 20000));
		// The unchanged count shows the tap validated the typed code rather than resending.
		assertEquals(sent, Journeys.gateway(number).size());
	}

	/** A GSM SMS-DELIVER PDU from the sender, with the text in the 7-bit default alphabet. */
	private static byte[] pdu(String from, String text) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x00);
		out.write(0x04);
		// The sender's length is its count of digits, not of bytes.
		out.write(from.length());
		out.write(0x91);
		// Digits are packed two to a byte, the first in the low nibble: "15" becomes 0x51; an odd
		// count, such as 11 digits, fills the last high nibble with 0xF.
		for (int i = 0; i < from.length(); i += 2) {
			int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
			out.write(high << 4 | (from.charAt(i) - '0'));
		}
		out.write(0x00);
		out.write(0x00);
		out.writeBytes(new byte[] { 0x52, 0x21, 0x61, 0x21, 0x43, 0x65, 0x00 });
		// The length counts characters, since each takes seven bits rather than a byte.
		out.write(text.length());
		int bits = 0, buffer = 0;
		// Each character's low 7 bits go in above the bits still in the buffer, and every full
		// byte is written out low byte first; 8 characters make 56 bits, exactly 7 bytes.
		for (char c : text.toCharArray()) {
			buffer |= (c & 0x7F) << bits;
			bits += 7;
			while (bits >= 8) {
				out.write(buffer & 0xFF);
				buffer >>= 8;
				bits -= 8;
			}
		}
		// Leftover bits, fewer than eight, fill one last byte.
		if (bits > 0) {
			out.write(buffer);
		}
		return out.toByteArray();
	}
}
