/*
 * Shows the favorites map in a dialog, as a swipe-menu list whose single swipe action deletes an
 * entry. Tapping a row hands that row's URL to the registered listener and closes the dialog.
 * Deleting removes the entry from the map the caller passed in and from the adapter. While the
 * dialog is started it listens for a rotate broadcast and resizes its layout to 80% of the display
 * height and 90% of its width.
 */
package com.telverel.browser;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.telverel.mirrorop.presenter.PresenterManager;
import com.telverel.mirrorop.presenter.R;
import com.telverel.swipemenulistview.SwipeMenu;
import com.telverel.swipemenulistview.SwipeMenuCreator;
import com.telverel.swipemenulistview.SwipeMenuItem;
import com.telverel.swipemenulistview.SwipeMenuListView;

import java.util.HashMap;

public class BrowserFavoriteDialog extends Dialog implements
		View.OnClickListener, SwipeMenuCreator,
		SwipeMenuListView.OnMenuItemClickListener, AdapterView.OnItemClickListener {

	private LinearLayout mCloseLayout;
	private OnBrowserFavoriteListener mOnBrowserFavoriteListener;
	/**
	 * Same map object the caller passed in, so deletions here also change the caller's map.
	 */
	private HashMap<String, String> mFavoriteList;
	private SwipeMenuListView mFavoriteListView;
	private BrowserFavoriteAdapter mFavoriteListAdapter;
	private Context mContext;
	private PresenterManager mPresenterManager;
	private RelativeLayout mDialogLayout;
	private final String TAG = BrowserFavoriteDialog.class.getSimpleName();
	private final MyReceiver mReceiver = new MyReceiver();
	/**
	 * Broadcast action that triggers a resize; the receiver is registered only between onStart and
	 * onStop.
	 */
	private final String INTENT_ROTATE = "com.telverel.mirrorop.intent.ROTATE";

	interface OnBrowserFavoriteListener {
		void onFavoriteItemClick(String url);
	}

	public BrowserFavoriteDialog(Context context,
			HashMap<String, String> favoriteList) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		mContext = context;
		mFavoriteList = favoriteList;
		mPresenterManager = PresenterManager.getInstance(context);

		// init must run first because loadFavoriteList uses the list view that init looks up.
		init(context);
		loadFavoriteList();
	}

	@Override
	protected void onStart() {
		// Registration here is paired with unregistration in onStop, so the receiver is never left
		// registered after the dialog stops.
		mReceiver.registerReceiver();
		super.onStart();
	}

	@Override
	protected void onStop() {
		mReceiver.unregisterReceiver();
		super.onStop();
	}

	private class MyReceiver extends BroadcastReceiver {
		public void registerReceiver() {
			mContext.registerReceiver(this, new IntentFilter(INTENT_ROTATE));
		}

		public void unregisterReceiver() {
			mContext.unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (INTENT_ROTATE.equals(action)) {
				setListHeight();
				setListWidth();
			}
		}
	}

	private void init(Context context) {
		setContentView(R.layout.vitali_browser_favorite_dialog);
		mFavoriteListView = (SwipeMenuListView) findViewById(R.id.favListView);
		mDialogLayout = (RelativeLayout)findViewById(R.id.dialog_layout);
		mCloseLayout = (LinearLayout) findViewById(R.id.closeLayout);
		mCloseLayout.setOnClickListener(this);
		// Only changes the layout params before the dialog is shown, so no requestLayout is needed
		// here.
		setListHeight(0.8f);
		setListWidth(0.9f);
	}

	private void loadFavoriteList() {
		Log.d(TAG,"loadFavoriteList");
		// The context must be an Activity; the adapter and listeners are installed on its UI
		// thread, and nothing is set up if it is finishing.
		if (!((Activity) mContext).isFinishing()) {
		((Activity) mContext).runOnUiThread(
		    new Runnable() {
				public void run() {
					mFavoriteListAdapter = new BrowserFavoriteAdapter(
							mContext, mFavoriteList);
					mFavoriteListView.setMenuCreator(BrowserFavoriteDialog.this);
					mFavoriteListView
							.setOnMenuItemClickListener(BrowserFavoriteDialog.this);
					mFavoriteListView
							.setOnItemClickListener(BrowserFavoriteDialog.this);
					mFavoriteListView.setSwipeDirection(1);
					mFavoriteListView.setAdapter(mFavoriteListAdapter);
				}
			}
		  );
		}
	}

	public void onClick(View paramView) {
		int i = paramView.getId();
		switch (i) {
		case R.id.closeLayout:
			dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * Adds exactly one menu item per row, so the delete action always arrives as index 0 in
	 * onMenuItemClick.
	 */
	public void create(SwipeMenu menu) {
		SwipeMenuItem deleteItem = new SwipeMenuItem(mContext);
		deleteItem.setWidth(mPresenterManager.convertDpToPixel(51));
		deleteItem.setIcon(R.drawable.vitali_browser_favorite_list_delete_selector);
		menu.addMenuItem(deleteItem);
	}

	@Override
	public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
		switch (index) {
		case 0:
			String[] item = (String[]) mFavoriteListAdapter.getItem(position);
			mFavoriteList.remove(item[0]);
			mFavoriteListAdapter.remove(position);
			mFavoriteListAdapter.notifyDataSetChanged();
			break;
		default:
			break;
		}
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// item[1] is the URL. The dialog closes even when no listener is set.
		if(mOnBrowserFavoriteListener != null) {
			String[] item = (String[]) mFavoriteListAdapter.getItem(position);
			mOnBrowserFavoriteListener.onFavoriteItemClick(item[1]);
		}
		dismiss();
	}

	public void setOnBrowserFavoriteListener(
			OnBrowserFavoriteListener onBrowserFavoriteListener) {
		mOnBrowserFavoriteListener = onBrowserFavoriteListener;
	}

	private void setListHeight(float heightPercent) {
		ViewGroup.LayoutParams layoutParam = mDialogLayout.getLayoutParams();
		// For example, a display height of 1920 times 0.8 gives a height of 1536.
		layoutParam.height = (int) (mPresenterManager.getDisplayHeight() * heightPercent);
	}

	private void setListWidth(float widthPercent) {
		ViewGroup.LayoutParams layoutParam = mDialogLayout.getLayoutParams();
		layoutParam.width = (int) (mPresenterManager.getDisplayWidth() * widthPercent);
	}

	/**
	 * Posted to the layout's queue so it runs on the UI thread after the rotation. requestLayout
	 * then applies the new height.
	 */
	private void setListHeight() {
		if (mDialogLayout != null) {
			mDialogLayout.post(new Runnable() {
				public void run() {
					ViewGroup.LayoutParams layoutParam = mDialogLayout.getLayoutParams();
					layoutParam.height = (int) (mPresenterManager
							.getDisplayHeight() * 0.8f);
					mDialogLayout.requestLayout();
				}
			});
		}
	}

	private void setListWidth() {
		if (mDialogLayout != null) {
			mDialogLayout.post(new Runnable() {
				public void run() {
					ViewGroup.LayoutParams layoutParam = mDialogLayout.getLayoutParams();
					layoutParam.width = (int) (mPresenterManager
							.getDisplayWidth() * 0.9f);
					mDialogLayout.requestLayout();
				}
			});
		}
	}
}
