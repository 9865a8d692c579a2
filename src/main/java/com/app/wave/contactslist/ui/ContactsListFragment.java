package com.app.wave.contactslist.ui;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.app.wave.R;

/**
 * The device contacts that have a phone number, by name, narrowed to a search query when one is
 * set. A tapped contact goes to the OnContactsInteractionListener, which is the hosting fragment
 * or, failing that, the activity.
 */
public class ContactsListFragment extends ListFragment {

	/**
	 * Told which contact was tapped, and when a new search clears the selection.
	 */
	public interface OnContactsInteractionListener {
		void onContactSelected(Uri contactUri);

		void onSelectionCleared();
	}

	private static final String[] PROJECTION = { Contacts._ID, Contacts.DISPLAY_NAME };

	private OnContactsInteractionListener mOnContactSelectedListener;
	private SimpleCursorAdapter mAdapter;
	private String mSearchTerm;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (getParentFragment() instanceof OnContactsInteractionListener) {
			mOnContactSelectedListener = (OnContactsInteractionListener) getParentFragment();
		} else if (context instanceof OnContactsInteractionListener) {
			mOnContactSelectedListener = (OnContactsInteractionListener) context;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.contact_list_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, null,
				new String[] { Contacts.DISPLAY_NAME }, new int[] { android.R.id.text1 }, 0);
		setListAdapter(mAdapter);
		loadContacts();
	}

	@Override
	public void onDestroyView() {
		if (mAdapter != null) {
			mAdapter.changeCursor(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (mOnContactSelectedListener != null) {
			mOnContactSelectedListener.onContactSelected(
					ContentUris.withAppendedId(Contacts.CONTENT_URI, id));
		}
	}

	/**
	 * Shows only the contacts whose name matches the query; null or empty shows all.
	 */
	public void setSearchQuery(String query) {
		mSearchTerm = (query == null || query.equals("")) ? null : query;
		if (mOnContactSelectedListener != null) {
			mOnContactSelectedListener.onSelectionCleared();
		}
		if (mAdapter != null) {
			loadContacts();
		}
	}

	private void loadContacts() {
		Uri uri = mSearchTerm == null ? Contacts.CONTENT_URI
				: Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(mSearchTerm));
		Cursor cursor = getActivity().getContentResolver().query(uri, PROJECTION,
				Contacts.HAS_PHONE_NUMBER + " = ?", new String[] { "1" }, Contacts.DISPLAY_NAME);
		mAdapter.changeCursor(cursor);
	}
}
