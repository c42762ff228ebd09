/*
 * Owns one footer bar, created from the Context during construction, and forwards play-status and
 * UI updates to it. The static instance points at whichever constructor ran last.
 */
package com.telverel.footerbar;

import android.app.Fragment;
import android.content.Context;
import android.util.Log;

public class FooterBarContext {
	
	private static final String TAG = FooterBarContext.class.getSimpleName();
    static FooterBarContext sFooterBarContext = null;
    int mDevice =0;
    
    private FooterBarBase mFooterBar;
	
	//====================================================
	//Public method
	//====================================================
    static public FooterBarContext getInstance(Context context, int id) {
    	
    	// Only the first call's context and id are used; later calls return the stored instance
    	// and ignore both arguments.
    	if (sFooterBarContext == null)
    		return new FooterBarContext(context, id);
    	
    	return sFooterBarContext;
    }
    
	public FooterBarContext(Context context, int id) {
		Log.d(TAG, "constructor"); 
        mDevice = id;
        
        // Because the instance is published here, a second direct constructor call replaces the
        // object that getInstance returns.
        sFooterBarContext = this;
		init(context);
	}
	
	//====================================================
	//Initializer method
	//====================================================
	private void init(Context context) {
		
        Log.d(TAG, "init()");
		mFooterBar = new FooterBar(context);
	}
	
	//====================================================
    //Public method
    //====================================================
	public void setPlayStatus(boolean isPlaying) {
		mFooterBar.setPlayStatus(isPlaying);
	}
	
	public void updateFooterBarUI(int status, boolean mute, boolean isPlaying, byte layout, int volume_value, Fragment fragment) {
		mFooterBar.updateUI(status, mute, isPlaying, layout, volume_value, fragment);
	}
	
	public FooterBarBase getFooterBar() {
		return mFooterBar;
	}
}
