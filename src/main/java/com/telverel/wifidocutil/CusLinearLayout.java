/*
 * A LinearLayout that reports each layout pass, with its changed flag and bounds, to an optional
 * callback.
 */
package com.telverel.wifidocutil;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class CusLinearLayout extends LinearLayout {

	public CusLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	} 
 
	@Override 
	protected void onLayout(boolean changed, int l, int t, int r, int b) { 
		// The callback runs before super.onLayout, so the children are not yet positioned for this
		// pass.
		if(callback!=null)
			callback.onLayoutDone(changed, l, t, r, b);
		super.onLayout(changed, l, t, r, b); 
	} 
	
	public void setOnLayoutDoneListener(onLayoutCallBack cb){
		callback = cb;  
	}
	onLayoutCallBack callback = null; 
	 
}
