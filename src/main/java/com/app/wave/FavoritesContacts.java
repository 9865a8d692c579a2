/*
 * Shows the user's favorite contacts in a list inside the Linphone activity, with call, chat and
 * long-press delete actions on each row. On resume it either reuses the static cache
 * ConnectMEPlus.favoritesVector or, when that cache is null or the static isEdited flag is set,
 * runs GetFavorites to read favorites from DatabaseManager off the UI thread. GetFavorites stores
 * the result in the favorites field, binds a new FavoritesAdapter to the list and writes the list
 * back to the cache. A confirmed delete and onBackToFav both rerun GetFavorites, so the list and
 * the cache are rebuilt from the database.
 */
package com.app.wave;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AlphabetIndexer;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.app.wave.chat.ChatActivity;
import com.app.wave.chat.valueholders.FavoritesValueHolder;
import com.app.wave.database.DatabaseManager;
import com.app.wave.lazyloader.ImageLoaderLazy;

import java.util.ArrayList;

import org.linphone.FragmentsAvailable;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.ui.AddressText;

public class FavoritesContacts extends Fragment {

	Button btndel, btnedtdel;
	EditText edtContactName;

	ListView lstFavorites;
	DatabaseManager dbManager;
	TextView cancel_favDel;

	ProgressBar progress;
	Context context;

	ArrayList<FavoritesValueHolder> favorites;

	Cursor allContactsCursor;
	/**
	 * While true, the call button in every row does nothing; onBackToFav and a confirmed delete
	 * set it back to false.
	 */
	public boolean favtxtEdit = false;
	public boolean favimgEdit = false;
	String[] values = new String[] {};
	
	/**
	 * Most recently started load task, kept so onPause can cancel a load that is still running.
	 */
	GetFavorites getFavorites;
	
	TextView txtResponse;
	FavoritesAdapter adapter;
	
		String user_from, user_to, status;
		ConnectMEPlus service; 
		
		String xmpp_server,username;
	
	ImageView edt_favdel;
	
	TextView edt_delfav;
	
	private LayoutInflater mInflater;
	
	private boolean editOnClick =  false;
	private boolean editConsumed = false;
	private boolean onlyDisplayChatAddress = false;
	/**
	 * Static, so it outlives this fragment instance; when true, the next onResume reloads from the
	 * database instead of using the cached vector, then clears it.
	 */
	public static boolean isEdited;
	
	private FragmentsAvailable favorite = FragmentsAvailable.FAVORITES;
	
	/**
	 * Row view last returned by FavoritesAdapter.getView; it is overwritten each time a row is
	 * bound.
	 */
	View v;
	
	private TextView all_contactsview;
	
	private AlphabetIndexer indexer;
	
	private int lastKnownPosition;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mInflater = inflater;
		View view = inflater.inflate(R.layout.activity_favorites, container,
				false);
		
		getActivity().getWindow().setSoftInputMode(
			WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
	
		service = new ConnectMEPlus();
		context = getActivity();
		
		((LinphoneActivity) context).setTitle(getResources().getString(R.string.favorites));
		setHasOptionsMenu(true);
		
		dbManager = new DatabaseManager(context); // Database Class initialization
		favorites = new ArrayList<FavoritesValueHolder>();
		
		lstFavorites = (ListView) view.findViewById(R.id.lst_favorites);
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(lstFavorites.getWindowToken(), 0);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Server and user name are read once here and later joined as user@server to address chat
		// messages; each is an empty string when the preference is unset.
		xmpp_server = prefs.getString("pref_xmpp_server",""); 
		username = prefs.getString("pref_username_key","");
		
		txtResponse = (TextView) view.findViewById(R.id.txt_result);
		// The empty-state text stays hidden until setList or GetFavorites finds no favorites.
		txtResponse.setVisibility(View.GONE);
		Log.i("wave","ConnectMEPlus.favoritesVector >> "+ConnectMEPlus.favoritesVector);
		Log.i("wave", "TEST isEdited in oncreate >> " + isEdited);
		
		return view;
	}
	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) 
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.favorites_menu, menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rslt = false;
		switch(item.getItemId()) {
		// Adding a friend is handed to the activity's contact list; returning true marks the item
		// as handled.
		case R.id.addFriend:
			LinphoneActivity.instance().addContactList();
			rslt = true;
			break;
		default:
			rslt = super.onOptionsItemSelected(item);
		}
		return rslt;
	}

	@Override
	public void onResume() {
		super.onResume();
		((LinphoneActivity) context).setTitle(getResources().getString(R.string.favorites));
		// The activity singleton is checked before use, and only then is the favorites entry
		// selected in its menu.
		if( LinphoneActivity.isInstanciated()) {
			LinphoneActivity.instance().selectMenu(favorite);
		}
		Log.i("wave","TEST isEdited in onresume >> " + isEdited);
		
		// Three cases: after an edit or an interrupted load, reload from the database and clear
		// the flag; otherwise show the cached vector if an earlier load filled it; otherwise, on
		// the first visit, load from the database.
		if(isEdited) {
			GetFavorites getFavThred = getFavorites = new GetFavorites();
			getFavThred.execute();
			isEdited = false;
		} else {
			if(	ConnectMEPlus.favoritesVector != null) {
				Log.i("wave","TEST// HERE1//");
				setList(ConnectMEPlus.favoritesVector);
			} else {
				Log.i("wave","TEST// HERE2//");
				GetFavorites getFavThred = getFavorites = new GetFavorites();
				getFavThred.execute();				
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// A task cancelled here does not reach onPostExecute, so the cache is not refreshed;
		// setting isEdited makes the next onResume start a fresh load.
		if (getFavorites != null && getFavorites.getStatus() == AsyncTask.Status.RUNNING) {
			getFavorites.cancel(true);
			isEdited = true;
		}
	}
	
	   /**
	    * Binds an already loaded list without reading the database; an empty list hides the list
	    * view and shows the empty-state text instead.
	    */
	   public void setList(ArrayList<FavoritesValueHolder> favoritesArray) {
		   Log.i("wave","favotires size val11 >>"+favoritesArray.isEmpty());
			if (favoritesArray.isEmpty()) {
				Log.i("wave","favotires HERE1 >>");
				lstFavorites.setVisibility(View.INVISIBLE);
				txtResponse.setText("No numbers added in favorites");
				txtResponse.setVisibility(txtResponse.VISIBLE);

			} else {
				Log.i("wave","favotires HERE2 >>");
				txtResponse.setVisibility(View.INVISIBLE);
				lstFavorites.setVisibility(View.VISIBLE);
				adapter = new FavoritesAdapter(context, R.layout.child_item_fav,
				favoritesArray);			
				lstFavorites.setAdapter(adapter);
			}
		}

		/**
		 * Adapts FavoritesValueHolder rows although it is typed on String; the list is kept in its
		 * own field rather than given to ArrayAdapter, so getCount and getItem are overridden to
		 * read that field.
		 */
		public class FavoritesAdapter extends ArrayAdapter<String> {

			ArrayList<FavoritesValueHolder> values;

			Context myContext;
			public ImageLoaderLazy imageLoader;
			private Bitmap bitmapUnknown;
			boolean editmode = false;
		
		public FavoritesAdapter(Context context, int textViewResourceId,
			ArrayList<FavoritesValueHolder> values) {
				super(context,textViewResourceId);
				myContext = context;
				this.values=values;
				// A new lazy image loader comes with each adapter, and setList and GetFavorites
				// build a new adapter on every call.
				imageLoader=new ImageLoaderLazy(myContext);
			}

		@Override
		public int getCount() {
				return values.size();
				
			}

		@Override
		public String getItem(int position) {
				// The item text is the holder's string form, so it depends on
				// FavoritesValueHolder.toString.
				return String.valueOf(values.get(position));
				
			}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			v = convertView;
			ConnectMeUtil connectMEHistory = new ConnectMeUtil();
			
			// A recycled row is reused when the list offers one; a row is inflated only when
			// convertView is null.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.child_item_fav, null);
			}
			
				bitmapUnknown = BitmapFactory.decodeResource(getResources(),
						R.drawable.default_icon_contact);
				
					Log.i("wave","WAVE values >> " + values.get(position).getContactName());
					
					TextView tv_contact_name = (TextView) v .findViewById(R.id.txt_contact_name);
					tv_contact_name.setText(values.get(position).getContactName());
					
					ImageView profile_img = (ImageView) v .findViewById(R.id.profile_icon);
				
					String call_phone_number = values.get(position).getContactNumber();
					BitmapFactory.decodeFile(Environment.getExternalStorageDirectory().toString()+"/wave/"+call_phone_number);
					
					String photoUrl = dbManager.getPhotoUrlfromDB(call_phone_number);
					
					Log.i("wave","Photo URL >> " + photoUrl);
					// The phone number is what ImageLoaderLazy receives to find this row's picture
					// for profile_img.
					imageLoader.DisplayImage(call_phone_number, profile_img);
					
					ImageView call_btn = (ImageView) v.findViewById(R.id.btn_call);
		
					// Listeners are attached again on every bind, so a recycled row always acts on
					// the position it currently shows.
					call_btn.setOnClickListener(new View.OnClickListener() {
		
						@Override
						public void onClick(View v) {
							
							// Calls are blocked while favtxtEdit is set, and a row whose stored
							// number is null makes the tap a no-op.
							if (!favtxtEdit) {
								if (values.get(position).getContactNumber() != null) {
									
									String call_phone_number = values.get(position).getContactNumber().toString();
								
									callToNumber(LinphoneManager.removePlusSymbol(call_phone_number));
								}	
							}
						}
					});
					
					ImageView msg_btn = (ImageView) v.findViewById(R.id.btn_msg);
				
					msg_btn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							String call_phone_number = values.get(position).getContactNumber().toString();
							
							// Both chat ends use the server from preferences: user name 100 with
							// server host gives 100@host as the sender, and the row's number forms
							// the receiver the same way.
							String user_from = username+"@"+xmpp_server;
							String user_to = call_phone_number+"@"+xmpp_server;
							String status = "1";
							
							Bundle bundle = new Bundle();

							bundle.putString("user_to", user_to);
							bundle.putString("user_from", user_from);
							// Status is always 1 here, parsed from the string literal.
							bundle.putInt("user_status", Integer.parseInt(status));
							// The display name is looked up through ConnectMeUtil from the content
							// resolver using the number, not taken from the favorites row.
							bundle.putString("user_name", connectMEHistory.getContactName(call_phone_number, context.getContentResolver()));
							
							Intent chatIntent = new Intent(context, ChatActivity.class);
							
							// FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing
							// ChatActivity in the task, so the chat opens at the top.
							chatIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
							
							chatIntent.putExtras(bundle);
							
							context.startActivity(chatIntent);
				
						}
					});
			
			LinearLayout layHolder2 = (LinearLayout) v .findViewById(R.id.holder2);
			// A long press on the row's holder area opens the delete confirmation; returning true
			// marks the long press as consumed, so no normal click follows.
			layHolder2.setOnLongClickListener(new View.OnLongClickListener() {
						
				@Override
				public boolean onLongClick(View v) {
							
					String call_phone_number = values.get(position).getContactNumber().toString();
							//Delete Code
					removeFavorites(call_phone_number);
							
					return true;
				}
			});
			return v;
		}

		}

		/**
		 * Leaves edit mode and reloads from the database, which also replaces the cached vector
		 * when the load finishes.
		 */
		public void onBackToFav() {
			favtxtEdit = false;
			GetFavorites getFavThred = getFavorites = new GetFavorites();
			getFavThred.execute();
		}

        public void callToNumber(String number) {
			// The AddressText only carries the number and a fixed display name into
			// newOutgoingCall.
			AddressText mAddress = new AddressText(context, null);
	     	mAddress.setDisplayedName("FavoriteContact");
	     	mAddress.setText(number);
	     	// A new call is placed only when no call is active; while a call is in progress the
	     	// tap is ignored.
	     	if (LinphoneManager.getLc().getCallsNb() == 0) {
	     		LinphoneManager.getInstance().newOutgoingCall(mAddress);
	     	}
	    }
        
        public void removeFavorites(final String fav_phone_num) {
        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        	alertDialogBuilder.setMessage("Do you want to remove this number from favorites?");
  		    alertDialogBuilder.setCancelable(true);
  		    alertDialogBuilder.setPositiveButton("Yes",
  		      new DialogInterface.OnClickListener() {
  		      @Override
  		      public void onClick(DialogInterface dialog, int id) {
  		      	// Only a return of exactly 1 is reported as removed; any other value shows the
  		      	// retry message.
  		      	int isDeleted = dbManager.deleteFavorites(fav_phone_num);
  				if(isDeleted == 1) {
  					// A duration of 0 is Toast.LENGTH_SHORT.
  					Toast.makeText(context, (fav_phone_num) + " removed from favorites.",0).show();
  				} else {
  					Toast.makeText(context, (fav_phone_num) + " not removed from favorites. Please try again",0).show();
  			    }
  				dialog.cancel();
  				// The list is reloaded whether or not the delete succeeded, so the screen and the
  				// cache follow the database.
  				favtxtEdit = false;
  				GetFavorites getFavThred = getFavorites = new GetFavorites();
  				getFavThred.execute();	
  		      }
  		    });
  		    
  		    alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener() {
  		      @Override
  		      public void onClick(DialogInterface dialog,int id) {
  		        dialog.cancel();
  		      }
  		    });
  		    AlertDialog alertDialog = alertDialogBuilder.create();
  		    alertDialog.show();
        }
        
        
  
  		/**
  		 * Loads favorites off the UI thread; the result goes into the favorites field, while the
  		 * returned list stays empty and onPostExecute does not read it.
  		 */
  		public class GetFavorites extends AsyncTask<ArrayList<String>, Void, ArrayList<String>> {
  			ArrayList<String> ret;
  			public ConnectMEPlus service;
  	        @Override
  	        protected void onPreExecute() {
  	        	ret = new ArrayList<String>();
  	        	service = new ConnectMEPlus();
  	        }

  	        @Override
  	        protected ArrayList<String> doInBackground(ArrayList<String>... passing) {
		            try {
						 // If the database read throws, the exception is only printed and
						 // favorites keeps the list it held before, which onPostExecute then
						 // shows.
						 favorites = dbManager.getFavoriteContacts1();
		            } catch (Exception e) {
		            	e.printStackTrace();
		            }
		            return ret;
  	        	
  	        }

  	        @Override
  	        protected void onPostExecute(ArrayList<String> result) 
			{			
				// Runs on the UI thread, so the list and text views can be changed here.
				if (favorites.isEmpty() ) 
				{
					lstFavorites.setAdapter(null); 
					txtResponse.setText("No numbers added in favorites"); 
					txtResponse.setVisibility(txtResponse.VISIBLE);
				} else {
					txtResponse.setVisibility(View.INVISIBLE);
					lstFavorites.setVisibility(View.VISIBLE);
					adapter = new FavoritesAdapter(context, R.layout.child_item_fav, favorites);			
					lstFavorites.setAdapter(adapter);
				}	    	            
  	            // The cache holds this same list object, so a later onResume can show it without a
  	            // database read.
  	            ConnectMEPlus.favoritesVector = favorites;
  	            }
  	    }
}
