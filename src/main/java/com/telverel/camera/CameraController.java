/*
 * Controls a camera preview held in a shared surface view: it takes photos with optional
 * tap-to-focus and flash cycling, saves them with a square thumbnail, and streams preview frames
 * through a WPS proxy on a background thread. getInstance supplies the one controller, and init
 * must run first because it provides the activity, views and proxy used everywhere else. A capture
 * runs takePicture, then autofocus, then takePictureImpl, then the view's thumbnail listener,
 * which stores the image and posts the thumbnail to the handler. Streaming starts in
 * startPlayImage or switchCamera and ends in pause or stop; release drops the instance.
 */
package com.telverel.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;

import com.telverel.mirrorop.presenter.Storage;
import com.telverel.mirrorop.presenter.UIUtils;
import com.telverel.util.FbJni;
import com.telverel.util.VirtualFBSurfaceView;
import com.telverel.util.VirtualFBSurfaceView.OnThumbnailListener;
import com.telverel.util.WPSException;
import com.telverel.wpstool.WPSHolder;
import com.telverel.wpstool.WPSManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("NewApi")
public class CameraController implements ICameraController {
	private static final String LOG_TAG = "CameraUtils";

	// Message codes for the camera handler.
	private final static int OPEN_CAMERA = 1;
	private final static int RELEASE = 2;
	private final static int RECONNECT = 3;
	private final static int UNLOCK = 4;
	private final static int LOCK = 5;
	private final static int SWITCH_CAMERA = 6;
	private final static int SET_THUMBNAIL = 7;
	private final static int PAUSE = 8;
	private final static int AUTO_FOCUS_DONE = 9;

	private ReentrantLock mLock = new ReentrantLock();

	private static CameraController sCameraController;
	private Activity mActivity;
	private VirtualFBSurfaceView mContentView;
	private SurfaceHolder mSurfaceHolder;
	private ImageView mThumbnail;
	/**
	 * Camera ids toggled by switchCamera: 0 is the back camera, 1 the front.
	 */
	private int FRONT_CAMERA = 1;
	private int BACK_CAMERA = 0;
	/**
	 * Created during field initialization, so it binds to the Looper of the thread that builds the
	 * controller, and thumbnail updates run on that thread.
	 */
	private CameraHandler mHandler = new CameraHandler();
	private WPSManager.WPSProxy mWpsProxy;
	private CameraPlayThread mPlayThread;

	private String mTitle = "";
	private String mCurrentPhotoPath = "";
	private int mExposureValue;
	/**
	 * 0 off, 1 on, 2 auto; set by setFlashMode and getFlashMode and applied again by takePicture.
	 */
	private int mFlashModeIndex = 0;
	/**
	 * Supported flash modes in off, on, auto order, filled by getSupportedFlashModes.
	 */
	ArrayList<String> mFlashModes;

	private OnThumbnailSaveDoneListener mOnThumbSaveDoneListener = null;

	/**
	 * Square thumbnail of the latest capture, replaced on each shot.
	 */
	public static Bitmap tmpThumb;

	/**
	 * Last tapped focus point; -1 means none, and takePicture treats any non-positive coordinate
	 * as unset.
	 */
	private int mFocusX = -1;
	private int mFocusY = -1;

	public void setOnThumbnailSaveDoneListener(
			OnThumbnailSaveDoneListener listener) {
		mOnThumbSaveDoneListener = listener;
	}

	interface OnShutterListener {
		void onFinished(String filename);
	}

	OnShutterListener mShutterListener;

	private CameraController() {
	}

	public static CameraController getInstance() {
		if (sCameraController == null)
			sCameraController = new CameraController();
		return sCameraController;
	}

	/**
	 * Exceptions from reading flash modes or opening the proxy are only printed, so mWpsProxy
	 * stays null if opening failed.
	 */
	public void init(Activity activity, VirtualFBSurfaceView contentView,
			ImageView thumbnail) {
		mActivity = activity;
		mContentView = contentView;
		mThumbnail = thumbnail;
		mHandler.setThumbnail(mThumbnail);
		try {
			getSupportedFlashModes();
			mWpsProxy = WPSHolder.instance().open(activity);
		} catch (WPSException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private int getNumberOfCameras() {

		return Camera.getNumberOfCameras();
	}

	public void cancelAutoFocus() {
		try {
			VirtualFBSurfaceView.mCameraDevice.cancelAutoFocus();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * If starting autofocus throws, the callback is called with false right away, so a pending
	 * capture still proceeds, unfocused.
	 */
	public void autoFocus(AutoFocusCallback callback) {
		Log.i("AWSENDER", "CameraUtils::autoFocus ");
		try {
			VirtualFBSurfaceView.mCameraDevice.autoFocus(callback);
		} catch (Exception e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onAutoFocus(false, VirtualFBSurfaceView.mCameraDevice);
			}
		}
	}

	/**
	 * A string matching none of the three modes leaves both the device and mFlashModeIndex
	 * unchanged.
	 */
	public void setFlashMode(String flashMode) {
		try {
			if (flashMode.equalsIgnoreCase(Parameters.FLASH_MODE_AUTO)) {
				VirtualFBSurfaceView.getInstance().setAutoFlashMode();
				mFlashModeIndex = 2;
			} else if (flashMode.equalsIgnoreCase(Parameters.FLASH_MODE_ON)) {
				VirtualFBSurfaceView.getInstance().setOnFlashMode();
				mFlashModeIndex = 1;
			} else if (flashMode.equalsIgnoreCase(Parameters.FLASH_MODE_OFF)) {
				VirtualFBSurfaceView.getInstance().setOffFlashMode();
				mFlashModeIndex = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pushes the stored index back to the device; values other than 0, 1 and 2 are ignored.
	 */
	private void setFlashModeInternal(int flashMode) {
		try {
			if (flashMode == 2) {
				VirtualFBSurfaceView.getInstance().setAutoFlashMode();
			} else if (flashMode == 1) {
				VirtualFBSurfaceView.getInstance().setOnFlashMode();
			} else if (flashMode == 0) {
				VirtualFBSurfaceView.getInstance().setOffFlashMode();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}	

	public String getCurrentPhotoPath() {
		return mCurrentPhotoPath;
	}

	/**
	 * Returns the device value, which may be null, or "" on an exception; the index changes only
	 * for a recognized mode.
	 */
	public String getFlashMode() {
		try {
			String flashMode =  VirtualFBSurfaceView.getInstance().getFlashMode();
			if (flashMode != null) {
				if (flashMode.equalsIgnoreCase(Parameters.FLASH_MODE_AUTO)) {
					mFlashModeIndex = 2;
				} else if (flashMode.equalsIgnoreCase(Parameters.FLASH_MODE_ON)) {
					mFlashModeIndex = 1;
				} else if (flashMode.equalsIgnoreCase(Parameters.FLASH_MODE_OFF)) {
					mFlashModeIndex = 0;
				}
			}
			return flashMode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * mFlashModes is replaced with an empty list before the null check, so when the device reports
	 * no modes, flash cycling stops; returns null when there is no view instance or an error
	 * occurs.
	 */
	public ArrayList<String> getSupportedFlashModes() {
		if (VirtualFBSurfaceView.getInstance() != null) {
			try {				
				List<String> flashModes =  VirtualFBSurfaceView.getInstance().getSupportedFlashModes();
				mFlashModes = new ArrayList<String>();
				if (flashModes == null) {
					return null;
				}
				if (flashModes.contains(Parameters.FLASH_MODE_OFF))
					mFlashModes.add(Parameters.FLASH_MODE_OFF);
				if (flashModes.contains(Parameters.FLASH_MODE_ON))
					mFlashModes.add(Parameters.FLASH_MODE_ON);
				if (flashModes.contains(Parameters.FLASH_MODE_AUTO))
					mFlashModes.add(Parameters.FLASH_MODE_AUTO);
				return mFlashModes;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public String switchtToNextFlashMode() {
		if (mContentView.getCameraId() == BACK_CAMERA && mFlashModes !=null && mFlashModes.size() != 0) {
			// The current mode from mFlashModeIndex is looked up in mFlashModes, which holds only
			// the supported modes in off, on, auto order, and the next entry is taken, wrapping at
			// its size. setFlashMode then rewrites the index using the fixed
			// 0 off, 1 on, 2 auto mapping. Only the back camera cycles; otherwise off is returned
			// and nothing changes.
			String current = mFlashModeIndex == 2 ? Parameters.FLASH_MODE_AUTO
					: (mFlashModeIndex == 1 ? Parameters.FLASH_MODE_ON : Parameters.FLASH_MODE_OFF);
			// Example: supported [off, auto] with index 2 gives current auto at position 1, and
			// (1+1)%2 = 0 selects off. A current mode missing from the list gives indexOf -1, so
			// the next mode is entry 0.
			int next = (mFlashModes.indexOf(current) + 1) % mFlashModes.size();
			String color = mFlashModes.get(next);
			setFlashMode(color);
			return color;
		}
		return Parameters.FLASH_MODE_OFF;
	}

	@Override
	public void takePicture(ImageView thumbnail) {
		Log.d("AWSENDER", "CameraUtils::takePicture()");
		// The focus point is the last tap, or else the view center, e.g. (540, 960) for a
		// 1080x1920 view.
		if (mFocusX > 0 && mFocusY > 0) {
			mContentView.setFocusArea(mFocusX, mFocusY);
		}else {
			mContentView.setFocusArea(mContentView.getWidth()/2, mContentView.getHeight()/2);
		}
		cancelAutoFocus();
		setFlashModeInternal(mFlashModeIndex);
		// Where focus areas are supported, the shot waits for mAutoFocusCallback, which takes it
		// whether focusing succeeded or not.
		if (VirtualFBSurfaceView.isFocusAreaSupported()) { // set focus point as needed
			autoFocus(mAutoFocusCallback);      //  take picture on autofocus completed
		}else {
			takePictureImpl();
		}
	}

	private void takePictureImpl() {
		Log.d("AWSENDER", "CameraUtils::takePictureImpl()");
		mContentView
				.setOnThumbnailListener(mOnThumbnailListener);
		mContentView.takePicture();
		// The title is assigned after the view's takePicture call; the thumbnail listener reads
		// mTitle to store the image, and the shutter listener gets a path built from the same
		// title.
		mTitle = Storage.generateTitle(mActivity);
		if (mShutterListener != null) {
			String filepath = Storage.generateCameraFilepath(mTitle);
			mShutterListener.onFinished(filepath);
		}
	}

	void setOnShutterListener(OnShutterListener listener) {
		mShutterListener = listener;
	}

	@Override
	public int switchCamera(boolean isPlay,byte bytSplit) {
		int cameraId = mContentView.getCameraId();
		if (cameraId == 0) {
			Log.d("AWSENDER",
					"CameraUtils::switchCamera  camera id is "
							+ FRONT_CAMERA);
			cameraId = FRONT_CAMERA;
			VirtualFBSurfaceView.getInstance().changeCamera(FRONT_CAMERA);
		} else {
			cameraId = BACK_CAMERA;
			Log.d("AWSENDER",
					"CameraUtils::switchCamera  camera id is "
							+ cameraId);
			VirtualFBSurfaceView.getInstance().changeCamera(BACK_CAMERA);
		}
		if (isPlay) {
			startPlayImage(mContentView, bytSplit);
		}
		return cameraId;
	}

	public void setPreviewSize(int width, int height) {
		Log.d("AWSENDER", "CameraUtils::setPreviewSize()");
		mContentView.setPreviewSize(width, height);
	}
	
	public List<Camera.Area> getFocusAreas() {
		return mContentView.getFocusAreas();
	}

	public void onSingleTapUp(View view, int x, int y) {
		Log.d("AWSENDER","CameraUtils::onSingleTapUp");
		// On the front camera, taps are ignored entirely for a few device models.
		if (mContentView.getCameraId() == 1) {
			if (Build.MODEL.equalsIgnoreCase("t5") || Build.MODEL.equalsIgnoreCase("eben t6") || Build.MODEL.equalsIgnoreCase("eben t7")) {
				return;
			}
		}
		cancelAutoFocus();
		// The tap point is kept only where focus areas are supported; otherwise takePicture keeps
		// using the center. The null callback below focuses without taking a picture.
		if (VirtualFBSurfaceView.isFocusAreaSupported()) {
			mFocusX = x;
			mFocusY = y;
			mContentView.onSingleTapUp(view, x, y);
		}	
		autoFocus(null);
	}

	private AutoFocusCallback mAutoFocusCallback = new AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			
			Log.i("AWSENDER", "CameraUtils mAutoFocusCallback success = " + success);

			if (!success) {
				Log.d("AWSENDER", "CameraUtils::onAutoFocus, fail to auto-focus");
			} else {
				Log.d("AWSENDER", "CameraUtils::onAutoFocus, AutoFocus is successful");
			}
			takePictureImpl();
		}
	};

	private OnThumbnailListener mOnThumbnailListener = new OnThumbnailListener() {
		@Override
		public void callback(Bitmap bitmap) {
			Log.d("AWSENDER", "CameraUtils::onThumbnailListener  callback");
			// The side of the square thumbnail is the shorter dimension: a 1920x1080 capture gives
			// a 1080x1080 center crop.
			int minDim = Math.min(bitmap.getWidth(),bitmap.getHeight());
			
			tmpThumb = ThumbnailUtils.extractThumbnail(bitmap, minDim, minDim);
			Message msg = mHandler.obtainMessage(SET_THUMBNAIL, tmpThumb);
			mHandler.sendMessage(msg);
			
 			Log.d("AWSENDER", "CameraUtils::takepicture:: width= " + bitmap.getWidth()+  " height = " + bitmap.getHeight());
			// The full bitmap is stored under the title set in takePictureImpl, and the path is
			// rebuilt from that title for getCurrentPhotoPath and the save-done listener.
			Uri uri = Storage.addCameraImage(mActivity.getContentResolver(),
					mTitle, bitmap, bitmap.getWidth(), bitmap.getHeight());
			mCurrentPhotoPath = Storage.generateCameraFilepath(mTitle);
			UIUtils.broadcastNewPicture(mActivity, uri);
			if (mOnThumbSaveDoneListener != null) {
				mOnThumbSaveDoneListener.onThumbSaveDone(mCurrentPhotoPath);
			}
		}
	};

	private class CameraPlayThread extends Thread {        
        ByteBuffer mBuffer = null;
        ByteBuffer mOutBuffer = null;
        int mFB_bpp;
        int mFB_w = 0;
        int mFB_h = 0;
        View mView = null;
        /**
         * Volatile so that when close() is called from another thread, the run loop sees the
         * change.
         */
        volatile boolean isRun =false;
        /**
         * When set, each frame is preceded by a 400 ms sleep.
         */
        boolean isUPDevice = false;
        byte mSplit;


  	
        public CameraPlayThread(View view, int width, int height, int bpp, byte bytSplit){
            mFB_w = width;
            mFB_h = height; 
            mFB_bpp = bpp;
            mView = view; 
            mSplit = bytSplit;

            // Sized from the frame-buffer dimensions: 640x480 at 32 bpp gives 640*480*32/8 =
            // 1,228,800 bytes for each buffer.
            mBuffer = ByteBuffer.allocate(mFB_w * mFB_h * mFB_bpp / 8);
            mOutBuffer = ByteBuffer.allocate(mFB_w * mFB_h * mFB_bpp / 8);
            isRun = true;
            isUPDevice = mWpsProxy.getWPSUtil().isUPDevice();      
        }

        public void close() {
            Log.d("AWSENDER", "CameraPlayThread::close");
            isRun = false;
        }
               
        public void run() {
            Log.d("AWSENDER", "CameraPlayThread::run");
            mWpsProxy.getWPSUtil().cleanImageBuffer();
            // Counts consecutive failures; reaching 10 ends the loop, and each successful push
            // resets it.
            int error_times = 0;
            Bitmap bflip = null;
           
            while(isRun){
            
                try{
                    if(isUPDevice) // change for UP 
                        Thread.sleep(400);
                    
                    // isRun is checked again after the sleep, so a close during the sleep ends the
                    // loop without grabbing a frame.
                    if(isRun && error_times < 10){
                        int realBpp = 0;
                    
                        Log.d("AWSENDER", "CameraPlayThread::getBitmap start");
                        // Grab the current preview frame as a bitmap.
                        if(bflip != null)
                            bflip.recycle();
                        bflip = ((VirtualFBSurfaceView)mView).getBitmap();
                        
                        if(bflip == null){
                            Log.d("AWSENDER", "CameraPlayThread::getBitmap is null");
                            error_times ++ ;
                            continue;
                        }
                        
                        // Actual bits per pixel from the row stride, with height cancelling out:
                        // rowBytes 2560 for width 640 gives 2560*8/640 = 32. Any row padding
                        // raises the result.
                        realBpp = bflip.getRowBytes() * bflip.getHeight() * 8/ (bflip.getWidth() * bflip.getHeight());
                        mBuffer.rewind();
                        // copyPixelsToBuffer throws if the bitmap's bytes exceed the buffer; the
                        // catch below counts that as a failure.
                        bflip.copyPixelsToBuffer(mBuffer);
                        mBuffer.rewind();
                        
                        mOutBuffer.rewind();
                        // The frame is copied into the second buffer, which is rewound to position
                        // 0 before going to the proxy.
                        mOutBuffer.put(mBuffer);
                        mOutBuffer.rewind();
                        Log.d("AWSENDER", "CameraPlayThread::getBitmap end");
                        if(isRun){
						    mWpsProxy.startPlayImageBuffer(mOutBuffer, mFB_w, mFB_h, realBpp, mSplit);
						    Log.d("AWSENDER", String.format("CameraPlayThread::Capture camera size = %d x %d x %d", mFB_w, mFB_h, realBpp));
						    error_times = 0;
						}

                    }
                    else
                        break;
                }catch(Exception e) {
					// Any exception, including an InterruptedException from the sleep when the
					// thread is interrupted, counts as a failure before isRun is tested again.
					error_times ++;
					e.printStackTrace();
                }
                
            }// while end
        
            Log.d("AWSENDER", "CameraPlayThread::stop isRun = " + isRun + ", error_times = " + error_times);
            
            // After the loop the last bitmap is recycled and both buffers are dropped.
            if(bflip != null)
                bflip.recycle();
                
            mBuffer.clear();
            mBuffer = null;
            
            mOutBuffer.clear();
            mOutBuffer = null;
        }
    }

	public void startPlayImage(View view, byte split) {
		Log.d("AWSENDER", "CameraUtils::startPlayImage start");
		// The frame buffer is set up before its bpp is read; the width and height come from the
		// preview frame size.
		FbJni.initCameraFb(1f, view);
		int fb_bpp = FbJni.getFbBpp();

		int fb_w = VirtualFBSurfaceView.getPreviewFrameWidth();
		int fb_h = VirtualFBSurfaceView.getPreviewFrameHeight();

		Log.d("AWSENDER", "CameraUtils::FBJni buffer ="+ fb_w+ "x" + fb_h + "x" + FbJni.getFbBpp());
		
		// Any running thread is told to stop and interrupted before the new one starts, so only
		// one thread streams; the old one is not joined and may finish its current frame.
		if (mPlayThread!= null){
		    mPlayThread.close();
            mPlayThread.interrupt();
            mPlayThread = null;
		}
           	
		mPlayThread = new CameraPlayThread(view, fb_w, fb_h, fb_bpp, split);
		mPlayThread.start();
		
		Log.d("AWSENDER", "CameraUtils::startPlayImage end");

	}

	/**
	 * Unlike stop, this leaves the proxy's playback and the frame buffer in place and only drops
	 * queued frames.
	 */
	public void pause() {
		Log.d("AWSENDER", "CameraUtils::pause");
		mWpsProxy.removeAnyStartPlayImageInQueue();
		if (mPlayThread!=null) {
		    mPlayThread.close();
            mPlayThread.interrupt();
            mPlayThread = null;
		}
	}

	public void stop() {
		Log.d("AWSENDER", "CameraUtils::stop");
		mWpsProxy.stopPlayImage();       
		
		if (mPlayThread!=null) {
			mPlayThread.close();
            mPlayThread.interrupt();
            mPlayThread = null;
		}
		FbJni.cleanUpFb();
	}

	/**
	 * After this, getInstance builds a new controller that needs init again.
	 */
	public void release() {
		/* Release WPS Service */
		WPSHolder.instance().release();
		sCameraController = null;
	}

	
	 private class CameraHandler extends Handler {
		private ImageView mThumbnail;
        public void setThumbnail(ImageView thumbnail) {
			mThumbnail = thumbnail;
		}
		public void handleMessage(Message msg)  
        {  
            Log.d("AWSENDER", "CameraHandler.handleMessage: [what = " + msg.what + " @"  
                    + Thread.currentThread().getName() + "thread]");  
            switch(msg.what)  
            {  
            case OPEN_CAMERA:  
                break; 
                
            case RELEASE:  
                break;
                
            case RECONNECT:
                break;  
                
            case UNLOCK: 
                break;
                
            case LOCK:  
                break;
               
            case SWITCH_CAMERA:
                break;
                
            // SET_THUMBNAIL is the only message that does anything; every other code is a no-op.
            case SET_THUMBNAIL:
            	Bitmap bitmap = (Bitmap)msg.obj;
				mThumbnail.setImageBitmap(bitmap);
				mThumbnail.setVisibility(View.VISIBLE);
				break;

            case PAUSE:  
                break;
            case AUTO_FOCUS_DONE:
                break;
            }  
            
        }  
    };
    
    /**
     * Receives the path computed for the photo that was just stored.
     */
    public interface OnThumbnailSaveDoneListener {
		void onThumbSaveDone(String filename);
	}
}
