package com.app.wave.chat.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.app.wave.AndroidSystem;
import com.app.wave.DeviceContacts;
import com.app.wave.Journeys;
import com.app.wave.Pages;
import com.app.wave.chat.ChatActivity;
import com.app.wave.chat.ChatContactsList;

/** Pushes, delivered as the push stand-in does: the service started with the push data as extras. */
@RunWith(RobolectricTestRunner.class)
public class GCMNotificationIntentServiceTest {

	@Test
	public void chatPushOpensTheChatAndMissedCallPushIsShown() throws Exception {
		DeviceContacts.install();
		String other = Journeys.registerPeer("Pat Peer");
		DeviceContacts.add("Pat Peer", DeviceContacts.written(other));
		AndroidSystem system = new AndroidSystem();
		Journeys.registerNewUser(system, "Me Tester");
		Application app = RuntimeEnvironment.getApplication();
		// The chat service has logged in and noted the user and the server for the pushes.
		assertTrue(system.waitFor(() -> !app.getSharedPreferences("loggedin_values", Context.MODE_PRIVATE)
				.getString("xmpp_host", "").equals(""), 20000));
		// No chat screen is shown (a screen left open by an earlier test in this JVM is not).
		ChatActivity.active = "false";
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

		app.startService(push("Pat: hello", other).putExtra("y", other + "@" + Journeys.XMPP_HOST));
		system.step();
		Notification chat = notifications.getNotification(GCMNotificationIntentService.CHAT_NOTIFICATION_ID);
		assertNotNull("chat notification", chat);
		assertEquals("Pat: hello", shadowOf(chat).getContentText().toString());
		chat.contentIntent.send();
		assertTrue(system.waitFor(() -> system.top(ChatActivity.class) != null, 10000));
		assertEquals(other + "@" + Journeys.XMPP_HOST, system.top(ChatActivity.class).getIntent().getStringExtra("user_to"));
		assertEquals("Pat Peer", system.top(ChatActivity.class).getTitle().toString());

		// Back on the keypad, a new chat push comes before the missed call below; its notification
		// still opens the Messages page after that.
		system.top().onBackPressed();
		system.step();
		Pages.open(system, Pages.KEYPAD);
		app.startService(push("Pat: call me", other).putExtra("y", other + "@" + Journeys.XMPP_HOST));
		system.step();
		Notification later = notifications.getNotification(GCMNotificationIntentService.CHAT_NOTIFICATION_ID);
		assertEquals("Pat: call me", shadowOf(later).getContentText().toString());

		app.startService(push("Missed call from Pat Peer", other));
		system.step();
		Notification missed = notifications.getNotification(GCMNotificationIntentService.MISSEDCALL_NOTIFICATION_ID);
		assertNotNull("missed-call notification", missed);
		assertEquals("Missed call from Pat Peer", shadowOf(missed).getContentText().toString());
		later.contentIntent.send();
		assertTrue(system.waitFor(() -> system.top(LinphoneActivity.class) != null
				&& Pages.page(system) instanceof ChatContactsList, 10000));
	}

	static Intent push(String message, String from) {
		return new Intent(RuntimeEnvironment.getApplication(), GCMNotificationIntentService.class)
				.putExtra("from", "wave-push").putExtra("m", message).putExtra("x", from);
	}
}
