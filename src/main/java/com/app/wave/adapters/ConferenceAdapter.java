/*
 * Lists saved conferences, filters them by name, and turns row taps into actions: the call button
 * dials the conference, a tap opens its edit page, and a long press asks to delete it. The
 * ArrayAdapter base is given no items, so getCount and getItem read conferenceValues instead.
 * conferenceValues is the list passed in, and filterBuddies clears and refills it in place, while
 * arraylist keeps a copy that each filter pass reads from. Deleting a conference removes its
 * database row and its calendar event, then reloads the list from the database.
 */
package com.app.wave.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.wave.ConnectMEPlus;
import com.app.wave.R;
import com.app.wave.chat.valueholders.ConferenceHolder;
import com.app.wave.database.DatabaseManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.linphone.LinphoneActivity;
import org.linphone.LinphoneManager;
import org.linphone.ui.AddressText;

public class ConferenceAdapter extends ArrayAdapter<String> {
    Context myContext;
    /**
     * List the adapter shows; it is the caller's list, so filtering changes that list too.
     */
    List<ConferenceHolder> conferenceValues;
    /**
     * Snapshot of all conferences that every filter pass starts from.
     */
    List<ConferenceHolder> arraylist;
    DatabaseManager dbManager;

    public ConferenceAdapter(Context context, int textViewResourceId, List<ConferenceHolder> values) {
        super(context, textViewResourceId);
        myContext = context;
        conferenceValues = values;
        arraylist = new ArrayList<ConferenceHolder>();
        arraylist.addAll(conferenceValues);
        dbManager = new DatabaseManager(getContext());
    }


    /**
     * Replaces the displayed list and the snapshot. A later filterBuddies call clears the new
     * list and refills it from the entries given here.
     */
    public  void updateVals(List<ConferenceHolder> cVals){
        conferenceValues = cVals;
        arraylist = new ArrayList<ConferenceHolder>(cVals);
        for(int i=0;i<conferenceValues.size();i++){
        }
        notifyDataSetChanged();
    }
    @Override
    public int getCount() {
        return conferenceValues.size();
    }

    @Override
    public String getItem(int position) {
        // Returns the holder's string form, because the adapter is typed for String items.
        return String.valueOf(conferenceValues.get(position));
    }

    public void editConference(String conferid, String evtid) {
        // Passes the conference id and its calendar event id to the LinphoneActivity singleton,
        // which opens the edit page.
        LinphoneActivity.instance().addEditConferencePage(conferid, evtid);
    }

    public int deleteCalenderEntry(String eventid) {
      // Deletes the calendar events row whose _id equals eventid and returns the number of rows
      // removed, which is 0 when none matched.
      int val =  getContext().getContentResolver().delete(Uri.parse("content://com.android.calendar/events"),
                "_id=? ", new String[]{eventid});
        return val;
    }

    public void showDeleteConfirmDialog(final String confeID, final String eventeID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        builder.setMessage("Do you want to delete this conference?");
        builder.setCancelable(true);

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The database row and the calendar entry are removed before the list is reloaded,
                // so the refreshed list no longer holds this conference.
                dbManager.deleteConference(confeID);
                deleteCalenderEntry(eventeID);
                updateVals(dbManager.getConferences());
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        final AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public String createPuseString(String pause){
        String val = "";

        // Maps a pause count from "1" to "10" to that many semicolons, so "3" gives ";;;"; any
        // other value, including "0" or "11", gives an empty string.
        if(pause.equals("1"))
            val = ";";
        if(pause.equals("2"))
            val = ";;";
        if(pause.equals("3"))
            val = ";;;";
        if(pause.equals("4"))
            val = ";;;;";
        if(pause.equals("5"))
            val = ";;;;;";
        if(pause.equals("6"))
            val = ";;;;;;";
        if(pause.equals("7"))
            val = ";;;;;;;";
        if(pause.equals("8"))
            val = ";;;;;;;;";
        if(pause.equals("9"))
            val = ";;;;;;;;;";
        if(pause.equals("10"))
            val = ";;;;;;;;;;";

        return val;
    }

    public void filterBuddies(String text) {
        // Both sides are lower-cased in the default locale, so the contains test ignores case;
        // empty text restores every entry from the snapshot.
        String charText = text.toLowerCase(Locale.getDefault());
        conferenceValues.clear();
        if (charText.length() == 0) {
            conferenceValues.addAll(arraylist);
        } else {
            for (ConferenceHolder wp : arraylist) {
                if (wp.getName().toLowerCase(Locale.getDefault()).contains(charText)) {
                    conferenceValues.add(wp);
                }
            }
        }
        notifyDataSetChanged();
    }

    public void callConference(String num, String pause, String pin, String tile) {
        AddressText mAddress = new AddressText(getContext(), null);
        String sContactName = tile;
        // Titles longer than 25 characters are cut to 25 and given "...", so a 30-character title
        // shows as 28 characters.
        if (sContactName.length() > 25)
            sContactName = sContactName.substring(0, 25) + "...";

        mAddress.setDisplayedName(sContactName);
        mAddress.setText(num);

        // A new call is placed only when no call is active; otherwise nothing is dialled.
        if (LinphoneManager.getLc().getCallsNb() == 0) {
            LinphoneManager.getInstance().newOutgoingCall(mAddress);
        }

        // The pin and pause are written to static fields even when no call was placed, and they
        // replace any earlier values.
        ConnectMEPlus.conference_pin = pin;
        ConnectMEPlus.conference_pause = pause;
    }

    /**
     * Works like the four-argument version but leaves the stored pin and pause as they are.
     */
    public void callConference(String num, String tile) {
        AddressText mAddress = new AddressText(getContext(), null);
        String sContactName = tile;
        if (sContactName.length() > 25)
            sContactName = sContactName.substring(0, 25) + "...";

        mAddress.setDisplayedName(sContactName);
        mAddress.setText(num);

        if (LinphoneManager.getLc().getCallsNb() == 0) {
            LinphoneManager.getInstance().newOutgoingCall(mAddress);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A new row is inflated only when there is no view to recycle.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.conference_listitem, null);
        }

        TextView txtBuddyName = (TextView) v.findViewById(R.id.txtConfName);
        final String name = conferenceValues.get(position).getName();
        txtBuddyName.setText(name);

        final Button btnCall = (Button) v.findViewById(R.id.btnCall);
        final RelativeLayout layHolder = (RelativeLayout) v.findViewById(R.id.holder);

        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Values are read from conferenceValues at click time, so after a filter changes
                // the list the position refers to its current contents.
                String cID = conferenceValues.get(position).getID();
                String num = conferenceValues.get(position).getDialInNumber();
                String pause = conferenceValues.get(position).getPause();
                String pin = conferenceValues.get(position).getPin();
                callConference(num, pause, pin, name);
            }
        });

        layHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String conferid = conferenceValues.get(position).getID();
               editConference(conferid, conferenceValues.get(position).getEventID());
            }
        });

        layHolder.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                final String confID = conferenceValues.get(position).getID();
                final String eventID = conferenceValues.get(position).getEventID();
                showDeleteConfirmDialog(confID, eventID);
                // Returning true consumes the long press, so the plain click listener does not
                // also fire.
                return true;
            }
        });

        return v;
    }


}
