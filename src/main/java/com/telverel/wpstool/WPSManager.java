/*
 * Runs the WPS client-adapter calls on one background HandlerThread. WPSProxy methods pack their
 * arguments into a Bundle, attach a View or ByteBuffer as msg.obj and post a Message; WPSHandler
 * unpacks it and calls WPSClientAdapter on that thread. The proxy's constructor stores the adapter
 * in mWPSUtil, which the handler reads first for every message, so openWPS must run before
 * anything is posted. The ConditionVariable mSig lets startPlayImageWithBlock wait until its
 * message has been handled.
 */
package com.telverel.wpstool;

import android.content.Context;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.telverel.util.WPSException;

import java.nio.ByteBuffer;

public class WPSManager 
{
	private static final String LOGTAG = WPSManager.class.getSimpleName();
	
	/**
	 * Bundle keys that carry arguments from WPSProxy into WPSHandler. A key missing from the
	 * Bundle reads back as 0.
	 */
	private static final String WPS_FILE_NAME = "wps_file_name";
    private static final String WPS_FORMAT = "wps_format";
    private static final String WPS_SPLIT = "wps_split";
    private static final String WPS_ROTATE_DEGREE = "wps_rotate_degree";
    private static final String WPS_SIZE = "wps_size";
    private static final String WPS_LOGIN_NAME = "wps_login_name";
    private static final String WPS_LOGIN_CODE = "wps_login_code";
    private static final String WPS_IGNORE_NCC = "wps_ignore_ncc";
    private static final String WPS_RECIPIENT_ID = "wps_recipient_id";
    private static final String WPS_SEND_MESSAGE = "wps_send_message";
    private static final String WPS_IMAGE_WIDTH = "wps_image_width";
    private static final String WPS_IMAGE_HEIGHT = "wps_image_height";
    private static final String WPS_IMAGE_BPP = "wps_image_bpp";
    
    /**
     * Values for Message.what. handleMessage has cases for 0, 1, 5, 11, 13 and 20; any other code
     * falls to the default branch, which only opens mSig.
     */
    private static final int START_PLAY_IMAGE = 0;
    private static final int STOP_PLAY_IMAGE = 1;
    private static final int WPS_LOGIN = 4;
    private static final int PLAY_IMAGE_BUFFER = 5;
    private static final int SET_IGNORE_NCC = 6;
    private static final int GO_FORWARD_MESSAGE = 7;
    private static final int WPS_LOGOUT = 8;
    private static final int SEARCH_RECEIVER_WITHOUT_BLOCK = 9;
    private static final int PLAY_IMAGE_FILE = 10;
    private static final int RESUME_PLAY_IMAGE = 11;
    private static final int SHOW_ERROR_MESSAGE = 12;
    private static final int PAUSE_PLAY_IMAGE = 13;
    private static final int WPS_OPEN = 14;
    private static final int SET_SEARCH_DONE_LISTENER = 15;
    private static final int SET_LOGIN_DONE_CALLBACK = 16;
    private static final int SET_DISMISS_LISTENER = 17;
    private static final int START_SCAN = 18;
    private static final int GO_LOGIN = 19;
    private static final int START_PLAY_IMAGE_WITH_BLOCKING = 20;
    
    /**
     * Split codes sent under WPS_SPLIT. Because a missing byte reads as 0, an absent split arrives
     * as Full.
     */
    public static final byte Full = 0;
    public static final byte UpLeft = 1;
    public static final byte UpRight = 2;
    public static final byte BottomLeft = 3;
    public static final byte BottomRight = 4;
	
    public static int CF_DEFAULT = 0;
    public static int CF_16BPP_0555 = 15;
    public static int CF_16BPP_565 = 16;

    public static int IC_DEFAULT = 0;
    public static int IC_LZO = 2;
    public static int IC_JPEG = 4;
    public static int IC_H264 = 7;   // enable the option to send H264 video
	
	private static WPSManager sWPSManager = null;
	
	private WPSClientAdapter mWPSUtil = null;
	private WPSHandler mWPSHandler = null;
	private WPSProxy mWPSProxy = null;
	private Context mContext = null;
	/**
	 * Gate for blocking calls: startPlayImageWithBlock closes it and waits. The handler opens it
	 * after a blocking start, a buffer play, an unhandled code, or a message skipped because the
	 * connection is down.
	 */
	private ConditionVariable mSig = new ConditionVariable();
	
	public enum STATUS
	{
		STATUS_STOP,
		STATUS_PLAY_IMAGE,
		STATUS_PAUSE_IMAGE,
		STATUS_PLAY_FILE_STREAM,
		STATUS_PAUSE_FILE_STREAM,
		STATUS_PLAY_SCREEN_STREAM,
		STATUS_DISCONNECTED,
		STATUS_NONE
	}
	
	public enum TRI_BOOL
	{
		TRUE,
		INDETERMINATE,
		FALSE
	}
	
	public class WPSHandler extends Handler
    {
		public WPSHandler(Looper looper)
		{
			super(looper);
			Log.d("AWSENDER", "WPSManager::Handler create");
		}
		
    	@Override
        public void handleMessage(Message msg) 
        {
    		Log.d("AWSENDER", "WPSManager STATUS = " + mWPSUtil.getStatus().toString() + ", isConnected = " + mWPSUtil.IsConnected());
    		// The connection check comes before the switch, so while disconnected every message is
    		// dropped, stop requests included. Opening mSig still frees a thread waiting in
    		// startPlayImageWithBlock.
    		if (mWPSUtil.getStatus() == STATUS.STATUS_DISCONNECTED || !mWPSUtil.IsConnected())
			{
    			mSig.open();
    			return;
			}
			
			Bundle bundle = msg.getData();
			
            switch (msg.what) 
            {
	            case START_PLAY_IMAGE:
	            {	            	
	            	// A null view drops the request; this non-blocking path has no waiter on mSig.
	            	if (msg.obj == null)
	    			{
	    				return;
	    			}
	            	
	    			int format = bundle.getInt(WPS_FORMAT);
	    			int rotateDegree = bundle.getInt(WPS_ROTATE_DEGREE);
	    			byte split = bundle.getByte(WPS_SPLIT);
	    			
	    			mWPSUtil.mopStartPlayImage((View) msg.obj, format, rotateDegree, split);
	                break;
	            }
	            
	            case PLAY_IMAGE_BUFFER:
	            {
	            	if (msg.obj == null)
	            	{
	            		return;
	            	}
	            	
	            	Log.d("AWSENDER", "WPSManager::Handler play image buffer");
	            	
	            	int width = bundle.getInt(WPS_IMAGE_WIDTH);
	            	int height = bundle.getInt(WPS_IMAGE_HEIGHT);
	            	int bpp = bundle.getInt(WPS_IMAGE_BPP);
	            	byte split = bundle.getByte(WPS_SPLIT);
	            	mWPSUtil.PlayImageBuffer((ByteBuffer) msg.obj, width, height, bpp ,split, true);
	            	mSig.open();
	            	break;
	            }
	            
	            case STOP_PLAY_IMAGE:
	            {
	            	Log.d("AWSENDER", "WPSManager::Handler stop play image");
	            	mWPSUtil.StopPlayImage();
	            	break;
	            }
	            
	            case RESUME_PLAY_IMAGE:
				{
					mWPSUtil.ResumePlayImage();
					break;
				}
				// Pause is accepted, but nothing is done and mSig is not opened.
				case PAUSE_PLAY_IMAGE:
				{
					break;
				}
				case START_PLAY_IMAGE_WITH_BLOCKING:
				{
					if (msg.obj == null)
					{
						return;
					}
					
					int format = bundle.getInt(WPS_FORMAT);
	    			int rotateDegree = bundle.getInt(WPS_ROTATE_DEGREE);
	    			byte split = bundle.getByte(WPS_SPLIT);
	    			
	    			mWPSUtil.mopStartPlayImage((View) msg.obj, format, rotateDegree, split);
	    			// Opened only after mopStartPlayImage returns, so the blocked caller resumes
	    			// once the start call has run on this thread.
	    			mSig.open();
					break;
				}
				default:
				{
					mSig.open();
					break;
				}
            }
        }
    }
		
	/**
	 * Creates the shared manager lazily. After release(), the next call builds a new manager with
	 * a new HandlerThread, while a WPSProxy obtained earlier still posts to the old handler.
	 */
	public static WPSManager instance() 
	{
		if (sWPSManager == null)
		{
			sWPSManager = new WPSManager();
		}
		return sWPSManager;
	}    
	
	private WPSManager()
	{
		HandlerThread handlerThread = new HandlerThread("WPS Handler Thread");
		handlerThread.start();
		mWPSHandler = new WPSHandler(handlerThread.getLooper());
	}

	public void release() 
	{
		// Quitting the looper discards messages still queued, and later sends to this handler are
		// not delivered. Clearing the singleton lets instance() build a new manager.
		mWPSHandler.getLooper().quit();
		sWPSManager = null;
	}

	/**
	 * Saves the latest context each time, but builds the proxy, and so fetches the adapter, only
	 * on the first call; later calls return that same proxy.
	 */
	public WPSProxy openWPS(Context context) throws WPSException 
	{
		mContext = context;
		if (mWPSProxy == null)
		{
			mWPSProxy = new WPSProxy(context);
		}
		return mWPSProxy;
	}
	
	public class WPSProxy
	{
		public WPSClientAdapter getWPSUtil()
		{
			return mWPSUtil;
		}
		
		public WPSProxy(Context context)
		{
			mWPSUtil = WPSClientAdapter.getInstance(context);
		}
		
		public void setResolution(int xOffset, int yOffset, int width, int height)
		{
			if (mWPSUtil == null ) 
			{
				Log.e(LOGTAG, "The wps service is not created, please call openWPS before this method, thank you");
				return;
			}
		}
		
		public void setMaximunFPS(int fps)
		{
			mWPSUtil.setWPSClientAdapterMaxFPS(fps);
		}
		
		/**
		 * mSig is closed before sending because if the handler opened it first, close() would
		 * reset it and block() would wait with nothing left to open it. This must not run on the
		 * WPS handler thread itself, since block() would stop the thread that has to open the
		 * gate.
		 */
		public void startPlayImageWithBlock(View view, int inFormat, int inRotateDegree, byte split)
		{
			Bundle bundle = new Bundle();
    		bundle.putInt(WPS_FORMAT, inFormat);
    		bundle.putInt(WPS_ROTATE_DEGREE, inRotateDegree);
    		bundle.putByte(WPS_SPLIT, split);
    		Message msg = Message.obtain(mWPSHandler, START_PLAY_IMAGE_WITH_BLOCKING, view);
    		msg.setData(bundle);
    		mSig.close();
    		msg.sendToTarget();
    		
    		mSig.block();
		}
		
		public void startPlayImage(View view, int inFormat, int inRotateDegree, byte split)
		{
			// view must be non-null here: it is dereferenced for this log line before the
			// handler's null check is reached.
			Log.d("AWSENDER", "WPSManager::startPlayImage view = " + view.getHeight() + " x " + view.getWidth());
			Bundle bundle = new Bundle();
    		bundle.putInt(WPS_FORMAT, inFormat);
    		bundle.putInt(WPS_ROTATE_DEGREE, inRotateDegree);
    		bundle.putByte(WPS_SPLIT, split);
    		Message msg = Message.obtain(mWPSHandler, START_PLAY_IMAGE, view);
    		msg.setData(bundle);
    		msg.sendToTarget();
		}
		
		/**
		 * Non-blocking: the ByteBuffer reference travels in msg.obj, and the adapter reads it
		 * later on the handler thread.
		 */
		public void startPlayImageBuffer(ByteBuffer buffer, int width, int height, int bpp, byte split)
		{
			Log.d("AWSENDER", "WPSManager::startPlayImageBuffer buffer = " + width + " x " + height + ", bpp=" + bpp);
			Bundle bundle = new Bundle();
			bundle.putInt(WPS_IMAGE_WIDTH, width);
			bundle.putInt(WPS_IMAGE_HEIGHT, height);
			bundle.putInt(WPS_IMAGE_BPP, bpp);
			bundle.putByte(WPS_SPLIT, split);
			Message msg = Message.obtain(mWPSHandler, PLAY_IMAGE_BUFFER, buffer);
			msg.setData(bundle);
			msg.sendToTarget();
		}
	
		public void stopPlayImage()
		{
			Log.d("AWSENDER", "WPSManager::stopPlayImage");
			// Queued starts are removed before the stop is posted, so none of them runs after it.
			// START_PLAY_IMAGE_WITH_BLOCKING is not removed, so its waiting caller is still
			// released when that message is handled.
			removeAnyStartPlayImageInQueue();
			Message msg = mWPSHandler.obtainMessage(STOP_PLAY_IMAGE);
			msg.sendToTarget();
		}

	    public void removeAnyStartPlayImageInQueue()
	    {
	    	mWPSHandler.removeMessages(START_PLAY_IMAGE);
	    	mWPSHandler.removeMessages(PLAY_IMAGE_BUFFER);
	    }	   
	}
	
	public interface OnSplitChangedListener
	{
		public void onSplitChanged(byte split);
	}
	
	public interface OnDismissListener
	{
		public void onDismiss();
	}
}
