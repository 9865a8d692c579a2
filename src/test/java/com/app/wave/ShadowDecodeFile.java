package com.app.wave;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * As on a device, a picture file that can't be decoded, such as one another thread is still
 * writing, gives null; Robolectric's own decoder throws instead.
 */
@Implements(BitmapFactory.class)
public class ShadowDecodeFile extends ShadowBitmapFactory {

	@Implementation
	protected static Bitmap decodeFile(String pathName) {
		return decodeFile(pathName, null);
	}

	@Implementation
	protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
		try {
			return ShadowBitmapFactory.decodeFile(pathName, options);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
