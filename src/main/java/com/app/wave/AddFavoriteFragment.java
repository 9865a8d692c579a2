package com.app.wave;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.app.wave.database.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

import org.linphone.Contact;

/**
 * Lists the contacts who use the app; tapping one adds it to the favourites and returns to them.
 */
public class AddFavoriteFragment extends Fragment implements AdapterView.OnItemClickListener {
	Context context;
	ListView lstFavoriteContact;
	DatabaseManager dbManager;
	List<Contact> contacts = new ArrayList<Contact>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.add_favorite_contact, container, false);
		context = getActivity();
		getActivity().setTitle(R.string.addFavorites);
		dbManager = new DatabaseManager(context);
		lstFavoriteContact = (ListView) view.findViewById(R.id.lstFavoriteContact);
		lstFavoriteContact.setOnItemClickListener(this);
		new GetContacts().execute();
		return view;
	}

	class GetContacts extends AsyncTask<Void, Void, List<Contact>> {
		@Override
		protected List<Contact> doInBackground(Void... params) {
			return dbManager.getKathiTalkContatcs();
		}

		@Override
		protected void onPostExecute(List<Contact> result) {
			contacts = result;
			List<String> names = new ArrayList<String>();
			for (Contact contact : result) {
				names.add(contact.getName());
			}
			lstFavoriteContact.setAdapter(new ArrayAdapter<String>(context, R.layout.add_favorites_cell, R.id.name, names));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Contact contact = contacts.get(position);
		if (dbManager.isNumAvailInfav(contact.getPhoneNumber())) {
			Toast.makeText(context, R.string.fav_already_existing, Toast.LENGTH_SHORT).show();
		} else if (dbManager.insertFavorites(contact.getName(), contact.getPhoneNumber()).equals("success")) {
			// The favourites page reloads its list from the database when it shows again.
			FavoritesContacts.isEdited = true;
			Toast.makeText(context, R.string.fav_added, Toast.LENGTH_SHORT).show();
			getFragmentManager().popBackStack();
		} else {
			Toast.makeText(context, R.string.fav_added_err, Toast.LENGTH_SHORT).show();
		}
	}
}
