/*
 * Shows a searchable directory list. Each text change without a space builds a search URL, runs a
 * background HTTP GET, parses the JSON hits into name, office and extension rows, and shows them
 * in a ListView. The query passes through the shared URL field: callUrl writes it and
 * JSONAsyncTask.doInBackground reads it, so callUrl must run before the task executes. Tapping a
 * row's name, extension, holders or button opens a confirmation in callToNumber, then places a
 * call through LinphoneManager when no call is active. The adapter also offers a filter that
 * narrows the loaded rows by name or extension.
 */
package com.app.wave;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import com.app.wave.chat.utils.InternetUtils;
import com.app.wave.database.DatabaseManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.FragmentsAvailable;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.ui.AddressText;

public class LoadCisco extends Fragment {

	EditText search ;
	String result = null;
	/**
	 * URL holds the last query built by callUrl, and the background task reads it instead of its
	 * execute() arguments; name, number and office are overwritten for each parsed hit.
	 */
	String URL,name,number,office,response;
	private ListView callCiscoList;
	CallCiscoAdapter adapter;
	Context context;
	ArrayList<CallCisco> callList;
	View v;
	/**
	 * Kept as a field so the finally block in doInBackground can close the reader after any
	 * failure.
	 */
	BufferedReader in;
	InternetUtils net;
	String url;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.activity_addcisco, container, false);
		context = getActivity();
		((LinphoneActivity) context).setTitle("Cisco Directory");
		setHasOptionsMenu(true);
		net = new InternetUtils(context);
		callList = new ArrayList<CallCisco>();
		callCiscoList = (ListView) view.findViewById(R.id.ciscoList);
		// The list stays hidden until a search returns at least one row.
		callCiscoList.setVisibility(View.INVISIBLE);
		
		search = (EditText) view.findViewById(R.id.edtSearch);
		search.requestFocus();

		// The keyboard is hidden at start even though the search field has focus.
		InputMethodManager inputMgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.hideSoftInputFromWindow(search.getWindowToken(), 0);
		if (getActivity() != null) {
			getActivity().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
		
		search.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				search.requestFocus();
				if (getActivity() != null) {
					getActivity().getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				}
			}
		});

		search.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				getActivity().getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				// count < before means characters were removed rather than typed.
				if (count < before) {
					callList.clear();
				}
				if (count == 0) {
					callList.clear();
				} 
				String newPhone = s.toString();
				// Text that contains a space starts no search, so "ann" is searched but "ann b" is
				// not and the list stays cleared.
				if(!(newPhone.contains(" "))) {
					callList.clear();
					if(net.isConnectedToInternet()) {
 						// For "ann" the URL ends in
 						// q=ann&q.options=%7B%22fields%22%3A%5B%22name%22%5D%7D.
 						URL = callUrl(newPhone, "name");
						// A new task is made for each change because an AsyncTask instance can be
						// executed only once.
						JSONAsyncTask Cisco = new JSONAsyncTask();
				        Cisco.execute();
					} else {
						Toast.makeText(context, "Please check your internet connection.", Toast.LENGTH_LONG).show();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Clearing before and after each change empties the list object the adapter reads,
				// and notifyDataSetChanged then redraws it empty until new results arrive.
				callList.clear();
			}

			@Override
			public void afterTextChanged(Editable s) {
				callList.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Marks the settings slider as the current fragment once this one leaves.
		LinphoneActivity.currentFragment = FragmentsAvailable.SLIDER_SETTINGS;
	}

	@Override
	public void onResume() {
		super.onResume();
		((LinphoneActivity) context).setTitle("Cisco Directory");
		
		if (LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().selectMenu(
					FragmentsAvailable.LOAD_CISCO);
		}
		
		// On return to the screen, an adapter with no rows reruns the search with the last URL
		// still stored in the field.
		if(adapter !=null ) {
			if(adapter.getCount()==0) {
				JSONAsyncTask Cisco = new JSONAsyncTask();
		        Cisco.execute();
			}
		}
		
	}
	
	/**
	 * Builds the search URL for m_string, with value as the field name placed in the q.options
	 * JSON. The query and the options are URL-encoded separately so that quotes, braces and spaces
	 * arrive escaped. On UnsupportedEncodingException the unencoded strings are used. The result
	 * is also stored in URL.
	 */
	public String callUrl(String m_string, String value) {
		
		String url1 = "https://search-directory.example/2013-01-01/search?q=";
		String url2 = "&q.options=" ;
		String url3 = "{\"fields\":[\"" ;
		String url4 = "\"]}" ;
		
		String my_url = url3+value+url4;
		String query = m_string;
		try {
			my_url = URLEncoder.encode(my_url, "UTF-8");
			query = URLEncoder.encode(m_string, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		URL = url1+query+url2+my_url;
		return URL;
	}
	
	
	/**
	 * onPreExecute hides the list on the UI thread, doInBackground fetches and parses into found,
	 * and onPostExecute makes found the shown list and builds a new adapter.
	 */
	class JSONAsyncTask extends AsyncTask<String, Void, Boolean> {
		// This search's rows, filled off the UI thread and handed to the list in onPostExecute.
		ArrayList<CallCisco> found = new ArrayList<CallCisco>();
		/**
		 * Set only for network or other exceptions. A JSON parse error is caught inside and leaves
		 * it false, so that case shows an empty or partial list with no toast.
		 */
		boolean failed = false;

		@Override
		protected void onPreExecute() {
			// Detaching the adapter first keeps rows from the previous search from showing while
			// this one loads.
			callCiscoList.setAdapter(null);
			callCiscoList.setVisibility(View.INVISIBLE);
			callCiscoList.invalidate();
			callList.clear();
			getActivity().getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... urls) {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			// Reads the URL field, not the urls argument.
			HttpGet httpget = new HttpGet(URL);
			try {
				HttpResponse response = httpclient.execute(httpget);
				in = new BufferedReader(new InputStreamReader(response
						.getEntity().getContent()));
				StringBuffer sb = new StringBuffer("");
				String line = "";
				String NL = System.getProperty("line.separator");
				// Rebuilds the body line by line, with the platform separator after each line.
				while ((line = in.readLine()) != null) {
					sb.append(line + NL);
				}
				in.close();
				result = sb.toString();
				if(result !=null && !(result.equals("") )) {
					
					try {
						JSONObject jsonResponse = new JSONObject(result);
			        	
			        	JSONObject jsonResponse1 = jsonResponse.getJSONObject("hits");
			        	// Expects {"hits":{"hit":[{"fields":{"name","office","extension"}}]}}. A
			        	// hit without one of these keys makes getString throw, which ends the loop
			        	// and keeps the rows already added.
			        	JSONArray json = jsonResponse1.getJSONArray("hit");
			        	
			        	found.clear();
			        	for (int i = 0; i < json.length(); i++) {
			  
							JSONObject json1 = json.getJSONObject(i);
							JSONObject json2 = json1.getJSONObject("fields");
							name = json2.getString("name");
							office = json2.getString("office");
							number = json2.getString("extension");
							CallCisco callcisco = new CallCisco();
							callcisco.setName(name);
							callcisco.setExtension(number);
							callcisco.setOffice(office);
							found.add(callcisco);
			        	}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				
			} catch (ClientProtocolException e) {
				failed = true;
				e.printStackTrace();
			} catch (IOException e) {
				failed = true;
				e.printStackTrace();
			} catch (Exception e) {
				failed = true;
				e.printStackTrace();
			} finally {
				// Also covers an exception thrown before the first close; closing an already
				// closed BufferedReader has no effect.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// Releases the client's connections whether or not the request succeeded.
				httpclient.getConnectionManager().shutdown();
			}
			// This is always false. onPostExecute decides what to show from the size of the rows
			// found, not from this value.
			return false;
		}

		
		protected void onPostExecute(Boolean result) {
			// From here callList and the new adapter's list are the same object, so the
			// TextWatcher's clear() also empties the rows shown.
			callList = found;
			if (failed) {
				Toast.makeText(context, "Unable to load the directory. Please try again.", Toast.LENGTH_LONG).show();
			}
			if (callList != null) {
				// No rows hides the list and detaches any adapter.
				if (callList.size() == 0) {
					if (getActivity() != null) {
						getActivity().getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
					}
					callCiscoList.setAdapter(null);
					callCiscoList.setVisibility(View.INVISIBLE);
					callCiscoList.invalidate();
				} else {
					// A fresh adapter is built for each result set, and it is the one onResume
					// checks for a count of zero.
					adapter = new CallCiscoAdapter(callList, context);
					callCiscoList.setVisibility(View.VISIBLE);
					if (getActivity() != null) {
						getActivity().getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
					}
					callCiscoList.setAdapter(adapter);

				}
			}

		}
	}
	
	
	/**
	 * Asks for confirmation before dialing. On Yes the number gets a "**" prefix, so 1234 becomes
	 * "**1234", and it is wrapped in an AddressText. The call is placed only when no call is in
	 * progress; otherwise the dialog just closes.
	 */
	public void callToNumber (String number) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("Do you want to make a call to " +number+ "?")
		       .setCancelable(true)
		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	String chatNumber = "**" + number ;	
		   			AddressText address = new AddressText(context, null);
					address.setDisplayedName("FavoriteContact");
					address.setText(chatNumber);
					if (LinphoneManager.getLc().getCallsNb() == 0) {
							LinphoneManager.getInstance().newOutgoingCall(address);
					}
					dialog.cancel();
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
	
	
	/**
	 * contacts is the list being shown and origContactList is the full result set the filter
	 * searches. Both start as the same list.
	 */
	public class CallCiscoAdapter extends BaseAdapter implements Filterable  {
		Context context;
		List<CallCisco> contacts;
		public DatabaseManager dbManager;
		String contactExist = "";

		
		public CallCiscoAdapter(List<CallCisco> callList, Context context) {
			super();
			this.contacts = callList;
			this.context = context;
			origContactList = callList;
		}

		@Override
		public Filter getFilter() {

			// Created on first use and reused afterwards.
			if(contactsFilter == null)
				contactsFilter = new ContactsFilter();

			return contactsFilter;
		}

		@Override
		public int getCount() {
			return contacts.size();
		}

		@Override
		public Object getItem(int arg0) {
			return contacts.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// The row id is its position.
			return arg0;
		}

		private List<CallCisco> origContactList;
		private Filter contactsFilter;

		// Restores the unfiltered contact list
		public void resetData()
		{
			contacts = origContactList;
		}
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row view when one is given, and stores it in the fragment's v
			// field.
			v = convertView;
			try {
			
				final CallCisco callCisco = (CallCisco) getItem(position);
				dbManager = new DatabaseManager(context);
				if (getActivity() != null) {
					getActivity().getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
				}
				
		         LayoutInflater vi = (LayoutInflater) context.getSystemService(
		             Context.LAYOUT_INFLATER_SERVICE);
		         // Inflates only when there is no recycled view to reuse.
		         if (v == null) {
		             LayoutInflater vi1 = (LayoutInflater)context.getSystemService
		                 (Context.LAYOUT_INFLATER_SERVICE);
		             v = vi1.inflate(R.layout.child_item, null);
		         }
		         final TextView name = (TextView) v.findViewById(R.id.txt_name);
		         name.setText(callCisco.getName());
		         final TextView extn = (TextView) v.findViewById(R.id.txt_ext); 
		         extn.setText(callCisco.getExtension());
		         final TextView loc = (TextView) v.findViewById(R.id.loc); 
		         loc.setText(callCisco.getOffice());

		         Button remove_favorites = (Button) v.findViewById(R.id.btn_fav);
		         // The button, the three holders, the name and the extension all dial the row's
		         // extension with the plus removed.
		         remove_favorites.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String call_phone_number = callCisco.getExtension();
						callToNumber(LinphoneManager.removePlusSymbol(call_phone_number));
					}

				});
		         LinearLayout holder = (LinearLayout) v.findViewById(R.id.holder);
		         LinearLayout holder1 = (LinearLayout) v.findViewById(R.id.holder1);
		         LinearLayout holder2 = (LinearLayout) v.findViewById(R.id.holder2);
		         LinearLayout ext_holder = (LinearLayout) v.findViewById(R.id.holder2);
		         View seperator = (View) v.findViewById(R.id.seperator);

		         holder.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							String call_phone_number = callCisco.getExtension();
							callToNumber(LinphoneManager.removePlusSymbol(call_phone_number));
						}

					});
		         
		         holder1.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							String call_phone_number = callCisco.getExtension();
							callToNumber(LinphoneManager.removePlusSymbol(call_phone_number));
						}

					});
		         
		         holder2.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							String call_phone_number = callCisco.getExtension();
							callToNumber(LinphoneManager.removePlusSymbol(call_phone_number));
						}

					});
		         
		         name.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							String call_phone_number = callCisco.getExtension();
							callToNumber(LinphoneManager.removePlusSymbol(call_phone_number));
						}

					});
		         
		         extn.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							String call_phone_number = callCisco.getExtension();
							callToNumber(LinphoneManager.removePlusSymbol(call_phone_number));
						}

					});
			} catch (IndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			return v;
		}

		private class ContactsFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults oReturn = new FilterResults();
				// Matches a substring of the name or extension without regard to case, so "AN"
				// matches "Ann". A null or empty constraint restores the full list.
				if (constraint != null && constraint.length() != 0) {
					List<CallCisco> nContactList = new ArrayList<CallCisco>();
					for (CallCisco p : origContactList) {
						if (p
								.getName()
								.toUpperCase()
								.contains(
										constraint
												.toString()
												.toUpperCase())
								|| p
										.getExtension()
										.toUpperCase()
										.contains(
												constraint.toString()
														.toUpperCase())) {
							nContactList.add(p);
						}
					}
					oReturn.values = nContactList;
					oReturn.count = nContactList.size();

				} else {
					oReturn.values = origContactList;
					oReturn.count = origContactList.size();

				}
				return oReturn;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Swaps the shown list and then redraws through the activity's UI thread.
				contacts = (List<CallCisco>) results.values;
				((Activity) context).runOnUiThread(new Runnable() {
					public void run() {
						if (getActivity() != null) {
							getActivity().getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
						}
						notifyDataSetChanged();
					}
				});
			}
		}

	}
	
}
