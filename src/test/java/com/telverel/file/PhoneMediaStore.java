package com.telverel.file;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * The phone's media store in these tests, as the app's phones keep it: one table of files over
 * both volumes, each row with its path (a legacy app may give _data itself), bucket (the folder:
 * id = hash of its lower-case path, name = its name), MIME type and times; the internal volume
 * holds no user files; no mini thumbnails are made yet; opening an item gives the file itself; a
 * file added is one second newer than the one before; adding a file notifies the observers of the
 * collection it went into. (Robolectric's own media provider renames every file it adds, refuses
 * _data, keeps no bucket id and notifies no one.)
 */
public class PhoneMediaStore extends ContentProvider {

	private SQLiteDatabase mDb;
	private long mClock = System.currentTimeMillis() / 1000 - 1000;

	public static void install() {
		Robolectric.setupContentProvider(PhoneMediaStore.class, MediaStore.AUTHORITY);
	}

	/** Adds a file to collection as an app saving it through MediaStore does; returns where to write it. */
	public static File add(Uri collection, String relativePath, String name) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
		Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(collection, values);
		try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
				new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
			c.moveToFirst();
			File file = new File(c.getString(0));
			file.getParentFile().mkdirs();
			return file;
		}
	}

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume_name TEXT, _data TEXT,"
				+ " _display_name TEXT, relative_path TEXT, title TEXT, mime_type TEXT, media_type INTEGER, _size INTEGER,"
				+ " width INTEGER, height INTEGER, orientation INTEGER, bucket_id TEXT, bucket_display_name TEXT,"
				+ " date_added INTEGER, date_modified INTEGER, datetaken INTEGER)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> path = uri.getPathSegments();
		if (path.contains("thumbnails")) // none made yet
			return new MatrixCursor(projection != null ? projection : new String[] { MediaStore.MediaColumns.DATA });
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables("files");
		builder.appendWhere("volume_name = " + DatabaseUtils.sqlEscapeString(path.get(0)));
		if (path.contains("images"))
			builder.appendWhere(" AND media_type = " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
		if (TextUtils.isDigitsOnly(uri.getLastPathSegment()))
			builder.appendWhere(" AND _id = " + uri.getLastPathSegment());
		return builder.query(mDb, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		// A relative path starts with a standard folder, which is where the phone says it is.
		String[] relative = String.valueOf(values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)).split("/", 2);
		File file = values.containsKey(MediaStore.MediaColumns.DATA)
				? new File(values.getAsString(MediaStore.MediaColumns.DATA))
				: new File(Environment.getExternalStoragePublicDirectory(relative[0]),
						relative[1] + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
		String name = file.getName();
		String mime = values.containsKey(MediaStore.MediaColumns.MIME_TYPE) ? values.getAsString(MediaStore.MediaColumns.MIME_TYPE)
				: MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
		mClock++;
		row.put("volume_name", uri.getPathSegments().get(0));
		row.put(MediaStore.MediaColumns.DATA, file.getPath());
		row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		row.put(MediaStore.MediaColumns.MIME_TYPE, mime);
		row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mime != null && mime.startsWith("image/")
				? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE : MediaStore.Files.FileColumns.MEDIA_TYPE_NONE);
		row.put(MediaStore.MediaColumns.BUCKET_ID, String.valueOf(file.getParent().toLowerCase().hashCode()));
		row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
		row.put(MediaStore.MediaColumns.DATE_ADDED, mClock);
		row.put(MediaStore.MediaColumns.DATE_MODIFIED, mClock);
		long id = mDb.insert("files", null, row);
		getContext().getContentResolver().notifyChange(uri, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mDb.update("files", values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mDb.delete("files", selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return column(uri, MediaStore.MediaColumns.MIME_TYPE);
	}

	/** The file itself, which the phone also hands out (scaled by the caller) as the thumbnail. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return ParcelFileDescriptor.open(new File(column(uri, MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.parseMode(mode));
	}

	private String column(Uri uri, String column) {
		try (Cursor c = query(uri, new String[] { column }, null, null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}
}
