package com.telverel.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * One button of a row menu: its width in pixels and its icon. A width of 0 leaves the button
 * out of sight.
 */
public class SwipeMenuItem {
	private final Context mContext;
	private int mWidth;
	private int mIconId;

	public SwipeMenuItem(Context context) {
		mContext = context;
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public void setIcon(int resId) {
		mIconId = resId;
	}

	int getWidth() {
		return mWidth;
	}

	/** Null when no icon was set. */
	Drawable getIcon() {
		return mIconId == 0 ? null : mContext.getResources().getDrawable(mIconId);
	}
}
