package com.app.wave;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.app.wave.chat.valueholders.ConferenceHolder;
import com.app.wave.database.DatabaseManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

/**
 * Adds a conference, or edits the one whose id the arguments carry ("conferenceId", with its
 * calendar "eventId"). A new conference gets a calendar event when the user asks for one; the
 * event's id is stored with it, so that deleting the conference deletes the event.
 */
public class AddConferenceFragment extends Fragment implements View.OnClickListener {
	private static final String[] RECURRENCES = { "None", "Daily", "Weekly", "Monthly" };

	EditText edtName, edtDescription, edtDate, edtTime, edtDialInNumber, edtPin;
	TextView txtSeekVal;
	SeekBar seekPause;
	Spinner spnRecurrence;
	CheckBox chkAddToCalender;
	DatabaseManager dbManager;
	String conferenceId, eventId;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_addconference, container, false);
		dbManager = new DatabaseManager(getActivity());
		edtName = (EditText) view.findViewById(R.id.edt_name);
		edtDescription = (EditText) view.findViewById(R.id.edt_description);
		edtDate = (EditText) view.findViewById(R.id.edt_date);
		edtTime = (EditText) view.findViewById(R.id.edt_time);
		edtDialInNumber = (EditText) view.findViewById(R.id.edt_dial_in_number);
		edtPin = (EditText) view.findViewById(R.id.edt_pin);
		txtSeekVal = (TextView) view.findViewById(R.id.txt_seekVal);
		seekPause = (SeekBar) view.findViewById(R.id.seek_pause);
		spnRecurrence = (Spinner) view.findViewById(R.id.spn_recurrance);
		chkAddToCalender = (CheckBox) view.findViewById(R.id.chk_addToCalender);
		view.findViewById(R.id.btnDone).setOnClickListener(this);

		spnRecurrence.setAdapter(new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, RECURRENCES));
		// The pause is the number of ';' waits dialed before the pin (ConferenceAdapter).
		seekPause.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				txtSeekVal.setText(String.valueOf(progress));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		txtSeekVal.setText(String.valueOf(seekPause.getProgress()));

		if (getArguments() != null) {
			conferenceId = getArguments().getString("conferenceId");
			eventId = getArguments().getString("eventId");
			ConferenceHolder conference = dbManager.getConferencesforId(conferenceId);
			edtName.setText(conference.getName());
			edtDescription.setText(conference.getDescription());
			edtDate.setText(conference.getDate());
			edtTime.setText(conference.getTime());
			edtDialInNumber.setText(conference.getDialInNumber());
			edtPin.setText(conference.getPin());
			seekPause.setProgress(Integer.parseInt(conference.getPause()));
			spnRecurrence.setSelection(Arrays.asList(RECURRENCES).indexOf(conference.getRecurrence()));
			chkAddToCalender.setChecked(Boolean.parseBoolean(conference.getAddToCalender()));
			getActivity().setTitle("Edit Conference");
		} else {
			getActivity().setTitle("Add Conference");
		}
		return view;
	}

	/**
	 * Saves the conference and returns to the list. A name and a dial-in number are needed.
	 */
	@Override
	public void onClick(View v) {
		String name = edtName.getText().toString().trim();
		String dialInNumber = edtDialInNumber.getText().toString().trim();
		if (name.length() == 0 || dialInNumber.length() == 0) {
			Toast.makeText(getActivity(), "Please enter a name and a dial-in number", Toast.LENGTH_SHORT).show();
			return;
		}
		ConferenceHolder conference = new ConferenceHolder();
		conference.setName(name);
		conference.setDescription(edtDescription.getText().toString());
		conference.setDate(edtDate.getText().toString());
		conference.setTime(edtTime.getText().toString());
		conference.setDialInNumber(dialInNumber);
		conference.setPin(edtPin.getText().toString());
		conference.setPause(String.valueOf(seekPause.getProgress()));
		conference.setRecurrence((String) spnRecurrence.getSelectedItem());
		conference.setAddToCalender(String.valueOf(chkAddToCalender.isChecked()));

		if (conferenceId == null) {
			conference.setEventID(chkAddToCalender.isChecked() ? addCalendarEvent(conference) : "");
			List<ConferenceHolder> conferences = new ArrayList<ConferenceHolder>();
			conferences.add(conference);
			dbManager.insertConference(conferences);
		} else {
			dbManager.updateConference(conference, conferenceId);
			// An existing event follows the changes; updateConference keeps the stored event id.
			if (chkAddToCalender.isChecked() && eventId != null && eventId.length() > 0) {
				getActivity().getContentResolver().update(ContentUris.withAppendedId(
						CalendarContract.Events.CONTENT_URI, Long.parseLong(eventId)),
						eventValues(conference), null, null);
			}
		}
		Toast.makeText(getActivity(), "Conference saved", Toast.LENGTH_SHORT).show();
		getFragmentManager().popBackStack();
	}

	/**
	 * Puts the conference in the first calendar and returns the event's id ("" when the
	 * calendar took none).
	 */
	private String addCalendarEvent(ConferenceHolder conference) {
		ContentValues values = eventValues(conference);
		values.put(CalendarContract.Events.CALENDAR_ID, 1);
		Uri event = getActivity().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
		return event == null ? "" : event.getLastPathSegment();
	}

	/**
	 * A one-hour event at the conference's date and time (now when they don't read as
	 * dd-MM-yyyy HH:mm), repeating as chosen, with the dial-in number and pin in its description.
	 */
	private ContentValues eventValues(ConferenceHolder conference) {
		long start;
		try {
			start = new SimpleDateFormat("dd-MM-yyyy HH:mm").parse(
					conference.getDate() + " " + conference.getTime()).getTime();
		} catch (ParseException e) {
			start = System.currentTimeMillis();
		}
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Events.TITLE, conference.getName());
		values.put(CalendarContract.Events.DESCRIPTION, conference.getDescription() + "\n"
				+ conference.getDialInNumber() + " PIN " + conference.getPin());
		values.put(CalendarContract.Events.DTSTART, start);
		values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		if (conference.getRecurrence().equals(RECURRENCES[0])) {
			values.put(CalendarContract.Events.DTEND, start + 3600000L);
		} else {
			values.put(CalendarContract.Events.RRULE, "FREQ=" + conference.getRecurrence().toUpperCase());
			values.put(CalendarContract.Events.DURATION, "PT1H");
		}
		return values;
	}
}
