/*
 * Defines the interface that every browser top bar layout implements: URL text get and set,
 * refresh and clear button switching, favorite state, page title, visibility, and a callback for
 * URLs the user submits. Each layout also acts as a click listener for its own views.
 */
package com.telverel.browser;

import android.os.IBinder;
import android.view.View;

/**
 * We use this abstract class to handle different browser top bar layouts.
 * 
 */
public abstract class ABSBrowserTopBar implements View.OnClickListener{
	public abstract void showClearButton();
	public abstract void setOnLoadUrlListener(OnLoadUrlListener onLoadUrlListener);
	public abstract void setBrowserTopBarVisibility(int visibility);
	public abstract IBinder getWindowToken();
	public abstract void setOnClickListener(View.OnClickListener onClickListener);
	public abstract void setUrlTextPadding(int left, int top, int right, int bottom);
	public abstract void setUrl(String url);
	public abstract int getRefreshButtonWidth();
	public abstract String getUrl();
	public abstract void clearUrlText();
	public abstract void showRefreshButton();
	public abstract void setFavorite(boolean isShowFav);
	public abstract boolean isFavorite();
	public abstract void setUrlTitle(String title);
	public abstract String getUrlTitle();
	
	/**
	 * Called with the text the user submits from the URL field; the layout decides when that
	 * happens.
	 */
	interface OnLoadUrlListener {
		void onLoadUrl(String url);
	}

}
