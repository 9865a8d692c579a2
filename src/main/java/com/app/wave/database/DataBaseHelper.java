package com.app.wave.database;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.app.wave.models.CountryValueHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The country table of the registration screens: name, ISO region code and dialling code of each
 * country, filled from the bundled assets/countries.json.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "countries.db";
	private static final String COUNTRY_FILE = "countries.json";

	private final Context myContext;

	public DataBaseHelper(Context context) {
		super(context, DB_NAME, null, 1);
		myContext = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE country (name TEXT, code TEXT, dial_code TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Fills the table from the bundled file, once; later calls find it filled.
	 */
	public void createDataBase() throws IOException {
		SQLiteDatabase db = getWritableDatabase();
		if (DatabaseUtils.queryNumEntries(db, "country") > 0) {
			return;
		}
		InputStream in = myContext.getAssets().open(COUNTRY_FILE);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		db.beginTransaction();
		try {
			JSONArray countries = new JSONArray(bytes.toString("UTF-8"));
			for (int i = 0; i < countries.length(); i++) {
				JSONObject country = countries.getJSONObject(i);
				db.execSQL("INSERT INTO country (name, code, dial_code) VALUES (?, ?, ?)",
						new Object[] { country.getString("name"), country.getString("code"),
								country.getString("dial_code") });
			}
			db.setTransactionSuccessful();
		} catch (JSONException e) {
			throw new IOException(COUNTRY_FILE + " is not readable", e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Opens the table for the look-ups.
	 */
	public void openDataBase() throws SQLException {
		getReadableDatabase();
	}

	/**
	 * All countries, sorted by name, with the dialling code without its "+".
	 */
	public List<CountryValueHolder> getCountryValues() {
		List<CountryValueHolder> values = new ArrayList<CountryValueHolder>();
		Cursor cursor = getReadableDatabase().rawQuery("SELECT name, dial_code FROM country", null);
		while (cursor.moveToNext()) {
			values.add(new CountryValueHolder(cursor.getString(0), cursor.getString(1).replace("+", "")));
		}
		cursor.close();
		final Collator collator = Collator.getInstance();
		Collections.sort(values, new Comparator<CountryValueHolder>() {
			public int compare(CountryValueHolder a, CountryValueHolder b) {
				return collator.compare(a.getCountryName(), b.getCountryName());
			}
		});
		return values;
	}

	/**
	 * The name of the country with this ISO region code ("US"), or "" when there is none.
	 */
	public String getCountryName(String isoRegion) {
		return lookUp("SELECT name FROM country WHERE code = ?", isoRegion);
	}

	/**
	 * The dialling code of the named country with its "+" ("+1"), or "" when there is none.
	 */
	public String getPhoneCodeForCountry(String countryName) {
		return lookUp("SELECT dial_code FROM country WHERE name = ?", countryName);
	}

	/**
	 * The ISO region code of the named country ("US"), or "" when there is none.
	 */
	public String getAbbreviation(String countryName) {
		return lookUp("SELECT code FROM country WHERE name = ?", countryName);
	}

	private String lookUp(String query, String value) {
		Cursor cursor = getReadableDatabase().rawQuery(query, new String[] { value });
		String result = cursor.moveToFirst() ? cursor.getString(0) : "";
		cursor.close();
		return result;
	}
}
