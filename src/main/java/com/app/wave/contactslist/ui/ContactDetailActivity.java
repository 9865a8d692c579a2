/*
 * Shows one contact's details full-screen by placing a ContactDetailFragment, built from the
 * launching Intent's data Uri, as the activity's whole content, and sends the action bar home
 * button back up the task.
 */
package com.app.wave.contactslist.ui;

import android.annotation.TargetApi;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

import com.app.wave.contactslist.util.Utils;

/**
 * Displays the details for a specific contact by way of the ContactDetailFragment.
 * 
 */
public class ContactDetailActivity extends FragmentActivity {

    private static final String TAG = "ContactDetailActivity";

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an Intent there is no contact to show, so the activity closes at once.
        if (getIntent() != null) {
            if (Utils.hasHoneycomb()) {
                // Show the Up button in the action bar.
                getActionBar().setDisplayHomeAsUpEnabled(true);
            }
            Uri uri = getIntent().getData();
            // After a configuration change the fragment manager restores the tagged fragment
            // itself, so adding only when none is found avoids stacking a second copy.
            if (getSupportFragmentManager().findFragmentByTag(TAG) == null) {
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(android.R.id.content, ContactDetailFragment.newInstance(uri), TAG);
                ft.commit();
            }
        } else {
            finish();
        }
    }
    
    
    

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is reported as handled; other items go to the superclass.
        boolean retVal = true;

        switch (item.getItemId()) {
        case android.R.id.home:
            NavUtils.navigateUpFromSameTask(this);
            break;

        default:
            retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }
}
