// Stand-in for the document engine's bitmap (com.artifex.solib.SOBitmap).
package com.artifex.solib;

import android.graphics.Bitmap;

/**
 * The ARGB_8888 bitmap a page is rendered into.
 */
public class SOBitmap {
	private final Bitmap mBitmap;

	public SOBitmap(int w, int h) {
		mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}
}
