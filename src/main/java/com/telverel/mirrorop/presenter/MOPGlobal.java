/*
 * Process-wide static state and helpers for the presenter app: screen-mirroring handles, storage
 * paths under the external storage root, license and version values, dialogs and file utilities.
 * prepareFolder builds the folder tree parent first and then calls setupFontFolder, which copies
 * bundled font and map resources through copyBinary and records completion in default shared
 * preferences. The MessageBox variants post an AlertDialog to the UI thread of the given context,
 * which must be an Activity; the first one reports the pressed button through the shared
 * nMessageBoxRet field. saveBitmap and saveDataToFile write raw pixel buffers or bytes to a given
 * path.
 */
package com.telverel.mirrorop.presenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.projection.MediaProjection;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.telverel.bluetooth.BLECentral2;
import com.telverel.screenmirroring.ScreenMirroringThread;
import com.telverel.screenmirroring.wps.ScreenCap;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class MOPGlobal {
	public static final String PREF_NAME = "Presenter-Pref";
	public static final int Orientation = 0;
	public static String MODEKEY = "MODE";
	public static final int MODE_PLAY = 0;
	public static final int MODE_PAUSE = 1;
	public static final int MODE_STOP = 2;
	public static final String szLogTag = "AWSENDER";
	public static final String szMvvmTag = szLogTag + "_VM";

	/* Screen mirroring */
	public static int coreNum = 1;
	/**
	 * Both sizes start at 0 and stay 0 until other code assigns them.
	 */
	public static int AWIND_SCREEN_WIDTH = 0;
	public static int AWIND_SCREEN_HEIGHT = 0;

	/**
	 * Every folder below is built by string concatenation from this root, so changing it moves the
	 * whole tree; for example OfficeThumbFolder resolves to the root plus
	 * MirrorOp/Presenter/thumb/. Each path ends with a slash so file names can be appended
	 * directly, as setupFontFolder does with OfficeFontFolder.
	 */
	public static String AWINDFolder = Environment.getExternalStorageDirectory() + "/MirrorOp/";
	public static String AWINDWiFiDocFolder = AWINDFolder + "Presenter/";
	public static String OfficeThumbFolder = AWINDWiFiDocFolder + "thumb/";
	public static String OfficePlayFolder = AWINDWiFiDocFolder + "data/";
	public static String OfficePlayFolder_Big = AWINDWiFiDocFolder + "data2/";
	public static String OfficeFontFolder = AWINDFolder + "font/";
	public static String MyAnnotationFolder = AWINDFolder + "MyAnnotation/";

	public static String AWINDDropboxFolder = AWINDFolder + "Dropbox/";
	public static String AWINDGoogleDriveFolder = AWINDFolder + "GoogleDrive/";

	public static String AWINDOneDriveFolder = AWINDFolder + "OneDrive/";
	public static String AWINDBrowserFolder = AWINDFolder + "Browser/";

	/**
	 * 5 * 60 * 1000 = 300000 ms, that is five minutes.
	 */
	public static final int TIME_REMINDER_IN_MS = 5 * 60 * 1000;

	/* Screen mirroring */
	public static Intent mScreenIntent;
	public static Intent mBleIntent;
	public static boolean isWiviaApp=false;
	public static final int AWIND_KEY_SERVER_PORT = 8000;
	public static MediaProjection mMediaProjection;
	public static ScreenMirroringThread mMirroringThread;
	public static BLECentral2.BleDeviceInfo mBleDevice;
	public static boolean isCalledByConferenceControl;
	public static ScreenCap mRecorder;

	public static DBHelper m_DBHelper;
	public static SQLiteDatabase m_ReceiverDB;

	/* Camera and ScreenShot */
	public static String m_CameraPath = "/sdcard/DCIM/Camera";
	public static String m_ScreenShotPath = "/sdcard/Pictures/Screenshots";

	public static int WIVIA_VENDOR_ID = 0x20000040;
	public static String CLICK_SHARE_APP_NAME = "clickshare";

	public final static int NOT_LICENSED = 5885;
	public final static int LICENSED = 8226;
	/**
	 * Defaults to NOT_LICENSED until other code sets it.
	 */
	public static int m_LicensedType = NOT_LICENSED;
	public static boolean renewScreenCapFlag = false;
	public static boolean delFileDone = false;

	public static String LOCAL_DOMAIN = "";

	public static String VERSION_NAME = "";
	public static int VERSION_CODE;

	public static final String KEY_CLIENT_RC4_KEY = "RC4_KEY_PLACEHOLDER";
	public static final String KEY_CLIENT_PRODUCT_TYPE = "WM";
	public static final String KEY_CLIENT_OS_TYPE = "AD";

	public static final String ONEDRIVE_ROOT_PATH = "/drive/root:";

	public static long firstInstallTime = 0;
	public static long lastUpdateTime = 0;

	/**
	 * Set to 1 by the OK button and 0 by the Cancel button of the first MessageBox overload; it
	 * keeps its previous value while that dialog is open or if it is dismissed another way.
	 */
	public static int nMessageBoxRet;
	public static ByteBuffer noMaskBuffer = null;
	public static ProgressDialog pDialog = null;


	/**
	 * Deletes the entries directly inside path but not the folder itself; a missing folder is
	 * created instead, with its parents. Entries that File.delete cannot remove, such as non-empty
	 * subfolders, are only logged, and any exception is logged rather than thrown.
	 */
	public static void delFile(String path) {
		try {
			File folder = new File(path);

			if (!folder.exists()) {
				folder.mkdirs();
				return;
			}

			String[] fileList = folder.list();
			for (int i = 0; i < fileList.length; i++) {
				File tempF = new File(folder, fileList[i]);
				if (tempF.delete() == false) {
					Log.d(szLogTag, "delete file : " + fileList[i]
							+ " fail");
				}
			}

		} catch (Exception e) {
			Log.e(szLogTag, "MOPGlobal::delFile " + e);
		}
	}

	/**
	 * Shows the dialog asynchronously and returns before the user answers, so callers must read
	 * nMessageBoxRet later, not right after this call. ctx is cast to Activity, so any other
	 * Context throws ClassCastException here. ico 0 means no icon, and a null postivieBtnStr falls
	 * back to the localized OK text.
	 */
	public static void MessageBox(final Context ctx,
			final String szTitle, final String szMessage, final int ico,
			final boolean okBtn, final String postivieBtnStr,
			final boolean cancelBtn) {

		((Activity) ctx).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder msgBox = new AlertDialog.Builder(ctx);

				String positiveMsg = postivieBtnStr;

				msgBox.setTitle(szTitle);
				msgBox.setMessage(szMessage);

				if (ico != 0) {
					msgBox.setIcon(ico);
				}

				if (okBtn == true) {

					if (positiveMsg == null) {
						positiveMsg = ctx.getString(R.string.STR_IDX_OK);
					}

					msgBox.setPositiveButton(positiveMsg,
							new DialogInterface.OnClickListener() {
					
								@Override
								public void onClick(DialogInterface dialog, int which) {
									nMessageBoxRet = 1;
								}
					});
				}

				if (cancelBtn == true) {
					msgBox.setNegativeButton(ctx.getString(R.string.STR_IDX_CANCEL),
							new DialogInterface.OnClickListener() {
					
								@Override
								public void onClick(DialogInterface dialog, int which) {
									nMessageBoxRet = 0;
								}
					});
				}
				msgBox.show();
			}
		});
	}

	/**
	 * Two-button dialog where the caller supplies both labels and both listeners; a null listener
	 * leaves its button only closing the dialog.
	 */
	public static void MessageBox(final Context ctx,
			final String szTitle, final String szMessage, final String Btn1,
			final String Btn2, final DialogInterface.OnClickListener listener1,
			final DialogInterface.OnClickListener listener2) {

		((Activity) ctx).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder msgBox = new AlertDialog.Builder(ctx);

				msgBox.setTitle(szTitle);
				msgBox.setMessage(szMessage);

				msgBox.setPositiveButton(Btn1,listener1);

				msgBox.setNegativeButton(Btn2,listener2);

				msgBox.show();
			}
		});
	}


	/**
	 * Single OK dialog whose listener decides what follows OK; SplashActivity, for example, exits
	 * the process from it.
	 */
	public static void MessageBox(final Context ctx,
			final String szTitle, final String szMessage,
			final DialogInterface.OnClickListener listener) {

		((Activity) ctx).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder msgBox = new AlertDialog.Builder(ctx);

				msgBox.setTitle(szTitle);
				msgBox.setMessage(szMessage);

				msgBox.setPositiveButton(ctx.getString(R.string.STR_IDX_OK), listener);

				msgBox.show();
			}
		});
	}

	/**
	 * OK pops the top entry of the fragment back stack rather than finishing the activity, and ctx
	 * is cast to MainActivity at click time, so the dialog has to be shown from that activity.
	 */
	public static void MessageAndFinish(final Context ctx,
			final String szTitle, final String szMessage) {
		((Activity) ctx).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder msgBox = new AlertDialog.Builder(ctx);

				msgBox.setTitle(szTitle);
				msgBox.setMessage(szMessage);

				msgBox.setPositiveButton(ctx.getString(R.string.STR_IDX_OK),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								((MainActivity)ctx).getFragmentManager().popBackStack();
							}
				});

				msgBox.show();
			}
		});
	}


	/**
	 * The bitmap size includes both rect edges: a rect from (0,0) to (99,49) gives 100 x 50
	 * pixels. buf must hold at least width x height pixels in the given config, read from its
	 * current position, and the output is compressed at quality 85, which lossless formats such as
	 * PNG ignore.
	 */
	public static void saveBitmap(String path, ByteBuffer buf, Rect rect,
			Bitmap.CompressFormat format, Bitmap.Config config) throws IOException {

		File file = new File(path);
		FileOutputStream fos = new FileOutputStream(file);

        Bitmap bmp = Bitmap.createBitmap(rect.right-rect.left+1,
                                         rect.bottom-rect.top+1, config);
        bmp.copyPixelsFromBuffer(buf);
        bmp.compress(format, 85, fos);
	    fos.flush();
	    fos.close();
	}

	/**
	 * Overwrites path with data; the finally block closes the stream even if the write throws, and
	 * the exception still reaches the caller.
	 */
	public static void saveDataToFile(String path, byte[] data) throws IOException {
		File file = new File(path);

		FileOutputStream fos = new FileOutputStream(file);
		try {
			fos.write(data);
			fos.flush();
		} finally {
			fos.close();
		}
	}

	/**
	 * Folders are made with mkdir, which creates only one level, so the order root, Presenter,
	 * then its children matters; a regular file sitting at a folder path is deleted and replaced
	 * by a folder. Errors are printed and swallowed, and the result is true in every case.
	 */
	public static boolean prepareFolder(Context ctx){
		Log.i(szLogTag, "MOPGlobal::prepareFolder");
		try {
			File rootFolder			   = new File(AWINDFolder);
			File docFolder				= new File(AWINDWiFiDocFolder);
			File thumbFolder		   = new File(OfficeThumbFolder);
			File playFolder			   = new File(OfficePlayFolder);
			File playBigFolder			= new File(OfficePlayFolder_Big);
			File myAnnotationFolder = new File(MyAnnotationFolder);

			if (rootFolder.exists()) {
				if (rootFolder.isFile()){
					Log.w(szLogTag, AWINDFolder + " is a File");
					rootFolder.delete();
					rootFolder.mkdir();
				}
			} else {
				rootFolder.mkdir();
			}

			if (docFolder.exists()) {
				if (docFolder.isFile()){
					Log.w(szLogTag,  AWINDWiFiDocFolder + " is a File");
					docFolder.delete();
					docFolder.mkdir();
				}
			} else {
				docFolder.mkdir();
			}

			if (thumbFolder.exists()) {
				if (thumbFolder.isFile()){
					Log.w(szLogTag,  OfficeThumbFolder + " is a File");
					thumbFolder.delete();
					thumbFolder.mkdir();
				}
			} else {
				thumbFolder.mkdir();
			}
			if (playFolder.exists()) {
				if (playFolder.isFile()){
					Log.w(szLogTag,  OfficePlayFolder + " is a File");
					playFolder.delete();
					playFolder.mkdir();
				}
			} else {
				playFolder.mkdir();
			}


			if (playBigFolder.exists()) {
				if (playBigFolder.isFile()){
					Log.w(szLogTag,  OfficePlayFolder_Big + " is a File");
					playBigFolder.delete();
					playBigFolder.mkdir();
				}
			} else {
				playBigFolder.mkdir();
			}


			if (myAnnotationFolder.exists()) {
				if (myAnnotationFolder.isFile()){
					Log.w(szLogTag,  MyAnnotationFolder + " is a File");
					myAnnotationFolder.delete();
					myAnnotationFolder.mkdir();
				}
			} else {
				myAnnotationFolder.mkdir();
			}

			// Font setup comes after the root folder is made because its folder sits directly
			// under that root.
			setupFontFolder(ctx);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Skips all work when the preference flag is set and the font folder holds exactly
	 * fontFileNames.length + 1 entries, here 2 fonts + map = 3. Otherwise it empties the folder
	 * with delFile and copies each font resource to the file at the same index, so resIDs and
	 * fontFileNames must stay in step.
	 */
	private static void setupFontFolder(Context ctx){
		File folder = new File(OfficeFontFolder);

		int[] resIDs = {R.raw.thonburi, R.raw.ipam};
		String[] fontFileNames = {"thonburi.ttf", "ipam.ttf"};
		File localizationFile = new File(OfficeFontFolder + "map");

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor editor = settings.edit();
		String KEY_COPYTTF = ctx.getString(R.string.PREF_IDX_COPYTTF);
		boolean isFontFolderPrepared = settings.getBoolean(KEY_COPYTTF, false);

		if (folder.exists())
		{
			File[] files = folder.listFiles();

			if(isFontFolderPrepared && files != null && (files.length == (fontFileNames.length+1))){
				Log.w(szLogTag,  OfficeFontFolder + " already prepared.");
				return;
			}

			delFile(OfficeFontFolder);

			// When the path is a regular file, delFile only logs an exception, and this step
			// replaces the file with a folder.
			if (folder.isFile()){
				Log.w(szLogTag,  OfficeFontFolder + " is a File");
				folder.delete();
				folder.mkdir();
			}
		} else {
			folder.mkdir();
		}


		for(int i=0; i<fontFileNames.length; i++) {
			File fontFile = new File(OfficeFontFolder + fontFileNames[i]);
			try {
				// createNewFile leaves an existing file alone; copyBinary opens the path without
				// append, so old contents are replaced either way.
				fontFile.createNewFile();
				copyBinary(resIDs[i], fontFile.getPath(), ctx);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		copyBinary(R.raw.map, localizationFile.getPath(), ctx);

		// The flag is written even if a copy failed, since copyBinary only logs its errors; a failed
		// copy removes its file, so the entry count check recopies on the next start.
		if (editor != null) {
			editor.putBoolean(ctx.getString(R.string.PREF_IDX_COPYTTF), true);
			editor.commit();
		}
	}

	/**
	 * Streams one raw resource to savePath, overwriting it. On any exception both streams are
	 * closed and the partial file is deleted, so a failed copy leaves no entry behind; errors are
	 * logged, not thrown.
	 */
	private static void copyBinary(int resId, String savePath, Context ctx) {
		Log.v(szLogTag, "MOPGlobal:::: copyBinary()");

		InputStream input = null;
		FileOutputStream saveFontFile = null;
		try {
			input = ctx.getResources().openRawResource(resId);

			// available() can report 0 for a resource stream; the minimum of 1 keeps the buffer
			// non-empty, since a read into a zero-length array returns 0 and the loop would never
			// reach -1.
			byte[] buffer = new byte[Math.max(input.available(), 1)];
			saveFontFile = new FileOutputStream(savePath, false);
			int len;
			while ((len = input.read(buffer)) != -1) {
				saveFontFile.write(buffer, 0, len);
			}
			input.close();
			saveFontFile.close();

		} catch (Exception e) {
			Log.e(szLogTag, "MOPGlobal:::: " + e.getMessage());
			closeQuietly(input);
			closeQuietly(saveFontFile);
			new File(savePath).delete();
		}
	}

	/**
	 * Accepts null so the catch in copyBinary can pass streams that were never opened.
	 */
	private static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			Log.e(szLogTag, "MOPGlobal:::: " + e.getMessage());
		}
	}
}
