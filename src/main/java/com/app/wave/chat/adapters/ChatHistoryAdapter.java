/*
 * Renders one chat conversation as list rows and handles taps on text, contact-card, image,
 * location and voice-note messages. The adapter reads from a caller-supplied list of
 * ChatValueHolder entries. getView inflates a fresh row for every position and styles it from the
 * entry's fields and its in/out direction. Voice notes are cached under a "connectmeplus" folder
 * on external storage: a missing file is fetched by the inner DownloadFile task, and one
 * MediaPlayer field, shared by every row, plays it. Deleting a message goes through
 * XMPPConnectService.dbManager and then asks the hosting ChatActivity to reload, so the adapter
 * expects that activity as its context.
 */
package com.app.wave.chat.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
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
import java.util.regex.Pattern;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.linphone.LinphoneActivity;

/**
 * Row data comes from chatHistoryVector rather than the ArrayAdapter's own storage, which is why
 * getCount, getItem and getItemId are overridden to read that list.
 */
public class ChatHistoryAdapter extends ArrayAdapter<String> implements ChatAdapterListener {
	
	/**
	 * Backing list held by reference, not copied; getView writes into it through setChatText, so
	 * the caller sees those changes.
	 */
	List<ChatValueHolder> chatHistoryVector;
	
	/**
	 * One player for the whole adapter. Starting playback on any row first checks this field, and
	 * stopMediaPlayer or the completion listener sets it back to null.
	 */
	MediaPlayer mediaPlayer ;
	
	Context myContext;
	
	ConnectMEPlus connectMEOBJ;
	Roster roster;
    /**
     * Overwritten on every getView call with the current row's coordinates; only the incoming-row
     * location check reads them.
     */
    double latitude;
    double longitude;
	
	Collection<RosterEntry> entries;
	
	/**
	 * Chat history adapter constructor
	 * @param context
	 * @param rowViewResourceId
	 * @param chatHistoryListDetails
	 */
	public ChatHistoryAdapter(Context context, int rowViewResourceId, List<ChatValueHolder> chatHistoryListDetails) {
		// Only the context and resource id reach the superclass, so the ArrayAdapter's own item
		// list stays empty.
		super(context, rowViewResourceId);
		myContext = context;
		chatHistoryVector= chatHistoryListDetails;
		connectMEOBJ = new ConnectMEPlus();
		
		// Reads the last entry's time, so the list must hold at least one item; an empty list
		// makes get(-1) throw IndexOutOfBoundsException. The field initializer for date_to_compare
		// runs before this body, so this assignment is the value that remains.
		date_to_compare = ConnectMeChatUtils.convertDateTime(
				"dd-MM-yyyy        hh:mm a", "dd-MM-yyyy",
				getChatTime(chatHistoryListDetails, chatHistoryListDetails.size()-1));
	}
	
	@Override
	public int getCount() {
		return chatHistoryVector.size();
	}

	@Override
	public String getItem(int index) {
		// String.valueOf turns a null chat text into the string "null" instead of throwing.
		return String.valueOf(chatHistoryVector.get(index).getChatText());
	}

	public ChatValueHolder getChatItem(int index) {
		return chatHistoryVector.get(index);
	}
	
	@Override
	public long getItemId(int index) {
		// The position doubles as the id, so ids are not stable once entries are inserted or
		// removed.
		return index;
	}
	
	String date_to_compare="";

	/**
	 * The chat date is stored as epoch milliseconds in a string and formatted as a 12-hour clock
	 * time. A non-numeric value makes Long.valueOf throw NumberFormatException.
	 */
	public String getChatTime( List<ChatValueHolder> chatHistoryListDetails, int index){
		ChatValueHolder object = chatHistoryListDetails.get(index);
		String chatTime=ConnectMeChatUtils.convertMillisToDateString(Long.valueOf(object.getChatDate()),"hh:mm aa");
		return chatTime;
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo){
	}

	String nameToCopy="";
	/**
	 * Builds each row in order: contact card or text, then image, then voice note, then direction
	 * styling. A later step can override an earlier one: the audio step replaces the image's
	 * visibility, background and click listener.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		
			//inflating chat row
			LayoutInflater inflater=(LayoutInflater)myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call and convertView is never reused, so each call
			// starts from the layout's default state.
			View v = inflater.inflate(R.layout.item_chat, null);	
			Button	button = (Button) v.findViewById(R.id.btn_on_off);
			LinearLayout layHolder = (LinearLayout) v.findViewById(R.id.lay_msg);
			LinearLayout layout = (LinearLayout) v.findViewById(R.id.background);
			LinearLayout layStatusText = (LinearLayout) v.findViewById(R.id.lay_status_holder);
			LinearLayout layStatusText2 = (LinearLayout) v.findViewById(R.id.lay_status_text);
			LinearLayout layChatContainer = (LinearLayout) v.findViewById(R.id.lay_chat_container);
			final TextView tv_chatText = (TextView) v.findViewById(R.id.text);
			final ImageView contactImage = (ImageView) v.findViewById(R.id.imagechat);

			String chatTimeCompare = getChatTime( chatHistoryVector, position);
			ConnectMeChatUtils.convertDateTime(
					"dd-MM-yyyy        hh:mm a", "dd-MM-yyyy",
					chatTimeCompare);

			Spannable text;

		// A non-empty contact name marks the entry as a shared contact card rather than plain
		// text.
		if(chatHistoryVector.get(position).getContact_name()!=null && !chatHistoryVector.get(position).getContact_name().equals("")){
			String name=chatHistoryVector.get(position).getContact_name();
			// Names longer than 16 characters keep their first 15 and gain "..". A 20-character
			// name becomes 17 characters, and so does a 17-character one.
			if(name.length()>16)
				name=name.substring(0, 15) + "..";

			tv_chatText.setText(name);
			
			// The name is prefixed only when it differs from the number. With name "Ann" and
			// number "555" the stored text becomes "Ann555". When the name equals the number,
			// nameToCopy stays "" and the text is just "555".
			if(!name.equals(chatHistoryVector.get(position).getContact_number())){
				nameToCopy = name;

			}
		
			chatHistoryVector.get(position).setChatText(nameToCopy + chatHistoryVector.get(position).getContact_number());
			// Reset right after use so the next row does not inherit this row's name.
			nameToCopy ="";
			// Contact rows keep an empty span, so the length check further down always gives them
			// the 250px width.
			text = Spannable.Factory.getInstance().newSpannable("");
			contactImage.setVisibility(View.VISIBLE);
			contactImage.setBackgroundResource(R.drawable.default_icon_contact);
	        ViewGroup.LayoutParams params = contactImage.getLayoutParams();
	        params.width = 100;
	        params.height = 100;
	        contactImage.setLayoutParams(params);
		}
		else{
			
			contactImage.setVisibility(View.GONE);
			// Plain messages go through ConnectMEPlus.getSmiledText so smiley codes render as
			// images.
			text = ConnectMEPlus.getSmiledText(myContext,chatHistoryVector.get(position).getChatText().toString()); 
			tv_chatText.setText(text);
			
		}
		boolean isImage = false;
		// The check is on getImage (the full image URL), but the thumbnail shown comes from
		// getPlaceHolderImage as Base64.
		if(chatHistoryVector.get(position).getImage()!=null && !chatHistoryVector.get(position).getImage().equals("")){
			String imageInString= chatHistoryVector.get(position).getPlaceHolderImage();
			isImage = true;
			// Flag 0 is Base64.DEFAULT. If the bytes are not a decodable image, BitmapFactory
			// returns null and the ImageView is left without a bitmap.
			byte[] imageAsBytes = Base64.decode(imageInString,0);
			Bitmap bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
			contactImage.setVisibility(View.VISIBLE);
			contactImage.setImageBitmap(bitmap);
			contactImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Three outcomes: location data that is non-null and empty opens the image
					// viewer; non-empty data opens LocationActivity at the shared coordinates;
					// null data does nothing.
					if(chatHistoryVector.get(position).getLocationSharedImageData()!= null && chatHistoryVector.get(position).getLocationSharedImageData().equals("")){
						if(chatHistoryVector.get(position).getIsInOut().equals("outgoing")){
							Intent imageIntent = new Intent(myContext, ViewImageActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("url", chatHistoryVector.get(position).getImage());
							bundle.putString("placeholder", "");
							imageIntent.putExtras(bundle);
							myContext.startActivity(imageIntent);
						}
						else{
							// Incoming images pass the Base64 placeholder along with the URL,
							// while outgoing ones pass an empty placeholder.
							Intent imageIntent = new Intent(myContext, ViewImageActivity.class);
							Bundle bundle = new Bundle();
							bundle.putString("url", chatHistoryVector.get(position).getImage());
							bundle.putString("placeholder", chatHistoryVector.get(position).getPlaceHolderImage());
							imageIntent.putExtras(bundle);
							myContext.startActivity(imageIntent);
						}
					}
					else if(chatHistoryVector.get(position).getLocationSharedImageData()!= null && !chatHistoryVector.get(position).getLocationSharedImageData().equals("")){
						// Uses the location-shared coordinates, not the getLatitude/getLongitude
						// pair that the incoming-row pin uses.
						Intent locIntent =new Intent(myContext, LocationActivity.class);
				        Bundle bundle = new Bundle();
				        bundle.putDouble("latitude",Double.valueOf(chatHistoryVector.get(position).getLocationSharedLatitude()));
				        bundle.putDouble("longitude",Double.valueOf(chatHistoryVector.get(position).getLocationSharedLongitude()));
				        locIntent.putExtras(bundle);
				        myContext.startActivity(locIntent);
					}

				}
			});
			contactImage.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View view) {
					// getContext() here is the adapter's context, the same one held in myContext.
					new AlertDialog.Builder(getContext())
							.setTitle("Delete entry")
							.setMessage(
									"Are you sure you want to delete this entry?")
							.setPositiveButton(android.R.string.yes,
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int which) {

											// The row is matched by text, sender, recipient, date
											// and time together, so every one of them must equal
											// the stored values for the delete to hit.
											XMPPConnectService.dbManager.deleteChat(
													chatHistoryVector.get(
															position)
															.getChatText(),
													chatHistoryVector.get(
															position)
															.getChatFrom(),
													chatHistoryVector.get(
															position).getChatTo(),
													chatHistoryVector.get(position)
															.getChatDate(),
													chatHistoryVector.get(position)
															.getChatTime());
											((ChatActivity) myContext)
													.loadChatTask();

										}

									})
							.setNegativeButton(android.R.string.no,
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int which) {
											// do nothing
										}
									}).setIcon(android.R.drawable.ic_dialog_alert)
							.show();

					return true;
				}
			});
			// Image rows hide the text view; the else branch turns it back on for every other row.
			tv_chatText.setVisibility(View.GONE);
            
		}
		else{
		tv_chatText.setVisibility(View.VISIBLE);
			
		}	
		// Voice-note rows reuse contactImage as a play button and use tv_chatText as a duration
		// label.
		if(chatHistoryVector.get(position).getAudio()!=null && !chatHistoryVector.get(position).getAudio().equals("")){
			try{
	        	
				contactImage.setVisibility(View.VISIBLE);
				contactImage.setBackgroundResource(R.drawable.play_button);
		        ViewGroup.LayoutParams params = contactImage.getLayoutParams();
		        params.width = 80;
		        params.height = 80;
		        contactImage.setLayoutParams(params);
		        String oldMediaUrl = chatHistoryVector.get(position).getAudio();
	        	// The cache name is the URL text after ".com/" up to the first "?". A path of
	        	// "voice/clip.amr" followed by a query gives "voice/clip.amr". If either marker is
	        	// missing, substring throws StringIndexOutOfBoundsException, which the
	        	// IllegalArgumentException catch below does not handle.
	        	String newFile = oldMediaUrl.substring(oldMediaUrl.indexOf(".com")+5,oldMediaUrl.indexOf("?"));
	        	MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
	        	try {

	        	// Duration is read only from a file that has already been downloaded; a missing
	        	// file leaves the label blank.
	        	if(new File( Environment.getExternalStorageDirectory().toString() + "/connectmeplus/" + newFile).exists()){

	        		mediaMetadataRetriever.setDataSource(Environment.getExternalStorageDirectory().toString() + "/connectmeplus/"+newFile);
	        		String out = mediaMetadataRetriever
							.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
	        		// Worked example: 125000 ms gives minutes "2" and seconds "5", shown as
	        		// "02:05". A single-digit second count gets a second leading zero. Minutes
	        		// always get a "0" prefix, so 12 minutes shows as "012".
	        		long durationMillis = Long.parseLong( out);
	        		String seconds = String.valueOf((durationMillis % 60000)/1000);
	        		String minutes = String.valueOf(durationMillis / 60000);
	        		if(seconds.length()==1){
	    				tv_chatText.setText("0"+minutes + ":0" + seconds);
	    			}
	    			else
	    				tv_chatText.setText("0"+minutes + ":" + seconds);
	        		
	        	}
	        	else{
		           tv_chatText.setText("");
	        	}
	        	} finally {
	        		// Releasing in finally frees the retriever even when parsing the duration
	        		// throws.
	        		try { mediaMetadataRetriever.release(); } catch (IOException e) { e.printStackTrace(); }
	        	}

			   // The file name is worked out again at click time, because the file may have been
			   // downloaded after the row was drawn.
			   contactImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String oldMediaUrl = chatHistoryVector.get(position).getAudio();
		        	String newFile = oldMediaUrl.substring(oldMediaUrl.indexOf(".com")+5,oldMediaUrl.indexOf("?"));
		        	final File file = new File( Environment.getExternalStorageDirectory().toString() + "/connectmeplus/" + newFile);
		        	// The player is created lazily, since stopping or completing playback sets the
		        	// field to null.
		        	if(mediaPlayer == null){
						mediaPlayer= new MediaPlayer();
					}
		        	if(file.exists()){
		        		try {
							// If the shared player is playing audio from any row, a tap stops it
							// instead of starting this clip. notifyDataSetChanged redraws the rows
							// so stale stop icons go back to play.
							if(mediaPlayer.isPlaying()){
								mediaPlayer.stop();	
								mediaPlayer.release();
								mediaPlayer = null;
								contactImage.setBackgroundResource(R.drawable.play_button);
								notifyDataSetChanged();
							}
							else{
								// reset returns a reused player to its idle state, which
								// setDataSource requires.
								mediaPlayer.reset();
								mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
								mediaPlayer.setDataSource(Environment.getExternalStorageDirectory().toString() + "/connectmeplus/" + newFile);
								mediaPlayer.prepare();
								mediaPlayer.start();
								contactImage.setBackgroundResource(R.drawable.stop);

								// On completion the player is released and nulled, and the list is
								// redrawn so the icon shows play again.
								mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									
									@Override
									public void onCompletion(MediaPlayer mp) {
										contactImage.setBackground(null);
										mediaPlayer.release();
										mediaPlayer = null;
										contactImage.setBackgroundResource(R.drawable.play_button);
										notifyDataSetChanged();
									}
								});
								
							}
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (SecurityException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
		        		
		        	}
		        	else{
						// With no cached file, a tap starts a download only when online; offline
						// taps do nothing.
						InternetUtils internetUtils = new InternetUtils(myContext);
						if(internetUtils.isConnectedToInternet()){
							DownloadFile downloadFile = new DownloadFile();
							downloadFile.execute(chatHistoryVector.get(position).getAudio());
							
						}
		        		
		        	}
				}
			});
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} 

		}
      
		// A status icon created in code per row; only outgoing rows add it to the layout.
		final ImageView imgStatus = new ImageView(myContext);

		String in_out = chatHistoryVector.get(position).getIsInOut();
		Log.i("wave", "wavetest isinout>> "+in_out);
		Log.i("wave", "wavetest from >> "+chatHistoryVector.get(position).getChatFrom());
		Log.i("wave", "wavetest to >> "+chatHistoryVector.get(position).getChatTo());

		latitude = Double.valueOf(chatHistoryVector.get(position).getLatitude());
		longitude = Double.valueOf(chatHistoryVector.get(position).getLongitude());


		String status = chatHistoryVector.get(position).getMsgStatus();
		// Short messages under 30 characters get a fixed 250px width instead of wrapping tightly.
		if(text.toString().length()<30){
			 tv_chatText.getLayoutParams().width =250;
			 tv_chatText.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;	
		    }
		// Info messages are centred and get no time or status, because neither of the following
		// branches matches them.
		if(in_out.equals("info_message")){
			
			layHolder.setBackgroundResource(R.drawable.infomessage_bck);
			layChatContainer.setGravity(Gravity.CENTER);
			layChatContainer.setPadding(0, 0, 0, 0);
			layHolder.setPadding(0, 0, 0, 0);
			tv_chatText.setTextSize(11);
			tv_chatText.setTextColor(Color.parseColor("#5A5B5B"));
			layChatContainer.invalidate();
		}
		// Incoming rows show their time on the right and, for non-image entries with both
		// coordinates non-zero, a tappable location pin.
		if(in_out.equals("incoming")){

			layStatusText.removeAllViews();
			TextView txtChatTime = new TextView(myContext);
			layStatusText.addView(txtChatTime);
			String chatTime = getChatTime(chatHistoryVector, position);
			txtChatTime.setGravity(Gravity.RIGHT);
			txtChatTime.setText(chatTime);
			txtChatTime.setTextSize(7);
			if(latitude != 0.0 && longitude != 0.0 && !isImage){
				ImageView imgLoc = new ImageView(myContext);
				layStatusText2.removeAllViews();
				layStatusText2.addView(imgLoc);
				imgLoc.setBackgroundResource(R.drawable.loc);

				// getLayoutParams is only non-null after addView, because the parent LinearLayout
				// assigns the default params; this sizing must stay after the addView call.
				imgLoc.getLayoutParams().height = 70;
				imgLoc.getLayoutParams().width = 70;
				imgLoc.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent locIntent =new Intent(myContext, LocationActivity.class);
				        Bundle bundle = new Bundle();
				        bundle.putDouble("latitude",Double.valueOf(chatHistoryVector.get(position).getLatitude()));
				        bundle.putDouble("longitude",Double.valueOf(chatHistoryVector.get(position).getLongitude()));
				        locIntent.putExtras(bundle);
				        myContext.startActivity(locIntent);
						
					}
				});
			}
			
			layHolder.setBackgroundResource(R.drawable.bubble_received_chat);
			layChatContainer.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			layChatContainer.setPadding(0, 0, 100, 0);
			layHolder.setPadding(0, 0, 0, 0);
			layChatContainer.invalidate();
			// Tapping the bubble acts on the entry's type: contact cards offer to add the contact,
			// and missing voice notes start a download.
			layHolder.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					if(chatHistoryVector.get(position).getContact_name()!=null && !chatHistoryVector.get(position).getContact_name().equals("")){
						AlertDialog.Builder builder = new AlertDialog.Builder(myContext);
					    builder.setMessage("Add To Contacts")
					           .setCancelable(true)
					           .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					               // Sets the static ConnectMEPlus fields before starting
					               // LinphoneActivity, passing the number both there and as an
					               // intent extra.
					               public void onClick(DialogInterface dialog, int id) {
					            	    String to = chatHistoryVector.get(position).getContact_number();
										ConnectMEPlus.isFromChatPush = "add_to_contact";	
										ConnectMEPlus.number_from_chat = to;
										Intent intent =new Intent(myContext, LinphoneActivity.class);
										intent.putExtra("number", to);
										myContext.startActivity(intent);
					               }
					           })
					           .setNegativeButton("No", new DialogInterface.OnClickListener() {
					               public void onClick(DialogInterface dialog, int id) {
					                    dialog.cancel();
					               }
					           });
					    AlertDialog alert = builder.create();
					    alert.show();
					}
					else if(chatHistoryVector.get(position).getAudio()!=null && !chatHistoryVector.get(position).getAudio().equals("")){
						// Unlike the play-button path, this path does not check connectivity
						// before downloading.
						String oldMediaUrl = chatHistoryVector.get(position).getAudio();
			        	String newFile = oldMediaUrl.substring(oldMediaUrl.indexOf(".com")+5,oldMediaUrl.indexOf("?"));
			        	final File file = new File( Environment.getExternalStorageDirectory().toString() + "/connectmeplus/" + newFile);
			        	if(!file.exists()){
			        		DownloadFile downloadFile = new DownloadFile();
							downloadFile.execute(chatHistoryVector.get(position).getAudio());
			        	}
						
					}
					
				}
			});

		}

		else if(in_out.equals("outgoing")){
			
			// The icon is added here and then removed again by removeAllViews in both branches
			// below, which re-add it after the time text so the status sits to the right of the
			// time.
			imgStatus.setVisibility(View.VISIBLE);
			layStatusText.removeAllViews();
			layStatusText.addView(imgStatus);
			layHolder.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
						if(chatHistoryVector.get(position).getContact_name()!=null && !chatHistoryVector.get(position).getContact_name().equals("")){
							String to1 = chatHistoryVector.get(position).getContact_number();
							ConnectMEPlus.isFromChatPush = "view_contact";	
							ConnectMEPlus.number_from_chat = to1;
							Intent intent =new Intent(myContext, LinphoneActivity.class);
							myContext.startActivity(intent);
						}
					
				}
			});

			// Only the newest outgoing row can animate its status; older rows show a static icon.
			if(position == chatHistoryVector.size() -1){
				layStatusText.removeAllViews();
				TextView txtChatTime = new TextView(myContext);
				layStatusText.addView(txtChatTime);

				String chatTime = getChatTime(chatHistoryVector, position);
				txtChatTime.setGravity(Gravity.RIGHT);
				txtChatTime.setText(chatTime);
				txtChatTime.setTextSize(7);
				layStatusText.addView(imgStatus);
				
				// The animation runs only when ChatActivity.isLoadingFirstTime is 0, so a first
				// load shows the final icon without the sending step.
				if(ChatActivity.isLoadingFirstTime==0){
					if(status.equals("Sending")){
						imgStatus.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								 // Trace: the run at 0 ms shows "sending" and sets step to 1; the
								 // run at 500 ms matches no case and sets step to 2; the run at
								 // 1000 ms shows "sent" and sets step to 3, which ends the
								 // reposting.
								 switch(step++){
			                    case 0:
			                    	imgStatus.setBackgroundResource(R.drawable.sending); //show the sending icon first
			                            break;
			                    case 2:
			                    	imgStatus.setBackgroundResource(R.drawable.sent); //then switch to the sent icon
			                            break; 
			            }
								if(step <= 2)
									imgStatus.postDelayed(this, 500);
							}
							private int step = 0;
						}, 0);
							
						}
						else if(status.equals("Received message"))
							imgStatus.setBackgroundResource(R.drawable.deliverd);
						
				}
				else{
					// Without the animation, "Sending" maps straight to the sent icon. Statuses
					// other than the two checked leave the icon with no background.
					if(status.equals("Sending")){
						imgStatus.setBackgroundResource(R.drawable.sent);
						
					}
					else if(status.equals("Received message"))
						imgStatus.setBackgroundResource(R.drawable.deliverd);
				}
			}
			else{
				// Older outgoing rows follow the same status mapping, but their time text has no
				// right gravity.
				layStatusText.removeAllViews();
				TextView txtChatTime = new TextView(myContext);
				layStatusText.addView(txtChatTime);
				String chatTime = getChatTime(chatHistoryVector, position);
				txtChatTime.setText(chatTime);
				txtChatTime.setTextSize(7);
				layStatusText.addView(imgStatus);
				if(status.equals("Sending")){
					imgStatus.setBackgroundResource(R.drawable.sent);
				}
				else if(status.equals("Received message"))
					imgStatus.setBackgroundResource(R.drawable.deliverd);

			}

			// Sized after imgStatus has been added to layStatusText; before that its layout params
			// would be null.
			imgStatus.getLayoutParams().height = 30;
			imgStatus.getLayoutParams().width = 30;
			layHolder.setBackgroundResource(R.drawable.bubble_sent_chat);
			layChatContainer.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
			layChatContainer.setPadding(100, 0, 0, 0);
			layHolder.setPadding(0, 0, 30, 0);
			layChatContainer.invalidate();
		
		}

		return v;
	}
	
	 /**
	  * Returns one smiley image span. imageGetter ignores the src text, so the Drawable's toString
	  * inside the tag has no effect on the result.
	  */
	 public Spanned setSmiley(String chatText) {
			Spanned cs = Html.fromHtml("<img src='"+myContext.getResources().getDrawable(R.drawable.smile) +"'/>", imageGetter,null);
			return cs;
		}
		
		/**
		 * Each call returns a smile drawable bounded to its intrinsic size, which Html needs in
		 * order to lay out the image.
		 */
		Html.ImageGetter imageGetter = new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				Drawable d = myContext.getResources().getDrawable(R.drawable.smile);
		        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		        return d;
			}
		};
		
		/**
		 * Pattern.quote makes the smiley text match literally, so characters like ")" in ":)" are
		 * not read as regex syntax.
		 */
		private static void addPattern(Map<Pattern, Integer> map, String smile,
	            int resource) {
	        map.put(Pattern.compile(Pattern.quote(smile)), resource);
	    }
		
		@Override
		public void refreshlist(Object object) {
		}

		/**
		 * Stops and releases the shared player only if it is playing, then redraws the rows so no
		 * stop icon stays on screen.
		 */
		public void stopMediaPlayer(){
			if(mediaPlayer!=null && mediaPlayer.isPlaying()){
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
				notifyDataSetChanged();
			}
		}

/**
 * Downloads a voice note into the cache folder while a blocking progress dialog shows, then
 * redraws the list so the row can find the file.
 */
private class DownloadFile extends AsyncTask<String, Integer, String>{
		
		// Progress Dialog
		private ProgressDialog prgDialog;
		
	    public static final int progress_bar_type = 0; 
	    String filename;

		/**
		 * Runs on the UI thread before the background work. It shows a non-cancelable horizontal
		 * dialog scaled 0 to 100.
		 */
		protected void onPreExecute() {
	        super.onPreExecute();
	        prgDialog = new ProgressDialog(myContext);
			// Set progressbar message
			prgDialog.setMessage("Downloading file. Please wait...");
			prgDialog.setIndeterminate(false);
			prgDialog.setCancelable(false);
			// Set progressbar max value
			prgDialog.setMax(100);
			// Set ProgressBar Style
			prgDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			// Show ProgressBar Dialog
			prgDialog.show();                
	    }
		
	@Override
	protected String doInBackground(String... f_url) {
        // The first argument is the audio URL; any further arguments are ignored.
        int count;
        File target = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(f_url[0]);
            URLConnection connection = url.openConnection();
            connection.connect();
            // this will be useful so that you can show a typical 0-100% progress bar
            int lenghtOfFile = connection.getContentLength();
            // mkdirs creates the cache folder, including any missing parents, on the first
            // download.
            File folder = new File(Environment.getExternalStorageDirectory().getPath(),"/connectmeplus/");
            if(!folder.exists()){
            	folder.mkdirs();
            }

            // Uses the same ".com/" to "?" rule as getView, so the saved file lands at the path
            // the row later checks.
            filename = url.toString().substring(url.toString().indexOf(".com")+5,url.toString().indexOf("?"));
            target = new File(folder, filename);
            String folderPath = folder.getCanonicalPath() + File.separator;
            // Comparing canonical paths refuses any name that resolves outside the cache folder,
            // for example one containing "../". The task then returns before any stream is opened.
            if(!target.getCanonicalPath().startsWith(folderPath)){
            	return null;
            }
            // download the file
            input = new BufferedInputStream(url.openStream());
            output = new FileOutputStream(target);

            // Copies 2048 bytes at a time.
            byte data[] = new byte[2048];

            long total = 0;

            // Progress is the cumulative percentage: 1024 of 4096 bytes gives 25. A content length
            // of 0 makes the division throw ArithmeticException, which reaches the catch; an
            // unknown length of -1 yields negative values.
            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress....
                publishProgress((int)((total*100)/lenghtOfFile));
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
            // On failure both streams are closed, and a partly written file is deleted so a later
            // existence check does not treat it as complete.
            try { if (output != null) output.close(); } catch (IOException ignored) {}
            try { if (input != null) input.close(); } catch (IOException ignored) {}
            if (output != null && target != null) target.delete();
        }
        // Always returns null; onPostExecute ignores its argument.
        return null;
	}
	
	/**
     * Updating progress bar
     * */
    protected void onProgressUpdate(Integer... progress) {
       // setting progress percentage
    	prgDialog.setIndeterminate(false);
    	prgDialog.setProgress(progress[0]);

   }

    /**
     * After completing background task
     * **/
    @Override
    protected void onPostExecute(String file_url) {
         // dismiss the dialog after the file was downloaded
	    	try {
				
				// Runs on the UI thread. Redrawing re-runs getView, which now finds the file and
				// shows its duration.
				prgDialog.dismiss();
				notifyDataSetChanged();
				
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
   }

	}

}
