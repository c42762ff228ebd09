/*
 * Holds the shared base behaviour for image viewers that send content to a WPS client adapter.
 * When the activity is created, it collects the presenter manager, footer bar, split dialog,
 * activity handler, the adapter singleton and the "Presenter-Pref" preferences from the hosting
 * MainActivity. Each playback method first checks the adapter's status. It can then send message 3
 * to the activity handler, and it runs the blocking adapter call on a new thread. A static lock
 * makes stop calls from every instance run one at a time. The inner handler owns the progress
 * dialog: releaseViewer hides it through a message, and onDestroyView dismisses it.
 */
package com.telverel.file;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;

import com.telverel.footerbar.FooterBarBase;
import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.PresenterManager;
import com.telverel.mirrorop.presenter.R;
import com.telverel.splitdialog.LayoutDialogContext;
import com.telverel.wpstool.WPSClientAdapter;
import com.telverel.wpstool.WPSManager;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

public class ViewerFragment extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener {

	private static final String AWSENDER = "AWSENDER";

	/**
	 * The lock is static, so every ViewerFragment instance shares it, and StopPlayImage calls
	 * started by different viewers never overlap.
	 */
	private static final ReentrantLock lock = new ReentrantLock();

	private Bundle mBundle = null;
	/**
	 * Both sizes are reset to 0 in onActivityCreated; this class never assigns any other value to
	 * them.
	 */
	public int curViewerLayoutWidth = 0;
	public int curViewerLayoutHeight = 0;

	// ================ UI Begin ============================

	public ProgressDialog pd = null;
	
	// ================ Activity call back method begin ============================

	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		// The host is cast to MainActivity, so attaching this fragment to any other activity
		// throws ClassCastException here.
		mPresenterManager = ((MainActivity)getActivity()).getPresenterManager();
		mPresenterFooterBar = ((MainActivity)getActivity()).getPresenterFooterBar();
		mPresentSplitDialog = ((MainActivity)getActivity()).getPresentSplitDialog();
		mActivityHandler = ((MainActivity)getActivity()).mHandler;
		curViewerLayoutHeight = 0;
		curViewerLayoutWidth= 0;
		mWPSClientAdapter = WPSClientAdapter.getInstance(getActivity());
        // editor is static, so each onActivityCreated replaces the editor that all instances
        // share.
        m_Settings = getActivity().getSharedPreferences("Presenter-Pref", Context.MODE_PRIVATE);
        editor = m_Settings.edit();
	}

	public void onCreate(Bundle savedInstanceState) {
		Log.i(AWSENDER, "ViewerFragment::onCreate");
		super.onCreate(savedInstanceState);
	}
		
	public void onHiddenChanged(boolean hidden) {
		Log.i(AWSENDER, "ViewerFragment::onHiddenChanged hidden = " + hidden);
		super.onHiddenChanged(hidden);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// No layout is inflated here; the method returns whatever the view field holds, which
		// starts as null.
		return view;
	}
	
	public void onResume() {
		Log.i(AWSENDER, "ViewerFragment::onResume");
		// mPresenterManager is set in onActivityCreated, which the fragment lifecycle runs before
		// onResume, so it is available here.
		mPresenterManager.setActionBarVisibility(View.VISIBLE);
		mPresenterManager.setFooterBarVisibility(View.VISIBLE);
		super.onResume();
	}

	public void onDestroy(){
		super.onDestroy();
	}
	
	public void onDestroyView()
	{
		// The dialog is dismissed before the view is torn down so it does not outlive the
		// fragment's window. Setting pd to null makes the next show message build a fresh dialog.
		if (pd != null)
		{
			pd.dismiss();
			pd = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onDetach() 
	{
		((MainActivity)getActivity()).isRemoveAllFragmentsDone();
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) 
	{
		super.onSaveInstanceState(outState);
	}
	
	// ============End Activity call back method====================
	
	public void onGlobalLayout() {}
	
	protected void releaseViewer() 
	{
		try
		{
			// If cancelling the license timer fails, the failure is only logged and the method
			// carries on.
			if (mPresenterManager != null)
				mPresenterManager.cancelLicenseTimer();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Log.w(AWSENDER, "ViewerFragment::releaseViewer() " + e);
		}
		finally
		{
			// The hide message is sent from finally, so the progress dialog is hidden whether or
			// not the cancel threw.
			mHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
		}
	}
	
	public boolean checkPlayState()
	{
		// The result is true when there is no adapter, when it is disconnected, or when
		// MOPGlobal.isCalledByConferenceControl is set. It is false only for a connected adapter
		// outside conference control.
		if ((mWPSClientAdapter == null) || (mWPSClientAdapter.getStatus()== WPSManager.STATUS.STATUS_DISCONNECTED))
		{
			return true;
		}
		else
		{
			if (MOPGlobal.isCalledByConferenceControl)
				return true;
			else
				return false;
		}
	}
	
	protected synchronized void stopPlayImage(final boolean showProgress) 
	{
		// If there is no adapter, or it is disconnected or already stopped, the method returns
		// before any progress message is sent.
		if ( (mWPSClientAdapter == null)
			|| (mWPSClientAdapter.getStatus() == WPSManager.STATUS.STATUS_DISCONNECTED)
			|| (mWPSClientAdapter.getStatus() == WPSManager.STATUS.STATUS_STOP) ) {
				return;
		}
	    
	    if (showProgress)
	    {
	    	// Message 3 goes to the activity's handler, not to this fragment's mHandler, so its
	    	// effect is decided by MainActivity.
	    	mActivityHandler.sendEmptyMessage(3);
	    }
	    
	    Thread t = new Thread () 
	    {
	        @Override
	        public void run () 
	        {     
	            // The lock is taken inside the worker thread, so the caller returns at once while
	            // stops still run one at a time.
	            lock.lock();
	            try
	            {
		            mWPSClientAdapter.StopPlayImage();
					boolean isDocViewer = (ViewerFragment.this instanceof DocViewerFragment);
	            }
	            catch (Exception e)
	            {
	            	e.printStackTrace();
	            }
	            finally
	            {
	            	// Unlocking in finally means an exception from StopPlayImage cannot leave the
	            	// shared lock held and block every later stop.
	            	lock.unlock();
	            }    	            
	        }
	    };
	    t.start();
	}
	
	protected synchronized void startPlayImageFile(final String filePath, final boolean showProgress, final boolean closeDocument, final byte split) 
	{
		// Unlike stopPlayImage, an adapter in STATUS_STOP passes this check, so playback can start
		// from the stopped state.
		if ( (mWPSClientAdapter == null)
			|| (mWPSClientAdapter.getStatus() == WPSManager.STATUS.STATUS_DISCONNECTED)) {
				return;
		}

		if (showProgress)
		{
			mActivityHandler.sendEmptyMessage(3);
		}
		
		new Thread();
		Thread t = new Thread ( ){
		public void run () {
			try
			{
	            mWPSClientAdapter.cleanImageBuffer();

				mWPSClientAdapter.PlayImageFile(filePath, split, true);
				// refreshUI gets 0 for a DocViewerFragment instance and 1 for any other viewer.
				int viewerType = 1;
				if(ViewerFragment.this instanceof DocViewerFragment)
					viewerType = 0;
				((MainActivity)getActivity()).refreshUI(viewerType);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
			}    	        
		}
        };
		t.start();
		
		try
		{
			// The caller waits at most 2000 ms for the worker. Because the method is synchronized,
			// other synchronized play or stop calls on this instance are held off for that time.
			// After the timeout the worker keeps running.
			t.join(2000);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
	
	protected synchronized void startPlayImageBuffer(final ByteBuffer buffer, final int imageWidth, final int imageHeight, final int bpp, 
			final boolean showProgress, final boolean closeDocument, final byte split) 
	{
		if ( (mWPSClientAdapter == null)
			|| (mWPSClientAdapter.getStatus() == WPSManager.STATUS.STATUS_DISCONNECTED)) 
		{
			return;
		}
			
		Log.i(AWSENDER, "ViewerFragment::startPlayImageBuffer split = " + split + " bpp = " + bpp);

	    if (showProgress)
	    {
	    	mActivityHandler.sendEmptyMessage(3);
	    }
	    
		// Unlike startPlayImageFile, there is no join and no lock, so the caller returns as soon
		// as the worker has started.
		Thread t = new Thread () 
		{
			public void run () 
			{     
				try
				{
						// As on the file path, the adapter's image buffer is cleared before the
						// new buffer is played.
						mWPSClientAdapter.cleanImageBuffer();
						mWPSClientAdapter.PlayImageBuffer(buffer, imageWidth, imageHeight, bpp, split, true);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finally
				{
				}    	        
			}
		};
		t.start();
	}
	
	public void setBundle(Bundle b)
	{
		this.mBundle = b;
	}

	public Bundle getBundle()
	{
		return this.mBundle;
	}
	
	// ================ Member variables begin ============================
	
	// ================ Message handler begin	============================	

	static final public int WHAT_SHOW_PROGRESS_DIALOG = 0;
	/**
	 * These are the message codes handled by mHandler below; releaseViewer sends
	 * WHAT_HIDE_PROGRESS_DIALOG.
	 */
	static final public int WHAT_HIDE_PROGRESS_DIALOG = 1;

	// ================ Message handler end ============================

	// ================ private value begin ============================
	public static SharedPreferences.Editor editor;
	protected int color = 1001;
	protected int m_preOrientation = -1;
	protected int mBpp = 16;
	
	protected boolean mIsNeedStartPlayimage = false;

	protected ImageButton maxPaletteButton = null;
	
	// ================ private value end ============================

	// Activity
	protected Handler mActivityHandler;
	protected View view = null;
	protected WPSClientAdapter mWPSClientAdapter = null;
	public SharedPreferences	m_Settings = null;
	
	// ================ Presenter Manage Class begin ============================
	
	public PresenterManager mPresenterManager = null;
	public FooterBarBase mPresenterFooterBar = null;
	public LayoutDialogContext mPresentSplitDialog = null;
	
	// ================ Presenter Manage Class end ============================

	// ============Local Definitions and Assisted Method=================

	Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg){
			if (Thread.currentThread().isInterrupted()) {
				super.handleMessage(msg);
				return;
			}
			
			// Messages that arrive after the fragment is removed are dropped, so getActivity() and
			// getString() are not used without a host.
			if (!isAdded()) return;
			
			switch (msg.what) {
			case WHAT_SHOW_PROGRESS_DIALOG:
				// The dialog is built once and reused. It is only shown while the activity is
				// alive and not finishing, because showing a dialog on a finishing window fails.
				if (pd == null)
				{
					pd = new ProgressDialog(getActivity());
					pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pd.setCancelable(false);
					pd.setMessage(getString(R.string.STR_IDX_LOADING));
				}
				if (getActivity() != null && !getActivity().isFinishing())
				{
					pd.show();
				}
				break;
			case WHAT_HIDE_PROGRESS_DIALOG:
				{
					if (pd != null)
					{						
						// hide() keeps the dialog object for the next show; only onDestroyView
						// dismisses it.
						pd.hide();
					}
				}
			default:
				break;
			}
			super.handleMessage(msg);
		}		
	};
	
}
