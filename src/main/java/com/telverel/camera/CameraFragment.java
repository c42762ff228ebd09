/*
 * Runs a camera screen that shows a live preview on a VirtualFBSurfaceView, takes photos, cycles
 * flash modes, switches between cameras and feeds the preview into the mirroring view model so it
 * can be sent to a receiver. onCreateView only inflates the layout; onResume wires the views,
 * starts the preview and calls initCamera, an AsyncTask that initializes CameraUtils, installs a
 * CameraViewCap as the capture model under fragment id 23 and starts sending when the adapter is
 * connected or mirroring is already running. Worker threads change views only by posting WHAT_
 * codes to mHandler. onPause and onStop stop capture and null mImgCapModel, so the next initCamera
 * builds a new model.
 */
package com.telverel.camera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.telverel.footerbar.FooterBar;
import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.PresenterManager;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.WP_MainActivity;
import com.telverel.screenmirroring.mvvm.ImageCapModel;
import com.telverel.screenmirroring.mvvm.MirroringViewModel;
import com.telverel.util.VirtualFBSurfaceView;
import com.telverel.wpstool.WPSClientAdapter;
import com.telverel.wpstool.WPSInterface;
import com.telverel.wpstool.WPSListener;
import com.telverel.wpstool.WPSManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
public class CameraFragment extends Fragment implements View.OnClickListener, View.OnTouchListener, WPSInterface, WPSListener{
	
	/**
	 * Message codes handled by mHandler: the three flash codes pick the flash icon, the dialog
	 * codes show or hide the shared progress dialog, and the thumb codes change the thumbnail
	 * view.
	 */
	private final static int  WHAT_SET_FLASH_OFF 				= 0;
	private final static int  WHAT_SET_FLASH_ON					= 1;
	private final static int  WHAT_SET_FLASH_AUTO				= 2;
	private final static int  WHAT_SHOW_PROGRESS_DIALOG   		= 3;
	private final static int  WHAT_HIDE_PROGRESS_DIALOG			= 4;
	private final static int  WHAT_SHOW_THUMB					= 5;
	private final static int  WHAT_HIDE_THUMB 					= 6;
	private final static int  WHAT_SET_THUMB 					= 7;
	/**
	 * Set in onCreate, so getInstance returns the most recently created fragment, or null before
	 * any has been created.
	 */
	private static CameraFragment sCameraFragment = null ;
	
	private SharedPreferences	   mSettings = null;
	private SharedPreferences.Editor mEditor = null;
	private SurfaceView  		mSurfaceView;
	private ImageView    		mFlash;
	private ImageView    		mShutter;
	private ImageView    		mThumbnail;
	private FooterBar    		mFooterBar;	
	private CameraUtils  		mCameraUtils;
	private Activity    		mActivity = null;
	/**
	 * Stays empty until the shutter callback reports a saved file; the thumbnail click then falls
	 * back to CameraUtils' current photo path.
	 */
	private String       		mFilepath = "";
	private PresenterManager   	mPresenterManager = null;
	private boolean              mAutoPlay = false;	
	/**
	 * Lets onResume hide the thumbnail on the first resume after onCreate only.
	 */
	private boolean				isFirstStart = true;
	/**
	 * True from onCreateView until initCamera's background step finishes; reLoadUI ignores
	 * rotation while it is set, so a half-built view is never reloaded.
	 */
	private boolean				isCreateView = true;
	private FrameLayout			mCameraFragment;
	/**
	 * onStop stops camera capture unless this was cleared by the thumbnail click or by
	 * setDontStopPlayImageBeforeOnDestroyView; onStop resets it to true afterwards.
	 */
	private boolean             mStopPlayImageOnDestroyView = true;
	private WPSClientAdapter	mWPSClientAdapter = null;
	private ProgressDialog      pd = null;
	private int 				mCameraId;
	private View 				mContentView;
	/* Calculate screen oritation mechanism */
	OrientationEventListener mOrientationListener = null;
	/**
	 * Display rotation in degrees at the last reload, compared against each orientation event.
	 */
	int viewerDegrees = 0;
	/**
	 * Blocks a second reload while one is running; set in reLoadUI and cleared at the end of
	 * initCamera's background step.
	 */
	boolean  mRotating = false;
	/**
	 * Created lazily in initCamera and nulled wherever capture is stopped or the surface is
	 * replaced, so a model is never reused with an old surface.
	 */
	private ImageCapModel 		mImgCapModel  = null;
	private MirroringViewModel 	mMirroringViewModel = null;
		
	public static CameraFragment getInstance() {
		return sCameraFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("AWSENDER", "CameraFragment::onCreate" ) ;
		super.onCreate(savedInstanceState);
		isFirstStart = true;
		sCameraFragment = this;
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
        // The optional autoPlay argument defaults to false when no arguments were supplied.
        Bundle args = getArguments();
        if(args != null) {
        	mAutoPlay = args.getBoolean("autoPlay");
        }
	
        mActivity = getActivity();
        mWPSClientAdapter = WPSClientAdapter.getInstance(getActivity());
		mWPSClientAdapter.setCurrentSplitArea((byte) -128);
		
		// Only the display rotation drives reloads: the sensor angle is used just to drop
		// ORIENTATION_UNKNOWN, so tilting within one rotation does nothing. Turning from
		// ROTATION_0 to ROTATION_90 gives 90, which differs from viewerDegrees 0, so viewerDegrees
		// becomes 90 and reLoadUI runs.
		mOrientationListener = new OrientationEventListener(getActivity()) {
			@Override
			public void onOrientationChanged(int orientation) {
				if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return;
				
				// Events can arrive after the fragment has detached, when getActivity() returns
				// null; the resulting exception is caught and logged instead of crashing.
				try {
					int degrees = 0;
					int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
				    switch (rotation) {
				    	case Surface.ROTATION_0: degrees = 0; break;
				    	case Surface.ROTATION_90: degrees = 90; break;
				    	case Surface.ROTATION_180: degrees = 180; break;
				    	case Surface.ROTATION_270: degrees = 270; break;
				    }
				    
				    if (viewerDegrees != degrees)
				    {
				    	Log.d("AWSENDER", "CameraFragment::OrientationEventListener orientation = " + degrees ) ;
				    	viewerDegrees = degrees;
				    	reLoadUI();
				    }
				}
				catch (Exception ex) {
					Log.e("AWSENDER", "CameraFragment::OrientationEventListener error " );
					ex.printStackTrace();
				}
			}
		};
       
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The presenter manager is fetched once and kept across view recreations.
		if (mPresenterManager == null)
			mPresenterManager = PresenterManager.getInstance(getActivity());
				
		mCameraUtils = CameraUtils.getInstance();
		// Only inflates; views are bound in onResume through initLayout, since that runs on every
		// resume.
		mContentView = inflater.inflate(R.layout.vitali_camera_fragment, container, false);
	  
		// A fresh view clears the reload guard and marks the view as not yet initialized until
		// initCamera completes.
		mRotating = false;
		isCreateView = true;
		
		return mContentView;
	}
	
	/**
	 * Binds click and touch listeners, restores the last thumbnail kept in CameraUtils.tmpThumb
	 * and wraps the layout's SurfaceView in a VirtualFBSurfaceView.
	 */
	private void initLayout(View rootView) {
		mCameraFragment = (FrameLayout) rootView.findViewById(R.id.camera_fragment);
		mCameraFragment.setOnTouchListener(this);

		mFlash = (ImageView)rootView.findViewById(R.id.icon_camera_flash);
		mFlash.setOnClickListener(this);

		mShutter = (ImageView)rootView.findViewById(R.id.icon_camera_shutter);
		mShutter.setOnClickListener(this);

		mThumbnail = (ImageView)rootView.findViewById(R.id.icon_camera_thumbnail);
		mThumbnail.setOnClickListener(this);
		if (null != CameraUtils.tmpThumb) {
			mThumbnail.setImageBitmap(CameraUtils.tmpThumb);
			mThumbnail.setVisibility(View.VISIBLE);
		}

		// initLayout runs on every resume, so the previous wrapper is freed and the capture model
		// tied to it is dropped before a new wrapper is made.
		if(mSurfaceView != null) {
			((VirtualFBSurfaceView)mSurfaceView).free(mSurfaceView.getHolder());
			mSurfaceView = null;
			mImgCapModel = null;
		}
		mSurfaceView = (SurfaceView) rootView.findViewById(R.id.camera_surfaceview);
		mSurfaceView = new VirtualFBSurfaceView(getActivity(), mSurfaceView, 1);

		// Routes the saved photo path back into mFilepath.
		mCameraUtils.setOnShutterListener(mShutterCallback);
	}

	/**
	 * Rebuilds the preview after a rotation, but only when no reload is running, the first
	 * initCamera has finished and the fragment is attached.
	 */
	private void reLoadUI() {
		if ( ( mRotating == false ) && ( !isCreateView ) && (isAdded()) ) {
			Log.d("AWSENDER", "CameraFragment::reLoadUI()" ) ;
			mRotating = true;
			// Further orientation events are ignored until initCamera's background step re-enables
			// the listener.
			mOrientationListener.disable();

			// Capture is stopped only in camera mirroring, not in screen mirroring mode;
			// initCamera restarts it if the link is still up.
			if (!((MainActivity)mActivity).inScreenMirroring()) {
				if( mMirroringViewModel.isMirroring() ) {
					mMirroringViewModel.stopImgCap(false);							
				}
			}

			if (mSurfaceView!=null)
				((VirtualFBSurfaceView)mSurfaceView).startPreviewCamera();

			initCamera();	
		}
	}

	private CameraUtils.OnShutterListener mShutterCallback = new CameraUtils.OnShutterListener() {
		@Override
		public void onFinished(String filepath) {
			mFilepath = filepath;
		}
	};
	/**
	 * Held true for the whole switch so a second tap arriving during a switch is ignored.
	 */
	private boolean mIsChangedCamera = false;

	private void switchCamera() {
		Log.d("AWSENDER", "CameraFragment::switchCamera()" ) ;
		// Runs on the worker thread started from onClick, which hides the progress dialog once
		// this returns.
		if (!mIsChangedCamera) {
			mIsChangedCamera = true;
		    if (!((MainActivity)mActivity).inScreenMirroring()) {	    	
				if (mMirroringViewModel.isMirroring() ){
					mMirroringViewModel.stopImgCap(false);
				}
		    }
			
			// CameraUtils returns the id of the camera now active, which later decides whether
			// flash can be used.
			mCameraId = mCameraUtils.switchCamera();
			
			// A front camera always shows flash off; the back camera restores the stored
			// preference, which defaults to FLASH_MODE_OFF when none is saved.
			if (mCameraId == CameraInfo.CAMERA_FACING_FRONT) {
				mHandler.sendEmptyMessage(WHAT_SET_FLASH_OFF);
			} else {
				Object value = mSettings.getAll().get(getString(R.string.PREF_IDX_FLASH_MODE));
				String mode = value != null ? value.toString() : Parameters.FLASH_MODE_OFF;
				updateFlashIcon(mode);
			}
			
			initCamera();	
			mIsChangedCamera = false;
		}
	}

	private void takePicture() {	
		mCameraUtils.takePicture(mShutter);
	}

	private void onSingleTapUp(View v, int x, int y) {
		// The current content view size lets CameraUtils map the tap coordinates onto the preview.
		mCameraUtils.setPreviewSize(mContentView.getWidth(), mContentView.getHeight());
		mCameraUtils.onSingleTapUp(v, x, y);
	}
	
	/////////////////////
	// Life Circle Start
	////////////////////
	@Override
	public void onStop() {
		Log.i("AWSENDER","CameraFragment::onStop() mStopPlayImageOnDestroyView = " +mStopPlayImageOnDestroyView) ;
		// Only a CameraViewCap is stopped; any other capture model installed in the view model is
		// left running.
		if( mMirroringViewModel != null) {
			if (mStopPlayImageOnDestroyView)  {
				if(  mMirroringViewModel.getImgCapModel() instanceof CameraViewCap  ) {
					mMirroringViewModel.stopImgCap(true);
					mImgCapModel = null;
				}
			}
		}
		// Restores the default so the next stop stops capture unless told otherwise again.
		mStopPlayImageOnDestroyView = true;
		
		super.onStop();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.i("AWSENDER","CameraFragment::onResume()") ;
		((MainActivity)getActivity()).refreshUI(23);
		mFooterBar = (FooterBar) ((MainActivity)getActivity()).getPresenterFooterBar();
		mFooterBar.setOnCameraListener(this);		
		// Must run before initCamera, whose background step passes mSurfaceView and mThumbnail to
		// CameraUtils.
		initLayout(mContentView);

		// Assigned before initCamera because its flash thread reads mSettings and updateFlashIcon
		// writes through mEditor.
		mSettings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mEditor = mSettings.edit();
		
		if (mSurfaceView!=null)
			((VirtualFBSurfaceView)mSurfaceView).startPreviewCamera();
		initCamera();
		
		if(isFirstStart) {
			mHandler.sendEmptyMessage(WHAT_HIDE_THUMB);
			isFirstStart = false;
		}

	}

	/**
	 * onPreExecute shows the progress dialog, doInBackground does the setup off the UI thread, and
	 * onPostExecute hides the dialog; each step returns early once the fragment is detached.
	 */
	private void initCamera() {	
		AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {
	       	@Override
			protected void onPreExecute() {
				super.onPreExecute();

				// Skips the dialog when the fragment is gone or the activity is removing all
				// fragments.
				if(!isAdded() || ((MainActivity) getActivity()).isRemoveAllFragments())  
					return;

				mHandler.sendEmptyMessage(WHAT_SHOW_PROGRESS_DIALOG);
			}

			@Override
			protected Void doInBackground(Void... Param) {
				if(!isAdded() || ((MainActivity) getActivity()).isRemoveAllFragments()) 
					return null;

				// Associate ImageCapModel
		        if (mImgCapModel == null) {
		        	// Reuses the model if it survived; it is null after any stop, pause or surface
		        	// replacement.
		        	mImgCapModel = new CameraViewCap(mActivity, mSurfaceView);
		        }
    
		        mCameraUtils.init(getActivity(), (VirtualFBSurfaceView) mSurfaceView, mThumbnail);

		        mMirroringViewModel = ((MainActivity)mActivity).getScreenMirroringVM();	      
		        final WPSClientAdapter wpsClientAdapter = WPSClientAdapter.getInstance(mActivity);
				// Restores the flash icon on a separate thread after a 100 ms sleep, without
				// holding up the rest of the setup.
				new Thread() {
					public void run() {
						try {
							TimeUnit.MILLISECONDS.sleep(100);
							Object value = mSettings.getAll().get(getString(R.string.PREF_IDX_FLASH_MODE));
							String mode = value != null ? value.toString() : Parameters.FLASH_MODE_OFF;
							updateFlashIcon(mode);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}.start();

				// In screen mirroring mode the camera is not installed as the capture source and
				// only the dialog is hidden.
				if(!((MainActivity)mActivity).inScreenMirroring()) {
					// start sending camera image when connected or already mirroring
					boolean tempIsImgCap = (wpsClientAdapter.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED && 
											wpsClientAdapter.getStatus() != WPSManager.STATUS.STATUS_STOP ) ||  
										    (mMirroringViewModel!=null && mMirroringViewModel.isMirroring() ) ? true : false;

					// Installs this fragment's capture model under fragment id 23, unless it is
					// already the active model.
					if (mMirroringViewModel.getImgCapModel() != mImgCapModel){
						// Comparing by identity means a new model replaces an older CameraViewCap.
						mMirroringViewModel.setFragmentId(23);
						mMirroringViewModel.setImgCapModel(mImgCapModel);
					}
					// Example: adapter status connected and not yet mirroring gives tempIsImgCap
					// true, so sending starts at the view model's current split area; disconnected
					// or stopped status while not mirroring leaves the preview local.
					if (tempIsImgCap) {
						mAutoPlay = false;
						((WP_MainActivity)getActivity()).isConferenceControlPlay = false;
						startPlayImage(mMirroringViewModel.getCurrentSplitArea());
					}
				} else
					mHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
				
				// Clearing both guards lets reLoadUI react to rotation again, and the listener is
				// re-enabled only if the device can detect orientation.
				mRotating = false;
				isCreateView = false;				
				/* Calculate screen oritation event */
				if ( mOrientationListener != null ) {
					if (mOrientationListener.canDetectOrientation())
						mOrientationListener.enable();
				}

	        	return null;
			}

			@Override
			protected void onPostExecute(Void result) {
		        super.onPostExecute(result);

		        if(!isAdded())  
					return;

				mHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
			}
		};
		
		task.execute();
	}

	@Override
	public void onPause() {
		// Stops rotation reloads while the preview is paused.
		mOrientationListener.disable(); /* Calculate screen oritation event */
		((VirtualFBSurfaceView)mSurfaceView).pause();
		// Stops camera mirroring and drops the model so onResume's initCamera builds a new one for
		// the new surface.
		if (mMirroringViewModel!=null && !((MainActivity)mActivity).inScreenMirroring()
				&& mMirroringViewModel.isMirroring())  { 
			mMirroringViewModel.stopImgCap(true);	
			mImgCapModel = null;
		}
		super.onPause();
	}
	
	/////////////////////
	// Life Circle End
	////////////////////

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		// Opens the last photo in the detail fragment; if camera mirroring was running it is
		// stopped here and autoPlay true is passed on.
		case R.id.icon_camera_thumbnail: {
			Log.d("AWSENDER", "CameraFragment::onClick thumbnail click" ) ;
			String filepath = mFilepath;
			if(filepath.length() <= 0) {
				filepath = mCameraUtils.getCurrentPhotoPath();
			}
			if (filepath.length() > 0) {
				boolean playImage = false;				
				if(!((MainActivity)mActivity).inScreenMirroring()) {
					if (mMirroringViewModel.isMirroring()) { 
						playImage = true;
						mMirroringViewModel.stopImgCap(false);		// stop send mirroring
					}
				}
				// Mirroring is already stopped or not running, so onStop skips its own stop while
				// the detail fragment takes over.
				mStopPlayImageOnDestroyView  = false;
				final Bundle args = new Bundle();
				args.putString("filePath", filepath);
				args.putBoolean("autoPlay", playImage);
				args.putBoolean("cameraMode", true);
				mPresenterManager.showDetailFragment(1, 23, args);
			} else {
				Toast.makeText(getActivity(), "Please try again.", Toast.LENGTH_SHORT).show();
			}

			break;
		}
		
		case R.id.icon_camera_shutter: {
			Log.d("AWSENDER", "CameraFragment::onClick take picture" ) ;
			// The picture is taken only after the storage permission check, directly or from
			// onRequestPermissionsResult.
			checkPermissionTakePhoto();
			break;
		}
		
		case R.id.camera_change:
			Log.d("AWSENDER", "CameraFragment::onClick camera change" ) ;
			// The switch runs on a worker thread; the dialog is shown right away and hidden when
			// the switch returns.
			new Thread(new Runnable() {
			    public void run() {
					switchCamera();
					mHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
				}	 
			}).start();
			mHandler.sendEmptyMessage(WHAT_SHOW_PROGRESS_DIALOG);
			break;
		case R.id.camera_flash:
		case R.id.icon_camera_flash:
			Log.d("AWSENDER", "CameraFragment::onClick camera flash change" ) ;
			// CameraUtils cycles to the next mode and returns it; updateFlashIcon then shows,
			// applies and stores it.
			String flashMode= mCameraUtils.switchtToNextFlashMode();
			updateFlashIcon(flashMode);	
			break;
		
		// Touches on the preview container are handled in onTouch, not here.
		case R.id.camera_fragment:
			return;
		}	
	}

	/**
	 * Worker threads post WHAT_ codes here instead of changing views directly.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case WHAT_SET_FLASH_OFF:
				mFlash.setImageResource(R.drawable.vitali_camera_flashoff_selector);
				break;
			case WHAT_SET_FLASH_ON:
				mFlash.setImageResource(R.drawable.vitali_camera_flashon_selector);
				break;
			case WHAT_SET_FLASH_AUTO:
				mFlash.setImageResource(R.drawable.vitali_camera_flashauto_selector);
				break;
			case WHAT_SHOW_PROGRESS_DIALOG:
				// One dialog is built on first use and reused; hide keeps it for the next show,
				// and onDestroyView dismisses it.
				if(pd == null) {
					pd = new ProgressDialog(getActivity());
					pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pd.setCancelable(false);
					pd.setMessage(getString(R.string.STR_IDX_LOADING));
	        	}
				// Skips showing when the activity is gone or finishing, since a dialog cannot be
				// attached then.
				if (getActivity() != null)
					if (!getActivity().isFinishing())
						pd.show();
				break;
			
			case WHAT_HIDE_PROGRESS_DIALOG:
				if(pd != null) {
					pd.hide();
				}
				break;
			
			case WHAT_SHOW_THUMB:
				if (mThumbnail!=null)
				mThumbnail.setVisibility(View.VISIBLE);
				break;
				
			case WHAT_HIDE_THUMB:
				if (mThumbnail!=null)
				mThumbnail.setVisibility(View.GONE);
				break;
				
			case WHAT_SET_THUMB:
				try {
					// msg.obj is expected to carry a Bitmap; a wrong type or missing thumbnail
					// view is caught and logged.
					Bitmap tempThumb = (Bitmap) msg.obj;
					mThumbnail.setImageBitmap(tempThumb);
				} catch ( Exception ex ) {
					ex.printStackTrace();
				}
				break;
			}
		}
	};

	/**
	 * Front camera: icon and camera flash are forced off and nothing is stored. Back camera: only
	 * when the device reports supported modes, the icon follows a case-insensitive match and the
	 * mode is applied and saved with a synchronous commit. A mode such as "torch" matches no icon
	 * but is still applied and saved.
	 */
	private void updateFlashIcon(String flashMode) {
		if (mCameraId == CameraInfo.CAMERA_FACING_FRONT) {
			mHandler.sendEmptyMessage(WHAT_SET_FLASH_OFF);
			mCameraUtils.setFlashMode(Parameters.FLASH_MODE_OFF);
		} else if (mCameraUtils.getSupportedFlashModes() != null) {	
			if (flashMode.equalsIgnoreCase(Parameters.FLASH_MODE_AUTO)) {
				mHandler.sendEmptyMessage(WHAT_SET_FLASH_AUTO);
			} else if(flashMode.equalsIgnoreCase(Parameters.FLASH_MODE_ON)) {
				mHandler.sendEmptyMessage(WHAT_SET_FLASH_ON);
			} else if(flashMode.equalsIgnoreCase(Parameters.FLASH_MODE_OFF)) {
				mHandler.sendEmptyMessage(WHAT_SET_FLASH_OFF);
			}
			mCameraUtils.setFlashMode(flashMode);
			mEditor.putString(getString(R.string.PREF_IDX_FLASH_MODE), flashMode).commit();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	public boolean checkPermissionCamera(){	
			
		// Before Android M permissions are granted at install, so the check passes at once.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else {
			List<String> needRationale = new ArrayList<String>();
	  		List<String> requests = new ArrayList<String>();
            
		  		//1.camera perm is not granted
	  			if(getActivity().checkSelfPermission("android.permission.CAMERA") != 0){
	  	  			
	  	  			requests.add("android.permission.CAMERA");
	  	  			
	  	  			if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),"android.permission.CAMERA")) {
	  	  				needRationale.add("Camera");
	  				}
	  	  			
	  	  		if (requests.size() > 0) {
	  	  			ActivityCompat.requestPermissions(getActivity(), requests.toArray(new String[requests.size()]), 109);
	  	  		}	  		
	  	  		return false;
	  		  		
	  			}else{
	  				return true;
	  			
	  			}
		}

	}
	
	@TargetApi(Build.VERSION_CODES.M)
	public void checkPermissionTakePhoto(){
		
		// Before M, or when storage permission is already granted, the picture is taken at once;
		// otherwise the request uses code 108 and onRequestPermissionsResult takes the picture
		// after a grant.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			takePicture();
		} else {
			
			List<String> needRationale = new ArrayList<String>();
	  		List<String> requests = new ArrayList<String>();
            
	  		//1.write storage perm is not granted
	  			if(getActivity().checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0){
	  	  			
	  	  			requests.add("android.permission.WRITE_EXTERNAL_STORAGE");
	  	  			
	  	  			if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),"android.permission.WRITE_EXTERNAL_STORAGE")) {
	  	  				needRationale.add("Write Storage");
	  				}
	  	  			
	  	  		if (requests.size() > 0) {
	  	  			ActivityCompat.requestPermissions(getActivity(), requests.toArray(new String[requests.size()]), 108);
	  	  			return;
	  	  		}	  		
	  		  		
	  			}else{
	  				takePicture();
	  			
	  			}	
		}
		
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.d("AWSENDER", "CameraFragment::onRequestPermissionsResult: " + "requestCode: " + requestCode) ; 
		
		// Maps each permission to its result; a permission absent from the arrays yields null,
		// which the checks below treat as denied.
		Map<String, Integer> perms = new HashMap<String, Integer>();
		
		for(int i = 0; i < permissions.length; i++){
			perms.put(permissions[i], grantResults[i]);
		}
		
		switch(requestCode){
			case 108:
				
				// Integer.valueOf(0).equals avoids unboxing a null when the request was cancelled
				// with empty arrays.
				if( (Integer.valueOf(0).equals(perms.get("android.permission.WRITE_EXTERNAL_STORAGE")))){
						takePicture();				
				}else{
					((MainActivity)getActivity()).permissionMsgBox(getString(R.string.PERMISSION_WARNING_WRITE_STORAGE));
				}
				break;
				
			case 109:
				
				if( (Integer.valueOf(0).equals(perms.get("android.permission.CAMERA")))){
					//do nothing,just return
				}else{
					// A camera denial leaves this screen for another detail fragment and shows a
					// warning.
					mPresenterManager.showDetailFragment(3, 23, null);
					((MainActivity)getActivity()).permissionMsgBox(getString(R.string.PERMISSION_WARNING_CAMERA));
				}
				
				break;
			}		
		}

	@Override
	public void onDestroyView() {
		// initCamera checks for null before re-enabling the listener on a destroyed view.
		mOrientationListener = null;
		
		if(pd!=null) {
			// Dismiss removes the dialog window so it does not outlive the activity's view.
			pd.dismiss();
		}

		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Frees the surface wrapper and releases the camera; mCameraUtils is nulled, so the
		// fragment cannot be used again after this.
		if(mSurfaceView != null) {
			((VirtualFBSurfaceView)mSurfaceView).free(mSurfaceView.getHolder());
			mSurfaceView = null;
		}
		
		mCameraUtils.release();
		mCameraUtils = null;
	}
	
	@Override
	public void onDetach() {
		((MainActivity)getActivity()).isRemoveAllFragmentsDone();
		
		super.onDetach();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.i("AWSENDER","MainActivity::onTouch" + event.getAction()) ;
		
		// ACTION_DOWN triggers tap handling; returning false leaves the event unconsumed for other
		// handlers.
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			onSingleTapUp(v, (int) event.getX(), (int) event.getY());
		}
		
		return false;
	}

	@Override
	public void startPlayImage(final byte area) {
		if( !((MainActivity)mActivity).inScreenMirroring() &&
				!(mMirroringViewModel.getImgCapModel() instanceof CameraViewCap) ) {
			mMirroringViewModel.setFragmentId(23);
			mMirroringViewModel.setImgCapModel(mImgCapModel);
		}
    	new Thread() {
    		@Override
    		public void run() {
    			Log.i("AWSENDER","CameraFragment startPlayImage rotating=" + mRotating ) ;
    			mMirroringViewModel.startMirroring( area );
    			((MainActivity)getActivity()).refreshUI(23);
    		}
    	}.start();
	}
	
	@Override
	public void startLongClickPlayImage() {
		if( !((MainActivity)mActivity).inScreenMirroring() &&
				!(mMirroringViewModel.getImgCapModel() instanceof CameraViewCap) ) {
			mMirroringViewModel.setFragmentId(23);
			mMirroringViewModel.setImgCapModel(mImgCapModel);
		}
		mWPSClientAdapter.setIsStartSend(false);			
		mMirroringViewModel.startMirroring( (byte)0 );
		((MainActivity)getActivity()).refreshUI(23);
	}

	@Override
	public void stopPlayImage() {
   		// Stops mirroring off the calling thread, then refreshes the UI for fragment id 23.
   		new Thread() {
    		@Override
    		public void run() {
    			mMirroringViewModel.stopMirroring( );
    			((MainActivity)getActivity()).refreshUI(23);
    		}
    	}.start();
	}

	@Override
	public void setAutoPlay() {
		// Set here and cleared by initCamera once it starts sending.
		mAutoPlay  = true;
	}

	@Override
	public void onResolutionChanged(int height, int width) {
	}

	@Override
	public void onSendIBError() {
	}
	/**
	 * Looks up the MediaStore row whose DATA column equals the path and returns its micro
	 * thumbnail, or null when no row matches; the cursor is closed on both paths.
	 */
	public Bitmap getThumbnail(ContentResolver cr, String filePath)  throws Exception {
	    Cursor cursor = cr.query(
	            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,  
	            new String[] { MediaStore.Images.Media._ID },  
	            MediaStore.Images.Media.DATA + "=?", 
	            new String[] { filePath }, null);
	    if (cursor == null || !cursor.moveToFirst()) {
	        if (cursor != null) {
	            cursor.close();
	        }
	        return null;
	    }
	    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
	    cursor.close();
	    return MediaStore.Images.Thumbnails.getThumbnail(cr, id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
	}
	
	@Override
	public void setDontStopPlayImageBeforeOnDestroyView() {
		// Makes the next onStop leave camera capture running.
		mStopPlayImageOnDestroyView = false;
	}

	@Override
	public void onStartPlayImage(byte area) {
		startPlayImage(area);		
	}

	@Override
	public void onConnectClose() {}
	@Override
	public void onRequestFullFrame() {}
	@Override
	public void onLoginDone(String server, WPSManager.STATUS status, int reason) {
		if ( status == WPSManager.STATUS.STATUS_DISCONNECTED || reason < 0 ) {
			return;
		}
		startPlayImage( mWPSClientAdapter.getCurrentSplitArea() );
	}
	@Override
	public void onLogOutDone() {}
	@Override
	public void onStartPlayImageDone(boolean result, Exception e, int reason) {}
	@Override
	public void onStopPlayImage() {}
	@Override
	public void onStopPlayImageDone(boolean result, Exception e) {}
}
