/*
 * Checks the cost report's pie chart against call records written straight into the wave_cdr
 * DynamoDB table for a freshly registered number. Each test registers its own user, stores calls
 * at chosen ages, opens the report page and waits for the chart to load. The tests cover the
 * default range, a slice's call list, an empty custom range, and a call at the very start of the
 * first day.
 */
package com.app.wave;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.github.mikephil.charting.charts.PieChart;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneActivity;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CostActivityTest {

	/**
	 * One day in milliseconds: 86,400,000.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	/** Puts a call record into wave_cdr as the telephony side does. */
	private static void putCall(AmazonDynamoDBClient ddb, String number, long ago, String called, String destination) {
		// Turns an age into a start time counted back from now; for example, 2 * DAY gives a call
		// two days ago.
		putCall(ddb, number, new Date(System.currentTimeMillis() - ago), called, destination);
	}

	private static void putCall(AmazonDynamoDBClient ddb, String number, Date start, String called, String destination) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Map<String, AttributeValue> item = new HashMap<String, AttributeValue>();
		item.put("phonenumber", new AttributeValue().withN(number));
		item.put("starttime", new AttributeValue().withS(f.format(start)));
		// Every call lasts 60 seconds and bills 0.25, so any share the chart computes, whether by
		// count, time or cost, comes out the same for each call.
		item.put("stoptime", new AttributeValue().withS(f.format(new Date(start.getTime() + 60000))));
		item.put("sessiontime", new AttributeValue().withN("60"));
		item.put("calledstation", new AttributeValue().withS(called));
		item.put("sessionbill", new AttributeValue().withS("0.25"));
		item.put("destination", new AttributeValue().withS(destination));
		ddb.putItem("wave_cdr", item);
	}

	private static AmazonDynamoDBClient dynamoDb() {
		AmazonDynamoDBClient ddb = new AmazonDynamoDBClient(new BasicAWSCredentials(ConnectMEPlus.MY_ACCESS_KEY_ID, ConnectMEPlus.MY_SECRET_KEY));
		ddb.setRegion(Region.getRegion(Regions.US_EAST_1));
		return ddb;
	}

	private static LinphoneActivity openCostReport(AndroidSystem system) {
		// registerNewUser returns only once LinphoneActivity is on top, so the cast holds; the
		// activity is captured before the report page opens.
		LinphoneActivity main = (LinphoneActivity) system.top();
		Pages.open(system, Pages.CALL_DETAILS);
		return main;
	}

	@Test
	public void lastWeeksCallsArePiedByDestinationAndASliceListsItsCalls() throws Exception {
		AndroidSystem system = new AndroidSystem();
		String number = Journeys.registerNewUser(system, "Carl Cost");
		AmazonDynamoDBClient ddb = dynamoDb();
		putCall(ddb, number, 2 * DAY, "971501234567", "UAE");
		putCall(ddb, number, 3600 * 1000L, "971509876543", "UAE");
		putCall(ddb, number, DAY, "442071234567", "UK");
		// The 30-day-old call falls outside the report's default range, so France must not appear.
		putCall(ddb, number, 30 * DAY, "33123456789", "France");

		LinphoneActivity main = openCostReport(system);
		PieChart chart = main.findViewById(R.id.chart1);
		assertTrue(system.waitFor(() -> chart.getData() != null, 20000));
		String[] destinations = chart.getData().getXVals();
		Arrays.sort(destinations);
		assertArrayEquals(new String[] {"UAE", "UK"}, destinations);
		int uk = Arrays.asList(chart.getData().getXVals()).indexOf("UK");
		// UK has one of the three calls in range, so its slice is 100 / 3, about 33.33.
		assertEquals(100 / 3f, chart.getData().getDataSet().getEntries().get(uk).getVal(), 0.01);

		// Selecting the UK slice fills the table with that slice's calls: one row, whose first
		// cell is the called number.
		chart.highlightValue(uk, 0);
		TableLayout table = main.findViewById(R.id.tableLayout);
		assertTrue(system.waitFor(() -> table.getChildCount() == 1, 5000));
		assertEquals("442071234567", ((TextView) ((TableRow) table.getChildAt(0)).getChildAt(0)).getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.slider).getVisibility());

		// Another slice lists its own calls only.
		chart.highlightValue(1 - uk, 0);
		assertTrue(system.waitFor(() -> table.getChildCount() == 2
				&& ((TextView) ((TableRow) table.getChildAt(0)).getChildAt(0)).getText().toString().startsWith("971"), 5000));
		assertTrue(((TextView) ((TableRow) table.getChildAt(1)).getChildAt(0)).getText().toString().startsWith("971"));
	}

	@Test
	public void aRangeWithoutCallsDrawsNoSlices() throws Exception {
		AndroidSystem system = new AndroidSystem();
		String number = Journeys.registerNewUser(system, "Nora Nocalls");
		// A call from an hour ago guarantees one slice first, so the later empty chart shows that
		// the new range took effect.
		putCall(dynamoDb(), number, 3600 * 1000L, "442071234567", "UK");
		LinphoneActivity main = openCostReport(system);
		PieChart chart = main.findViewById(R.id.chart1);
		assertTrue(system.waitFor(() -> chart.getData() != null && chart.getData().getDataSet().getEntries().size() == 1, 20000));

		((EditText) main.findViewById(R.id.edtStartDate)).setText("01-01-2001");
		((EditText) main.findViewById(R.id.edtEndDate)).setText("31-01-2001");
		main.findViewById(R.id.btnSearch).performClick();
		// January 2001 holds no calls, so the chart ends with no entries and no labels.
		assertTrue(system.waitFor(() -> chart.getData().getDataSet().getEntries().isEmpty(), 20000));
		assertEquals(0, chart.getData().getXVals().length);
	}

	/** The range is whole days: a call at the very start of the start day counts, whatever the time now. */
	@Test
	public void aCallAtTheStartOfTheFirstDayIsCounted() throws Exception {
		AndroidSystem system = new AndroidSystem();
		String number = Journeys.registerNewUser(system, "Erin Early");
		Calendar firstDay = Calendar.getInstance();
		// Midnight seven days back; milliseconds are left as they are, but the stored "yyyy-MM-dd
		// HH:mm:ss" text drops them, so the record starts exactly at 00:00:00.
		firstDay.add(Calendar.DATE, -7);
		firstDay.set(Calendar.HOUR_OF_DAY, 0);
		firstDay.set(Calendar.MINUTE, 0);
		firstDay.set(Calendar.SECOND, 0);
		putCall(dynamoDb(), number, firstDay.getTime(), "442071234567", "UK");
		LinphoneActivity main = openCostReport(system);
		PieChart chart = main.findViewById(R.id.chart1);
		assertTrue(system.waitFor(() -> chart.getData() != null, 20000));
		// If the range kept today's time of day on its first day, this call would be excluded and
		// the chart would have no UK label.
		assertArrayEquals(new String[] {"UK"}, chart.getData().getXVals());
	}
}
