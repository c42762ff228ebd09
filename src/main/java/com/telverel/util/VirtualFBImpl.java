package com.telverel.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.util.concurrent.CountDownLatch;

/**
 * Java side of the virtual frame buffer: the pixel format of view captures and snapshots of a
 * view.
 */
public class VirtualFBImpl {
	/**
	 * Pixel format of the view frame buffer: 2 = R,G,B,X as captured; 4 makes VirtualFBMonitor
	 * convert each capture to BGR565.
	 */
	public static int m_format = 2;

	private static VirtualFBImpl sInstance;

	public static synchronized VirtualFBImpl getInstance() {
		if (sInstance == null) {
			sInstance = new VirtualFBImpl();
		}
		return sInstance;
	}

	/**
	 * Draws the view, with its children, into a new ARGB_8888 bitmap of its size. The drawing
	 * happens on the UI thread; called from another thread, this waits for it.
	 */
	public Bitmap saveView(Activity activity, final View view) {
		final Bitmap[] result = new Bitmap[1];
		final Runnable draw = new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
				view.draw(new Canvas(bitmap));
				result[0] = bitmap;
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			draw.run();
			return result[0];
		}
		final CountDownLatch done = new CountDownLatch(1);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					draw.run();
				} finally {
					done.countDown();
				}
			}
		});
		try {
			done.await();
		} catch (InterruptedException e) {
			Log.w("AWSENDER", "VirtualFBImpl::saveView interrupted");
			Thread.currentThread().interrupt();
		}
		return result[0];
	}
}
