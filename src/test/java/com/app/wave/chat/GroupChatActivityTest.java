package com.app.wave.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.wave.Journeys;
import com.app.wave.R;
import com.app.wave.chat.adapters.GroupChatHistoryAdapter;
import com.app.wave.chat.group.Groups;
import com.app.wave.chat.valueholders.ChatValueHolder;

/** Group chat: text, image, location and contact among the members, with sender names; delete on long press. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatActivityTest {

	Groups groups;

	@After
	public void peersLeave() throws Exception {
		groups.stop();
	}

	@Test
	public void sendsAndReceivesEveryKindWithSenderNamesAndDeletes() throws Exception {
		groups = Groups.start("Alice Group", "Bob Group");
		Groups.Peer alice = groups.peers.get(0), bob = groups.peers.get(1);
		String room = groups.createGroup("Chatters", false, alice, bob);
		GroupChatActivity chat = groups.openChat("Chatters");
		ListView lines = chat.findViewById(R.id.lst_chat);

		((EditText) chat.findViewById(R.id.message)).setText("hello all");
		chat.findViewById(R.id.btn_chat_send).performClick();
		assertTrue("members got it from me", groups.system.waitFor(() -> alice.heard("message", "hello all", "sender", groups.me) != null
				&& bob.heard("message", "hello all", "sender", groups.me) != null, 20000));

		String picture = Base64.encodeToString(Journeys.png(10, 10, Color.GREEN), Base64.DEFAULT);
		alice.send(room, alice.body("message", "hi from alice"));
		bob.send(room, bob.body("image", "https://media.example/bob.png", "placeHolderImage", picture));
		bob.send(room, bob.body("image", "geo:1.5,2.5", "placeHolderImage", picture, "locationSharedImageData", picture,
				"locationSharedLatitude", 1.5, "locationSharedLongitude", 2.5));
		alice.send(room, alice.body("sharedContactName", "Carol", "sharedContactNumber", "12025550111"));
		assertTrue("shown", groups.system.waitFor(() -> texts(lines, "incoming").containsAll(
				List.of("hi from alice", "image", "location", "Contact Carol")), 20000));
		View fromAlice = lines.getAdapter().getView(texts(lines, null).indexOf("hi from alice"), null, lines);
		assertEquals("Alice Group", ((TextView) ((ViewGroup) fromAlice.findViewById(R.id.lay_message)).getChildAt(0)).getText());

		shadowOf(chat).clickMenuItem(R.id.loc);
		shadowOf(chat).clickMenuItem(R.id.add_contacts);
		pick(chat, Uri.parse("content://com.android.contacts/data/phones/1"));
		shadowOf(chat).clickMenuItem(R.id.add_media);
		pick(chat, groups.picture(120, Color.BLUE));
		assertTrue("members got them from me", groups.system.waitFor(() -> bob.heard("sender", groups.me, "locationSharedLatitude", null) != null
				&& bob.heard("sender", groups.me, "sharedContactName", "Alice Group") != null
				&& bob.heard(json -> groups.me.equals(json.optString("sender")) && json.optString("image").startsWith("https://")) != null, 30000));
		// The room echoes them back to the app, which keeps one row each: the room sends them to the
		// app before what Bob writes once he has them, and the app handles the room's messages in order.
		bob.send(room, bob.body("message", "got them"));
		assertTrue("echoes handled", groups.system.waitFor(() -> texts(lines, "incoming").contains("got them"), 20000));
		assertEquals(List.of("hello all", "location", "Contact Alice Group", "image"), texts(lines, "outgoing"));
		assertEquals(sorted("hi from alice", "image", "location", "Contact Carol", "got them"), sorted(texts(lines, "incoming")));

		// A member's receipt marks that message alone.
		alice.send(room, new JSONObject().put("responseStatus", "Received message")
				.put("idOfMessage", alice.heard("message", "hello all").getString("idOfMessage")));
		assertTrue(groups.system.waitFor(() -> statuses(lines).equals(
				List.of("Received message", "Sending", "Sending", "Sending")), 20000));

		// Long press on Bob's picture, then yes.
		int image = texts(lines, null).indexOf("image");
		lines.getAdapter().getView(image, null, lines).findViewById(R.id.imagechat).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue("deleted", groups.system.waitFor(() -> sorted(texts(lines, "incoming")).equals(
				sorted("hi from alice", "location", "Contact Carol", "got them")), 10000));

		// Long press on Alice's line, then Delete in its menu.
		int hi = texts(lines, null).indexOf("hi from alice");
		// A reload of the rows scrolls to the last one again: select the line until it is laid out.
		assertTrue(groups.system.waitFor(() -> {
			boolean shown = !lines.isLayoutRequested() && lines.getChildAt(hi - lines.getFirstVisiblePosition()) != null;
			if (!shown) {
				lines.setSelection(hi);
			}
			return shown;
		}, 10000));
		lines.getChildAt(hi - lines.getFirstVisiblePosition()).showContextMenu();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		menu.performItemClick(menu.getChildAt(0), 0, 0);
		assertTrue("deleted", groups.system.waitFor(() -> !texts(lines, null).contains("hi from alice"), 10000));

		// Group info joins the room again, which replays its history: the deleted lines stay away.
		shadowOf(chat).clickMenuItem(R.id.grp_edit);
		groups.system.step();
		groups.system.top().finish();
		groups.system.step();
		bob.send(room, bob.body("message", "after info"));
		assertTrue(groups.system.waitFor(() -> texts(lines, "incoming").contains("after info"), 20000));
		assertEquals(sorted("location", "Contact Carol", "got them", "after info"), sorted(texts(lines, "incoming")));
	}

	/** The rows going the given way (any, for null): their text, or "Contact " and the name shared. */
	static List<String> texts(ListView lines, String way) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; lines.getAdapter() != null && i < lines.getAdapter().getCount(); i++) {
			ChatValueHolder line = ((GroupChatHistoryAdapter) lines.getAdapter()).getChatItem(i);
			if (way == null || way.equals(line.getIsInOut())) {
				boolean contact = line.getContact_name() != null && !line.getContact_name().equals("");
				texts.add(contact ? "Contact " + line.getContact_name() : line.getChatText());
			}
		}
		return texts;
	}

	/** The texts in order, as the members' messages may arrive in any. */
	static List<String> sorted(String... texts) {
		return sorted(List.of(texts));
	}

	static List<String> sorted(List<String> texts) {
		List<String> sorted = new ArrayList<String>(texts);
		Collections.sort(sorted);
		return sorted;
	}

	static List<String> statuses(ListView lines) {
		List<String> statuses = new ArrayList<String>();
		for (int i = 0; i < lines.getAdapter().getCount(); i++) {
			ChatValueHolder line = ((GroupChatHistoryAdapter) lines.getAdapter()).getChatItem(i);
			if (line.getIsInOut().equals("outgoing")) {
				statuses.add(line.getMsgStatus());
			}
		}
		return statuses;
	}

	/** Answers the picker the chat screen opened last with the given item. */
	void pick(Activity chat, Uri item) {
		groups.system.step();
		Intent pick = groups.system.external.get(groups.system.external.size() - 1);
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(item));
		groups.system.step();
	}
}
