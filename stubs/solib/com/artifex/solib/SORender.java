// Stand-in for the document engine's render handle (com.artifex.solib.SORender).
package com.artifex.solib;

import java.util.concurrent.Future;

/**
 * A render started by SOPage.renderAtZoom.
 */
public class SORender {
	private final Future<?> mTask;

	SORender(Future<?> task) {
		mTask = task;
	}

	/**
	 * Drops the render: one still waiting in the queue never runs and never calls its listener.
	 */
	public void destroy() {
		if (mTask != null) {
			mTask.cancel(false);
		}
	}
}
