/*
 * A Gallery whose onFling returns false without calling the base class, so Gallery's own fling
 * handling is skipped.
 */
package com.telverel.wifidocutil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class Cus_Gallery extends Gallery
{
	public Cus_Gallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public Cus_Gallery(Context context)
	{
		super(context);
	}
	
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocity_x, float velocity_y)
	{
		return false;
	}
}
