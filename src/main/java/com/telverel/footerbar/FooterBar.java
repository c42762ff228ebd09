/*
 * Drives an Activity's bottom control bar and the annotation palette above it. Button clicks are
 * wired to callbacks that the host registers through the setters. Nearly every change requested
 * from outside is packed into a Message and posted to mHandler, whose switch updates the views on
 * the handler's thread in posting order, so one call such as updateUI can queue several steps. The
 * palette listeners read and write color, tool and stroke size in PaletteConfig and mirror them
 * into icons and selection states. mIsOpenAnnotation and mPencilTypeConfig carry the annotation
 * mode from one listener to the next.
 */
package com.telverel.footerbar;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.telverel.annotation.IAnnotation;
import com.telverel.annotation.PaletteConfig;
import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.R;
import com.telverel.wpstool.WPSClientAdapter;
import com.telverel.wpstool.WPSManager;

/**
 * init registers the instance itself as click, long-click and seek-bar listener for the footer
 * buttons, so onClick, onLongClick and onStopTrackingTouch receive those events; the palette
 * buttons get the inner listener fields instead.
 */
public class FooterBar extends FooterBarBase implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnLongClickListener
{
	private static final String TAG = "FooterBar";	
	private Context mContext;
	/**
	 * The callbacks below start null and are filled by the matching setter methods.
	 * mOnOpenAnnotationListener, mPencilAndHighLighterCallback, mSizeAndColorCallback and
	 * mPaletteCallback are called without a null check, so they must be registered before any
	 * annotation button is clicked.
	 */
	private View.OnClickListener mOnOpenAnnotationListener;
	private View.OnClickListener mOnBrowserListener;
	private OnFooterBarPhotoFunctionListener mOnPhotoFunctionClickListener;
	private OnVideoListener mOnVideoListener;
	private View.OnLongClickListener mWPSFunctionLongClickListener;
	/**
	 * Assigned at the end of init from WPSClientAdapter.getInstance; the play-status case of
	 * mHandler calls getInstance itself instead of reading this field.
	 */
	protected WPSClientAdapter mWpsClientAdapter = null;
	private android.view.View.OnClickListener mWPSFunctionListener;
	private OnPencilAndHighLighterListener mPencilAndHighLighterCallback;
	private OnSizeAndColorListener mSizeAndColorCallback;
	private PaletteConfig.OnPaletteListener mPaletteCallback;
	private View.OnClickListener mOnCameraListener;
	private View.OnClickListener mOnScreenSplitListener;
	/**
	 * Becomes true on the first click of the selected-tool button and false again when the exit
	 * button runs. While it is true, WHAT_SHOW_FOOTER_BAR does nothing and the eraser code is kept
	 * rather than reset to pencil.
	 */
	private boolean mIsOpenAnnotation;
	/**
	 * The whole footer bar: WHAT_SHOW_FOOTER_BAR and WHAT_HIDE_FOOTER_BAR clear its animation, and
	 * WHAT_SET_FOOTER_BAR_VISIBILE sets its visibility.
	 */
	private LinearLayout mFooterBarLayout;	
	/**
	 * Wrapper layouts that the layout cases of mHandler (DEFAULT, BROWSER, VIDEO, CAMERA,
	 * SCREEN_MIRRORING) show or hide as groups, so each button appears or disappears together with
	 * its surrounding layout.
	 */
	private LinearLayout mPauseLayout;
	private LinearLayout mMuteLayout;
	private LinearLayout mVolumnLayout;
	private LinearLayout mRotateLayout;
	private LinearLayout mCameraLayout;
	private LinearLayout mPrePageLayout;
	private LinearLayout mNextPageLayout;
	private LinearLayout mFavoriteLayout;
	private LinearLayout mAnnotationLayout;
	/**
	 * Message codes for mHandler. Each public setter posts one of them, and handleMessage applies
	 * the change. The values must stay distinct, since the switch would reject duplicate case
	 * labels.
	 */
	static final int WHAT_SHOW_FOOTER_BAR = 0;
	static final int WHAT_HIDE_FOOTER_BAR = 1;
	static final int WHAT_SET_FOOTER_BAR_DEFAULT = 2;
	static final int WHAT_SET_FOOTER_BAR_BROWSER = 3;
	static final int WHAT_SET_FOOTER_BAR_VIDEO = 4;
	static final int WHAT_SET_VIDEO_MUTE = 5;
	static final int WHAT_SET_VIDEO_VOLUMN = 6;
	static final int WHAT_SET_VIDEO_PLAY = 7;
	static final int WHAT_SET_VIDEO_PAUSE = 8;
	static final int WHAT_SET_VIDEO_STOP = 9;
	static final int WHAT_SET_ROTATE_VISIBILE = 10;
	static final int WHAT_SET_ANNOTATION_VISIBILE = 11;
	static final int WHAT_SET_PLAY_STATUS = 12;
	static final int WHAT_SET_FOOTER_BAR_CAMERA = 13;
	static final int WHAT_SET_ANNOTATION_DEFAULT = 14;
	static final int WHAT_CHANGE_SPLIT_VISIBILITY = 15;
	static final int WHAT_CHANGE_SPLIT_ICON = 16;
	static final int WHAT_HIDE_ANNOTATION_BAR = 17;
	static final int WHAT_SET_FOOTER_BAR_SCREEN_MIRRORING = 18;
	static final int WHAT_SET_FOOTER_BAR_VISIBILE = 19;
	static final int WHAT_SET_CAMERA_FLASH = 20;
    static final int WHAT_SET_PLAY_DISABLE = 21;
    static final int WHAT_CHANGE_LAYOUT_ICON = 22;
    static final int WHAT_CHANGE_LAYOUT_VISIBILITY = 23;
	
	private LinearLayout mCameraFlashLayout;
	/**
	 * 開啟全屏分割
	 */
	private ImageView mLayout;
	/**
	 * 開啟關閉分割螢幕
	 */
	private ImageView mSplit;
	private ImageView mFavorite;
	private ImageView mPause;
	private ImageView mPlay;
	private ImageView mRotate;
	private ImageView mSlideShow;
	private ImageView mMute;
	/**
	 * The volume bar reports to mOnVideoListener only when the finger is lifted.
	 * WHAT_SET_VIDEO_VOLUMN sets its maximum, and WHAT_SET_VIDEO_MUTE enables or disables it.
	 */
	private SeekBar mVolumn;
	private ImageView mCamera;
	private ImageView mPrivousPage;
	private ImageView mNextPage;
	private ImageView mAnnotation;
	
	/**
	 * The annotation bar contains a main function bar and three sub-bars for pen type, color and
	 * size. Each frame holds its own ViewFlipper under the same id, which is why init looks up the
	 * flippers inside their frames and not through the Activity.
	 */
	private FrameLayout mAnnotationBarLayout;
	private FrameLayout mAnnotationFunctionBarLayout;
	private FrameLayout mAnnotationPencilTypeBarLayout;
	private FrameLayout mAnnotationPencilColorBarLayout;
	private FrameLayout mAnnotationPencilSizeBarLayout;
	/**
	 * The palette buttons switch a sub-bar flipper to child 1, and a choice made in that sub-bar
	 * switches it back to child 0. The function-bar flipper is advanced with showNext and returned
	 * to child 0 by setPaletteDefault and hidePaletteBar.
	 */
	private ViewFlipper mAnno_FunctionBarViewFlipper;
	private ViewFlipper mAnno_PencilTypeViewFlipper;
	private ViewFlipper mAnno_PencilColorViewFlipper;
	private ViewFlipper mAnno_PencilSizeViewFlipper;
	/**
	 * Shows the icon of the current tool. Clicking it, or the footer annotation button, runs
	 * mOnMainFunctionListener.
	 */
	private ImageView mAnno_SelectedTool;
	private ImageView mAnno_Pencil;
	private ImageView mAnno_Color;
	private ImageView mAnno_Size;
	private ImageView mAnno_Eraser;
	private ImageView mAnno_Clear;
	private ImageView mAnno_Save;
	private ImageView mAnno_Exit;
	private ImageView mPencilButton;
	private ImageView mPencilOneButton;
	private ImageView mHighlighterButton;
	private ImageView mHighlighterOneButton;
	private ImageView mColorRedButton;
	private ImageView mColorYellowButton;
	private ImageView mColorBlueButton;
	private ImageView mSmallSizeButton;
	private ImageView mMediumSizeButton;
	private ImageView mBigSizeButton;
    private ImageView mFlash;  
	/**
	 * Holds the current color code (1001, 1003 or 1005 are handled here), tool code (0, 1, 2, 3 or
	 * 4 are handled here) and stroke size (1 to 3). The listeners write these values and the icon
	 * helpers read them back.
	 */
	private PaletteConfig mPaletteConfig;
	/**
	 * 鉛筆型態的功能鍵
	 */
	private int mPencilTypeConfig;
	
	/**
	 * The context must be an Activity whose content view is already set, because init casts it and
	 * looks up every view at once. updateUI and onClick additionally cast it to MainActivity.
	 */
	public FooterBar(Context context)
	{
		Log.d(TAG, TAG);
		mContext = context;
		// The field initializers, mHandler and the four listener fields, run before this
		// constructor body, so init can already hand those listeners to the views.
		init(context);
	}

	private void init(Context context)
	{
		Log.d(TAG ,"init()");
		Activity activity = (Activity)context;
		// findViewById returns null for a footer button that the layout lacks, and the null checks
		// below then skip registering a listener for it.
		mFooterBarLayout = (LinearLayout) activity.findViewById(R.id.phone_footerbar_vitali);
		mSplit = (ImageView) activity.findViewById(R.id.split_option);
		mLayout = (ImageView) activity.findViewById(R.id.layout_option);
		mFavorite = (ImageView) activity.findViewById(R.id.favorite);
		mPause = (ImageView) activity.findViewById(R.id.pause);
		mPlay = (ImageView) activity.findViewById(R.id.play);
		mRotate = (ImageView) activity.findViewById(R.id.rotate);
		mSlideShow = (ImageView) activity.findViewById(R.id.slide_show);
		mMute = (ImageView) activity.findViewById(R.id.mute);
		mVolumn = (SeekBar) activity.findViewById(R.id.volumn);
		mCamera = (ImageView) activity.findViewById(R.id.camera_change);
		mFlash = (ImageView) activity.findViewById(R.id.camera_flash);
		mPrivousPage = (ImageView) activity.findViewById(R.id.privous_page);
		mNextPage = (ImageView) activity.findViewById(R.id.next_page);
		mAnnotation = (ImageView) activity.findViewById(R.id.annotation_btn);
		//設定Listener
		if(mSplit != null)
			mSplit.setOnClickListener(this);

		if(mLayout != null)
			mLayout.setOnClickListener(this);
		if(mFavorite != null)
			mFavorite.setOnClickListener(this);
		if(mPause != null)
			mPause.setOnClickListener(this);
		// Play is the only button with a long-click listener; onLongClick forwards that event to
		// the WPS long-click callback.
		if(mPlay != null)
		{
			mPlay.setOnClickListener(this);
			mPlay.setOnLongClickListener(this);
		}
		if(mRotate != null)
			mRotate.setOnClickListener(this);
		if(mSlideShow != null)
			mSlideShow.setOnClickListener(this);
		if(mMute != null)
			mMute.setOnClickListener(this);
		// Only onStopTrackingTouch acts on this listener, so the volume is reported once per drag
		// and not for every step.
		if(mVolumn != null)
			mVolumn.setOnSeekBarChangeListener(this);
		if(mCamera != null)
			mCamera.setOnClickListener(this);
        if(mFlash != null)
			mFlash.setOnClickListener(this);
		if(mPrivousPage != null)
			mPrivousPage.setOnClickListener(this);
		if(mNextPage != null)
			mNextPage.setOnClickListener(this);
		if(mAnnotation != null)
			mAnnotation.setOnClickListener(this);
		
		// These wrapper layouts are not null-checked. The layout cases of mHandler call
		// setVisibility on them directly, so the layout must contain every one of these ids before
		// those messages arrive.
		mPauseLayout = (LinearLayout) activity.findViewById(R.id.pause_layout);
		mMuteLayout = (LinearLayout) activity.findViewById(R.id.mute_layout);
		mVolumnLayout = (LinearLayout) activity.findViewById(R.id.volumn_layout);
		mRotateLayout = (LinearLayout) activity.findViewById(R.id.rotate_layout);
		mCameraLayout = (LinearLayout) activity.findViewById(R.id.camera_change_layout);
		mPrePageLayout = (LinearLayout) activity.findViewById(R.id.privous_page_layout);
		mNextPageLayout = (LinearLayout) activity.findViewById(R.id.next_page_layout);
		mFavoriteLayout = (LinearLayout) activity.findViewById(R.id.favorite_layout);
		mAnnotationLayout = (LinearLayout) activity.findViewById(R.id.annotation_btn_layout);

		// From here on every view is used right after its lookup, so a layout missing any
		// annotation id makes the constructor throw a NullPointerException.
		mPaletteConfig = PaletteConfig.getInstance(activity);
		mAnnotationBarLayout = (FrameLayout) activity.findViewById(R.id.vitali_annotation_bar);
		mAnnotationFunctionBarLayout = (FrameLayout) activity.findViewById(R.id.vitali_annotation_function_bar);
		mAnnotationPencilTypeBarLayout = (FrameLayout) activity.findViewById(R.id.vitali_annotation_pencil_type_bar);
		mAnnotationPencilColorBarLayout = (FrameLayout) activity.findViewById(R.id.vitali_annotation_pencil_color_bar);
		mAnnotationPencilSizeBarLayout = (FrameLayout) activity.findViewById(R.id.vitali_annotation_pencil_size_bar);
		// All four flippers share the id view_flipper; searching inside each frame keeps them
		// apart, whereas a lookup on the Activity would return only the first match.
		mAnno_FunctionBarViewFlipper = (ViewFlipper) mAnnotationFunctionBarLayout.findViewById(R.id.view_flipper);
		mAnno_PencilTypeViewFlipper = (ViewFlipper) mAnnotationPencilTypeBarLayout.findViewById(R.id.view_flipper);
		mAnno_PencilColorViewFlipper = (ViewFlipper) mAnnotationPencilColorBarLayout.findViewById(R.id.view_flipper);
		mAnno_PencilSizeViewFlipper = (ViewFlipper) mAnnotationPencilSizeBarLayout.findViewById(R.id.view_flipper);
		mAnno_SelectedTool = (ImageView) mAnnotationFunctionBarLayout.findViewById(R.id.selected_tool);
		// mOnMainFunctionListener is already non-null here because field initializers run before
		// the constructor body.
		mAnno_SelectedTool.setOnClickListener(mOnMainFunctionListener);

		// All seven palette buttons share mPaletteListener, which tells them apart by view id.
		mAnno_Pencil = (ImageView) activity.findViewById(R.id.palette_pencil);
		mAnno_Pencil.setOnClickListener(mPaletteListener);
		mAnno_Color = (ImageView) activity.findViewById(R.id.palette_color);
		mAnno_Color.setOnClickListener(mPaletteListener);
		mAnno_Size = (ImageView) activity.findViewById(R.id.palette_size);
		mAnno_Size.setOnClickListener(mPaletteListener);
		mAnno_Eraser = (ImageView) activity.findViewById(R.id.palette_eraser);
		mAnno_Eraser.setOnClickListener(mPaletteListener);
		mAnno_Clear = (ImageView) activity.findViewById(R.id.palette_clear);
		mAnno_Clear.setOnClickListener(mPaletteListener);
		mAnno_Save = (ImageView) activity.findViewById(R.id.palette_save);
		mAnno_Save.setOnClickListener(mPaletteListener);
		mAnno_Exit = (ImageView) activity.findViewById(R.id.palette_exit);
		mAnno_Exit.setOnClickListener(mPaletteListener);

		// The four pen buttons share mPencilAndHighLighterListener. Their selection state is read
		// later by setPencilType to recover the pen kind while the eraser is active.
		mPencilButton = (ImageView) activity.findViewById(R.id.pencil);
		mPencilOneButton = (ImageView) activity.findViewById(R.id.pencil_1);
		mHighlighterButton = (ImageView) activity.findViewById(R.id.highlighter);
		mHighlighterOneButton = (ImageView) activity.findViewById(R.id.highlighter_1);
		mPencilButton.setOnClickListener(mPencilAndHighLighterListener);
		mPencilOneButton.setOnClickListener(mPencilAndHighLighterListener);
		mHighlighterButton.setOnClickListener(mPencilAndHighLighterListener);
		mHighlighterOneButton.setOnClickListener(mPencilAndHighLighterListener);

		// The three color buttons share mColorListener, which maps them to the codes 1001, 1003
		// and 1005.
		mColorRedButton = (ImageView) activity.findViewById(R.id.palette_red);
		mColorYellowButton = (ImageView) activity.findViewById(R.id.palette_yellow);
		mColorBlueButton = (ImageView) activity.findViewById(R.id.palette_blue);
		mColorRedButton.setOnClickListener(mColorListener);
		mColorYellowButton.setOnClickListener(mColorListener);
		mColorBlueButton.setOnClickListener(mColorListener);

		// The three size buttons share mSizeListener, which maps them to stroke sizes 1, 2 and 3.
		mSmallSizeButton = (ImageView) activity.findViewById(R.id.palette_size_1);
		mMediumSizeButton = (ImageView) activity.findViewById(R.id.palette_size_2);
		mBigSizeButton = (ImageView) activity.findViewById(R.id.palette_size_3);
		mSmallSizeButton.setOnClickListener(mSizeListener);
		mMediumSizeButton.setOnClickListener(mSizeListener);
		mBigSizeButton.setOnClickListener(mSizeListener);
		mWpsClientAdapter = WPSClientAdapter.getInstance(context);
	}
	
	/**
	 * Created with the no-argument constructor as a field initializer, so the handler is bound to
	 * the Looper of the thread that constructs FooterBar. The setters post here, and handleMessage
	 * touches the views in the order the messages were sent.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// If the handling thread has been interrupted, the message is passed to the base class
			// and no view is changed.
			if(Thread.currentThread().isInterrupted())
			{
                super.handleMessage(msg);
                return;
			}
			boolean isPlaying;
			switch(msg.what)
			{
				case WHAT_SHOW_FOOTER_BAR:
					// While annotation mode is open, a show request changes nothing. The two
					// visibility calls post further messages, which run after anything already in
					// the queue rather than immediately.
					if(!mIsOpenAnnotation)
					{
						// Clearing the animation drops any animation set through
						// setFooterBarAnimation before the visibility changes.
						mFooterBarLayout.setAnimation(null);
						setFooterBarVisiblity(View.VISIBLE);
						setAnnotationBarVisiblity(View.VISIBLE);
					}
					break;
				case WHAT_HIDE_FOOTER_BAR:
					// Hiding ignores mIsOpenAnnotation. The annotation message it posts also
					// resets the annotation bar's bottom padding to the footer height.
					mFooterBarLayout.setAnimation(null);
					setFooterBarVisiblity(View.GONE);
					setAnnotationBarVisiblity(View.GONE);
					break;
				case WHAT_SET_FOOTER_BAR_DEFAULT:
					// Only the rotate group stays visible; the annotation bar is left as it is in
					// this layout.
					mRotateLayout.setVisibility(View.VISIBLE);
					mPauseLayout.setVisibility(View.GONE);
					mMuteLayout.setVisibility(View.GONE);
					mVolumnLayout.setVisibility(View.GONE);
					mCameraLayout.setVisibility(View.GONE);
					mPrePageLayout.setVisibility(View.GONE);
					mNextPageLayout.setVisibility(View.GONE);
					mFavoriteLayout.setVisibility(View.GONE);
                    if(mCameraFlashLayout != null)
                    {
                        mCameraFlashLayout.setVisibility(View.GONE);
                    }
					break;
				case WHAT_SET_FOOTER_BAR_BROWSER:
					// The browser layout shows previous page, next page and favorite, and hides
					// every other group.
					mPrePageLayout.setVisibility(View.VISIBLE);
					mNextPageLayout.setVisibility(View.VISIBLE);
					mFavoriteLayout.setVisibility(View.VISIBLE);
					mPauseLayout.setVisibility(View.GONE);
					mMuteLayout.setVisibility(View.GONE);
					mVolumnLayout.setVisibility(View.GONE);
					mRotateLayout.setVisibility(View.GONE);
					mCameraLayout.setVisibility(View.GONE);
                    if(mCameraFlashLayout != null)
                    {
                        mCameraFlashLayout.setVisibility(View.GONE);
                    }
					break;
				case WHAT_SET_FOOTER_BAR_VIDEO:
					// The pause group starts hidden and is made visible by WHAT_SET_VIDEO_PLAY.
					// Mute is reset to unselected, with both mute and volume enabled.
					mPauseLayout.setVisibility(View.GONE);
					mMuteLayout.setVisibility(View.VISIBLE);
					mVolumnLayout.setVisibility(View.VISIBLE);
					mRotateLayout.setVisibility(View.GONE);
					mCameraLayout.setVisibility(View.GONE);
					mFavoriteLayout.setVisibility(View.GONE);
					mPrePageLayout.setVisibility(View.GONE);
					mNextPageLayout.setVisibility(View.GONE);
                    if(mCameraFlashLayout != null)
                    {
                        mCameraFlashLayout.setVisibility(View.GONE);
                    }
					// Ordering example when updateUI runs on the handler's thread with fragmentID
					// 14. The queue first holds SHOW, VIDEO and PLAY_STATUS. Handling SHOW appends
					// footer VISIBLE and annotation VISIBLE. Handling VIDEO then appends
					// annotation GONE, which runs last, so the annotation bar ends hidden.
					setAnnotationBarVisiblity(View.GONE);
					mMute.setSelected(false);
					mMute.setEnabled(true);
					mVolumn.setEnabled(true);
					break;
				case WHAT_SET_VIDEO_MUTE:
					// A message without the key reads false, which leaves the volume bar enabled.
					boolean isMute = msg.getData().getBoolean("isMute");
					mMute.setSelected(isMute);
					if(isMute)
						mVolumn.setEnabled(false);
					else
						mVolumn.setEnabled(true);
					break;
				case WHAT_SET_VIDEO_VOLUMN:
					// Only the maximum changes; the current progress is kept, and a missing key
					// reads as 0.
					int max = msg.getData().getInt("max", 0);
					mVolumn.setMax(max);
					break;
				case WHAT_SET_VIDEO_PLAY:
					// setPlayStatus(true) posts WHAT_SET_PLAY_STATUS, which then gives play the
					// stop image and re-enables it after this case.
					mPlay.setSelected(true);
					mPause.setSelected(false);
                    mPause.setBackgroundResource(R.drawable.vitali_footerbar_pause_selector);
                    mPauseLayout.setVisibility(View.VISIBLE);
					setPlayStatus(true);
					break;
				case WHAT_SET_VIDEO_PAUSE:
					// While selected, pause shows the play image. onClick reads this selection to
					// decide which setPlayStatus arguments to send to mOnVideoListener.
					mPause.setSelected(true);
                    mPause.setBackgroundResource(R.drawable.vitali_footerbar_play_selector);
					break;
				case WHAT_SET_PLAY_DISABLE:
                    // This case must be handled after WHAT_SET_PLAY_STATUS, because that case ends
                    // with setEnabled(true); updateUI posts this message after setPlayStatus for
                    // that order.
                    mPlay.setBackgroundResource(R.drawable.btn_stop_disable);
                    mPlay.setEnabled(false);
					break;
				case WHAT_SET_VIDEO_STOP:
					// Stop hides the pause group again and resets its image, then posts a
					// not-playing status for the play button.
					mPlay.setSelected(false);
					mPause.setSelected(false);
                    mPause.setBackgroundResource(R.drawable.vitali_footerbar_pause_selector);
                    mPauseLayout.setVisibility(View.GONE);
					setPlayStatus(false);          
					break;
				case WHAT_SET_ROTATE_VISIBILE:
					// visibility is declared in this case and reused by later cases, because all
					// switch cases share one block scope; each case assigns it before use.
					int visibility = msg.getData().getInt("visibility");
					// Affects the rotate and slide-show buttons themselves, not mRotateLayout, so
					// the layout cases and this case do not override each other.
					mRotate.setVisibility(visibility);
					mSlideShow.setVisibility(visibility);
					break;
				case WHAT_SET_ANNOTATION_VISIBILE:
					visibility = msg.getData().getInt("visibility");
					mAnnotationBarLayout.setVisibility(visibility);
					// Showing or hiding always resets the bottom padding to the footer height.
					// Only mOnMainFunctionListener sets it to 0, when annotation mode opens.
					mAnnotationBarLayout.setPadding(0, 0, 0, mContext.getResources().getDimensionPixelOffset(R.dimen.VITALI_FOOTER_BAR_HEIGHT));
					break;
				case WHAT_SET_PLAY_STATUS:
					isPlaying = msg.getData().getBoolean("isPlaying");
					// isPlaying defaults to false when the key is missing.
					boolean isConnected = (WPSClientAdapter.getInstance(mContext).getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED);
					if(isPlaying)
					{
						// Playing shows the stop image and selects play; onClick then treats a
						// click on a selected play button as a stop request.
						mPlay.setBackgroundResource(R.drawable.vitali_footerbar_stop_selector);						
						mPlay.setSelected(true);
					}
					else if(isConnected)
					{
						mPlay.setBackgroundResource(R.drawable.vitali_footerbar_play_selector);
						mPlay.setSelected(false);
					}
					else
					{
						mPlay.setBackgroundResource(R.drawable.vitali_footerbar_play_selector);
						mPlay.setSelected(false);
					}
					// Every status re-enables play, which undoes an earlier WHAT_SET_PLAY_DISABLE.
					mPlay.setEnabled(true);
					break;
				case WHAT_SET_FOOTER_BAR_CAMERA:
					// The camera layout shows the camera group (plus flash when that layout
					// exists) and hides the annotation bar through a further posted message.
					mCameraLayout.setVisibility(View.VISIBLE);
                    if(mCameraFlashLayout != null)
                    {
                        mCameraFlashLayout.setVisibility(View.VISIBLE);
                    }
					mPauseLayout.setVisibility(View.GONE);
					mMuteLayout.setVisibility(View.GONE);
					mVolumnLayout.setVisibility(View.GONE);
					mRotateLayout.setVisibility(View.GONE);
					mPrePageLayout.setVisibility(View.GONE);
					mNextPageLayout.setVisibility(View.GONE);
					mFavoriteLayout.setVisibility(View.GONE);
					setAnnotationBarVisiblity(View.GONE);
					break;
				case WHAT_SET_ANNOTATION_DEFAULT:
					// Resets the palette to its default and leaves mIsOpenAnnotation unchanged.
					setPaletteDefault(mContext);
					break;
				case WHAT_HIDE_ANNOTATION_BAR:
					// Collapses the flippers only; the selected-tool icon and the annotation mode
					// stay as they are.
					hidePaletteBar(mContext);
					break;
				case WHAT_CHANGE_SPLIT_VISIBILITY:					
					visibility = msg.getData().getInt("visibility");
					if(mSplit != null)
						mSplit.setVisibility(visibility);
					break;
				case WHAT_CHANGE_SPLIT_ICON:					
					// 0 and -128 share the full-screen icon, 1 to 4 pick the numbered icons, and
					// any other byte leaves the icon unchanged. mSplit is used without a null
					// check here; setSplitAreaIcon returns before posting when it is null.
					byte split = msg.getData().getByte("split");
					switch(split)
					{
					case 0:
					case -128:
						mSplit.setImageResource(R.drawable.vitali_btn_status_split_full_screen);
						break;
					case 1:
						mSplit.setImageResource(R.drawable.vitali_btn_status_split_1);
						break;
					case 2:
						mSplit.setImageResource(R.drawable.vitali_btn_status_split_2);
						break;
					case 3:
						mSplit.setImageResource(R.drawable.vitali_btn_status_split_3);
						break;
					case 4: 
						mSplit.setImageResource(R.drawable.vitali_btn_status_split_4);
						break;
					}
					break;
				case WHAT_CHANGE_LAYOUT_ICON:					
					// Only 0 and -128 change the layout icon; other bytes leave it as it is.
					split = msg.getData().getByte("split");
					switch(split)
					{
					case 0:
						mLayout.setImageResource(R.drawable.vitali_btn_status_full_screen);
						break;
					case -128:
						mLayout.setImageResource(R.drawable.vitali_btn_status_auto_layout);
						break;
					}					
					break;
				case WHAT_CHANGE_LAYOUT_VISIBILITY:
					visibility = msg.getData().getInt("visibility");
					if(mLayout != null)
						mLayout.setVisibility(visibility);				
					break;
				case WHAT_SET_CAMERA_FLASH:
					// Status 0, 1 and 2 select the auto, on and off flash images; any other value
					// changes nothing.
					int status = msg.getData().getInt("status");
					switch(status)
					{
						case 0:
							if(mFlash != null)
							{
								mFlash.setImageResource(R.drawable.clickshare_btn_autoflash);
								// setImageStatusDrawable then replaces the plain image with a
								// state list, so the button shows the pressed image while pressed,
								// selected or activated.
								setImageStatusDrawable(mFlash, R.drawable.clickshare_btn_autoflash_press,
										R.drawable.clickshare_btn_autoflash);
							}						
							break;
						case 1:
							if(mFlash != null)
							{
								mFlash.setImageResource(R.drawable.clickshare_btn_flashon);
								setImageStatusDrawable(mFlash, R.drawable.clickshare_btn_flashon_press,
										R.drawable.clickshare_btn_flashon);
							}						
							break;
						case 2:
							if(mFlash != null)
							{
								mFlash.setImageResource(R.drawable.clickshare_btn_flashoff);
								setImageStatusDrawable(mFlash, R.drawable.clickshare_btn_flashoff_press,
										R.drawable.clickshare_btn_flashoff);
							}
							break;
						default:
							break;
					}
					break;
				case WHAT_SET_FOOTER_BAR_SCREEN_MIRRORING:
					// The mirroring layout hides every footer group and the annotation bar, so
					// only views outside these groups stay visible.
					mCameraLayout.setVisibility(View.GONE);
					mPauseLayout.setVisibility(View.GONE);
					mMuteLayout.setVisibility(View.GONE);
					mVolumnLayout.setVisibility(View.GONE);
					mRotateLayout.setVisibility(View.GONE);
					mPrePageLayout.setVisibility(View.GONE);
					mNextPageLayout.setVisibility(View.GONE);
					mFavoriteLayout.setVisibility(View.GONE);
                    if(mCameraFlashLayout != null)
                    {
                        mCameraFlashLayout.setVisibility(View.GONE);
                    }
					setAnnotationBarVisiblity(View.GONE);
					break;
				case WHAT_SET_FOOTER_BAR_VISIBILE:

					// With no visibility key, getInt returns 0, which equals View.VISIBLE, so a
					// bare message shows the bar.
					visibility = msg.getData().getInt("visibility");
					mFooterBarLayout.setVisibility(visibility);
					break;
			}
			super.handleMessage(msg);						
		}		
	};
	
	@Override
	public void show()
	{
		// The call only posts a message, so it may be made from any thread; the change is skipped
		// when the handler finds annotation mode open.
		mHandler.sendEmptyMessage(WHAT_SHOW_FOOTER_BAR);		
	}
	
	@Override
	public void hide()
	{
		mHandler.sendEmptyMessage(WHAT_HIDE_FOOTER_BAR);		
	}
	
	@Override
	public boolean isShowing()
	{
		return false;
	}
	
	@Override
	public void setOnOpenAnnotationModeCallback(View.OnClickListener l)
	{
		mOnOpenAnnotationListener = l;
	}
	
	@Override
	public void setOnPhotoFunctionClickCallback(OnFooterBarPhotoFunctionListener l)
	{
		mOnPhotoFunctionClickListener = l;
	}
	
	@Override
	public void setOnWPSFunctionClickCallback(View.OnClickListener l)
	{
		mWPSFunctionListener = l;
	}
	
	@Override
	public void setOnVideoFunctionClickCallback(OnVideoListener l)
	{
		mOnVideoListener = l;
	}

	@Override
	public void setOnWPSFunctionLongClickCallback(View.OnLongClickListener l)
	{
		mWPSFunctionLongClickListener = l;
	}
	
	@Override
	public void setRotateButtonVisibility(int visibility)
	{
		// Each setter below packs its argument under a key that the matching handler case reads
		// back, so the key strings must match exactly. A missing int key reads as 0, which is
		// View.VISIBLE.
		Message msg = mHandler.obtainMessage(WHAT_SET_ROTATE_VISIBILE);
		Bundle bundle = new Bundle();
		bundle.putInt("visibility", visibility);
		msg.setData(bundle);
		msg.sendToTarget();
	}
	
	@Override
	public void setPlayStatus(boolean isPlaying)
	{
		// Called from updateUI and from the VIDEO_PLAY and VIDEO_STOP cases; the message is
		// handled after anything already queued.
		Message msg = mHandler.obtainMessage(WHAT_SET_PLAY_STATUS);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isPlaying", isPlaying);
		msg.setData(bundle);
		msg.sendToTarget();
	}	
	
	@Override
	public void setFooterBarVisiblity(int visibility)
	{
		Message msg = mHandler.obtainMessage(WHAT_SET_FOOTER_BAR_VISIBILE);
		Bundle bundle = new Bundle();
		bundle.putInt("visibility", visibility);
		msg.setData(bundle);
		msg.sendToTarget();
	}
	
	@Override
	public void setFooterBarAnimation(Animation animation)
	{
		// Applied directly rather than through mHandler, so it must be called on the view's
		// thread; the next show or hide clears it again.
		mFooterBarLayout.setAnimation(animation);
	}
	
	@Override
	public void setAnnotationBarVisiblity(int visibility)
	{
		// Besides the visibility, the handler case resets the bar's bottom padding to the footer
		// height.
		Message msg = mHandler.obtainMessage(WHAT_SET_ANNOTATION_VISIBILE);
		Bundle bundle = new Bundle();
		bundle.putInt("visibility", visibility);
		msg.setData(bundle);
		msg.sendToTarget();
	}
	
	public void setSplitButtonVisibility(int visibility)
	{
		// Unlike setSplitAreaIcon, this posts even when mSplit is null; the handler case checks
		// for null instead.
		Message msg = mHandler.obtainMessage(WHAT_CHANGE_SPLIT_VISIBILITY);
		Bundle bundle = new Bundle();
		bundle.putInt("visibility", visibility);
		msg.setData(bundle);
		msg.sendToTarget();
	}

	public void setLayoutButtonVisibility(int visibility)
	{
		// The handler case checks mLayout for null before applying the visibility.
		Message msg = mHandler.obtainMessage(WHAT_CHANGE_LAYOUT_VISIBILITY);
		Bundle bundle = new Bundle();
		bundle.putInt("visibility", visibility);
		msg.setData(bundle);
		msg.sendToTarget();
	}
	
	public void setCameraFlashStatus(int status)
	{
		// Values other than 0, 1 and 2 are posted but ignored by the handler case.
		Message msg = mHandler.obtainMessage(WHAT_SET_CAMERA_FLASH);
		Bundle bundle = new Bundle();
		bundle.putInt("status", status);
		msg.setData(bundle);
		msg.sendToTarget();
	}
	
	//給Video使用
	@Override
	public void setMuteStatus(boolean isMute)
	{
		// Also called from onClick after a click on mute, with the negated selection, so the
		// button toggles.
		Message msg = mHandler.obtainMessage(WHAT_SET_VIDEO_MUTE);
		Bundle bundle = new Bundle();
		bundle.putBoolean("isMute", isMute);
		msg.setData(bundle);
		msg.sendToTarget();
	}
	
	@Override
	public void setVolumnProgress(int max)
	{
		// The name mentions progress, but the handler case uses the value only as the seek bar's
		// maximum.
		Message msg = mHandler.obtainMessage(WHAT_SET_VIDEO_VOLUMN);
		Bundle bundle = new Bundle();
		bundle.putInt("max", max);
		msg.setData(bundle);
		msg.sendToTarget();
	}
	
	@Override
	public void setVideoPlayStatus(int status)
	{
		// 0 posts stop, 1 posts play and 2 posts pause; any other status posts nothing.
		Log.d("AWSENDER", "FooterBar::setVideoPlayStatus status = " + status);
		switch(status)
		{
			case 0:
				mHandler.sendEmptyMessage(WHAT_SET_VIDEO_STOP);
				break;
			case 1:
				mHandler.sendEmptyMessage(WHAT_SET_VIDEO_PLAY);
				break;
			case 2:
				mHandler.sendEmptyMessage(WHAT_SET_VIDEO_PAUSE);
				break;
		}
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		// Reads the final position once the drag ends and forwards it as the volume, provided a
		// video listener is set.
		Log.d(TAG, "Video Volumn progress = " + seekBar.getProgress());
		if(mOnVideoListener != null)
			mOnVideoListener.setVolumeStatus(seekBar.getProgress());
	}
	
	//改變螢幕分割的Icon和狀態
	@Override
	public void setSplitAreaIcon(byte split)
	{
		//沒有split_option時避免發生crash
		if(mSplit == null)
			return;
		
		// The byte travels in the Bundle; the handler case maps it to one of the split icons.
		Message msg = mHandler.obtainMessage(WHAT_CHANGE_SPLIT_ICON);
		Bundle bundle = new Bundle();
		bundle.putByte("split", split);
		msg.setData(bundle);
		msg.sendToTarget();
	}
	
	//改變佈局的Icon和狀態
	@Override
	public void setLayoutIcon(byte split)
	{
		//沒有layout_option時避免發生crash
		if(mLayout == null)
			return;
		
		// The byte travels under the same key, split, but WHAT_CHANGE_LAYOUT_ICON reads it in its
		// own case, so the two never mix.
		Message msg = mHandler.obtainMessage(WHAT_CHANGE_LAYOUT_ICON);
		Bundle bundle = new Bundle();
		bundle.putByte("split", split);
		msg.setData(bundle);
		msg.sendToTarget();
	}
	
	@Override
	public void hideAnnotationBar()
	{
		// Collapses the palette flippers without leaving annotation mode.
		mHandler.obtainMessage(WHAT_HIDE_ANNOTATION_BAR).sendToTarget();
	}
	
	/**
	 * 關閉標註模式
	 */
	@Override
	public void closeAnnotationBar()
	{
		// Posts a click on the exit button to its view queue, so the full exit path runs on the UI
		// thread: palette defaults, clearing mIsOpenAnnotation, restoring the padding and the exit
		// callback with index 6.
		mAnno_Exit.post(new Runnable()
		{
			@Override
			public void run()
			{
				mAnno_Exit.callOnClick();
			}
		});
	}

	/**
	 * 鉛筆或畫筆選項的Callback
	 */
	@Override
	public void setPencilAndHighLighterCallback(OnPencilAndHighLighterListener l)
	{
		mPencilAndHighLighterCallback = l;
	}
	
	@Override
	public void setSizeAndColorCallBack(OnSizeAndColorListener l)
	{
		mSizeAndColorCallback = l;
	}
	
	@Override
	public void setPaletteCallback(PaletteConfig.OnPaletteListener l)
	{
		mPaletteCallback = l;
	}
	
	@Override
	public void setOnBrowserListener(View.OnClickListener l)
	{
		mOnBrowserListener = l;
	}
	
	@Override
	public void setOnScreenSplitListener(View.OnClickListener l)
	{
		mOnScreenSplitListener = l;
	}
	
	@Override
	public void setOnCameraListener(View.OnClickListener l)
	{
		mOnCameraListener = l;
	}
	
	@Override
	public int getHeight()
	{
		return 0;
	}

	@Override
	public int getWidth()
	{
		return 0;
	}
	
	@Override
	public void updateUI(int AppType, boolean isPlay, boolean isSupportScreenSplitFromWebServer, byte mCurrentScreenSplit, int fragmentID, Fragment fragment) {
		// Sets up the footer for the fragment that is now shown: it may close annotation mode,
		// chooses the split and layout buttons from AppType, then picks a footer layout from
		// fragmentID.
		Log.d("AWSENDER", "VitaliFooterBar::updateUI isPlay=" + isPlay + ", fragmentID=" + fragmentID);		
		// Annotation mode is closed through the exit button only when the fragment implements
		// IAnnotation and isPlay is false.
		if(fragment instanceof IAnnotation)
		{
			if(!isPlay)
			{
				// 關閉標註模式
				mAnno_Exit.post(new Runnable()
				{
					@Override
					public void run() {
						mAnno_Exit.callOnClick();
					}
				});
			}
		}
		
        // AppType 30 shows only the layout button and AppType 10 may show only the split button;
        // any other value hides both.
        if(AppType == 30)
        {
        	setSplitButtonVisibility(View.GONE);
			setLayoutButtonVisibility(View.VISIBLE);
		}
		else if (AppType == 10)
		{
			// The split button stays hidden when the web server does not support splitting or when
			// fragmentID is 14; otherwise it is shown with the icon for mCurrentScreenSplit.
			if(!isSupportScreenSplitFromWebServer || (fragmentID == 14))
				setSplitButtonVisibility(View.GONE);
			else
			{
				setSplitButtonVisibility(View.VISIBLE);
				setSplitAreaIcon(mCurrentScreenSplit);
			}
			setLayoutButtonVisibility(View.GONE);
		}
		else
		{
			setSplitButtonVisibility(View.GONE);
			setLayoutButtonVisibility(View.GONE);
		}
		
		// The context must be a MainActivity for this cast to succeed.
		boolean isMirror = ((MainActivity)mContext).inScreenMirroring();
		
		// default is listed first, but Java still matches the numbered cases below first; unlisted
		// IDs get the rotate-only layout.
		switch(fragmentID)
		{
			default:
				show();
				// Posted after show, so the layout change is handled before the visibility
				// messages that SHOW itself posts.
				mHandler.sendEmptyMessage(FooterBar.WHAT_SET_FOOTER_BAR_DEFAULT);
				setPlayStatus(isPlay);
	            // The disable message comes after setPlayStatus so that it is handled after the
	            // play-status case re-enables play. Example: isPlay true while mirroring leaves
	            // play disabled with the stop-disabled image, and a long toast is shown.
	            if(isPlay && isMirror)
				{
					mHandler.sendEmptyMessage(FooterBar.WHAT_SET_PLAY_DISABLE);	
					Toast.makeText(mContext, "You are still in mirroring. To stop it, please back to mirroring function.", Toast.LENGTH_LONG).show();
				}
				break;
			case 15:
				show();
				mHandler.sendEmptyMessage(FooterBar.WHAT_SET_FOOTER_BAR_BROWSER);
				setPlayStatus(isPlay);
				if(isPlay && isMirror)
				{
					mHandler.sendEmptyMessage(FooterBar.WHAT_SET_PLAY_DISABLE);	
					Toast.makeText(mContext, "You are still in mirroring. To stop it, please back to mirroring function.", Toast.LENGTH_LONG).show();
				}
				break;
			case 23:
				show();
				mHandler.sendEmptyMessage(FooterBar.WHAT_SET_FOOTER_BAR_CAMERA);
				setPlayStatus(isPlay);
	            if(isPlay && isMirror)
				{
					mHandler.sendEmptyMessage(FooterBar.WHAT_SET_PLAY_DISABLE);	
					Toast.makeText(mContext, "You are still in mirroring. To stop it, please back to mirroring function.", Toast.LENGTH_LONG).show();
				}
				break;
			case 14:
				show();
				mHandler.sendEmptyMessage(FooterBar.WHAT_SET_FOOTER_BAR_VIDEO);
				setPlayStatus(isPlay);
                if(isPlay && isMirror)
				{
					mHandler.sendEmptyMessage(FooterBar.WHAT_SET_PLAY_DISABLE);	
					Toast.makeText(mContext, "You are still in mirroring. To stop it, please back to mirroring function.", Toast.LENGTH_LONG).show();
				}
				break;
			// The mirroring layout posts the play status but never disables play and shows no
			// toast.
			case 4:
				show();
				mHandler.sendEmptyMessage(FooterBar.WHAT_SET_FOOTER_BAR_SCREEN_MIRRORING);
				setPlayStatus(isPlay);
				break;
			// These IDs hide the footer and annotation bars and post no layout or play status.
			case 3:
			case 5:
			case 8:
			case 16:
			case 21:
			case 22:
				hide();
				break;
		}					
	}

	@Override
	public void onClick(View v)
	{
		// The view id chooses the callback; a callback that was not registered makes that click do
		// nothing, except play while mirroring.
		int id = v.getId();
		switch(id)
		{
			case R.id.camera_change:
			// Camera change and flash share mOnCameraListener, which receives the clicked view to
			// tell them apart.
			case R.id.camera_flash:
				if(mOnCameraListener != null)
					mOnCameraListener.onClick(v);
				break;
			case R.id.rotate:
				Log.d(TAG, "palette rotate");
				if(mOnPhotoFunctionClickListener != null)
					mOnPhotoFunctionClickListener.onClick(v, 2, id);
				break;
			case R.id.slide_show:
				if(mOnPhotoFunctionClickListener != null)
					mOnPhotoFunctionClickListener.onClick(v, FooterBarBase.ANNOTATION_SLIDE_SHOW_INDEX, id);
				break;
			case R.id.annotation_btn:
				// 開啟標記模式
				mAnno_SelectedTool.callOnClick();
				break;
			case R.id.favorite:
				Log.d(TAG, "Browser Favorite");
				if(mOnBrowserListener != null)
					mOnBrowserListener.onClick(v);
				break;
            case R.id.pause:
				if(mOnVideoListener != null)
                {
                    // A selected pause sends (true, false, false) and an unselected one sends
                    // (false, true, false); the selection itself is changed by the VIDEO_PLAY and
                    // VIDEO_PAUSE cases, not here.
                    if(v.isSelected()){
						mOnVideoListener.setPlayStatus(true, false, false);
					}
                    else{
						mOnVideoListener.setPlayStatus(false, true, false);
					}
				}
				break;
            case R.id.play:
				Log.d("AWSENDER", "VitaliFooterBar::onClick play");
				// While screen mirroring is active, every play click goes to the WPS listener and
				// never to the video listener.
				if(((MainActivity)mContext).inScreenMirroring())
				{
					mWPSFunctionListener.onClick(v);
				}
				else{
					if(mOnVideoListener != null)
	                {
						// A selected play sends (false, false, true) and an unselected one sends
						// (true, false, false); without a video listener, the click goes to the
						// WPS listener.
						if(v.isSelected())
							mOnVideoListener.setPlayStatus(false, false, true);
						else
							mOnVideoListener.setPlayStatus(true, false, false);
					}
					else if(mWPSFunctionListener != null)
						mWPSFunctionListener.onClick(v);
				}
				break;
            case R.id.mute:
				Log.d(TAG, "Video Mute");
				// The video listener gets the selection from before the click, and setMuteStatus
				// then posts the opposite value. Example: unselected mute passes false, then posts
				// true, which selects mute and disables the volume bar.
				if(mOnVideoListener != null)
					mOnVideoListener.setMuteStatus(v.isSelected());
				setMuteStatus(!v.isSelected());
				break;
			case R.id.next_page:
				Log.d(TAG, "next_page");
				if(mOnBrowserListener != null)
					mOnBrowserListener.onClick(v);
				break;
            case R.id.privous_page:
				Log.d(TAG, "privous_page");
				if(mOnBrowserListener != null)
					mOnBrowserListener.onClick(v);
				break;
            case R.id.split_option:
			case R.id.layout_option:
				// Split and layout share mOnScreenSplitListener, which gets the view to tell them
				// apart.
				if(mOnScreenSplitListener != null)
					mOnScreenSplitListener.onClick(v);
				break;
			default:
				break;
		}		
	}

	@Override
	public boolean onLongClick(View v)
	{
		int id = v.getId();
		switch(id)
		{
			case R.id.play:
				// Returns the WPS callback's result, so that callback decides whether the long
				// click is consumed; without one it returns false.
				if(mWPSFunctionLongClickListener != null)
					return mWPSFunctionLongClickListener.onLongClick(v);
				else
					return false;
		}
		return false;
	}
	/**
	 * 依目前的設定更新圖示後展開標註功能列，第一次開啟時進入標註模式
	 */
	private final View.OnClickListener mOnMainFunctionListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Restores every palette icon from PaletteConfig before the function bar slides open,
			// so the bar reflects settings changed elsewhere.
			int color = mPaletteConfig.getColor();
			int penOrEraserOrHighlighter = mPaletteConfig.getPenOrEraserOrHighlighter();
			int strokeSize = mPaletteConfig.getStrokeSize();
			
			setPencilTypeIcon(color, penOrEraserOrHighlighter);
			setPencilColorIcon(color);
			setPencilSizeIcon(strokeSize);
			setPencilType(penOrEraserOrHighlighter);
			// On the first open this runs while mIsOpenAnnotation is still false, so a stored
			// eraser code 2 becomes pencil code 0 before the flag is set below; on later clicks
			// the eraser is kept.
			setPenOrEraserOrHighlightSelected(v.getContext());
			mAnno_FunctionBarViewFlipper.setInAnimation(v.getContext(), R.anim.slide_in_right);
			mAnno_FunctionBarViewFlipper.setOutAnimation(v.getContext(), R.anim.slide_in_right);
			// Each click advances the function-bar flipper by one child, wrapping after the last;
			// setPaletteDefault and hidePaletteBar return it to child 0.
			mAnno_FunctionBarViewFlipper.showNext();
			
			// Only the first click after an exit removes the bottom padding, notifies
			// mOnOpenAnnotationListener and sets the flag; later clicks only flip the bar.
			if(!mIsOpenAnnotation)
			{
				// 開啟標記模式
				mAnnotationBarLayout.setPadding(0, 0, 0, 0);
				mOnOpenAnnotationListener.onClick(v);
				mIsOpenAnnotation = true;
			}
		}
	};

	/**
	 * 標註功能列按鈕的處理，結果回傳給mPaletteCallback
	 */
	private final View.OnClickListener mPaletteListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Must run before the switch: it shows the pencil, color and size buttons again and
			// collapses the other sub-bars, and the case then hides only the clicked button.
			setFocusedFunction(v);
			switch(v.getId())
			{
				case R.id.palette_pencil:
					mAnnotationPencilTypeBarLayout.setVisibility(View.VISIBLE);
					// INVISIBLE keeps the button's space, so the remaining palette buttons stay
					// where they are while the sub-bar is open.
					v.setVisibility(View.INVISIBLE);
					// This replaces the slide_in_top in-animation set by setFocusedFunction; the
					// out-animation stays slide_in_top.
					mAnno_PencilTypeViewFlipper.setInAnimation(v.getContext(), R.anim.slide_in_bottom);
					mAnno_PencilTypeViewFlipper.setDisplayedChild(1);
					// The second argument identifies the action: 0 pencil, 1 color, 2 size, 3
					// eraser, 4 clear, 5 save and 6 exit, and the current tool code is passed as
					// the third.
					mPaletteCallback.onClick(v, 0, mPaletteConfig.getPenOrEraserOrHighlighter());
					break;
				case R.id.palette_color:
					mAnnotationPencilColorBarLayout.setVisibility(View.VISIBLE);
					v.setVisibility(View.INVISIBLE);
					mAnno_PencilColorViewFlipper.setInAnimation(v.getContext(), R.anim.slide_in_bottom);
					mAnno_PencilColorViewFlipper.setDisplayedChild(1);
					mPaletteCallback.onClick(v, 1, mPaletteConfig.getPenOrEraserOrHighlighter());
					break;
				case R.id.palette_size:
					mAnnotationPencilSizeBarLayout.setVisibility(View.VISIBLE);
					v.setVisibility(View.INVISIBLE);
					mAnno_PencilSizeViewFlipper.setInAnimation(v.getContext(), R.anim.slide_in_bottom);
					mAnno_PencilSizeViewFlipper.setDisplayedChild(1);
					mPaletteCallback.onClick(v, 2, mPaletteConfig.getPenOrEraserOrHighlighter());
					break;
				case R.id.palette_clear:
					mPaletteCallback.onClick(v, 4, mPaletteConfig.getPenOrEraserOrHighlighter());
					break;
				case R.id.palette_save:
					mPaletteCallback.onClick(v, 5, mPaletteConfig.getPenOrEraserOrHighlighter());
					break;
				case R.id.palette_eraser:
					// The eraser stores tool 2 but leaves mPencilTypeConfig alone, so a later
					// color choice returns to the previous pen kind.
					if(!v.isSelected())
					{
						v.setSelected(true);
					}

					mPaletteConfig.setPenOrEraserOrHighlight(2);
					mAnno_Pencil.setSelected(false); //橡皮擦不用選取
					mAnno_Color.setSelected(false);	 //橡皮擦不用選取
					mAnno_Size.setSelected(false);	 //橡皮擦不用選取
					mAnno_SelectedTool.setImageResource(R.drawable.vitali_annotation_btn_icon_eraser);
					if(!mAnno_SelectedTool.isSelected())
					{
						mAnno_SelectedTool.setSelected(true);
					}
					mPaletteCallback.onClick(v, 3, mPaletteConfig.getPenOrEraserOrHighlighter());
					break;
				case R.id.palette_exit:
					// Resets the palette and clears the flag before calling the callback, so the
					// callback already sees annotation mode closed.
					setPaletteDefault(v.getContext());
					mIsOpenAnnotation = false;
					mAnnotationBarLayout.setPadding(0, 0, 0, mContext.getResources().getDimensionPixelOffset(R.dimen.VITALI_FOOTER_BAR_HEIGHT));
					mPaletteCallback.onClick(v, 6, mPaletteConfig.getPenOrEraserOrHighlighter());
					break;
			}
		}
	};
	
	private final View.OnClickListener mPencilAndHighLighterListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			Context context = view.getContext();
			// Only the clicked pen button is selected here; setPenOrEraserOrHighlightSelected then
			// deselects the other three through the matching setPenSelected-style helper.
			mAnno_Eraser.setSelected(false);
			view.setSelected(true);
			switch(view.getId())
			{
				case R.id.pencil:
					// Button to code: pencil 0, pencil_1 1, highlighter 3, highlighter_1 4; the
					// code is written to both PaletteConfig and mPencilTypeConfig.
					mPaletteConfig.setPenOrEraserOrHighlight(0);
					mPencilTypeConfig = 0;
					break;
				case R.id.highlighter:
					mPaletteConfig.setPenOrEraserOrHighlight(3);
					mPencilTypeConfig = 3;
					break;
				case R.id.pencil_1:
					mPaletteConfig.setPenOrEraserOrHighlight(1);
					mPencilTypeConfig = 1;
					break;
				case R.id.highlighter_1:
					mPaletteConfig.setPenOrEraserOrHighlight(4);
					mPencilTypeConfig = 4;
					break;
			}
			setPenOrEraserOrHighlightSelected(context);
			// The callback fires twice per pen choice: once inside
			// setPenOrEraserOrHighlightSelected with a null view, then here with the clicked view.
			mPencilAndHighLighterCallback.onClick(view, mPaletteConfig.getPenOrEraserOrHighlighter());
			mAnno_PencilTypeViewFlipper.setInAnimation(view.getContext(), R.anim.slide_in_top);
			mAnno_PencilTypeViewFlipper.setOutAnimation(view.getContext(), R.anim.slide_in_top);
			// Switching to child 0 closes the pen-type sub-bar after the choice.
			mAnno_PencilTypeViewFlipper.setDisplayedChild(0);
		}
	};

	private final View.OnClickListener mColorListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			//清除其他功能按鈕的反白效果
			mAnno_Eraser.setSelected(false);
			// All three color buttons are deselected first, so exactly one of them stays selected
			// after the click.
			mColorRedButton.setSelected(false);
			mColorYellowButton.setSelected(false);
			mColorBlueButton.setSelected(false);
			view.setSelected(true);
			switch(view.getId())
			{
				case R.id.palette_red:
					mPaletteConfig.setColor(1001);
					mAnno_Color.setImageResource(R.drawable.vitali_annotation_btn_icon_cor_red);
					mSizeAndColorCallback.onClick(view, 1001);
					break;
				case R.id.palette_yellow:
					mPaletteConfig.setColor(1003);
					mAnno_Color.setImageResource(R.drawable.vitali_annotation_btn_icon_cor_yellow);
					mSizeAndColorCallback.onClick(view, 1003);
					break;
				case R.id.palette_blue:
					mPaletteConfig.setColor(1005);
					mAnno_Color.setImageResource(R.drawable.vitali_annotation_btn_icon_cor_blue);
					mSizeAndColorCallback.onClick(view, 1005);
					break;
			}
			mAnno_Color.setVisibility(View.VISIBLE);
			// This leaves eraser mode. Example: choose pencil_1 (1), then the eraser (2), then
			// yellow: the tool is set back to 1 and the icon becomes the yellow pencil_1 image.
			mPaletteConfig.setPenOrEraserOrHighlight(mPencilTypeConfig);
			mPencilAndHighLighterCallback.onClick(view, mPencilTypeConfig);
			
			int color = mPaletteConfig.getColor();
			setPencilTypeIcon(color, mPencilTypeConfig);
			setPenOrEraserOrHighlightSelected(view.getContext());
			mAnno_PencilColorViewFlipper.setInAnimation(view.getContext(), R.anim.slide_in_top);
			mAnno_PencilColorViewFlipper.setOutAnimation(view.getContext(), R.anim.slide_in_top);
			mAnno_PencilColorViewFlipper.setDisplayedChild(0);
		}
	};

	private final View.OnClickListener mSizeListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// As with colors, all three size buttons are deselected first so that only the clicked
			// one stays selected.
			mSmallSizeButton.setSelected(false);
			mMediumSizeButton.setSelected(false);
			mBigSizeButton.setSelected(false);
			view.setSelected(true);
			switch(view.getId())
			{
				case R.id.palette_size_1:
					mPaletteConfig.setStrokeSize(1);
					mAnno_Size.setImageResource(R.drawable.vitali_annotation_btn_icon_size_1);
					mSizeAndColorCallback.onClick(view, 1);
					break;
				case R.id.palette_size_2:
					mPaletteConfig.setStrokeSize(2);
					mAnno_Size.setImageResource(R.drawable.vitali_annotation_btn_icon_size_2);
					mSizeAndColorCallback.onClick(view, 2);
					break;
				case R.id.palette_size_3:
					mPaletteConfig.setStrokeSize(3);
					mAnno_Size.setImageResource(R.drawable.vitali_annotation_btn_icon_size_3);
					mSizeAndColorCallback.onClick(view, 3);
					break;
			}
			// The size button is made visible again because mPaletteListener hid it when the
			// sub-bar opened.
			mAnno_Size.setVisibility(View.VISIBLE);
			mAnno_PencilSizeViewFlipper.setInAnimation(view.getContext(), R.anim.slide_in_top);
			mAnno_PencilSizeViewFlipper.setOutAnimation(view.getContext(), R.anim.slide_in_top);
			mAnno_PencilSizeViewFlipper.setDisplayedChild(0);
		}
	};
	
	/**
	 * Sets slide_in_top on all three sub-bar flippers, then returns to child 0 every sub-bar
	 * except the one belonging to the clicked button; any other button collapses all three.
	 */
	private void setFocusedFunction(View v)
	{
		mAnno_PencilTypeViewFlipper.setInAnimation(v.getContext(), R.anim.slide_in_top);
		mAnno_PencilTypeViewFlipper.setOutAnimation(v.getContext(), R.anim.slide_in_top);
		mAnno_PencilColorViewFlipper.setInAnimation(v.getContext(), R.anim.slide_in_top);
		mAnno_PencilColorViewFlipper.setOutAnimation(v.getContext(), R.anim.slide_in_top);
		mAnno_PencilSizeViewFlipper.setInAnimation(v.getContext(), R.anim.slide_in_top);
		mAnno_PencilSizeViewFlipper.setOutAnimation(v.getContext(), R.anim.slide_in_top);
		switch(v.getId())
		{
			case R.id.palette_pencil:
				mAnno_PencilColorViewFlipper.setDisplayedChild(0);
				mAnno_PencilSizeViewFlipper.setDisplayedChild(0);
				break;
			case R.id.palette_color:
				mAnno_PencilTypeViewFlipper.setDisplayedChild(0);
				mAnno_PencilSizeViewFlipper.setDisplayedChild(0);
				break;
			case R.id.palette_size:
				mAnno_PencilTypeViewFlipper.setDisplayedChild(0);
				mAnno_PencilColorViewFlipper.setDisplayedChild(0);
				break;
			default:
				mAnno_PencilTypeViewFlipper.setDisplayedChild(0);
				mAnno_PencilColorViewFlipper.setDisplayedChild(0);
				mAnno_PencilSizeViewFlipper.setDisplayedChild(0);
				break;
		}
		mAnno_Pencil.setVisibility(View.VISIBLE);
		mAnno_Color.setVisibility(View.VISIBLE);
		mAnno_Size.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Same collapse as hidePaletteBar, and only when the function bar is not at child 0; the tool
	 * icon is always reset to the plain pencil and unselected. PaletteConfig and mIsOpenAnnotation
	 * are not touched.
	 */
	private void setPaletteDefault(Context context)
	{
		if(mAnno_FunctionBarViewFlipper.getDisplayedChild() != 0)
		{
			mAnno_FunctionBarViewFlipper.setInAnimation(context, R.anim.slide_in_left);
			mAnno_FunctionBarViewFlipper.setOutAnimation(context, R.anim.slide_in_left);
			mAnno_FunctionBarViewFlipper.setDisplayedChild(0);
			mAnno_Pencil.setVisibility(View.VISIBLE);
			mAnno_Color.setVisibility(View.VISIBLE);
			mAnno_Size.setVisibility(View.VISIBLE);
			mAnno_PencilTypeViewFlipper.setInAnimation(context, R.anim.slide_in_top);
			mAnno_PencilTypeViewFlipper.setOutAnimation(context, R.anim.slide_in_top);
			mAnno_PencilTypeViewFlipper.setDisplayedChild(0);
			mAnno_PencilColorViewFlipper.setInAnimation(context, R.anim.slide_in_top);
			mAnno_PencilColorViewFlipper.setOutAnimation(context, R.anim.slide_in_top);
			mAnno_PencilColorViewFlipper.setDisplayedChild(0);
			mAnno_PencilSizeViewFlipper.setInAnimation(context, R.anim.slide_in_top);
			mAnno_PencilSizeViewFlipper.setOutAnimation(context, R.anim.slide_in_top);
			mAnno_PencilSizeViewFlipper.setDisplayedChild(0);
		}		
		mAnno_SelectedTool.setImageResource(R.drawable.vitali_annotation_btn_icon_pencil);
		mAnno_SelectedTool.setSelected(false);
	}

	/**
	 * Collapses the function bar and the sub-bars without changing the selected-tool icon or its
	 * selection.
	 */
	private void hidePaletteBar(Context context)
	{
		if(mAnno_FunctionBarViewFlipper.getDisplayedChild() != 0)
		{
			mAnno_FunctionBarViewFlipper.setInAnimation(context, R.anim.slide_in_left);
			mAnno_FunctionBarViewFlipper.setOutAnimation(context, R.anim.slide_in_left);
			mAnno_FunctionBarViewFlipper.setDisplayedChild(0);
			mAnno_Pencil.setVisibility(View.VISIBLE);
			mAnno_Color.setVisibility(View.VISIBLE);
			mAnno_Size.setVisibility(View.VISIBLE);
			mAnno_PencilTypeViewFlipper.setInAnimation(context, R.anim.slide_in_top);
			mAnno_PencilTypeViewFlipper.setOutAnimation(context, R.anim.slide_in_top);
			mAnno_PencilTypeViewFlipper.setDisplayedChild(0);
			mAnno_PencilColorViewFlipper.setInAnimation(context, R.anim.slide_in_top);
			mAnno_PencilColorViewFlipper.setOutAnimation(context, R.anim.slide_in_top);
			mAnno_PencilColorViewFlipper.setDisplayedChild(0);
			mAnno_PencilSizeViewFlipper.setInAnimation(context, R.anim.slide_in_top);
			mAnno_PencilSizeViewFlipper.setOutAnimation(context, R.anim.slide_in_top);
			mAnno_PencilSizeViewFlipper.setDisplayedChild(0);
		}
	}

	/**
	 * 依目前的設定更新鉛筆/螢光筆的選取狀態，標註模式未開啟時橡皮擦會改回鉛筆
	 * @param context
	 */
	private void setPenOrEraserOrHighlightSelected(Context context)
	{
		// Normalises the stored tool, then updates the pen buttons, the palette pencil button and
		// the selected-tool icon to match it.
		int penOrEraserOrHighlight = mPaletteConfig.getPenOrEraserOrHighlighter();
		int color = mPaletteConfig.getColor();		
		Log.v("AWSENDER", "setPenOrEraserOrHighlightSelected penOrEraserOrHighlight = " + penOrEraserOrHighlight);
		// The eraser is dropped only while annotation mode is closed, which happens when
		// mOnMainFunctionListener runs on the first open.
		if(penOrEraserOrHighlight == 2 && !mIsOpenAnnotation)
		{
			mAnno_Eraser.setSelected(false);
			penOrEraserOrHighlight = 0;
		}
		mPaletteConfig.setPenOrEraserOrHighlight(penOrEraserOrHighlight);
		// The null view tells the callback that the change did not come from a click.
		mPencilAndHighLighterCallback.onClick(null, penOrEraserOrHighlight);
		
		if(penOrEraserOrHighlight == 0)
			setPenSelected(context);
		else if(penOrEraserOrHighlight == 1)
			setOneStrokePenSelected(context);
		else if(penOrEraserOrHighlight == 3)
			setHighlightSelected(context);
		else if(penOrEraserOrHighlight == 4)
			setOneStrokeHighlightSelected(context);
		
		mAnno_Pencil.setVisibility(View.VISIBLE);
		// With the eraser active, no pen helper runs and the pencil button is deselected;
		// setPencilTypeIcon with code 2 then changes no icon, so the eraser icon set by
		// mPaletteListener stays.
		if(penOrEraserOrHighlight != 2)
		{
			mAnno_Pencil.setSelected(true);
		}
		else
		{
			mAnno_Pencil.setSelected(false);
		}
		if(!mAnno_SelectedTool.isSelected())
			mAnno_SelectedTool.setSelected(true);
		
		// This runs after the pen helpers and replaces their plain icons with the colored variant
		// for the current color.
		setPencilTypeIcon(color, penOrEraserOrHighlight);
	}
	
	/**
	 * The four pen helpers below differ only in which pen button is selected and which plain icon
	 * they set; the context parameter is not used.
	 */
	private void setPenSelected(Context context)
	{				
		Log.d("AWSENDER", "FooterBar::setPenSelected");
		mPencilButton.setSelected(true);
		mPencilOneButton.setSelected(false);
		mHighlighterButton.setSelected(false);
		mHighlighterOneButton.setSelected(false);
		mAnno_Pencil.setImageResource(R.drawable.vitali_annotation_btn_icon_pencil);
		if(!mAnno_Pencil.isSelected())
			mAnno_Pencil.setSelected(true);
		mAnno_SelectedTool.setImageResource(R.drawable.vitali_annotation_btn_icon_pencil);
		if(!mAnno_SelectedTool.isSelected())
			mAnno_SelectedTool.setSelected(true);
	}
	
	private void setOneStrokePenSelected(Context context)
	{				
		Log.d("AWSENDER", "FooterBar::setOneStrokePenSelected");
		mPencilOneButton.setSelected(true);		
		mPencilButton.setSelected(false);
		mHighlighterButton.setSelected(false);
		mHighlighterOneButton.setSelected(false);
		mAnno_Pencil.setImageResource(R.drawable.vitali_annotation_btn_icon_pencil_1);
		if(!mAnno_Pencil.isSelected())
			mAnno_Pencil.setSelected(true);
		mAnno_SelectedTool.setImageResource(R.drawable.vitali_annotation_btn_icon_pencil_1);
		if(!mAnno_SelectedTool.isSelected())
			mAnno_SelectedTool.setSelected(true);
	}
	
	private void setHighlightSelected(Context context)
	{
		Log.d("AWSENDER", "FooterBar::setHighlightSelected");
		mHighlighterButton.setSelected(true);		
		mPencilButton.setSelected(false);
		mPencilOneButton.setSelected(false);
		mHighlighterOneButton.setSelected(false);
		mAnno_Pencil.setImageResource(R.drawable.vitali_annotation_btn_icon_highlighter);
		if(!mAnno_Pencil.isSelected())
			mAnno_Pencil.setSelected(true);
		mAnno_SelectedTool.setImageResource(R.drawable.vitali_annotation_btn_icon_highlighter);
		if(!mAnno_SelectedTool.isSelected())
			mAnno_SelectedTool.setSelected(true);
	}
	
	private void setOneStrokeHighlightSelected(Context context)
	{
		Log.d("AWSENDER", "FooterBar::setOneStrokeHighlightSelected");
		mHighlighterOneButton.setSelected(true);		
		mPencilButton.setSelected(false);
		mPencilOneButton.setSelected(false);
		mHighlighterButton.setSelected(false);
		mAnno_Pencil.setImageResource(R.drawable.vitali_annotation_btn_icon_highlighter_1);
		if(!mAnno_Pencil.isSelected())
			mAnno_Pencil.setSelected(true);
		mAnno_SelectedTool.setImageResource(R.drawable.vitali_annotation_btn_icon_highlighter_1);
		if(!mAnno_SelectedTool.isSelected())
			mAnno_SelectedTool.setSelected(true);
	}

    /**
     * Sets the colored icon on both the palette pencil button and the selected-tool button. The
     * parameter hides the field of the same name, which is not read here.
     */
    private void setPencilTypeIcon(int color, int mPencilTypeConfig)
    {
		Log.d("AWSENDER", "FooterBar::setPencilTypeIcon color=" + color + ", type=" + mPencilTypeConfig);
    	switch(color)
    	{
    	// Any color other than 1003 or 1005 falls into the red icons. A tool code without a
    	// branch, such as 2, leaves both icons unchanged.
    	case 1001:
		default:
    		if(mPencilTypeConfig == 0)
    		{
    			mAnno_Pencil.setImageResource(R.drawable.vitali_annotation_btn_icon_pencil_red);
    			mAnno_SelectedTool.setImageResource(R.drawable.vitali_annotation_btn_icon_pencil_red);
    		}
    		else if(mPencilTypeConfig == 1)
    		{
    			mAnno_Pencil.setImageResource(R.drawable.vitali_annotation_btn_icon_pencil_1_red);
    			mAnno_SelectedTool.setImageResource(R.drawable.vitali_annotation_btn_icon_pencil_1_red);
    		}
    		else if(mPencilTypeConfig == 3)
    		{
    			mAnno_Pencil.setImageResource(R.drawable.vitali_annotation_btn_icon_highlighter_red);
    			mAnno_SelectedTool.setImageResource(R.drawable.vitali_annotation_btn_icon_highlighter_red);
    		}
    		else if(mPencilTypeConfig == 4)
    		{
    			mAnno_Pencil.setImageResource(R.drawable.vitali_annotation_btn_icon_highlighter_1_red);
    			mAnno_SelectedTool.setImageResource(R.drawable.vitali_annotation_btn_icon_highlighter_1_red);
    		}
    		break;
    	case 1003:
    		if(mPencilTypeConfig == 0)
    		{
    			mAnno_Pencil.setImageResource(R.drawable.vitali_annotation_btn_icon_pencil_yellow);
    			mAnno_SelectedTool.setImageResource(R.drawable.vitali_annotation_btn_icon_pencil_yellow);
    		}
    		else if(mPencilTypeConfig == 1)
    		{
    			mAnno_Pencil.setImageResource(R.drawable.vitali_annotation_btn_icon_pencil_1_yellow);
    			mAnno_SelectedTool.setImageResource(R.drawable.vitali_annotation_btn_icon_pencil_1_yellow);
    		}
    		else if(mPencilTypeConfig == 3)
    		{
    			mAnno_Pencil.setImageResource(R.drawable.vitali_annotation_btn_icon_highlighter_yellow);
    			mAnno_SelectedTool.setImageResource(R.drawable.vitali_annotation_btn_icon_highlighter_yellow);
    		}
    		else if(mPencilTypeConfig == 4)
    		{
    			mAnno_Pencil.setImageResource(R.drawable.vitali_annotation_btn_icon_highlighter_1_yellow);
    			mAnno_SelectedTool.setImageResource(R.drawable.vitali_annotation_btn_icon_highlighter_1_yellow);
    		}
    		break;
    	case 1005:
    		if(mPencilTypeConfig == 0)
    		{
    			mAnno_Pencil.setImageResource(R.drawable.vitali_annotation_btn_icon_pencil_blue);
    			mAnno_SelectedTool.setImageResource(R.drawable.vitali_annotation_btn_icon_pencil_blue);
    		}
    		else if(mPencilTypeConfig == 1)
    		{
    			mAnno_Pencil.setImageResource(R.drawable.vitali_annotation_btn_icon_pencil_1_blue);
    			mAnno_SelectedTool.setImageResource(R.drawable.vitali_annotation_btn_icon_pencil_1_blue);
    		}
    		else if(mPencilTypeConfig == 3)
    		{
    			mAnno_Pencil.setImageResource(R.drawable.vitali_annotation_btn_icon_highlighter_blue);
    			mAnno_SelectedTool.setImageResource(R.drawable.vitali_annotation_btn_icon_highlighter_blue);
    		}
    		else if(mPencilTypeConfig == 4)
    		{
    			mAnno_Pencil.setImageResource(R.drawable.vitali_annotation_btn_icon_highlighter_1_blue);
    			mAnno_SelectedTool.setImageResource(R.drawable.vitali_annotation_btn_icon_highlighter_1_blue);
    		}
    		break;
    	
    	}
    }
	
	/**
	 * Only sets the selection for the matching color; clearing the other two is left to
	 * mColorListener. Unknown color codes change nothing.
	 */
	private void setPencilColorIcon(int color)
	{
		switch(color)
    	{
	    	case 1001:
	    		mAnno_Color.setImageResource(R.drawable.vitali_annotation_btn_icon_cor_red);
	    		mColorRedButton.setSelected(true);
	    		break;
	    	case 1003:
	    		mAnno_Color.setImageResource(R.drawable.vitali_annotation_btn_icon_cor_yellow);
	    		mColorYellowButton.setSelected(true);
	    		break;
	    	case 1005:
	    		mAnno_Color.setImageResource(R.drawable.vitali_annotation_btn_icon_cor_blue);
	    		mColorBlueButton.setSelected(true);
	    		break;
    	}
	}
	
	/**
	 * Only selects the matching size button; sizes outside 1 to 3 change nothing.
	 */
	private void setPencilSizeIcon(int size)
	{
		switch(size)
    	{
    		case 1:
    			mAnno_Size.setImageResource(R.drawable.vitali_annotation_btn_icon_size_1);
    			mSmallSizeButton.setSelected(true);
    			break;
    		case 2:
    			mAnno_Size.setImageResource(R.drawable.vitali_annotation_btn_icon_size_2);
    			mMediumSizeButton.setSelected(true);
    			break;
    		case 3:
    			mAnno_Size.setImageResource(R.drawable.vitali_annotation_btn_icon_size_3);
    			mBigSizeButton.setSelected(true);
    			break;
    	}
	}
	
	/**
	 * 記錄目前的筆型，橡皮擦時沿用已選取的筆型按鈕
	 */
	private void setPencilType(int pencilType)
	{
		// For the eraser, the pen buttons are checked in the order pencil, pencil_1, highlighter,
		// highlighter_1, and the first selected one gives the kind; with none selected, the kind
		// is 0.
		if(pencilType == 2)
		{
			if(mPencilButton.isSelected())
				mPencilTypeConfig = 0;
			else if(mPencilOneButton.isSelected())
				mPencilTypeConfig = 1;
			else if(mHighlighterButton.isSelected())
				mPencilTypeConfig = 3;
			else if(mHighlighterOneButton.isSelected())
				mPencilTypeConfig = 4;
			else
				mPencilTypeConfig = 0;
		}
		else
		{
			mPencilTypeConfig = pencilType;
		}
	}

    /**
     * Builds a StateListDrawable that shows idPressed while pressed, selected or activated and
     * idNormal otherwise, then sets it as the image of iv.
     */
    private void setImageStatusDrawable(ImageView iv, int idPressed, int idNormal){
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[] {android.R.attr.state_pressed}, mContext.getResources().getDrawable(idPressed));
        drawable.addState(new int[] {android.R.attr.state_selected}, mContext.getResources().getDrawable(idPressed));
        drawable.addState(new int[] {android.R.attr.state_activated}, mContext.getResources().getDrawable(idPressed));
        // The empty state set matches every state, so it must be added last; StateListDrawable
        // uses the first entry that matches.
        drawable.addState(new int[] {}, mContext.getResources().getDrawable(idNormal));
        iv.setImageDrawable(drawable);
    }

	@Override
	public ViewFlipper getViwerFlipper() {
		return null;
	}
}
