/*
 * Shows a fixed background image while pictures are sent for display, and drives that sending
 * through a started service and a shared WPS client adapter. Playback starts from onResume when an
 * auto-play or conference-control flag is set, or from onStartPlayImage; both routes go through
 * startPlayImageUsingService. Playback is stopped on a worker thread in stopPlayImage, normally
 * from onDestroyView. The done callbacks hide the progress dialog by posting to mHandler.
 * onActivityCreated sizes the shared MOPGlobal.noMaskBuffer and loads the background bitmap, which
 * onDestroy frees again unless instance state was saved.
 */
package com.telverel.shotAndShow;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.WP_MainActivity;
import com.telverel.wpstool.WPSClientAdapter;
import com.telverel.wpstool.WPSInterface;
import com.telverel.wpstool.WPSListener;
import com.telverel.wpstool.WPSManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ShotAndShowFragment extends Fragment implements WPSInterface, WPSListener {
    static final int            WHAT_SHOW_PROGRESS_DIALOG       = 0;
    static final int            WHAT_HIDE_PROGRESS_DIALOG       = 1;
    
	/**
	 * Set by onSaveInstanceState. While it is non-null, onDestroy keeps the background bitmap;
	 * onActivityCreated resets it to null when the fragment is recreated from saved state.
	 */
	Bundle                      m_rotateBundle                  = null;
	ImageView                   mBgIv                			= null;
	Bitmap                      mBgBitamp               		= null;
    FrameLayout                 mBackGroundLayout               = null;
    WPSClientAdapter            mWPSClientAdapter               = null;

    /**
     * Bits per pixel used to size noMaskBuffer; 16 / 8 gives 2 bytes per pixel.
     */
    int                         mBpp                            = 16;
    BitmapFactory.Options       opt;
    
    /** Progress dialog shown while loading. */
    public ProgressDialog       pd                              = null;
    private boolean             mAutoPlay                       = false;
    private Intent              serviceIntent;
    
    /**
     * setDontStopPlayImageBeforeOnDestroyView clears this for a single onDestroyView, which then
     * skips stopPlayImage and sets it back to true.
     */
    private boolean mStopPlayImageOnDestroyView = true;

    @SuppressLint("HandlerLeak")
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!Thread.currentThread().isInterrupted()) {
                if (msg.what == WHAT_SHOW_PROGRESS_DIALOG) {
                	// The dialog is built on first show and then reused; hide leaves it in place
                	// for the next show.
                	if(pd == null){
                	    pd = new ProgressDialog(getActivity());
                        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                	    pd.setMessage(getString(R.string.STR_IDX_LOADING));
                	}
                	
    				pd.show();
				}
				else if(msg.what == WHAT_HIDE_PROGRESS_DIALOG){
					if(pd != null)
					{
						pd.hide();
					}
				}
            }
            super.handleMessage(msg);
        }
    };
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        WindowManager       wm                  = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display             display             = wm.getDefaultDisplay();
        
		// allocate at least 921600 pixels worth of buffer
		if(MOPGlobal.noMaskBuffer == null)
		{
			 // Size is max(screen pixels, 921600) times bytes per pixel. An 800x480 screen (384000
			 // pixels) still gets 921600*2 = 1843200 bytes, 1280x720 is exactly 921600 and takes
			 // the else branch for the same 1843200, and 1920x1080 gives 4147200. A buffer is
			 // allocated only when none exists, so a second instance reuses it.
			 if(display.getWidth()*display.getHeight() < 921600){
				 MOPGlobal.noMaskBuffer = ByteBuffer.allocate((mBpp/8)*921600);
			 }else 
				 MOPGlobal.noMaskBuffer = ByteBuffer.allocate((display.getWidth()*display.getHeight())*(mBpp/8));
        } 
		BitmapFactory.Options options = new BitmapFactory.Options();
		// inScaled false decodes the drawable at its stored pixel size instead of scaling it to
		// the screen density.
		options.inScaled = false;
		mBgBitamp = BitmapFactory.decodeResource(getResources(), R.drawable.wp_shot_and_show_process, options);
		// mBgIv is set in onCreateView, which the fragment lifecycle runs before this method.
		mBgIv.setImageBitmap(mBgBitamp);

		
        if(savedInstanceState != null){
            m_rotateBundle = null;
        }
    }


    @Override
    public void onSaveInstanceState (Bundle outState) {
        m_rotateBundle = outState;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mWPSClientAdapter = WPSClientAdapter.getInstance(getActivity());
        super.onCreate(savedInstanceState);        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.shot_and_show, container, false);
        mBackGroundLayout = (FrameLayout)v.findViewById(R.id.shot_and_show_background_layout);
        mBgIv = (ImageView)v.findViewById(R.id.imgShotAndShowBg);
        // The background colour depends on whether the lower-cased app title contains
        // MOPGlobal.CLICK_SHARE_APP_NAME.
        if(getString(R.string.app_title_name).toLowerCase().contains(MOPGlobal.CLICK_SHARE_APP_NAME))
            v.setBackgroundColor(getActivity().getResources().getColor(R.color.Viewer_Background_BARCO));
        else
            v.setBackgroundColor(getActivity().getResources().getColor(R.color.Viewer_Background_AWIND));

        return v;
    }
    
    @Override
    public void onResume() {
    	((MainActivity)getActivity()).refreshUI(2);
        // Either flag starts playback with the adapter's current split area; both are then cleared
        // so a later resume does not start it again.
        if (mAutoPlay || ((WP_MainActivity)getActivity()).isConferenceControlPlay) {
            startPlayImage(mWPSClientAdapter.getCurrentSplitArea());
            mAutoPlay = false;
            ((WP_MainActivity)getActivity()).isConferenceControlPlay = false;
        }
        super.onResume();
    }
    
    @Override
    public void onDestroy() {
        Log.i("AWSENDER", "ShotAndShow::onDestroy");
		// The shared buffer is dropped here, so the next onActivityCreated allocates a new one.
		if(MOPGlobal.noMaskBuffer != null){
			((Buffer) MOPGlobal.noMaskBuffer).clear();
			MOPGlobal.noMaskBuffer = null;
			System.gc();
		}
        // After onSaveInstanceState has run, releaseViewer is skipped and the background bitmap is
        // not recycled.
        if(m_rotateBundle == null)
            releaseViewer();
        
        // onDestroyView may already have stopped the service; this stops it again if an intent was
        // ever created.
        if(serviceIntent != null){
            getActivity().stopService(serviceIntent);
        }

        super.onDestroy();
    }
    
    @Override
    public void onDestroyView() {
        Log.i("AWSENDER", "ShotAndShow::onDestroyView");
        // stop the service
        try{
            if(serviceIntent != null){
                getActivity().stopService(serviceIntent);
            }
        } catch(Exception e){
            e.printStackTrace();
        }

        if(mStopPlayImageOnDestroyView)
            stopPlayImage();
        
        mStopPlayImageOnDestroyView = true;
        super.onDestroyView();
    }

    private void startPlayImageUsingService(byte split) {
        // One intent is created and reused; each call overwrites its extras and issues a new start
        // command carrying the latest split.
        if(serviceIntent == null){
            serviceIntent = new Intent(getActivity(), CheckNewAddedPhotoService.class);
        }
        serviceIntent.putExtra("action", "send");
        serviceIntent.putExtra("split", split);
        getActivity().startService(serviceIntent);
    }

    /**
     * Detaches the bitmap from the view before recycling it, so the view no longer draws a
     * recycled bitmap. Needs onActivityCreated to have loaded mBgBitamp.
     */
    public void releaseViewer() { 
		mBgIv.setImageBitmap(null);
		mBgBitamp.recycle();
    }
    
	@Override
	public void onConnectClose() {

	}

	@Override
	public void onLoginDone(String strUser, WPSManager.STATUS status, int type) {

	}

	@Override
	public void onLogOutDone() {

	}

	@Override
	public void onSendIBError() {

	}

	@Override
	public void onResolutionChanged(int width, int height) {

	}

	@Override
	public void onStartPlayImage(byte split) {
		startPlayImage(split);
	}

	@Override
	public void onStopPlayImage() {
        ((MainActivity)getActivity()).refreshUI(2);		
	}

	@Override
	public void onRequestFullFrame() {

	}


    @Override
    public void startPlayImage(byte split) {
            startPlayImageUsingService(split);
    }

    @Override
    public void onStartPlayImageDone(boolean iResult, Exception error, int iTaskID) {
        Log.i("AWSENDER", "ShotAndShowFragment::onStartPlayImageDone() ");
        // Posting to mHandler moves the dialog change onto the handler's thread, so this callback
        // does not have to run on the UI thread.
        mHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
    }



   @Override
    public void onStopPlayImageDone(boolean iResult, Exception error) {
        Log.i("AWSENDER", "ShotAndShowFragment::onStopPlayImageDone() ");
        mHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
    }
    
    @Override
    public void startLongClickPlayImage() {

    }
    
	@Override
	public void stopPlayImage() {
		// Each call starts a new thread so the caller, such as onDestroyView, does not wait for
		// StopPlayImage to return.
		Thread playImageStopThread = new Thread(){
			@Override
			public void run(){
				mWPSClientAdapter.StopPlayImage();
			}
		};
		playImageStopThread.start();
	}
    
    @Override
    public void setAutoPlay() {
        // Only records the request; onResume acts on it and clears it.
        mAutoPlay = true;
    }
    
    @Override
    public void setDontStopPlayImageBeforeOnDestroyView(){
        mStopPlayImageOnDestroyView = false;
    }
}
