package com.app.wave;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * The start command's launcher (run by "mvn -Pstart test", left out of the tests): launches
 * SplashScreenActivity as Android does, lets the app run on its own, and writes a PNG of each
 * screen it reaches into target/screens/, printing one line per screen. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	private static final File SCREENS = new File("target/screens");

	@Test
	public void start() {
		SCREENS.mkdirs();
		for (File old : SCREENS.listFiles()) {
			old.delete();
		}
		AndroidSystem system = new AndroidSystem();
		long[] lastScreen = { System.currentTimeMillis() };
		int[] count = { 0 };
		system.onTop = activity -> {
			lastScreen[0] = System.currentTimeMillis();
			String name = String.format("%02d-%s.png", ++count[0], activity.getClass().getSimpleName());
			File png = new File(SCREENS, name);
			try {
				save(activity, png);
				System.out.println("Screen " + count[0] + ": " + activity.getClass().getName() + " -> " + png.getPath());
			} catch (IOException e) {
				System.out.println("Screen " + count[0] + ": " + activity.getClass().getName() + " not saved: " + e);
			}
		};
		system.launch(SplashScreenActivity.class);
		// The app runs until no new screen has come for five seconds.
		system.waitFor(() -> System.currentTimeMillis() - lastScreen[0] > 5000, 120000);
	}

	/** Draws the activity's window, laid out to the display's size, into a PNG. */
	private static void save(Activity activity, File png) throws IOException {
		View decor = activity.getWindow().getDecorView();
		DisplayMetrics display = activity.getResources().getDisplayMetrics();
		decor.measure(View.MeasureSpec.makeMeasureSpec(display.widthPixels, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(display.heightPixels, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, display.widthPixels, display.heightPixels);
		Bitmap bitmap = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
