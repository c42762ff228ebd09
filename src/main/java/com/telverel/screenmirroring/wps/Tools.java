package com.telverel.screenmirroring.wps;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.telverel.mirrorop.presenter.MOPGlobal;

/**
 * Capture settings shared by the mirroring path. The RES_* values are the short-edge sizes in
 * pixels for the max-resolution preference 0 (very high) to 3 (low); MainActivity raises the two
 * upper ones on screens of 1280 pixels and more.
 */
public class Tools {
	public static int RES_VERYHIGH_VALUE = 960;
	public static int RES_HIGH_VALUE = 720;
	public static int RES_MEDIUM_VALUE = 640;
	public static int RES_LOW_VALUE = 480;

	public static void setResVeryHighValue(int value) {
		Log.d(MOPGlobal.szLogTag, "Tools::setResVeryHighValue " + value);
		RES_VERYHIGH_VALUE = value;
	}

	public static void setResHighValue(int value) {
		Log.d(MOPGlobal.szLogTag, "Tools::setResHighValue " + value);
		RES_HIGH_VALUE = value;
	}

	/**
	 * Picks the capture method once per installation. There is no capture binary to install:
	 * from API 21 on the screen is captured through MediaProjection, and system-level mirroring is
	 * never available to the app.
	 */
	public static void installCapMethodForGingerbreadAbove(Context context) {
		WPSGlobal.bUseMediaProjection = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
		WPSGlobal.bGainSysMirroring = false;
		Log.i(MOPGlobal.szLogTag, "Tools::installCapMethodForGingerbreadAbove "
				+ context.getPackageName() + " MediaProjection = " + WPSGlobal.bUseMediaProjection);
	}
}
