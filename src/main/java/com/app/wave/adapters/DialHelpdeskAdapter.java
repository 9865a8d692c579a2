/*
 * Lists helpdesk numbers by country, each with a flag image from the app assets. The list can be
 * filtered by country name, and tapping the call button dials the row's number. helpdeskValues is
 * the caller's list and is cleared and refilled in place, while arraylist keeps the full copy that
 * filtering reads from. The context is cast to Activity on every bind, so it must be one.
 */
package com.app.wave.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.wave.R;
import com.app.wave.chat.valueholders.HelpdeskCountriesHolder;
import com.app.wave.database.DatabaseManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.linphone.LinphoneManager;
import org.linphone.ui.AddressText;

public class DialHelpdeskAdapter extends ArrayAdapter<String> {
    Context myContext;
    List<HelpdeskCountriesHolder> helpdeskValues;
    /**
     * Full copy of the entries that each filter pass reads from.
     */
    List<HelpdeskCountriesHolder> arraylist;
    DatabaseManager dbManager;

    public DialHelpdeskAdapter(Context context, int textViewResourceId, List<HelpdeskCountriesHolder> values) {
        super(context, textViewResourceId);
        myContext = context;
        helpdeskValues = values;
        arraylist = new ArrayList<HelpdeskCountriesHolder>();
        arraylist.addAll(helpdeskValues);
        dbManager = new DatabaseManager(getContext());
    }

    /**
     * Case-insensitive substring match on the country name in the default locale; empty text
     * restores every entry.
     */
    public void filterBuddies(String text) {
        String charText = text.toLowerCase(Locale.getDefault());
        helpdeskValues.clear();
        if (charText.length() == 0) {
            helpdeskValues.addAll(arraylist);
        } else {
            for (HelpdeskCountriesHolder wp : arraylist) {
                if (wp.getCountry().toLowerCase(Locale.getDefault()).contains(charText)) {
                    helpdeskValues.add(wp);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return helpdeskValues.size();
    }

    @Override
    public String getItem(int position) {
        return String.valueOf(helpdeskValues.get(position));
    }

    public void callConference(String num, String tile) {
        AddressText mAddress = new AddressText(getContext(), null);
        String sContactName = tile;
        // Display names longer than 25 characters are cut to 25 and given "...".
        if (sContactName.length() > 25)
            sContactName = sContactName.substring(0, 25) + "...";

        mAddress.setDisplayedName(sContactName);
        // Adds a leading "*", then strips brackets, dashes and plus signs but keeps spaces: "+1
        // (234)-567" becomes "*1 234567".
        num = "*"+num.replace("(", "");
        num = num.replace(")", "");
        num = num.replace("-", "");
        num = num.replace("+", "");
        mAddress.setText(num);

        // Dials only when no call is active.
        if (LinphoneManager.getLc().getCallsNb() == 0) {
            LinphoneManager.getInstance().newOutgoingCall(mAddress);
        }

    }

    private Bitmap getBitmapFromAsset(String strName)
    {
        AssetManager assetManager = getContext().getAssets();

        InputStream istr = null;
        try {
            // Builds the asset path from the country name with spaces and slashes removed and
            // letters lower-cased, so "United Kingdom" loads flags/unitedkingdom.png.
            istr = assetManager.open("flags/" +strName.replace(" ", "").toLowerCase().replace("/", "")+ ".png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap bitmap = BitmapFactory.decodeStream(istr);
        // The stream is closed after decoding; if closing fails, the stack trace is printed.
        if (istr != null) {
            try {
                istr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) myContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.dial_helpdesk_listitem, null);
        }

        ((Activity)myContext).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        TextView txtCountry = (TextView) v.findViewById(R.id.txtCountry);
        TextView txtNumber = (TextView) v.findViewById(R.id.txtNumber);
        ImageView imgFlag = (ImageView) v.findViewById(R.id.imgHelp);

        txtCountry.setText(helpdeskValues.get(position).getCountry());
        txtNumber.setText(helpdeskValues.get(position).getNumber());

        // The flag is decoded from assets on every bind, including binds of recycled rows.
        Bitmap bitmap = getBitmapFromAsset(helpdeskValues.get(position).getCountry());
        imgFlag.setImageBitmap(bitmap);

        final Button btnCall = (Button) v.findViewById(R.id.btnCall);
        final RelativeLayout layHolder = (RelativeLayout) v.findViewById(R.id.holder);

        btnCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The number is passed both as the number to dial and as the display name.
                callConference(helpdeskValues.get(position).getNumber(), helpdeskValues.get(position).getNumber());
            }
        });

        layHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        layHolder.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                return true;
            }
        });

        return v;
    }


}
