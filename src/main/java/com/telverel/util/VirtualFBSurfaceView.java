/*
 * Runs one android.hardware.Camera kept in static fields, and serves its preview frames as bitmaps
 * or JPEG bytes and its still shots as bitmaps. getCameraInstance opens the camera on a looper
 * thread. configureCamera, either directly or through startPreviewCamera, picks sizes, orientation
 * and the preview callback, and must run before the focus, exposure and rotation helpers, which
 * use mParameters. mPreviewListener stores each incoming NV21 frame in mYuvImage and notifies on
 * lock. getBitmap, getJPEG and getOneShotPreivewBitmap clear mYuvImage, call mVirtualFBPre.run(),
 * wait up to one second on lock, then rotate or mirror the frame. Since camera state is static,
 * every instance shares the same camera.
 */
package com.telverel.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.media.AudioManager;
import android.os.Build;
import android.os.ConditionVariable;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

@TargetApi(14)
public class VirtualFBSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	
	/**
	 * Most recently constructed instance, returned by getInstance; null until the constructor has
	 * run.
	 */
	private static VirtualFBSurfaceView sVirtualFBSurfaceView = null;
	/**
	 * The single open camera shared by all instances; null after stopPreviewAndFreeCamera or when
	 * Camera.open fails in getCameraInstance.
	 */
	public static Camera mCameraDevice = null;
	/**
	 * Looper of the thread that opened the camera; getCameraInstance quits the previous one before
	 * starting another, and pause quits and joins it.
	 */
	private static Looper mLooper;
	/**
	 * Passed to Camera.open and also compared with CameraInfo.CAMERA_FACING_FRONT/BACK, so the
	 * same value serves as camera index and as facing.
	 */
	private static int mCameraId = 0;
	
	/**
	 * Preview frame size as seen on the display: width and height are swapped when mRotationDegree
	 * is 90 or 270, e.g. a 1280x720 preview at 90 degrees is stored as 720x1280.
	 */
	private static int mWidth;
	private static int mHeight;
	/**
	 * Display orientation derived from display rotation and mCameraId; grabbed frames are rotated
	 * by it and the tap matrix is built with it.
	 */
	private static int mRotationDegree = 0;
	
	
	/**
	 * Chooses the size onPreviewFrame wraps data with: 0 uses mPreviewWidth x mPreviewHeight, 1
	 * uses the biggest preview size, any other value leaves mYuvImage untouched; getBitmap and
	 * getJPEG reset it to 0 and re-arm the preview when it is non-zero.
	 */
	private static int mOptionPreviewFrame;
	
	private static final String TAG = "AWSENDER";
	
	/**
	 * Used only as a plain monitor: synchronized, wait and notify on it hand a frame from
	 * onPreviewFrame to the grab methods.
	 */
	private static final ReentrantLock lock = new ReentrantLock();
	private Context mContext;
	/**
	 * The view whose holder shows the preview and receives this object's SurfaceHolder callbacks;
	 * it is distinct from this SurfaceView itself.
	 */
	private SurfaceView mSurfaceView;
	private static boolean mIsNexus7;
	
	
	/** The Region at which the Display is mapped.  This Rect is relative to the SurfaceHold */
	private final Rect mPreviewRect = new Rect(0,0,0,0);
	/**
	 * Inverse of the matrix from VirtualFBUtil.prepareMatrix, used to map tap squares; it stays
	 * the identity until setMatrix runs with a non-zero size.
	 */
	private Matrix mMatrix;
	private boolean mIsPortrait = false;
	
	/**
	 * Sizes chosen by setPreviewSize(Parameters), which zeroes them first; they stay 0 if no
	 * supported size matches.
	 */
	private static int mPreviewWidth = 0;
	private static int mPreviewHeight = 0;
	private static int mPictureWidth = 0;
	private static int mPictureHeight = 0;
	
	/**
	 * Largest supported preview size seen so far; it is not reset between calls, so it only grows
	 * unless the model override in setPreviewSize replaces it.
	 */
	private static int mTheBiggestPreviewWidth = 0;
	private static int mTheBiggestPreviewHeight = 0;

	/** The region at which the camera is looking */
	private List<Camera.Area> mFocusArea;
	/** The region at which the camera should take lighting/metering values */
	private List<Camera.Area> mMeteringArea;

	/**
	 * Timeout for every lock.wait in the grab methods; after it expires they go on with whatever
	 * mYuvImage holds.
	 */
	private static final int WAIT_FOR_COMMAND_TO_COMPLETE = 1000; //Milliseconds
	/**
	 * Backs the static lock()/unlock() pair, separate from the lock monitor.
	 */
	private static ConditionVariable mSig = new ConditionVariable();
	/**
	 * Parameters taken in configureCamera or changeCamera; focus, exposure and rotation setters
	 * modify this object, and free sets it to null.
	 */
	public static Parameters mParameters;
	/**
	 * Shared helper given the camera and preview size; its run() is called before each wait for a
	 * frame.
	 */
	private static VirtualFBCamPre mVirtualFBPre = new VirtualFBCamPre();

	static {
		if (mVirtualFBPre == null) {
			throw new NullPointerException("cannot create a VirtualFBCamePre instance");
		}
	}

	/**
	 * Plays a sound effect through AudioManager when the shutter fires; it relies on mContext, set
	 * by the constructor.
	 */
	private final Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {
		@Override
		public void onShutter() {
			Log.d(TAG,"VirtualFBSurfaceView::ShutterCallback onShutter");
		    AudioManager audio = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            audio.playSoundEffect(AudioManager.FX_FOCUS_NAVIGATION_RIGHT);
		}
	};
	
	/**
	 * Set true once a frame has been converted, and in getOneShotPreivewBitmap when it has to wait
	 * for one.
	 */
	public boolean mIsCameraRunning = false;
	/**
	 * Reused output stream for getJPEG, reset on each call and closed by free.
	 */
	private static ByteArrayOutputStream mJPEGImage;
	/**
	 * Latest preview frame; grab methods set it to null first, so null after the wait means no
	 * frame arrived in time.
	 */
	private static YuvImage				mYuvImage;
	/**
	 * Last bitmap handed out; it is recycled on the next grab and in free, so a caller must stop
	 * using a returned bitmap before grabbing again.
	 */
	private	static Bitmap				mTempBitmap;
	/**
	 * Capture gate: claimCamera clears it, and rawCallback or a failed takePicture sets it back,
	 * so only one capture runs at a time.
	 */
	public boolean mIsSafeCamera = true; 
	
	/**
	 * Passed as the third, JPEG callback of Camera.takePicture, so data holds compressed bytes
	 * that BitmapFactory can decode; the preview is restarted first because taking a picture stops
	 * it.
	 */
	private final Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {
            Log.d(TAG,"VirtualFBSurfaceView:: the picture has been taken");
            mCameraDevice.startPreview();
          
            final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            mIsSafeCamera = true;
            int rotate = VirtualFBUtil.getDisplayRotation((Activity) mContext);
            int degree = VirtualFBUtil.getDisplayOrientation(rotate, mCameraId);
            Log.i("AWSENDER_SDK", "VirtualFBSurfaceView:: rawcallback imageOrientation " + degree +" mRotationDegree = " + mRotationDegree );

            /* rotate !!!!!*/
            boolean frontCameraRotateCondition = mCameraId == CameraInfo.CAMERA_FACING_FRONT && degree == 90; 
            boolean frontCameraRotateNexus7 =  mCameraId == CameraInfo.CAMERA_FACING_FRONT && mIsNexus7 && degree == 90; 
            boolean backCameraRotateNexus7 = ((mCameraId == CameraInfo.CAMERA_FACING_BACK  && mIsNexus7) && degree == 90);
            
            // The first condition already covers the front camera regardless of mIsNexus7, so 90
            // becomes 270 for the front camera, and for the back camera only when mIsNexus7 is
            // set.
            if ( frontCameraRotateCondition || frontCameraRotateNexus7 || backCameraRotateNexus7 )
				degree = 270; //rotate 270 degree when it's phone landscape and front-camera used
            
			final Bitmap backBitmap = VirtualFBUtil.rotateAndMirror(bitmap, degree, false);
            // Throws if setOnThumbnailListener was never called, so the listener must be set
            // before takePicture.
            mOnThumbnailListener.callback(backBitmap);
        }
    };
    OnThumbnailListener mOnThumbnailListener;
	public interface OnThumbnailListener {
		public void callback (Bitmap bm);
	}
	 
	/**
	 * close() then open() releases every thread blocked in lock() and leaves the variable open.
	 */
	public static void unlock(){
		mSig.close();
		mSig.open();
	}

	/**
	 * Closing first makes the caller wait for an unlock() issued after this call, even if one came
	 * earlier; there is no timeout.
	 */
	public static void lock() {
		mSig.close();
		mSig.block();
	}
	/**
	 * Opens the camera for the current mCameraId, blocking up to one second in getCameraInstance,
	 * and becomes the instance returned by getInstance.
	 */
	public VirtualFBSurfaceView(Context context, SurfaceView surfaceView, int choice) {
        super(context);
        mSurfaceView = surfaceView;
        mContext = context;
        mMatrix = new Matrix();
        getCameraInstance(mCameraId);
        sVirtualFBSurfaceView = this;


	}
	
	/**
	 * configureCamera opens the camera if needed and starts the preview before this object is
	 * registered on the holder, so a later surfaceCreated attaches the display again.
	 */
	public void startPreviewCamera()
	{
		Log.d(TAG,"VirtualFBSurfaceView::startPreviewCamera");
		configureCamera(mSurfaceView.getHolder());
		mSurfaceView.getHolder().addCallback(this);		
		mSurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	/**
	 * Like the other exposure getters it returns 0 when the camera is null or reading parameters
	 * fails, because every exception, including NullPointerException, is caught.
	 */
	public float getExposureCompensationStep()
	{
		float step_value = 0;
		try{
			step_value = mCameraDevice.getParameters().getExposureCompensationStep();
			Log.d(TAG,"VirtualFBSurfaceView::exposure compensation step: "+step_value);
		}catch(Exception e){
			e.printStackTrace();
		}
		return step_value;
	}
	
	public int getMaxExposureCompensation()
	{
		int max_value = 0;
		try{
			max_value = mCameraDevice.getParameters().getMaxExposureCompensation();
			Log.d(TAG,"VirtualFBSurfaceView::max exposure compensation: "+max_value);
		}catch(Exception e){
			e.printStackTrace();
		}
		return max_value;
	}
	
	public int getMinExposureCompensation()
	{
		int min_value = 0;
		try{
			min_value = mCameraDevice.getParameters().getMinExposureCompensation();
		}catch(Exception e){
			e.printStackTrace();
		}
		Log.d(TAG,"VirtualFBSurfaceView::max exposure compensation: "+min_value);
		return min_value;
	}
	
    public int getExposureCompensation()
    {
        int expose_level = 0;
        
        try{
            expose_level = mCameraDevice.getParameters().getExposureCompensation();
        }catch(Exception e){
            e.printStackTrace();
        }
        
        return expose_level;
    }
    
	@TargetApi(14)
	public void setExposureCompensation(int value) {
		if (value >= getMinExposureCompensation() && value <= getMaxExposureCompensation()) {

			if (mParameters.isAutoExposureLockSupported()) {

				mParameters.setExposureCompensation(value);
				mCameraDevice.setParameters(mParameters);
			}
		}
	}


    
    public void setOnThumbnailListener(OnThumbnailListener onThumbnailListener)
    {
    	mOnThumbnailListener = onThumbnailListener;
    }
    /**
     * Get supported flash mode of camera device
     * 
     * @return list of supported flash mode, null if camera is not ready
     */
    public List<String> getSupportedFlashModes() {
        if (mCameraDevice != null) {
            Camera.Parameters params = mCameraDevice.getParameters();
            return params.getSupportedFlashModes();
        }
        return null;
    }

    /**
     * Get current flash mode of camera device
     * 
     * @return current flash mode, null if camera is not ready
     */
    public String getFlashMode() {
        if (mCameraDevice != null) {
            Camera.Parameters params = mCameraDevice.getParameters();
            return params.getFlashMode();
        }
        return null;
    }

    /**
     * Set flash mode; does nothing if camera is not ready
     */
    public void setFlashMode(String mode) {
        // Reads fresh parameters rather than mParameters, so mParameters keeps its own flash value
        // and later writes of mParameters send that one.
        if (mCameraDevice != null) {
            Camera.Parameters params = mCameraDevice.getParameters();
            params.setFlashMode(mode);
            try{
                mCameraDevice.setParameters(params);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    
	/**
	 * Returns false in the same cases in which setFocusArea does nothing: front camera id or
	 * mIsNexus7.
	 */
	public static boolean isFocusAreaSupported()
	{
		if (mCameraId == CameraInfo.CAMERA_FACING_FRONT || mIsNexus7) {
			return false;
		}
		return VirtualFBUtil.isFocusAreaSupported(mParameters);
	}
	
	/**
	 * Get the size of the square we focus/meter on
	 */
	private int getAreaSize()
	{
		// One eighth of the longer preview side, e.g. a 1280x720 rect gives 160, so the focus
		// square is 160 and the metering square 240.
		return Math.max(mPreviewRect.width(), mPreviewRect.height())/8;
	}
	
	public Rect getPreviewRect()
	{
		// Returns a copy so callers cannot change the internal rect.
		return new Rect(mPreviewRect);
	}
	
	@TargetApi(14)
	public void onSingleTapUp(View v, int x, int y) {
		
		
		// we have decided to leave the format, orientation, matrix out of this function.
		// It is located in its own function, and is called each time the preview changes dimensions.
		setFocusArea(x, y);
	}

	public List<Camera.Area> getMeteringAreas()
	{
		return mMeteringArea;
	}
	 
	public List<Camera.Area> getFocusAreas()
	{
		return mFocusArea;
	}
	
	//need to tap the object and setFocusArea
	public void setFocusArea(int x,int y)
	{
		Log.i("AWSENDER_SDK", "VirtualFBSurfaceView::VirtualFBSurfaceView::setFocusArea x = "+x+" y = "+y);
		if(mCameraId != CameraInfo.CAMERA_FACING_FRONT && !mIsNexus7)
		{
			initializeFocusAreas(x,y);
			initializeMeteringAreas(x,y);
			mParameters.setFocusAreas(getFocusAreas());
			mParameters.setMeteringAreas(getMeteringAreas());
			try{
				mCameraDevice.setParameters(mParameters);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	@TargetApi(14)
	private void initializeMeteringAreas(int x, int y)
	{
		// Lazily creates a one-area list with weight 1; later taps rewrite its Rect in place, so
		// the list from getMeteringAreas always holds the latest tap.
		if (mMeteringArea == null)
		{
			mMeteringArea = new ArrayList<Camera.Area>();
			mMeteringArea.add(new Camera.Area(new Rect(), 1));
		}
		calculateTapArea(x, y, 1.5f, mMeteringArea.get(0).rect);
	}

	@TargetApi(14)
	private void initializeFocusAreas(int x, int y)
	{
		if (mFocusArea == null)
		{
			mFocusArea = new ArrayList<Camera.Area>();
			mFocusArea.add(new Camera.Area(new Rect(), 1));
		}
		// Same in-place reuse as the metering list, with the square at 1x size.
		calculateTapArea(x, y, 1f, mFocusArea.get(0).rect);
	} 
	
	/**
	 * A zero dimension skips the rebuild and keeps the previous inverse matrix.
	 */
	private void setMatrix(int width, int height)
	{
		if(width != 0 && height != 0)
		{
			Matrix matrix = new Matrix();
			VirtualFBUtil.prepareMatrix(matrix, false, mRotationDegree, width, height);
			//For face detection we don't need to take care of mirror at current stage, 
			//because mapped coordinates won't be used for drawing
			matrix.invert(mMatrix);
		}
	}
	
	private void calculateTapArea(int x, int y, float size, Rect rect)
	{
		// Example with a 1280x720 rect and size 1: areaSize is 160, so a tap at x=20 starts at
		// 20-80=-60, which is then bounded by left 0 and right-areaSize 1120.
		int areaSize = (int) (getAreaSize() * size);
		Log.d(TAG,"VirtualFBSurfaceView::calculateTapArea::area size = "+areaSize);
		int left = VirtualFBUtil.clamp(x - areaSize / 2, mPreviewRect.left,
				mPreviewRect.right - areaSize);
		int top = VirtualFBUtil.clamp(y - areaSize / 2, mPreviewRect.top,
				mPreviewRect.bottom - areaSize);
		RectF rectF = new RectF(left, top, left + areaSize, top + areaSize);
		// The square is mapped through the inverse matrix, then rounded into the caller's rect.
		mMatrix.mapRect(rectF);
		VirtualFBUtil.rectFToRect(rectF, rect);
	}

	
	public void setPreviewSize(int width,int height)
	{
		// Rebuilds the rect and matrix only when the size actually changes.
		if (mPreviewRect.width() != width || mPreviewRect.height() != height)
		{
			Rect rect = new Rect(0,0,width, height);
			setPreviewRect(rect);
			setMatrix(width,height);
		}
	}
	 
	public void setPreviewRect(Rect rect) 
	{

		if(!mPreviewRect.equals(rect))
		{
			mPreviewRect.set(rect);
		}
	}
	
    	public void setAutoFlashMode() {
        	if (mCameraDevice != null) {
            		Camera.Parameters params = mCameraDevice.getParameters();
			params.setFlashMode(Parameters.FLASH_MODE_AUTO);
            try{
			mCameraDevice.setParameters(params);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    
	public void setOnFlashMode() {
		if (mCameraDevice != null) {
            		Camera.Parameters params = mCameraDevice.getParameters();
			params.setFlashMode(Parameters.FLASH_MODE_ON);
            try{
			mCameraDevice.setParameters(params);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    public void setOffFlashMode() {
        	if (mCameraDevice != null) {
            		Camera.Parameters params = mCameraDevice.getParameters();
			params.setFlashMode(Parameters.FLASH_MODE_OFF);
            try{
	            mCameraDevice.setParameters(params);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
	
	/**
	 * The capture runs on its own thread; claimCamera drops a request while another is in flight,
	 * and a RuntimeException releases the camera and reopens the gate.
	 */
	public void takePicture() {
		Log.d(TAG,"VirtualFBSurfaceView::takePicture");

		final Thread takepictureThread = new Thread(new Runnable() {
			public void run() {

				if (claimCamera()) {

					try {
						Log.d(TAG,"VirtualFBSurfaceView:: It is ready to take a picture");
						mCameraDevice.takePicture(mShutterCallback, null, rawCallback);
					} catch (RuntimeException e) {
						Log.e(TAG,"VirtualFBSurfaceView:: takepicture runtime exception" + e);
						stopPreviewAndFreeCamera();
						mIsSafeCamera = true;

					}
				}
			}
		});

		takepictureThread.setName("takePicture thread");
		takepictureThread.start();

	}
	/**
	 * Atomic test-and-clear on this instance, so two capture threads cannot both pass.
	 */
	private synchronized boolean claimCamera() {
		if (mIsSafeCamera && mCameraDevice != null) {
			mIsSafeCamera = false;
			return true;
		}
		return false;
	}
	public static VirtualFBSurfaceView getInstance(){
		return sVirtualFBSurfaceView;
	}
	/**
	 * Quits the camera looper and joins its thread before releasing the camera; mLooper must
	 * already be set by getCameraInstance.
	 */
	public void pause(){
		mLooper.quit();
		try{
			mLooper.getThread().join();
		}catch(InterruptedException ex)
		{
			ex.printStackTrace();
		}
		Log.d(TAG,"VirtualFBSurfaceView:: Stop the camera, free it!");
		stopPreviewAndFreeCamera();
	}
	/**
	 * After this, mParameters is null, so the focus, exposure and rotation setters cannot be used
	 * until configureCamera runs again.
	 */
	public void free(SurfaceHolder holder){
		stopPreviewAndFreeCamera();
		Log.d(TAG,"VirtualFBSurfaceView:: Remove surface holder's callback");
		holder.removeCallback(VirtualFBSurfaceView.this);
		if(mTempBitmap != null){
			Log.d(TAG,"VirtualFBSurfaceView:: The bitmap ["+mTempBitmap+"] is masked as being recycled");
			mTempBitmap.recycle();
			mTempBitmap = null;
		}
		if(mJPEGImage != null){
			try {
				Log.d(TAG,"VirtualFBSurfaceView:: The jpeg image ["+mJPEGImage+"] is flushed and close");
				mJPEGImage.flush();
				mJPEGImage.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mYuvImage = null;
		mParameters = null;
	
	}
	
	/**
	 * Unlike getBitmap it does not re-arm the preview callback. It waits only when run() did not
	 * already yield a frame; with no frame the JPEG stream stays empty and the old bitmap is not
	 * recycled.
	 */
	public Bitmap getOneShotPreivewBitmap() {
		Log.d(TAG,"VirtualFBSurfaceView::getOneShotPreivewBitmap()");
		mYuvImage = null;
		mVirtualFBPre.run();
		if(mYuvImage == null){
			mIsCameraRunning = true;
			synchronized(lock){ 
				try{
				lock.wait(WAIT_FOR_COMMAND_TO_COMPLETE);
				} catch (InterruptedException e) {
					Log.e(TAG,"VirtualFBSurfaceView:: Cannot satisfy the wating thread because no an image is coming!");
				} 
			}
			if(mYuvImage == null){
				Log.w(TAG,"VirtualFBSurfaceView:: This thread cannot have the latest preview image, use the previous one to be a surrogate.");
			}
		}
		ByteArrayOutputStream jpegImage = new ByteArrayOutputStream();
		if (mYuvImage != null) {
			Log.w(TAG,"VirtualFBSurfaceView:: The image is not null");
			if(mTempBitmap != null) {
				Log.d(TAG,"VirtualFBSurfaceView:: TempBitmap: ["+mTempBitmap+"] is recycled");
				mTempBitmap.recycle();
			}
			mTempBitmap = null;
			// Compresses the whole frame at quality 85 before rotating, and mirrors it for the
			// front camera.
			mYuvImage.compressToJpeg(new Rect(0, 0, mYuvImage.getWidth(), mYuvImage.getHeight()), 85, jpegImage);
		}
		
		if(mCameraId == CameraInfo.CAMERA_FACING_FRONT )
			mTempBitmap = setMirrorAndRotate(jpegImage,mRotationDegree, true);
		else
			mTempBitmap = setMirrorAndRotate(jpegImage,mRotationDegree, false);
		
		try {
			jpegImage.flush();
			jpegImage.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
        return	mTempBitmap;
	}
	/**
	 * Re-arms the buffered preview callback when the camera was released (reopening it via
	 * configureCamera) or when mOptionPreviewFrame is non-zero, then grabs one frame and converts
	 * it to RGB_565.
	 */
	public Bitmap getBitmap(){
		Log.v(TAG,"VirtualFBSurfaceView:: getBitmap()");
		mYuvImage = null;
		if(mCameraDevice == null){
			configureCamera(mSurfaceView.getHolder());
			mOptionPreviewFrame = 0;
			mVirtualFBPre.setCamera(mCameraDevice);
			mCameraDevice.stopPreview();
			mVirtualFBPre.setWidth(mPreviewWidth);
			mVirtualFBPre.setHeight(mPreviewHeight);
			mCameraDevice.setPreviewCallbackWithBuffer(mPreviewListener); 
			mCameraDevice.startPreview();
		}else if(mOptionPreviewFrame != 0){
			mOptionPreviewFrame = 0;
			mVirtualFBPre.setCamera(mCameraDevice);
			mCameraDevice.stopPreview();
			mVirtualFBPre.setWidth(mPreviewWidth);
			mVirtualFBPre.setHeight(mPreviewHeight);
			mCameraDevice.setPreviewCallbackWithBuffer(mPreviewListener);
			mCameraDevice.startPreview();
		}
		// run() is called while holding lock, and the callback needs lock to notify, so its notify
		// cannot slip in before wait releases the monitor.
		synchronized(lock){ 
			try{
				mVirtualFBPre.run();
				lock.wait(WAIT_FOR_COMMAND_TO_COMPLETE);
			} catch (InterruptedException  e) {
				Log.e(TAG,"VirtualFBSurfaceView:: cannot satisfy the wating thead because no an image is coming!");
			} 
		}
		if(mYuvImage == null) {
			Log.w(TAG,"VirtualFBSurfaceView:: mYuvImage is null");
		return null;
		}
		if (mYuvImage != null) {
			mIsCameraRunning = true;
			if(mTempBitmap != null)
				mTempBitmap.recycle();
			mTempBitmap = null;
			mTempBitmap = Bitmap.createBitmap(mYuvImage.getWidth(), mYuvImage.getHeight(),
					Bitmap.Config.RGB_565);
			// RGB_565 takes 2 bytes per pixel, so a 640x480 frame needs 1280*480 = 614400 bytes.
			ByteBuffer buffer = ByteBuffer.allocate(mTempBitmap.getRowBytes()*mTempBitmap.getHeight());
			TurboJpegJni.YuvToRgb(mYuvImage.getWidth(), mYuvImage.getHeight(), mYuvImage.getYuvData(), 16, buffer.array(), 6);
			buffer.rewind();
			mTempBitmap.copyPixelsFromBuffer(buffer);
		}
		
		boolean flipX = false;
		// && binds tighter than ||, so this reads as front camera, or back camera with mIsNexus7.
		if(mCameraId == CameraInfo.CAMERA_FACING_FRONT || mCameraId == CameraInfo.CAMERA_FACING_BACK  && mIsNexus7)
			flipX = true;
		
		mTempBitmap = setMirrorAndRotateBitmap(mTempBitmap,mRotationDegree,flipX);
		return mTempBitmap;
	}
	
	/**
	 * Returns the JPEG length copied into data, or 0 when no frame arrived. data must hold the
	 * whole JPEG, otherwise arraycopy throws; an interrupted wait propagates.
	 */
	public int getJPEG(byte[] data) throws InterruptedException {
		mYuvImage = null;
		if(mCameraDevice == null){
			configureCamera(mSurfaceView.getHolder());
		}
		
		if(mOptionPreviewFrame != 0){
			mOptionPreviewFrame = 0;
			mVirtualFBPre.setCamera(mCameraDevice);
			mVirtualFBPre.setWidth(mPreviewWidth);
			mVirtualFBPre.setHeight(mPreviewHeight);
			mCameraDevice.stopPreview();
			// Reapplies the current mPreviewWidth x mPreviewHeight, whatever those are, and
			// refreshes the frame dimensions.
			set720x480PreviewSize(mRotationDegree);
			mCameraDevice.setPreviewCallbackWithBuffer(mPreviewListener);
			mCameraDevice.startPreview();
		}
		
		
		// Unlike getBitmap, run() is called outside lock, so a notify before the wait is missed;
		// because the check below tests mYuvImage rather than the wake-up, that costs up to one
		// second but not the frame.
		mVirtualFBPre.run();
		synchronized(lock){
			lock.wait(WAIT_FOR_COMMAND_TO_COMPLETE);
		}
		if(mYuvImage == null){
			Log.w(TAG,"VirtualFBSurfaceView:: no YUV frame is arrived!");
			return 0;
		}
		if (mJPEGImage == null) {
			mJPEGImage = new ByteArrayOutputStream();
		}
		if (mYuvImage != null) {
			mIsCameraRunning = true;
			if (mTempBitmap != null)
				mTempBitmap.recycle();
			mTempBitmap = null;
			mJPEGImage.reset();
			Boolean flipX = false;
			if(mCameraId == CameraInfo.CAMERA_FACING_FRONT || mCameraId == CameraInfo.CAMERA_FACING_BACK  && mIsNexus7)
				flipX = true;
			
			// Mirrors and rotates the NV21 bytes in place; for 90 or 270 the frame is re-wrapped
			// with swapped sides, e.g. 1280x720 becomes 720x1280.
			if(flipX)
				ImageUtilJni.mirrorYUV420(mYuvImage.getYuvData(),  mYuvImage.getWidth(), mYuvImage.getHeight());
			if(mRotationDegree != 0)
				ImageUtilJni.rotateYUV420(mYuvImage.getYuvData(),mYuvImage.getWidth(), mYuvImage.getHeight(),mRotationDegree);

			if (mRotationDegree == 90 || mRotationDegree == 270) {
				mYuvImage = new YuvImage(mYuvImage.getYuvData(), ImageFormat.NV21, mYuvImage.getHeight(),
						mYuvImage.getWidth(), null);
			}
			mYuvImage.compressToJpeg(new Rect(0, 0, mYuvImage.getWidth(), mYuvImage.getHeight()), 85, mJPEGImage);

			System.arraycopy(mJPEGImage.toByteArray(), 0,data, 0, mJPEGImage.size());

			return mJPEGImage.size();
		}
		return 0;
	}

	public SurfaceView getSurfaceView() {
		return mSurfaceView;
	}
	
	/**
	 * Does nothing on devices with fewer than two cameras. Otherwise it opens the camera on the
	 * calling thread, not the looper thread, and setPreviewSize both recomputes mRotationDegree
	 * and writes the chosen sizes to the device.
	 */
	public void changeCamera(int num){
	    if (Camera.getNumberOfCameras() < 2){
            return;
        }    
		
		mCameraId = num;
		Log.d(TAG,"VirtualFBSurfaceView:: VirtualFBSurfaceView::mCameraId="+mCameraId);
		if(mCameraDevice != null)
		{
			mCameraDevice.stopPreview();
			mCameraDevice.release();
		}
		mCameraDevice = Camera.open(num);
		mCameraDevice.setPreviewCallbackWithBuffer(mPreviewListener);

		try{
			mCameraDevice.setPreviewDisplay(mSurfaceView.getHolder());
		}catch(IOException e){
			e.printStackTrace();
		}
		if(Build.PRODUCT.equalsIgnoreCase("nakasi") && Build.MODEL.equalsIgnoreCase("nexus 7"))
		{
			mIsNexus7 = true;
		}
		else
		{
			mIsNexus7 = false;
		}
		Parameters para = mCameraDevice.getParameters();
		setPreviewSize(para);
		mParameters = para;
		VirtualFBUtil.setCameraDisplayOrientation((Activity) mContext, num, mCameraDevice);
		mCameraDevice.startPreview();


	}

	/**
	 * If the open in getCameraInstance fails or times out, mCameraDevice stays null and the log
	 * line below throws NullPointerException.
	 */
	public void configureCamera(SurfaceHolder holder) {
		if(mCameraDevice == null){
			getCameraInstance(mCameraId);
		}
		
		
		Log.d(TAG,"VirtualFBSurfaceView:: VirtualFBSurfaceView::mCameraDevice="+mCameraDevice.getClass().getName()+", mCameraId="+mCameraId);
		Parameters para = mCameraDevice.getParameters();
		setPreviewSize(para);
		mParameters = para;
		mVirtualFBPre.setWidth(mPreviewWidth);
		mVirtualFBPre.setHeight(mPreviewHeight);
		int rotate=VirtualFBUtil.getDisplayRotation((Activity) mContext);
		mRotationDegree = VirtualFBUtil.getDisplayOrientation(rotate,mCameraId);
		VirtualFBUtil.setCameraDisplayOrientation((Activity) mContext,mCameraId,mCameraDevice);
		mCameraDevice.setPreviewCallbackWithBuffer(mPreviewListener);
        mCameraDevice.startPreview();

		try{
			mCameraDevice.setPreviewDisplay(holder);
		}catch(IOException e){
			e.printStackTrace();
		}
		
	}
 
	
	/**
	 * Attaches the holder to the camera; a null camera is caught and only logged.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG,"VirtualFBSurfaceView:: VirtualFBSurfaceView::surfaceCreated()");
		try {
			mCameraDevice.setPreviewDisplay(holder);

		} catch (IOException exception) {
			exception.printStackTrace();
		}catch(NullPointerException exception){
			exception.printStackTrace();
		}

	}
	
	
	/**
	 * Only records portrait or landscape from the configuration; it does not resize the preview.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { 
		try{
			Log.v(TAG,"VirtualFBSufaceView::surfaceChanged: " + holder + " width= " + width
					+ " height= " + height + " preview format" + mCameraDevice.getParameters().getPreviewFormat());
			if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				mIsPortrait = false;
			else
				mIsPortrait = true;
		
		}catch(NullPointerException exception){
			exception.printStackTrace();
		}

	}
	
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG,"VirtualFBSurface.surfaceDestroyed ["+holder+"]");
	}
	
	/**
	 * Static so that every instance and the grab methods share one frame slot. It notifies on both
	 * the normal and the failing path, so a waiter is not held for the full timeout when wrapping
	 * fails; notify wakes one waiter.
	 */
	private static final Camera.PreviewCallback mPreviewListener = new Camera.PreviewCallback() {

		@Override
		public void onPreviewFrame(byte[] data, Camera c) 
		{
			if(data != null && data.length  > 0 )
			{
				try
				{
					if(mOptionPreviewFrame == 0)
					{
						mYuvImage = new YuvImage(data, ImageFormat.NV21, mPreviewWidth, mPreviewHeight, null);
					}
					else if(mOptionPreviewFrame == 1)
					{	
						mYuvImage = new YuvImage(data, ImageFormat.NV21, mTheBiggestPreviewWidth, mTheBiggestPreviewHeight, null);
					}
				}
				catch(Throwable e)
				{
					synchronized (lock) {		
						lock.notify();
					}
					throw e;
				}
				synchronized(lock)
				{
					lock.notify();
				}
			}
			else
			{
				Log.e(TAG,"VirtualFBSurfaceView:: VirtualFBSurfaceView::PreviewCallback onPreviewFrame ERROR data !!!!!!!!!!!!");
			}
		}
	};
		
	private static Bitmap setMirrorAndRotate(ByteArrayOutputStream jpegImage,int rotation,boolean flip){
		Log.d(TAG,"VirtualFBSurfaceView::setMirrorAndRotate degree="+rotation+", mirror="+flip);
		Bitmap baseBitmap = BitmapFactory.decodeByteArray(jpegImage.toByteArray(), 0,
				jpegImage.size());
		Bitmap bitmap = VirtualFBUtil.rotateAndMirror(baseBitmap, rotation, flip);
		return bitmap;
	}
	private static Bitmap setMirrorAndRotateBitmap(Bitmap bitmap,int rotation,boolean flip){
		 final Bitmap backBitmap = VirtualFBUtil.rotateAndMirror(bitmap, rotation, flip);
		return  backBitmap;
	}

	/**
	 * Sets continuous-video when supported; otherwise it only reads the focus mode. Either way
	 * only params changes, so the caller must still apply it.
	 */
	protected void setFocusMode(Camera.Parameters params)
	{
		if (VirtualFBUtil.isSupported("continuous-video", params.getSupportedFocusModes()))
		{
			if (!params.getFocusMode().equals("continuous-video"))
			{
				params.setFocusMode("continuous-video");
			}
		}
		else
		{
			params.getFocusMode();
		}
	}

	/** Reapplies the current preview size to the camera and updates the preview frame
	 * dimensions, swapping width and height when the given degree is 90 or 270.
	 * @param degree display orientation in degrees
	 */
	protected void set720x480PreviewSize(int degree)
	{
		mParameters.setPreviewSize(mPreviewWidth,mPreviewHeight);
		if(degree == 90 ||  degree == 270) {
			VirtualFBSurfaceView.setPreviewFrameWidth(mPreviewHeight);
			VirtualFBSurfaceView.setPreviewFrameHeight(mPreviewWidth);
		}
		else {
			VirtualFBSurfaceView.setPreviewFrameWidth(mPreviewWidth);
			VirtualFBSurfaceView.setPreviewFrameHeight(mPreviewHeight);
		}
		Log.d(TAG,"VirtualFBSurfaceView:: set the adjust values of the preview frame width: " + mPreviewWidth + ", height: " + mPreviewHeight);
		mCameraDevice.setParameters(mParameters);
	}
	
	/**
	 * Scans preview sizes up to 1920x1080 that are at least as large in both sides as the current
	 * choice, and picks the largest one whose height/width exactly matches some picture size, e.g.
	 * 1280x720 matches 1920x1080 because both give 0.5625.
	 */
	protected void setPreviewSize(Camera.Parameters parameters)
	{
		List<Camera.Size> pictureSize;
		List<Camera.Size> previewSize;
		int i;
		mPreviewWidth = 0;
		mPreviewHeight = 0;
		mPictureHeight = 0;
		mPictureWidth= 0;

		pictureSize = parameters.getSupportedPictureSizes();
		previewSize = parameters.getSupportedPreviewSizes();

		for (i = 0; i < previewSize.size(); i++) {
			Log.d(TAG, "VirtualFBSurfaceView:: the preview list sizes: [width]: "
					+ previewSize.get(i).width + " ,[height] =" + previewSize.get(i).height + " [mPreviewWidth]: " + mPreviewWidth + " [mPreviewHeight]: " + mPreviewHeight);
			if (previewSize.get(i).width <= 1920 && previewSize.get(i).height <= 1080) {
				if (mPreviewWidth <= previewSize.get(i).width &&
						mPreviewHeight <= previewSize.get(i).height) {
					for (Camera.Size size : pictureSize) {
						Log.d(TAG, "VirtualFBSurfaceView:: the picture sizes: [ widht= "
								+ size.width + " ,height=" + size.height + "]");
						if (previewSize.get(i).height * 1.0f / (previewSize.get(i).width * 1.0f) == size.height * 1.0f / (size.width * 1.0f)) {
							mPreviewWidth = previewSize.get(i).width;
							mPreviewHeight = previewSize.get(i).height;
							// Keeps an already chosen picture size when it is not larger than the
							// preview in both sides; otherwise, or when none is chosen, the
							// current picture size replaces it.
							if (mPictureHeight*mPictureWidth > 0 &&
									(mPictureWidth <= mPreviewWidth ||
									mPictureHeight <= mPreviewHeight)) {
								continue;
							}
							mPictureWidth = size.width;
							mPictureHeight = size.height;
						}
					}
					
				}
			}
			if (mTheBiggestPreviewWidth <= previewSize.get(i).width
					&& mTheBiggestPreviewHeight <= previewSize.get(i).height) {
				mTheBiggestPreviewWidth = previewSize.get(i).width;
				mTheBiggestPreviewHeight = previewSize.get(i).height;
			}
		}
		
		// For the three listed models the full-size frame is fixed at 1280x720, whatever the scan
		// found.
		if (android.os.Build.MODEL.equalsIgnoreCase("T5")
				|| android.os.Build.MODEL.equalsIgnoreCase("EBEN T6")
				|| android.os.Build.MODEL.equalsIgnoreCase("EBEN T7")) {
			// fixed full-image preview size for these models
			mTheBiggestPreviewWidth = 1280;
			mTheBiggestPreviewHeight = 720;
		}
		
		parameters.setPreviewSize(mPreviewWidth, mPreviewHeight);
		parameters.setPictureSize(mPictureWidth, mPictureHeight);

		try {
			mVirtualFBPre.setCamera(mCameraDevice);
			mVirtualFBPre.setWidth(mPreviewWidth);
			mVirtualFBPre.setHeight(mPreviewHeight);
		} catch (Exception e) {
			e.printStackTrace();
		}

		int rotate = VirtualFBUtil.getDisplayRotation((Activity) mContext);
		mRotationDegree = VirtualFBUtil.getDisplayOrientation(rotate, mCameraId);

		Log.d(TAG, "VirtualFBSurfaceView:: get Display Rotation = " + rotate
				+ ", Display Orientation = " + mRotationDegree);
		if (mRotationDegree == 90 || mRotationDegree == 270) {
			VirtualFBSurfaceView.setPreviewFrameWidth(mPreviewHeight);
			VirtualFBSurfaceView.setPreviewFrameHeight(mPreviewWidth);
		} else {
			VirtualFBSurfaceView.setPreviewFrameWidth(mPreviewWidth);
			VirtualFBSurfaceView.setPreviewFrameHeight(mPreviewHeight);
		}

		Log.d(TAG, "VirtualFBSurfaceView:: set previewSize: width= " + mPreviewWidth + ", Height= "
				+ mPreviewHeight);
		Log.d(TAG, "VirtualFBSurfaceView:: set pictureSize: width= " + mPictureWidth + ", Height= "
				+ mPictureHeight);
		mCameraDevice.setParameters(parameters);
	}
	
	/**
	 * Grows mPreviewWidth/mPreviewHeight to the largest size within 800x480 whose width/height
	 * ratio is between 1.6 and 1.8 (800x480 gives 1.667); it does not write to parameters.
	 */
	private void adjustByRatio(final Camera.Parameters parameters) {
		float ratio = 0;
		List<Camera.Size> previewSize = parameters.getSupportedPreviewSizes();
		int i;

		for (i = 0; i < previewSize.size(); i++) {
			if (previewSize.get(i).width <= 800 && previewSize.get(i).height <= 480) {
				ratio = previewSize.get(i).width / (float) previewSize.get(i).height;
				Log.d(TAG, "VirtualFBSurfaceView:: upper bound " + 1.8f + "lower bound" + 1.6f + " ratio: " + ratio);
				if (ratio >= 1.6f && ratio <= 1.8f) {
					if (mPreviewWidth <= previewSize.get(i).width &&
							mPreviewHeight <= previewSize.get(i).height) {
						Log.d(TAG, " changed");
						mPreviewWidth = previewSize.get(i).width;
						mPreviewHeight = previewSize.get(i).height;
					}
				}
			}
		}
	}

	/**
	 * notifyAll wakes threads waiting on the camera object; the preview is then stopped, the
	 * callback cleared and the camera released, leaving mCameraDevice null.
	 */
	public static void stopPreviewAndFreeCamera() {
		Log.w(TAG,"VirtualFBSurfaceView:: stopPreview and freeCamera are called");
		if (mCameraDevice != null) {
			Log.w(TAG,"VirtualFBSurfaceView:: stopPreview and freeCamera are called::mCameraDevice is not null");
			synchronized (mCameraDevice) {
				mCameraDevice.notifyAll();
			}
			mCameraDevice.stopPreview();
			mCameraDevice.setPreviewCallback(null);

			mCameraDevice.release();
			mCameraDevice = null;
		}
	}

	
	
	/**
	 * Opens the camera on a new looper thread, so camera callbacks are delivered on that looper.
	 * startDone opens even when the open fails, so the caller waits up to one second only when the
	 * thread itself is slow.
	 */
	public static void getCameraInstance(int num) {
		Log.d(TAG,"VirtualFBSurfaceView::mCameraId="+mCameraId);
		final int cameraId = num;
		final ConditionVariable startDone = new ConditionVariable();        
		if (mLooper != null) {
			mLooper.quit();
		}
		Thread t = new Thread("camera thread") {
			@Override
			public void run() {
				Log.v(TAG,"VirtualFBSurfaceView:: start loopRun");
				Looper.prepare();
				mLooper = Looper.myLooper();
				 try {
					 stopPreviewAndFreeCamera();
					 mCameraDevice= Camera.open(cameraId);
 
				} catch(RuntimeException runEx) {
					Log.e(TAG,"VirtualFBSurfaceView:: Fail to open camera."+runEx);
				}
				Log.v(TAG,"VirtualFBSurfaceView:: camera is opened");
				startDone.open();
				Looper.loop();
				Log.v(TAG,"VirtualFBSurfaceView:: getCameraInstance: quit");
			}
		};
		t.start();
		Log.v(TAG,"VirtualFBSurfaceView:: start waiting for looper");
		if(!startDone.block(1000)){
			Log.v(TAG,"VirtualFBSurfaceView:: initializeMessageLooper: start timeout");
		}
		if(Build.PRODUCT.equalsIgnoreCase("nakasi") && Build.MODEL.equalsIgnoreCase("nexus 7")){
			mIsNexus7 = true;
		}else{
			mIsNexus7 = false;
		} 
	} 
	
	/**
	 * Rounds to the nearest multiple of 90: 100 gives 90, 350 gives 360, -1 gives 0. Example: a
	 * back camera at 90 with 360 gives 90, a front camera at 270 with 90 gives 180. Only
	 * mParameters changes; the rotation takes effect at the next write of mParameters.
	 */
	public void onOrientationChanged(int orientation){
		Log.d(TAG,"VirtualFBSurfaceView::onOrientationChanged");
		android.hardware.Camera.CameraInfo info =
			new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(mCameraId, info);
		orientation = (orientation + 45) / 90 * 90;
		int rotation = 0;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			rotation = (info.orientation - orientation + 360) % 360;
		} else {  // back-facing camera
			rotation = (info.orientation + orientation) % 360;
		}
		mParameters.setRotation(rotation);
	}  
	
	private static void setPreviewFrameWidth(int w){
		VirtualFBSurfaceView.mWidth = w;
	}
	public int getCameraId() {
		
		return mCameraId;
	}
	private static void setPreviewFrameHeight(int h){
		VirtualFBSurfaceView.mHeight = h;
	}
	
	/**
	 * Returns the display-adjusted frame size recorded by setPreviewSize or set720x480PreviewSize,
	 * not the raw preview size.
	 */
	public static int getPreviewFrameWidth(){
		return VirtualFBSurfaceView.mWidth;
	}
	public static int getPreviewFrameHeight(){
		return VirtualFBSurfaceView.mHeight;
	}
}
