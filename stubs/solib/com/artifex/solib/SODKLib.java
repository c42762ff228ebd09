// Stand-in for the document engine's library (com.artifex.solib.SODKLib): documents are opened as SODoc.
package com.artifex.solib;

import android.app.Activity;
import android.content.Context;

/**
 * Entry point of the document library. One library serves every file type; SODoc picks how a
 * file is paged from its name.
 */
public class SODKLib {

	public static SODKLib getLibraryForPath(Activity activity, String path) {
		return new SODKLib();
	}

	/**
	 * Opens path in the background and returns at once. The listener hears the result on the
	 * main thread of context.
	 */
	public SODoc openDocument(String path, SODocLoadListener listener, Context context) {
		SODoc doc = new SODoc(path, listener, context.getMainLooper());
		doc.load(null);
		return doc;
	}

	public static SOBitmap createBitmapForPath(String path, int w, int h) {
		return new SOBitmap(w, h);
	}
}
