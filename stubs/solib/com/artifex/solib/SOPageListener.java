// Stand-in for the document engine's page listener (com.artifex.solib.SOPageListener).
package com.artifex.solib;

import android.graphics.RectF;

/**
 * Told which part of a page (in page units, zoom 1) has new content: SOPage reports each area it
 * has rendered, until the page is released.
 */
public interface SOPageListener {
	void update(RectF dirty);
}
