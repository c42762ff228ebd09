/*
 * Runs a background loop that pulls H.264 frames from the recorder shared through MOPGlobal and
 * passes each one to the WPS client adapter for playback. setScreenMirroringSize must be called
 * before start(), because run() sizes its buffer from the requested width and height. close() ends
 * the loop from another thread through two volatile flags. When the loop ends, run() closes and
 * clears the shared recorder.
 */
package com.telverel.screenmirroring;

import android.content.Context;
import android.util.Log;

import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.wpstool.WPSClientAdapter;
import com.telverel.wpstool.WPSManager;

import java.nio.ByteBuffer;

public class ScreenMirroringThread extends Thread
{
	private Context mContext = null;
	private WPSClientAdapter mWPSClientAdapter = null;
	private ByteBuffer mDestBuf = null;
	private volatile boolean mIsPlaying = false;
	private volatile boolean mStopRequested = false;
	private int mReqWidth = 0;
	private int mReqHeight = 0;

	public ScreenMirroringThread(Context context)
	{
		mContext = context;
		mWPSClientAdapter = WPSClientAdapter.getInstance(mContext);
	}
	
	public void setScreenMirroringSize(int w, int h)
	{
		if(w <= 0 || h <= 0)
		{
			return;
		}
		
		mReqWidth = w;
		mReqHeight = h;
	}
	
	public boolean getIsPlaying()
	{
		return mIsPlaying;
	}
	
	/**
	 * Only records the stop request and clears the flag. The loop ends at its next check, and the
	 * recorder is released by run().
	 */
	public void close()
	{
		mStopRequested = true;
		mIsPlaying = false;
	}
	
	public void run()
	{
		
		try {
			// Waits 2.5 seconds before capturing; getIsPlaying stays false until the wait ends.
			Thread.sleep(2500);
		} catch (Exception e) {
			e.printStackTrace();
		}	
		
		// The buffer holds 4 bytes per pixel, so 1280x720 needs 3,686,400 bytes; if no size was
		// set, both sizes are 0 and the capacity is 0.
		if(mDestBuf == null || mDestBuf.capacity() < mReqWidth * mReqHeight * 4)
		{
			mDestBuf = null;
			mDestBuf = ByteBuffer.allocate(mReqWidth * mReqHeight * 4);
		}
		else
		{
			mDestBuf.clear();
			mDestBuf.rewind();
		}
		
		boolean hasPlayed = false;
		mIsPlaying = true;
		
		while(mIsPlaying && !mStopRequested)
		{
			int nRet = MOPGlobal.mRecorder.getVdH264(mDestBuf);

			if(nRet <= 0)
			{
				continue;
			}
			
			mDestBuf.rewind();
			
			// A STOP status ends the loop only after at least one frame has played, while
			// DISCONNECTED ends it at any time.
			if(mWPSClientAdapter.getStatus() == WPSManager.STATUS.STATUS_DISCONNECTED
				|| ((mWPSClientAdapter.getStatus() == WPSManager.STATUS.STATUS_STOP) && hasPlayed))
			{
				break;
			}
			
			nRet = mWPSClientAdapter.PlayAVCImageBuffer(mDestBuf, nRet, mReqWidth, mReqHeight, 7, mWPSClientAdapter.getCurrentSplitArea());
			
			// On -1000 the recorder is released here and the size is recomputed, then message 6
			// carries the new width and height to MainActivity's handler.
			if(nRet == -1000)
			{
				Log.e("AWSENDER", "ScreenMirroringThread: PlayAVCImageBuffer fail ==> " + nRet);
				
				if(MOPGlobal.mRecorder != null) MOPGlobal.mRecorder.closeVdCap();
				MOPGlobal.mRecorder = null;
				mDestBuf = null;
				
				getRequiredOutputResolution();
				
				((MainActivity) mContext).mHandler.obtainMessage(6, mReqWidth, mReqHeight).sendToTarget();
				
				break;
			}
			else if(nRet < 0)
			{
				Log.e("AWSENDER", "ScreenMirroringThread: PlayAVCImageBuffer fail ==> " + nRet);
				break;
			}
			else if(!hasPlayed)
			{
				hasPlayed = true;
			}
		}
			
		if(MOPGlobal.mRecorder != null) MOPGlobal.mRecorder.closeVdCap();
		MOPGlobal.mRecorder = null;
		mDestBuf = null;
	}
	
	private void getRequiredOutputResolution()
	{
		int w = mWPSClientAdapter.getBaseStationCapability().usPreferredWidth;
		int h = mWPSClientAdapter.getBaseStationCapability().usPreferredHeight;

		// Takes the base station's preferred size only when its area is smaller, then rounds each
		// side down to a multiple of 16: 1366x768 preferred against 1920x1080 requested gives
		// 1366x768, then 1360x768.
		if((w * h) < (mReqWidth * mReqHeight)) 
		{
			mReqWidth = w;
			mReqHeight = h;
		}
		
		if(mReqWidth % 16 != 0)
		{
			mReqWidth -= (mReqWidth % 16);
		}
		
		if(mReqHeight % 16 != 0)
		{
			mReqHeight -= (mReqHeight % 16);
		}
	}
}
