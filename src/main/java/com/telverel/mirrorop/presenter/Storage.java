package com.telverel.mirrorop.presenter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Saves pictures as JPEG files and registers them in MediaStore.
 */
public class Storage {
	private static final int JPEG_QUALITY = 90;

	/**
	 * Time-stamped picture name without extension, e.g. IMG_20200803_101530.
	 */
	public static String generateTitle(Context context) {
		return new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss", Locale.US).format(new Date(System.currentTimeMillis()));
	}

	public static String generateCameraFilepath(String title) {
		return MOPGlobal.m_CameraPath + "/" + title + ".jpg";
	}

	/**
	 * Saves bitmap as title.jpg in the camera folder. Returns the MediaStore uri, or null when
	 * saving failed.
	 */
	public static Uri addCameraImage(ContentResolver cr, String title, Bitmap bitmap, int width, int height) {
		return addImage(cr, MOPGlobal.m_CameraPath, title + ".jpg", bitmap, width, height);
	}

	/**
	 * Writes bitmap as a JPEG file named fileName into directory (created when missing) and
	 * inserts it into MediaStore. Returns the new content uri, or null when the file could not be
	 * written or MediaStore refused the row; the file stays written in the second case.
	 */
	public static Uri addImage(ContentResolver cr, String directory, String fileName, Bitmap bitmap, int width, int height) {
		File folder = new File(directory);
		if (!folder.isDirectory() && !folder.mkdirs()) {
			Log.e(MOPGlobal.szLogTag, "Storage::addImage cannot create " + directory);
			return null;
		}
		File file = new File(folder, fileName);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out)) {
				Log.e(MOPGlobal.szLogTag, "Storage::addImage compress failed " + file);
				return null;
			}
		} catch (IOException e) {
			Log.e(MOPGlobal.szLogTag, "Storage::addImage " + e);
			return null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.w(MOPGlobal.szLogTag, "Storage::addImage close " + e);
				}
			}
		}

		long now = System.currentTimeMillis();
		String title = fileName.lastIndexOf('.') > 0 ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.TITLE, title);
		values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, fileName);
		values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, now);
		values.put(MediaStore.Images.ImageColumns.DATE_ADDED, now / 1000);
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.ImageColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
		values.put(MediaStore.Images.ImageColumns.WIDTH, width);
		values.put(MediaStore.Images.ImageColumns.HEIGHT, height);

		Uri uri = null;
		try {
			uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (Exception e) {
			Log.e(MOPGlobal.szLogTag, "Storage::addImage MediaStore insert failed " + e);
		}
		Log.d(MOPGlobal.szLogTag, "Storage::addImage " + file + " -> " + uri);
		return uri;
	}
}
