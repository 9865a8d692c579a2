package com.app.wave.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.wave.ConnectMEPlus;
import com.app.wave.R;
import com.app.wave.RoundImage;
import com.app.wave.chat.ChatActivity;
import com.app.wave.chat.GroupChatActivity;
import com.app.wave.chat.utils.ConnectMeChatUtils;
import com.app.wave.database.DatabaseManager;
import com.app.wave.models.BuddyValueHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.linphone.LinphoneActivity;

/**
 * Adapter for the conversations of the messages page, one row per buddy or group: picture, name,
 * last message, its day and time, and the unread count. A tap opens the chat.
 */
public class BuddyListAdapter extends ArrayAdapter<BuddyValueHolder> {

	Context myContext;
	int rowLayout;
	DatabaseManager dbManager;
	List<BuddyValueHolder> buddyValues;
	private ArrayList<BuddyValueHolder> arraylist;
	private Bitmap bitmapUnknown;

	public BuddyListAdapter(Context context, int textViewResourceId, List<BuddyValueHolder> objects) {
		super(context, textViewResourceId, objects);
		myContext = context;
		rowLayout = textViewResourceId;
		buddyValues = objects;
		// arraylist is the full copy; filterBuddies clears and refills buddyValues from it.
		arraylist = new ArrayList<BuddyValueHolder>();
		arraylist.addAll(objects);
		dbManager = new DatabaseManager(myContext);
		bitmapUnknown = BitmapFactory.decodeResource(myContext.getResources(), R.drawable.connectme_icon_contacts_large);
	}

	/** Group rows are the ones whose number is a room on the conference service. */
	boolean isGroup(BuddyValueHolder buddy) {
		return buddy.getBuddyNumber().contains("@conference");
	}

	/** A group shows its stored subject; a buddy its name. */
	String displayName(BuddyValueHolder buddy) {
		if (isGroup(buddy)) {
			String subject = dbManager.getGroupName(buddy.getBuddyNumber());
			if (!subject.equals("")) {
				return subject;
			}
		}
		return buddy.getBuddyName();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(rowLayout, null);
		}

		TextView txtBuddyName = (TextView) v.findViewById(R.id.txt_buddy_name);
		TextView txtRecentChat = (TextView) v.findViewById(R.id.txt_last_chat);
		TextView txtTime = (TextView) v.findViewById(R.id.txt_time);
		TextView txtDate = (TextView) v.findViewById(R.id.txt_date);
		TextView txt_chat_num = (TextView) v.findViewById(R.id.txt_chat_num);
		ImageView imgBuddyImage = (ImageView) v.findViewById(R.id.img_buddyImage);

		final BuddyValueHolder buddy = buddyValues.get(position);
		String number = buddy.getBuddyNumber();
		String id = number.substring(0, number.indexOf("@"));

		txtBuddyName.setText(displayName(buddy));

		// Contact pictures are kept under the number, group icons under the room name.
		Bitmap bmp = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString() + "/wave/"
				+ (isGroup(buddy) ? id + ".PNG" : id));
		imgBuddyImage.setImageDrawable(new RoundImage(bmp != null ? bmp : bitmapUnknown));

		// Views are recycled, so every branch sets text, date and time.
		String lastConversation = buddy.getRecentChat();
		if (lastConversation.length() > 24) {
			lastConversation = lastConversation.substring(0, 24) + "..";
		}
		txtRecentChat.setText(ConnectMEPlus.getSmiledText(myContext, lastConversation));

		String date_time = buddy.getDateTime();
		if (!date_time.equals("")) {
			String date = ConnectMeChatUtils.convertMillisToDateString(Long.valueOf(date_time), "dd-MM-yyyy");
			String time = ConnectMeChatUtils.convertMillisToDateString(Long.valueOf(date_time), "h:mm a");
			Calendar yesterday = Calendar.getInstance();
			yesterday.add(Calendar.DAY_OF_YEAR, -1);
			Date chat_date = ConnectMeChatUtils.getDatefromString(date, "dd-MM-yyyy");
			Calendar day = Calendar.getInstance();
			day.setTime(chat_date);
			if (yesterday.get(Calendar.YEAR) == day.get(Calendar.YEAR)
					&& yesterday.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
				txtDate.setText("Yesterday");
			} else if (ConnectMeChatUtils.getCurrentDateTime("dd-MM-yyyy").equals(date)) {
				txtDate.setText("Today");
			} else {
				txtDate.setText(date);
			}
			txtTime.setText(time);
		} else {
			txtDate.setText("");
			txtTime.setText("");
		}

		String unreadCount = dbManager.getUnreadMsgCount(number);
		if (!unreadCount.equals("0")) {
			txt_chat_num.setText(unreadCount);
			txt_chat_num.setBackgroundResource(R.drawable.count_bckgrnd);
		} else {
			txt_chat_num.setText("");
			txt_chat_num.setBackgroundColor(Color.parseColor("#00000000"));
		}

		v.findViewById(R.id.holder).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				goToChatActivity(buddy);
			}
		});
		// A long press on a buddy's row renames or removes the buddy.
		v.findViewById(R.id.holder).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				if (isGroup(buddy)) {
					return false;
				}
				LinphoneActivity.instance().addEditBuddyPage(buddy.getBuddyNumber(), buddy.getBuddyName());
				return true;
			}
		});

		return v;
	}

	/** Filters the rows by the name they show; empty text restores the full list. */
	public void filterBuddies(String charText) {
		charText = charText.toLowerCase(Locale.getDefault());
		buddyValues.clear();
		for (BuddyValueHolder wp : arraylist) {
			if (charText.length() == 0 || displayName(wp).toLowerCase(Locale.getDefault()).contains(charText)) {
				buddyValues.add(wp);
			}
		}
		notifyDataSetChanged();
	}

	/** Opens the chat with this buddy, or the group chat for a room. */
	public void goToChatActivity(BuddyValueHolder buddy) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(myContext);
		String user_from = preferences.getString("pref_username_key", "") + "@" + preferences.getString("pref_xmpp_server", "");

		ConnectMEPlus.isFromChatPush = "not_from_chat_push";

		Bundle extras = new Bundle();
		extras.putString("user_to", buddy.getBuddyNumber());
		extras.putString("user_from", user_from);
		extras.putInt("user_status", 1);
		extras.putString("user_name", buddy.getBuddyName());
		Intent chatIntent;
		if (isGroup(buddy)) {
			extras.putString("subject", displayName(buddy));
			chatIntent = new Intent(myContext, GroupChatActivity.class);
		} else {
			chatIntent = new Intent(myContext, ChatActivity.class);
		}
		// NEW_TASK as the context may not be an Activity; SINGLE_TOP reuses a chat already on top.
		chatIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		chatIntent.putExtras(extras);
		myContext.startActivity(chatIntent);
	}
}
