/*
 * Shows a searchable staff directory as a fragment. A background task loads directory entries from
 * the local database, and a filterable adapter then backs a list that stays hidden until the user
 * types in the search box. Each keystroke sets the list's visibility and runs a case-insensitive
 * filter over name and extension; deletions first point the adapter back at the full list. Tapping
 * a row or its text asks for confirmation and, if no call is active, starts an outgoing call to
 * the entry's extension. The fields callList, adapter, val and watchedField are shared by the
 * task, the watcher and onResume.
 */
package org.linphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.services.dynamodbv2.model.ScanResult;
import com.app.wave.R;
import com.app.wave.database.DatabaseManager;
import com.app.wave.dynamodb.DynamoDBManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.linphone.ui.AddressText;

public class LoadDirectory extends Fragment {
private ListView callDirectoryList;
/**
 * Written by the background task; if a load throws it keeps its previous value, so a failed first
 * load leaves it null.
 */
ArrayList<CallDirectory> callList;
private ScanResult items = null;
private ArrayList<String> labels = null;
DatabaseManager dbManager;
private int currentPosition = 0;
private ArrayAdapter<String> arrayAdapter = null;
CallDirectoryAdapter adapter;
Context context;
DynamoDBManager.EyConnectDirectory dr;
Vector favorites;
EditText val;
/**
 * Remembers which search field already carries the text watcher, so a reload triggered from
 * onResume does not attach a second watcher to the same field.
 */
private EditText watchedField;
View v;
@Override
public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
	final View view = inflater.inflate(R.layout.activity_adddirectory, container, false);
	context = getActivity();
	dbManager = new DatabaseManager(context);
	((LinphoneActivity) context).setTitle("Staff Directory");
	setHasOptionsMenu(true);
	callDirectoryList = (ListView)view.findViewById(R.id.directoryList);
	// Starts hidden; onPostExecute and the text watcher later show or hide it based on the length
	// of the search text.
	callDirectoryList.setVisibility(View.INVISIBLE);
	val = (EditText) view.findViewById(R.id.edt_Search);	
	// Focus goes to the search box but the keyboard is closed straight away; pan mode makes the
	// window pan instead of resizing when the keyboard opens.
	val.requestFocus();
	InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(val.getWindowToken(), 0);            
	getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	val.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	val.requestFocus();
        	getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    });
	// Loads the directory off the UI thread; the empty array only fills the unused varargs
	// parameter.
	GetListOperation callListThread = new GetListOperation();
	callListThread.execute(new ArrayList[0]);
	return view;
}

	class GetListOperation extends AsyncTask<ArrayList<String>, Void, ArrayList<CallDirectory>> {

		private final ProgressDialog dialog = new ProgressDialog(context);
		ArrayList<String> ret;
		ExpandableListAdapter expListAdapter;
		/**
		 * The task creates its own DatabaseManager, separate from the fragment's instance.
		 */
		DatabaseManager dbManager = new DatabaseManager(context);
		protected void onPreExecute() {
			ret = new ArrayList<String>();
			if(getActivity()!=null)
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}

		protected ArrayList<CallDirectory> doInBackground(
				ArrayList<String>... passing) {

			try {
				callList = dbManager.getEyDirectory();
			} catch (Exception e) {

				e.printStackTrace();
			}
			return callList;

		}

		@SuppressWarnings("unchecked")
		protected void onPostExecute(ArrayList<CallDirectory> callList) {
			// A null list leaves the view untouched. An empty list detaches any adapter so no
			// stale rows stay visible, though the fragment's adapter field keeps its old value.
			if (callList != null) {

				if (callList.size() == 0) {
					if(getActivity()!=null)
					getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
					callDirectoryList.setAdapter(null);
					callDirectoryList.invalidate();
				} else {
					if(getActivity()!=null)
					getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
					// The fragment field is replaced here, and this is the adapter that the
					// watcher and onResume read.
					adapter = new CallDirectoryAdapter(callList,context);
					// Kept hidden while the search box is empty; rows appear only once a search term is typed.
					callDirectoryList.setVisibility(val.getText().length() == 0 ? View.INVISIBLE : View.VISIBLE);
					callDirectoryList.setAdapter(adapter);
					// Reapplies any text typed before this load finished, for example when the
					// load came from onResume.
					if (val.getText().length() > 0)
						adapter.getFilter().filter(val.getText().toString());
					// The guard makes sure the watcher is added once per search field, however
					// many times the task completes.
					if (watchedField != val) {
					watchedField = val;
					val.addTextChangedListener(new TextWatcher(){
			            @Override
			            public void onTextChanged(CharSequence s, int start, int before, int count) {
			            	if(getActivity()!=null)
			            	getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			            	if (s.toString().length() == 0){
								callDirectoryList.setVisibility(View.INVISIBLE);
			            	}else{
			            		callDirectoryList.setVisibility(View.VISIBLE);
			            	}
			                // Fewer chars than were replaced means text was removed. The full list is
			                // restored first so entries dropped earlier show again while the filter runs.
			                if (count < before) {
			                    // We're deleting char so we need to reset the adapter data
			                	if(adapter!=null)
			                    adapter.resetData();
			                }
			                // An empty search text is never passed to the filter; the list is only
			                // hidden, and a deletion has already pointed the adapter back at the
			                // full list.
			                if(adapter!=null)
			                if(s.toString().length()>0)
			                adapter.getFilter().filter(s.toString());
			            }
			            @Override
			            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			            }
			            @Override
			            public void afterTextChanged(Editable s) {
			            	if(getActivity()!=null)
			            	getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			            }
			        });
					}
				}
			}
			
		}
	}
@Override
public void onDetach() {
	super.onDetach();
	// Records the slider settings screen as the current fragment once this one detaches.
	LinphoneActivity.currentFragment = FragmentsAvailable.SLIDER_SETTINGS;
}
@Override
public void onResume() {
	super.onResume();
	((LinphoneActivity) context).setTitle("Staff Directory");
	if (LinphoneActivity.isInstanciated()) {
		LinphoneActivity.instance().selectMenu(FragmentsAvailable.LOAD_DIRECTORY);
	}
	// Reloads only when an adapter exists but shows no rows, for example after a filter matched
	// nothing. On the first resume the adapter is still null, and the load started in onCreateView
	// is already running.
	if(adapter!=null)
		if(adapter.getCount()==0){
			GetListOperation callListThread = new GetListOperation();
			callListThread.execute(new ArrayList[0]);
		}
	}

/**
 * Shows a Yes/No confirmation; only Yes attempts the call.
 */
public void callToNumber(String number) {
	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	builder.setMessage("Do you want to make a call to "+number+"?");
	builder.setCancelable(true);
	final String temp= number;
	builder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			LinphoneManager.AddressType address = new AddressText(context, null);
			address.setDisplayedName("FavoriteContact");
			address.setText(temp);
			// The call starts only when no call is in progress; otherwise the dialog simply
			// closes.
			if (LinphoneManager.getLc().getCallsNb() == 0) {
				LinphoneManager.getInstance().newOutgoingCall(address);
			} 
			dialog.cancel();
		}
	});

	builder.setNegativeButton("No",
			new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int id) {
			dialog.cancel();
		}
	});
	AlertDialog alertDialog = builder.create();
	alertDialog.show();

}

public class CallDirectoryAdapter extends BaseAdapter implements Filterable {
	private List<CallDirectory> origContactList;
	ArrayList<CallDirectory> contacts;
	public DatabaseManager dbManager;
	Context context;
	String contactExist = "";

	/**
	 * contacts and origContactList start as the same list. Filtering replaces contacts with a new
	 * list, so origContactList keeps the full set.
	 */
	public CallDirectoryAdapter(ArrayList<CallDirectory> callDirectoryList, Context context) {
		this.contacts = callDirectoryList;
		this.context = context;
		this.origContactList = callDirectoryList;

	}

	private Filter contactsFilter;
	@Override
	public Filter getFilter() {
		// Created lazily once, so every search goes through the same Filter instance.
		if (contactsFilter == null)
			contactsFilter = new ContactsFilter();

		return contactsFilter;
	}

	@Override
	public int getCount() {
		return contacts.size();
	}
	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Points the shown data back at the full list without notifying the list view itself.
	 */
	public void resetData() {
		this.contacts = (ArrayList<CallDirectory>) origContactList;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Reuses the recycled row when one is passed in, and keeps it in the fragment-level field
		// v.
		v = convertView;
		final CallDirectory callDirectory = (CallDirectory) getItem(position);
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			
			dbManager = new DatabaseManager(context);

			LayoutInflater vi2 = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			if (v == null) {

				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				v = vi.inflate(R.layout.child_item, null);

			}
			final TextView name = (TextView) v.findViewById(R.id.txt_name);
			name.setText(callDirectory.getName());
			final TextView extn = (TextView) v.findViewById(R.id.txt_ext);
			extn.setText(callDirectory.getExtension());
			final TextView office = (TextView) v.findViewById(R.id.loc);
			office.setText(callDirectory.getLocation());
			Button remove_favorites = (Button) v.findViewById(R.id.btn_fav);
			// The button, the three holder layouts, the name and the extension all do the same
			// thing: after confirmation they call the entry's extension with its plus sign removed
			// by LinphoneManager.removePlusSymbol.
			remove_favorites.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					String call_phone_number=callDirectory.getExtension();
					callToNumber(LinphoneManager.removePlusSymbol(call_phone_number));
				}
			});

			final LinearLayout layHolder=(LinearLayout)v.findViewById(R.id.holder);
			final LinearLayout layHolder1=(LinearLayout)v.findViewById(R.id.holder1);
			final LinearLayout layHolder2=(LinearLayout)v.findViewById(R.id.holder2);
			LinearLayout layHolder3=(LinearLayout)v.findViewById(R.id.holder2);
			View seperator=(View)v.findViewById(R.id.seperator);
			layHolder.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					String call_phone_number=callDirectory.getExtension();
					callToNumber(LinphoneManager.removePlusSymbol(call_phone_number));
				}
			});

			layHolder1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					String call_phone_number=callDirectory.getExtension();
					callToNumber(LinphoneManager.removePlusSymbol(call_phone_number));
				}
			});

			layHolder2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					String call_phone_number=callDirectory.getExtension();
					callToNumber(LinphoneManager.removePlusSymbol(call_phone_number));
				}
			});
				
				
			name.setOnClickListener(new View.OnClickListener() {
				

				@Override
				public void onClick(View v) {

					String call_phone_number=callDirectory.getExtension();
					callToNumber(LinphoneManager.removePlusSymbol(call_phone_number));
				}
			});

			extn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String call_phone_number=callDirectory.getExtension();
					callToNumber(LinphoneManager.removePlusSymbol(call_phone_number));
				}
			});

		return v;

	}


	private class ContactsFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = new FilterResults();

			if (constraint == null || constraint.length() == 0) {
				results.values = origContactList;
				results.count = origContactList.size();
			}
			else {
				List<CallDirectory> nContactList = new ArrayList<CallDirectory>();

				for (CallDirectory p : origContactList) {
					// Case-insensitive substring match on either field. For input "12", an entry
					// with extension 4123 matches even if its name does not.
					if (p.getName().toUpperCase().contains(constraint.toString().toUpperCase()) || p.getExtension().toUpperCase().contains(constraint.toString().toUpperCase()))
				nContactList.add(p);

				}

				results.values = nContactList;
				results.count = nContactList.size();

			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {

			// Swaps in the new list, which for an empty constraint is origContactList itself, and
			// then refreshes the rows on the UI thread.
			contacts = (ArrayList<CallDirectory>) results.values;
			((Activity) context).runOnUiThread(new Runnable() {

				@Override
				public void run() {

					if (getActivity() != null)
					getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

					notifyDataSetChanged();

				}
			});

		}
	}
}
}
