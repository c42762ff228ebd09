package com.telverel.util;

import android.content.Context;

/**
 * Small helpers about the app itself.
 */
public class Utility {

	/**
	 * The app's label, as the launcher shows it.
	 */
	public static String getApplicationName(Context context) {
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}
}
