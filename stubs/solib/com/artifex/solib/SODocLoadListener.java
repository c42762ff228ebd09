// Stand-in for the document engine's load listener (com.artifex.solib.SODocLoadListener).
package com.artifex.solib;

/**
 * Receives the progress of SODKLib.openDocument. SODoc calls it on the main thread, after
 * openDocument has returned.
 */
public interface SODocLoadListener {
	/** A page is ready; the argument is the number of pages ready so far. */
	void onPageLoad(int pageOfNumPages);

	/** Every page is ready and getNumPages() is final. */
	void onDocComplete();

	/** Loading failed: 4096 = a password is needed, any other non-zero code = unreadable file. */
	void onError(int error, int errorNum);

	void onSelectionChanged(int startPage, int endPage);

	/** The pages have their final sizes; sent just before onDocComplete. */
	void onLayoutCompleted();
}
