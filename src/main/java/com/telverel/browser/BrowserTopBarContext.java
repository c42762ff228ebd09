/*
 * Wraps one top bar implementation and forwards every abstract operation to it unchanged. The
 * constructor stores the device value but always builds the phone layout, then asks it to show the
 * bar. Callers can reach the wrapped bar directly through getBrowserTopBar.
 */
package com.telverel.browser;

import android.content.Context;
import android.os.IBinder;
import android.view.View;

public class BrowserTopBarContext extends ABSBrowserTopBar {
	private ABSBrowserTopBar mBrowserTopBar = null;
	Context mContext = null;
	/**
	 * Stored only; no method shown here reads it.
	 */
	int mDevice = 0;
	
	public BrowserTopBarContext(Context context, int device) {
		mContext = context;
		mDevice = device;
		
		// only the phone layout is used, regardless of device
		mBrowserTopBar = new PhoneBrowserTopBar(context);
		// Goes through the delegate, which posts a show message to its handler instead of changing
		// visibility at once.
		setBrowserTopBarVisibility(View.VISIBLE);
	}
	
	/**
	 * Returns the PhoneBrowserTopBar built in the constructor.
	 */
	public ABSBrowserTopBar getBrowserTopBar() {
		return mBrowserTopBar;
	}

	@Override
	public void setOnClickListener(View.OnClickListener onClickListener){
		mBrowserTopBar.setOnClickListener(onClickListener);
	}
	
	@Override
	public void setOnLoadUrlListener(OnLoadUrlListener onLoadUrlListener){
		mBrowserTopBar.setOnLoadUrlListener(onLoadUrlListener);
	}
	
	@Override
	public void setUrlTextPadding(int left, int top, int right, int bottom){
		mBrowserTopBar.setUrlTextPadding(left, top, right, bottom);
	}
	
	@Override
	public IBinder getWindowToken(){
		return mBrowserTopBar.getWindowToken();
	}

	@Override
	public String getUrl(){
		return mBrowserTopBar.getUrl();
	}
	
	@Override
	public void setUrl(String url){
		mBrowserTopBar.setUrl(url);
	}
	
	@Override
	public void clearUrlText(){
		mBrowserTopBar.clearUrlText();
	}
	
	@Override
	public int getRefreshButtonWidth(){
		return mBrowserTopBar.getRefreshButtonWidth();
	}
	@Override
	public void showRefreshButton(){
		mBrowserTopBar.showRefreshButton();
	}
	
	@Override
	public void showClearButton(){
		mBrowserTopBar.showClearButton();
	}
	@Override
	public void setBrowserTopBarVisibility(int visibility){
		mBrowserTopBar.setBrowserTopBarVisibility(visibility);
	}
	@Override
	public void setFavorite(boolean isFav){
		mBrowserTopBar.setFavorite(isFav);
	}
	@Override
	public boolean isFavorite(){
		return mBrowserTopBar.isFavorite();
	}
	@Override
	public void setUrlTitle(String title){
		mBrowserTopBar.setUrlTitle(title);
	}
	@Override
	public String getUrlTitle(){
		return mBrowserTopBar.getUrlTitle();
	}

	/**
	 * Clicks on the wrapper do nothing; the delegate's views report clicks through
	 * setOnClickListener.
	 */
	@Override
	public void onClick(View v) {
	}
	
}
