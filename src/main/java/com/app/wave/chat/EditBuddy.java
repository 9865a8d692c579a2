/*
 * Lets the user rename or delete one chat contact. The hosting code must set connection,
 * buddyEmailtoEdit and buddyNametoEdit before the view is created, because onCreateView reads the
 * roster from connection and fills the two text fields from those strings. The edit button sends a
 * roster SET carrying the new name, or the old name when the field is empty. The remove button
 * asks for confirmation, then sends a roster remove and deletes the contact's local database rows.
 * After either succeeds, the fragment pops itself off the back stack and asks LinphoneActivity to
 * rebuild the chat page.
 */
package com.app.wave.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.app.wave.R;
import com.app.wave.WebserviceHelper;
import com.app.wave.chat.utils.DataBaseUtils;
import com.app.wave.service.XMPPConnectService;

import java.util.ArrayList;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.RosterPacket;
import org.linphone.LinphoneActivity;

public class EditBuddy extends Fragment implements View.OnClickListener {

	Context context;
	Button btnEdit, btnRemove;
	EditText edtEmail;
	public EditText	edtName;
	public String buddyNametoEdit = "";
	public String buddyEmailtoEdit = "";
	public XMPPConnection connection;
	/**
	 * Static, so each onCreateView replaces the roster that every instance sees; buddyName reads
	 * it.
	 */
	public static Roster roster;
	DataBaseUtils dbUtils;
	LinearLayout layEditHolder, layHolder1, layHolder2;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

		View view =  inflater.inflate(R.layout.activity_editbuddy, container, false);
		
		context = getActivity();
		((Activity) context).getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        
		edtEmail = (EditText)view.findViewById(R.id.edt_email);
		edtName = (EditText)view.findViewById(R.id.edt_name);
		btnEdit = (Button)view.findViewById(R.id.btn_edit);
		btnRemove = (Button)view.findViewById(R.id.btn_remove);
		layEditHolder = (LinearLayout)view.findViewById(R.id.lay_edit_holder);
		layHolder1 = (LinearLayout)view.findViewById(R.id.lay_holder1);
		layHolder2 = (LinearLayout)view.findViewById(R.id.lay_holder2);
		btnEdit.setOnClickListener(this);
		btnRemove.setOnClickListener(this);
		// Throws if connection was not set before the fragment's view is created.
		roster = connection.getRoster();
		dbUtils = new DataBaseUtils(context);
		// Removing every child first means the two holders end up in the order holder1 then
		// holder2; if they are already children here, detaching them also lets them be re-added,
		// since addView rejects a view that still has a parent.
		layEditHolder.removeAllViews();
		layEditHolder.addView(layHolder1);
		layEditHolder.addView(layHolder2);
		setValues(buddyEmailtoEdit, buddyNametoEdit);
		
		return view;
	}
	  
	@Override
    public void onResume() {
        super.onResume();
    }
	  
	@Override
    public void onPause() {
        super.onPause();
    }
	  
	@Override
    public void onDestroy() {
        super.onDestroy();
    }
	
	public void setValues(String email, String name) {
		edtEmail.setText(email);
		edtName.setText(name);
	}
	
	/**
	 * Sends a roster SET packet whose item type is remove over the chat service's connection. The
	 * result is true whenever the packet is sent without an exception.
	 */
	public static boolean removeBuddy(String jid) {
		boolean result = false;
		try {
			RosterPacket pack = new RosterPacket();
	        pack.setType(IQ.Type.SET);
	        RosterPacket.Item item = new RosterPacket.Item(jid, null);
	        item.setItemType(RosterPacket.ItemType.remove);
	        pack.addRosterItem(item);
	        // Uses the service's shared connection, not this fragment's connection field; any
	        // exception before the next line leaves result false.
	        XMPPConnectService.connection.sendPacket(pack);
	        result = true;
		} catch (Exception e) {
		}
		return result;
	}
	
	/**
	 * Sends a roster SET with the contact's jid, display name and the group "eygroup". It returns
	 * true when sendPacket returns without throwing and false otherwise, so success means only
	 * that the packet was handed off; no server reply is waited for.
	 */
	public boolean editName(String jid, String name) {
		boolean result = false;
		
		try {
			RosterPacket packet = new RosterPacket();
			packet.setType(IQ.Type.SET);	
			RosterPacket.Item item = new RosterPacket.Item(jid,name);
			item.addGroupName("eygroup");
			packet.addRosterItem(item);		
			connection.sendPacket(packet);
			result = true;
		} catch (Exception e) {	
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	/**
	 * Looks up the roster entry for jid and returns its name. When no entry exists,
	 * Roster.getEntry yields null, the name call throws, and the empty string is returned.
	 */
	public String buddyName(String jid) {
		String buddyName = "";
		try {
			RosterEntry entry = roster.getEntry(jid);
			buddyName = entry.getName();
			return buddyName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buddyName;
	}

	@Override
	public void onClick(View v) {
		if(v == btnEdit) {
			// Focuses the name field and hides the soft keyboard using its window token.
			edtName.requestFocus();
			InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edtName.getWindowToken(), 0);
				// A blank field re-sends the original buddyNametoEdit, so the contact keeps its
				// old name but is still written with the group above.
				if(!edtName.getText().toString().equals("")) {
					Log.i("chk-jabber",edtName.getText().toString());
					boolean successfullyEdited = editName(buddyEmailtoEdit,edtName.getText().toString());
					buddyName(buddyEmailtoEdit);
					if(successfullyEdited) {
						try {
							// Pops this fragment first, then rebuilds the chat page; an exception
							// in either step shows the page-load error instead.
							getFragmentManager().popBackStackImmediate();
							LinphoneActivity.instance().addChatPage();
						} catch(Exception ex) {
							ex.printStackTrace();
							Toast.makeText(context, "Error while loading page." , Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(context, "Error occured while editing buddy. Please try again" , Toast.LENGTH_SHORT).show();
					}
				} else {
					boolean successfullyEdited = editName(buddyEmailtoEdit,buddyNametoEdit);
					if(successfullyEdited) {
						try{
							getFragmentManager().popBackStackImmediate();
							LinphoneActivity.instance().addChatPage();
						} catch(Exception ex) {
							ex.printStackTrace();
							Toast.makeText(context, "Error while loading page." , Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(context, "Error occured while editing buddy. Please try again" , Toast.LENGTH_SHORT).show();
					}
				}
		}
		
		// Removal runs only from the Yes button; No just dismisses the dialog.
		if(v == btnRemove) {
			AlertDialog.Builder alert = new AlertDialog.Builder(context);
			alert.setTitle(getResources().getString(R.string.app_name));
			alert.setMessage("Do you want to remove " + edtName.getText() + " from your buddy list?");
            
			alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					removeBuddy();
				}
			});
			alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			alert.show();
        }
	}
	
	/**
	 * Local buddy and status rows are deleted only after the remove packet was sent, so a send
	 * failure leaves the database untouched and shows an error instead.
	 */
	public void removeBuddy() {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edtName.getWindowToken(), 0);
			boolean successfullyRemoved = removeBuddy(buddyEmailtoEdit);
			if(successfullyRemoved) {
				dbUtils.deleteBuddies(buddyEmailtoEdit);
				dbUtils.deleteBuddyStatus(buddyEmailtoEdit);
				try {
					getFragmentManager().popBackStackImmediate();
					LinphoneActivity.instance().addChatPage();
				} catch(Exception ex) {
					ex.printStackTrace();
					Toast.makeText(context, "Error while loading page." , Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(context, "Error occured while removing buddy. Please try again" , Toast.LENGTH_SHORT).show();
			}
	}
	
    //To  remove the Details from the Server..
	class deleteBuddyDetails extends AsyncTask<ArrayList<String>, Void, ArrayList<String>> {
		
		  ArrayList<String> ret;
		  String status, txt;
		  WebserviceHelper service;
		  String buddyname, buddymail;
		  /**
		   * Raw web service response, filled in doInBackground.
		   */
		  public String returnData = "";
		  String username, buddy;
		  
		  /**
		   * Stores the user and contact names that become the two SOAP parameters.
		   */
		  deleteBuddyDetails(String username,String buddy) {
			  this.username=username;
			  this.buddy=buddy;
		  }
			@Override
			protected void onPreExecute() {
				// Created on the UI thread before doInBackground uses it.
				service = new WebserviceHelper();
				ret = new ArrayList<String>();
			}

			@Override
			protected ArrayList<String> doInBackground(ArrayList<String>... passing) {
				
				// Runs on a worker thread. It builds a SOAP call whose action comes from
				// WebserviceHelper.deleteBuddyDetails(false) and whose method name comes from
				// deleteBuddyDetails(true), sends the two parameters, and stores the response in
				// returnData. The list it returns is the empty one made in onPreExecute, and
				// onPostExecute ignores it.
				String NAMESPACE = service.getNamespace();
				String SOAP_ACTION = service.deleteBuddyDetails(false);
				String METHOD_NAME = service.deleteBuddyDetails(true);
				String URL = service.getServiceURL();
				
				Object[][] reqParamArray = { 
						{ "username",username },  { "buddy ", buddy } };

				returnData = service.getHttpTransportResponse(NAMESPACE, SOAP_ACTION, METHOD_NAME, URL,
						reqParamArray, context);
					
				return ret;

			}

			@Override
			protected void onPostExecute(ArrayList<String> result) {
				
			}

	}
	 
}
