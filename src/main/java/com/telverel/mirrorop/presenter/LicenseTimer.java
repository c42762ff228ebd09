/*
 * Counts down a fixed time and forwards only the finish to an optional listener; ticks do nothing.
 */
package com.telverel.mirrorop.presenter;

import android.os.CountDownTimer;

public class LicenseTimer extends CountDownTimer {
	
	OnFinishListener mOnFinishListener = null;
	
	public LicenseTimer(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}
	
	public interface OnFinishListener
	{
		public void onFinish();
	}
	
	public void setOnFinishListener(OnFinishListener listener)
	{
		// The field is read at finish time, so the listener can be set or replaced while the timer
		// runs.
		mOnFinishListener = listener;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		
	}

	@Override
	public void onFinish() {
		// Without a listener the timer finishes silently.
		if ( mOnFinishListener != null ) {
			mOnFinishListener.onFinish();
		}
	}

}
