/*
 * Lists the user's saved conference calls from DatabaseManager and filters them through a search
 * field. The list is reloaded by GetAllConferences when the view is created and again on every
 * resume. Deleting a conference through the confirm dialog removes its database row and its
 * calendar event, then UpdateAllConferences rebinds the list. context and lstConference are
 * static, and onPause cancels any running load. dbManager is only assigned in a task's
 * onPreExecute, so a load must have started before a delete can use it.
 */
package com.app.wave;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.wave.adapters.ConferenceAdapter;
import com.app.wave.chat.valueholders.ConferenceHolder;
import com.app.wave.database.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

import org.linphone.FragmentsAvailable;
import org.linphone.LinphoneActivity;

public class ConfigurableConferenceDialer extends Fragment {
	
	static Context context;
	EditText edtSearch;
	GetAllConferences getAllConference;
	UpdateAllConferences updateAllConference;
	DatabaseManager dbManager;
	public static ListView lstConference;
	ConferenceAdapter confAdapter;
	TextWatcher searchWatcher;
	SharedPreferences preferences;
	TextView txtNoVal;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_ccm, container, false);
		context = getActivity();
		((LinphoneActivity) context).setTitle("My Conference Calls");
		setHasOptionsMenu(true);
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		edtSearch = (EditText)view.findViewById(R.id.edtSearch);
		edtSearch.requestFocus();
		lstConference = (ListView)view.findViewById(R.id.lstConference);
		txtNoVal = (TextView)view.findViewById(R.id.txt_result);
		if (getActivity() != null) {
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(edtSearch.getWindowToken(), 0);
		}
		getConferencesAndDisplay();
		return view;
	}

	@Override
	public void onDestroyView() {
		// Clears the static fields only when they still point at this view's list, so a newer
		// instance's list is left alone.
		if (getView() != null && lstConference == getView().findViewById(R.id.lstConference)) {
			lstConference = null;
			context = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Leaving this fragment sets LinphoneActivity's current fragment to SLIDER_SETTINGS.
		LinphoneActivity.currentFragment = FragmentsAvailable.SLIDER_SETTINGS;
	}

	public void getConferencesAndDisplay(){

		getAllConference = new GetAllConferences();
		getAllConference.execute(new ArrayList[0]);
	}

	public void updateConferencesAndDisplay(){

		updateAllConference = new UpdateAllConferences();
		updateAllConference.execute(new ArrayList[0]);
	}

	@Override
	public void onResume() {
		super.onResume();
			((LinphoneActivity) context).setTitle("My Conference Calls");
			try {
				if (LinphoneActivity.isInstanciated()) {
					LinphoneActivity.instance().resetSelection();
					LinphoneActivity.instance().selectMenu(FragmentsAvailable.CONFERENCE_DIALER);
				}
				// Together with the call in onCreateView, the first display starts two loads. Any
				// exception in this block, including a null edtSearch, is caught and ignored.
				getConferencesAndDisplay();

				if(edtSearch != null){
					edtSearch.setText("");
				}
				edtSearch.requestFocus();
			} catch (Exception e) {
			}
	}


	@Override
	public void onPause() {
		super.onPause();
			// Only tasks still in the RUNNING state are cancelled, with interruption allowed.
			if(getAllConference !=  null && getAllConference.getStatus() == AsyncTask.Status.RUNNING){
				getAllConference.cancel(true);
			}
			if(updateAllConference != null && updateAllConference.getStatus() == AsyncTask.Status.RUNNING){
				updateAllConference.cancel(true);
			}
			if (getActivity() != null) {
				getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}
	}
	
	public class GetAllConferences extends AsyncTask<ArrayList<String>,Void,ArrayList<String>> {

		ArrayList<String> ret;
		List<ConferenceHolder> confList;
		ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			ret = new ArrayList<String>();
			confList = new ArrayList<ConferenceHolder>();
			// Created on the UI thread, and then used by doInBackground and by the delete dialog.
			dbManager= new DatabaseManager(context);
		}
		@Override
		protected ArrayList<String> doInBackground(ArrayList<String>... passing) {
			try {

				confList = dbManager.getConferences();

			} catch (Exception e) {
			// On failure confList stays the empty list from onPreExecute, so the list is hidden
			// below.
			e.printStackTrace();
			}
			return ret;
		}
		@Override
		protected void onPostExecute(ArrayList<String> result) {
		try {

			// With no conferences the list becomes INVISIBLE. It is not set back to visible when a
			// later load finds rows.
			if (!confList.isEmpty()) {

				confAdapter = new ConferenceAdapter(context,
						R.layout.conversationlist_item, confList);
				lstConference.setAdapter(confAdapter);
			} else {
				lstConference.setVisibility(View.INVISIBLE);
			}

			// Each completed load replaces the previous watcher, which filters through the current
			// confAdapter.
			if (searchWatcher != null) {
				edtSearch.removeTextChangedListener(searchWatcher);
			}
			searchWatcher = new TextWatcher() {
				@Override
				public void afterTextChanged(Editable arg0) {
				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
											  int arg3) {

				}

				@Override
				public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
					if (confAdapter != null) {
						confAdapter.filterBuddies(s.toString());
					}
				}
			};
			edtSearch.addTextChangedListener(searchWatcher);
		}catch (Exception e){
			e.printStackTrace();
		}

		}
	}

	public class UpdateAllConferences extends AsyncTask<ArrayList<String>,Void,ArrayList<String>> {

		ArrayList<String> ret;
		List<ConferenceHolder> conferList;
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			ret = new ArrayList<String>();
			conferList = new ArrayList<ConferenceHolder>();
			dbManager= new DatabaseManager(context);
		}
		@Override
		protected ArrayList<String> doInBackground(ArrayList<String>... passing) {

			conferList = dbManager.getConferences();

			return ret;
		}
		@Override
		protected void onPostExecute(ArrayList<String> result) {
			try {
				// Rebinds only when conferences remain. With an empty result the previously bound
				// adapter stays in place.
				if (!conferList.isEmpty()) {

					confAdapter = new ConferenceAdapter(context, R.layout.conversationlist_item, conferList);
						confAdapter.updateVals(conferList);
					lstConference.setAdapter(confAdapter);
				}
			}catch (Exception e){
				e.printStackTrace();
			}

		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.ccd_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal;
		// Only add_conference is handled here. Other items go to the superclass.
		switch (item.getItemId()) {
			case R.id.add_conference:
				loadAddConferencePage();
				retVal = true;
				break;

			default:
				retVal = super.onOptionsItemSelected(item);
				break;
		}
		return retVal;
	}

	public int deleteCalenderEntry(String eventid)
	{
		int iNumRowsDeleted = 0;
		// Points at the events table of the Android calendar provider.
		Uri eventsUri = Uri.parse("content://com.android.calendar/events");

		// The selection matches the event's _id column, so only that event is
		// removed. Returns the number of rows deleted, 0 when none match.
		iNumRowsDeleted = context.getContentResolver().delete(eventsUri, "_id=? ",
				new String[] { eventid });
		return iNumRowsDeleted;
	}

	public void showDeleteConfirmDialog(final String confeID, final String eventeID) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("Do you want to delete this conference?");
		builder.setCancelable(true);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			// The database row is deleted first, then the calendar event matched by eventeID.
			dbManager.deleteConference(confeID);

			deleteCalenderEntry(eventeID);

			// The refresh runs on this instance and rebinds the list.
			updateConferencesAndDisplay();
			}
		});

		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});


		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	public void loadAddConferencePage(){
		LinphoneActivity.instance().addConferencePage();
	}
}
