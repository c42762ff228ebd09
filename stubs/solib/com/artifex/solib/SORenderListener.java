// Stand-in for the document engine's render listener (com.artifex.solib.SORenderListener).
package com.artifex.solib;

/**
 * Called once when a render ends, on the document's render thread: 0 = the bitmap holds the page,
 * anything else = nothing was rendered.
 */
public interface SORenderListener {
	void progress(int status);
}
