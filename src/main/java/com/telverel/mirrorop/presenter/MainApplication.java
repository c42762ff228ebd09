/*
 * Application subclass that, on creation, keeps a static handle to itself and to its default
 * shared preferences, logs a start banner with the SDK level, and installs the capture tool once
 * per app data through a preference flag. MultiDex is installed in attachBaseContext, which runs
 * before onCreate.
 */
package com.telverel.mirrorop.presenter;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;

import androidx.multidex.MultiDex;

import com.telverel.screenmirroring.wps.Tools;

public class MainApplication extends Application{
	/**
	 * Both statics are null until onCreate runs, so getInstance and getSettings return null before
	 * then.
	 */
	private static SharedPreferences settings;
	private static MainApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		settings = PreferenceManager.getDefaultSharedPreferences(this);

		String szAPPNAME = getString(R.string.app_name);
		String szMsg = szAPPNAME + " AWSENDER Log Start at: ";
		Integer SDKVersion = Build.VERSION.SDK_INT;
		Time time = new Time();
		time.setToNow();

		Log.i(MOPGlobal.szLogTag, "=================================================================================");
		Log.i(MOPGlobal.szLogTag, szMsg + time.toString());
		Log.i(MOPGlobal.szLogTag, "SDKVersion: " + SDKVersion);
		Log.i(MOPGlobal.szLogTag, "=================================================================================");

		// Install the capture binary only once
		if(!settings.getBoolean("BINARY_INSTALLED", false)) {
			Tools.installCapMethodForGingerbreadAbove(this);
			settings.edit().putBoolean("BINARY_INSTALLED", true).apply();
		}
	}

	@Override
	public void onLowMemory() {
		Log.w("AWSENDER", "MainApplication:: Warning!!!!!Warning!!!!!Warning!!!!!Warning!!!!!Warning!!!!!Warning!!!!!");
		Log.w("AWSENDER", "MainApplication:: onLowMemory() System is in low memory state. We may be selected to kill soon!!!!");
		Log.w("AWSENDER", "MainApplication:: Warning!!!!!Warning!!!!!Warning!!!!!Warning!!!!!Warning!!!!!Warning!!!!!");
		super.onLowMemory();
	}

	public static MainApplication getInstance(){
		return instance;
	}

	public static SharedPreferences getSettings(){
		return settings;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}
}
