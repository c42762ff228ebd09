/*
 * Defines the abstract footer bar that the rest of the app drives. Subclasses show and hide it,
 * report its size, accept click, long-click and palette callbacks for its buttons, and reflect
 * video play, mute, volume and layout state. Integer constants identify which button or palette
 * entry fired, and the nested listener interfaces carry that index back to the caller.
 * FooterBarContext creates one concrete instance and hands it out through getFooterBar.
 */
package com.telverel.footerbar;

import android.app.Fragment;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

import com.telverel.annotation.PaletteConfig;

public abstract class FooterBarBase {
	
	/**
	 * Several constant groups reuse the same values: SIZE_AND_COLOR, PENCIL_AND_HIGHLIGHTER,
	 * PALETTE and PALETTE_COLOR are all 1. An index therefore only has meaning together with the
	 * listener that delivered it.
	 */
	public static final int SIZE_AND_COLOR = 1;
	
	public static final int ANNOTATION = 0;
	public static final int PENCIL_AND_HIGHLIGHTER = 1;
	public static final int TRANSPARENT = 4;

	public static final int ANNOTATION_PENCIL_INDEX = 0;
	public static final int ANNOTATION_SLIDE_SHOW_INDEX = 1;
	public static final int ANNOTATION_ROTATE_INDEX = 2;
	
	public static final int PALETTE = 1;

	public static final int PALETTE_COLOR = 1;
	public static final int PALETTE_SIZE = 2;
	public static final int PALETTE_ERASER = 3;
	public static final int PALETTE_CLEAR = 4;
	public static final int PALETTE_SAVE = 5;
	public static final int PALETTE_EXIT = 6;
	public static final int PALETTE_PENCIL = 0;

	/**
	 * The nine size-and-color indices form a grid where index = color * 3 + size. Red, green and
	 * blue are 0, 1 and 2, and small, medium and big are 0, 1 and 2. For example,
	 * MEDIUM_SIZE_GREEN_COLOR is 1 * 3 + 1 = 4.
	 */
	public static final int SMALL_SIZE_GREEN_COLOR = 3;
	public static final int SMALL_SIZE_RED_COLOR = 0;
	public static final int SMALL_SIZE_BLUE_COLOR = 6;

	public static final int MEDIUM_SIZE_GREEN_COLOR = 4;
	public static final int MEDIUM_SIZE_RED_COLOR = 1;
	public static final int MEDIUM_SIZE_BLUE_COLOR = 7;

	public static final int BIG_SIZE_GREEN_COLOR = 5;
	public static final int BIG_SIZE_RED_COLOR = 2;
	public static final int BIG_SIZE_BLUE_COLOR = 8;
	
	public interface OnFooterBarMainFunctionListener {
		public boolean onClick(View view, int index, long duration_time);
	}
	
	public interface OnSizeAndColorListener {
		public boolean onClick(View view, int index);
	}
	
	public interface OnPencilAndHighLighterListener {
		public boolean onClick(View view, int index);
	}
	
	public interface OnFooterBarPhotoFunctionListener {
		public boolean onClick(View view, int index, long duration_time);
	}
	
	public interface OnVideoListener {
		public void setPlayStatus(boolean isPlaying, boolean isLive, boolean isForward);
		public void setMuteStatus(boolean mute);
		public void setVolumeStatus(int newVolume);
	}
	
	abstract public void show();
	abstract public void hide();
	abstract public boolean isShowing();
    abstract public int getWidth();
    abstract public int getHeight();
  	abstract public void setFooterBarAnimation(Animation anim);
  	abstract public void setOnCameraListener(View.OnClickListener l);
	abstract public void setOnScreenSplitListener(View.OnClickListener l);
	abstract public void setSplitAreaIcon(byte layout);
	abstract public void setOnBrowserListener(View.OnClickListener l);
	abstract public void setOnWPSFunctionClickCallback(View.OnClickListener listener);
	abstract public void setOnWPSFunctionLongClickCallback(View.OnLongClickListener listener);
	abstract public void setOnOpenAnnotationModeCallback(View.OnClickListener l);
	abstract public void setRotateButtonVisibility(int option);
	abstract public void setOnPhotoFunctionClickCallback(OnFooterBarPhotoFunctionListener callback);
	abstract public void setOnVideoFunctionClickCallback(OnVideoListener callback);
	/**
	 * Takes the whole player and layout state in one call; FooterBarContext.updateFooterBarUI
	 * forwards its arguments here unchanged.
	 */
	abstract public void updateUI(int status, boolean mute, boolean isPlaying, byte layout, int volume_value, Fragment fragment);
	abstract public void setFooterBarVisiblity(int option);
	abstract public void setAnnotationBarVisiblity(int option);
	abstract public void setLayoutIcon(byte layout);
	abstract public void setSizeAndColorCallBack(OnSizeAndColorListener callback);
	abstract public void setPencilAndHighLighterCallback(OnPencilAndHighLighterListener callback);
	abstract public void hideAnnotationBar();
	abstract public void closeAnnotationBar();
	abstract public void setPaletteCallback(PaletteConfig.OnPaletteListener callback);
	abstract public void setPlayStatus(boolean isPlaying);
	abstract public void setMuteStatus(boolean mute);
	abstract public void setVideoPlayStatus(int video_play_statue);
	abstract public void setVolumnProgress(int progress);
	abstract public ViewFlipper getViwerFlipper();
}
