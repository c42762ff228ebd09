/*
 * Drives photo capture on a camera preview shown by a VirtualFBSurfaceView, through one lazily
 * created shared instance. init must run first: it stores the activity, view and thumbnail image,
 * reads the supported flash modes and opens a WPS proxy. takePicture sets a focus area, cancels
 * any running focus, reapplies the stored flash index, then either auto-focuses or shoots at once
 * through takePictureImpl. The captured bitmap comes back through the thumbnail listener, which
 * saves it, posts a square thumbnail to the handler for display and reports the saved path. Flash
 * state is kept as an index (0 off, 1 on, 2 auto) that the flash methods keep in step.
 */
package com.telverel.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.hardware.Camera;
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
import com.telverel.util.VirtualFBSurfaceView;
import com.telverel.util.WPSException;
import com.telverel.wpstool.WPSHolder;
import com.telverel.wpstool.WPSManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

@SuppressLint("NewApi")
public class CameraUtils {
	private static final String LOG_TAG = "CameraUtils";
	/**
	 * Shared instance; getInstance creates it on first use, and release clears it so the next
	 * getInstance builds a new one that needs init again.
	 */
	private static CameraUtils sCameraController;
	
	private ReentrantLock mLock = new ReentrantLock();
	private int FRONT_CAMERA = 1;
	private int BACK_CAMERA = 0;
	private CameraHandler mHandler = new CameraHandler();
	private Activity mActivity;
	private String mTitle = "";
	private String mCurrentPhotoPath = "";
	
	private VirtualFBSurfaceView mContentView;
	
	/**
	 * Current flash mode as 0 off, 1 on, 2 auto; it also indexes the modeNames array in
	 * switchtToNextFlashMode.
	 */
	private int mFlashModeIndex = 0;
	/**
	 * Supported modes filtered to off, on and auto in that order; null until
	 * getSupportedFlashModes has run.
	 */
	ArrayList<String> mFlashModes;
	
	private ImageView mThumbnail;
	private WPSManager.WPSProxy mWpsProxy;
	private SurfaceHolder mSurfaceHolder;
	OnShutterListener mShutterListener;
	private OnThumbnailSaveDoneListener mOnThumbSaveDoneListener = null;
	/**
	 * Last tapped focus point; -1 means none, and takePicture then focuses on the centre of the
	 * view.
	 */
	private int mFocusX = -1;
	private int mFocusY = -1;
	private int mExposureValue;
	
	private static final int OPEN_CAMERA = 1;
	private static final int RELEASE = 2;
	private static final int RECONNECT = 3;
	private static final int UNLOCK = 4;
	private static final int LOCK = 5;
	private static final int SWITCH_CAMERA = 6;
	private static final int SET_THUMBNAIL = 7;
	private static final int PAUSE = 8;
	private static final int AUTO_FOCUS_DONE = 9;
	
	public static Bitmap tmpThumb;
	/**
	 * Runs when auto-focus ends; the shot is taken whether focusing succeeded or not, so a failed
	 * focus never stops the capture.
	 */
	private Camera.AutoFocusCallback mAutoFocusCallback =
			new Camera.AutoFocusCallback() {
			public void onAutoFocus(boolean success, Camera camera) {
			    Log.i("AWSENDER", "CameraUtils mAutoFocusCallback success = "+success);
			    if( success ) {
			    	 Log.d("AWSENDER", "CameraUtils::onAutoFocus, AutoFocus is successful");
			    } else {
			    	Log.d("AWSENDER", "CameraUtils::onAutoFocus, fail to auto-focus");
			    }
				takePictureImpl();
			}
	};
	
	private VirtualFBSurfaceView.OnThumbnailListener mOnThumbnailListener = new VirtualFBSurfaceView.OnThumbnailListener  (){

		@Override
		public void callback(Bitmap bitmap) {
			Log.d("AWSENDER", "CameraUtils::onThumbnailListener  callback");
			// extract thumbnail
	    	int dimension = Math.min(bitmap.getWidth(), bitmap.getHeight());
	    	tmpThumb = ThumbnailUtils.extractThumbnail( bitmap,  dimension,  dimension);
	    	// The ImageView update goes through mHandler, so it runs on the thread whose looper
	    	// the handler was created on.
	    	Message message = mHandler.obtainMessage(SET_THUMBNAIL, tmpThumb);
	    	mHandler.sendMessage(message);

			// processing bitmap
			Log.d("AWSENDER", "CameraUtils::takepicture:: width= " +bitmap.getWidth() +" height = " + bitmap.getHeight());
			
			// Saves the full bitmap under mTitle, which takePictureImpl set after requesting the
			// shot; the path reported below is derived from the same title.
			Uri resultUri = Storage.addCameraImage(mActivity.getContentResolver(), mTitle, bitmap, bitmap.getWidth(), bitmap.getHeight());
			mCurrentPhotoPath = Storage.generateCameraFilepath(mTitle);
			UIUtils.broadcastNewPicture(mActivity, resultUri);
			
			if( mOnThumbSaveDoneListener != null ){
				mOnThumbSaveDoneListener.onThumbSaveDone(mCurrentPhotoPath);
			}
			
		}
		
	};
	
	
	private CameraUtils(){};
	
	public static CameraUtils getInstance () {
		if(sCameraController == null) {
			sCameraController = new CameraUtils();
		}
		return sCameraController;
	}
	
	public void setOnThumbnailSaveDoneListener(OnThumbnailSaveDoneListener listener){
		mOnThumbSaveDoneListener = listener;
	}
	
	public void init(Activity activity, VirtualFBSurfaceView contentView, ImageView thumbnail) {
		mActivity = activity;
		
		mContentView = contentView;
		mThumbnail = thumbnail;
		mHandler.setThumbnail(mThumbnail);
		
		try {
			getSupportedFlashModes();
			// A failure here is only printed, leaving mWpsProxy null.
			mWpsProxy = WPSHolder.instance().open(mActivity);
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
	
	public void autoFocus(Camera.AutoFocusCallback callback) {
		Log.i("AWSENDER", "CameraUtils::autoFocus ");
		try {
			// If the camera call throws, a non-null callback still gets onAutoFocus(false), so
			// takePicture still reaches takePictureImpl.
			VirtualFBSurfaceView.mCameraDevice.autoFocus(callback);
		} catch (Exception e) {
			e.printStackTrace();
			if (callback != null) {
				callback.onAutoFocus(false, VirtualFBSurfaceView.mCameraDevice);
			}
		}
	}
	
	/**
	 * Strings other than auto, on or off are ignored, leaving mode and index unchanged; a null
	 * string throws inside the try and is only printed.
	 */
	public void setFlashMode(String flashMode) {
		try {
			if( flashMode.equalsIgnoreCase("auto")) {
				VirtualFBSurfaceView.getInstance().setAutoFlashMode();
				mFlashModeIndex = 2;
			} else if( flashMode.equalsIgnoreCase("on")) {
				VirtualFBSurfaceView.getInstance().setOnFlashMode();
				mFlashModeIndex = 1;
			} else if( flashMode.equalsIgnoreCase("off")) {
				VirtualFBSurfaceView.getInstance().setOffFlashMode();
				mFlashModeIndex = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setFlashModeInternal( int index ) {
		try {
			if( index == 2 ) {
				VirtualFBSurfaceView.getInstance().setAutoFlashMode();
			} else if( index == 1 ) {
				VirtualFBSurfaceView.getInstance().setOnFlashMode();
			} else if( index == 0 ) {
				VirtualFBSurfaceView.getInstance().setOffFlashMode();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getCurrentPhotoPath(){
		return mCurrentPhotoPath;
	}
	
	/**
	 * Reads the mode from the view and syncs mFlashModeIndex; returns an empty string if the call
	 * throws and null if the view reports null.
	 */
	public String getFlashMode() {
		String flashMode = "";
		try {
			flashMode = VirtualFBSurfaceView.getInstance().getFlashMode();
			if ( flashMode != null) {
				if( flashMode.equalsIgnoreCase("auto")) {
					mFlashModeIndex = 2;
				} else if( flashMode.equalsIgnoreCase("on")) {
					mFlashModeIndex = 1;
				} else if( flashMode.equalsIgnoreCase("off")) {
					mFlashModeIndex = 0;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flashMode;
	}
	
	/**
	 * Returns null when the view is absent, the call throws or no modes are reported; in that last
	 * case mFlashModes is left as a new empty list.
	 */
	public ArrayList<String> getSupportedFlashModes() {
		List flashModes = null;
		if( VirtualFBSurfaceView.getInstance() != null ) {
			try {
				flashModes = VirtualFBSurfaceView.getInstance().getSupportedFlashModes();
				mFlashModes = new ArrayList();
				if(flashModes == null )
					return null;
				if( flashModes.contains("off") )
					mFlashModes.add("off");
				if( flashModes.contains("on") )
					mFlashModes.add("on");
				if( flashModes.contains("auto") )
					mFlashModes.add("auto");
				return mFlashModes;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/**
	 * Moves to the supported mode after the current one in mFlashModes and wraps around, so
	 * "auto" is followed by "off". Returns "off" with no change on a camera other than the back
	 * one, or when no modes are known.
	 */
	public String switchtToNextFlashMode() {
		String result = "off";
		if(mContentView.getCameraId() != BACK_CAMERA || mFlashModes == null || mFlashModes.size() == 0)
				return result;
		String[] modeNames = {"off", "on", "auto"};
		// With modes [off, auto] and index 2, "auto" is at position 1 and (1 + 1) % 2 gives 0, so
		// "off" is chosen; a mode missing from the list gives -1 and so position 0.
		int position = mFlashModes.indexOf(modeNames[mFlashModeIndex]);
		position = (position + 1) % mFlashModes.size();
		result = mFlashModes.get(position);
		setFlashMode(result);
		return result;
	}
	
	
	public void takePicture(final ImageView iv) {
		Log.d("AWSENDER", "CameraUtils::takePicture()");
		
		// The tapped point is used only when both coordinates are positive.
		if( mFocusX > 0 && mFocusY > 0 )
			mContentView.setFocusArea(mFocusX, mFocusY);
		else {
			mContentView.setFocusArea(mContentView.getWidth()/2, mContentView.getHeight()/2);
		}
		
		cancelAutoFocus();
		
		// Reapplies the stored flash index before focusing or shooting.
		setFlashModeInternal(mFlashModeIndex);			
		// auto focus
		if(VirtualFBSurfaceView.isFocusAreaSupported()) {
			autoFocus(mAutoFocusCallback);
		} else {
			takePictureImpl();
		}
	}
	
	private void takePictureImpl() {
		Log.d("AWSENDER", "CameraUtils::takePictureImpl()");
		mContentView.setOnThumbnailListener(mOnThumbnailListener);
		mContentView.takePicture();
		// The shutter listener gets the path built from this title, and the thumbnail listener
		// later saves under the same mTitle, so both paths agree when the callback runs after this
		// assignment.
		mTitle = Storage.generateTitle(mActivity);
		if (mShutterListener != null) {
			mShutterListener.onFinished(Storage.generateCameraFilepath(mTitle));
		}
	}
    
	void setOnShutterListener(OnShutterListener listener) {
		mShutterListener = listener;
	}
	
	/**
	 * Back camera (id 0) switches to front (id 1); any other id switches to back.
	 */
	public int switchCamera() {
		int cameraId = 0;
		int currentId = mContentView.getCameraId();
		if( currentId == BACK_CAMERA ) {
			cameraId = FRONT_CAMERA;
		} else {
			cameraId = BACK_CAMERA;
		}
		Log.d("AWSENDER", "CameraUtils::switchCamera  camera id is "+ cameraId );
		VirtualFBSurfaceView.getInstance().changeCamera(cameraId);
		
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
		Log.d("AWSENDER", "CameraUtils::onSingleTapUp");
		// tap-to-focus is skipped on the front camera of these devices
		if( mContentView.getCameraId() == 1 ) {
			if( Build.MODEL.equalsIgnoreCase("t5") ||
					Build.MODEL.equalsIgnoreCase("eben t6") )
				return;
			if( Build.MODEL.equalsIgnoreCase("eben t7")){
				return;
			}
		}
	    cancelAutoFocus();
	    boolean isFocusMeteringAreaSupport = false;
	    isFocusMeteringAreaSupport =VirtualFBSurfaceView.isFocusAreaSupported();
		// The tap point is stored and passed to the view only with focus-area support; auto-focus
		// starts either way with no callback, so no picture is taken here.
		if (isFocusMeteringAreaSupport)
		{
			mFocusX = x;
			mFocusY = y;
			mContentView.onSingleTapUp(view, x, y);
		}
		autoFocus(null);
	}
	
	
	/**
	 * Closes the WPS holder and drops the shared instance; the old instance's fields are not
	 * reset.
	 */
	public void release() {
		WPSHolder.instance().release();
		sCameraController = null;
	}
	
	
	/**
	 * Keeps its own reference to the thumbnail view, set in init, and acts only on SET_THUMBNAIL.
	 */
	private class CameraHandler extends Handler{
		private ImageView mThumbnail;

		public void setThumbnail(ImageView iv) {
			mThumbnail = iv;
		}
		@Override
		public void handleMessage(Message msg) {
			Log.d("AWSENDER", "CameraHandler.handleMessage: [what = " + msg.what + " @" + Thread.currentThread()
						.getName() + "thread]");
			switch (msg.what) {
				case SET_THUMBNAIL:
					Bitmap bitmap = (Bitmap)msg.obj;
					mThumbnail.setImageBitmap(bitmap);
					mThumbnail.setVisibility(View.VISIBLE);
					break;
				
			}
		}
	}
	
	/**
	 * Told the expected file path right after the shot is requested, before the image is saved.
	 */
	static interface OnShutterListener {
		void onFinished(String filePath);
	}
	
	/**
	 * Told the saved file path once the image has been stored and the new-picture broadcast sent.
	 */
	public static interface OnThumbnailSaveDoneListener{
		void onThumbSaveDone(String filePath);
	}

}
