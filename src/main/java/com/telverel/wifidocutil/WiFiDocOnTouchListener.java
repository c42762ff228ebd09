package com.telverel.wifidocutil;

import android.view.MotionEvent;

/**
 * Hears every touch event Cus_WebView receives, before the WebView handles it. The return value
 * is not used: the WebView always gets the event as well.
 */
public interface WiFiDocOnTouchListener {
	boolean onTouchEvent(MotionEvent ev);
}
