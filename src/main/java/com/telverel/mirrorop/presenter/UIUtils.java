package com.telverel.mirrorop.presenter;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

/**
 * Small static helpers for the UI code.
 */
public class UIUtils {

	public static int getSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Tells gallery and camera apps that a picture was added. A null uri (the MediaStore insert
	 * failed) sends nothing.
	 */
	public static void broadcastNewPicture(Context context, Uri uri) {
		if (uri == null) {
			Log.w(MOPGlobal.szLogTag, "UIUtils::broadcastNewPicture no uri");
			return;
		}
		Log.d(MOPGlobal.szLogTag, "UIUtils::broadcastNewPicture " + uri);
		context.sendBroadcast(new Intent(Camera.ACTION_NEW_PICTURE, uri));
	}
}
