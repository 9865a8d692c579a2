/*
 * A screen for starting a new group chat. The user enters a subject and can pick a group icon from
 * the camera or the gallery. The picture is downsampled, saved to the media store and handed to an
 * external crop activity. The cropped result is kept as a full and a half-scale bitmap, and
 * tapping done passes the subject (plus PNG bytes of both bitmaps when an icon was cropped) to the
 * hosting LinphoneActivity's participant page. XMPP helpers use the shared
 * XMPPConnectService.connection to create or rejoin a multi-user room, configure it, invite
 * members and bookmark rooms. Image state passes between onActivityResult calls through fields, so
 * a crop result reuses the name parts set by the preceding camera or gallery step.
 */
package com.app.wave.chat.group;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.app.wave.R;
import com.app.wave.RoundImage;
import com.app.wave.database.DatabaseManager;
import com.app.wave.service.XMPPConnectService;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Random;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.bookmarks.BookmarkManager;
import org.jivesoftware.smackx.bookmarks.Bookmarks;
import org.jivesoftware.smackx.disco.ServiceDiscoveryManager;
import org.jivesoftware.smackx.disco.packet.DiscoverItems;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.provider.MUCUserProvider;
import org.jivesoftware.smackx.pubsub.AccessModel;
import org.jivesoftware.smackx.pubsub.ConfigureForm;
import org.jivesoftware.smackx.pubsub.FormType;
import org.jivesoftware.smackx.pubsub.LeafNode;
import org.jivesoftware.smackx.pubsub.PayloadItem;
import org.jivesoftware.smackx.pubsub.PubSubManager;
import org.jivesoftware.smackx.pubsub.SimplePayload;
import org.jivesoftware.smackx.xdata.Form;
import org.linphone.LinphoneActivity;
import org.linphone.mediastream.Log;

/**
 * Registered as an InvitationListener on the shared connection in onCreateView and unregistered in
 * onDestroy, with the same null check in both places.
 */
public class CreateChatGroup extends Fragment implements View.OnClickListener,InvitationListener{
	
    public Context context;
	String loggedinNumber="";
    SharedPreferences mPref;
	/**
	 * Image request codes: 2 for the camera, 12 for the gallery and 6 for the crop activity; the
	 * last two are written as literals where they are used.
	 */
	private static final int REQUEST_CODE_TAKE_FROM_CAMERA = 2;
	
	/**
	 * Static, so the subject last confirmed with the done button is shared by every instance of
	 * this fragment.
	 */
	public static String strSubject = "";
	public DatabaseManager db;
	public ImageView groupIcon;
	Uri mCapturedImageURI = null;
	Bitmap bitmapUnknown;
	MultiUserChat muc;

    String username = "";
	String timeStamp = "";
    /**
     * Built as the user number without "+", then "_actual_", the millisecond timestamp and ".png";
     * for example "+4412" at timestamp 123 gives "4412_actual_123.png".
     */
    String PIC_NAME = "";
    String numberWithoutPlusSymbol ="";
    /**
     * Same scheme as PIC_NAME with "_thumbnail_" in the middle, so the full image and its
     * thumbnail share one timestamp.
     */
    String THUMB_NAME="";
    String PATH = "";
    String user_number = "";
    
    String pathCrop = null;
    String PathCropActual = null;
    String pathThumbnail = null;
    String amazonPathThumb = null;
    String amazonPathActual = null;

	public Button btnDone;
	public EditText edtSubject;
    AlertDialog alert;

    AlertDialog.Builder builder;
    
    
    byte[] bArray  = null ;
    byte[] bArray_thum = null;

    public Bitmap bitmap;
    /**
     * Both bitmaps are assigned only in the crop-result branch, and onClick compresses theThumbPic
     * whenever thePic is non-null.
     */
    Bitmap thePic = null;
    Bitmap theThumbPic = null;
    String time = "";
    ByteArrayOutputStream bos2 = null;
    
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.create_chat_group, container, false);
		context = getActivity();
		db = new DatabaseManager(context);
    	SharedPreferences mPref;

        mPref = PreferenceManager.getDefaultSharedPreferences(context);
		
		mPref.getString(getString(R.string.pref_xmpp_server), "");
		username = mPref.getString(context.getString(R.string.connectmeuser), "");
		mPref.getString(context.getString(R.string.connectmeuser), "");
		// The stored user number supplies the prefix of every image file name built in
		// onActivityResult.
		user_number = mPref.getString("user_number","");
    	setHasOptionsMenu(true);
    	
    	
		// Registers Smack's parser for the muc#user "x" extension, so invitation stanzas arrive as
		// parsed extensions for the listener registered next.
		ProviderManager.addExtensionProvider("x", "http://jabber.org/protocol/muc#user", new MUCUserProvider());
		
        // The listener is only attached if a connection already exists when the view is created;
        // later connections are not picked up here.
        if (XMPPConnectService.connection != null) {
        	MultiUserChat.addInvitationListener(XMPPConnectService.connection, this);
            }
    	
		groupIcon = (ImageView)view.findViewById(R.id.group_icon);
		// The default contacts icon is shown clipped by RoundImage until a cropped picture
		// replaces it.
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.connectme_icon_contacts_large);
	    bitmapUnknown = BitmapFactory.decodeResource(getResources(), R.drawable.connectme_icon_contacts_large);
		RoundImage roundImage = new RoundImage(bitmap);
		
	    groupIcon.setImageDrawable(roundImage);
		groupIcon.setOnClickListener(this);
		
		btnDone = (Button)view.findViewById(R.id.btn_done);
		edtSubject = (EditText)view.findViewById(R.id.edt_subject);
		btnDone.setOnClickListener(this);
		try{
			// Bookmarked conferences are only requested over a live connection, and any failure is
			// printed so the view is still returned.
			if(XMPPConnectService.connection !=null &&  XMPPConnectService.connection.isConnected()){
						BookmarkManager bm = BookmarkManager.getBookmarkManager(XMPPConnectService.connection);
						bm.getBookmarkedConferences();
						Log.i("ono");
			}
		}catch(XMPPException e){
			
			e.printStackTrace();
		}catch(SmackException e){
			
			e.printStackTrace();
		}
		return view;
	}
	
	@Override
	public void onResume(){
		 ((LinphoneActivity) context).setTitle(getResources().getString(R.string.createNewGroup));
		super.onResume();
	}
	
	@Override
	public void onDetach(){
		super.onDetach();
	} 
	
	@Override
	public void onDestroy(){
		if (XMPPConnectService.connection != null) {
			// Mirrors the registration in onCreateView so this fragment is not left as a listener
			// on the shared connection.
			MultiUserChat.removeInvitationListener(XMPPConnectService.connection, this);
		}
		super.onDestroy();
	}
	
	/**
	 * Builds a MultiUserChat for an existing room and runs the same configure, join, subject and
	 * nickname steps as createMultiUserChatGroup, just without create. The muc field is replaced
	 * before the first network call, and any failure is only printed.
	 */
	public void rejoinGroup(String jabberID,XMPPTCPConnection connection,String subject,String nickName){
		try{
				muc = new MultiUserChat(connection, jabberID);
		        muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
		        setMultiUserChatConfig(muc);
		        muc.join(nickName);
		        muc.changeSubject(subject);
		        muc.changeNickname(nickName);
			}catch(Exception e){
			e.printStackTrace();
			}
	}
	
	
	/**
	 * This method will be used to create a multi chat room with multiple users i.e Group Chat
	 * @param jabberID
	 * @param connection
	 */
	public void createMultiUserChatGroup(String jabberID,XMPPTCPConnection connection,String subject,String nickName){
		 
		// The steps must run in this order: create makes the room and joins it using jabberID as
		// the nickname. The empty submit form accepts the default configuration so the room
		// becomes usable, and only then are public and persistent settings, the join with
		// nickName, the subject and the nickname change applied.
		try{
                muc = new MultiUserChat(connection, jabberID);
                muc.create(jabberID);
                muc.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
                setMultiUserChatConfig(muc);
                muc.join(nickName);
                muc.changeSubject(subject);
                muc.changeNickname(nickName);
                
                // Registers the muc#user provider and this fragment as an invitation listener
                // again, this time on the connection passed in rather than the shared one.
                ProviderManager.addExtensionProvider("x", "http://jabber.org/protocol/muc#user", new MUCUserProvider());
				MultiUserChat.addInvitationListener(connection, this);
				
                muc.addInvitationRejectionListener(new InvitationRejectionListener() {
                	@Override
                	public void invitationDeclined(String invitee, String reason) {
                		Log.i("cmp","invitationDeclined");
                	}
                	
                });
				new DatabaseManager(context);
	        // Runs only after every room step succeeded, because any earlier exception jumps
	        // straight to the catch below.
	        setBookMark();
			}catch(Exception e){
		e.printStackTrace();
			}
	}
	
	
	/**
	 * nextInt's bound is exclusive, so the result lies between 0 and 24998.
	 */
	public int randomNumber(){
		Random rand = new Random();

		 return rand.nextInt(24999);
	}
	
	/**
	 * Despite the name, this configures and publishes to a pubsub node on the shared connection.
	 * The submit form turns off persistent items, turns on payload delivery and sets open access.
	 * The node is then created, configured with that form, and one simple XML payload item is
	 * published; any error is printed.
	 */
	public void setBookMark(){
		
		   try{
			    		new Bookmarks();

		   		 	ConfigureForm submitForm = new ConfigureForm(FormType.submit);
			        submitForm.setPersistentItems(false);
				   	submitForm.setDeliverPayloads(true);
				   	submitForm.setAccessModel(AccessModel.open);

				   	PubSubManager pubSubManager = new PubSubManager(XMPPConnectService.connection, "pubsub.xmpp.example");
				   	LeafNode leaf = pubSubManager.createNode("TestNode");
				   	leaf.sendConfigurationForm(submitForm);
				   	  SimplePayload payLoad = new SimplePayload("elementname", "pubsub:testnode:elementname", "<elementname>my content</elementname>");
					  PayloadItem<SimplePayload> item = new PayloadItem<SimplePayload>(payLoad);
					  leaf.publish(item);

		   }catch(Exception e){
			   
			   e.printStackTrace(); 
		   }
	}
	/**
	 * Invites the user, grants them admin, then discovers the room's items and adds an autojoin
	 * conference bookmark for the room. The bookmark's nickname is the shared connection's own
	 * user.
	 */
	public void sendInvite(MultiUserChat multiChat,String toUser){
		   try{
			   multiChat.invite(toUser, "aaabb");
			   multiChat.grantAdmin(toUser);
			   String rooms = multiChat.getRoom();
			   multiChat.getOccupants();
			   ServiceDiscoveryManager discoManager = ServiceDiscoveryManager.getInstanceFor(XMPPConnectService.connection);
			   DiscoverItems discoItems = discoManager.discoverItems(rooms);
			   discoItems.getItems();
			   new Bookmarks();
			   BookmarkManager bm = BookmarkManager.getBookmarkManager(XMPPConnectService.connection);
			   bm.addBookmarkedConference("aabb", rooms, true, XMPPConnectService.connection.getUser(), "success");
			   Log.i("@@@");
		   }catch(SmackException.NotConnectedException e){
			   e.printStackTrace();
		   }catch(XMPPException.XMPPErrorException e){
			   e.printStackTrace();
		   }catch(SmackException.NoResponseException e){
			   e.printStackTrace();
		   }catch(XMPPException e){
			   e.printStackTrace();
		   }catch(SmackException e){
			   e.printStackTrace();
		   }
	}

		/**
		 * createAnswerForm copies the room's configuration fields, so only the public-room and
		 * persistent-room answers differ from the server's defaults; failures are printed and
		 * leave the room as it was.
		 */
		private void setMultiUserChatConfig(MultiUserChat multiUserChat) {
	        try {
	            Form form = multiUserChat.getConfigurationForm();
	            Form submitForm = form.createAnswerForm();
	            submitForm.setAnswer("muc#roomconfig_publicroom", true);
	            submitForm.setAnswer("muc#roomconfig_persistentroom", true);
	            multiUserChat.sendConfigurationForm(submitForm);
	        } catch (Exception e) { e.printStackTrace(); }
	    }
	
	@Override
	public void onClick(View view) {
		if (view == btnDone) {
			strSubject = edtSubject.getText().toString();
			// The trimmed text must be non-empty, but strSubject keeps the untrimmed text that is
			// passed on.
			if (strSubject != null && strSubject.trim().length() > 0) {
                        ByteArrayOutputStream stream  = new  ByteArrayOutputStream ();
                        ByteArrayOutputStream stream_thumb  = new  ByteArrayOutputStream ();
                        if (thePic != null) {
                            // PNG is lossless, so the quality argument of 100 has no effect on
                            // these bytes.
                            thePic.compress(Bitmap.CompressFormat.PNG, 100,stream );
                            theThumbPic.compress(Bitmap.CompressFormat.PNG, 100,stream_thumb );
                            LinphoneActivity.instance().addGroupParticipantPage(strSubject,stream.toByteArray(),stream_thumb.toByteArray());
                            
                        }
                        else
                        {
                        	LinphoneActivity.instance().addGroupParticipantPage(strSubject);
                        	
                        }
			}
		} 
		// The camera availability check gates the whole chooser, so without a camera app even the
		// gallery option is never offered.
		if (view == groupIcon) {
			try {
				Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			    if (takePicture.resolveActivity(context.getPackageManager()) != null) {
			    	selectImageForEdition();
			    }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Gets the file system path of the image behind a content uri.
	 * @param context context used for resolving the content
	 * @param contentUri the uri to query
	 * @return the file path
	 */
	 public String getRealPathFromURI(Context context, Uri contentUri)
     {
         // Only the first row's DATA column is read. A null cursor makes getColumnIndexOrThrow
         // throw, and an empty one makes getString throw, while finally still closes any cursor
         // that was opened.
         Cursor cursor = null;
         try
         {
             String[] proj = {MediaStore.Images.Media.DATA};
             cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
             int column_index = cursor
                     .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
             cursor.moveToFirst();
             return cursor.getString(column_index);
         }
         finally
         {
             if (cursor != null)
             {
                 cursor.close();
             }
         }
     }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	   // Cancelled or failed results leave all image fields as they were.
	   if (resultCode == Activity.RESULT_OK) {

		      if (requestCode == REQUEST_CODE_TAKE_FROM_CAMERA) {
		             File file = new File(Environment.getExternalStorageDirectory().toString());
		            File[] files = file.listFiles();
		            // listFiles returns null when the directory cannot be listed, so an empty
		            // array is substituted and the loop is skipped.
		            for (File temp : files != null ? files : new File[0]) {
		                if (temp.getName().equals("temp.png")) {
		                    file = temp;
		                    break;
		                }
		            }
		           try {
		        	   timeStamp = String.valueOf(System.currentTimeMillis());
		        	   String test = null;

		    	        String[] filePathColumn = {MediaStore.Images.Media.DATA};

		    	        // The captured photo is located through mCapturedImageURI, the media store
		    	        // row that selectImageForEdition created and handed to the camera as its
		    	        // output.
		    	        Cursor cursor = context.getContentResolver().query(mCapturedImageURI,
		                    filePathColumn, null, null, null);
		            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

		            cursor.moveToFirst();

		    	         test = cursor.getString(columnIndex);
		    	         cursor.close();
		     
		       	 	// The name parts set here are reused by the crop-result branch when it saves
		       	 	// the cropped image and its thumbnail.
		       	 	numberWithoutPlusSymbol = user_number.replace("+", "");

		       	 	PIC_NAME = numberWithoutPlusSymbol + "_actual_" + timeStamp + ".png";
	                 
		       	    BitmapFactory.Options options = new BitmapFactory.Options();
		    		// inSampleSize 4 keeps a quarter of each dimension, so a 4000x3000 photo
		    		// decodes as 1000x750.
		    		options.inSampleSize = 4;
		  		    bitmap = BitmapFactory.decodeFile(test, options);
		  		 ByteArrayOutputStream bos = new ByteArrayOutputStream();

					bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos);
	       	 					
	       		    // insertImage returns a content URI string, which is converted to a file path
	       		    // because the crop activity takes IMAGE_PATH as a path.
	       		    pathCrop = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, PIC_NAME, null);
	       		    PathCropActual = getRealPathFromURI(context, Uri.parse(pathCrop));
	       		                
	       		    runCropImage(PathCropActual);   // call to crop intent   
					
		           } catch (Exception e) {
		               e.printStackTrace();
		           }
		      }
		      // Request code 6 comes from runCropImage, and the crop activity reports the cropped
		      // file under the "image-path" extra.
		      if (requestCode == 6) {
	   		
		   			String path = data.getStringExtra("image-path");
		   			if (path== null) {
		   				// Without a cropped file the placeholder is shown, and thePic keeps its
		   				// earlier value.
		   				groupIcon.setImageResource(R.drawable.profile_pic_holder);
		   				
		   			}  else {
		   				 thePic = BitmapFactory.decodeFile(path);

		   				 RoundImage roundImage = new RoundImage(thePic);
			 
						 groupIcon.setImageDrawable(roundImage);
		   				ByteArrayOutputStream bos = new ByteArrayOutputStream();
			            thePic.compress(Bitmap.CompressFormat.PNG, 80, bos);
		   				
		   				// The cropped image is saved under the PIC_NAME chosen in the camera or
		   				// gallery step.
		   				String pathActual = MediaStore.Images.Media.insertImage(context.getContentResolver(), thePic, PIC_NAME, null);
		   				amazonPathActual =getRealPathFromURI(context, Uri.parse(pathActual));
		   				
		   				bArray =bos.toByteArray();
		   				BitmapFactory.Options boundthumb = new BitmapFactory.Options();
		   				// The thumbnail is decoded again from the cropped file at half scale, so a
		   				// 600x600 crop gives a 300x300 thumbnail.
		   				boundthumb.inSampleSize = 2;
		   			    theThumbPic = BitmapFactory.decodeFile(path, boundthumb);
		   				// Holds the full image name without its ".png" extension.
		   				time =   numberWithoutPlusSymbol + "_actual_" + timeStamp;
		   				
		   				THUMB_NAME = numberWithoutPlusSymbol + "_thumbnail_" + timeStamp + ".png";

		   				ByteArrayOutputStream bos_thum = new ByteArrayOutputStream();

		   				// As with the other PNG calls, the quality value 40 does not change the
		   				// output.
		   				theThumbPic.compress(Bitmap.CompressFormat.PNG, 40, bos_thum);
		   				bArray_thum =bos_thum.toByteArray();
		   				pathThumbnail = MediaStore.Images.Media.insertImage(context.getContentResolver(),theThumbPic , THUMB_NAME, null);
		   				amazonPathThumb = getRealPathFromURI(context, Uri.parse(pathThumbnail));

		   				Log.i("wave", "eee amazonPathThumb >> "+amazonPathThumb);
		   		
		   		}
		        }
	      // Request code 12 comes from the gallery option in selectImageForEdition.
	      if (requestCode == 12) {
          
	         Uri selectedImage = data.getData();
          
	         String [] filePath = { MediaStore.Images.Media.DATA };
	         Cursor c = context.getContentResolver().query(selectedImage, filePath, null, null, null);
	         c.moveToFirst();
	         // getColumnIndex returns -1 when the column is missing, which makes the next
	         // getString call fail.
	         int columnIndex = c.getColumnIndex(filePath[0]);
	         String picturePath = c.getString(columnIndex);
	         c.close();
        
	         PATH = picturePath;
	         timeStamp = String.valueOf(System.currentTimeMillis());
             numberWithoutPlusSymbol = user_number.replace("+", "");
             PIC_NAME = (numberWithoutPlusSymbol + "_actual_" + timeStamp + ".png");
	         BitmapFactory.Options boundsize = new BitmapFactory.Options();
	         // The 350-pixel check is applied after halving, so the original needs about 700x700.
	         // An 800x600 picture decodes as 400x300, fails the height test and only shows the
	         // toast.
	         boundsize.inSampleSize = 2;
	         Bitmap picked = BitmapFactory.decodeFile(picturePath, boundsize);
	         // the picked image has to be at least 350x350 before it can be cropped
	         if (picked.getWidth() >= 350 && picked.getHeight() >= 350) {
	             bos2 = new ByteArrayOutputStream();
	             picked.compress(Bitmap.CompressFormat.PNG, 80, bos2);
	             
	             pathCrop = MediaStore.Images.Media.insertImage(context.getContentResolver(), picked, PIC_NAME, null);
	       		 PathCropActual = getRealPathFromURI(context, Uri.parse(pathCrop));
	       		                
	       		 runCropImage(PathCropActual);   // call to crop intent   
	             
	         } else {
                 Toast.makeText(context, context.getResources().getString(R.string.bitmap_length_short),Toast.LENGTH_LONG).show();
	         }
	    }
                   
           }
		}
	
	
	 /* Crops a square from the center of the bitmap.
     *
     * @param srcBmp
     * @return
     */

	public Bitmap cropBitmap(Bitmap srcBmp) {
		// Keeps the largest centered square. A 400x300 source yields a 300x300 square starting at
		// x = 200 - 150 = 50; a 300x400 source starts at y = 50 instead.
		Bitmap dstBmp; 
		  if (srcBmp.getWidth() >= srcBmp.getHeight()){

		    dstBmp = Bitmap.createBitmap(
		    		srcBmp, 
		    		srcBmp.getWidth()/2 - srcBmp.getHeight()/2,
		         0,
		   		srcBmp.getHeight(), 
		   		srcBmp.getHeight()
		       );

		  }else{

		    dstBmp = Bitmap.createBitmap(
		       srcBmp, 
		       0, 
		       srcBmp.getHeight()/2 - srcBmp.getWidth()/2,
		       srcBmp.getWidth(),
				srcBmp.getWidth() 
		       );
}

  return dstBmp;
}
	  
	  /**
	   * ASPECT_X and ASPECT_Y both equal 2, which gives a square crop. The result arrives in
	   * onActivityResult under request code 6.
	   */
	  public void runCropImage(String imagePath) {
	        
	        Intent intent = new Intent(context,CropImage.class);
	        
	        intent.putExtra(CropImage.IMAGE_PATH, imagePath);
	        intent.putExtra(CropImage.SCALE, true);
	        
	        intent.putExtra(CropImage.ASPECT_X, 2);
	        intent.putExtra(CropImage.ASPECT_Y, 2);
	        
	        startActivityForResult(intent,6);
	    }
	  
	/**
	 * Offers the gallery with request code 1 and the camera with request code 2; the camera intent
	 * here carries no EXTRA_OUTPUT.
	 */
	private void startDialog() {
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(
                        getActivity());
        myAlertDialog.setTitle("Upload Pictures Option");
        myAlertDialog.setMessage("How do you want to set your picture?");
        myAlertDialog.setPositiveButton("Gallery",
                        new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                        Intent pictureActionIntent = null;

                                        pictureActionIntent = new Intent(
                                                        Intent.ACTION_PICK,
                                                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        startActivityForResult(
                                                        pictureActionIntent,
                                                        1);

                                }
                        });
        myAlertDialog.setNegativeButton("Camera",
                        new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(
                                                        MediaStore.ACTION_IMAGE_CAPTURE);
                                        startActivityForResult(intent, REQUEST_CODE_TAKE_FROM_CAMERA);

                                }
                        });
        myAlertDialog.show();

}
        
    /**
     * Shows a chooser with two options. The gallery option starts request 12. The camera option
     * first inserts an empty media store row titled temp.png and passes its URI as EXTRA_OUTPUT,
     * so the camera writes the photo there and the camera branch can read it back.
     */
    private void selectImageForEdition(){
        
        	   final CharSequence[] options = new CharSequence[] { "Take Photo", "Choose from Gallery" };
        	 
        	builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Add Photo");
                 
        builder.setItems(options, new DialogInterface.OnClickListener() {
        	@Override
            public void onClick(DialogInterface dialog, int item) {
           
                if (options[item].equals("Choose from Gallery")) {
                
                	Intent pictureActionIntent = null;
                
                		pictureActionIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    pictureActionIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                    startActivityForResult(pictureActionIntent,12);

                    } else if (options[item].equals("Take Photo")) {
                             String filePath = "temp.png";
                                     
                             ContentValues values = new ContentValues();
                             values.put(MediaStore.Images.Media.TITLE, filePath);
                             // The URI is kept in a field because the camera result carries no
                             // data of its own that onActivityResult reads.
                             mCapturedImageURI = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);                                    	
                             Intent pictureActionIntent = null;
                             pictureActionIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                             pictureActionIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
                             
                             startActivityForResult(pictureActionIntent,REQUEST_CODE_TAKE_FROM_CAMERA);


                    } else if (options[item].equals("Delete profile picture")) {
                    	
                    }
                }
            });
            
            // The dialog is kept in a field, so only the latest chooser remains reachable.
            alert = builder.create();

            alert.show();
    }
    
	/**
	 * The body is empty, so incoming room invitations are received but ignored.
	 */
	@Override
	public void invitationReceived(XMPPConnection conn, String roomName,
			String inviter, String reason, String password, Message message) {
	}

	
}
