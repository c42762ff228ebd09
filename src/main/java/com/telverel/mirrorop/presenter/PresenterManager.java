package com.telverel.mirrorop.presenter;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telverel.actionbar.ActionBarAbs;
import com.telverel.browser.BrowserFragment;
import com.telverel.camera.CameraFragment;
import com.telverel.cloud.CloudNoticeFragment;
import com.telverel.cloud.DropboxFragment;
import com.telverel.cloud.GoogleDriveFragment;
import com.telverel.cloud.OneDriveFragment;
import com.telverel.file.DialogDocFileListFragment;
import com.telverel.file.DialogDocFolderListFragment;
import com.telverel.file.DialogDocThumbnailListFragment;
import com.telverel.file.DocViewerFragment;
import com.telverel.file.PhotoViewerFragment;
import com.telverel.file.ViewerFragment;
import com.telverel.file.photo.DialogPhotoFolderListFragment;
import com.telverel.file.photo.DialogPhotoListFragment;
import com.telverel.file.video.VitaliVideoFolderFragment;
import com.telverel.file.video.VitaliVideoListFragment;
import com.telverel.file.video.VitaliVideoViewFragment;
import com.telverel.functionlist.FunctionListItem;
import com.telverel.functionlist.SortListFragment;
import com.telverel.receiversearch.DeviceListFragment;
import com.telverel.screenmirroring.ScreenMirroringFragment;
import com.telverel.screenmirroring.ScreenMirroringViewerFragment;
import com.telverel.setting.SettingCloudFragment;
import com.telverel.setting.SettingFragment;
import com.telverel.setting.SettingLicenseDialog;
import com.telverel.shotAndShow.ShotAndShowFragment;
import com.telverel.util.LicenseTypeTool;
import com.telverel.util.WPSException;
import com.telverel.wpstool.WPSClientAdapter;
import com.telverel.wpstool.WPSManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Singleton that shows the app's screens by fragment id (0 to 24) in the host MainActivity, builds
 * the function icons of the home screen and the shortcut strip, and answers display, network and
 * storage questions. getInstance may be called with any Context; setContext hands over the host
 * activity that fragment transactions and dialogs need.
 */
public class PresenterManager {
	private static final String TAG = MOPGlobal.szLogTag;
	private static PresenterManager sPresenterManager = null;

	private Context mContext;
	private MainActivity mActivity = null;
	private LicenseTimer mLicenseTimer = null;

	/**
	 * Per index of R.array.function_name_list_item: the icon (same order as DragListItem) and the
	 * fragment id that the function opens. The cloud entries open 16, the login step, which then
	 * continues with 17, 18 or 19.
	 */
	private static final int FUNCTION_SCREEN_MIRRORING = 0;
	private static final int FUNCTION_DOCUMENT = 1;
	private static final int FUNCTION_PHOTO = 2;
	private static final int FUNCTION_CAMERA = 3;
	private static final int FUNCTION_VIDEO = 4;
	private static final int FUNCTION_BROWSER = 5;
	private static final int FUNCTION_SNAPSHOT = 6;
	private static final int FUNCTION_DROPBOX = 7;
	private static final int FUNCTION_GOOGLE_DRIVE = 8;
	private static final int FUNCTION_ONE_DRIVE = 9;
	private static final int FUNCTION_SETTING = 10;
	private static final int[] FUNCTION_ICONS = {
			R.drawable.vitali_ico_mirroring, R.drawable.vitali_ico_doc, R.drawable.vitali_ico_photo,
			R.drawable.vitali_ico_camera, R.drawable.vitali_ico_video, R.drawable.vitali_ico_browser,
			R.drawable.vitali_ico_snapshot, R.drawable.vitali_ico_dropbox, R.drawable.vitali_ico_googledrive,
			R.drawable.vitali_ico_onedrive, R.drawable.vitali_ico_setting };
	private static final int[] FUNCTION_FRAGMENT_IDS = { 4, 9, 6, 23, 12, 15, 2, 16, 16, 16, 8 };

	/** Key under which FunctionListItem saves the order of all functions. */
	private static final String SETTING_FUNCTION_LIST_TAG = "FunctionList";

	private PresenterManager(Context context) {
		mContext = (context.getApplicationContext() != null) ? context.getApplicationContext() : context;
		if (context instanceof MainActivity) {
			mActivity = (MainActivity) context;
		}
	}

	public static synchronized PresenterManager getInstance(Context context) {
		if (sPresenterManager == null) {
			sPresenterManager = new PresenterManager(context);
		}
		return sPresenterManager;
	}

	/**
	 * Sets the host activity used for fragment transactions, bars and dialogs.
	 */
	public void setContext(Context context) {
		Log.i(TAG, "PresenterManager::setContext " + context);
		if (context instanceof MainActivity) {
			mActivity = (MainActivity) context;
		}
		if (context.getApplicationContext() != null) {
			mContext = context.getApplicationContext();
		}
	}

	/**
	 * The activity when one is set, so window metrics and themes are the host's.
	 */
	private Context getUiContext() {
		return (mActivity != null) ? mActivity : mContext;
	}

	/* Screens */

	/**
	 * New instance of the screen with the given id, or null for an unknown id.
	 */
	private Fragment createFragment(int id) {
		switch (id) {
			case 0: return new DocViewerFragment();
			case 1: return new PhotoViewerFragment();
			case 2: return new ShotAndShowFragment();
			case 3: return new HomeFragment();
			case 4: return new ScreenMirroringViewerFragment();
			case 5: return new SortListFragment();
			case 6: return new DialogPhotoFolderListFragment();
			case 7: return new DialogPhotoListFragment();
			case 8: return new SettingFragment();
			case 9: return new DialogDocFolderListFragment();
			case 10: return new DialogDocFileListFragment();
			case 11: return new DialogDocThumbnailListFragment();
			case 12: return new VitaliVideoFolderFragment();
			case 13: return new VitaliVideoListFragment();
			case 14: return new VitaliVideoViewFragment();
			case 15: return new BrowserFragment();
			case 16: return new CloudNoticeFragment();
			case 17: return new DropboxFragment();
			case 18: return new GoogleDriveFragment();
			case 19: return new OneDriveFragment();
			case 20: return new DeviceListFragment();
			case 21: return new ScreenMirroringFragment();
			case 22: return new SettingCloudFragment();
			case 23: return new CameraFragment();
			case 24: return new SettingLicenseDialog();
			default: return null;
		}
	}

	/**
	 * Shows screen id with args as its arguments, tagged String.valueOf(id). Dialog screens are
	 * shown as dialogs over the current page; page screens replace R.id.detailLayout and go on the
	 * back stack under their tag. fromId is the id of the screen the call comes from (-1 for none)
	 * and is only logged.
	 */
	public void showDetailFragment(final int id, final int fromId, final Bundle args) {
		Log.i(TAG, "PresenterManager::showDetailFragment id = " + id + ", from = " + fromId);
		if (mActivity == null) {
			Log.w(TAG, "PresenterManager::showDetailFragment no host activity");
			return;
		}
		if (Looper.myLooper() != Looper.getMainLooper()) {
			// Callers on worker threads (cloud downloads) open the screen on the UI thread.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showDetailFragment(id, fromId, args);
				}
			});
			return;
		}
		Fragment fragment = createFragment(id);
		if (fragment == null) {
			Log.w(TAG, "PresenterManager::showDetailFragment unknown id " + id);
			return;
		}
		if (args != null) {
			fragment.setArguments(args);
		}
		// The viewers read what they show through their own bundle.
		if (fragment instanceof ViewerFragment) {
			((ViewerFragment) fragment).setBundle(args);
		} else if (fragment instanceof VitaliVideoViewFragment) {
			((VitaliVideoViewFragment) fragment).setBundle(args);
		}

		String tag = String.valueOf(id);
		FragmentManager fm = mActivity.getFragmentManager();
		if (fragment instanceof DialogFragment) {
			((DialogFragment) fragment).show(fm, tag);
		} else {
			fm.beginTransaction()
					.replace(R.id.detailLayout, fragment, tag)
					.addToBackStack(tag)
					.commitAllowingStateLoss();
		}
	}

	/**
	 * Id of fragment (its tag), or -1 for null or a fragment not shown by showDetailFragment.
	 */
	public int getCurrentFragmentID(Fragment fragment) {
		if (fragment == null || fragment.getTag() == null) {
			return -1;
		}
		try {
			return Integer.parseInt(fragment.getTag());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Removes the screen tagged id: a dialog is dismissed, a page is popped off the back stack
	 * together with the pages above it.
	 */
	public void removeFragmentsByID(Activity activity, int id) {
		FragmentManager fm = activity.getFragmentManager();
		String tag = String.valueOf(id);
		Fragment fragment = fm.findFragmentByTag(tag);
		if (fragment == null) {
			return;
		}
		Log.i(TAG, "PresenterManager::removeFragmentsByID " + id);
		if (fragment instanceof DialogFragment) {
			((DialogFragment) fragment).dismissAllowingStateLoss();
			return;
		}
		try {
			if (!fm.popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
				fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
			}
		} catch (IllegalStateException e) {
			Log.w(TAG, "PresenterManager::removeFragmentsByID " + e);
		}
	}

	/**
	 * Pops every page above the first one of the back stack (the home screen the app starts with),
	 * so the next page opens directly above it.
	 */
	public void removeAllFragments(Activity activity) {
		FragmentManager fm = activity.getFragmentManager();
		Log.i(TAG, "PresenterManager::removeAllFragments count = " + fm.getBackStackEntryCount());
		if (fm.getBackStackEntryCount() <= 1) {
			return;
		}
		try {
			fm.popBackStackImmediate(fm.getBackStackEntryAt(0).getId(), 0);
		} catch (IllegalStateException e) {
			Log.w(TAG, "PresenterManager::removeAllFragments " + e);
		}
	}

	/**
	 * Action-bar title of screen id.
	 */
	public String getTitleName(int id) {
		int resId;
		switch (id) {
			case 0:
			case 9:
			case 10:
			case 11:
				resId = R.string.STR_IDX_TITLE_DOCUMENT;
				break;
			case 1:
			case 6:
			case 7:
				resId = R.string.STR_IDX_TITLE_PICTURE;
				break;
			case 4:
			case 21:
				resId = R.string.STR_SETTING_SCREEN_MRRORING;
				break;
			case 5:
			case 8:
			case 22:
				resId = R.string.STR_IDX_TITLE_SETTING;
				break;
			case 12:
			case 13:
			case 14:
				resId = R.string.STR_IDX_TITLE_VIDEO;
				break;
			case 15:
				resId = R.string.STR_IDX_TITLE_BROWSER;
				break;
			case 23:
				resId = R.string.STR_IDX_TITLE_CAMERA;
				break;
			default:
				resId = R.string.app_title_name;
				break;
		}
		return mContext.getString(resId);
	}

	/* Function icons */

	/**
	 * New icon views, one per function: home true gives the functions checked for the home
	 * screen (Setting added at the end when unchecked), false all functions (the shortcut strip;
	 * the home ones while no order is saved yet), both in the saved order. A click opens the
	 * function's screen, asking first for the permissions it needs.
	 */
	public ArrayList<ImageView> getFunctionImageViewList(boolean home) {
		FunctionListItem functionListItem = FunctionListItem.getInstance(mContext, false);
		String[] functionNames = mContext.getResources().getStringArray(R.array.function_name_list_item);
		String saved = PreferenceManager.getDefaultSharedPreferences(mContext).getString(SETTING_FUNCTION_LIST_TAG, "");
		List<String> titles;
		if (!home && !saved.isEmpty()) {
			titles = Arrays.asList(TextUtils.split(saved, ","));
		} else {
			titles = new ArrayList<String>(functionListItem.GetHomeFunctionList());
			// Settings stays reachable from the home screen even when it is not checked.
			boolean hasSetting = false;
			for (String title : titles) {
				hasSetting |= title.equalsIgnoreCase(functionNames[FUNCTION_SETTING]);
			}
			if (!hasSetting) {
				titles.add(functionNames[FUNCTION_SETTING]);
			}
		}

		ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
		for (String title : titles) {
			final int function = indexOfFunction(functionNames, title);
			if (function < 0) {
				Log.w(TAG, "PresenterManager::getFunctionImageViewList unknown function " + title);
				continue;
			}
			ShortcutButton button = new ShortcutButton(getUiContext(), FUNCTION_FRAGMENT_IDS[function]);
			button.setImageResource(FUNCTION_ICONS[function]);
			button.setBackgroundColor(Color.TRANSPARENT);
			button.setScaleType(ImageView.ScaleType.FIT_CENTER);
			button.setContentDescription(title);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					startFunction(function);
				}
			});
			imageViews.add(button);
		}
		return imageViews;
	}

	private static int indexOfFunction(String[] functionNames, String title) {
		for (int i = 0; i < functionNames.length && i < FUNCTION_ICONS.length; i++) {
			if (functionNames[i].equalsIgnoreCase(title)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Screens without a permission open at once; the others go through the permission request
	 * codes of MainActivity, whose onRequestPermissionsResult opens the screen.
	 */
	private void startFunction(int function) {
		Log.i(TAG, "PresenterManager::startFunction " + function);
		if (mActivity == null) {
			return;
		}
		switch (function) {
			case FUNCTION_DOCUMENT:
				requestFunctionPermissions(MainActivity.REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_DOC,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
				break;
			case FUNCTION_PHOTO:
				requestFunctionPermissions(MainActivity.REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_PHOTO,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
				break;
			case FUNCTION_CAMERA:
				requestFunctionPermissions(MainActivity.REQUEST_PERMISSION_CAMERA,
						Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				break;
			case FUNCTION_VIDEO:
				requestFunctionPermissions(MainActivity.REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_VIDEO,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
				break;
			case FUNCTION_BROWSER:
				requestFunctionPermissions(MainActivity.REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_BROWSER,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
				break;
			case FUNCTION_DROPBOX:
			case FUNCTION_GOOGLE_DRIVE:
			case FUNCTION_ONE_DRIVE:
				// The login step reads the cloud screen to continue with from "FragmentID".
				Bundle cloud = new Bundle();
				cloud.putInt("FragmentID", 17 + (function - FUNCTION_DROPBOX));
				mActivity.setAttachFileData(cloud);
				requestFunctionPermissions(MainActivity.REQUEST_PERMISSION_WRITE_EXTERNAL_STORAGE_CLOUD,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
				break;
			case FUNCTION_SCREEN_MIRRORING:
			case FUNCTION_SNAPSHOT:
			case FUNCTION_SETTING:
			default:
				showDetailFragment(FUNCTION_FRAGMENT_IDS[function], mActivity.getCurrentFragmentID(), null);
				break;
		}
	}

	/**
	 * Already granted permissions are answered at once through the activity's result handler;
	 * otherwise the user is asked.
	 */
	private void requestFunctionPermissions(int requestCode, String... permissions) {
		int[] results = new int[permissions.length];
		boolean granted = true;
		for (int i = 0; i < permissions.length; i++) {
			results[i] = ContextCompat.checkSelfPermission(mActivity, permissions[i]);
			granted &= (results[i] == PackageManager.PERMISSION_GRANTED);
		}
		if (granted) {
			mActivity.onRequestPermissionsResult(requestCode, permissions, results);
		} else {
			ActivityCompat.requestPermissions(mActivity, permissions, requestCode);
		}
	}

	/* Bars */

	public void setActionBarVisibility(int visibility) {
		if (mActivity == null) {
			return;
		}
		ActionBarAbs actionBar = mActivity.getPresenterActionBar();
		if (actionBar != null) {
			actionBar.setActionBarVisibility(visibility);
		}
	}

	public void setFooterBarVisibility(int visibility) {
		if (mActivity != null) {
			mActivity.getPresenterFooterBar().setFooterBarVisiblity(visibility);
		}
	}

	/* Display */

	/**
	 * 1 for large and extra-large screens (tablets), 0 for phones.
	 */
	public int getScreenLayoutSize() {
		int size = mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) ? 1 : 0;
	}

	/**
	 * Read on every call, so the values follow rotations.
	 */
	private DisplayMetrics getDisplayMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) getUiContext().getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}

	public int getDisplayWidth() {
		return getDisplayMetrics().widthPixels;
	}

	public int getDisplayHeight() {
		return getDisplayMetrics().heightPixels;
	}

	public int convertDpToPixel(float dp) {
		return (int) (dp * mContext.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Fixes the height of a list inside a scrolling parent to the sum of its rows and dividers.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(),
				listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			if (item.getLayoutParams() == null) {
				item.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1)
				+ listView.getPaddingTop() + listView.getPaddingBottom();
		listView.setLayoutParams(params);
		listView.requestLayout();
	}

	/* Checks */

	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	public boolean isSDCardExist() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public boolean isServiceRunning(Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
		if (services != null) {
			for (ActivityManager.RunningServiceInfo service : services) {
				if (serviceClass.getName().equals(service.service.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}

	/* Receiver */

	/**
	 * Turns sharing to the receiver's browser (web slide) on or off on the connected receiver.
	 * savePreference also stores enable under PREF_IDX_WEB_SLIDE, for callers that are not the
	 * preference itself. While disconnected nothing is sent.
	 */
	public void openORCloseBS(Activity activity, boolean enable, boolean savePreference) {
		Log.i(TAG, "PresenterManager::openORCloseBS enable = " + enable);
		if (savePreference) {
			PreferenceManager.getDefaultSharedPreferences(activity).edit()
					.putBoolean(activity.getString(R.string.PREF_IDX_WEB_SLIDE), enable).commit();
		}
		WPSClientAdapter wpsClientAdapter = WPSClientAdapter.getInstance(activity);
		if (wpsClientAdapter.getStatus() == WPSManager.STATUS.STATUS_DISCONNECTED) {
			Log.i(TAG, "PresenterManager::openORCloseBS not connected");
			return;
		}
		int ret = wpsClientAdapter.mSenderAdapter.mSenderUtil.enableWebSlide(enable);
		Log.i(TAG, "PresenterManager::openORCloseBS enableWebSlide ret = " + ret);
	}

	/**
	 * Shows the message of e, which is built from its error code.
	 */
	public void WPSExceptionProcess(Activity activity, WPSException e) {
		Log.w(TAG, "PresenterManager::WPSExceptionProcess " + e.getErrorCode() + " " + e.getMessage());
		MOPGlobal.MessageBox(activity, activity.getString(R.string.STR_IDX_ERROR), e.getMessage(), null);
	}

	/* Licence reminder */

	private boolean isLicensed() {
		return LicenseTypeTool.verifyLicenseType(mContext, MOPGlobal.LICENSED);
	}

	/**
	 * Starts the reminder timer anew. While the app is not licensed, the reminder shows
	 * MOPGlobal.TIME_REMINDER_IN_MS after this call unless cancelLicenseTimer runs first; a licensed
	 * app (WPSClientAdapter.checkLicense) or a bundle receiver (isLicenseBundle) gets no timer.
	 * Must be called on a thread with a Looper.
	 */
	public void setLicenseTimer() {
		cancelLicenseTimer();
		WPSClientAdapter adapter = WPSClientAdapter.getInstance(mContext);
		if (adapter.checkLicense(mContext) || adapter.isLicenseBundle(mContext, adapter.getBaseStationProperty())) {
			Log.i(TAG, "PresenterManager::setLicenseTimer licensed or bundle receiver, no reminder");
			return;
		}
		Log.i(TAG, "PresenterManager::setLicenseTimer reminder in " + MOPGlobal.TIME_REMINDER_IN_MS + " ms");
		mLicenseTimer = new LicenseTimer(MOPGlobal.TIME_REMINDER_IN_MS, MOPGlobal.TIME_REMINDER_IN_MS);
		mLicenseTimer.setOnFinishListener(new LicenseTimer.OnFinishListener() {
			@Override
			public void onFinish() {
				mLicenseTimer = null;
				if (!isLicensed()) {
					showLicenseReminder();
				}
			}
		});
		mLicenseTimer.start();
	}

	public void cancelLicenseTimer() {
		if (mLicenseTimer != null) {
			Log.i(TAG, "PresenterManager::cancelLicenseTimer");
			mLicenseTimer.cancel();
			mLicenseTimer = null;
		}
	}

	private void showLicenseReminder() {
		Log.i(TAG, "PresenterManager::showLicenseReminder");
		if (mActivity == null || mActivity.isFinishing()) {
			return;
		}
		new AlertDialog.Builder(mActivity)
				.setTitle(R.string.STR_IDX_REMINDER)
				.setMessage(mActivity.getString(R.string.app_title_name) + ": "
						+ mActivity.getString(R.string.STR_IDX_NONLICENSED_VERSION))
				.setPositiveButton(R.string.STR_IDX_OK, null)
				.show();
	}

	/* Start guide */

	/**
	 * The quick-start steps, shown at first start and from Settings.
	 */
	public void showStartGuide(Activity activity) {
		Log.i(TAG, "PresenterManager::showStartGuide");
		new AlertDialog.Builder(activity)
				.setTitle(activity.getString(R.string.app_title_name))
				.setMessage(R.string.STR_IDX_START_GUIDE)
				.setPositiveButton(R.string.STR_IDX_OK, null)
				.show();
	}
}
