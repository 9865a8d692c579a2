/*
 * A fragment that shows a user's call detail records as a pie chart with a drill-down table. On
 * each resume, and on each search with a valid date range, GetCDRVALS passes the stored phone
 * number and the chosen dates to dynamoDBManager.loadCDRValues. It then reads labels and per-label
 * counts from the local DatabaseManager and turns the counts into percentage slices. Tapping a
 * slice starts GetCostValsOnClick, which loads that label's rows into a table inside a panel that
 * slides in. The static xVals, sumArr and yVals1 link the load task, setData and the slice
 * listener: an entry's x index is also the index of its label.
 */
package com.app.wave;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.app.wave.chat.utils.ConnectMeChatUtils;
import com.app.wave.chat.utils.InternetUtils;
import com.app.wave.chat.valueholders.CDRValuesHolder;
import com.app.wave.chat.valueholders.ConferenceHolder;
import com.app.wave.database.DatabaseManager;
import com.app.wave.dynamodb.DynamoDBManager;
import com.github.mikephil.charting.animation.EasingFunction;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.utils.PercentFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.linphone.FragmentsAvailable;
import org.linphone.LinphoneActivity;

public class CostActivity extends Fragment implements
		OnChartValueSelectedListener, View.OnClickListener {
	/**
	 * The latest load task, kept so that onPause can cancel it and each search replaces it.
	 */
	GetCDRVALS cdrVals;
	Context context;
	DatabaseManager dbManager;
	DynamoDBMapper mapper;
	AmazonDynamoDBClient dynamoClient;
	TableLayout tableLayout;
	DynamoDBManager dynamoDBManager;
	List cdrValues;
	private PieChart mChart;
	/**
	 * yVals1 feeds the chart and is recreated by every load; yVals gets the same entries appended.
	 */
	ArrayList<Entry> yVals ;
	ArrayList<Entry> yVals1 ;
	private Typeface tf;
	ImageButton btnSearch;
	SharedPreferences mPref;
	String phoneNumber = "";
	LinearLayout progressHolderCustom;
	RelativeLayout topLayout;
	LinearLayout slider;
	Button btnSlider;
	EditText edtDate1,edtDate2;
	/**
	 * Last date picked in each dialog, with the month already made 1-based.
	 */
	public int  year1 ,month1,day1,year2,month2,day2;
	static final int DATE_DIALOG_ID1= 0;
	static final int DATE_DIALOG_ID2= 1;
	InternetUtils internetUtils;
	/**
	 * Slice labels in the order of sumArr, so an entry's x index is also its label's index here.
	 */
	public static String[] xVals ; 
	/**
	 * Count per label; set to null when the background load fails, which makes onPostExecute take
	 * its error path.
	 */
	int[] sumArr;
	/**
	 * Dialogs cached by id, so each picker is built once and shown again on later touches.
	 */
	HashMap<Integer, Dialog> mDialogs = new HashMap<>();
	
	/**
	 * Seeds both pickers with today's date; Calendar months are 0-based, as DatePickerDialog
	 * expects.
	 */
	public CostActivity(){
		 final Calendar c = Calendar.getInstance();
	        mYear1 = c.get(Calendar.YEAR);
	        mMonth1 = c.get(Calendar.MONTH);
	        mDay1 = c.get(Calendar.DAY_OF_MONTH);
	        mYear2 = c.get(Calendar.YEAR);
	        mMonth2 = c.get(Calendar.MONTH);
	        mDay2 = c.get(Calendar.DAY_OF_MONTH);
	}
	
    @Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
		Bundle savedInstanceState) {
    	View rootView = inflater.inflate(R.layout.activity_cost, container, false);
		context = getActivity();
		((LinphoneActivity) context).setTitle("Call Details Record");
		internetUtils = new InternetUtils(context);
		
		// The drill-down panel stays hidden until a slice is tapped.
		slider = (LinearLayout)rootView.findViewById(R.id.slider);
		slider.setVisibility(LinearLayout.GONE);
		tableLayout = (TableLayout) rootView.findViewById(R.id.tableLayout);
		topLayout = (RelativeLayout)rootView.findViewById(R.id.topLayout);
		mPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Without a stored user this is "", and that empty number is still sent to the query.
		phoneNumber = mPref.getString(
				getString(R.string.connectmeuser), "");
			progressHolderCustom = (LinearLayout)rootView.findViewById(R.id.progressHolderCustom);
		progressHolderCustom.setVisibility(LinearLayout.INVISIBLE);
		dbManager = new DatabaseManager(context);
		btnSearch = (ImageButton) rootView.findViewById(R.id.btnSearch);
		btnSearch.setOnClickListener(this);
		btnSlider = (Button) rootView.findViewById(R.id.btnSlider);
		btnSlider.setOnClickListener(this);
		dynamoDBManager = new DynamoDBManager(context);
		dynamoClient = new AmazonDynamoDBClient();
		cdrValues = new ArrayList();
		yVals = new ArrayList<Entry>();
		mChart = (PieChart) rootView.findViewById(R.id.chart1);
		edtDate1 = (EditText) rootView.findViewById(R.id.edtStartDate);
		edtDate2 = (EditText) rootView.findViewById(R.id.edtEndDate);
		// set the default date
		edtDate1.setText(getLastWeekDate());
		edtDate2.setText(getCurrentDate());
		edtDate1.requestFocus();
		edtDate1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	// Returning false lets the EditText handle the touch as well. The dialog is
            	// cached, so repeated touches show the same picker.
            	showDialog(DATE_DIALOG_ID1);
                return false;
            }
        });
		
		edtDate2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	showDialog(DATE_DIALOG_ID2);
                return false;
            }
        });
		return rootView;
    }
    
    @Override 
	public void onResume() {
		super.onResume();
		((LinphoneActivity) context).setTitle("Call Details Record");
		LinphoneActivity.instance().resetSelection();
		LinphoneActivity.instance().selectMenu(
		       FragmentsAvailable.CDR);
		// Reloads on every resume with the dates currently in the fields.
		cdrVals = new GetCDRVALS();
		cdrVals.execute(new ArrayList[0]);
	}

	@Override 
	public void onPause() {
		super.onPause();
		// A cancelled task skips onPostExecute, so the progress panel is hidden here instead.
		if(cdrVals != null && cdrVals.getStatus() == AsyncTask.Status.RUNNING){
			cdrVals.cancel(true);
		}
		progressHolderCustom.setVisibility(LinearLayout.INVISIBLE);
	}
	
	/**
	 * Returns false only when the start parses to a later day than the end; equal days or a start
	 * before the end give true. For example "10-03-2024" to "05-03-2024" gives false. A
	 * ParseException leaves the result true, and lenient SimpleDateFormat parsing rolls values
	 * such as day 32 into the next month.
	 */
	public boolean validateDate(String date1, String date2){
		boolean valid = true;
		 try {
			 SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
		        String dateInString1 = date1;
		        String dateInString2 = date2;
		          Date date1currDate = sdf.parse(dateInString1);
		          Date date2currDate = sdf.parse(dateInString2);
		          System.out.println(sdf.format(date1currDate));
		          System.out.println(sdf.format(date2currDate));
		           if (date1currDate.after(date2currDate)) {
		               System.out.println("Date1 is after Date2");
		               valid = false;
		           }

		           if (date1currDate.before(date2currDate)) {
		               System.out.println("Date1 is before Date2");
		               valid = true;
		           }

		           if (date1currDate.equals(date2currDate)) {
		               System.out.println("Date1 is equals Date2");
		               valid =true;
		           }
		        } catch (ParseException e) {
		   e.printStackTrace();
		  }
		 return valid;
	}
	/**
	 * Fades the panel in over 250 ms while it slides from one own width to the right into place
	 * over 900 ms. The set goes to the children through the layout controller with a 0.25 delay
	 * factor, and only the slide runs on the panel itself.
	 */
	public void animateLayout(){
		AnimationSet set = new AnimationSet(true);
		 
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(250);
        set.addAnimation(animation);
 
        animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );
        animation.setDuration(900);
        set.addAnimation(animation);
 
        LayoutAnimationController controller =
                new LayoutAnimationController(set, 0.25f);
        slider.setLayoutAnimation(controller);
        // At this point animation holds the TranslateAnimation, not the whole set.
        slider.startAnimation(animation);
        slider.setVisibility(LinearLayout.VISIBLE);
	}
	
	/**
	 * Mirror of animateLayout: a 900 ms fade-out and a 1150 ms slide one width to the right.
	 * Visibility becomes GONE right after the animation starts.
	 */
	public void animateLayoutBack(){
		AnimationSet set = new AnimationSet(true);
		 
        Animation animation = new AlphaAnimation(1.0f, 0.0f);
        animation.setDuration(900);
        set.addAnimation(animation);
 
        animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
        );
        animation.setDuration(1150);
        set.addAnimation(animation);
 
        LayoutAnimationController controller =
                new LayoutAnimationController(set, 0.25f);
        slider.setLayoutAnimation(controller);
        slider.startAnimation(animation);
        slider.setVisibility(LinearLayout.GONE);
	}
	
	/**
	 * Both branches set up the chart the same way. With no labels the center text is cleared and
	 * the no-data text is set. Both then draw whatever setData builds from yVals1 and xVals.
	 */
	public void intChart(){
		if(xVals.length > 0){
		mChart.setUsePercentValues(true);
		mChart.setHoleColorTransparent(true);
		mChart.setHoleRadius(30f);
		mChart.setDescription("");

		mChart.setDrawCenterText(true);

		mChart.setDrawHoleEnabled(true);
		mChart.setRotationAngle(0);
		mChart.setRotationEnabled(true);
		mChart.setOnChartValueSelectedListener(this);
		mChart.setCenterText("Call Details Record");
		// setData ignores both arguments and takes its data from yVals1 and xVals.
		setData(xVals.length, 100);
		
		mChart.animateXY(1500, 1500, EasingFunction.EaseInOutQuad,
				EasingFunction.EaseInOutQuad);
		
		Legend l = mChart.getLegend();
		l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART);
		l.setXEntrySpace(7f);
		l.setYEntrySpace(5f);
		
		
		}else{
			mChart.setUsePercentValues(true);
			mChart.setHoleColorTransparent(true);
			mChart.setHoleRadius(30f);
			mChart.setDescription("");
			 
			mChart.setDrawCenterText(true);

			mChart.setDrawHoleEnabled(true);
			mChart.setRotationAngle(0);
			mChart.setRotationEnabled(true);
			mChart.setOnChartValueSelectedListener(this);
			mChart.setCenterText("");
			mChart.setNoDataText("No chart data available");
			setData(xVals.length, 100);
			
			mChart.animateXY(1500, 1500, EasingFunction.EaseInOutQuad,
					EasingFunction.EaseInOutQuad);
			
			Legend l = mChart.getLegend();
			l.setPosition(Legend.LegendPosition.RIGHT_OF_CHART);
			l.setXEntrySpace(7f);
			l.setYEntrySpace(5f);
					
		}
	}
	
	/**
	 * Styles one row and cell: vertical row, wrap-content sizes, a 10 px left and top margin and
	 * 20 px left padding on the cell, light gray cell background.
	 */
	public void createView(TableRow tr, TextView t){
		tr.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		params.setMargins(10, 10, 0, 0);
		tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)); 
		t.setLayoutParams(params); 
		t.setBackgroundColor(Color.LTGRAY);
		t.setPadding(20, 0, 0, 0);
        tr.setPadding(0, 1, 0, 1);
	}
	public void setValuesToTableLayout(List<CDRValuesHolder> lstCDRVals){
		// Columns are called station, bill, duration in seconds, and start time. The rows replace
		// those of the slice shown before.
		tableLayout.removeAllViews();
		// One row and four cells per record; an empty list leaves the table empty.
		final  TableRow row[] = new TableRow[lstCDRVals.size()];
        final TextView txtVal3[] = new TextView[lstCDRVals.size()];
		final TextView txtVal4[] = new TextView[lstCDRVals.size()];
		final TextView txtVal5[] = new TextView[lstCDRVals.size()];
		final TextView txtVal6[] = new TextView[lstCDRVals.size()];       
		 
		for(int i=0;i<lstCDRVals.size();i++){
           	row[i]= new TableRow(context);
           	CDRValuesHolder cdrVals = lstCDRVals.get(i);
			txtVal3[i] = new TextView(context);
			txtVal3[i].setText(cdrVals.getCalledstation());
			row[i].addView(txtVal3[i]);
			txtVal3[i].setPadding(20, 0, 0, 0);
			txtVal4[i] = new TextView(context);
			txtVal4[i].setText(cdrVals.getSessionbill());
			row[i].addView(txtVal4[i]);
			txtVal4[i].setPadding(20, 0, 0, 0);
			txtVal5[i] = new TextView(context);
			txtVal5[i].setText(String.valueOf(cdrVals.getSessiontime()) + " Secs");
			row[i].addView(txtVal5[i]);
			txtVal5[i].setPadding(20, 0, 0, 0);
			txtVal6[i] = new TextView(context);
			// The start time is rewritten from 24-hour "yyyy-MM-dd HH:mm:ss" to day-first 12-hour
			// form with an AM/PM marker, for example "2024-03-05 14:07:09" to "05-03-2024 02:07:09
			// PM".
			txtVal6[i].setText(ConnectMeChatUtils.convertDateTime("yyyy-MM-dd HH:mm:ss","dd-MM-yyyy hh:mm:ss aa", cdrVals.getStarttime()));
			row[i].addView(txtVal6[i]);
			txtVal6[i].setPadding(20, 0, 0, 0);
			tableLayout.addView(row[i]); 
			row[i].setPadding(0, 10, 0, 0);
			
		}
	}
    @Override
	public void onValueSelected(Entry e, int dataSetIndex,
			Highlight h) {
		// The entry's x index was set to the label's position in GetCDRVALS, so it maps straight
		// back to the label in xVals.
		if(e != null){
			 GetCostValsOnClick getValsOnClick = new GetCostValsOnClick(xVals[e.getXIndex()]);
			 getValsOnClick.execute(new ArrayList[0]);
		}
		
	}

	@Override
	public void onNothingSelected() {
		
	}
	
	 public class GetCDRVALS extends
	        AsyncTask<ArrayList<String>, Void, ArrayList<String>> {
	    	ProgressDialog dialog;
	    	ArrayList<String> ret;
	    	List<ConferenceHolder> conferList;
	    	String[] labels;
	    	@Override
	        protected void onPreExecute() {
	    		// A fresh list, so the chart shows only this load's slices.
	    		yVals1 = new ArrayList<Entry>();
	    		// Date fields and search stay disabled until onPostExecute runs.
	    		edtDate1.setEnabled(false);
	    		edtDate2.setEnabled(false);
	    		btnSearch.setEnabled(false);
	    		progressHolderCustom.setVisibility(LinearLayout.VISIBLE);
	    		progressHolderCustom.bringToFront();
			}
	 		@Override
	 		protected ArrayList<String> doInBackground(ArrayList<String>... passing) {
	 			try{
	 				// The start gets the first second of its day and the end the last, in
	 				// 24-hour form, such as "2024-03-05 23:59:59".
	 				cdrValues = dynamoDBManager.loadCDRValues(phoneNumber,ConnectMeChatUtils.convertDateTime("dd-MM-yyyy","yyyy-MM-dd", edtDate1.getText().toString()) +" 00:00:00",ConnectMeChatUtils.convertDateTime("dd-MM-yyyy","yyyy-MM-dd", edtDate2.getText().toString()) + " 23:59:59");
	 			// Each label is counted in the local database against the "destination" field, one
	 			// query per label.
	 			labels = dbManager.getCdrValuesforChart();
	 			sumArr = new int[labels.length];
	 			for(int i=0;i<labels.length;i++){
	 				sumArr[i] = dbManager.getCount(labels[i], "destination");
	 			}
	 			}catch(Exception e){
	 				e.printStackTrace();
	 				// Any failure in the calls above ends here.
	 				sumArr = null;
	 			}
	 			// ret is never assigned, and onPostExecute does not read its argument.
	 			return ret; 
	 		}
	 		@Override
	 		protected void onPostExecute(ArrayList<String> result) {
	 			try{
	 				// Worked example: counts {3, 1} give sum 4 and slices 75.0 and 25.0. No labels
	 				// means no entries, and intChart takes its no-data branch.
	 				int sum =0;
	 				for(int i=0;i<sumArr.length;i++){
	 					sum = sum + sumArr[i];
	 				}
	 				
	 				for(int j=0;j<sumArr.length;j++){
	 					float percentageVal = sumArr[j] / (float)sum * 100;
	 					yVals.add(new Entry(percentageVal,j));
	 					yVals1.add(new Entry(percentageVal,j));
	 				}
	 			// xVals is set before intChart because setData and the slice listener both read
	 			// it.
	 			xVals = labels;
	 	    	intChart();
	    		progressHolderCustom.setVisibility(LinearLayout.INVISIBLE);
	    		edtDate1.setEnabled(true);
	    		edtDate2.setEnabled(true);
	    		btnSearch.setEnabled(true);
	 			}catch(Exception e){
	 				// Also reached when sumArr is null after a failed load, since the first loop
	 				// throws; the inputs are re-enabled here as well.
	 				e.printStackTrace();
	 				progressHolderCustom.setVisibility(LinearLayout.INVISIBLE);
	 				Toast.makeText(context, "Unable to fetch data. Check your internet connection.", Toast.LENGTH_LONG).show();
	 				edtDate1.setEnabled(true);
	 				edtDate2.setEnabled(true);
	 				btnSearch.setEnabled(true);
	 			}
	 		}
	 	}
	    /**
	     * Today in dd-MM-yyyy, for example "05-03-2024".
	     */
	    public String getCurrentDate(){
	    	 SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
	  	   Date today = Calendar.getInstance().getTime();        
	  	   String reportDate = df.format(today);
	  	 System.out.println("Report Date: " + reportDate);
	  	   return reportDate;
	    }
	    
	    /**
	     * Current time in 24-hour HH:mm:ss.
	     */
	    public String getCurrentTime(){
	    	 SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
	  	   Date today = Calendar.getInstance().getTime();        
	  	   String reportDate = df.format(today);
	  	 System.out.println("Report Date: " + reportDate);
	  	   return reportDate;
	    }
	    
	    /**
	     * Calendar.add carries across month and year ends, so 03-03-2024 gives "25-02-2024".
	     */
	    public String getLastWeekDate(){
	    	final Calendar cal = Calendar.getInstance();
	    	cal.add(Calendar.DATE, -7);
	    	 System.out.println("Date = "+cal.getTime());
	    	 SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
	  	   String reportDate = df.format(cal.getTime());
	  	 System.out.println("Report Date: " + reportDate);
	  	   return reportDate;
	    }
	   
		private void setData(int count, float range) {
			// Entries keep the order of xVals, which is the order the labels pair with.
			PieDataSet dataSet = new PieDataSet(yVals1, "CDR Values");
			dataSet.setSliceSpace(3f);
			// Five library palettes plus holo blue are joined into one list; slices take colors
			// from it in order.
			ArrayList<Integer> colors = new ArrayList<Integer>();
			for (int c : ColorTemplate.VORDIPLOM_COLORS)
				colors.add(c);

			for (int c : ColorTemplate.JOYFUL_COLORS)
				colors.add(c);

			for (int c : ColorTemplate.COLORFUL_COLORS)
				colors.add(c);

			for (int c : ColorTemplate.LIBERTY_COLORS)
				colors.add(c);

			for (int c : ColorTemplate.PASTEL_COLORS)
				colors.add(c);

			colors.add(ColorTemplate.getHoloBlue());
			dataSet.setColors(colors);
			PieData data = new PieData(xVals, dataSet);
			data.setValueFormatter(new PercentFormatter());
			data.setValueTextSize(11f);
			data.setValueTextColor(Color.BLACK);
			data.setValueTypeface(tf);
			mChart.setData(data);
			// undo all highlights
			mChart.highlightValues(null);

			mChart.invalidate();
		}
		 /**
		  * Loads the rows for one tapped slice label and shows them in the slide-in table.
		  */
		 public class GetCostValsOnClick extends
	        AsyncTask<ArrayList<String>, Void, ArrayList<String>> {
	    	ProgressDialog dialog;
	    	ArrayList<String> ret;
	    	List<CDRValuesHolder> values;
	    	String clickValue = "";
	    	/**
	    	 * cVal is the label taken from xVals for the tapped entry.
	    	 */
	    	GetCostValsOnClick(String cVal){
	    		clickValue = cVal;
	    	}
	    	@Override
	        protected void onPreExecute() {
				values = new ArrayList();
	        	 
			}
	 		@Override
	 		protected ArrayList<String> doInBackground(ArrayList<String>... passing) {
	 			// Rows whose "destination" matches the tapped label.
	 			values = dbManager.getChartClickValues(clickValue,"destination");
	 			return ret; 
	 		}
	 		@Override
	 		protected void onPostExecute(ArrayList<String> result) {
	 			try{
	 				setValuesToTableLayout(values);
	 				animateLayout();
	 			}catch(Exception e){
	 				e.printStackTrace();
	 			}
	 		}
	 	}
		
		/**
		 * Initial picker dates, read only when a dialog is first built. Later openings reuse the
		 * cached dialog with its last picked date.
		 */
		private int mYear1;
	    private int mMonth1;
	    private int mDay1;
	    private int mYear2;
	    private int mMonth2;
	    private int mDay2;
		 // the callback received when the user "sets" the date in the dialog
	    private DatePickerDialog.OnDateSetListener mDateSetListener1 =
	            new DatePickerDialog.OnDateSetListener() {

	                public void onDateSet(DatePicker view, int year, 
	                                      int monthOfYear, int dayOfMonth) {
	                    year1 = year;
	                    // The picker's month is 0-based; +1 gives the calendar month.
	                    month1 = monthOfYear+1;
	                    day1 = dayOfMonth;
	                    // Unpadded text such as "5-3-2024" goes through convertDateTime with
	                    // dd-MM-yyyy on both sides, the pattern validateDate and the query read.
	                    String date1 =  day1+"-"+month1+"-"+year1 ;
	        			edtDate1.setText(ConnectMeChatUtils.convertDateTime("dd-MM-yyyy","dd-MM-yyyy", date1));
	                }
	            };
	     // the callback received when the user "sets" the date in the dialog
	        private DatePickerDialog.OnDateSetListener mDateSetListener2 =
	            new DatePickerDialog.OnDateSetListener() {

	                public void onDateSet(DatePicker view, int year, 
	                                      int monthOfYear, int dayOfMonth) {
	                    year2 = year;
	                    month2 = monthOfYear+1;
	                    day2 = dayOfMonth;
	                    String date2 =  day2+"-"+month2+"-"+year2 ;
	        			edtDate2.setText(ConnectMeChatUtils.convertDateTime("dd-MM-yyyy","dd-MM-yyyy", date2));
	                }
	            };
	 
	            /**
	             * Id 0 builds the start picker and id 1 the end picker; any other id gives null,
	             * which showDialog does not show.
	             */
	            protected Dialog onCreateDialog(int id) {
	    		 Dialog dialog = null;
	    		 switch (id) {
				case DATE_DIALOG_ID1:
					dialog = new DatePickerDialog(context, mDateSetListener1, mYear1, mMonth1, mDay1);
					break;
				case DATE_DIALOG_ID2:
					dialog = new DatePickerDialog(context, mDateSetListener2, mYear2, mMonth2, mDay2);
					break;
				default:
					break;
				}
	            
				return dialog;
	        }
	    	 public void showDialog(int id) {
	    		    Dialog d = mDialogs.get(id);
	    		    if (d == null) {
	    		        d = onCreateDialog(id);
	    		        mDialogs.put(id, d);
	    		    }

	    		    if (d != null) {
	    		        d.show();
	    		    }
	    		}

	    	 @Override
		public void onClick(View v) {
	    		// Views are compared by identity. A search needs a connection first, then a start
	    		// date no later than the end date; otherwise a toast explains why.
	    		if(v == btnSearch){
	    			if (internetUtils.isConnectedToInternet()) {
	    				if(validateDate(edtDate1.getText().toString(),edtDate2.getText().toString())){
	    					// Replacing cdrVals lets onPause cancel this newest task. The search
	    					// button stays disabled while a load runs.
	    					cdrVals = new GetCDRVALS();
	    					cdrVals.execute(new ArrayList[0]);
	    				}else{
	    					Toast.makeText(context, context.getResources().getString(R.string.invalid_date_range), Toast.LENGTH_LONG).show();
	    				}
				    }else{
				    	Toast.makeText(context, "Please check your internet connection.", Toast.LENGTH_LONG).show();
				    }
	    		}
	    		if(v == btnSlider){
	    			// Slides the drill-down panel out and hides it.
	    			animateLayoutBack();
	    		}
		}

}
