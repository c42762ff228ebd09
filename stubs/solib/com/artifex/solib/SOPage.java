// Stand-in for the document engine's page (com.artifex.solib.SOPage).
package com.artifex.solib;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * One page of an SODoc. Zoom 1 is one pixel per page unit (a PDF point; text pages are A4 in
 * points).
 */
public class SOPage {
	private final SODoc mDoc;
	private final int mIndex;
	private volatile SOPageListener mListener;
	private volatile boolean mDestroyed;

	SOPage(SODoc doc, int index, SOPageListener listener) {
		mDoc = doc;
		mIndex = index;
		mListener = listener;
	}

	public Point sizeAtZoom(double zoom) {
		PointF size = mDoc.pageSize(mIndex);
		return new Point((int) Math.round(size.x * zoom), (int) Math.round(size.y * zoom));
	}

	/**
	 * Zooms that fit the page into w x h: x fits the width, y fits the height.
	 */
	public PointF zoomToFitRect(int w, int h) {
		PointF size = mDoc.pageSize(mIndex);
		return new PointF(w / size.x, h / size.y);
	}

	/**
	 * Renders in the background; see the five-argument form.
	 */
	public SORender renderAtZoom(double zoom, PointF origin, SOBitmap bitmap, SORenderListener listener) {
		return renderAtZoom(zoom, origin, bitmap, listener, true);
	}

	/**
	 * Renders the page at zoom into bitmap, whose top-left corner shows the point origin of the
	 * zoomed page. The listener is called once on the document's render thread. With async false
	 * this returns only after the listener has been called.
	 */
	public SORender renderAtZoom(double zoom, PointF origin, SOBitmap bitmap, final SORenderListener listener,
			boolean async) {
		final double z = zoom;
		final PointF o = new PointF(origin.x, origin.y);
		final SOBitmap b = bitmap;
		return mDoc.render(new Runnable() {
			@Override
			public void run() {
				int status = mDestroyed ? SODoc.ERROR_OPEN : mDoc.draw(mIndex, z, o, b);
				SOPageListener pageListener = mListener;
				if (status == 0 && pageListener != null) {
					pageListener.update(new RectF(o.x / (float) z, o.y / (float) z,
							(o.x + b.getBitmap().getWidth()) / (float) z, (o.y + b.getBitmap().getHeight()) / (float) z));
				}
				listener.progress(status);
			}
		}, listener, async);
	}

	/**
	 * The caller is done with the page for now: it gets no more updates.
	 */
	public void releasePage() {
		mListener = null;
	}

	/**
	 * Releases the page for good: later renders report an error.
	 */
	public void destroyPage() {
		releasePage();
		mDestroyed = true;
	}
}
