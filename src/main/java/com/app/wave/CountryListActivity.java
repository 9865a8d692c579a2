package com.app.wave;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import com.app.wave.adapters.CountryListAdapter;
import com.app.wave.models.CountryValueHolder;

import java.util.ArrayList;

/**
 * The country picker of registration: the countries that the splash screen loaded, narrowed as
 * the user types. A tapped row returns its name as "country_name" (see CountryListAdapter).
 */
public class CountryListActivity extends Activity {

	ListView lstCountries;
	EditText edtSearch;
	CountryListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_countrylist);
		setTitle(getResources().getString(R.string.choose_country));

		lstCountries = (ListView) findViewById(R.id.lst_countries);
		// The adapter filters the list it is given in place, so it gets its own copy and the
		// splash screen's list stays whole for the next visit.
		adapter = new CountryListAdapter(this, R.layout.countrylist_item,
				new ArrayList<CountryValueHolder>(SplashScreenActivity.countryValues));
		lstCountries.setAdapter(adapter);

		edtSearch = (EditText) findViewById(R.id.edt_search);
		edtSearch.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				adapter.filterCountry(s.toString());
			}
		});
	}
}
