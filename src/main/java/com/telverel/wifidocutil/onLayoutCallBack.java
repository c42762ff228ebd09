/*
 * Callback that CusLinearLayout invokes on each layout pass with its changed flag and bounds.
 */
package com.telverel.wifidocutil;

public interface onLayoutCallBack {
	void onLayoutDone(boolean changed, int l, int t, int r, int b);
}
