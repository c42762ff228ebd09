/*
 * Maps the device's screen size class to fixed text sizes for receiver items, folders, files and
 * settings titles. The constructor reads the screenLayout configuration once, masks it to the size
 * bits and stores one of the SCREEN_ constants. Each getter then switches on that stored value.
 * Only the small class gets the smaller size; normal, large, xlarge and an unrecognised size share
 * the larger one.
 */
package com.telverel.wifidocutil;

import android.content.Context;
import android.content.res.Configuration;

public class TypeSetting {

	/**
	 * Stays at SCREEN_UNDERDEFINE (4) when the masked size matches none of the four cases in the
	 * constructor, for example an undefined size.
	 */
	int mScreenSize = 4;
	
	
	final static int SCREEN_SMALL = 0;
	final static int SCREEN_NORMAL = 1;
	final static int SCREEN_LARGE = 2;
	final static int SCREEN_XLARGE = 3;
	final static int SCREEN_UNDERDEFINE = 4;
	
	int screenLayout = 0;
	Context mContext = null;
	
	public TypeSetting( Context context ) {
		mContext = context;
		
		
		screenLayout = mContext.getResources().getConfiguration().screenLayout;
		// The mask keeps only the size class and drops the other attributes packed into
		// screenLayout.
		screenLayout = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		
		switch (screenLayout){
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			mScreenSize = SCREEN_SMALL;
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			mScreenSize = SCREEN_NORMAL;
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			mScreenSize = SCREEN_LARGE;
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			mScreenSize = SCREEN_XLARGE;
			break;
		}
	}
	
	
	
	/**
	 * Example: a small screen gives 18; every other stored value gives 22. The first assignment is
	 * only the starting value, and each case of the switch overwrites it.
	 */
	public int getReceiverItemTitleTextSize(){
		int returnValue = 18;
		switch (mScreenSize){
		case SCREEN_SMALL:
			returnValue = 18;
			break;
		case SCREEN_NORMAL:
		case SCREEN_LARGE:
		case SCREEN_XLARGE:
		case SCREEN_UNDERDEFINE:
			returnValue = 22;
			break;
		}
		
		return returnValue;
	}
	
	/**
	 * Gives 12 on small screens and 15 otherwise.
	 */
	public int getReceiverItemIPTextSize(){
		int returnValue = 12;
		switch (mScreenSize){
		case SCREEN_SMALL:
			returnValue = 12;
			break;
			
		case SCREEN_NORMAL:
		case SCREEN_LARGE:
		case SCREEN_XLARGE:
		case SCREEN_UNDERDEFINE:
			returnValue = 15;
			break;
		}
		
		return returnValue;
	}
	

	/**
	 * Gives 12 on small screens and 18 otherwise; getFileTextSize returns the same pair.
	 */
	public int getFolderTextSize(){
		int returnValue = 12;
		switch (mScreenSize){
		case SCREEN_SMALL:
			returnValue = 12;
			break;
		case SCREEN_NORMAL:
		case SCREEN_LARGE:
		case SCREEN_XLARGE:
		case SCREEN_UNDERDEFINE:
			returnValue = 18;
			break;
		}
		
		return returnValue;
	}
	
	
	public int getFileTextSize(){
		int returnValue = 12;
		switch (mScreenSize){
		case SCREEN_SMALL:
			returnValue = 12;
			break;
		case SCREEN_NORMAL:
		case SCREEN_LARGE:
		case SCREEN_XLARGE:
		case SCREEN_UNDERDEFINE:
			returnValue = 18;
			break;
		}
		
		return returnValue;
	}
	
	
	/**
	 * Gives 22 on small screens and 25 otherwise.
	 */
	public int getSettingTitleTextSize(){
		int returnValue = 22;
		switch (mScreenSize){
		case SCREEN_SMALL:
			returnValue = 22;
			break;
		case SCREEN_NORMAL:
		case SCREEN_LARGE:
		case SCREEN_XLARGE:
		case SCREEN_UNDERDEFINE:
			returnValue = 25;
			break;
		}
		
		return returnValue;
	}

	
	public int getSettingSubTitleTextSize(){
		int returnValue = 13;
		switch (mScreenSize){
		case SCREEN_SMALL:
			returnValue = 13;
			break;
		case SCREEN_NORMAL:
		case SCREEN_LARGE:
		case SCREEN_XLARGE:
		case SCREEN_UNDERDEFINE:
			returnValue = 15;
			break;
		}
		
		return returnValue;
	}
	
	
	/**
	 * Gives 18 on small screens and 20 otherwise; the subtitle getter below gives 10 and 12.
	 */
	public int getSettingCopyRightTitleTextSize(){
		int returnValue = 18;
		switch (mScreenSize){
		case SCREEN_SMALL:
			returnValue = 18;
			break;
		case SCREEN_NORMAL:
		case SCREEN_LARGE:
		case SCREEN_XLARGE:
		case SCREEN_UNDERDEFINE:
			returnValue = 20;
			break;
		}
		
		return returnValue;
	}
	
	
	public int getSettingCopyRightSubTitleTextSize(){
		int returnValue = 10;
		switch (mScreenSize){
		case SCREEN_SMALL:
			returnValue = 10;
			break;
		case SCREEN_NORMAL:
		case SCREEN_LARGE:
		case SCREEN_XLARGE:
		case SCREEN_UNDERDEFINE:
			returnValue = 12;
			break;
		}
		
		return returnValue;
	}
	
}
