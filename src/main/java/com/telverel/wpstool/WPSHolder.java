/*
 * Keeps one process-wide holder that opens the WPSManager proxy once, caches it, and stores a
 * split byte that callers set and read. instance() and open() are synchronized, so concurrent
 * first calls share one holder and one proxy.
 */
package com.telverel.wpstool;

import android.content.Context;

import com.telverel.util.WPSException;

public class WPSHolder
{
	private static final String LOGTAG = WPSHolder.class.getSimpleName();
	
	private static WPSHolder sHolder = null;
	
    private WPSManager.WPSProxy mWPSProxy = null;
    private byte mSplit = 0;
    
    public static synchronized WPSHolder instance() 
	{
		if (sHolder == null)
		{
			sHolder = new WPSHolder();
		}
		return sHolder;
	}
    
    public void setSplit(byte split) 
	{
		mSplit = split;
	}
	
	public byte getSplit() 
	{
		return mSplit;
	}
	
	public synchronized WPSManager.WPSProxy open(Context context) throws WPSException{
		if (mWPSProxy == null) {
			mWPSProxy = WPSManager.instance().openWPS(context);
		}
		return mWPSProxy;
	}
	
	/**
	 * Quits the manager's handler thread and drops the holder, so the next instance() call starts
	 * a new holder with no cached proxy and a split of 0.
	 */
	public void release() {
		WPSManager.instance().release();
		sHolder = null;
	}
}
