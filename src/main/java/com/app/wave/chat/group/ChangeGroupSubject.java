/*
 * Lets the user edit a group chat's subject and applies it to the XMPP multi-user chat room and
 * the local database. onCreate reads the room JID and current subject from the intent extras and
 * the login number from default shared preferences, fills the text field and opens the keyboard.
 * onClick checks the field and calls changeSubject, which joins the room, sets its subject, sends
 * a JSON info message and updates the database. The group info screen opens only when
 * changeSubject returns true; otherwise a toast is shown.
 */
package com.app.wave.chat.group;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.app.wave.R;
import com.app.wave.chat.utils.DateTimeUtils;
import com.app.wave.chat.utils.InternetUtils;
import com.app.wave.database.DatabaseManager;
import com.app.wave.service.XMPPConnectService;

import java.util.ArrayList;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.json.JSONObject;
import org.linphone.mediastream.Log;

public class ChangeGroupSubject extends Activity implements View.OnClickListener {

    Context context;
    EditText edtSubject;
    Button btnOK;
    Button btnCancel;
    MultiUserChat muc;
    DatabaseManager databaseManager;
    String login_number;

    /**
     * Both start empty. If jabberID has no "@", indexOf returns -1 and substring(0, -1) throws
     * inside changeSubject, whose generic catch turns that into false.
     */
    String jabberID = "";
    String subject = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_grpsub);
        context = getApplicationContext();
        edtSubject = (EditText) findViewById(R.id.edt_subject);
        btnOK = (Button) findViewById(R.id.btn_change_subject_ok);
        btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnOK.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        Bundle bundle = getIntent().getExtras();
        databaseManager = new DatabaseManager(context);
        setTitle("Change group subject");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The login number, defaulting to an empty string, serves as room nickname, JSON sender
        // and the middle part of the message id.
        login_number = prefs.getString(getString(R.string.connectmeuser), "");
        if (bundle != null) {
            jabberID = bundle.getString("jabberID");
            subject = bundle.getString("subject");
        }
        edtSubject.setText(subject);
        Log.i("wave", "the tesing jabberID >> " + jabberID);
        Log.i("wave", "the tesing subject >> " + subject);

        // After this line subject holds the trimmed field text, but changeSubject reads the field
        // again at click time rather than using this value.
        subject = edtSubject.getText().toString().trim();
        edtSubject.requestFocus();
        InputMethodManager imgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard at once so the user can type without tapping the field.
        imgr.toggleSoftInputFromWindow(edtSubject.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
    }


    public boolean changeSubject() {

        try {
            String idOfMessage = new StringBuilder(
                    String.valueOf(String.valueOf(DateTimeUtils.getCurrentTime()))).append("_")
                    .append(login_number).append("_").append(jabberID.substring(0, jabberID.indexOf("@"))).toString();

            JSONObject subjectChangeJson = new JSONObject();
            subjectChangeJson.put("sender", login_number);
            subjectChangeJson.put("date", String.valueOf(DateTimeUtils.getCurrentDate()));
            subjectChangeJson.put("time", String.valueOf(DateTimeUtils.getCurrentTime()));
            subjectChangeJson.put("idOfMessage", idOfMessage);
            subjectChangeJson.put("info_message", "Changed Subject");
            subjectChangeJson.put("idOfMessage", idOfMessage);
            subjectChangeJson.put("changed_subject", edtSubject.getText().toString().trim());


            String subjectChangeMessage = subjectChangeJson.toString();
            // A groupchat message to the room JID, sent from the login number at XMPP_HOST,
            // carries the JSON text as its body.
            Message subjectMessage = new Message(jabberID, Message.Type.groupchat);
            subjectMessage.setBody(subjectChangeMessage);
            subjectMessage.setFrom(login_number + "@" + XMPPConnectService.XMPP_HOST);
            subjectMessage.setTo(jabberID);

            // createOrJoin uses the login number as nickname. The user must be an occupant before
            // changeSubject and sendMessage are accepted.
            muc = new MultiUserChat(XMPPConnectService.connection, jabberID);
            muc.createOrJoin(login_number);

            muc.changeSubject(edtSubject.getText().toString().trim());

            muc.sendMessage(subjectMessage);

            // The database row changes only after every server call has succeeded, so a failure
            // leaves the stored subject untouched.
            databaseManager.changeSubject(edtSubject.getText().toString().trim(), jabberID);
            return true;

        } catch (SmackException.NoResponseException e) {
            e.printStackTrace();
        } catch (XMPPException.XMPPErrorException e) {
            e.printStackTrace();
        } catch (SmackException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        try {
            if (v == btnOK) {
                // A subject made only of spaces passes this check. changeSubject then trims it and
                // sends an empty subject.
                if (edtSubject.getText() != null && !edtSubject.getText().toString().equals("")) {
                    // changeSubject handles its own exceptions; the app moves on to group info only
                    // when the change succeeded.
                    if (changeSubject()) {
                        Intent intent = new Intent(this, GroupInfoActivity.class);
                        intent.putExtra("jabberID", jabberID);
                        startActivity(intent);
                        // finish removes this editor from the back stack, so Back from group info
                        // does not return to it.
                        finish();
                    } else {
                        Toast.makeText(getApplicationContext(), "The subject could not be changed", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Please enter the subject", Toast.LENGTH_SHORT).show();
                }
            }
            if (v == btnCancel) {
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Runs off the main thread. If the device is online, it passes the room JID's local part to
     * changeGroupSubjectToServer. Its Bitmap parameters and its result are not used.
     */
    class ChangeSubjectTask extends AsyncTask<Bitmap, String, ArrayList<String>> {


        String waveId;
        String jabberID;
        String uri;
        ProgressDialog progressDialog;

        ChangeSubjectTask(String jabberID) {
            this.jabberID = jabberID;
        }


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ArrayList<String> doInBackground(
                Bitmap... params) {

            InternetUtils internetUtils = new InternetUtils(context);

            if (internetUtils.isConnectedToInternet()) {
                changeGroupSubjectToServer(jabberID.substring(0, jabberID.indexOf("@")));
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {

        }
    }

    private void changeGroupSubjectToServer(String substring) {

    }
}
