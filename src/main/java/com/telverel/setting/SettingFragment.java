/*
 * Builds the settings screen from a preference XML resource and fills each entry's summary from
 * default shared preferences or the WPS client's connection state. Clicks on entries open dialogs,
 * detail screens through the presenter manager, web pages, or a problem-report mail with an
 * attached logcat dump. The fragment passes itself as the callback target to the username,
 * browser, license and device-list dialogs, and its WPS listener callbacks refresh the device
 * summary. Every such callback posts to the UI thread and touches the screen only while the
 * fragment is still added. A Bluetooth state receiver lives from onCreate to onDestroy and clears
 * the presence-sense option when the adapter turns off.
 */
package com.telverel.setting;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telverel.bluetooth.BLECentral2;
import com.telverel.bluetooth.BLEScanService;
import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.PresenterManager;
import com.telverel.mirrorop.presenter.R;
import com.telverel.receiversearch.DeviceListFragment;
import com.telverel.util.LicenseTypeTool;
import com.telverel.wpstool.WPSClientAdapter;
import com.telverel.wpstool.WPSListener;
import com.telverel.wpstool.WPSManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Implements the dialog callback interfaces so each dialog can report back to this fragment after
 * it changes a stored value.
 */
public class SettingFragment extends PreferenceFragment  implements
		SettingBrowserDialog.SettingBrowserDialogCallBack, 
		SettingUsernameDialog.SettingUsernameDialogCallBack, SettingLicenseDialog.SettingLicenseListener, 
		DeviceListFragment.DeviceListListener, WPSListener {
	// ---------------------------------------------------------------------------
	// String KEY
	// ---------------------------------------------------------------------------

	private String KEY_screen_mirroring = "screen_mirroring";
	/**
	 * These keys are passed to findPreference in onCreate and must match keys in the loaded XML,
	 * because a missing key yields null and the listener setup that follows dereferences it.
	 */
	private String KEY_functions = "functions";
	private String KEY_cloud = "cloud";
	private String KEY_start_guide = "start_guide";
	private String KEY_send_problem_log = "send_problem_log";
	private String KEY_about = "about";
	private String KEY_eula = "eula";
	private String KEY_get_help = "get_help";
	private String KEY_privacy_policy = "privacy_policy";

	// ---------------------------------------------------------------------------
	// Component
	// ---------------------------------------------------------------------------


	private PresenterManager mPresenterManager = null;
	/**
	 * Shared instance from WPSClientAdapter.getInstance; only its status and deviceHostname are
	 * read here, plus StopPlayImage when playback stops.
	 */
	private WPSClientAdapter mWpsClient = null;

	/**
	 * Default shared preferences hold the values the summaries show; the receiver, dialogs and
	 * listeners all write to this same store.
	 */
	private SharedPreferences mSettings = null;
	/**
	 * One editor is created in onCreate and reused for every write; each put is followed by
	 * commit, so values are saved synchronously before the code that reads them runs.
	 */
	private SharedPreferences.Editor mEditor = null;

	// ---------------------------------------------------------------------------
	// PreferenceScreen
	// ---------------------------------------------------------------------------
	private Preference mPrefUserName = null;
	/**
	 * All entries are looked up once in onCreate and kept for the fragment's lifetime, so the
	 * later callbacks can update summaries without looking them up again.
	 */
	private Preference mPrefDevice = null;
	private Preference mPrefCloud = null;
	private Preference mPrefScreenMirroring = null;
	private Preference mPrefOpenStartGuide = null;
	private Preference mPrefSendProblemLog = null;
	private Preference mPrefAbout = null;
	private Preference mPrefFunctions = null;
	private Preference mPrefBrowser = null;
	private Preference mPreEULA= null;
	private Preference mPrefGetHelp= null;
	private Preference mPrefPolicy= null;

	
	/**
	 * These keys must point at checkbox entries in the XML, otherwise the casts in onCreate throw
	 * ClassCastException.
	 */
	private CheckBoxPreference mPrefPresentSense = null;
	private CheckBoxPreference mPrefSharetobrowser = null;
	private CheckBoxPreference mPrefShortCut = null;


	// ---------------------------------------------------------------------------
	// Function 
	// ---------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("AWSENDER", "SettingFragment::onCreate()");
		super.onCreate(savedInstanceState);
	
		// Casting the host to MainActivity means this fragment can only run inside that activity.
		mPresenterManager = ((MainActivity)getActivity()).getPresenterManager();
		mWpsClient = WPSClientAdapter.getInstance(getActivity());
		
		
		// The preference hierarchy must be inflated before any findPreference call below, or every
		// lookup returns null.
		addPreferencesFromResource(R.xml.setting_vitali);

		mSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mEditor = mSettings.edit();
		
		mPrefUserName      = findPreference(getString(R.string.PREF_IDX_RECEIVER_LOGIN_NAME));
		mPrefDevice        = findPreference(getString(R.string.PREF_SETTING_DEVICE));
		mPrefScreenMirroring = findPreference(KEY_screen_mirroring);
		mPrefSendProblemLog  = findPreference(KEY_send_problem_log);
		mPrefAbout = findPreference(KEY_about);
		mPrefOpenStartGuide	= findPreference(KEY_start_guide);
		mPrefFunctions = findPreference(KEY_functions);
		mPrefBrowser  = findPreference(getString(R.string.PREF_SETTING_BROWSER));
		mPrefCloud  = findPreference(KEY_cloud);
		mPreEULA = findPreference(KEY_eula);
		mPrefGetHelp	 = findPreference(KEY_get_help);
		mPrefPolicy  = findPreference(KEY_privacy_policy);
		
		mPrefPresentSense = (CheckBoxPreference)findPreference(getString(R.string.PREF_SETTING_PRESENT_SENSE));
		mPrefSharetobrowser = (CheckBoxPreference)findPreference(getString(R.string.PREF_IDX_WEB_SLIDE));
		
		mPrefShortCut = (CheckBoxPreference)findPreference(getString(R.string.PREF_SETTING_SHORTCUT));

		
		mPrefUserName.setOnPreferenceClickListener(mUserNameClickListener);
		mPrefDevice.setOnPreferenceClickListener(mDeviceClickListener);
		mPrefScreenMirroring.setOnPreferenceClickListener(mScreenMirroringClickListener);
		mPrefSendProblemLog.setOnPreferenceClickListener(mSendProblemLogClickListener);
		mPrefOpenStartGuide.setOnPreferenceClickListener(mStartGuideClickListener);
		mPrefFunctions.setOnPreferenceClickListener(mFunctionClickListener);
		mPrefBrowser.setOnPreferenceClickListener(mBrowserClickListener);
		mPrefCloud.setOnPreferenceClickListener(mCloudClickListener);

		mPrefPresentSense.setOnPreferenceChangeListener(mPresentSenseListener);
		mPrefSharetobrowser.setOnPreferenceChangeListener(mShare2BrowserListener);
		mPreEULA.setOnPreferenceClickListener(mEULAListener);
		mPrefGetHelp.setOnPreferenceClickListener(mGetHelpListener);
		mPrefPolicy.setOnPreferenceClickListener(mPrivacyPolicyListener);
		
		
		// Initial summaries: the stored user name (model name by default), the connected host, and
		// the stored browser URL.
		mPrefUserName.setSummary(getUsername());
		mPrefDevice.setSummary(getDeviceHostname());
		mPrefBrowser.setSummary(getBrowser());

		setAbout();
		
		((MainActivity)getActivity()).registerReceiver(mBLEReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
	}
	
	@Override
	public void onResume()
	{
		Log.d("AWSENDER", "SettingFragment::onResume()");
		((MainActivity)getActivity()).refreshUI(8);

		// Refreshed on every resume because the connection may have changed while the screen was
		// hidden.
		mPrefDevice.setSummary(getDeviceHostname());
		
		
		// Reloads the stored flag, which onActivityResult or the Bluetooth receiver may have set
		// to false while the fragment was paused.
		boolean enablePresentSense = mSettings.getBoolean(getString(R.string.PREF_SETTING_PRESENT_SENSE), false);
		mPrefPresentSense.setChecked(enablePresentSense);
		
		// The list view exists only after onCreateView, so the long-click listener that opens the
		// license dialog is attached here rather than in onCreate.
		ListView lv = (ListView)getView().findViewById(android.R.id.list);
		if(lv != null)
		{
			lv.setOnItemLongClickListener(mItemLongClickListener);
		}		
		
		super.onResume();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container, Bundle savedInstanceState) 
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);
		if (v != null) 
		{
			ListView lv = (ListView)v.findViewById(android.R.id.list);
			// Adds 30 raw pixels of horizontal padding to the list; the value is not scaled by
			// screen density.
			lv.setPadding(30, 0, 30, 0);
		}
		return v;
	}	
	
	@Override	
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Only request code 200 is handled; other results are ignored and super is not called.
		if(requestCode == 200)
		{
			Log.i("AWSENDER", "MainActivity::onActivityResult ble setting resultCode = " + resultCode);
			if(resultCode == Activity.RESULT_OK)
			{
				// On success the stored device is cleared and BLEScanService is started with a new
				// intent kept in MOPGlobal.mBleIntent, so the presence-sense listener can stop
				// that same service later.
				MOPGlobal.mBleDevice = null;
				MOPGlobal.mBleIntent = new Intent(getActivity().getApplicationContext(), BLEScanService.class);
				getActivity().startService(MOPGlobal.mBleIntent);
			}
			else
			{
				// Any result other than OK turns presence sense off in storage; onResume then
				// shows the checkbox unchecked.
				mEditor.putBoolean(getString(R.string.PREF_SETTING_PRESENT_SENSE), false);
				mEditor.commit();
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) 
	{
		Log.d("AWSENDER", "SettingFragment::onRequestPermissionsResult requestCode = " + requestCode);
		switch (requestCode) 
		{
			// Code 112 matches the request made by the send-problem-log click listener, which
			// returns without sending while permission is missing.
			case 112: 
			{
				// If request is cancelled, the result arrays are empty
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// The folder holding the log file is prepared before the log is written into
					// it.
					MOPGlobal.prepareFolder(getActivity());
					sendProblemLog();
				} 
				else 
				{
					// permission denied
					MainActivity.getActivity().permissionMsgBox(getString(R.string.PERMISSION_WARNING_WRITE_STORAGE));
				}
			// Returning here skips super for code 112; every other code is passed on to super.
			return;
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions,  grantResults);		
	}	
	
	private void setAbout() 
	{
		// Title format is the app title, " V.", then MOPGlobal.VERSION_NAME.
		String appName = getString(R.string.app_title_name) + " V." + MOPGlobal.VERSION_NAME;
		// The year comes from a fixed timestamp formatted as "yyyy", not from the current clock,
		// so it stays the same on every run.
		String currentYear = DateFormat.format("yyyy", new Date(1596448469358L)).toString();
		
		mPrefAbout.setTitle(appName);
		
		// The license type is read again on each call with default 0, so LicenseCallBack can show
		// a changed license simply by calling this method.
		MOPGlobal.m_LicensedType = LicenseTypeTool.getLicenseType(getActivity(), "LicenseType", 0);
		
		String summary = "Copyright " + "\u00A9" + " "
				+ currentYear+ " Example Vendor NV.\nAll rights reserved  ";

		String licType = "";
		// Only the exact value 8226 selects the licensed text; any other value, including the
		// default 0, selects the non-licensed text.
		if(MOPGlobal.m_LicensedType == 8226)
		{
			licType = getString(R.string.STR_IDX_LICENSED_VERSION);
		}
		else
		{
			licType = getString(R.string.STR_IDX_NONLICENSED_VERSION);
		}
		
		summary += " (" + licType + ")";
		mPrefAbout.setSummary(summary);
	}
	
	private String getUsername()
	{
		// Build.MODEL is the default when the key is absent.
		String receiverName = mSettings.getString(getString(R.string.PREF_IDX_RECEIVER_LOGIN_NAME), Build.MODEL);
		Log.d("AWSENDER", "SettingFragment::getUsername default = " + Build.MODEL + ", Save = " + receiverName);
		// A stored empty name is also replaced by the model and written back, so later reads and
		// the username dialog see the model rather than a blank.
		if(receiverName != null && receiverName.equals(""))
		{
			receiverName = Build.MODEL;
			mEditor.putString(getString(R.string.PREF_IDX_RECEIVER_LOGIN_NAME), receiverName);
			mEditor.commit();
		}
		
		return receiverName;
	}
	
	private String getDeviceHostname()
	{
		// Returns an empty summary when there is no client or it reports disconnected; any other
		// status shows the client's stored hostname.
		if(mWpsClient == null || mWpsClient.getStatus() == WPSManager.STATUS.STATUS_DISCONNECTED)
			return "";
		else
			return mWpsClient.deviceHostname;
	}
	
	private String getBrowser()
	{
		// This URL is shown when no browser URL has been saved yet.
		String defUrl = "www.google.com";
		String url = mSettings.getString(getString(R.string.PREF_SETTING_BROWSER), defUrl);
		return url;
	}	
	
	private void sendProblemLog() 
	{
		Log.v("AWSENDER", "DeviceScan:: Select Send Problem Log.");
		try 
		{
			// Gathers the app version from PackageInfo and the display size in pixels, so the mail
			// body can describe the device.
			PackageInfo packageinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),0);
			DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int mWidthPixels = (int) metrics.widthPixels;
			int mHeightPixels = (int) metrics.heightPixels;

			Log.v("AWSENDER", "DeviceScan:: Select LogReport.");

			// The log file lives in MOPGlobal.AWINDFolder, which onRequestPermissionsResult
			// prepares before calling this method.
			String mgsPath = MOPGlobal.AWINDFolder + "AWPRESENTERLog.txt";
			String strLog = getActivity().getString(R.string.STR_IDX_PLZ_NOTE_PROB)
					+ "\n" + "\n" + "\n" + "===================" + "\n"
					+ getActivity().getString(R.string.app_title_name)
					+ " Version: " + packageinfo.versionName + "\n" + "Model: "
					+ Build.MODEL + " (" + Build.BRAND + ")" + "\n"
					+ "OS Version: " + Build.VERSION.RELEASE + "  ("
					+ Build.VERSION.SDK + " " + Build.ID + ")" + "\n"
					+ "Manufacturer: " + Build.MANUFACTURER + "\n"
					+ "CPU Arch: " + System.getProperty("os.arch") + "\n"
					+ "Resolution: " +  mWidthPixels + "x" + mHeightPixels;

			// genLog waits for the shell to exit, so the file is complete before sendMail attaches
			// it.
			genLog("AWSENDER", mgsPath);

			sendMail("support@vendor.example", "", "AWPRESENTER Problem Report", strLog, mgsPath);
		} 
		catch (Exception e) 
		{
			// Any failure, such as the package lookup, shell start or mail intent, is only logged,
			// and no mail chooser appears.
			Log.e("AWSENDER", "DeviceScan:: ", e);
		}
	}

	// Dumps the logcat lines of the given tag into the file at path
	private void genLog(String TAG, String path) throws IOException 
	{
		// "-d" dumps the current buffer and exits instead of streaming; "-s TAG:*" silences every
		// tag except the given one.
		String cmd = "logcat -d -s " + TAG + ":*";
		// A shell is started and the command is written to its input because the "> path"
		// redirection needs a shell; exec alone would not interpret it.
		Process process = Runtime.getRuntime().exec("sh");
		DataOutputStream os = new DataOutputStream(process.getOutputStream());

		os.writeBytes(cmd + " > " + path + " \n");

		// "exit" ends the shell so waitFor returns once logcat has finished writing.
		os.writeBytes("exit\n");
		os.flush();
		os.close();
		try
		{
			process.waitFor();
		}
		catch (InterruptedException e)
		{
			// An interrupt is only printed, so the caller goes on to mail whatever the file holds
			// at that moment.
			e.printStackTrace();
		}
	}

	private void sendMail(String mail, String cc, String title,
			String content, String path) 
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
	
		intent.setType("text/plain");
	
		// EXTRA_EMAIL and EXTRA_CC take string arrays; an empty cc still becomes a one-element
		// array holding an empty string.
		String mailto[] = { mail.toString() };
		String cc1[] = { cc.toString() };
		intent.putExtra(Intent.EXTRA_EMAIL, mailto);
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, content);
		intent.putExtra(Intent.EXTRA_CC, cc1);
	
		if(Build.VERSION.SDK_INT >= 24)
		{			
			Uri contentUri = FileProvider.getUriForFile(getActivity(), "com.telverel.mirrorop.presenter.file.provider", new File(path));

			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							
			intent.putExtra(Intent.EXTRA_STREAM, contentUri);
			Intent chooser = Intent.createChooser(intent, "mail");

			// Each package that resolves the chooser intent is granted read and write access to
			// the content URI.
			List<ResolveInfo> resInfoList = getActivity().getPackageManager().queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY);

			for (ResolveInfo resolveInfo : resInfoList) 
			{
				getActivity().grantUriPermission(resolveInfo.activityInfo.packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
			getActivity().startActivity(chooser);           
		}
		else
		{
			// Below API 24 a plain file URI is attached and no permission grant is needed.
			intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
			getActivity().startActivity(Intent.createChooser(intent, "mail"));
		}
	}
	

	
	@Override
	public void onDestroy() 
	{
		// Pairs with the registration in onCreate; without this the activity would keep a receiver
		// that refers to a destroyed fragment.
		if(mBLEReceiver != null) 
			((MainActivity)getActivity()).unregisterReceiver(mBLEReceiver);
		
		super.onDestroy();
	}
	
	/**
	 * The dialog may call back from another thread, so the update is posted to the UI thread.
	 */
	@Override
	public void SettingBrowserDialogCallBackFun() 
	{
		((MainActivity)getActivity()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				// isAdded guards getBrowser, whose getString call throws IllegalStateException
				// once the fragment is detached.
				if(isAdded())
				{
					mPrefBrowser.setSummary(getBrowser());
				}
			}
		});		
	}
	
	/**
	 * Posted the same way as the browser callback; getUsername also writes the model name back if
	 * the user saved an empty name.
	 */
	@Override
	public void SettingUsernameDialogCallBackFun() 
	{
		((MainActivity)getActivity()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				if(isAdded())
				{
					mPrefUserName.setSummary(getUsername());
				}
			}
		});			
	}

	/**
	 * Shared by the device-list callback and by the WPS connect-close, login and logout callbacks;
	 * the hostname is read again on the UI thread when the summary is set.
	 */
	@Override
	public void updateConnectDevice() 
	{
		Log.d("AWSENDER", "SettingFragment::updateConnectDevice Hostname =" + getDeviceHostname());
		((MainActivity)getActivity()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				if(isAdded())
				{
					mPrefDevice.setSummary(getDeviceHostname());
				}
			}
		});		
	}

	/**
	 * The isLicense flag is only logged; setAbout reads the license type again from storage.
	 */
	@Override
	public void LicenseCallBack(boolean isLicense) 
	{
		Log.d("AWSENDER", "SettingFragment::LicenseCallBack isLicense=" + isLicense);
		((MainActivity)getActivity()).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				if(isAdded())
				{
					setAbout();
				}
			}
		});			
	}
	
	OnPreferenceClickListener mUserNameClickListener = new OnPreferenceClickListener() 
	{

		@Override
		public boolean onPreferenceClick(Preference arg0) 
		{
			SettingUsernameDialog ruDialog = new SettingUsernameDialog(getActivity(), SettingFragment.this, getUsername());
			ruDialog.show();
			// The flags are cleared after show so the dialog can take focus and bring up the soft
			// keyboard for its text field.
			ruDialog.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);			
			// Returning false leaves the click unconsumed so the default preference handling still
			// runs.
			return false;
		}
	};
	
	OnPreferenceClickListener mDeviceClickListener = new OnPreferenceClickListener() 
	{

		@Override
		public boolean onPreferenceClick(Preference arg0) 
		{
			
			Log.d("AWSENDER", "SettingFragment::Ble Device = " + ((MOPGlobal.mBleDevice == null) ? "null" : MOPGlobal.mBleDevice.ipAddress) +
					", Bluetooth is " + (BLECentral2.isEnableBluetooth() ? "enable" : "disable"));		
			
			DeviceListFragment deviceListFragment = new DeviceListFragment();
			deviceListFragment.setDeviceListListener(SettingFragment.this);
			// The fragment registers itself as listener first, so a selection in the list calls
			// updateConnectDevice here.
			deviceListFragment.show(((MainActivity)getActivity()).getFragmentManager(), String.valueOf(20));

			return false;
		}
	};	
	
	OnPreferenceClickListener mScreenMirroringClickListener = new OnPreferenceClickListener() 
	{

		@Override
		public boolean onPreferenceClick(Preference arg0) 
		{
			// The first argument selects the detail screen; the second, 8, is the same value
			// passed to refreshUI in onResume.
			mPresenterManager.showDetailFragment(21, 8, null);
			
			return false;
		}
	};	
	
	OnPreferenceClickListener mStartGuideClickListener = new OnPreferenceClickListener() 
	{

		@Override
		public boolean onPreferenceClick(Preference arg0) 
		{
			mPresenterManager.showStartGuide(getActivity());
			
			// Unlike the other click listeners, this one returns true and marks the click as
			// handled.
			return true;
		}
	};	

	OnPreferenceClickListener mSendProblemLogClickListener = new OnPreferenceClickListener() 
	{

		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public boolean onPreferenceClick(Preference arg0) 
		{
			// On API 23 and later, without storage permission, it either requests permission with
			// code 112 or shows a warning, and returns without sending; sending then happens in
			// onRequestPermissionsResult.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
			{
				if(getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) 
				{
					// No explanation needed, we can request the permission.
					if(!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
						requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 112);
					else{
						MainActivity.getActivity().permissionMsgBox(getString(R.string.PERMISSION_WARNING_WRITE_STORAGE));
					}
					return false;
				}
			}		
			
		// Reached below API 23 or when permission is already granted.
		sendProblemLog();
		return false;
	}
	};	
	
	OnPreferenceClickListener mFunctionClickListener = new OnPreferenceClickListener() 
	{

		@Override
		public boolean onPreferenceClick(Preference arg0) 
		{
			mPresenterManager.showDetailFragment(5, 8, null);
			
			return false;
		}
	};	
	
	OnPreferenceClickListener mBrowserClickListener = new OnPreferenceClickListener() 
	{

		@Override
		public boolean onPreferenceClick(Preference arg0) 
		{
			SettingBrowserDialog bDialog = new SettingBrowserDialog(getActivity(), SettingFragment.this);
			bDialog.show();
			bDialog.getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);	
			
			return false;
		}
	};	
	
	OnPreferenceClickListener mCloudClickListener = new OnPreferenceClickListener()
	{

		@Override
		public boolean onPreferenceClick(Preference preference)
		{
			mPresenterManager.showDetailFragment(22, 8, null);
			return false;
		}
	};

	
	OnPreferenceChangeListener mPresentSenseListener = new OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			// Checking the box asks MainActivity to check Bluetooth permission; that flow leads to
			// onActivityResult code 200, which starts the scan service or stores false.
			boolean isChecked = ((Boolean)newValue).booleanValue();

			if(isChecked == true)		
			{
				((MainActivity)getActivity()).checkBTPermission();	
			}
			else
			{
				// Unchecking stops the scan service only if an intent was saved in MOPGlobal, then
				// stores false.
				if(MOPGlobal.mBleIntent != null)
				{
					getActivity().stopService(MOPGlobal.mBleIntent);
				}
				mEditor.putBoolean(getString(R.string.PREF_SETTING_PRESENT_SENSE), isChecked);
				mEditor.commit();
			}

			// Returning true accepts the change so the checkbox shows the new state.
			return true;
		}
	};


	OnPreferenceChangeListener mShare2BrowserListener = new OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			final Boolean isChecked = (Boolean)newValue;
			// The new state is passed directly to the presenter manager with false as the third
			// argument; nothing is written to storage here.
			mPresenterManager.openORCloseBS(getActivity(), isChecked, false);
			return true;
		}
	};
	
	/**
	 * This and the two listeners below open fixed web pages through ACTION_VIEW in whatever app
	 * handles the URL.
	 */
	OnPreferenceClickListener mEULAListener = new OnPreferenceClickListener()
	{
		@Override
		public boolean onPreferenceClick(Preference arg0) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://www.vendor.example/en/support/docs/TDE9701"));
			startActivity(intent);
			return false;
		}
	};		
	
	OnPreferenceClickListener mGetHelpListener = new OnPreferenceClickListener()
	{
		@Override
		public boolean onPreferenceClick(Preference arg0) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://www.vendor.example/support/docs/R5900075"));
			startActivity(intent);
			return false;
		}
	};		
	
	OnPreferenceClickListener mPrivacyPolicyListener = new OnPreferenceClickListener()
	{
		@Override
		public boolean onPreferenceClick(Preference arg0) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://www.vendor.example/en/support/docs/TDE9730"));
			startActivity(intent);
			return false;
		}
	};	
	
	AdapterView.OnItemLongClickListener mItemLongClickListener = new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			Log.d("AWSENDER", "PreferenceFragment LongClick position=" + position);
			// The list adapter of a preference screen returns Preference objects, so the item can
			// be compared with the About entry.
			Object o = ((ListView)parent).getAdapter().getItem(position);
			
			// Only a long press on About opens the license dialog, which reports back through
			// LicenseCallBack.
			if(mPrefAbout.equals(o))
			{
				SettingLicenseDialog dialog = new SettingLicenseDialog();
				dialog.setLicenseListener(SettingFragment.this);
				dialog.show(((MainActivity)getActivity()).getFragmentManager(), String.valueOf(24));
			}
			
			// Returning false leaves the long press unconsumed.
			return false;
		}
	};
	

	private final BroadcastReceiver mBLEReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			final String action = intent.getAction();
			// The state is read from the adapter itself, not from the intent's extras.
			BluetoothAdapter mBLEAdapter = BluetoothAdapter.getDefaultAdapter();

			if(!action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
				return;
			
			// Turning off is only logged; the stored setting changes once the adapter reports
			// fully off.
			if(mBLEAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF)
			{
				Log.d("AWSENDER", "PreferenceFragment mBLEAdapter: STATE_TURNING_OFF");
			}
			else if(mBLEAdapter.getState() == BluetoothAdapter.STATE_OFF)
			{
				Log.d("AWSENDER", "PreferenceFragment mBLEAdapter: STATE_OFF");
				try
				{
					// Unchecks presence sense and stores false, so it does not stay on without
					// Bluetooth; exceptions are caught, including getString failing on a detached
					// fragment.
					mPrefPresentSense.setChecked(false);
					mEditor.putBoolean(getString(R.string.PREF_SETTING_PRESENT_SENSE), false);
					mEditor.commit();
				}
				catch(Exception e){e.printStackTrace();}
			}
		}
	};

	@Override
	public void onConnectClose()
	{
		// Closing the connection makes getDeviceHostname return empty, so the device summary is
		// cleared.
		updateConnectDevice();
	}
	
	@Override
	public void onLoginDone(String deviceType, WPSManager.STATUS status, int iSupportMultipleDisplay) 
	{
		// The device summary is refreshed after login; the device type, status and display count
		// are not used here.
		updateConnectDevice();
	}
	
	@Override
	public void onRequestFullFrame()
	{
	}		
	
	@Override
	public void onSendIBError()
	{
	}		
	
	@Override
	public void onLogOutDone() 
	{
		// After logout the device summary is refreshed the same way as after a closed connection.
		updateConnectDevice();
	}
	
	@Override
	public void onResolutionChanged(int width, int height)
	{
	}
	
	@Override
	public void onStartPlayImage(byte type) 
	{
		((MainActivity)getActivity()).mPlayImageDone = true;
	}		
	
	@Override
	public void onStartPlayImageDone(boolean success, Exception e, int requestID) 
	{
	}		
	
	@Override
	public void onStopPlayImage() 
	{
		// The stop request is forwarded to the shared WPS client.
		mWpsClient.StopPlayImage();
	}		
	
	@Override
	public void onStopPlayImageDone(boolean success, Exception e) 
	{
	}

}
