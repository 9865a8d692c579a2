/*
 * Shows a list of call-history rows and lets the user filter them by name. Rows are read from
 * contacts, which starts as the same list object as origContactList. The nested filter builds a
 * new list from origContactList and swaps it into contacts, while resetData points contacts back
 * at the unfiltered list. Each row's icon looks up its number in the device contacts through
 * getContactId, then either offers to add a new contact or opens the existing one. The context is
 * cast to Activity when filter results are published, so it must be one.
 */
package com.app.wave.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.wave.R;
import com.app.wave.chat.utils.ConnectMeChatUtils;
import com.app.wave.database.DatabaseManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.linphone.CallHistory;
import org.linphone.Contact;
import org.linphone.LinphoneActivity;

public class CallHistoryAdapter extends BaseAdapter implements Filterable {
    public DatabaseManager dbManager;
    /**
     * Holds the contact id found on the last icon tap; when getContactId finds no matching
     * contact, the tap shows the add-contact dialog instead.
     */
    String contactExist = "";
    /**
     * List the rows are read from; each filter result replaces it.
     */
    ArrayList<CallHistory> contacts;
    Context context;
    private Filter contactsFilter;
    /**
     * Unfiltered list that every filter pass reads from; filtering builds new lists and never
     * changes this one.
     */
    private List<CallHistory> origContactList;

    public CallHistoryAdapter(ArrayList<CallHistory> callHistoryList,
                              Context context) {
        this.contacts = callHistoryList;
        this.context = context;
        this.origContactList = callHistoryList;
    }

    @Override
    public Filter getFilter() {
        // The filter is created on first request and the same instance is returned afterwards.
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
        // Row ids are plain positions, so they change whenever the filtered list changes.
        return position;
    }

    public void resetData() {
        // Restores the full list but does not call notifyDataSetChanged, so the caller must
        // trigger the refresh.
        contacts = (ArrayList<CallHistory>) origContactList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final CallHistory callHistory = (CallHistory) getItem(position);
        dbManager = new DatabaseManager(context);
        ViewHolder holder;

        LayoutInflater mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Child views are looked up once, when a new row is inflated, and kept in a ViewHolder;
        // recycled rows reuse the holder stored in the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(
                    R.layout.call_history_child, parent,
                    false);

            holder = new ViewHolder();

            holder.name = (TextView) convertView.findViewById(R.id.number_or_name);
            holder.date = (TextView) convertView.findViewById(R.id.date);
            holder.dateTime = (TextView) convertView.findViewById(R.id.time);
            holder.icon = (ImageView) convertView.findViewById(R.id.imgstat);
            holder.time = (TextView) convertView.findViewById(R.id.call_time);
            holder.separator = (TextView) convertView.findViewById(R.id.date_sep);
            holder.duration = (TextView) convertView.findViewById(R.id.txt_duration);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String larg = callHistory.getName();
        // Caps the name at 20 characters and marks the cut: a 25-character name shows its first 20
        // characters plus "..", and a name of exactly 20 characters also gets "..".
        larg = larg.substring(0, Math.min(larg.length(), 20));
        if (larg.length() == 20)
            larg = larg + "..";

        holder.name.setText(larg);
        holder.duration.setText(callHistory.getDuration());
        // The raw date is set first, so the row still has a value if the reformatting below
        // throws.
        holder.dateTime.setText(callHistory.getDate());

        // The icon is hidden only when the number is the literal "Test Service" and shown
        // otherwise; both branches are needed because a recycled row keeps its last visibility.
        if (callHistory.getNumber().equals("Test Service"))
            holder.icon.setVisibility(View.INVISIBLE);
        else
            holder.icon.setVisibility(View.VISIBLE);

        String callTime = callHistory.getDate().substring(7);

        String newTime = "";
        try {
            // Reformats the stored date using the two patterns passed to
            // ConnectMeChatUtils.convertDateTime and shows the result without its first three
            // characters; any exception leaves the raw date set above.
            newTime = ConnectMeChatUtils.convertDateTime("EEE MMM dd HH:mm:ss yyyy", "EEE MMM dd hh:mm:ss yyyy ", callHistory.getDate());
            holder.dateTime.setText(newTime.substring(3));
        } catch (Exception e) {
            e.printStackTrace();
        }

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_YEAR, -1);

        final String status = callHistory.getIconStatus();
        holder.time.setText(status);

        // The colour is set in both branches because a recycled row may still be red from an
        // earlier missed call.
        if (status.equals("Missed"))
            holder.time.setTextColor(Color.RED);
        else
            holder.time.setTextColor(Color.BLACK);

        RelativeLayout history = (RelativeLayout) convertView.findViewById(R.id.history);
        holder.icon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The lookup runs at tap time, so it sees contacts added after the row was bound.
                contactExist = getContactId(callHistory.getNumber(), context.getContentResolver());

                if (contactExist.equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    builder.setMessage("Add To Contacts")
                            .setCancelable(true)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    // Opens the contact editor for this number through the
                                    // LinphoneActivity singleton.
                                    LinphoneActivity.instance().displayContactsForEdition(callHistory.getNumber());

                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    Contact contact = null;
                    // An IllegalStateException thrown while building or opening the contact is
                    // caught, and the tap then does nothing.
                    try {
                        // Existing contact
                        contact = new Contact();
                        contact.setId(contactExist);
                        contact.setPhoneNumber(callHistory.getNumber());
                        LinphoneActivity.instance().displayContactFromHistory(contact, true);

                    } catch (IllegalStateException ise) {
                        contact = null;
                    }
                }
            }
        });
        return convertView;
    }

    public String getContactId(String phone_number, ContentResolver cr) {

        // Queries the PhoneLookup filter URI with the URL-encoded number and asks only for the
        // contact _ID column. It returns the id from the first matching row, or an empty string
        // when the cursor has no rows.
        Uri u = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone_number));
        String[] projection = new String[]{ContactsContract.Contacts._ID};
        Cursor c = cr.query(u, projection, null, null, null);
        try {
            if (c.moveToFirst()) {
                int index = c.getColumnIndex(ContactsContract.Contacts._ID);
                return c.getString(index);
            }
        } finally {
            // The finally block closes the cursor on both the found and the not-found paths.
            if (c != null) {
                c.close();
            }
        }
        return "";
    }

    private class ContactsFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // We implement here the filter logic
            if (constraint == null || constraint.length() == 0) {
                // No filter implemented we return all the list
                results.values = origContactList;
                results.count = origContactList.size();
            } else {
                // We perform filtering operation
                List<CallHistory> nContactList = new ArrayList<CallHistory>();

                for (CallHistory p : origContactList) {

                    if (p.getName().toUpperCase().contains(constraint.toString().toUpperCase()))
                        nContactList.add(p);
                }

                results.values = nContactList;
                results.count = nContactList.size();

            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Swaps in the result list, then posts notifyDataSetChanged to the UI thread through
            // the Activity context.
            contacts = (ArrayList<CallHistory>) results.values;
            ((Activity) context).runOnUiThread(new Runnable() {
                public void run() {
                    CallHistoryAdapter lnovcontest = new CallHistoryAdapter(contacts, context);
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Caches a row's child views so findViewById runs only when the row is first inflated.
     */
    private class ViewHolder {
        TextView name;
        TextView rate;
        TextView date;
        TextView dateTime;
        TextView time;
        TextView separator;
        TextView duration;
        ImageView icon;
    }

}
