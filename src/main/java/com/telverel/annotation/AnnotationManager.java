/*
 * Finds the drawing layout in the hosting activity and reports whether it is visible. One instance
 * is shared and tied to the last context passed in. getInstance builds a new instance whenever a
 * different context arrives. The constructor looks the layout up at once, so the context must be a
 * MainActivity whose content view already contains that layout.
 */
package com.telverel.annotation;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.R;

public class AnnotationManager {

	String TAG = "AWSENDER";
	Context mContext = null;
	private static AnnotationManager sAnnotationManager = null;
	
	LinearLayout mDrawingLayout = null;
	MyPaintingView mMyPainingView =null;
	
	private AnnotationManager(Context context) {
		mContext = context;
		sAnnotationManager = this;
		initView();
		
	}
	
	/**
	 * The constructor stores itself in sAnnotationManager; a new instance is created whenever
	 * the given context differs from the stored one.
	 */
	public static AnnotationManager getInstance(Context context) {

		if (sAnnotationManager == null || sAnnotationManager.mContext != context) {
			return new AnnotationManager(context);
		} else {	
			return sAnnotationManager;
		}
	}
	
	public boolean isDrawingLayoutVisible(){
		
		// Throws a NullPointerException if the lookup in initView found no layout.
		return (mDrawingLayout.getVisibility() == android.view.View.VISIBLE);
	}
	
	private void initView(){
		
		// The cast throws ClassCastException for any context that is not a MainActivity.
		mDrawingLayout = (LinearLayout) ((MainActivity) mContext).findViewById(R.id.DrawingLayout); 
		
		if(mDrawingLayout == null){
			Log.e(TAG,"AnnotationManager initView() mDrawingLayout = "+mDrawingLayout);
		}
	}
	
	
}
