/*
 * Lets a user replace a group's image and tells the group about it. Tapping the image opens a
 * camera or gallery chooser; the picture is downsampled, saved to the media store and passed to a
 * cropper, and the cropped result is shown rounded and uploaded. Request codes chain the steps: 2
 * (camera) and 12 (gallery) both lead to runCropImage, whose result comes back as 6, and 6 starts
 * UploadBucket. The background task uploads the thumbnail first and the full image second, then
 * posts a JSON message with both presigned links to the room joined in onCreate and opens the
 * group info screen. Fields such as timeStamp, numberWithoutPlusSymbol and PIC_NAME carry state
 * between these separate callbacks.
 */
package com.app.wave.chat.group;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.NetworkOnMainThreadException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.app.wave.ConnectMEPlus;
import com.app.wave.R;
import com.app.wave.RoundImage;
import com.app.wave.chat.utils.DateTimeUtils;
import com.app.wave.chat.utils.InternetUtils;
import com.app.wave.service.XMPPConnectService;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;
import org.linphone.mediastream.Log;

/**
 * Lets the user pick a new group image (camera or gallery), crop it and
 * upload it to the bucket, then announces the new image in the group's
 * multi-user chat room.
 */

public class EditGroupImageActivity extends Activity implements View.OnClickListener {
    private ImageView icon;
    private String jabberId;
    private String login_number;
    private Bitmap bitmapUnknown;
    public MultiUserChat multiUserChat;
    /**
     * Content URI of the empty media-store row the camera writes into; set before the camera
     * starts and read when request 2 returns.
     */
    Uri mCapturedImageURI = null;
    /**
     * Millisecond time set when a picture is chosen (request 2 or 12) and later used by request 6
     * to build THUMB_NAME.
     */
    String timeStamp = "";
    /**
     * Reassigned at each step; its last value (set by request 6) is the bucket object key and the
     * file name under /wave used by both uploads.
     */
    private String PIC_NAME = "";
    private String numberWithoutPlusSymbol = "";
    private String THUMB_NAME = "";
    private String PATH = "";
    private String user_number = "";
    private String pathCrop = null;
    private String PathCropActual = null;
    private String pathThumbnail = null;
    AlertDialog.Builder builder;
    AlertDialog alert;
    ByteArrayOutputStream bos2 = null;
    private String amazonPathThumb = null;
    private String amazonPathActual = null;
    private byte[] bArray = null;
    private byte[] bArray_thum = null;
    /**
     * Presigned link to the full image, set by uploadActualImage just before the group message is
     * built.
     */
    public URL imageUrlToSend = null;
    private Bitmap thePic = null;
    private Bitmap theThumbPic = null;
    /**
     * Presigned link to the thumbnail, set by uploadThumbImage; uploadActualImage reads it, so the
     * thumbnail upload must run first.
     */
    public URL thumbUrlToSend = null;
    /**
     * Replaced with a new client by initializeBucket at the start of each upload.
     */
    AmazonS3Client s3Client;

    /**
     * Joins the group room with the login number as nickname, on a background thread so that a slow
     * chat server does not hold up the screen. Join failures are only printed, so
     * multiUserChat may stay unjoined and later sends can fail.
     */
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        setContentView(R.layout.profile_view);

        Bundle extras = getIntent().getExtras();
        setTitle("Change group subject");

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Both fields read the same preference: login_number serves as room nickname and sender,
        // and user_number, with '+' removed, prefixes file names.
        this.login_number = sharedPrefs.getString(getString(R.string.connectmeuser), "");
        this.user_number = sharedPrefs.getString(getString(R.string.connectmeuser), "");

        if (extras != null) {
            jabberId = extras.getString("jabberID");
        }
        bitmapUnknown = BitmapFactory.decodeResource(this.getApplicationContext().getResources(), R.drawable.default_icon_contact);
        icon = (ImageView) findViewById(R.id.profile_image_fullscreen);
        icon.setOnClickListener(this);

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar2);
        progressBar.setVisibility(View.INVISIBLE);

        File imgFile = new File(Environment.getExternalStorageDirectory().toString() + "/wave/" + jabberId.substring(0, jabberId.indexOf("@")) + ".PNG");
        // With no cached file the view keeps whatever image the layout gives it.
        if (imgFile.exists()) {
            Bitmap bmp;
            bmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            if (bmp != null) {
                // Square centre crop first, so the rounded drawable is built from a square
                // picture.
                bmp = cropBitmap(bmp);
                RoundImage roundedImage = new RoundImage(bmp);
                icon.setImageDrawable(roundedImage);
            } else {
                // A cached file that cannot be decoded falls back to the bundled default contact
                // icon.
                Bitmap newbitmapUnknown = cropBitmap(bitmapUnknown);
                RoundImage roundedImage = new RoundImage(newbitmapUnknown);
                icon.setImageDrawable(roundedImage);
            }
        }//imgfile exists
        new Thread(new Runnable() {
        @Override
        public void run() {
        try {
            multiUserChat = new MultiUserChat(XMPPConnectService.connection, jabberId);
            multiUserChat.createOrJoin(login_number);
        } catch (SmackException.NoResponseException e) {
            e.printStackTrace();
        } catch (XMPPException.XMPPErrorException e) {
            e.printStackTrace();
        } catch (SmackException e) {
            e.printStackTrace();
        }
        }
        }).start();
    }

    /**
     * Cuts the largest centred square: for 400x300 the x offset is 200-150=50, giving 300x300; for
     * 300x400 the y offset is 50 instead.
     */
    public Bitmap cropBitmap(Bitmap srcBmp) {
        Bitmap dstBmp;
        if (srcBmp.getWidth() >= srcBmp.getHeight()) {
            dstBmp = Bitmap.createBitmap(srcBmp, srcBmp.getWidth() / 2 - srcBmp.getHeight() / 2, 0, srcBmp.getHeight(), srcBmp.getHeight());
        } else {
            dstBmp = Bitmap.createBitmap(srcBmp, 0, srcBmp.getHeight() / 2 - srcBmp.getWidth() / 2, srcBmp.getWidth(), srcBmp.getWidth());
        }
        return dstBmp;
    }

    @Override
    public void onClick(View v) {
        // Only the image view registers this listener, so every tap opens the chooser.
        if (v == icon) {
            selectImageForEdition();
        }
    }

    private void selectImageForEdition() {
        final CharSequence[] options = {"Take Photo", "Choose from Gallery"};

        builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Photo");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // Branches are chosen by comparing the tapped label with the same literals used in
                // options.
                if (options[item].equals("Take Photo")) {
                    String fileName = "temp.png";
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, fileName);
                    // Inserting an empty row gives the camera a URI to write the full-size photo
                    // into, instead of returning only a small bitmap.
                    mCapturedImageURI = EditGroupImageActivity.this.getApplicationContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
                    // Code 2 marks a camera result in onActivityResult.
                    startActivityForResult(intent, 2);
                } else if (options[item].equals("Choose from Gallery")) {
                    Intent pictureActionIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // Code 12 marks a gallery pick in onActivityResult.
                    startActivityForResult(pictureActionIntent, 12);
                } else if (options[item].equals("Delete profile picture")) {
                }
            }
        });
        alert = builder.create();
        alert.show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results fall through, so nothing changes and no upload starts.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                File[] files = new File(Environment.getExternalStorageDirectory().toString()).listFiles();
                for (File file : files) {
                    if (file.getName().equals("temp.png")) {
                        break;
                    }
                }
                try {
                    // These two values must be set now because request 6 builds THUMB_NAME from
                    // them after the crop returns.
                    timeStamp = String.valueOf(System.currentTimeMillis());
                    String[] projection = {MediaStore.Images.Media.DATA};
                    // Turns the camera's content URI into a file path by reading the DATA column
                    // of its first row.
                    Cursor cursor = EditGroupImageActivity.this.getApplicationContext().getContentResolver().query(mCapturedImageURI, projection, null, null, null);
                    final int column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    String capturedImageFilePath = cursor.getString(column_index_data);
                    this.numberWithoutPlusSymbol = user_number.replace("+", "");
                    this.PIC_NAME = jabberId + ".PNG";
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    // Decodes at a quarter of each side, so a 4000x3000 photo becomes 1000x750,
                    // keeping memory low.
                    bounds.inSampleSize = 4;
                    Bitmap bitmap = BitmapFactory.decodeFile(capturedImageFilePath, bounds);

                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 80, bos);
                    // insertImage returns a content URI as a string; it is turned back into a file
                    // path because the cropper is given a path.
                    pathCrop = MediaStore.Images.Media.insertImage(EditGroupImageActivity.this.getApplicationContext().getContentResolver(), bitmap, PIC_NAME, null);
                    PathCropActual = getRealPathFromURI(EditGroupImageActivity.this.getApplicationContext(), Uri.parse(pathCrop));
                    runCropImage(PathCropActual);
                } catch (Exception e) {
                    // Any failure here (no cursor row, undecodable file) is only printed, and the
                    // crop screen never opens.
                    e.printStackTrace();
                }
            }

            if (requestCode == 6) {
                PIC_NAME = jabberId.substring(0, jabberId.indexOf("@")) + ".PNG";
                String path = data.getStringExtra("image-path");

                // A crop that returns no path shows the placeholder and skips the upload.
                if (path == null) {
                    icon.setImageResource(R.drawable.profile_pic_holder);
                    return;
                }
                thePic = BitmapFactory.decodeFile(path);
                RoundImage roundedImage = new RoundImage(thePic);
                icon.setImageDrawable(roundedImage);
                ByteArrayOutputStream bos_profile = new ByteArrayOutputStream();
                thePic.compress(Bitmap.CompressFormat.PNG, 80, bos_profile);

                // The media store gets its own copy of the cropped picture, and its file path is
                // kept in amazonPathActual.
                final String pathActual = MediaStore.Images.Media.insertImage(EditGroupImageActivity.this.getApplicationContext().getContentResolver(), thePic, PIC_NAME, null);
                amazonPathActual = getRealPathFromURI(EditGroupImageActivity.this.getApplicationContext(), Uri.parse(pathActual));
                bArray = bos_profile.toByteArray();
                BitmapFactory.Options boundthumb = new BitmapFactory.Options();
                // Thumbnail is decoded at half size from the same crop, so a 600x600 crop gives
                // 300x300.
                boundthumb.inSampleSize = 2;
                theThumbPic = BitmapFactory.decodeFile(path, boundthumb);
                final String ACTUAL_NAME = this.numberWithoutPlusSymbol + "_actual_" + this.timeStamp;
                // For user "+4412" and timeStamp "1234" this yields "4412_thumbnail_1234.png".
                THUMB_NAME = this.numberWithoutPlusSymbol + "_thumbnail_" + this.timeStamp + ".png";
                ByteArrayOutputStream bos_thum = new ByteArrayOutputStream();
                theThumbPic.compress(Bitmap.CompressFormat.PNG, 40, bos_thum);
                bArray_thum = bos_thum.toByteArray();

                pathThumbnail = MediaStore.Images.Media.insertImage(EditGroupImageActivity.this.getApplicationContext().getContentResolver(), theThumbPic, THUMB_NAME, null);
                amazonPathThumb = getRealPathFromURI(EditGroupImageActivity.this.getApplicationContext(), Uri.parse(pathThumbnail));

                //after sending to amazon bucket proceed to next screen
                UploadBucket uploadBucket = new UploadBucket(thePic, theThumbPic, jabberId.substring(0, jabberId.indexOf("@")), "");
                // The bitmaps go in through the constructor, so execute takes no arguments; thePic
                // becomes the task's thumbnail field and theThumbPic its thumbImage field.
                uploadBucket.execute();
                Log.i("wave", "eee amazonPathThumb >> " + amazonPathThumb);
            }//request = 6

            if (requestCode == 12) {
                Uri selectedImage = data.getData();
                String[] filePath = {MediaStore.Images.Media.DATA};
                // Resolves the picked gallery URI to a file path via the DATA column; this branch
                // has no try block, so failures here propagate.
                Cursor c = EditGroupImageActivity.this.getApplicationContext().getContentResolver().query(selectedImage, filePath, null, null, null);
                c.moveToFirst();
                int columnIndex = c.getColumnIndex(filePath[0]);
                String picturePath = c.getString(columnIndex);

                this.PATH = picturePath;
                // Timestamp and number are set here as in the camera branch, for request 6 to use
                // after the crop.
                this.timeStamp = String.valueOf(System.currentTimeMillis());
                this.numberWithoutPlusSymbol = user_number.replace("+", "");
                PIC_NAME = this.numberWithoutPlusSymbol + "_actual_" + this.timeStamp + ".png";
                BitmapFactory.Options boundsize = new BitmapFactory.Options();
                // Decoded at half of each side before being stored and passed to the cropper.
                boundsize.inSampleSize = 2;
                theThumbPic = BitmapFactory.decodeFile(picturePath, boundsize);
                bos2 = new ByteArrayOutputStream();
                theThumbPic.compress(Bitmap.CompressFormat.PNG, 80, bos2);
                pathCrop = MediaStore.Images.Media.insertImage(EditGroupImageActivity.this.getApplicationContext().getContentResolver(), theThumbPic, PIC_NAME, null);
                // The cropper receives the path of this saved copy, not the original gallery file.
                PathCropActual = getRealPathFromURI(EditGroupImageActivity.this.getApplicationContext(), Uri.parse(pathCrop));
                runCropImage(PathCropActual);
            }
        }
    }

    /**
     * Opens the cropper with equal aspect values (2:2), which gives a square crop; the result
     * returns as request 6.
     */
    public void runCropImage(String image) {
        Intent intent = new Intent(EditGroupImageActivity.this.getApplicationContext(), CropImage.class);
        intent.putExtra("image-path", image);
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", 2);
        intent.putExtra("aspectY", 2);
        this.startActivityForResult(intent, 6);
    }

    /**
     * Returns the DATA column of the first row; the cursor is closed in finally even on error, and
     * a null cursor raises an exception the caller must handle.
     */
    private String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    //profile image upload to bucket
    public void uploadActualImage(Bitmap images) {
        try {
            ArrayList<String> list = new ArrayList<String>();
            final Bitmap finalImages = images;
            // Each call builds a fresh client, so upload order does not depend on shared client
            // state.
            initializeBucket();
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(finalImages, 100, 100, false);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("ddMMyyhhmmss");
            String formattedDate = df.format(c.getTime());
            Log.i("awsimage", "awsimage" + PIC_NAME);
            // The file that is uploaded is this media-store copy, found by resolving the returned
            // URI to a path.
            String pathCrop = MediaStore.Images.Media.insertImage(this.getApplicationContext().getContentResolver(), finalImages, PIC_NAME, null);
            // Also writes a full-quality PNG to /wave/PIC_NAME, the file onCreate shows the next
            // time the screen opens.
            FileOutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory().toString() + "/wave/" + PIC_NAME);
            finalImages.compress(Bitmap.CompressFormat.PNG, 100, out);
            String urlPicToUpload = getRealPathFromURI(this.getApplicationContext(), Uri.parse(pathCrop));
            Date dates = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(dates);
            // The presigned link stays valid for six months from now.
            cal.add(Calendar.MONTH, 6);
            Date expirationDate = cal.getTime();
            ResponseHeaderOverrides override = new ResponseHeaderOverrides();
            // Requests through the link are answered with an image/png content type.
            override.setContentType("image/png");
            GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest(ConnectMEPlus.BUCKET_NAME, PIC_NAME);
            urlRequest.setExpiration(expirationDate);
            urlRequest.setResponseHeaders(override);

            // The link is signed on the client without a network call, so it exists even when the
            // upload below is skipped.
            URL url = s3Client.generatePresignedUrl(urlRequest);
            String code = URLEncoder.encode(url.toString(), "UTF-8");
            // When ConnectMEPlus.isLocation is true nothing is uploaded, but the link is still
            // stored and sent.
            if (!ConnectMEPlus.isLocation) {
                PutObjectRequest por = new PutObjectRequest(ConnectMEPlus.BUCKET_NAME, PIC_NAME, new File(urlPicToUpload));
                s3Client.putObject(por);
            }
            this.imageUrlToSend = url;

            JSONObject hiddenMessageJSON = new JSONObject();
            Log.i("wave", "TESTYYY hiddenMessageJSON imageUrlToSend >> " + imageUrlToSend.toString().substring(0, 31));
            // thumbUrlToSend comes from uploadThumbImage; if it is still null, the exception is
            // caught below and no message is sent.
            Log.i("wave", "TESTYYY hiddenMessageJSON thumbnailImageURL >> " + thumbUrlToSend.toString().substring(0, 31));
            hiddenMessageJSON.put("actualImageURL", imageUrlToSend.toString().substring(0, 31));
            hiddenMessageJSON.put("thumbnailImageURL", thumbUrlToSend.toString().substring(0, 31));
            // Date and time are recorded separately, each as a string.
            hiddenMessageJSON.put("date", String.valueOf(DateTimeUtils.getCurrentDate()));
            hiddenMessageJSON.put("time", String.valueOf(DateTimeUtils.getCurrentTime()));
            String hiddenMessage = hiddenMessageJSON.toString();

            final Message message = new Message(jabberId, Message.Type.groupchat);
            message.setBody(hiddenMessage);
            // Sender is the user's own address built from the login number and the chat host.
            message.setFrom(login_number + "@" + XMPPConnectService.XMPP_HOST);
            message.setTo(jabberId);
            // multiUserChat is assigned on the thread started in onCreate; while it is null the
            // message is dropped without notice.
            if (multiUserChat != null) multiUserChat.sendMessage(message);

        } catch (UnsupportedEncodingException e) {
            // Errors are only printed; the user is not told, and UploadBucket still moves on to
            // the group info screen.
            e.printStackTrace();
        } catch (NetworkOnMainThreadException n) {

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If construction fails, s3Client keeps its previous value (null on the first call), and the
     * caller's generic catch handles the failure that follows.
     */
    private void initializeBucket() {
        try {
            s3Client = new AmazonS3Client(new BasicAWSCredentials(ConnectMEPlus.MY_ACCESS_KEY_ID, ConnectMEPlus.MY_SECRET_KEY));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as uploadActualImage under the same PIC_NAME key, but it only records its link in
     * thumbUrlToSend and sends no message.
     */
    public void uploadThumbImage(Bitmap images) {
        try {
            ArrayList<String> list = new ArrayList<String>();
            final Bitmap finalImages = images;
            initializeBucket();
            Bitmap resizedBitmap = Bitmap.createScaledBitmap(finalImages, 100, 100, false);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bytes);
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("ddMMyyhhmmss");
            String formattedDate = df.format(c.getTime());
            Log.i("awsimage", "awsimage" + PIC_NAME);
            String pathCrop = MediaStore.Images.Media.insertImage(this.getApplicationContext().getContentResolver(), finalImages, PIC_NAME, null);
            FileOutputStream out = new FileOutputStream(Environment.getExternalStorageDirectory().toString() + "/wave/" + PIC_NAME);
            finalImages.compress(Bitmap.CompressFormat.PNG, 100, out);
            String urlPicToUpload = getRealPathFromURI(this.getApplicationContext(), Uri.parse(pathCrop));
            Date dates = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(dates);
            cal.add(Calendar.MONTH, 6);
            Date expirationDate = cal.getTime();
            ResponseHeaderOverrides override = new ResponseHeaderOverrides();
            override.setContentType("image/png");
            GeneratePresignedUrlRequest urlRequest = new GeneratePresignedUrlRequest(ConnectMEPlus.BUCKET_NAME, PIC_NAME);
            urlRequest.setExpiration(expirationDate);
            urlRequest.setResponseHeaders(override);
            URL url = s3Client.generatePresignedUrl(urlRequest);
            String urlpic = URLEncoder.encode(url.toString(), "UTF-8");
            if (!ConnectMEPlus.isLocation) {
                PutObjectRequest por = new PutObjectRequest(ConnectMEPlus.BUCKET_NAME, PIC_NAME, new File(urlPicToUpload));
                s3Client.putObject(por);
            }
            // Stored so that uploadActualImage, run right after, can put it in the group message.
            this.thumbUrlToSend = url;
            Log.i("awsimage", "awsimage thumb >> " + url);
            Log.i("awsimages", "awsimages thumb >> " + urlpic);
            Log.i("awsimages", "awsimages thumb >> " + PIC_NAME);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (NetworkOnMainThreadException n) {
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs both uploads off the main thread, where network calls are allowed, then opens the group
     * info screen on the main thread.
     */
    class UploadBucket extends AsyncTask<Bitmap, String, ArrayList<String>> {
        /**
         * Named as the constructor receives them: thumbnail holds the full cropped picture and
         * thumbImage the half-size one.
         */
        Bitmap thumbnail, thumbImage;
        ProgressDialog progressDialog;
        String uri, jabberID, subject;

        UploadBucket(Bitmap thumbnail, Bitmap thumbImage, String jabberID, String subject) {
            this.thumbImage = thumbImage;
            this.thumbnail = thumbnail;
            this.jabberID = jabberID;
            this.subject = subject;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<String> doInBackground(Bitmap... params) {
            InternetUtils internetUtils = new InternetUtils(EditGroupImageActivity.this.getApplicationContext());
            // When offline both uploads are skipped, but onPostExecute still opens the next
            // screen.
            if (internetUtils.isConnectedToInternet()) {
                // the thumbnail URL must be known before the group message is built
                uploadThumbImage(thumbImage);
                // Runs second because it reads the thumbnail link set by the call above.
                uploadActualImage(thumbnail);
            }

            // Nothing is produced; onPostExecute ignores its argument.
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<String> arg0) {
            // Runs whether the uploads succeeded or not, since their failures are only printed.
            Intent intent = new Intent(EditGroupImageActivity.this, GroupInfoActivity.class);
            // Rebuilds the room address from the local part, e.g. "abc" becomes "abc@conference."
            // followed by the chat host.
            intent.putExtra("jabberID", jabberID + "@conference." + XMPPConnectService.XMPP_HOST);
            EditGroupImageActivity.this.startActivity(intent);
        }
    }
}
