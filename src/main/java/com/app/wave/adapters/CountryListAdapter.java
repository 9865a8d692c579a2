/*
 * Shows countries with their dialling codes, narrows them by the start of the name, and returns
 * the tapped country to the Activity that started this screen. countryValues is the caller's list
 * and is cleared and refilled in place, while arraylist keeps the full copy that each filter pass
 * reads from.
 */
package com.app.wave.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.wave.R;
import com.app.wave.models.CountryValueHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CountryListAdapter extends ArrayAdapter<String> {
    Context myContext;
    List<CountryValueHolder> countryValues;
    private ArrayList<CountryValueHolder> arraylist;

    public CountryListAdapter(Context context, int textViewResourceId, List<CountryValueHolder> values) {
        super(context, textViewResourceId);
        myContext = context;
        countryValues = values;
        arraylist = new ArrayList<CountryValueHolder>();
        arraylist.addAll(countryValues);
    }

    @Override
    public int getCount() {
        return countryValues.size();
    }

    @Override
    public String getItem(int position) {
        return String.valueOf(countryValues.get(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.countrylist_item, null);
        }

        TextView txtCountry = (TextView) v.findViewById(R.id.txt_countryname);
        TextView txtPhone = (TextView) v.findViewById(R.id.txt_phonecode);

        final String countryName = countryValues.get(position).getCountryName();
        final String phoneNumber = countryValues.get(position).getPhoneCode();
        txtCountry.setText(countryName);
        // The code is shown with a leading plus, so a stored "44" displays as "+44".
        txtPhone.setText("+" +phoneNumber);

        LinearLayout layHolder = (LinearLayout) v.findViewById(R.id.holder_layout);

        layHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Puts the chosen name under the key country_name, sets RESULT_OK and finishes, so
                // the context must be an Activity that was started for a result.
                Intent intent = new Intent();
                intent.putExtra("country_name", countryName);


                ((Activity)myContext).setResult(Activity.RESULT_OK, intent);
                ((Activity)myContext).finish();

            }
        });

        return v;
    }

    public void filterCountry(String text) {
        String charText = text.toLowerCase(Locale.getDefault());
        countryValues.clear();
        if (charText.length() == 0) {
            countryValues.addAll(arraylist);
        } else {
            for (CountryValueHolder wp : arraylist) {
                // Matches by prefix rather than substring, ignoring case in the default locale:
                // "ger" matches "Germany", but "many" does not; empty text restores every entry.
                if (wp.getCountryName().toLowerCase(Locale.getDefault()).startsWith(charText)) {
                    countryValues.add(wp);
                }
            }
        }
        notifyDataSetChanged();
    }


}
