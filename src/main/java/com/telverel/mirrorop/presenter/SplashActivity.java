/*
 * Launch screen that shows the logo, prepares storage folders, and then forwards to
 * WP_MainActivity with the path of any file the app was opened with. onCreate checks for an SD
 * card and runs prepareFolder in the background below Android M; from M on, folders are prepared
 * only after write permission is granted. StartNextActivity takes the shared URI from the intent
 * data or EXTRA_STREAM into mUri; file URIs pass their path straight through, while other URIs go
 * through checkPermission and saveUriDataToSD, which copies the content to a fixed download file.
 * Each path ends in StartNextActivityWithAttachment, which waits two seconds, starts the next
 * activity and finishes this one.
 */
package com.telverel.mirrorop.presenter;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SplashActivity extends Activity{
	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	private static final int REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE = 100;
	final int WHAT_START_NEXT_ACTIVITY = 0;

	private LinearLayout mBackGroundLayout = null;
	private PresenterManager mPresenterManager = null;
	private Uri mUri = null;
	private ImageView mSplashIcon = null;

	private HashMap<String, String> sExtMap = new HashMap<String, String>();
	{
		sExtMap.put("application/msword",
				".doc");
		sExtMap.put("application/vnd.ms-excel",
				".xls");
		sExtMap.put("application/vnd.ms-powerpoint",
				".ppt");
		sExtMap.put(
				"application/vnd.openxmlformats-officedocument.wordprocessingml.document",
				".docx");
		sExtMap.put(
				"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
				".xlsx");
		sExtMap.put(
				"application/vnd.openxmlformats-officedocument.presentationml.presentation",
				".pptx");
		sExtMap.put("text/plain", ".txt");
		sExtMap.put("application/pdf", ".pdf");
		sExtMap.put("image/jpeg", ".jpg");
		sExtMap.put("image/jpeg", ".jpeg");
		sExtMap.put("image/*", ".jpg");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(MOPGlobal.szLogTag, "SplashActivity::onCreate");
		setContentView(R.layout.splash);
		super.onCreate(savedInstanceState);

		mPresenterManager = PresenterManager.getInstance(this);
		mSplashIcon = (ImageView) findViewById(R.id.splash_icon);
		mBackGroundLayout = (LinearLayout) findViewById(R.id.main_logo_layout);

		mSplashIcon.setImageResource(R.drawable.splash_logo);
		mBackGroundLayout.setBackgroundColor(getResources().getColor(
				R.color.SPLASH_Background_AWIND));

		try {
			if (mPresenterManager.isSDCardExist()) {
				// The Boolean result is ignored: onPostExecute always continues to
				// StartNextActivity, whether or not the folders were prepared here.
				new AsyncTask<Void, Void, Boolean>(){
					@Override
					protected Boolean doInBackground(Void... params) {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
							MOPGlobal.prepareFolder(SplashActivity.this);
							return true;
						} else {
							return false;
						}
					}

					@Override
					protected void onPostExecute(Boolean success) {
						StartNextActivity(getIntent());
					}
				}.execute();
			} else {
				// Without an SD card, OK ends the whole process with System.exit rather than only
				// this activity.
				MOPGlobal.MessageBox(this,
						getString(R.string.STR_IDX_ERROR),
						getString(R.string.STR_IDX_SDCARD_NOT_FOUND),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								System.exit(0);
							}
						});
			}
		} catch (UnsatisfiedLinkError e) {
			// Reached when the setup above throws UnsatisfiedLinkError; the dialog reports the
			// phone as unsupported and OK only finishes this activity.
			String szTemp = getString(R.string.app_title_name)
					+ " "
					+ getString(R.string.STR_IDX_NOT_SUPPORTED_PHONE);

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(getString(R.string.STR_IDX_ERROR));
			alertDialog.setMessage(szTemp);

			alertDialog.setPositiveButton(getString(R.string.STR_IDX_OK),
					new DialogInterface.OnClickListener() {
			
						@Override
						public void onClick(DialogInterface dialog, int which) {
							SplashActivity.this.finish();
						}
			});

			alertDialog.show();

			Log.e(MOPGlobal.szLogTag,
					"SplashActivity:: Unsatisfied Link Error:", e);

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Intent data takes priority over EXTRA_STREAM. An intent with neither, or with extras but no
	 * stream, starts without an attachment; a file URI passes its path as is; a content URI or any
	 * other scheme needs a copy on storage, which checkPermission makes.
	 */
	private void StartNextActivity(Intent intent) {
		Log.i(MOPGlobal.szLogTag, "SplashActivity::StartMainActivity: " + this.getTaskId());

		if(intent.getData()==null && intent.getExtras()==null){
			StartNextActivityWithAttachment("");
		}else{

			mUri = intent.getData();
			if(mUri == null)
			{
				Log.i(MOPGlobal.szLogTag, "SplashActivity::StartMainActivity, open-in with EXTRA_STREAM");
				mUri = (Uri) intent.getExtras().get(Intent.EXTRA_STREAM);
			}
			if(mUri != null){
				if(mUri != null &&
						ContentResolver.SCHEME_CONTENT.equals(mUri.getScheme())) {
					String szTemp = mUri.toString();
					if(szTemp == null || szTemp.contains("content://"))
						checkPermission(); //need api level>=23, or else execute saveUriDataToSD()
				}else if (mUri != null && ContentResolver.SCHEME_FILE.equals(mUri.getScheme())){
					String szFilePath = mUri.getPath();
					StartNextActivityWithAttachment(szFilePath);
				}else{
					checkPermission(); //need api level>=23, or else execute saveUriDataToSD()
				}
			}else{
				Log.w(MOPGlobal.szLogTag,
						"SplashActivity::StartMainActivity() no any file.");
				StartNextActivityWithAttachment("");
			}
		}
	}

	private void StartNextActivityWithAttachment(final String filePath) {
		Log.i(MOPGlobal.szLogTag,
				"SplashActivity::StartActivityWithoutFile() ");

		// The 3000 ms interval exceeds the 2000 ms total, so the timer only delays onFinish by two
		// seconds and onTick does nothing.
		new CountDownTimer(2000, 3000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				Bundle bundle = new Bundle();
				Intent intent = new Intent();

				// An empty filePath is how "no attachment" is passed on.
				bundle.putString(
						getString(R.string.BUNDLE_IDX_ATTACHMENTFILE),
						filePath);
				intent.putExtras(bundle);
				intent.setClass(SplashActivity.this, WP_MainActivity.class);
				SplashActivity.this.startActivity(intent);
				// Finishing removes the splash from the back stack so Back does not return to it.
				SplashActivity.this.finish();
			}
		}.start();
	}

	@TargetApi(Build.VERSION_CODES.M)
	public void checkPermission() {
		if (Build.VERSION.SDK_INT < 23) {
			StartNextActivityWithAttachment(saveUriDataToSD(mUri));
		} else {
			List<String> needRequestPermissionList = new ArrayList<String>();
			List<String> permissionRationaleList = new ArrayList<String>();
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {
				needRequestPermissionList
						.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

				if (!ActivityCompat
						.shouldShowRequestPermissionRationale(
								this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					permissionRationaleList.add("Write Storage");
				}

				if (needRequestPermissionList.size() > 0) {
					ActivityCompat
							.requestPermissions(
									this,
									needRequestPermissionList
											.toArray(new String[needRequestPermissionList
													.size()]),
									REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE);
				}
			} else {
				StartNextActivityWithAttachment(saveUriDataToSD(mUri));
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		String szFilePath = "";
		Log.d(MOPGlobal.szLogTag,
				"MainActivity::onRequestPermissionsResult: requestCode: "
						+ requestCode);

		Map<String, Integer> perms = new HashMap<String, Integer>();
		for (int i = 0; i < permissions.length; i++)
			perms.put(permissions[i], grantResults[i]);

		if (requestCode == REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE) {
			try {
				if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					// permission denied.
					Toast.makeText(this, getString(R.string.PERMISSION_WARNING_WRITE_STORAGE), Toast.LENGTH_LONG).show();
				} else {
					szFilePath = saveUriDataToSD(mUri);
					MOPGlobal.prepareFolder(this);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		StartNextActivityWithAttachment(szFilePath);
	}

	/**
	 * Copies the stream behind _uri to /sdcard/download/Download_File plus an extension from
	 * sExtMap, defaulting to .jpg; for example application/pdf gives Download_File.pdf. The name
	 * is fixed, so each open overwrites the previous copy. Returns the absolute path on success
	 * and an empty string on any caught failure, which the caller treats as no attachment.
	 */
	private String saveUriDataToSD(Uri _uri) {
		String szFilePathName = "";
		Uri uri = _uri;

		ContentResolver cr = getContentResolver();

		try {
			InputStream source = cr.openInputStream(uri);
			// The type declared on the launching intent wins; the resolver is asked only when the
			// intent has none.
			String type = this.getIntent().getType();
			if(type==null)
				type = cr.getType(uri);
			String szExt = sExtMap.get(type);
			String download_path = "/sdcard/download/";
			String szFileName = "";

			if(szExt!=null){
				szFileName =  "Download_File"+szExt;
			}else{
				szFileName =  "Download_File.jpg";
				Log.d(MOPGlobal.szLogTag,"ext is null");
			}

			File folder = new File(download_path) ;
			if (!folder.exists()) {
				folder.mkdir();

				while (folder.isFile()) {
					folder.delete();
					folder.mkdir();
				}
			}
			File file = new File(download_path, szFileName);
			FileOutputStream destination;
			// If the destination cannot be opened, the source is closed before the exception is
			// rethrown to the outer catch, which returns the empty path.
			try {
				destination = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				try {
					source.close();
				} catch (IOException e2) {
				}
				throw e;
			}

			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = source.read(buffer)) != -1) {
					destination.write(buffer, 0, len);
				}
				source.close();
				destination.close();
				// The path is set only after both streams close without error, so a failed copy
				// still returns an empty string.
				szFilePathName = file.getAbsolutePath();
			} catch (IOException e) {
				try {
					source.close();
					destination.close();
				} catch (IOException e2) {
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return szFilePathName;
	}
}
