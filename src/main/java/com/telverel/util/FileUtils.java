package com.telverel.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * File lookups for the photo lists.
 */
public class FileUtils {

	/**
	 * The first JPEG or PNG file of the folder by name, or null when it has none.
	 */
	public static File getFirstImage(String dirPath) {
		File[] files = new File(dirPath).listFiles();
		if (files == null) {
			return null;
		}
		Arrays.sort(files);
		for (File file : files) {
			String name = file.getName().toLowerCase(Locale.ROOT);
			if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png"))) {
				return file;
			}
		}
		return null;
	}

	/**
	 * The MediaStore _ID of the image at path, or -1 when the media store does not hold it.
	 */
	public static long getImageContentID(Context context, String path) {
		Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media._ID }, MediaStore.Images.Media.DATA + "=?",
				new String[] { path }, null);
		if (cursor == null) {
			return -1;
		}
		try {
			return cursor.moveToFirst() ? cursor.getLong(0) : -1;
		} finally {
			cursor.close();
		}
	}
}
