package com.app.wave.contactslist.ui;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.wave.R;

import org.linphone.LinphoneActivity;

/**
 * A fragment hosting the list of Contacts. On two-pane layouts the list of items and the item details are
 * shown side-by-side.
 * <p>
 * The list of items is a {@link ContactsListFragment} and the item details
 * (if present) is a {@link ContactDetailFragment}.
 * <p>
 * This fragment also implements the required {@link ContactsListFragment.OnContactsInteractionListener} interface to
 * listen for item selections.
 */
public class ContactsListActivity extends Fragment  implements
        ContactsListFragment.OnContactsInteractionListener {

    /**
     * Whether or not the layout is in two-pane mode.
     */
    private boolean isTwoPaneLayout;

    /**
     * Only looked up in two-pane mode. In single-pane mode it stays null, so the selection
     * callbacks do nothing.
     */
    private ContactDetailFragment mContactDetailFragment;
    private boolean isSearchResultView = false;


    private static final String TAG = "ContactsListActivity";
    Context context;
    
    
    
    /**
     * The host must be a LinphoneActivity and a FragmentActivity. Both casts below fail with
     * ClassCastException otherwise.
     */
    @Override
public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
	//set Activity title
    ((LinphoneActivity) getActivity()).setTitle("Help");
	View v  = inflater.inflate(R.layout.activity_contact_main, container, false);
	context = getActivity();
    // The resource boolean chooses the mode, so layout resource qualifiers decide two-pane per
    // configuration.
    isTwoPaneLayout = getResources().getBoolean(R.bool.has_two_panes);
	

	
	
    // Reads the search action from the host activity's intent. The query is passed to the list
    // fragment found by R.id.contact_list, which must already be in the layout, or setSearchQuery
    // is called on null.
    if (Intent.ACTION_SEARCH.equals(((Activity) context).getIntent().getAction())) {
        final String query = ((Activity) context).getIntent().getStringExtra(SearchManager.QUERY);
        final ContactsListFragment mContactsListFragment =
                (ContactsListFragment)((FragmentActivity) context).getSupportFragmentManager().findFragmentById(
                        R.id.contact_list);
        isSearchResultView = true;
        // call search query here;
        mContactsListFragment.setSearchQuery(query);
    }
    if (isTwoPaneLayout) {
        mContactDetailFragment = (ContactDetailFragment)((FragmentActivity) context).getSupportFragmentManager()
                .findFragmentById(R.id.contact_detail);
    }
	return v;
}

    

// called if the list is clicked
    @Override
    public void onContactSelected(Uri uri) {
        if (isTwoPaneLayout) {
            // If two-pane, replace the detail fragment.
            if (mContactDetailFragment != null) {
                mContactDetailFragment.setContact(uri);
            }
        } else {
            // Otherwise the contact's details show on a screen of their own.
            startActivity(new Intent(context, ContactDetailActivity.class).setData(uri));
        }
    }

    @Override
    public void onSelectionCleared() {
        if (isTwoPaneLayout) {
            // If two pane, clear the detail fragment.
            if (mContactDetailFragment != null) {
                // Passing null clears the detail pane.
                mContactDetailFragment.setContact(null);
            }
        }
    }
}
