/*
 * A WebView that logs each touch event and hands it to an optional WiFiDocOnTouchListener before
 * its own handling.
 */
package com.telverel.wifidocutil;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebView;

public class Cus_WebView extends WebView {

	WiFiDocOnTouchListener m_onTouchListener = null;
	
	public Cus_WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override 
    public boolean onTouchEvent(MotionEvent event) { 
        Log.i("clint", "WiFiDocWebView onTouchEvent");
        // The listener's result is ignored; the return value comes from WebView's own touch
        // handling.
        if( m_onTouchListener!=null )
        	m_onTouchListener.onTouchEvent(event);
        return super.onTouchEvent(event); 
    }
     
    public void setWiFiDocOnTouchListener(WiFiDocOnTouchListener onTouchListener)
    {
    	m_onTouchListener = onTouchListener;
    }
	
}
