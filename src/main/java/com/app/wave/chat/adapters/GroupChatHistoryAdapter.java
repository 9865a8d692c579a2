/*
 * Renders a group chat history as list rows, one per ChatValueHolder record, inflating a fresh row
 * on every getView call. Each row's content is chosen from the record's fields (shared contact,
 * image or location thumbnail, audio clip, or smiley text), and its layout from the direction
 * string: info_message, incoming or outgoing. All audio rows share one MediaPlayer field, which is
 * created lazily, released on stop or completion, and also released by stopMediaPlayer. An audio
 * file missing from external storage is fetched by the DownloadFile task, whose completion calls
 * notifyDataSetChanged so the row redraws and finds the file. A long click on a thumbnail deletes
 * the entry through the service's database, asks ChatActivity to reload, and records the deleted
 * entry.
 */
package com.app.wave.chat.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.wave.ConnectMEPlus;
import com.app.wave.R;
import com.app.wave.chat.ChatActivity;
import com.app.wave.chat.ChatAdapterListener;
import com.app.wave.chat.LocationActivity;
import com.app.wave.chat.ViewImageActivity;
import com.app.wave.chat.utils.ConnectMeChatUtils;
import com.app.wave.chat.utils.InternetUtils;
import com.app.wave.chat.valueholders.ChatValueHolder;
import com.app.wave.service.XMPPConnectService;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.linphone.LinphoneActivity;

public class GroupChatHistoryAdapter extends ArrayAdapter<String> implements
		ChatAdapterListener {

	/**
	 * Used for inflation, dialogs and activity starts. The delete action casts it to ChatActivity,
	 * so the adapter must be built with that activity or deleting throws ClassCastException.
	 */
	Context myContext;
	ConnectMEPlus connectMEOBJ;
	List<ChatValueHolder> chatHistoryVector;
	String date_to_compare = "";
	Roster roster;
	Collection<RosterEntry> entries;
	/**
	 * One player shared by every audio row. It is null until the first tap and is set back to null
	 * after each release, so each path checks for null before use.
	 */
	MediaPlayer mediaPlayer;
	/**
	 * Scratch values overwritten on each getView call. Click listeners re-read coordinates from
	 * the record instead, because these fields hold whatever row was drawn last.
	 */
	double latitude, longitude;
	/**
	 * Scratch value for the contact-share row. It is reset to "" right after use, so one row's
	 * name never carries into the next.
	 */
	String nameToCopy = "";

	public GroupChatHistoryAdapter(Context context, int textViewResourceId,
			List<ChatValueHolder> chatHistoryVector) {
		// No items are handed to ArrayAdapter; the count and items come from chatHistoryVector
		// through the overrides below.
		super(context, textViewResourceId);
		this.myContext = context;
		this.chatHistoryVector = chatHistoryVector;
		this.connectMEOBJ = new ConnectMEPlus();
		// Reads index size() - 1, so the list must not be empty; an empty list makes get(-1)
		// throw.
		date_to_compare = ConnectMeChatUtils.convertDateTime(
				"dd-MM-yyyy        hh:mm a", "dd-MM-yyyy",
				getChatTime(chatHistoryVector, chatHistoryVector.size() - 1));
		
	}

	@Override
	public int getCount() {

		// Overridden because the superclass list stays empty; without this the list would show no
		// rows.
		return this.chatHistoryVector.size();

	}

	@Override
	public String getItem(int position) {

		// String.valueOf turns a null chat text into the string "null" instead of throwing.
		return String.valueOf(chatHistoryVector.get(position).getChatText());

	}

	public ChatValueHolder getChatItem(int position) {
		return this.chatHistoryVector.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	public String getChatTime(List<ChatValueHolder> vecMessage, int i) {

		// The record's date string must hold epoch milliseconds; Long.valueOf throws
		// NumberFormatException on anything else. The result carries only hour, minute and AM/PM.
		String time = ConnectMeChatUtils.convertMillisToDateString(Long
				.valueOf(vecMessage.get(i).getChatDate()), "hh:mm aa");

		return time;
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) myContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is never reused, so listeners, visibility and sizes set on one row can't
		// leak into another row, at the cost of inflating every time.
		View v = inflater.inflate(R.layout.item_group_chat, null);

		Button button = (Button) v.findViewById(R.id.btn_on_off);

		LinearLayout layHolder = (LinearLayout) v.findViewById(R.id.lay_msg);
		LinearLayout layout = (LinearLayout) v
				.findViewById(R.id.background);
		LinearLayout layStatusText = (LinearLayout) v
				.findViewById(R.id.lay_status_holder);
		LinearLayout layStatusText2 = (LinearLayout) v
				.findViewById(R.id.lay_status_text);
		LinearLayout layChatContainer = (LinearLayout) v
				.findViewById(R.id.lay_chat_container);
		LinearLayout layMesssageContainer = (LinearLayout) v.findViewById(R.id.lay_message);
		
		final TextView tv_chatText = (TextView) v.findViewById(R.id.text);

		// Reset to 14 here because the info_message branch later lowers it to 11.
		tv_chatText.setTextSize(14);

		final ImageView contactImage = (ImageView) v
				.findViewById(R.id.imagechat);

		String chatTimeCompare = getChatTime(chatHistoryVector, position);

		ConnectMeChatUtils.convertDateTime(
				"dd-MM-yyyy        hh:mm a", "dd-MM-yyyy", chatTimeCompare);

		final Spannable text;

		boolean isImage = false;

		Bitmap bitmap = null;

		// Check whether its a contact Share
		if (chatHistoryVector.get(position).getContact_name() != null
				&& !chatHistoryVector.get(position).getContact_name()
						.equals("")) {

			String name = chatHistoryVector.get(position).getContact_name();
			// Names longer than 16 characters are cut to 15 plus "..". A 20-character name becomes
			// 17 characters.
			if (name.length() > 16) {
				name = name.substring(0, 15) + "..";
			}

			tv_chatText.setText(name);

			// The name goes into the copy text only when it differs from the number. Name "Ann"
			// with number "555" gives "Ann555"; a contact whose name equals its number gives just
			// "555".
			if (!name
					.equals(chatHistoryVector.get(position).getContact_number())) {
				nameToCopy = name;
			}

			// Overwrites the record's chat text in the shared list, so later reads of getChatText
			// for this position, including the delete action, see name plus number.
			chatHistoryVector.get(position).setChatText(
					nameToCopy
							+ chatHistoryVector.get(position)
									.getContact_number());

			nameToCopy = "";

			// An empty spannable makes the length check further down give this row the fixed 250
			// width, and the incoming message text is empty.
			text = Spannable.Factory.getInstance().newSpannable("");
			contactImage.setVisibility(View.VISIBLE);

			contactImage.setBackgroundResource(R.drawable.default_icon_contact);

			// The layout params are changed in place and set again so the new 100 by 100 size
			// takes effect.
			LayoutParams params = contactImage.getLayoutParams();
			params.width = 100;
			params.height = 100;
			contactImage.setLayoutParams(params);

		} else {
			contactImage.setVisibility(View.GONE);

			// SmiledText
			text = ConnectMEPlus.getSmiledText(myContext, chatHistoryVector
					.get(position).getChatText().toString());

			tv_chatText.setText(text);
		}

		// Sended Image Holding
		if (chatHistoryVector.get(position).getImage() != null
				&& !chatHistoryVector.get(position).getImage().equals("")) {

			// The thumbnail comes from the Base64 placeholder field, not from the image URL.
			// Invalid Base64 makes decode throw IllegalArgumentException, and bytes that aren't an
			// image give a null bitmap and an empty view.
			byte[] decodedString = Base64.decode(chatHistoryVector.get(position)
					.getPlaceHolderImage(), Base64.DEFAULT);

			bitmap = BitmapFactory.decodeByteArray(decodedString, 0,
					decodedString.length);

			contactImage.setVisibility(View.VISIBLE);

			// Marks the row as an image so the incoming branch skips the location pin.
			isImage = true;

			contactImage.setImageBitmap(bitmap);

			contactImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Location data that is non-null and empty means a plain image; non-empty
					// means a shared location. When it is null, neither branch runs and the tap
					// does nothing.
					if (chatHistoryVector.get(position)
							.getLocationSharedImageData() != null
							&& chatHistoryVector.get(position)
									.getLocationSharedImageData().equals("")) {

						// Loading Image case
						if (chatHistoryVector.get(position).getIsInOut()
								.equals("outgoing")) {
							Intent imageIntent = new Intent(myContext,
									ViewImageActivity.class);
							Bundle bndlanimation = new Bundle();
							bndlanimation.putString("url", chatHistoryVector
									.get(position).getImage());

							// Outgoing images pass an empty placeholder, while incoming ones pass
							// the stored placeholder to ViewImageActivity.
							bndlanimation.putString("placeholder", "");
							imageIntent.putExtras(bndlanimation);
							myContext.startActivity(imageIntent);
						}

						// Normal case
						else {

							Intent imageIntent = new Intent(myContext,
									ViewImageActivity.class);
							Bundle bndlanimation = new Bundle();
							bndlanimation.putString("url", chatHistoryVector
									.get(position).getImage());

							bndlanimation.putString("placeholder",
									chatHistoryVector.get(position)
											.getPlaceHolderImage());
							imageIntent.putExtras(bndlanimation);
							myContext.startActivity(imageIntent);
						}

					} else if (chatHistoryVector.get(position)
							.getLocationSharedImageData() != null
							&& !chatHistoryVector.get(position)
									.getLocationSharedImageData().equals("")) {

						Intent locIntent = new Intent(myContext,
								LocationActivity.class);

						Bundle bnd = new Bundle();
						// The shared-location coordinates must be numeric strings; Double.valueOf
						// throws otherwise.
						bnd.putDouble("latitude", Double
								.valueOf(chatHistoryVector.get(position)
										.getLocationSharedLatitude()));

						bnd.putDouble("longitude", Double
								.valueOf(chatHistoryVector.get(position)
										.getLocationSharedLongitude()));

						locIntent.putExtras(bnd);
						myContext.startActivity(locIntent);
					}

				}
			});

			// Delete entry on long click
			contactImage
					.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {

							new AlertDialog.Builder(getContext())
									.setTitle("Delete entry")
									.setMessage(
											"Are you sure you want to delete this entry?")
									.setPositiveButton(
											android.R.string.yes,
											new DialogInterface.OnClickListener() {

												public void onClick(
														DialogInterface dialog,
														int which) {

													// The row is matched in the database by text,
													// sender, recipient, date and time, read from the
													// record at the position captured when this row was
													// drawn.
													XMPPConnectService.dbManager
															.deleteChat(
																	chatHistoryVector
																			.get(position)
																			.getChatText(),
																	chatHistoryVector
																			.get(position)
																			.getChatFrom(),
																	chatHistoryVector
																			.get(position)
																			.getChatTo(),
																	chatHistoryVector
																			.get(position)
																			.getChatDate(),
																	chatHistoryVector
																			.get(position)
																			.getChatTime());

													((ChatActivity) myContext)
															.loadChatTask();

													// Eleven values are added in a fixed order: chat
													// time twice, sender, own address, text, latitude,
													// longitude, direction twice, read flag and ID.
													Vector chatToDelete = new Vector();

													chatToDelete
															.add(chatHistoryVector
																	.get(position)
																	.getChatTime());
													chatToDelete
															.add(chatHistoryVector
																	.get(position)
																	.getChatTime());

													chatToDelete
															.add(chatHistoryVector
																	.get(position)
																	.getChatFrom());

													// Keeps the connection user up to the first "/". A
													// user string without "/" gives indexOf -1, and
													// substring(0, -1) throws.
													chatToDelete
															.add(XMPPConnectService.connection
																	.getUser()
																	.toString()
																	.substring(
																			0,
																			XMPPConnectService.connection
																					.getUser()
																					.toString()
																					.indexOf(
																							"/")));

													chatToDelete
															.add(chatHistoryVector
																	.get(position)
																	.getChatText());

													chatToDelete
															.add(chatHistoryVector
																	.get(position)
																	.getLatitude());

													chatToDelete
															.add(chatHistoryVector
																	.get(position)
																	.getLongitude());

													chatToDelete
															.add(chatHistoryVector
																	.get(position)
																	.getIsInOut());

													chatToDelete
															.add(chatHistoryVector
																	.get(position)
																	.getIsInOut());

													chatToDelete
															.add(chatHistoryVector
																	.get(position)
																	.getIsRead());

													chatToDelete
															.add(chatHistoryVector
																	.get(position)
																	.getID());

													XMPPConnectService.dbManager
															.insertDeletedChatData(chatToDelete);

												}

											})
									.setNegativeButton(android.R.string.no,
											new DialogInterface.OnClickListener() {

												public void onClick(
														DialogInterface dialog,
														int which) {

												}
											})
									.setIcon(
											android.R.drawable.ic_dialog_alert)
									.show();

							// Returning true consumes the long press, so the click listener does
							// not also fire.
							return true;
						}
					});

			// Image rows show only the thumbnail; their text view is hidden.
			tv_chatText.setVisibility(View.GONE);

		}

		else {

			tv_chatText.setVisibility(View.VISIBLE);
		}

		// Audio Holding
		if (chatHistoryVector.get(position).getAudio() != null
				&& !chatHistoryVector.get(position).getAudio().equals("")) {

			try {

				contactImage.setVisibility(View.VISIBLE);

				contactImage.setBackgroundResource(R.drawable.play_button);

				LayoutParams params = contactImage.getLayoutParams();
				// The play button is drawn at 80 by 80, smaller than the 100 by 100 contact icon.
				params.width = 80;
				params.height = 80;
				contactImage.setLayoutParams(params);

				String urlOfFile = chatHistoryVector.get(position).getAudio();

				String nameOfFile = urlOfFile.substring(
						urlOfFile.indexOf(".com") + 5,
						urlOfFile.indexOf("?"));

				long duration;
				if (new File(Environment.getExternalStorageDirectory()
						.toString()
						+ "/connectmeplus/" + nameOfFile).exists()) {

					MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
					try {
						mediaMetadataRetriever.setDataSource(Environment
								.getExternalStorageDirectory().toString()
								+ "/connectmeplus/" + nameOfFile);

						// The duration metadata is in milliseconds. The retriever is released in
						// finally even when reading fails.
						duration = Long
								.parseLong(mediaMetadataRetriever
										.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
					} finally {
						try { mediaMetadataRetriever.release(); } catch (IOException e) { e.printStackTrace(); }
					}

					// For 75000 ms, sec is (75000 % 60000) / 1000 = 15 and min is 1, shown as
					// "01:15". For 65000 ms, sec is "5", so it is padded to "01:05".
					String sec = String
							.valueOf((duration % 60000) / 1000);
					String min = String.valueOf(duration / 60000);
					String durationStr = min + ":" + sec;

					if (sec.length() == 1) {
						tv_chatText.setText("0" + min + ":0"
								+ sec);
					} else {
						tv_chatText.setText("0" + min + ":"
								+ sec);
					}
				} else {
					// No local file yet, so no duration is shown until the download finishes and
					// the row is redrawn.
					tv_chatText.setText("");
				}

				contactImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						String urlOfFile = chatHistoryVector.get(position)
								.getAudio();

						// Uses the same naming rule as above and as DownloadFile, so playback
						// finds the file the download wrote.
						String nameOfFile = urlOfFile.substring(
								urlOfFile.indexOf(".com") + 5,
								urlOfFile.indexOf("?"));

						File file = new File(Environment
								.getExternalStorageDirectory().toString()
								+ "/connectmeplus/" + nameOfFile);

						if (mediaPlayer == null) {
							mediaPlayer = new MediaPlayer();
						}

						if (file.exists()) {

							try {

								// Because the player is shared, tapping any audio row while
								// another clip plays stops that clip instead of starting the
								// tapped one; a second tap then starts it.
								if (mediaPlayer.isPlaying()) {
									mediaPlayer.stop();
									mediaPlayer.release();
									mediaPlayer = null;

									contactImage
											.setBackgroundResource(R.drawable.play_button);
									notifyDataSetChanged();

								} else {

									// reset returns a reused player to its idle state so
									// setDataSource is allowed.
									mediaPlayer.reset();

									mediaPlayer
											.setAudioStreamType(AudioManager.STREAM_MUSIC);

									mediaPlayer.setDataSource(Environment
											.getExternalStorageDirectory()
											.toString()
											+ "/connectmeplus/" + nameOfFile);
									// prepare is synchronous and runs on the UI thread before
									// start.
									mediaPlayer.prepare();
									mediaPlayer.start();

									contactImage
											.setBackgroundResource(R.drawable.stop);

									mediaPlayer
											.setOnCompletionListener(new OnCompletionListener() {

												@Override
												public void onCompletion(
														MediaPlayer mp) {

													contactImage
															.setBackground(null);
													// Releasing and nulling here lets the next tap
													// create a fresh player; notifyDataSetChanged
													// redraws rows so every button shows play again.
													mediaPlayer.release();
													mediaPlayer = null;

													contactImage
															.setBackgroundResource(R.drawable.play_button);

													notifyDataSetChanged();
												}
											});

								}
							}

							catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (SecurityException e) {
								e.printStackTrace();
							} catch (IllegalStateException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						else {
							// A download starts only with a connection; otherwise the tap does
							// nothing.
							InternetUtils isDownAvailable = new InternetUtils(
									myContext);

							if (isDownAvailable.isConnectedToInternet()) {
								DownloadFile setPersonIamge = new DownloadFile();
								setPersonIamge.execute(chatHistoryVector.get(
										position).getAudio());
							}
						}

					}
				});

			} catch (IllegalArgumentException e1) {

				e1.printStackTrace();

			}

		}

		// Created in code rather than inflated; it only becomes visible in the outgoing branch.
		ImageView imgStatus = new ImageView(myContext);
		String in_out;

		in_out = this.chatHistoryVector.get(position).getIsInOut();

		Log.i("wave", "wavetest isinout>> " + in_out);

		Log.i("wave", "wavetest from >> "
				+ chatHistoryVector.get(position).getChatFrom());
		Log.i("wave", "wavetest to >> "
				+ chatHistoryVector.get(position).getChatTo());

		// getLatitude and getLongitude must hold numeric strings, since Double.valueOf throws on
		// null or non-numeric text.
		latitude = Double.valueOf(chatHistoryVector.get(position).getLatitude());
		longitude = Double
				.valueOf(chatHistoryVector.get(position).getLongitude());

		final String status = chatHistoryVector.get(position).getMsgStatus();

		// Short messages under 30 characters get a fixed 250-pixel width; longer ones keep the
		// layout's width.
		if (text.toString().length() < 30) {
			tv_chatText.getLayoutParams().width = 250;
			tv_chatText.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
		}

		if (in_out.equals("info_message")) {
			layHolder.setBackgroundResource(R.drawable.infomessage_bck);
			// One params object, centered horizontally, is shared by the bubble, the container and
			// the text view.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_HORIZONTAL;
			layHolder.setLayoutParams(params);
			layChatContainer.setGravity(Gravity.CENTER);
			layChatContainer.setLayoutParams(params);
			layChatContainer.setPadding(0, 0, 0, 0);
			layHolder.setPadding(0, 0, 0, 0);
			tv_chatText.setTextSize(11);
			tv_chatText.setTextColor(Color.parseColor("#ffffff"));
			tv_chatText.setLayoutParams(params);
			layChatContainer.invalidate();
		}

		if (in_out.equals("incoming")) {
			
			// Whatever the layout put in lay_message is replaced by a bold sender name above the
			// message text.
			layMesssageContainer.removeAllViews();

			TextView txtSender = new TextView(myContext);
			
			layMesssageContainer.addView(txtSender);

			txtSender.setText(chatHistoryVector.get(position).getSenderName());
			txtSender.setTextSize(16);
			txtSender.setTypeface(null, Typeface.BOLD);

			TextView txtMessage = new TextView(myContext);
			
			layMesssageContainer.addView(txtMessage);
			
			txtMessage.setText(text);
			txtMessage.setTextSize(14);

			// The status area of an incoming row holds only the time.
			layStatusText.removeAllViews();

			TextView txtChatTime = new TextView(myContext);
			layStatusText.addView(txtChatTime);
			String chatTime = getChatTime(chatHistoryVector, position);

			txtChatTime.setGravity(Gravity.RIGHT);
			txtChatTime.setText(chatTime);
			txtChatTime.setTextSize(7);
			
			// The pin appears only when both coordinates are non-zero and the row is not an image,
			// so latitude 0.0 with longitude 12.3 shows no pin.
			if (latitude != 0.0 && longitude != 0.0 && !isImage) {

				ImageView imgLoc = new ImageView(myContext);
				layStatusText2.removeAllViews();
				// The view is added before sizing because getLayoutParams returns null until
				// addView assigns params.
				layStatusText2.addView(imgLoc);
				imgLoc.setBackgroundResource(R.drawable.loc);

				imgLoc.getLayoutParams().height = 70;
				imgLoc.getLayoutParams().width = 70;

				imgLoc.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent locIntent = new Intent(myContext,
								LocationActivity.class);

						Bundle bnd = new Bundle();
						bnd.putDouble("latitude",
								Double.valueOf(chatHistoryVector.get(position)
										.getLatitude()));

						bnd.putDouble("longitude",
								Double.valueOf(chatHistoryVector.get(position)
										.getLongitude()));

						locIntent.putExtras(bnd);
						myContext.startActivity(locIntent);

					}
				});
			}

			layHolder.setBackgroundResource(R.drawable.bubble_received_chat);
			layChatContainer.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			// The 100-pixel right padding keeps incoming bubbles away from the right edge;
			// outgoing rows mirror this on the left.
			layChatContainer.setPadding(0, 0, 100, 0);
			layHolder.setPadding(0, 0, 0, 0);
			layChatContainer.invalidate();

			layHolder.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (chatHistoryVector.get(position).getContact_name() != null
							&& !chatHistoryVector.get(position)
									.getContact_name().equals("")) {

						AlertDialog.Builder builder = new AlertDialog.Builder(
								myContext);

						builder.setMessage("Add To Contacts")
								.setCancelable(true)
								.setPositiveButton("Yes",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {

												String number = chatHistoryVector
														.get(position)
														.getContact_number();

												// The static fields hand the action and number to
												// the next screen before LinphoneActivity starts.
												ConnectMEPlus.isFromChatPush = "add_to_contact";
												ConnectMEPlus.number_from_chat = number;
												Intent intent = new Intent(myContext, LinphoneActivity.class);
												intent.putExtra("number", number);
												myContext.startActivity(intent);

											}
										})
								.setNegativeButton("No",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						AlertDialog alert = builder.create();
						alert.show();

					}

					else if (chatHistoryVector.get(position).getAudio() != null
							&& !chatHistoryVector.get(position).getAudio()
									.equals("")) {

						String urlOfFile = chatHistoryVector.get(position)
								.getAudio();

						String nameOfFile = urlOfFile.substring(
								urlOfFile.indexOf(".com") + 5,
								urlOfFile.indexOf("?"));

						File file = new File(Environment
								.getExternalStorageDirectory().toString()
								+ "/connectmeplus/" + nameOfFile);

						// Unlike the play button, this path starts the download without a
						// connection check.
						if (!file.exists()) {
							DownloadFile setPersonIamge = new DownloadFile();
							setPersonIamge.execute(chatHistoryVector.get(
									position).getAudio());
						}
					}

				}
			});

		}

		else if (in_out.equals("outgoing")) {

			imgStatus.setVisibility(View.VISIBLE);

			layStatusText.removeAllViews();
			layStatusText.addView(imgStatus);

			layHolder.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					if (chatHistoryVector.get(position).getContact_name() != null
							&& !chatHistoryVector.get(position)
									.getContact_name().equals("")) {

						String number = chatHistoryVector.get(position)
								.getContact_number();

						// Outgoing contact shares open the contact view without a dialog, again
						// passing the number through the static fields.
						ConnectMEPlus.isFromChatPush = "view_contact";
						ConnectMEPlus.number_from_chat = number;

						Intent intent = new Intent(myContext, LinphoneActivity.class);
						myContext.startActivity(intent);
					}
				}
			});

			// Only the newest row can animate its delivery icon; older rows get their final icon
			// at once.
			if (position == (this.chatHistoryVector.size() - 1)) {

				// The status area is rebuilt so the time comes first and the status icon sits
				// after it.
				layStatusText.removeAllViews();
				TextView txtChatTime = new TextView(myContext);
				layStatusText.addView(txtChatTime);

				String chatTime = getChatTime(chatHistoryVector, position);

				txtChatTime.setGravity(Gravity.RIGHT);
				txtChatTime.setText(chatTime);

				txtChatTime.setTextSize(7);
				layStatusText.addView(imgStatus);

				// The animation runs only when ChatActivity.isLoadingFirstTime is 0; otherwise a
				// Sending row shows the sent icon straight away.
				if (ChatActivity.isLoadingFirstTime == 0) {

					if (status.equals("Sending")) {
						imgStatus.postDelayed(new Runnable() {
							@Override
							public void run() {

								// step counts this runnable's runs. The first run (delay 0) shows
								// the sending icon and the third run, about 1000 ms later, shows
								// sent.
								switch (step++) {
								case 0:
									imgStatus.setBackgroundResource(R.drawable.sending);
									break;
								case 2:
									imgStatus.setBackgroundResource(R.drawable.sent);
									break;
								}
								// The runnable reposts itself every 500 ms until the sent
								// icon has been shown.
								if (step <= 2) {
									imgStatus.postDelayed(this, 500);
								}
							}

							// Each getView call builds a new runnable with step at 0, so redrawing
							// the last row restarts the sequence.
							private int step = 0;

						}, 0);

					} else if (status.equals("Received message")) {
						imgStatus
								.setBackgroundResource(R.drawable.deliverd);
					}
				} else {

					if (status.equals("Sending")) {
						imgStatus.setBackgroundResource(R.drawable.sent);

					} else if (status.equals("Received message")) {
						imgStatus
								.setBackgroundResource(R.drawable.deliverd);
					}

				}

			} else {

				layStatusText.removeAllViews();
				TextView txtChatTime = new TextView(myContext);
				layStatusText.addView(txtChatTime);

				String chatTime = getChatTime(chatHistoryVector, position);

				txtChatTime.setText(chatTime);
				txtChatTime.setTextSize(7);

				layStatusText.addView(imgStatus);

				// Statuses other than Sending and Received message leave the icon with no
				// background.
				if (status.equals("Sending")) {
					imgStatus.setBackgroundResource(R.drawable.sent);
				} else if (status.equals("Received message")) {
					imgStatus.setBackgroundResource(R.drawable.deliverd);
				}

			}

			// These params exist only because imgStatus was already added to layStatusText in both
			// paths above.
			imgStatus.getLayoutParams().height = 30;
			imgStatus.getLayoutParams().width = 30;

			layHolder.setBackgroundResource(R.drawable.bubble_sent_chat);
			layChatContainer.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			layChatContainer.setPadding(100, 0, 0, 0);
			layHolder.setPadding(0, 0, 30, 0);
			layChatContainer.invalidate();
		}

		return v;

	}

	/**
	 * A player that exists but is not playing is left unreleased.
	 */
	public void stopMediaPlayer() {

		// The player is stopped and released. The next tap builds a new one.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			notifyDataSetChanged();
		}

	}

	/**
	 * Downloads one audio URL into the connectmeplus folder on external storage while a horizontal
	 * progress dialog blocks the screen. It always returns null, and onPostExecute ignores the
	 * result and just dismisses the dialog and redraws the list.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, String> {

		private ProgressDialog prgDialog;
		String filename;
		public static final int progress_bar_type = 0;

		protected void onPreExecute() {
			super.onPreExecute();
			prgDialog = new ProgressDialog(myContext);
			prgDialog.setMessage("Downloading file. Please wait...");
			prgDialog.setIndeterminate(false);
			prgDialog.setCancelable(false);
			// Progress runs from 0 to 100 to match the percentage computed in doInBackground.
			prgDialog.setMax(100);
			prgDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			prgDialog.show();
		}

		@Override
		protected String doInBackground(String... url) {

			try {
				URL urlc = new URL(url[0]);

				URLConnection con = urlc.openConnection();

				con.connect();
				// The length comes from this first connection; the bytes are read through a second
				// connection opened by openStream below.
				int lenghtOfFile = con.getContentLength();

				File folder = new File(Environment.getExternalStorageDirectory()
						.getPath(), "/connectmeplus/");

				if (!folder.exists()) {
					folder.mkdirs();
				}

				// Same naming rule as the adapter, so the saved file lands where playback looks
				// for it.
				filename = urlc.toString().substring(
						urlc.toString().indexOf(".com") + 5,
						urlc.toString().indexOf("?"));

				File target = new File(folder, filename);
				// The target must resolve inside the folder. A name whose ".." segments climb out
				// of it makes the task return without downloading.
				if (!target.getCanonicalPath().startsWith(
						folder.getCanonicalPath() + File.separator)) {
					return null;
				}

				InputStream input = new BufferedInputStream(urlc.openStream());

				OutputStream output = null;
				// Set only after every byte is written and flushed; a failed read, write or close
				// leaves it false so the finally block deletes the partial file.
				boolean complete = false;
				try {
				output = new FileOutputStream(target);

				byte data[] = new byte[2048];

				long total = 0;

				int count;
				while ((count = input.read(data)) != -1) {
					total += count;

					// The percentage is total*100/length. For example, 2048 of 51200 bytes gives
					// 4. When the server sends no length, getContentLength returns -1 and the
					// value goes negative. A length of 0 throws ArithmeticException, which the
					// catch below logs after the partial file is removed.
					publishProgress((int) ((total * 100) / lenghtOfFile));

					output.write(data, 0, count);
				}

				output.flush();
				complete = true;
				} finally {
					if (output != null) {
						// A failed close also marks the download incomplete, since buffered bytes
						// may not have reached the file.
						try { output.close(); } catch (IOException e) { complete = false; }
					}
					try { input.close(); } catch (IOException e) { e.printStackTrace(); }
					if (!complete) {
						target.delete();
					}
				}

			} catch (Exception e) {
				Log.e("wave", "Audio download failed", e);
			}

			return null;

		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			prgDialog.setIndeterminate(false);

			prgDialog.setProgress(progress[0]);

		}

		@Override
		protected void onPostExecute(String result) {

			try {

				// Wrapped in a try because dismissing a dialog whose window is already gone throws
				// IllegalArgumentException.
				prgDialog.dismiss();

				// Redrawing makes audio rows find the new file and show its duration.
				notifyDataSetChanged();

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void refreshlist(Object id) {
	}

	Html.ImageGetter imageGetter = new Html.ImageGetter() {
		public Drawable getDrawable(String source) {
			// Every source string maps to the same smile drawable. Bounds are set to its intrinsic
			// size because Html lays out drawables by their bounds.
			Drawable d = myContext.getResources().getDrawable(R.drawable.smile);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			return d;
		}
	};

	public Spanned setSmiley(String set) {

		// The src text is the drawable's toString, but imageGetter ignores the source, so the
		// result is always one smile image whatever string is passed.
		Spanned cs = Html.fromHtml("<img src='"
				+ myContext.getResources().getDrawable(R.drawable.smile) + "'/>", imageGetter,
				null);
		return cs;

	}

	private static void addPattern(Map<Pattern, Integer> map, String smile,
			int resource) {
		// Pattern.quote makes emoticon characters such as ")" match literally. Pattern keys
		// compare by identity, so adding the same emoticon twice creates two entries.
		map.put(Pattern.compile(Pattern.quote(smile)), resource);
	}

	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

	}

}
