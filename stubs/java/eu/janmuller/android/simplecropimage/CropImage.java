// Stand-in for the image-cropping library's screen: a plain stand-in activity that hands back the
// image it is given, uncropped. It reads the path in extra IMAGE_PATH and finishes at once with
// RESULT_OK and the same path under IMAGE_PATH.
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class CropImage extends Activity {

	public static final String IMAGE_PATH = "image-path";
	public static final String SCALE = "scale";
	public static final String ASPECT_X = "aspectX";
	public static final String ASPECT_Y = "aspectY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent();
		result.putExtra(IMAGE_PATH, getIntent().getStringExtra(IMAGE_PATH));
		setResult(RESULT_OK, result);
		finish();
	}
}
