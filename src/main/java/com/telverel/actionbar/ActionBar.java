/*
 * Drives the on-screen action bar from a numeric screen status. updateUI maps each status to a set
 * of visibility and title changes. Every setter packs its request into a Message for mHandler
 * instead of touching views directly. mHandler is created without an explicit Looper, so it runs
 * on the thread that built this object, and changes from any caller are applied there in the order
 * they were sent. The views come partly from ActionBarBased and partly from init here. The menu
 * icon also depends on a shared-preferences flag, read whenever the menu visibility changes.
 */
package com.telverel.actionbar;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telverel.mirrorop.presenter.PresenterManager;
import com.telverel.mirrorop.presenter.R;

public class ActionBar extends ActionBarBased {

	/**
	 * Message codes for mHandler; each setter below sends one, and the matching case in
	 * handleMessage applies it.
	 */
	private final int WHAT_SET_TITLE_TEXT = 0;
	private final int WHAT_ENABLE_NAVIGATION_BACK = 1;
	private final int WHAT_DISABLE_NAVIGATION_BACK = 2;
	private final int WHAT_CHANGE_TITLE_VISIBILITY = 3;
	private final int WHAT_CHANGE_MENU_VISIBILITY = 4;
	private final int WHAT_CHANGE_PICKER_VISIBILITY = 5;
	private final int WHAT_CHANGE_ACTIONBAR_VISIBILITY = 6;
	private final int WHAT_CHANGE_SHORTCUT_VISIBILITY = 7;
	private final int WHAT_CHANGE_WEB_VISIBILITY = 8;
	private final int WHAT_CHANGE_DONE_VISIBILITY = 9;
	private final int WHAT_CHANGE_SETTING_VISIBILITY = 10;
	private final int WHAT_CHANGE_MIRRORING_TAG_VISIBILITY = 11;

	private PresenterManager mPresenterManager = null;
	private TextView mTitleView;
    private LinearLayout mMenuLayout;
	private SharedPreferences mSettings;
	/**
	 * Kept for the string and drawable lookups made later inside mHandler.
	 */
	private Context mContext = null;

	/**
	 * The superclass constructor runs first and finds the shared views. Field initializers,
	 * including mHandler, run after it and before the lines below, so the handler exists before
	 * any setter can be called.
	 */
	public ActionBar(Context context) {
		super(context);
		mContext = context;
		init(context);
	}

	private void init(Context ctx) {
		// ctx must be an Activity whose current layout already holds the title and menu views,
		// since they are looked up once here and the handler uses the stored references.
		final Activity act = (Activity) ctx;
		mPresenterManager = PresenterManager.getInstance(ctx);

		mTitleView = (TextView) act.findViewById(com.artifex.solib.R.id.title);
        mMenuLayout = (LinearLayout)act.findViewById(R.id.layout_menu);
		mSettings = PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	@Override
	public void updateUI(int status) {
		Log.d("AWSENDER","VitaliActionBar::updateUI fragment="+status);
		switch (status) {
		case 0:
		case 1:
		case 14:
			setTitleVisibility(View.VISIBLE);
			setPickerButtonVisibility(View.VISIBLE);
			setMenuButtonVisibility(View.VISIBLE);
			setWebBarVisibility(View.GONE);
			setDoneButtonVisibility(View.GONE);
			setActionBarVisibility(View.VISIBLE);
			break;

		// Statuses 3 and 16 only hide the bar; the handler then also hides the shortcut menu and
		// leaves the other parts as they were.
		case 3:
			setActionBarVisibility(View.GONE);
			break;

		case 4:
			// The title string comes from the presenter manager for this same status.
			setTitleText(mPresenterManager.getTitleName(status));
			setTitleVisibility(View.VISIBLE);
			setWebBarVisibility(View.GONE);
			setPickerButtonVisibility(View.GONE);
			setMenuButtonVisibility(View.VISIBLE);
			setDoneButtonVisibility(View.GONE);
			setActionBarVisibility(View.VISIBLE);
			break;
		// The web bar replaces the title here; the menu stays, and the picker and done button are
		// hidden.
		case 15:
			setTitleVisibility(View.GONE);
			setWebBarVisibility(View.VISIBLE);
			setPickerButtonVisibility(View.GONE);
			setMenuButtonVisibility(View.VISIBLE);
			setDoneButtonVisibility(View.GONE);
			setActionBarVisibility(View.VISIBLE);
			break;
		case 16:
			setActionBarVisibility(View.GONE);
		break;
		// These statuses show a done button instead of the menu and picker. They also close the
		// shortcut menu explicitly, which no other visible layout in this switch does.
		case 5:
		case 8:
		case 21:
		case 22:
			
			setActionBarVisibility(View.VISIBLE);
			setTitleText(mPresenterManager.getTitleName(status));
			setTitleVisibility(View.VISIBLE);
			setDoneButtonVisibility(View.VISIBLE);
			setWebBarVisibility(View.GONE);
			setPickerButtonVisibility(View.GONE);
			setMenuButtonVisibility(View.GONE);
			setShortcutMenuVisibility(View.GONE);
			break;

		// Same parts as status 4, except the bar is queued to become visible first rather than
		// last.
		case 23:
			setActionBarVisibility(View.VISIBLE);
			setTitleText(mPresenterManager.getTitleName(status));
	        setTitleVisibility(View.VISIBLE);
			setWebBarVisibility(View.GONE);
			setPickerButtonVisibility(View.GONE);
	        setMenuButtonVisibility(View.VISIBLE);
			setDoneButtonVisibility(View.GONE);
			break;
		default:
			setTitleVisibility(View.VISIBLE);
			setPickerButtonVisibility(View.VISIBLE);
			setMenuButtonVisibility(View.VISIBLE);
			setWebBarVisibility(View.GONE);
			setDoneButtonVisibility(View.GONE);
			setActionBarVisibility(View.VISIBLE);
			setTitleText("");
			break;
		}
	}

	@Override
	public void disableNavigationBack() {
		// Queues the code only; no data is attached.
		Message msg = mHandler.obtainMessage(WHAT_DISABLE_NAVIGATION_BACK);
		msg.sendToTarget();
	}

	@Override
	public void enableNavigationBack() {
		Message msg = mHandler.obtainMessage(WHAT_ENABLE_NAVIGATION_BACK);
		msg.sendToTarget();
	}

	public void setTitleVisibility(int visibility) {
		// The value travels in the message's Bundle under the key visibility and is applied to
		// mTitleLayout from ActionBarBased, not to mTitleView.
		Message msg = mHandler.obtainMessage(WHAT_CHANGE_TITLE_VISIBILITY);
		Bundle bundle = new Bundle();
		bundle.putInt("visibility", visibility);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	public void setTitleText(String text) {
		// The text goes under the key title; an empty string, as the default case of updateUI
		// sends, blanks the shown title.
		Message msg = mHandler.obtainMessage(WHAT_SET_TITLE_TEXT);
		Bundle bundle = new Bundle();
		bundle.putString("title", text);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	public void setPickerButtonVisibility(int visibility) {
		Message msg = mHandler.obtainMessage(WHAT_CHANGE_PICKER_VISIBILITY);
		Bundle bundle = new Bundle();
		bundle.putInt("visibility", visibility);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	public void setMenuButtonVisibility(int visibility) {
		Message msg = mHandler.obtainMessage(WHAT_CHANGE_MENU_VISIBILITY);
		Bundle bundle = new Bundle();
		bundle.putInt("visibility", visibility);
		msg.setData(bundle);
		msg.sendToTarget();
	}
   
	public void setDoneButtonVisibility(int visibility) {
		Message msg = mHandler.obtainMessage(WHAT_CHANGE_DONE_VISIBILITY);
		Bundle bundle = new Bundle();
		bundle.putInt("visibility", visibility);
		msg.setData(bundle);
		msg.sendToTarget();
	}
	

	@Override
	public void setActionBarVisibility(int visibility) {
		Message msg = mHandler.obtainMessage(WHAT_CHANGE_ACTIONBAR_VISIBILITY);
		Bundle bundle = new Bundle();
		bundle.putInt("visibility", visibility);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	@Override
	public void setShortcutMenuVisibility(int visibility) {
		Message msg = mHandler
				.obtainMessage(WHAT_CHANGE_SHORTCUT_VISIBILITY);
		Bundle bundle = new Bundle();
		bundle.putInt("visibility", visibility);
		msg.setData(bundle);
		msg.sendToTarget();
	}


	public void setWebBarVisibility(int visibility) {
		Message msg = mHandler
				.obtainMessage(WHAT_CHANGE_WEB_VISIBILITY);
		Bundle bundle = new Bundle();
		bundle.putInt("visibility", visibility);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	// Applies the view changes requested by the setters above
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_SET_TITLE_TEXT: {
				// Starts empty so that a message without data still sets a blank title.
				String title = "";
				Bundle bundle = msg.getData();
				if (bundle != null) {
					title = bundle.getString("title");
				}
				mTitleView.setText(title);
			}
				break;
			case WHAT_CHANGE_TITLE_VISIBILITY: {
				Bundle bundle = msg.getData();
				int visibility = bundle.getInt("visibility");
				mTitleLayout.setVisibility(visibility);

			}
				break;
			case WHAT_CHANGE_MENU_VISIBILITY: {
				Bundle bundle = msg.getData();
				int visibility = bundle.getInt("visibility");
				mMenuLayout.setVisibility(visibility);
				
				// The menu icon is rebuilt on every menu visibility change, whether hidden or
				// shown. If the shortcut preference is on, it uses the selector resource;
				// otherwise it uses a pressed/normal pair built by setImageStatusDrawable. A
				// missing preference counts as off.
				if(mSettings.getBoolean(mContext.getString(R.string.PREF_SETTING_SHORTCUT), false) == true)
					mImgbtnMenu.setImageResource(R.drawable.vitali_actionbar_menu_selector);
				else{
					setImageStatusDrawable(mImgbtnMenu,R.drawable.vitali_btn_home_press, R.drawable.vitali_btn_home);
				}

			}
				break;
			case WHAT_CHANGE_PICKER_VISIBILITY: {
				Bundle bundle = msg.getData();
				int visibility = bundle.getInt("visibility");
				mPickerLayout.setVisibility(visibility);
			}
				break;

			case WHAT_CHANGE_ACTIONBAR_VISIBILITY: {
				Bundle bundle = msg.getData();
				int visibility = bundle.getInt("visibility");
				mActionBarLayout.setVisibility(visibility);
				// Any value other than VISIBLE, such as GONE or INVISIBLE, hides the bar and
				// forces the shortcut menu to GONE. Showing the bar leaves the shortcut menu as it
				// was.
				if (visibility != View.VISIBLE)
					mShortcutMenuLayout.setVisibility(View.GONE);
			}
				break;
			case WHAT_CHANGE_SHORTCUT_VISIBILITY: {
				Bundle bundle = msg.getData();
				int visibility = bundle.getInt("visibility");
				mShortcutMenuLayout.setVisibility(visibility);
			}
				break;
			case WHAT_CHANGE_WEB_VISIBILITY: {
				Bundle bundle = msg.getData();
				int visibility = bundle.getInt("visibility");
				mWebBarLayout.setVisibility(visibility);
			}
			break;
			case WHAT_CHANGE_DONE_VISIBILITY: {
				Bundle bundle = msg.getData();
				int visibility = bundle.getInt("visibility");
				mDoneLayout.setVisibility(visibility);
			}
				break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * StateListDrawable uses the first entry whose states match. The pressed entry must therefore
	 * come before the empty state set, which matches every state; in the other order the normal
	 * image would always show.
	 */
	private void setImageStatusDrawable(ImageView imc, int pressImage,
			int normalImage) {
		StateListDrawable d = new StateListDrawable();
		d.addState(new int[] { android.R.attr.state_pressed },
				mContext.getResources().getDrawable(pressImage));
		d.addState(new int[] {},
				mContext.getResources().getDrawable(normalImage));

		imc.setImageDrawable(d);
	}

	/**
	 * Play status has no effect on this bar.
	 */
	@Override
	public void setPlayStatus(boolean isPlay) {
	}

}
