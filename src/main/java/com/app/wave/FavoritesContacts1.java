/*
 * Shows the user's favorite contacts as a list whose rows offer a call button, a chat button and
 * long-press removal. On resume it binds ConnectMEPlus.favoritesVector through setList when that
 * vector is non-null; otherwise it runs GetFavorites, which reads favorites from DatabaseManager
 * off the UI thread and binds a new FavoritesAdapter in onPostExecute. Both paths swap the list
 * for a "No numbers added in favorites" message when there is nothing to show. A confirmed removal
 * deletes the number through DatabaseManager and reruns GetFavorites to refresh the list. The
 * favtxtEdit flag, shared with the adapter's rows, makes the call button ignore taps while it is
 * true.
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

import java.util.ArrayList;

import org.linphone.FragmentsAvailable;
import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.ui.AddressText;

public class FavoritesContacts1 extends Fragment {
	private AlphabetIndexer indexer;
	/**
	 * Filled by GetFavorites.doInBackground and read by its onPostExecute, so loaded rows reach
	 * the UI thread through this field rather than through the task's return value.
	 */
	ArrayList<FavoritesValueHolder> favorites;
	Cursor allContactsCursor;
	ListView lstFavorites;
	DatabaseManager dbManager;
	ProgressBar progress;
	Context context;
	private LayoutInflater mInflater;
	private int lastKnownPosition;
	TextView txtResponse, edt_delfav, cancel_favDel;
	ImageView edt_favdel;
	Button btnedtdel, btndel;
	EditText edtContactName;
	/**
	 * xmpp_server and username come from default shared preferences in onCreateView, with "" when
	 * unset, and are joined as "name@server" to build chat addresses.
	 */
	String xmpp_server, username, status, user_to, user_from;
	private TextView all_contactsview;
	/**
	 * Holds the latest load task; each refresh replaces it, and onPause cancels it only while it
	 * is RUNNING.
	 */
	GetFavorites getFavorites;
	ConnectMEPlus service;
	/**
	 * While true, the call button in every row ignores taps; onBackToFav and a confirmed removal
	 * set it back to false.
	 */
	public boolean	 favtxtEdit = false;
	public boolean 	favimgEdit = false;
	
	private FragmentsAvailable favorite = FragmentsAvailable.FAVORITES ;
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
		dbManager = new DatabaseManager(context);
		favorites = new ArrayList<FavoritesValueHolder>();
		lstFavorites = (ListView) view.findViewById(R.id.lst_favorites);
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(lstFavorites.getWindowToken(), 0);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		xmpp_server = prefs.getString("pref_xmpp_server", "");
		username = prefs.getString("pref_username_key", "");
		txtResponse = (TextView) view.findViewById(R.id.txt_result);
		// Stays hidden until a load decides whether the empty-list message is needed.
		txtResponse.setVisibility(View.GONE);
		Log.i("wave", "ConnectMEPlus.favoritesVector >> " +ConnectMEPlus.favoritesVector);
		return view;
		
	}

	private boolean editOnClick = false;
	private boolean editConsumed = false;
	
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.favorites_menu, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		// addFriend is handed to LinphoneActivity.addContactList and reported as consumed; any
		// other item falls through to the superclass.
		switch (item.getItemId()) {
		case R.id.addFriend:
			LinphoneActivity.instance().addContactList();
			ret = true;
			break;

		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	private boolean onlyDisplayChatAddress = false;
	@Override
	public void onResume() {
		super.onResume();
		((LinphoneActivity) context).setTitle(getResources().getString(R.string.favorites));
		if (LinphoneActivity.isInstanciated())
			LinphoneActivity.instance().selectMenu(favorite);
		// A non-null cached vector is shown as is, with no database read; only a null cache
		// triggers GetFavorites.
		if(ConnectMEPlus.favoritesVector != null){
			setList(ConnectMEPlus.favoritesVector);
			}
			else{
			getFavorites = new GetFavorites();
			// The empty array just satisfies the varargs parameter, which doInBackground ignores.
			getFavorites.execute(new ArrayList[0]);
			}
	}

	@Override
	public void onPause() {
		super.onPause();
		// A task still PENDING or already FINISHED is left alone; cancel(true) lets a running task
		// be interrupted.
		if (getFavorites != null
				&& getFavorites.getStatus() == AsyncTask.Status.RUNNING) {
			getFavorites.cancel(true);
		}
	}

	/**
	 * The ArrayList<String> result is created empty in onPreExecute and returned unchanged; the
	 * real output is the outer favorites field.
	 */
	public class GetFavorites extends
			AsyncTask<ArrayList<String>, Void, ArrayList<String>> {
		ArrayList<String> ret;
		public ConnectMEPlus service;

		@Override
		protected void onPreExecute() {
			ret = new ArrayList<String>();
			service = new ConnectMEPlus();
		}

		@Override
		protected ArrayList<String> doInBackground(
				ArrayList<String>... passing) {

			try {
				favorites = dbManager.getFavoriteContacts1();
			} catch (Exception e) {
				e.printStackTrace();
			}

			return ret;
		}

		@Override
		protected void onPostExecute(ArrayList<String> result) {
			if (favorites.isEmpty()) {
				// An empty result clears the adapter as well as showing the message, so no stale
				// rows remain.
				lstFavorites.setAdapter(null);
				txtResponse.setText("No numbers added in favorites");
				txtResponse.setVisibility(View.VISIBLE);
			} else {
				txtResponse.setVisibility(View.INVISIBLE);
				lstFavorites.setVisibility(View.VISIBLE);
				adapter = new FavoritesAdapter(context,
						R.layout.child_item_fav, favorites);
				lstFavorites.setAdapter(adapter);

			}
		}
	}

	/**
	 * Needs a non-null list; onResume checks the cache for null before calling. An empty list
	 * hides the ListView instead of clearing its adapter.
	 */
	public void setList(ArrayList<FavoritesValueHolder> favoritesArray) {
		Log.i("wave", "favotires size val11 >>" +favoritesArray.isEmpty());
		if (favoritesArray.isEmpty()) {
			Log.i("wave", "favotires HERE1 >>" );
			lstFavorites.setVisibility(View.INVISIBLE);
			txtResponse.setText("No numbers added in favorites");
			txtResponse.setVisibility(View.VISIBLE);
		} else {
			Log.i("wave", "favotires HERE2 >>" );
			txtResponse.setVisibility(View.INVISIBLE);
			lstFavorites.setVisibility(View.VISIBLE);
			adapter = new FavoritesAdapter(context,
					R.layout.child_item_fav, favoritesArray);
			lstFavorites.setAdapter(adapter);
		}
	}
	
	/**
	 * Replaced with a new instance on every load instead of being updated in place.
	 */
	FavoritesAdapter adapter;

	/**
	 * Passes no objects to ArrayAdapter, so the superclass list stays empty; getCount and getItem
	 * read the values list instead, which is the same list object the caller passed in.
	 */
	public class FavoritesAdapter extends ArrayAdapter<String> {
		Context myContext;
		boolean editmode = false;
		ArrayList<FavoritesValueHolder> values;
		private Bitmap bitmapUnknown;

		public FavoritesAdapter(Context context, int resource,
				ArrayList<FavoritesValueHolder> objects) {
			super(context, resource);
			myContext = context;
			values = objects;
		}

		@Override
		public int getCount() {
			return (values.size());
		}

		@Override
		public String getItem(int position) {
			// Returns the holder's toString form, not its name or number.
			return String.valueOf(values.get(position));
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// The row is kept in the fragment-level field v; a recycled convertView is reused and
			// inflation happens only when it is null.
			v = convertView;
			final ConnectMeUtil connectMEHistory = new ConnectMeUtil();
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) myContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.child_item_fav, null);
			}
			// The default contact icon is decoded again for every row that is drawn.
			bitmapUnknown = BitmapFactory.decodeResource(getResources(),
					R.drawable.default_icon_contact);
			String call_phone_number;
			Log.i("wave", "WAVE values >> " +values.get(position).getContactName());
			TextView tv_contact_name = (TextView) v.findViewById(R.id.txt_contact_name);
			tv_contact_name.setText(values.get(position).getContactName());
			final ImageView img_contact_less = (ImageView) v.findViewById(R.id.profile_icon);
			call_phone_number = values.get(position).getContactNumber();
			// The photo is read from <external storage>/wave/<contact number> and shown only when
			// that file decodes and the database holds a non-empty photo URL for the number;
			// otherwise the default icon is used.
			Bitmap bmp = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()
					.toString() + "/wave/"+call_phone_number);
			String photoUrl = dbManager.getPhotoUrlfromDB(call_phone_number);
			if (bmp != null && !photoUrl.matches("")) {
				img_contact_less.setImageBitmap(bmp);
			} else{
				img_contact_less.setImageBitmap(bitmapUnknown);
			}
			ImageView call_btn = (ImageView) v.findViewById(R.id.btn_call);
			call_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps are dropped while favtxtEdit is true or the number is null; otherwise
					// the plus sign is stripped before dialing.
					if (!favtxtEdit) {
						if (values.get(position).getContactNumber() != null) {
							final String call_phone_number = values.get(position)
									.getContactNumber().toString();
							callToNumber(LinphoneManager.removePlusSymbol(call_phone_number));
						}
					}
				}
			});
			ImageView msg_btn = (ImageView) v.findViewById(R.id.btn_msg);
			msg_btn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Builds the chat Bundle: user_to is "<number>@<server>", user_from is
					// "<username>@<server>", user_status is always 1, and user_name is looked up
					// from the device contacts by number.
					String call_phone_number = values.get(position).getContactNumber().toString();
					String user_from = username + "@" + xmpp_server;
					String phone_num = call_phone_number;
					String user_to = phone_num + "@" + xmpp_server;
					String status = "1";
					Bundle sendBundle = new Bundle();
					sendBundle.putString("user_to", user_to);
					sendBundle.putString("user_from", user_from);
					sendBundle.putInt("user_status",
							Integer.parseInt(status));
					sendBundle.putString("user_name",
							connectMEHistory.getContactName(
									call_phone_number,
									context.getContentResolver()));
					Intent chatIntent = new Intent(context,
							ChatActivity.class);
					// FLAG_ACTIVITY_CLEAR_TOP clears any activities stacked above an existing
					// ChatActivity instead of adding another one on top.
					chatIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					chatIntent.putExtras(sendBundle);
					context.startActivity(chatIntent);

				}
			});
			LinearLayout layHolder2 = (LinearLayout)v.findViewById(R.id.holder2);
			layHolder2.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					final String call_phone_number = values.get(position).getContactNumber().toString();
					removeFavorites(call_phone_number);
					// Returning true consumes the long press, so it does not also count as a
					// normal click.
					return true;
				}
			});
			return v;
		}
	}

	/**
	 * Drops edit mode and reloads from the database, bypassing the cached favoritesVector.
	 */
	public void onBackToFav() {
		favtxtEdit = false;
		getFavorites = new GetFavorites();
		getFavorites.execute(new ArrayList[0]);
	}

	public void callToNumber(String number) {
		AddressText address = new AddressText(context, null);
		address.setDisplayedName("FavoriteContact");
		address.setText(number);
		// A call is placed only when no call is in progress; with one or more calls active the tap
		// does nothing.
		if (LinphoneManager.getLc().getCallsNb() == 0) {
			LinphoneManager.getInstance().newOutgoingCall(address);
		}
	}

	public void removeFavorites(final String fav_phone_num) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("Do you want to remove this number from favorites?");
		builder.setCancelable(true);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// Only a return value of 1 counts as removed; any other value shows the retry
				// toast, and the list reloads either way.
				if (dbManager.deleteFavorites(fav_phone_num) == 1) {
					Toast.makeText(context,
							fav_phone_num + " removed from favorites.",
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(
							context,
							fav_phone_num
									+ " not removed from favorites. Please try again",
							Toast.LENGTH_SHORT).show();
				}
				dialog.cancel();
				favtxtEdit = false;
				getFavorites = new GetFavorites();
				getFavorites.execute(new ArrayList[0]);
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();

	}

	/**
	 * Holds the row view most recently built by FavoritesAdapter.getView.
	 */
	View v;
	/**
	 * Inside FavoritesAdapter this name refers to the adapter's own values list, not to this
	 * array.
	 */
	String[] values = new String[] {};
}
