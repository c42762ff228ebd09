/*
 * An ImageView that records whether a bitmap has been set and logs, rather than propagates,
 * exceptions thrown while drawing.
 */
package com.telverel.wifidocutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class CusImageView extends ImageView {

	/**
	 * Set to true by setImageBitmap and not reset here; the two-argument constructor leaves it at
	 * its field default of false.
	 */
	boolean mIsBitmapLoaded = false;
	
	public CusImageView(Context context) {
		super(context);
		mIsBitmapLoaded = false;
	}
	
	public CusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }
	
	public boolean isBitmapLoaded(){
		return mIsBitmapLoaded;
	}

	
	public void setImageBitmap(Bitmap b){
		mIsBitmapLoaded = true;
		super.setImageBitmap(b);
	}
	
	/**
	 * Catching here keeps a failing draw from propagating out of the view's draw pass.
	 */
	protected void onDraw(Canvas canvas){
		try{
			super.onDraw(canvas);
		}catch(Exception e){
			Log.w("AWSENDER", "CusImageView"+e);
		}
	};
}
