package com.app.wave.lazyloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.app.wave.R;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the profile thumbnails that ContactService keeps under the external storage's wave/
 * folder, one file per phone number. Files are read off the main thread and kept in a memory
 * cache; a view shows the default contact picture until its thumbnail is there, and keeps it
 * when the number has none.
 */
public class ImageLoaderLazy {

	private static final int PLACEHOLDER = R.drawable.default_icon_contact;
	private static final ExecutorService executor = Executors.newFixedThreadPool(2);

	private final LruCache<String, Bitmap> memoryCache;
	/** The number each view was last asked to show, so a recycled row gets no stale picture. */
	private final Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final File folder;

	public ImageLoaderLazy(Context context) {
		folder = new File(Environment.getExternalStorageDirectory().toString() + "/wave");
		memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount();
			}
		};
	}

	public void DisplayImage(String phoneNumber, ImageView imageView) {
		if (phoneNumber == null) {
			imageViews.remove(imageView);
			imageView.setImageResource(PLACEHOLDER);
			return;
		}
		imageViews.put(imageView, phoneNumber);
		Bitmap bitmap = memoryCache.get(phoneNumber);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		imageView.setImageResource(PLACEHOLDER);
		executor.execute(new PhotoLoader(phoneNumber, imageView));
	}

	private class PhotoLoader implements Runnable {
		private final String phoneNumber;
		private final ImageView imageView;

		PhotoLoader(String phoneNumber, ImageView imageView) {
			this.phoneNumber = phoneNumber;
			this.imageView = imageView;
		}

		public void run() {
			if (!phoneNumber.equals(imageViews.get(imageView))) {
				return;
			}
			final Bitmap bitmap = BitmapFactory.decodeFile(new File(folder, phoneNumber).getPath());
			if (bitmap == null) {
				return;
			}
			memoryCache.put(phoneNumber, bitmap);
			handler.post(new Runnable() {
				public void run() {
					if (phoneNumber.equals(imageViews.get(imageView))) {
						imageView.setImageBitmap(bitmap);
					}
				}
			});
		}
	}
}
