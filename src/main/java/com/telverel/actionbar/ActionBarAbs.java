/*
 * Declares the operations callers use on an action bar without tying them to how it draws:
 * visibility changes, status-driven updates, click forwarding, and connection or play state.
 */
package com.telverel.actionbar;

import android.view.View;

abstract public class ActionBarAbs {
	abstract public void disalbeMenuButton();
	abstract public void enalbeMenuButton();
	abstract public void disableNavigationBack();
	abstract public void enableNavigationBack();
	abstract public void setActionBarVisibility(int visibility);
	abstract public void setShortcutMenuVisibility(int visibility);
	abstract public int getShortcutMenuVisibility();
	abstract public void setActionBarItemOnClickListener(View.OnClickListener itemOnClickListener);
	abstract public void updateUI(int status);
	abstract public void changeConnectionIcon(boolean isMirakastConnected);
	abstract public void setPlayStatus(boolean isPlay);
}
