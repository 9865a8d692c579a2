package com.app.wave.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;

import com.app.wave.R;
import com.app.wave.WebserviceHelper;
import com.app.wave.chat.adapters.GroupChatHistoryAdapter;
import com.app.wave.chat.group.GroupInfoActivity;
import com.app.wave.chat.valueholders.ChatValueHolder;
import com.app.wave.service.XMPPConnectService;

import java.util.List;
import java.util.Vector;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The group chat screen: the chat screen for a room. Extras: "user_to" (the room's JID),
 * "user_from", "user_name", "subject" and "user_status". Messages go to the room as groupchat
 * bodies carrying the sender's number, which XMPPConnectService's group listener reads, and the
 * own rows are stored against the room, so GroupChatHistoryAdapter shows both sides.
 */
public class GroupChatActivity extends ChatActivity {

	/** "true" while a group chat is shown; GCMNotificationIntentService posts no group notification then. */
	public static String active = "false";
	/** The group chat screen last opened; GroupInfoActivity closes it when the group is left. */
	public static Activity groupChatActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		groupChatActivity = this;
	}

	@Override
	int layout() {
		return R.layout.activity_group_chat;
	}

	@Override
	void setActive(String value) {
		active = value;
	}

	/** The group's subject as stored, else the one passed in. */
	@Override
	String chatTitle() {
		String name = dbManager.getGroupName(user_to);
		return name.equals("") ? subject : name;
	}

	@Override
	ArrayAdapter<String> createAdapter(List<ChatValueHolder> chatHistory) {
		return new GroupChatHistoryAdapter(this, R.layout.item_group_chat, chatHistory);
	}

	@Override
	Message.Type messageType() {
		return Message.Type.groupchat;
	}

	/** The group listener skips its own text by this number and shows it to the others. */
	@Override
	void addSender(JSONObject json) throws JSONException {
		json.put("sender", loggedinNumber);
	}

	/** The service has joined the room (at login or on the invitation); this sends through that presence. */
	@Override
	void sendPacket(Message msg) throws XMPPException, SmackException.NotConnectedException {
		new MultiUserChat(XMPPConnectService.connection, user_to).sendMessage(msg);
	}

	@Override
	void updateBuddy(Vector<Object> buddyValues, String number) {
		dbManager.updateBuddyDetailsforGroup(buddyValues, number);
	}

	@Override
	String pushMethod(WebserviceHelper service, boolean method) {
		return service.getGroupChatPush(method);
	}

	@Override
	Object[][] pushRequest(String chat_text) {
		return new Object[][] {
				{ "roomId", user_to.substring(0, user_to.indexOf("@")) },
				{ "waveId", loggedinNumber },
				{ "message", chat_text } };
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.chatgrp_profile_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.grp_edit) {
			Intent intent = new Intent(this, GroupInfoActivity.class);
			intent.putExtra("jabberID", user_to);
			startActivity(intent);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
