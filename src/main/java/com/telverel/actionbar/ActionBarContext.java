/*
 * Holds one shared ActionBar and passes calls through to it, so callers reach the bar through
 * getInstance rather than keeping their own reference.
 */
package com.telverel.actionbar;

import android.content.Context;
import android.view.View;

public class ActionBarContext {
	
	private static ActionBarContext sActionBarContext = null;
	int mDevice = 0;
	ActionBarAbs mActionBar = null;
	
	/**
	 * Every construction stores itself as the shared instance, so calling the constructor directly
	 * replaces the one getInstance returns.
	 */
	public ActionBarContext(Context ctx,int device) {
		this.mDevice = device;
		sActionBarContext = this;
		mActionBar = new ActionBar(ctx);
	}

	public void changeConnectionIcon(boolean isMirakastConnected){
		mActionBar.changeConnectionIcon(isMirakastConnected);
	}
	public void setPlayStatus(boolean isPlay){
		mActionBar.setPlayStatus(isPlay);
	}
	/**
	 * Only the first call creates an instance; later calls return it and ignore ctx and device.
	 */
	public static ActionBarContext getInstance(Context ctx,int device) {
		if (sActionBarContext == null)
			return new ActionBarContext(ctx,device);
		return sActionBarContext;
	}
	
	
	public ActionBarAbs getActionBar(){
		return mActionBar;
	}
	
	public void setActionBarItemOnClickListener(View.OnClickListener click){
		mActionBar.setActionBarItemOnClickListener(click);
	}

	/**
	 * Only status is used; the other arguments have no effect.
	 */
	public void updateActionBarUI(boolean isEnable,boolean isRootGategory,boolean isJpnSim,byte mRefreshMode,int status) {
		mActionBar.updateUI(status);
	}
}
