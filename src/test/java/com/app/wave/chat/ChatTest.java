/*
 * Runs the app's chat against a live XMPP server, with the test playing the other side through its
 * own connection. Setup registers both numbers, puts the peer among the device contacts and waits
 * until the app's connection is logged in. The peer then sends JSON bodies through send, built by
 * text and extended for each kind of share, while every chat body the app sends back is collected
 * in peerGot and searched with sent. Results are read from the chat list's adapter, the messages
 * page and the DatabaseManager tables, and the peer's connection is closed after each test.
 */
package com.app.wave.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.app.wave.Journeys.XMPP_HOST;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.ContactRefreshService;
import org.linphone.LinphoneActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.app.wave.AndroidSystem;
import com.app.wave.ConnectMEPlus;
import com.app.wave.DeviceContacts;
import com.app.wave.Journeys;
import com.app.wave.Pages;
import com.app.wave.R;
import com.app.wave.SplashScreenActivity;
import com.app.wave.chat.adapters.ChatHistoryAdapter;
import com.app.wave.chat.group.CreateChatGroup;
import com.app.wave.chat.valueholders.ChatValueHolder;
import com.app.wave.database.DatabaseManager;
import com.app.wave.models.BuddyValueHolder;
import com.app.wave.service.XMPPConnectService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

/**
 * One-to-one chat with a peer the test plays (a device contact "Pat Peer"): the chat service's
 * receiving side, and the chat through the messages page, the chat screen, its shares and AddBuddy.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

	/**
	 * JUnit builds a new instance for each test, so each gets its own AndroidSystem.
	 */
	AndroidSystem system = new AndroidSystem();
	DatabaseManager db;
	String me, other;
	XMPPTCPConnection peer;
	/**
	 * Bodies of chat messages the peer receives; the listener adds to it from the connection's
	 * thread while the test thread reads it, hence a copy-on-write list.
	 */
	List<String> peerGot = new CopyOnWriteArrayList<String>();

	@Before
	public void userAndPeer() throws Exception {
		DeviceContacts.install();
		other = Journeys.registerPeer("Pat Peer");
		// The peer is added to the device contacts, which gives it the name the app shows.
		DeviceContacts.add("Pat Peer", DeviceContacts.written(other));
		me = Journeys.registerNewUser(system, "Me Tester");
		peer = Journeys.peer(other);
		// Only chat-type messages are kept, and only their bodies.
		peer.addPacketListener(p -> peerGot.add(((Message) p).getBody()), new MessageTypeFilter(Message.Type.chat));
		db = new DatabaseManager(RuntimeEnvironment.getApplication());
		// Tests start only once the app's connection is authenticated as the test user, whose JID
		// begins with the number and @.
		assertTrue("logged in", system.waitFor(() -> XMPPConnectService.connection != null
				&& XMPPConnectService.connection.isAuthenticated()
				&& XMPPConnectService.connection.getUser().startsWith(me + "@"), 20000));
	}

	@After
	public void peerLeaves() throws Exception {
		// peer is null when setup failed before connecting it.
		if (peer != null) {
			peer.disconnect();
		}
	}

	@Test
	public void sendsAndReceivesTextWithReceiptAndDeletes() throws Exception {
		ChatActivity chat = openChat();
		ListView lines = chat.findViewById(R.id.lst_chat);

		((EditText) chat.findViewById(R.id.message)).setText("hi back");
		chat.findViewById(R.id.btn_chat_send).performClick();
		// sent matches on the key, so the receipts the app sends, which have no message key, are
		// passed over.
		assertTrue("peer got it", system.waitFor(() -> sent("message") != null, 20000));
		assertEquals("hi back", sent("message").getString("message"));
		// Two rows: the peer's opening hello and the new line.
		assertTrue("shown", system.waitFor(() -> lines.getCount() == 2, 10000));
		// An outgoing line stays at Sending until a receipt names its idOfMessage.
		assertEquals("Sending", line(lines, 1).getMsgStatus());
		send(peer, new JSONObject().put("responseStatus", "Received message")
				.put("idOfMessage", sent("message").getString("idOfMessage")));
		// Waits for the layout to settle with both rows drawn, so the rebuilt row shows the new
		// status.
		assertTrue("delivered", system.waitFor(() -> line(lines, 1).getMsgStatus().equals("Received message")
				&& !lines.isLayoutRequested() && lines.getChildCount() == 2, 20000));
		ViewGroup status = lines.getAdapter().getView(1, null, lines).findViewById(R.id.lay_status_holder);
		// The second child of the status holder carries the delivered drawable.
		assertEquals(R.drawable.deliverd, shadowOf(status.getChildAt(1).getBackground()).getCreatedFromResId());
		assertEquals("hello", line(lines, 0).getChatText());
		assertEquals("incoming", line(lines, 0).getIsInOut());
		assertEquals("hi back", line(lines, 1).getChatText());
		assertEquals("outgoing", line(lines, 1).getIsInOut());

		// Long press on the first line, then Delete.
		lines.getChildAt(0).showContextMenu();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		menu.performItemClick(menu.getChildAt(0), 0, 0);
		assertTrue("deleted", system.waitFor(() -> lines.getCount() == 1 && line(lines, 0).getChatText().equals("hi back"), 10000));
		// The row is gone from the database too, not only from the list.
		assertEquals(1, history().size());
	}

	@Test
	public void sharesImagesThroughTheBucket() throws Exception {
		ChatActivity chat = openChat();
		ListView lines = chat.findViewById(R.id.lst_chat);

		// A real 40 by 30 blue PNG in the app's cache, so its size and colour can be checked after
		// the round trip.
		File picked = new File(chat.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(picked)) {
			out.write(Journeys.png(40, 30, Color.BLUE));
		}
		shadowOf(chat).clickMenuItem(R.id.add_media);
		system.step();
		// The last intent in system.external is the picker request, answered with the file's Uri
		// as if the user had chosen it.
		shadowOf(chat).receiveResult(last(system.external), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertTrue("peer got the link", system.waitFor(() -> sent("image") != null, 30000));
		// The peer's body carries a link; fetching and decoding it shows the upload kept the width
		// and the colour.
		Bitmap uploaded = BitmapFactory.decodeStream(new URL(sent("image").getString("image")).openStream());
		assertEquals(40, uploaded.getWidth());
		assertEquals(Color.BLUE, uploaded.getPixel(0, 0));

		// The peer's own picture, from its upload, opens full size in the viewer.
		AmazonS3Client s3 = Journeys.s3();
		// The key joins the peer's number, _image_, the time and .png, so each run writes a new
		// object.
		String key = other + "_image_" + System.currentTimeMillis() + ".png";
		byte[] red = Journeys.png(60, 40, Color.RED);
		ObjectMetadata metadata = new ObjectMetadata();
		metadata.setContentLength(red.length);
		s3.putObject(ConnectMEPlus.BUCKET_NAME, key, new ByteArrayInputStream(red), metadata);
		// The presigned link is valid for one hour, 3600000 ms from now.
		String url = s3.generatePresignedUrl(ConnectMEPlus.BUCKET_NAME, key, new Date(System.currentTimeMillis() + 3600000)).toString();
		// An empty text with an image link and a small base64 preview makes an image message.
		send(peer, text("", "img1").put("image", url).put("placeHolderImage", Base64.encodeToString(Journeys.png(6, 4, Color.RED), Base64.DEFAULT)));
		// Third row: hello, the app's own image, then the peer's, labelled image.
		assertTrue(system.waitFor(() -> lines.getCount() == 3 && line(lines, 2).getChatText().equals("image"), 20000));
		// The receipt is compared as an exact string, so the key order, responseStatus then
		// idOfMessage, matters.
		assertTrue("receipt", system.waitFor(() -> peerGot.contains("{\"responseStatus\":\"Received message\",\"idOfMessage\":\"img1\"}"), 10000));
		lines.getAdapter().getView(2, null, lines).findViewById(R.id.imagechat).performClick();
		assertTrue(system.waitFor(() -> system.top(ViewImageActivity.class) != null, 10000));
		ImageView full = system.top(ViewImageActivity.class).findViewById(R.id.profile_image_fullscreen);
		// The viewer's bitmap must be 30 wide, half the 60 of the uploaded picture.
		assertTrue("downloaded", system.waitFor(() -> full.getDrawable() != null
				&& ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth() == 30, 20000));
		// The download is also kept as a file named by the key in the wave folder of external
		// storage.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "wave/" + key).exists());
	}

	@Test
	public void sharesLocationsWithTheirRoute() throws Exception {
		ChatActivity chat = openChat();
		ListView lines = chat.findViewById(R.id.lst_chat);
		LocationManager locations = (LocationManager) chat.getSystemService(Context.LOCATION_SERVICE);
		// GPS is enabled and given a current fix at 12.5, 77.5, so the app has a place to send.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(12.5);
		here.setLongitude(77.5);
		here.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(here);

		shadowOf(chat).clickMenuItem(R.id.loc);
		// Found by the latitude key; the longitude comes in the same body.
		assertTrue("peer got it", system.waitFor(() -> sent("locationSharedLatitude") != null, 20000));
		assertEquals(12.5, sent("locationSharedLatitude").getDouble("locationSharedLatitude"), 0);
		assertEquals(77.5, sent("locationSharedLatitude").getDouble("locationSharedLongitude"), 0);

		String map = Base64.encodeToString(Journeys.png(6, 4, Color.GREEN), Base64.DEFAULT);
		// An incoming location carries a geo: image link, a map picture and its coordinates.
		send(peer, text("", "loc1").put("image", "geo:12.7,77.9").put("placeHolderImage", map)
				.put("locationSharedImageData", map).put("locationSharedLatitude", 12.7).put("locationSharedLongitude", 77.9));
		// In the list, the line is labelled location.
		assertTrue(system.waitFor(() -> lines.getCount() == 3 && line(lines, 2).getChatText().equals("location"), 20000));
		lines.getAdapter().getView(2, null, lines).findViewById(R.id.imagechat).performClick();
		assertTrue(system.waitFor(() -> system.top(LocationActivity.class) != null, 10000));
		LocationActivity shown = system.top(LocationActivity.class);
		GoogleMap googleMap = ((SupportMapFragment) shown.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// The place's marker shows its window once the address has been looked up.
		assertTrue(system.waitFor(() -> googleMap.getMarkers().size() == 1 && googleMap.getInfoWindowMarker() != null, 10000));
		// The marker stands at the shared place, not at the device.
		assertEquals(12.7, googleMap.getMarkers().get(0).getPosition().latitude, 0);

		// A tap on the marker's window draws the route from the device to the shared place.
		googleMap.performInfoWindowClick(googleMap.getMarkers().get(0));
		assertTrue("route", system.waitFor(() -> googleMap.getPolylines().size() == 1, 20000));
		List<LatLng> route = googleMap.getPolylines().get(0).getPoints();
		// The route starts at the device's fix and ends at the shared place, each checked within
		// 1e-5.
		assertEquals(12.5, route.get(0).latitude, 1e-5);
		assertEquals(77.9, route.get(route.size() - 1).longitude, 1e-5);
	}

	@Test
	public void sharesContacts() throws Exception {
		ChatActivity chat = openChat();
		ListView lines = chat.findViewById(R.id.lst_chat);

		shadowOf(chat).clickMenuItem(R.id.add_contacts);
		system.step();
		// Row 1 of the phone table, as the shared name shows, is the contact added in setup.
		shadowOf(chat).receiveResult(last(system.external), Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "1")));
		assertTrue("peer got it", system.waitFor(() -> sent("sharedContactName") != null, 20000));
		assertEquals("Pat Peer", sent("sharedContactName").getString("sharedContactName"));
		// The number goes out in the written form it was stored with.
		assertEquals(DeviceContacts.written(other), sent("sharedContactName").getString("sharedContactNumber"));

		// An incoming card with its own name and number and non-zero coordinates.
		send(peer, text("", "c1").put("sharedContactName", "Carol Card").put("sharedContactNumber", "+15550001111")
				.put("latitude", 12.5).put("longitude", 77.5));
		assertTrue(system.waitFor(() -> lines.getCount() == 3, 20000));
		View card = lines.getAdapter().getView(2, null, lines);
		// The card row shows the name in its text view; the number is kept in the adapter's item.
		assertEquals("Carol Card", ((TextView) card.findViewById(R.id.text)).getText().toString());
		assertEquals("+15550001111", line(lines, 2).getContact_number());
		// The sender's coordinates are stored each in its own column.
		assertEquals(12.5, Double.parseDouble(history().get(2).getLatitude()), 0);
		assertEquals(77.5, Double.parseDouble(history().get(2).getLongitude()), 0);
		assertTrue("receipt", system.waitFor(() -> peerGot.contains("{\"responseStatus\":\"Received message\",\"idOfMessage\":\"c1\"}"), 10000));
	}

	@Test
	public void audioMessageShowsAPlayControl() throws Exception {
		ChatActivity chat = openChat();
		ListView lines = chat.findViewById(R.id.lst_chat);
		// Empty text with an audiourl makes an audio message.
		send(peer, text("", "au1").put("audiourl", "https://media.example/voice.m4a?x=1"));
		assertTrue(system.waitFor(() -> lines.getCount() == 2 && line(lines, 1).getChatText().equals("audio"), 20000));
		View control = lines.getAdapter().getView(1, null, lines).findViewById(R.id.imagechat);
		assertEquals(View.VISIBLE, control.getVisibility());
		// Its row shows a play control where an image would be.
		assertEquals(R.drawable.play_button, shadowOf(control.getBackground()).getCreatedFromResId());
	}

	/** A long press on a conversation opens the buddy's page: renaming goes to the roster; both actions lead back. */
	@Test
	public void longPressOnAConversationRenamesOrRemovesTheBuddy() throws Exception {
		send(peer, text("hello", "e1"));
		// The conversation can be listed only once the buddy row is stored.
		assertTrue(system.waitFor(() -> buddy() != null, 20000));
		ListView buddies = openMessages();
		assertTrue(system.waitFor(() -> buddies.getCount() == 1, 20000));
		buddies.getAdapter().getView(0, null, buddies).findViewById(R.id.holder).performLongClick();
		system.step();
		View page = Pages.page(system).getView();
		// The page shows the buddy's JID and its contact name.
		assertEquals(other + "@" + XMPP_HOST, ((EditText) page.findViewById(R.id.edt_email)).getText().toString());
		assertEquals("Pat Peer", ((EditText) page.findViewById(R.id.edt_name)).getText().toString());
		((EditText) page.findViewById(R.id.edt_name)).setText("Patty");
		page.findViewById(R.id.btn_edit).performClick();
		system.step();
		// Saving leads straight back to the messages page; the roster rename is then waited for
		// separately.
		assertTrue(Pages.page(system) instanceof ChatContactsList);
		assertTrue("renamed", system.waitFor(() -> {
			RosterEntry entry = XMPPConnectService.connection.getRoster().getEntry(other + "@" + XMPP_HOST);
			return entry != null && "Patty".equals(entry.getName());
		}, 20000));

		// The page was rebuilt, so its list is looked up again.
		ListView again = Pages.page(system).getView().findViewById(R.id.lst_buddies);
		assertTrue(system.waitFor(() -> again.getCount() == 1, 20000));
		again.getAdapter().getView(0, null, again).findViewById(R.id.holder).performLongClick();
		system.step();
		Pages.page(system).getView().findViewById(R.id.btn_remove).performClick();
		// Removal is confirmed in an alert dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		system.step();
		assertTrue(Pages.page(system) instanceof ChatContactsList);
		assertTrue("removed", system.waitFor(() ->
				XMPPConnectService.connection.getRoster().getEntry(other + "@" + XMPP_HOST) == null, 20000));
	}

	@Test
	public void messagesPageListsConversationsNewestFirstWithUnreadCountsAndSearch() throws Exception {
		String second = Journeys.registerPeer("Sam Second");
		DeviceContacts.add("Sam Second", DeviceContacts.written(second));
		XMPPTCPConnection peer2 = Journeys.peer(second);
		// Times are doubles, as text takes them; the first peer's two messages are two and one
		// minute older than the second peer's.
		double now = System.currentTimeMillis();
		send(peer, text("first", "a1", now - 120000));
		send(peer, text("again", "a2", now - 60000));
		send(peer2, text("newer", "b1", now));
		// The second peer leaves once its message is sent; its conversation stays.
		peer2.disconnect();
		// Unread counts come back as strings.
		assertTrue(system.waitFor(() -> db.getUnreadMsgCount(other + "@" + XMPP_HOST).equals("2") && db.getUnreadMsgCount(second + "@" + XMPP_HOST).equals("1"), 20000));

		ListView buddies = openMessages();
		LinphoneActivity main = system.top(LinphoneActivity.class);
		assertTrue(system.waitFor(() -> buddies.getCount() == 2, 20000));
		// Newest conversation first: the second peer's message is the latest.
		assertRow(buddies, 0, "Sam Second", "newer", "1");
		assertRow(buddies, 1, "Pat Peer", "again", "2");
		ListView helpDesk = main.findViewById(R.id.lstHelpDesk);
		assertEquals(1, helpDesk.getCount());
		// The help desk has its own list with one row; its welcome text is cut to 24 characters
		// plus two dots.
		assertRow(helpDesk, 0, "Wave Messenger", "Welcome to Wave Messenge..", "");

		EditText search = main.findViewById(R.id.edt_search);
		// Lower-case pat finds the contact, so the filter ignores case.
		search.setText("pat");
		assertTrue(system.waitFor(() -> buddies.getCount() == 1, 10000));
		assertRow(buddies, 0, "Pat Peer", "again", "2");
		search.setText("");
		assertTrue(system.waitFor(() -> buddies.getCount() == 2, 10000));

		// Opening a chat clears its unread count.
		buddies.getAdapter().getView(1, null, buddies).findViewById(R.id.holder).performClick();
		assertTrue(system.waitFor(() -> system.top(ChatActivity.class) != null, 10000));
		system.top().onBackPressed();
		assertTrue(system.waitFor(() -> system.top() == main && buddies.getCount() == 2, 10000));
		// An empty count means the row shows no number.
		assertRow(buddies, 1, "Pat Peer", "again", "");

		// The menu: sync runs the contact refresh, new group opens the group page.
		shadowOf(main).clickMenuItem(R.id.sync_contact);
		// The sync item starts ContactRefreshService, seen as the next started service.
		assertEquals(ContactRefreshService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getComponent().getClassName());
		shadowOf(main).clickMenuItem(R.id.add_group);
		system.step();
		assertTrue(Pages.page(system) instanceof CreateChatGroup);
	}

	@Test
	public void addBuddyListsAppUsersAndOpensAChat() throws Exception {
		// The app's users among the device's contacts are listed from the next start on: the
		// app's process ends, closing its chat connection, and the app is started again.
		assertTrue(system.waitFor(() -> db.checkIfExistsKathiTalkContatcs(other), 20000));
		XMPPConnectService.connection.disconnect();
		system.launch(SplashScreenActivity.class);
		// The new start must rebuild waveContactList with the peer and log in again before the
		// test goes on.
		assertTrue(system.waitFor(() -> system.top(LinphoneActivity.class) != null && ConnectMEPlus.waveContactList != null
				&& ConnectMEPlus.waveContactList.stream().anyMatch(c -> other.equals(c.getPhoneNumber()))
				&& XMPPConnectService.connection.isAuthenticated(), 20000));

		openMessages();
		LinphoneActivity main = system.top(LinphoneActivity.class);
		shadowOf(main).clickMenuItem(R.id.add_buddies);
		system.step();
		ListView users = main.findViewById(R.id.kathiList);
		// Exactly one user of the app is listed.
		assertEquals(1, users.getCount());
		View row = users.getAdapter().getView(0, null, users);
		assertEquals("Pat Peer", ((TextView) row.findViewById(R.id.name)).getText().toString());
		row.findViewById(R.id.layout).performClick();
		assertTrue(system.waitFor(() -> system.top(ChatActivity.class) != null, 10000));
		ChatActivity chat = system.top(ChatActivity.class);
		// The chat opens titled with the contact's name.
		assertEquals("Pat Peer", chat.getTitle().toString());
		((EditText) chat.findViewById(R.id.message)).setText("hi pat");
		chat.findViewById(R.id.btn_chat_send).performClick();
		assertTrue("peer got it", system.waitFor(() -> sent("message") != null, 20000));
		assertEquals("hi pat", sent("message").getString("message"));
	}

	static void assertRow(ListView list, int i, String name, String last, String unread) {
		View row = list.getAdapter().getView(i, null, list);
		assertEquals(name, ((TextView) row.findViewById(R.id.txt_buddy_name)).getText().toString());
		assertEquals(last, ((TextView) row.findViewById(R.id.txt_last_chat)).getText().toString());
		// An empty unread string means the row shows no count.
		assertEquals(unread, ((TextView) row.findViewById(R.id.txt_chat_num)).getText().toString());
	}

	/** The peer writes first; the conversation is opened from the messages page. */
	ChatActivity openChat() throws Exception {
		// The peer writes first so a conversation exists; the history holds one line before the
		// page is opened.
		send(peer, text("hello", "p1"));
		assertTrue(system.waitFor(() -> history().size() == 1, 20000));
		ListView buddies = openMessages();
		assertTrue(system.waitFor(() -> buddies.getCount() == 1, 20000));
		buddies.getAdapter().getView(0, null, buddies).findViewById(R.id.holder).performClick();
		assertTrue(system.waitFor(() -> system.top(ChatActivity.class) != null, 10000));
		return system.top(ChatActivity.class);
	}

	/** The messages page has not been shown in this process: its refresh on a message must not fail. */
	@Test
	public void serviceStoresIncomingMessageAndSendsReceipt() throws Exception {
		// Clearing the static context makes the page look never shown.
		ChatContactsList.context = null;
		List<Throwable> uncaught = new CopyOnWriteArrayList<Throwable>();
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Failures on any thread, background tasks included, are collected instead of ending the
		// run.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		try {
			send(peer, text("hello", "m1"));
			assertTrue("stored", system.waitFor(() -> history().size() == 1 && buddy() != null, 20000));
			AtomicBoolean refreshed = new AtomicBoolean();
			// SERIAL_EXECUTOR runs tasks one at a time in order, so this marker runs only after
			// any refresh queued before it.
			AsyncTask.SERIAL_EXECUTOR.execute(() -> refreshed.set(true));
			assertTrue(system.waitFor(refreshed::get, 10000));
		} finally {
			// The previous handler is restored even when an assertion fails.
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals(List.of(), uncaught);
		ChatValueHolder row = history().get(0);
		assertEquals("hello", row.getChatText());
		assertEquals("incoming", row.getIsInOut());
		// A new incoming line is unread, stored as "0".
		assertEquals("0", row.getIsRead());
		assertEquals("hello", buddy().getRecentChat());
		assertTrue("receipt", system.waitFor(() -> peerGot.contains("{\"responseStatus\":\"Received message\",\"idOfMessage\":\"m1\"}"), 20000));
	}

	@Test
	public void duplicateIsStoredOnceAndUnknownReceiptChangesNothing() throws Exception {
		// The app's own message, not yet confirmed.
		Activity main = system.top();
		// Opened directly with the two JIDs, so no incoming line exists first.
		main.startActivity(new Intent(main, ChatActivity.class).putExtra("user_to", other + "@" + XMPP_HOST)
				.putExtra("user_from", me + "@" + XMPP_HOST));
		system.step();
		ChatActivity chat = system.top(ChatActivity.class);
		((EditText) chat.findViewById(R.id.message)).setText("mine");
		chat.findViewById(R.id.btn_chat_send).performClick();
		// The own line is stored at once, with status Sending.
		assertEquals("Sending", history().get(0).getMsgStatus());

		long time = System.currentTimeMillis();
		// Same id and same time, sent twice.
		send(peer, text("twice", "m2", time));
		send(peer, text("twice", "m2", time));
		// A receipt for an id the app never sent.
		send(peer, new JSONObject().put("responseStatus", "Received message").put("idOfMessage", "no-such-id"));
		// A later message marks the end: once it is stored, the ones sent before it on this
		// connection have been handled.
		send(peer, text("after", "m3", time + 1000));
		assertTrue(system.waitFor(() -> history().size() == 3 && history().get(2).getChatText().equals("after"), 20000));
		assertEquals("mine", history().get(0).getChatText());
		assertEquals("Sending", history().get(0).getMsgStatus());
		assertEquals("twice", history().get(1).getChatText());
		// Incoming lines carry incoming as their status.
		assertEquals("incoming", history().get(1).getMsgStatus());
	}

	/** Opens the messages page from the main screen's drawer; returns its conversation list. */
	ListView openMessages() {
		ChatContactsList page = Pages.open(system, Pages.MESSAGES);
		return page.getView().findViewById(R.id.lst_buddies);
	}

	List<ChatValueHolder> history() {
		// Lines between the peer and the user, oldest first, as the tests index them.
		return Journeys.read(() -> db.getChatHistory(other + "@" + XMPP_HOST, me + "@" + XMPP_HOST));
	}

	BuddyValueHolder buddy() {
		for (BuddyValueHolder buddy : db.getBuddies()) {
			// Buddies are keyed by full JID; null comes back while none is stored.
			if (buddy.getBuddyNumber().equals(other + "@" + XMPP_HOST)) {
				return buddy;
			}
		}
		return null;
	}

	static ChatValueHolder line(ListView lines, int i) {
		return ((ChatHistoryAdapter) lines.getAdapter()).getChatItem(i);
	}

	static Intent last(List<Intent> intents) {
		// Throws when the list is empty.
		return intents.get(intents.size() - 1);
	}

	/** The first body the peer got with the key, or null. */
	JSONObject sent(String key) {
		// Bodies are searched in arrival order; any that are not JSON are skipped.
		for (String body : peerGot) {
			try {
				JSONObject json = new JSONObject(body);
				if (json.has(key)) {
					return json;
				}
			} catch (JSONException e) {
			}
		}
		return null;
	}

	/** A message body as ChatActivity sends it, to add to for a share. */
	static JSONObject text(String message, String id) throws Exception {
		return text(message, id, System.currentTimeMillis());
	}

	static JSONObject text(String message, String id, double time) throws Exception {
		// Zero coordinates and the same value for date and time, as in a plain text message;
		// shares add or replace keys.
		return new JSONObject().put("message", message).put("latitude", 0.0).put("longitude", 0.0)
				.put("date", time).put("time", time).put("idOfMessage", id);
	}

	void send(XMPPTCPConnection from, JSONObject body) throws Exception {
		// Addressed as a chat message to the app user's JID; the sender is whichever connection is
		// passed, so a second peer can use it too.
		Message msg = new Message(me + "@" + XMPP_HOST, Message.Type.chat);
		msg.setBody(body.toString());
		from.sendPacket(msg);
	}
}
