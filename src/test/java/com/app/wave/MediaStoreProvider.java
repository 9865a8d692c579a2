package com.app.wave;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

/**
 * Plays the device's media store for the tests (authority "media"): each image is a file under
 * external storage, inserted, written, read and deleted through its content Uri, with its path in
 * the _data column.
 */
public class MediaStoreProvider extends ContentProvider {

	private final List<File> files = new ArrayList<File>();

	/** Puts a copy of the image into the store, as a gallery holds it; returns its Uri. */
	public Uri add(Path image) throws IOException {
		Uri uri = insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
		Files.copy(image, file(uri).toPath());
		return uri;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + (files.size() + 1) + ".img");
		file.getParentFile().mkdirs();
		files.add(file);
		return ContentUris.withAppendedId(uri, files.size());
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		cursor.addRow(new Object[] { file(uri).getPath() });
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 1;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return file(uri).delete() ? 1 : 0;
	}

	@Override
	public String getType(Uri uri) {
		return "image/*";
	}

	private File file(Uri uri) {
		return files.get((int) ContentUris.parseId(uri) - 1);
	}
}
