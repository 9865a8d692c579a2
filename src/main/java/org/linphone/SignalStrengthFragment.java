/*
 * Measures download speed by reading a fixed URL one byte at a time on a background thread for at
 * most six seconds, then shows the result as red, yellow and green button pairs plus a toast.
 * onCreateView binds the views, builds a shared blinking animation and starts mWorker at once if a
 * connection exists; later runs start from the test button after updateUiToNull clears the colors.
 * While reading, mWorker posts progress colors to the UI thread, and at the end it converts the
 * byte count with calculate and grades bytes per second against POOR_SPEEDLIMIT and
 * FAIR_SPEEDLIMIT. All UI work goes through the static context cast to Activity, so onCreateView
 * must set it before any worker runs.
 */
package org.linphone;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.app.wave.ConnectMEPlus;
import com.app.wave.R;
import com.app.wave.chat.utils.InternetUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class SignalStrengthFragment extends Fragment {

	private LayoutInflater mInflater;

	private InternetUtils internetUtils;

	private Button testButton;

	private Button redButton1;
	private Button redButton2;

	private Button greenButton1;
	private Button greenButton2;

	private Button yellowButton1;
	private Button yellowButton2;

	public Animation animation;

	LinearLayout layout1;
	LinearLayout layout2;

	/**
	 * Shared by every instance; set from getActivity() in onCreateView and cast to Activity for
	 * each runOnUiThread call made by the worker and helpers.
	 */
	static Context context;
	private static int EXPECTED_SIZE = 5000000;

	private static double EDGE_THRESHOLD = 176.0;

	/* Tables for roughly converting between different units */
	private static double BYTE_TO_KILOBIT = 0.0078125;
	/**
	 * Both factors divide by powers of two: 1/128 turns bytes into kilobits (8/1024) and 1/1024
	 * turns kilobits into megabits, so 8000 bytes/s gives 62.5 kilobits and about 0.061 megabits.
	 */
	private static double KILOBIT_TO_MEGABIT = 0.0009765625;

	/** Speed limit above which a good connection strength is shown */
	private static double FAIR_SPEEDLIMIT = 8000.0;

	/**
	 * Speed limit above which an average connection strength is shown
	 */
	private static double POOR_SPEEDLIMIT = 4500.0;

	/**
	 * Interval in milliseconds after which the byte threshold counter is reset
	 */
	private static int UPDATE_THRESHOLD = 300;

	/**
	 * Read once when the class is initialised, so every test downloads from the same address.
	 */
	public static final String DOWNLOAD_URL = ConnectMEPlus.SIGNAL_STRENGH_URL;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;

		View view = inflater.inflate(R.layout.signal_strength, container, false);

		context = getActivity();

		redButton1 = (Button) view.findViewById(R.id.redButton1);
		redButton2 = (Button) view.findViewById(R.id.redButton2);

		greenButton1 = (Button) view.findViewById(R.id.greenButton1);
		greenButton2 = (Button) view.findViewById(R.id.greenButton2);

		yellowButton1 = (Button) view.findViewById(R.id.yellowButton1);
		yellowButton2 = (Button) view.findViewById(R.id.yellowButton2);

		layout1 = (LinearLayout) view.findViewById(R.id.layout1);
		layout2 = (LinearLayout) view.findViewById(R.id.layout2);

		testButton = (Button) view.findViewById(R.id.testButton);

		// Hidden while the first test runs; the final UI task makes it visible again.
		testButton.setVisibility(View.INVISIBLE);

		// With REVERSE and INFINITE repeat, one fade-out plus fade-in lasts 1400 ms; the single
		// instance is shared by the yellow and green buttons so they blink in step.
		animation = new AlphaAnimation(1, 0); // Change alpha from fully visible to invisible
		animation.setDuration(700); // duration - 700 milliseconds
		animation.setInterpolator(new LinearInterpolator()); // do not alter
																					// animation
																					// rate
		animation.setRepeatCount(Animation.INFINITE); // Repeat animation infinitely
		animation.setRepeatMode(Animation.REVERSE);

		internetUtils = new InternetUtils(context);

		// The first test starts without a button press; the worker re-shows the test button when
		// it finishes or fails.
		if (internetUtils.isConnectedToInternet()) {
			Thread mThread = new Thread(mWorker);
			mThread.start();
		} else {
			// No connection means no worker will run to re-show the button, so it is made visible
			// here for a retry.
			testButton.setVisibility(View.VISIBLE);
			Toast.makeText(context, "Please check the internet connection", Toast.LENGTH_SHORT).show();
		}

		testButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Called on the UI thread, so runOnUiThread runs the clearing immediately, before
				// the new worker posts any colors.
				updateUiToNull();

				if (internetUtils.isConnectedToInternet()) {
					// Every press reuses the same mWorker instance, so its bytesIn field is shared
					// and is reset at the start of each run.
					Thread mThread = new Thread(mWorker);
					mThread.start();
				} else {
					Toast.makeText(context, "Please check the internet connection", Toast.LENGTH_SHORT).show();
				}
			}
		});

		return view;
	}

	/**
	 * Colors all three pairs and sets green to blink, the same look as a finished "good" result
	 * while green still blinks.
	 */
	public void updateUi() {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				redButton1.setBackgroundColor(Color.RED);
				redButton2.setBackgroundColor(Color.RED);

				yellowButton1.setBackgroundColor(Color.YELLOW);
				yellowButton2.setBackgroundColor(Color.YELLOW);

				greenButton1.setAnimation(animation);
				greenButton2.setAnimation(animation);

				greenButton1.setBackgroundColor(Color.GREEN);
				greenButton2.setBackgroundColor(Color.GREEN);
			}
		});
	}

	/**
	 * setBackground(null) removes the drawable entirely instead of setting a color, and leaves any
	 * attached animation in place.
	 */
	public void updateUiToNull() {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				redButton1.setBackground(null);
				redButton2.setBackground(null);

				yellowButton1.setBackground(null);
				yellowButton2.setBackground(null);

				greenButton1.setBackground(null);
				greenButton2.setBackground(null);
			}
		});
	}

	/**
	 * Stops blinking and re-shows the test button, but keeps whatever progress colors the worker
	 * had already set.
	 */
	private void onTestFailed() {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				yellowButton1.clearAnimation();
				yellowButton2.clearAnimation();
				greenButton1.clearAnimation();
				greenButton2.clearAnimation();
				testButton.setVisibility(View.VISIBLE);
				Toast.makeText(context, "Speed test failed", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Inner class that describes the speed.
	 */
	private static class SpeedInfo {
		/**
		 * Kilobits per second.
		 */
		public double kilobits = 0;

		/**
		 * Megabits per second.
		 */
		public double megabits = 0;

		/**
		 * Bytes per second.
		 */
		public double downspeed = 0;

	}

	/**
	 * Integer division truncates bytes per second, and downloadTime must be non-zero, which the
	 * worker guarantees; for example 48000 bytes in 6000 ms gives 8000 bytes/s, 62.5 kilobits and
	 * about 0.061 megabits.
	 */
	private SpeedInfo calculate(long downloadTime, long bytesIn) {
		SpeedInfo info = new SpeedInfo();
		// bytes per second
		long bytespersecond = (bytesIn * 1000) / downloadTime;
		double kilobits = bytespersecond * BYTE_TO_KILOBIT;
		double megabits = kilobits * KILOBIT_TO_MEGABIT;
		info.downspeed = bytespersecond;
		info.kilobits = kilobits;
		info.megabits = megabits;

		return info;
	}

	private final Runnable mWorker = new Runnable() {
		// Bytes read thus far..
		public int bytesIn = 0;

		public void run() {
			bytesIn = 0;
			InputStream stream = null;
			try {
				long startCon = System.currentTimeMillis();
				URLConnection con = new URL(DOWNLOAD_URL).openConnection();
				con.setUseCaches(false);
				long connectTime = System.currentTimeMillis() - startCon;
				// getInputStream performs the request, and start is taken after it, so the request
				// time is not counted in the download time.
				stream = con.getInputStream();
				long start = System.currentTimeMillis();
				// this is the download loop that works by reading 1 byte at a time
				// from the inputstream
				int currentByte;
				long updateStart = System.currentTimeMillis();
				// limited to only download/read for a max of 6 seconds
				long updateDelta = 0;
				int bytesInThreshold = 0;
				// The read happens before the time check, so once 6000 ms have passed the last
				// byte read ends the loop without being counted.
				while (((currentByte = stream.read()) != -1) && ((System.currentTimeMillis() - start) < 6000)) {
					bytesInThreshold++;
					bytesIn++;
					// updateDelta is computed at the end of each pass, so this check uses the
					// previous byte's elapsed time and restarts the 300 ms window once it is
					// reached.
					if (updateDelta >= UPDATE_THRESHOLD) {
						updateStart = System.currentTimeMillis();
						bytesInThreshold = 0;
					}
					
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (bytesIn > 400) {
								redButton1.setBackgroundColor(Color.RED);
								redButton2.setBackgroundColor(Color.RED);
							}

							if (bytesIn > 700) {
								yellowButton1.setBackgroundColor(Color.YELLOW);
								yellowButton2.setBackgroundColor(Color.YELLOW);

								yellowButton1.setAnimation(animation);
								yellowButton2.setAnimation(animation);
							}

							if (bytesIn > 1000) {
								greenButton1.setBackgroundColor(Color.GREEN);
								greenButton2.setBackgroundColor(Color.GREEN);

								greenButton1.setAnimation(animation);
								greenButton2.setAnimation(animation);
							}
						}
					});
					updateDelta = System.currentTimeMillis() - updateStart;
				}

				long downloadTime = (System.currentTimeMillis() - start);
				// Keeps calculate from dividing by zero when the loop ends within the same
				// millisecond.
				if (downloadTime == 0) {
					downloadTime = 1;
				}

				final SpeedInfo spd = calculate(downloadTime, bytesIn);
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Blinking stops before the final grade, so only steady colors remain.
						yellowButton1.clearAnimation();
						yellowButton2.clearAnimation();

						greenButton1.clearAnimation();
						greenButton2.clearAnimation();

						testButton.setVisibility(View.VISIBLE);

						// Above 8000 bytes/s is good; 5000 bytes/s falls in the average branch,
						// which sets yellow and clears green but leaves red as the progress step
						// set it; 4500 or less keeps only red.
						if (spd.downspeed > FAIR_SPEEDLIMIT) {
							redButton1.setBackgroundColor(Color.RED);
							redButton2.setBackgroundColor(Color.RED);

							yellowButton1.setBackgroundColor(Color.YELLOW);
							yellowButton2.setBackgroundColor(Color.YELLOW);

							greenButton1.setBackgroundColor(Color.GREEN);
							greenButton2.setBackgroundColor(Color.GREEN);

							Toast.makeText(context, "Good Conection Strength", Toast.LENGTH_SHORT).show();
						} else if (spd.downspeed > POOR_SPEEDLIMIT && spd.downspeed <= FAIR_SPEEDLIMIT) {
							yellowButton1.setBackgroundColor(Color.YELLOW);
							yellowButton2.setBackgroundColor(Color.YELLOW);

							greenButton1.setBackground(null);
							greenButton2.setBackground(null);

							Toast.makeText(context, "Average Conection Strength", Toast.LENGTH_SHORT).show();
						} else if (spd.downspeed <= POOR_SPEEDLIMIT) {
							redButton1.setBackgroundColor(Color.RED);
							redButton2.setBackgroundColor(Color.RED);

							greenButton1.setBackground(null);
							greenButton2.setBackground(null);

							yellowButton1.setBackground(null);
							yellowButton2.setBackground(null);

							Toast.makeText(context, "Poor Conection Strength", Toast.LENGTH_SHORT).show();
						}
					}
				});
			} catch (MalformedURLException e) {
				// Both failure kinds end the same way; the finally block then closes any opened
				// stream and ignores errors from closing.
				onTestFailed();
			} catch (IOException e1) {
				onTestFailed();
			} finally {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e1) {
					}
				}
			}
		}
	};

}
