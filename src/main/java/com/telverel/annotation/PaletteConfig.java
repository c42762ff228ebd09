/*
 * Keeps the palette choices (tool mode, color code and stroke size) in a private preferences file
 * and in memory. Each setter updates the in-memory TemporalData mirror and queues a write with
 * apply. Each getter rereads the preference only when its static cached value differs from the
 * mirror. The first getInstance call loads all three values, and later calls return that instance
 * whatever context they pass.
 */
package com.telverel.annotation;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.util.Log;
import android.view.View;

public class PaletteConfig {

	String TAG = "AWSENDER";

	/**
	 * Tool codes stored under PREF_PENORERASER and accepted by setPenOrEraserOrHighlight.
	 */
	public static final int PEN = 0;
	public static final int PEN_1 = 1;     // one-stroke pen
	public static final int ERASER = 2;
	public static final int HIGHLIGHTER = 3;
	
	public static final int HIGHLIGHTER_1 = 4; // one-stroke highlighter

	/**
	 * Size codes, which match cases 1 to 3 of MyPaintingView.changeStrokeWidth.
	 */
	public static final int SMALL_SIZE = 1;
	public static final int MEDIUM_SIZE = 2;
	public static final int BIG_SIZE = 3;

	/**
	 * Color codes understood by MyPaintingView.changePenColor. getColor turns any other stored
	 * value into red.
	 */
	public static final int COLOR_RED_NUM = 1001;
	public static final int COLOR_YELLOW_NUM = 1003;
	public static final int COLOR_BLUE_NUM = 1005;
	
	public static final int DEFAULT_ANNOTATION = PEN;  // default annotation mode 
	
	public static final int PALETTE_OPEN = 0;
	public static final int PALETTE_CLOSE = 1;
	public static final int PALETTE_SHOW = 2;//only show no operation
	public static final int PALETTE_HIDE = 3;

	/**
	 * PREF_ALPHA is written true for both highlighter modes and false otherwise.
	 */
	public static final String PREF_PENORERASER = "pen_or_eraser";
	public static final String PREF_COLOR = "color";
	public static final String PREF_STROKE = "strokesize";
	public static final String PREF_ALPHA = "alpha";

	
	static PaletteConfig sPaletteConfig;
	private static SharedPreferences mSettings;
	private Editor mEditor;

	/**
	 * These stay at -1 until init loads them, so the first getter calls differ from the mirror and
	 * read the preferences.
	 */
	private static int mPenOrEraserOrHighlighter = -1;
	private static int mColor = -1;
	private static int mStrokeSize = -1;

	/**
	 * Mirrors the values most recently set in this process. The getters compare their caches
	 * against it.
	 */
	private static class TemporalData {

		int mPenOrEraserOrHighlighter;
		int mColor;
		int mStrokeSize;
	}

	private static TemporalData mTemporalData;

	private PaletteConfig(Context context) {
		Log.d(TAG, "constructor");

		sPaletteConfig = this;
		init(context);

	}

	public interface OnPaletteListener {

		public boolean onClick(View v, int type, int action);
	}

	public static PaletteConfig getInstance(Context context) {

		if (sPaletteConfig == null) {
			return new PaletteConfig(context);
		} else {

			return sPaletteConfig;
		}
	}

	private void init(Context context) {

		Log.d(TAG, "init()");

		if (mTemporalData == null) {

			mTemporalData = new TemporalData();
		}

		mSettings = context.getSharedPreferences("Presenter-Pref",
				Context.MODE_PRIVATE);
		mEditor = mSettings.edit();

		// On a first load the mirror holds 0 and the cache holds -1, so the getter reads the
		// preference. The mirror then takes the result, and later getter calls skip the read until
		// a setter changes the mirror.
		mPenOrEraserOrHighlighter = getPenOrEraserOrHighlighter();
		mTemporalData.mPenOrEraserOrHighlighter = mPenOrEraserOrHighlighter;

		mColor = getColor();
		mTemporalData.mColor = mColor;

		mStrokeSize = getStrokeSize();
		mTemporalData.mStrokeSize = mStrokeSize;

		Log.d(TAG, "pen or eraser  or highlighter: " + mPenOrEraserOrHighlighter + " color: "
				+ mColor + " stoke size: " + mStrokeSize);
	}


	private void setEraserMode() {

		// Writing only on a real change avoids queuing redundant preference updates. The setters
		// below follow the same rule.
		if (mTemporalData.mPenOrEraserOrHighlighter != PaletteConfig.ERASER) {
			mTemporalData.mPenOrEraserOrHighlighter = PaletteConfig.ERASER;
			mEditor.putBoolean(PREF_ALPHA, false);
			mEditor.putInt(PREF_PENORERASER,
					PaletteConfig.ERASER);
			mEditor.apply();

		}

	}

    /**
     * Codes that match no tool constant are ignored, and the stored mode is left unchanged.
     */
    public void setPenOrEraserOrHighlight(int chooseObject){

        Log.i("AWSENDER","setPenOrEraserOrHighlight selector = " + chooseObject);
        if(chooseObject == PaletteConfig.PEN){
            setPenMode();
        }else if(chooseObject == PaletteConfig.PEN_1){
            setOneStrokePenMode();
        } else if(chooseObject == PaletteConfig.ERASER){
            setEraserMode();
        }else if(chooseObject == PaletteConfig.HIGHLIGHTER){
            setHighlighterMode();
        }else if(chooseObject == PaletteConfig.HIGHLIGHTER_1){
            setOneStrokeHighLighterMode();
        }
    }


    // normal pencil mode
	private void setPenMode() {
		if (mTemporalData.mPenOrEraserOrHighlighter != PaletteConfig.PEN) {

			mTemporalData.mPenOrEraserOrHighlighter = PaletteConfig.PEN;
			mEditor.putBoolean(PREF_ALPHA, false);
			mEditor.putInt(PREF_PENORERASER,
					PaletteConfig.PEN);
			mEditor.apply();

		}
	}

    // one-stroke pencil mode
    private void setOneStrokePenMode(){
        if(mTemporalData.mPenOrEraserOrHighlighter != PaletteConfig.PEN_1){
            mTemporalData.mPenOrEraserOrHighlighter = PaletteConfig.PEN_1;
            mEditor.putBoolean(PREF_ALPHA, false);
            mEditor.putInt(PREF_PENORERASER,PaletteConfig.PEN_1);
            mEditor.apply();
        }
    }

    private void setHighlighterMode(){

        if (mTemporalData.mPenOrEraserOrHighlighter != PaletteConfig.HIGHLIGHTER) {

            mTemporalData.mPenOrEraserOrHighlighter = PaletteConfig.HIGHLIGHTER;
            mEditor.putBoolean(PREF_ALPHA, true);
            mEditor.putInt(PREF_PENORERASER, PaletteConfig.HIGHLIGHTER);
            mEditor.apply();
        }
    }


    // one-stroke highlighter
    private void setOneStrokeHighLighterMode(){

        if(mTemporalData.mPenOrEraserOrHighlighter != PaletteConfig.HIGHLIGHTER_1){
            mTemporalData.mPenOrEraserOrHighlighter = PaletteConfig.HIGHLIGHTER_1;
            mEditor.putBoolean(PREF_ALPHA,true);
            mEditor.putInt(PREF_PENORERASER,PaletteConfig.HIGHLIGHTER_1);
            mEditor.apply();
        }
    }

	/**
	 * Any value is stored without checking. The getter returns it as is.
	 */
	public void setStrokeSize(int type) {

		mTemporalData.mStrokeSize = type;
		mEditor.putInt(PREF_STROKE, type);
		mEditor.apply();
	}

	public void setColor(int color) {

		mTemporalData.mColor = color;

		mEditor.putInt(PREF_COLOR, color);
		mEditor.apply();
	}

	public int getPenOrEraserOrHighlighter() {

		// A setter changes only the mirror, so the cache now differs and the new value is read
		// back. apply updates the in-memory preferences at once, so the read sees it.
		if (mPenOrEraserOrHighlighter != mTemporalData.mPenOrEraserOrHighlighter) {

			mPenOrEraserOrHighlighter = mSettings.getInt(
					PREF_PENORERASER,
					PaletteConfig.PEN);
		}
		Log.i("AWSENDER","PaletteConfig::getPenOrEraserOrHighlighter mPenOrEraserOrHighlighter = "+mPenOrEraserOrHighlighter);
		return mPenOrEraserOrHighlighter;
	}

	public int getColor() {

		if (mColor != mTemporalData.mColor) {

			mColor = mSettings.getInt(PREF_COLOR,
					PaletteConfig.COLOR_RED_NUM);
		}

		// Guards against stored values that are not palette colors. For example, a stored 1002
		// becomes 1001.
		if(mColor != PaletteConfig.COLOR_RED_NUM  && mColor !=PaletteConfig.COLOR_YELLOW_NUM &&  mColor !=PaletteConfig.COLOR_BLUE_NUM){
			mColor = PaletteConfig.COLOR_RED_NUM;
		}
		
		Log.i("AWSENDER","PaletteConfig::getColor mColor = "+mColor);
		return mColor;
	}

	public int getStrokeSize() {

		if (mStrokeSize != mTemporalData.mStrokeSize) {

			// SMALL_SIZE is the fallback when no stroke size has been saved.
			mStrokeSize = mSettings.getInt(PREF_STROKE,
					PaletteConfig.SMALL_SIZE);
		}

		Log.i("AWSENDER","PaletteConfig::getStrokeSize mStrokeSize = "+mStrokeSize);
		return mStrokeSize;
	}

}
