package com.app.wave;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.linphone.LinphoneActivity;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.EditText;

/**
 * The ways into the app that tests of every area start from: a fresh number, a user registered
 * through the app's own screens, and peers registered on the stand-in backend without the app.
 */
public class Journeys {

	static final Path STATE = Paths.get("stubs/.state");
	public static final String XMPP_HOST = "ec2.wave.example", XMPP_PASSWORD = "<xmpp-password>";

	/**
	 * Reads the app's database on the thread of the app's background tasks, one after another with
	 * theirs, since the database's readers share one cursor.
	 */
	public static <T> T read(Callable<T> read) {
		FutureTask<T> task = new FutureTask<T>(read);
		AsyncTask.SERIAL_EXECUTOR.execute(task);
		try {
			return task.get();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
	private static final Random random = new Random();

	/** A valid national number for country +1 that the backend has never seen. */
	public static String newPhoneNumber() throws Exception {
		while (true) {
			String number = "201" + (200 + random.nextInt(800)) + String.format("%04d", random.nextInt(10000));
			Path store = STATE.resolve("backend-store.properties");
			if (!Files.exists(store) || !Files.readString(store).contains("." + "1" + number + "=")) {
				return number;
			}
		}
	}

	/**
	 * Drives the app from the start through registration, verification (the code from the SMS
	 * gateway's log) and the first-run profile, until LinphoneActivity is on top. Returns the full
	 * number without "+".
	 */
	public static String registerNewUser(AndroidSystem system, String name) throws Exception {
		String number = verifyNewUser(system);
		ProfileSetting profile = system.top(ProfileSetting.class);
		((EditText) profile.findViewById(R.id.edt_name)).setText(name);
		profile.findViewById(R.id.profile_done).performClick();
		assertTrue("main screen", system.waitFor(() -> system.top(LinphoneActivity.class) != null, 30000));
		return number;
	}

	/** From the start to the verification screen with a fresh number; returns it without "+". */
	static String requestCode(AndroidSystem system) throws Exception {
		String number = newPhoneNumber();
		system.launch(SplashScreenActivity.class);
		assertTrue("registration screen", system.waitFor(() -> system.top(RegistrationActivity.class) != null, 20000));
		RegistrationActivity registration = system.top(RegistrationActivity.class);
		((EditText) registration.findViewById(R.id.txt_phonenumber)).setText(number);
		registration.findViewById(R.id.btn_ok).performClick();
		assertTrue("verification screen", system.waitFor(() -> system.top(VerificationActivity.class) != null, 20000));
		return "1" + number;
	}

	/** From the start to the first-run profile, its fields loaded; returns the number without "+". */
	static String verifyNewUser(AndroidSystem system) throws Exception {
		String number = requestCode(system);
		enterCode(system, smsCode(number));
		assertTrue("profile screen", system.waitFor(() -> system.top(ProfileSetting.class) != null
				&& system.top(ProfileSetting.class).findViewById(R.id.profile_done).isEnabled(), 20000));
		return number;
	}

	/** Types the code on the verification screen (the button then reads "Verify") and taps it. */
	static void enterCode(AndroidSystem system, String code) {
		VerificationActivity verification = system.top(VerificationActivity.class);
		((EditText) verification.findViewById(R.id.edtVerifyCode1)).setText(code);
		Button verify = verification.findViewById(R.id.btn_varifycode);
		assertTrue(system.waitFor(() -> verify.isEnabled(), 20000));
		verify.performClick();
	}

	/** The last code the SMS gateway sent to the number (without "+"), waiting for it to arrive. */
	public static String smsCode(String number) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		String prefix = "SMS to +" + number + ": waveim-token:";
		while (true) {
			List<String> lines = gateway(number);
			for (int i = lines.size() - 1; i >= 0; i--) {
				if (lines.get(i).startsWith(prefix)) {
					return lines.get(i).substring(prefix.length());
				}
			}
			assertTrue("no code sent to " + number, System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}

	/** What the SMS and voice gateway sent to the number (without "+"), oldest first. */
	static List<String> gateway(String number) throws Exception {
		Path log = STATE.resolve("sms.log");
		if (!Files.exists(log)) {
			return new ArrayList<String>();
		}
		return Files.readAllLines(log, StandardCharsets.UTF_8).stream()
				.filter(line -> line.contains(" to +" + number + ": ")).collect(Collectors.toList());
	}

	/**
	 * Registers a new number on the backend as the app does (registerUser, create_xmpp_account_nw,
	 * validatetoken with the code sent, addprofile with the name), without the app. Returns the
	 * number without "+".
	 */
	public static String registerPeer(String name) throws Exception {
		String number = "1" + newPhoneNumber();
		WebserviceHelper service = new WebserviceHelper();
		call(service, service.registerUser(true), "Success", new Object[][] { { "phonenumber", number },
				{ "device", "ANDROID" }, { "devicetoken", "" }, { "osversion", "" }, { "appversion", "" }, { "modelname", "" } });
		call(service, service.newXMPPAccount(true), "Success", new Object[][] { { "phonenumber", number } });
		call(service, service.validateToken(true), "\"status\":\"Success\"",
				new Object[][] { { "phonenumber", number }, { "token", smsCode(number) } });
		String first = name.contains(" ") ? name.substring(0, name.indexOf(" ")) : name;
		String last = name.contains(" ") ? name.substring(name.indexOf(" ") + 1) : "";
		call(service, service.addprofile(true), "Success", new Object[][] { { "phonenumber", number },
				{ "firstname", Base64.getEncoder().encodeToString(first.getBytes()) },
				{ "lastname", Base64.getEncoder().encodeToString(last.getBytes()) }, { "email", "" },
				{ "photourl", "" }, { "thumburl", "" } });
		return number;
	}

	/** Calls the backend's method as the app does; returns the reply, which must hold what is expected. */
	public static String call(WebserviceHelper service, String method, String expected, Object[][] params) {
		String reply = service.getHttpTransportResponse(service.getNamespace(), service.SOAPACTION + method, method,
				service.getServiceURL(), params, null);
		assertTrue(method + " answered " + reply, reply != null && reply.contains(expected));
		return reply;
	}

	/** A client of the media bucket with the app's keys. */
	public static AmazonS3Client s3() {
		return new AmazonS3Client(new BasicAWSCredentials(ConnectMEPlus.MY_ACCESS_KEY_ID, ConnectMEPlus.MY_SECRET_KEY));
	}

	/** A one-colour PNG picture of the given size. */
	public static byte[] png(int width, int height, int colour) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		return png.toByteArray();
	}

	/**
	 * A peer logged in to the XMPP server as XMPPConnectService logs in: the XMPP host on port
	 * 5222, TLS required, SASL PLAIN, the bare JID as user name.
	 */
	public static XMPPTCPConnection peer(String number) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration(XMPP_HOST, 5222, XMPP_HOST);
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		config.setSendPresence(true);
		SASLAuthentication.supportSASLMechanism("PLAIN", 0);
		XMPPTCPConnection connection = new XMPPTCPConnection(config);
		connection.connect();
		connection.login(number + "@" + XMPP_HOST, XMPP_PASSWORD);
		return connection;
	}
}
