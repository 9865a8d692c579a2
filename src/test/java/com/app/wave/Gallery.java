package com.app.wave;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

/**
 * The device's picture store for a test, which Robolectric lacks: a provider for MediaStore's
 * authority whose rows are files under external storage, serving what the app does with pictures
 * (insertImage's insert, write and update; the _data path of a row; opening a picked picture).
 */
public class Gallery extends ContentProvider {

	private static Gallery current;
	private long next;

	/** Registers an empty gallery for this test. */
	public static void install() {
		current = Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
	}

	/** Stores a one-colour square picture, as a camera would; returns its uri, as a picker gives it. */
	public static Uri add(int size, int colour) throws Exception {
		Uri uri = current.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		try (FileOutputStream out = new FileOutputStream(file(uri))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return uri;
	}

	static File file(Uri uri) {
		File dir = new File(Environment.getExternalStorageDirectory(), "DCIM");
		dir.mkdirs();
		return new File(dir, ContentUris.parseId(uri) + ".jpg");
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * A new row, whose file the resolver's streams read and write (Robolectric's file descriptors
	 * cannot be closed on this Java).
	 */
	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		Uri row = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ++next);
		ShadowContentResolver resolver = shadowOf(getContext().getContentResolver());
		resolver.registerOutputStreamSupplier(row, () -> open(() -> new FileOutputStream(file(row))));
		resolver.registerInputStreamSupplier(row, () -> open(() -> new FileInputStream(file(row))));
		return row;
	}

	interface Opener<T> {
		T open() throws IOException;
	}

	static <T> T open(Opener<T> opener) {
		try {
			return opener.open();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		cursor.addRow(new Object[] { file(uri).getPath() });
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 1;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return file(uri).delete() ? 1 : 0;
	}
}
