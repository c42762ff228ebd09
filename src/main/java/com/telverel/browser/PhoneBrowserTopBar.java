/*
 * Binds the phone top bar to views that already exist in the hosting Activity's layout: a view
 * flipper with two URL fields, plus refresh, favorite and clear-text controls. Flipper child 0 is
 * used to show the refresh button and child 1 the clear button. Touching the first field switches
 * to child 1 and moves focus to the second field, where an editor action sends the typed text to
 * the load listener. The current URL is kept in mUrl and copied into both fields whenever the
 * flipper switches. Visibility and favorite icon changes go through a handler, while the other
 * setters act on the views directly.
 */
package com.telverel.browser;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telverel.mirrorop.presenter.R;

public class PhoneBrowserTopBar extends ABSBrowserTopBar implements View.OnClickListener {
	interface OnBrowserFlipperSwicthListener{
		void onDisplaySwitch(int displayed);
	}
	private ViewFlipper mBrwoserFlipper = null;
	private ImageButton imgbtn_browser_next = null;
	private ImageButton imgbtn_browser_pre = null;
	private ImageButton imgbtn_browser_refresh = null;
	private ImageButton imgbtn_browser_clear = null;
	private ImageView mFavorite = null;
	private EditText ed_urltext = null;
	private EditText ed_urltext2 = null;
	private LinearLayout mTopBarLayout = null;

	private String mUrl = "";
	private boolean mIsFavorite;
	Context mContext = null;
	View.OnClickListener mOnClickListener = null;
	OnLoadUrlListener mOnLoadUrlListener = null;
	OnBrowserFlipperSwicthListener mOnBrowserFlipperSwichListener = null;
	private TextView mUrlClearTextView;
	private String mUrlTitle;
	/**
	 * Points to the most recently constructed instance.
	 */
	static PhoneBrowserTopBar sBrowserTopBar;

	public static final int WHAT_SHOW_BROWSER_BAR = 0;
	public static final int WHAT_HIDE_BROWSER_BAR = 1;
	public static final int WHAT_UPDATE_BROWSER_FAVORITE = 2;

	/**
	 * Created with the no-argument constructor, so messages run on the looper of the thread that
	 * builds this bar.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_SHOW_BROWSER_BAR:
				if (mTopBarLayout != null) {
					mTopBarLayout.setVisibility(View.VISIBLE);
				}
				break;
			case WHAT_HIDE_BROWSER_BAR:
				if (mTopBarLayout != null) {
					mTopBarLayout.setVisibility(View.GONE);
				}
				break;
			case WHAT_UPDATE_BROWSER_FAVORITE:
				// Only setFavorite sends this message, and its obj is always a Boolean.
				boolean isFavEnable = (Boolean) msg.obj;
				if(isFavEnable){
					mFavorite.setImageResource(R.drawable.btn_bookfav_press);
				}else{
					mFavorite.setImageResource(R.drawable.vitali_btn_browser_bookfav);
				}
				mFavorite.setBackgroundResource(0);
				break;

			}
			super.handleMessage(msg);
		};
	};

	public PhoneBrowserTopBar(Context context) {
		sBrowserTopBar = this;

		mContext = context;
		mUrl = PreferenceManager.getDefaultSharedPreferences(mContext).getString(mContext.getString(R.string.PREF_SETTING_BROWSER), "www.google.com");
		initView(context);
	}

	private void initView(Context context) {
	    // The context must be an Activity whose content view already contains these ids.
	    Activity activity = (Activity)context;
		imgbtn_browser_refresh = (ImageButton)activity.findViewById(R.id.imgbtn_browser_refresh);
		mFavorite = (ImageView) activity.findViewById(R.id.imgbtn_browser_bookfav);
		ed_urltext = (EditText) activity.findViewById(R.id.browser_urltext);
		ed_urltext2 = (EditText) activity.findViewById(R.id.browser_urltext2);
		mBrwoserFlipper = (ViewFlipper) activity.findViewById(R.id.browser_flipper);
		mTopBarLayout = (LinearLayout) activity.findViewById(R.id.webviewer_top_bar);
		mUrlClearTextView = (TextView) activity.findViewById(R.id.url_clear_text);

		imgbtn_browser_refresh.setOnClickListener(this);
		mFavorite.setOnClickListener(this);

		mUrlClearTextView.setOnClickListener(this);
		mTopBarLayout.setVisibility(View.VISIBLE);

		if (ed_urltext != null) {
			ed_urltext.setText(mUrl);
			ed_urltext.setSelected(false);
			ed_urltext.clearFocus();
			ed_urltext.setSelectAllOnFocus(true);
			ed_urltext.setTextColor(Color.BLACK);
			// Before the first layout pass getWidth() returns 0, so the right padding is then 3;
			// setUrlTextPadding can set it again later.
			ed_urltext.setPadding(10, 0, imgbtn_browser_refresh.getWidth() + 3, 0);
		}

		if (ed_urltext2 != null) {
			ed_urltext2.setText(mUrl);
			ed_urltext2.setSelected(false);
			ed_urltext2.clearFocus();
			ed_urltext2.setSelectAllOnFocus(true);
			ed_urltext2.setTextColor(Color.BLACK);
			ed_urltext2.setPadding(10, 0, 0, 0);
		}

		if (ed_urltext != null) {
			ed_urltext.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Switching happens on ACTION_DOWN, and returning false lets the field still
					// handle the touch normally.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						setDisplayedChild(1);
						ed_urltext.clearFocus();
						ed_urltext2.requestFocus();
					}
					return false;
				}
			});
		}

		if (ed_urltext2 != null) {
			ed_urltext2
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v,
								int actionId, KeyEvent event) {
							// Fires for any editor action and passes the raw text. Returning false
							// keeps the default handling.
							if (mOnLoadUrlListener != null) {
								mOnLoadUrlListener.onLoadUrl(ed_urltext2
										.getText().toString());
							}
							return false;
						}
					});
		}
	}

	public void setDisplayedChild(int child) {
		// The early return avoids replaying the animation and overwriting text the user is
		// editing.
		if (child == getDisplayedChild()) {
			return;
		}
		mBrwoserFlipper.setInAnimation(mContext, R.anim.alpha_in);
		mBrwoserFlipper.setOutAnimation(mContext, R.anim.alpha_out);
		mBrwoserFlipper.setDisplayedChild(child);

		// Resets both fields to mUrl, which discards any unsubmitted text in the second field.
		ed_urltext.setText(mUrl);
		ed_urltext2.setText(mUrl);

		if (mOnBrowserFlipperSwichListener != null) {
			mOnBrowserFlipperSwichListener.onDisplaySwitch(child);
		}
	}

	private void showNext() {
		mBrwoserFlipper.setInAnimation(mContext, R.anim.alpha_in);
		mBrwoserFlipper.setOutAnimation(mContext, R.anim.alpha_out);
		mBrwoserFlipper.showNext();
	}

	private void showPreious() {
		mBrwoserFlipper.setInAnimation(mContext, R.anim.alpha_in);
		mBrwoserFlipper.setOutAnimation(mContext, R.anim.alpha_out);
		mBrwoserFlipper.showPrevious();
	}

	private int getDisplayedChild() {
		return mBrwoserFlipper.getDisplayedChild();
	}

	@Override
	public void setOnClickListener(View.OnClickListener onClickListener) {
		mOnClickListener = onClickListener;
	}

	@Override
	public void setOnLoadUrlListener(OnLoadUrlListener onLoadUrlListener) {
		mOnLoadUrlListener = onLoadUrlListener;
	}

	public void setOnBrowserFlipperSwicthListener(
			OnBrowserFlipperSwicthListener onBrowserFlipperSwichListener) {
		mOnBrowserFlipperSwichListener = onBrowserFlipperSwichListener;
	}

	@Override
	public void setUrlTextPadding(int left, int top, int right, int bottom) {
		ed_urltext.setPadding(left, top, right, bottom);

	}

	@Override
	public IBinder getWindowToken() {
		return ed_urltext.getWindowToken();
	}

	@Override
	public void setBrowserTopBarVisibility(int visibility) {
		// Any value other than VISIBLE, including INVISIBLE, hides the bar with GONE.
		if (visibility == View.VISIBLE) {
			mHandler.sendEmptyMessage(WHAT_SHOW_BROWSER_BAR);
		} else {
			mHandler.sendEmptyMessage(WHAT_HIDE_BROWSER_BAR);
		}
	}

	@Override
	public String getUrl() {
		return mUrl;
	}

	@Override
	public void setUrl(String url) {
		mUrl = url;
		ed_urltext.setText(url);
		ed_urltext2.setText(url);
	}

	@Override
	public void clearUrlText() {
		// Clears only the editable field; mUrl and the first field keep the old URL.
		ed_urltext2.setText("");
	}

	@Override
	public int getRefreshButtonWidth() {
		return imgbtn_browser_refresh.getWidth();
	}

	@Override
	public void onClick(View v) {
		if(mOnClickListener != null){
			mOnClickListener.onClick(v);
		}
	}

	@Override
	public void showRefreshButton() {
		setDisplayedChild(0);
	}

	@Override
	public void showClearButton() {
		setDisplayedChild(1);
	}

	@Override
	public void setFavorite(boolean isShownFav) {
		// The flag changes at once, while the icon changes later when the handler runs the
		// message.
		mIsFavorite = isShownFav;
		Message m = mHandler.obtainMessage(WHAT_UPDATE_BROWSER_FAVORITE);
		m.obj = isShownFav;
		mHandler.sendMessage(m);
	}

	@Override
	public boolean isFavorite() {
		return mIsFavorite;
	}

	@Override
	public void setUrlTitle(String title) {
		// Stored only; no view shows the title.
		mUrlTitle = title;
	}

	@Override
	public String getUrlTitle() {
		return mUrlTitle;
	}
}
