/*
 * Hosts a WebView browser page that, while a WPS client connection is active, is also streamed as
 * images through WPSClientAdapter. View and dialog work goes through mHandler on the thread that
 * builds the fragment. Play-image commands (start, stop, pause, resume, stop view, quit) go
 * through mWPSHandler on a looper thread started in onActivityCreated, so that handler must exist
 * before any of them is sent. Size changes of the page layout call reLoadView, which restarts the
 * stream and uses mRotating to skip overlapping restarts until a done callback clears it. A
 * title-to-URL favorites map is read from an XML file in initWebView and written back in
 * onDestroyView only when it differs from the snapshot taken at load; an annotation overlay can be
 * drawn over the page and saved as a JPEG.
 */
package com.telverel.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telverel.actionbar.ActionBar;
import com.telverel.annotation.IAnnotation;
import com.telverel.annotation.MyPaintingView;
import com.telverel.footerbar.FooterBar;
import com.telverel.footerbar.IFooterBarStatus;
import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.PresenterManager;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.Storage;
import com.telverel.mirrorop.presenter.UIUtils;
import com.telverel.mirrorop.presenter.WP_MainActivity;
import com.telverel.util.VirtualFBImpl;
import com.telverel.wifidocutil.Cus_WebView;
import com.telverel.wifidocutil.WiFiDocOnTouchListener;
import com.telverel.wpstool.WPSClientAdapter;
import com.telverel.wpstool.WPSInterface;
import com.telverel.wpstool.WPSListener;
import com.telverel.wpstool.WPSManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements the WPS listener callbacks so connection and play-image results arrive here,
 * IAnnotation for the drawing overlay, and OnGlobalLayoutListener so size changes of mViewerLayout
 * restart the image stream.
 */
public class BrowserFragment extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener, WPSInterface, WPSListener, IAnnotation, IFooterBarStatus {
    private Cus_WebView wv;
    private ProgressDialog pd;
    private FrameLayout mViewerLayout;
    private LinearLayout DrawingLayout;
    private Dialog mCertificateDialog,mAddFavoriteDialog;
    private BrowserFavoriteDialog mBrowserFavoriteDialog;
    /**
     * Assigned only inside CustomThread.run once its looper is prepared, and reset to null in
     * onActivityCreated; volatile so that the spin-wait in onResume, running on another thread,
     * sees the new handler.
     */
    volatile Handler mWPSHandler = null; // WiFiDoc Handler
    private Activity mActivity = null;
    private PresenterManager mPresenterManager = null;
    public InputMethodManager imm = null;
    protected int viewerWidth = 0;
    protected int viewerHeight = 0;
    boolean mPlayimageAfterOpenCloseFunction = false;

    WPSClientAdapter mWPSClientAdapter = null;
    View view = null;
    private MyPaintingView mMyPaintingView = null;
	private CustomThread mCustomThread = null;
    private BrowserTopBarContext mBrowserTopBarContext = null;
	/**
	 * Drawing state reported to IAnnotation callers: startAnnotation sets 0, finishAnnotation sets
	 * 1, and 2 is the starting value; onGlobalLayout rebuilds the overlay only while it is 0.
	 */
	int mDrawingButtonStatus = 2;

	int mFooterBarStatus = 2;

	private boolean mAutoPlay = false;
    /**
     * Set by onPause and cleared by the thread started in onResume, so coming back from a pause
     * restarts image play when the connection is still live.
     */
    private boolean mOnPause;
	private boolean isFavorite;
	private XmlUtil mXmlUtil;
	private HashMap<String, String> mFavoriteList,mFavoriteListOld;
    private ActionBar mActionBar;
    private FooterBar mFooterBar;
    private boolean mStopPlayImageOnDestroyView = true;

    /**
     * True from the moment reLoadView restarts the stream until a start-done, stop-done, logout or
     * connection-close callback arrives; while true, reLoadView does nothing and
     * onStartPlayImageDone skips its UI refresh.
     */
    boolean mRotating = false;
    // Browser favorite list file
    private final String FAVORITE_XML_PATH = MOPGlobal.AWINDBrowserFolder + "favorite.xml";
    private final String FAVORITE_XML_TAG_NAME = "NAME";
    private final String FAVORITE_XML_TAG_URL = "URL";
    /**
     * Field names passed to XmlUtil for each favorite record; the map read and written with them
     * is keyed by title, with the URL as value.
     */
    private final String[] FAVORITE_XML_TAG = new String[] {FAVORITE_XML_TAG_NAME,FAVORITE_XML_TAG_URL};
    /**
     * Set by onGlobalLayout after the first real measurement; the start-play handler spins on it
     * so the stream never starts before mViewerLayout has a size.
     */
    private volatile boolean mIsBrowserViewReady;
    /**
     * Page title reported by the WebView on the last finished load; used to restore the top bar
     * title after favorite edits, because the top bar title can hold a user-typed favorite name.
     */
    private String mOrgUrlTitle= "";
    private RotateReceiver mRotateReceiver = new RotateReceiver();
    private final String INTENT_ROTATE = "com.telverel.mirrorop.intent.ROTATE";

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
		mWPSClientAdapter = WPSClientAdapter.getInstance(getActivity());
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// A thread left from an earlier attach is interrupted and dropped before a new one is
		// made.
		if (mCustomThread != null) {
			mCustomThread.interrupt();
			mCustomThread = null;
		}
		// Cleared before the new thread starts so the wait in onResume blocks until the new looper
		// has published its handler, instead of using a stale one.
		mWPSHandler = null;
		mCustomThread = new CustomThread();
		mCustomThread.setName("webview thread");
		mCustomThread.start();

        // Play starts automatically on resume when the connection is neither disconnected nor
        // stopped and screen mirroring is not running.
        if ((mWPSClientAdapter.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED && 
        	 mWPSClientAdapter.getStatus() != WPSManager.STATUS.STATUS_STOP) && 
            !((MainActivity)mActivity).inScreenMirroring())
        	mAutoPlay = true;
        // Runs after onCreateView has found the views and after onCreate has built mXmlUtil, which
        // loadFavoriteList needs.
        initWebView();
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        /* Initial XML utility for storing browser favorite list*/
        mXmlUtil = new XmlUtil(FAVORITE_XML_PATH);
        // The presenter manager supplies the screen layout size for the top bar and later the
        // display width used to size the add-favorite dialog.
        mPresenterManager = ((MainActivity)getActivity()).getPresenterManager();
        mBrowserTopBarContext =  new BrowserTopBarContext(getActivity(), mPresenterManager.getScreenLayoutSize());
        mBrowserTopBarContext.setOnClickListener(mBrowserOnClickListener);
        mBrowserTopBarContext.setOnLoadUrlListener(mOnLoadUrlListener);
        ((PhoneBrowserTopBar)mBrowserTopBarContext.getBrowserTopBar())
        .setOnBrowserFlipperSwicthListener(BrowserFlipperSwicthListener);
        super.onCreate(savedInstanceState);

    }


	@Override
    public void onResume() {
        ((MainActivity)getActivity()).setOnBackKeyPressListener(mOnBackKeyPressListener);
        ((MainActivity)getActivity()).refreshUI(15);
		// Reloading the top bar URL on every resume shows the progress dialog and refreshes the
		// page.
		loadurl(mBrowserTopBarContext.getUrl());

        // Runs off the main thread because it spins until CustomThread has assigned mWPSHandler;
        // startPlayImage would fail on a null handler.
        new Thread(new Runnable() {
			public void run() {
                //wait until the handler thread is ready
				while (mWPSHandler == null);

                // The fragment may have been removed during the wait, and the getActivity casts
                // below need it attached.
                if (!isAdded()) {
                    return;
                }

                // Play starts when autoplay was requested, when conference control asked for it,
                // or when returning from a pause with the connection still active; the one-shot
                // flags are then cleared.
                if (mAutoPlay || ((WP_MainActivity)getActivity()).isConferenceControlPlay || (mOnPause && mWPSClientAdapter.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED && mWPSClientAdapter.getStatus() != WPSManager.STATUS.STATUS_STOP) ) {
                    startPlayImage(mWPSClientAdapter.getCurrentSplitArea());
					mAutoPlay = false;
					((WP_MainActivity)getActivity()).isConferenceControlPlay = false;
                }

				mOnPause = false;
			}
		}).start();

        Log.d("AWSENDER",  String.format("WebViewerFragment Resume Size %d x %d", mViewerLayout.getHeight(), mViewerLayout.getWidth()) );
		// Registered here and unregistered in onDestroyView, so rotation broadcasts resize the
		// add-favorite dialog only while this view exists.
		mRotateReceiver.registerReceiver();
		super.onResume();
    }
	
    @Override
	@SuppressLint("HandlerLeak")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
        Log.i("AWSENDER", "WebViewerFragment::onCreateView()");
        // Action bar and footer bar belong to the activity; the footer bar's browser buttons share
        // mBrowserOnClickListener with the top bar.
        mActionBar = (ActionBar) ( (MainActivity) getActivity()).getPresenterActionBar();
        mFooterBar = (FooterBar) ( (MainActivity) getActivity()).getPresenterFooterBar();
        mFooterBar.setOnBrowserListener(mBrowserOnClickListener);
        view = inflater.inflate(R.layout.vitali_webviewer, container, false);
		wv = (Cus_WebView)view.findViewById(R.id.wv);
		mViewerLayout = (FrameLayout) view.findViewById(R.id.viewerLayout);
		DrawingLayout = (LinearLayout) view.findViewById(R.id.DrawingLayout);
		// A freshly created view starts with no rotation restart pending.
		mRotating = false;
		return view;
	}
    
    protected void releaseViewer() {
    	// Release resources and reset to initial state
    	if (mCustomThread != null){ 

    	  // Pending start, pause and resume commands are dropped so they do not run against a
    	  // destroyed view; the quit message is appended, so stop commands already queued still
    	  // run first.
    	  mWPSHandler.removeMessages(WHAT_START_PLAY_IMAGE_VIEW);
    	  mWPSHandler.removeMessages(WHAT_PAUSE_PLAY_IMAGE);
    	  mWPSHandler.removeMessages(WHAT_RESUME_PLAY_IMAGE);
          mWPSHandler.sendEmptyMessage(WHAT_QUIT_HANDLER_THREAD);
        }


    	if (wv != null) {
    		try {
	    		// WebView teardown is posted to the UI thread, and the global layout listener is
	    		// removed so onGlobalLayout stops firing for this layout.
	    		getActivity().runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                	mViewerLayout.removeAllViews();
	                	mViewerLayout.getViewTreeObserver().removeGlobalOnLayoutListener(BrowserFragment.this);

						wv.destroy();
						wv.destroyDrawingCache();
                        // With wv null, canGoBack, canGoForward and the load-url handler treat the
                        // page as gone.
                        wv = null;

	                }
	            });
    		}
    		catch (Exception e) {
    			Log.w("AWSENDER", "WebViewerFragment releaseViewer() "+ e);
    		}
    	}
    }
    
	
    @Override
    public void onPause() {
        // Pausing hides the keyboard and stops the view stream; mOnPause lets onResume restart
        // play afterwards.
        hideKeyboard();
        mBrowserTopBarContext.showRefreshButton();
        stopPlayView();
        mOnPause = true;
        super.onPause();
    }
    
    @Override
	public void onDestroy() {
        super.onDestroy();
    }
    
    
    @Override
	public void onDestroyView() {
        mStopPlayImageOnDestroyView = true;
        ((MainActivity)getActivity()).setOnBackKeyPressListener(null);
        hideKeyboard();
        
        mBrowserTopBarContext.setBrowserTopBarVisibility(View.GONE);
	    
        // The overlay is torn down first so its bitmap is released along with the view.
        finishAnnotation(false);
        mFooterBar.closeAnnotationBar();

        // The footer bar is hidden only when the activity reports fragment ID 3 or 8 as current.
        if (((MainActivity)getActivity()).getCurrentFragmentID()==3
                || ((MainActivity)getActivity()).getCurrentFragmentID()==8) {

            mFooterBar.hide();

        }
        // The favorites file is written only if the list changed since loadFavoriteList took its
        // snapshot.
        if(checkIfNeedUpdateFavorite()){
        	//Update favorite list and save to storage if needed
			Log.i("AWSENDER", "Update Favorite List");
			mXmlUtil.write(FAVORITE_XML_TAG, mFavoriteList);
		}
        if (mMyPaintingView != null) {
            mMyPaintingView.setOnAnnotationDoneListener(null);
            mMyPaintingView.setOnTouchDownUpListener(null);
        }
        // Quits the play-image looper and destroys the WebView.
        releaseViewer();
        if (pd!=null) {
        	pd.dismiss();
        }
		mRotateReceiver.unregisterReceiver();
		
		 //reset to default url when fragment is detached
		if (this.isDetached()) {
			Object obj = ((MainActivity)getActivity())
					.mSettings.getAll().get(getActivity().getString(R.string.PREF_SETTING_BROWSER));
			String url = obj!=null? obj.toString() : "www.google.com";
			
			mBrowserTopBarContext.setUrl(url);
			
		}
		// A certificate dialog still showing would outlive the view, so it is dismissed here.
		if (mCertificateDialog != null && mCertificateDialog.isShowing()) {
			mCertificateDialog.dismiss();
		}
        super.onDestroyView();

    }
    
    @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}


	@Override
	public void onDetach() {
		((MainActivity)getActivity()).isRemoveAllFragmentsDone();
		super.onDetach();
	}
	
    @Override
	public void onSaveInstanceState(Bundle outState) {
    	Log.i("AWSENDER","onSaveInstanceState");
		super.onSaveInstanceState(outState);
	}

    @SuppressLint("SetJavaScriptEnabled")
	public void initWebView(){

    	 // JavaScript, zoom controls, wide viewport and overview mode let pages fit the view width
    	 // and still be zoomed.
    	 wv.getSettings().setJavaScriptEnabled(true);
         wv.getSettings().setBuiltInZoomControls(true);

         wv.getSettings().setUseWideViewPort(true);

         wv.getSettings().setLoadWithOverviewMode(true);

		 wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
     	 wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
     	 wv.setWebViewClient(new WebViewClient(){
 		    @Override
 		    public boolean shouldOverrideUrlLoading(WebView view, String url){
				// about:blank is left to the WebView; every other link goes through loadurl so the
				// spinner, keyboard and top bar URL are handled the same way as for typed URLs.
				if (url.contains("about:blank")) {
					return false;
				}
        		loadurl(url);
 		        return true;
 		    }
 		    
 		   @Override
 		   public void onPageStarted(WebView view, String url, Bitmap favicon) {
			   super.onPageStarted(view, url,  favicon);
		   }
		   
		   	 @Override
		     public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
		   		// A detached fragment cannot show a dialog, so the request is refused.
		   		if(getActivity() == null || !isAdded() ) {
		   			// when onReceivedSslError() is called after pause()
		   			handler.cancel();
		   			return;
		   		}

		   		 // The user decides: Yes calls proceed, while No or a cancel calls cancel;
		   		 // touching outside does not dismiss it.
		   		 mCertificateDialog = new AlertDialog.Builder(getActivity())
						 .setIcon(android.R.drawable.ic_dialog_alert)
						 .setTitle(getResources().getString(R.string.STR_IDX_BROWSER_CERTIFICATE_DIALOG_TITLE))
						 .setMessage(getResources().getString(R.string.STR_IDX_BROWSER_CERTIFICATE_DIALOG_MESSAGE))
						 .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()  {
							 public void onClick(DialogInterface dialog, int whichButton)
							 {
								 handler.proceed();
							 }
						 })
						 .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
							 public void onClick(DialogInterface dialog, int whichButton)
							 {
								 handler.cancel();
							 }
						 })
						 .create();
				 mCertificateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					 public void onCancel(DialogInterface dialog) {
						 handler.cancel();
					 }
				 });
				 mCertificateDialog.setCanceledOnTouchOutside(false);
				 mCertificateDialog.show();

		     }
		   	 
		   @Override
		   public void onPageFinished(WebView view, String url) {
			   // Title and URL are pushed to the top bar only while attached; the favorite star is
			   // then updated against the final URL, which can differ from the requested one after
			   // redirects.
			   if(isAdded())
				   if (url!=null) {
					   mOrgUrlTitle = view.getTitle();
					   mBrowserTopBarContext.setUrl(url);
					   mBrowserTopBarContext.setUrlTitle(view.getTitle());
					   checkCurrentUrlFavoriteState();
				   }
			   // Hiding the spinner, clearing the overlay and hiding the keyboard happen even when
			   // detached.
			   mHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
			   if (mMyPaintingView != null)
				   mMyPaintingView.clearColor(true);
			   hideKeyboard();
			   mBrowserTopBarContext.showRefreshButton();
			   super.onPageFinished(view, url);
		   }
 		});
		 
         wv.setWebChromeClient(new WebChromeClient(){
   		  public void onProgressChanged(WebView view, int progress) {
   				Log.d("AWSENDER","onProgressChanged progress = "+progress);
   		   
   			   // The spinner is hidden once progress reaches 90, before onPageFinished, so it does
   			   // not wait for the last resources.
   			   if (progress >=90 ) {
   				   mHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
   			   }
   			   super.onProgressChanged(view, progress);
   		  }
   		});

		/* Pause play image while the user touches the webview, resume shortly after release*/
         wv.setWiFiDocOnTouchListener(new WiFiDocOnTouchListener() {
             @Override
             public boolean onTouchEvent(MotionEvent ev) {
                 // Touching the page pauses the stream; the resume timer is cancelled on down and
                 // restarted on up, so play resumes one second after the last lift. Example: tap,
                 // lift, tap again within the second and the timer restarts, keeping play paused.
                 switch (ev.getAction()) {
                     case MotionEvent.ACTION_DOWN:

						 mBrowserTopBarContext.showRefreshButton();
						 hideKeyboard();

                         pausePlayImage();
                         mCountDownToResumePlayImage.cancel();

                         break;
                     case MotionEvent.ACTION_UP:
                         mCountDownToResumePlayImage.start();
                         break;
                 }

                 return false;
             }

         });
                  
        // onGlobalLayout fires once the layout has its size, which marks the view ready and
        // restarts streaming.
        mViewerLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
		loadFavoriteList();
    }


	/**
	 * Pop up a confirmation dialog asking whether user wants to close this page
	 */
    public void ConfirmExit()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(getString(R.string.STR_IDX_EXIT));
        dialog.setMessage(getString(R.string.STR_IDX_EXIT)+ "?");
        dialog.setPositiveButton(getString(R.string.STR_IDX_OK), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // OK stops play and removes this fragment; Cancel only closes the dialog.
                closeThis();
            } 
        });
        dialog.setNegativeButton(getString(R.string.STR_IDX_CANCEL), new DialogInterface.OnClickListener() 
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        dialog.show();
    }

	private void hideKeyboard(){
		imm.hideSoftInputFromWindow(mBrowserTopBarContext.getWindowToken(), 0);
    }
    
    private void showKeyboard() {
    	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }
    
    public void closeThis()
    {
        // Play is stopped before the fragment leaves; the back stack entry is popped and the
        // fragment removed with a close transition.
        stopPlayImage();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        getFragmentManager().popBackStack();
        ft.remove(BrowserFragment.this);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        ft.commit();
    }
    //Message Handler
	static final int WHAT_SHOW_PROGRESS_DIALOG = 0;
	static final int WHAT_HIDE_PROGRESS_DIALOG = 1;
	static final int WHAT_LOAD_URL = 2;
	public static final int WHAT_START_PLAY_IMAGE_VIEW = 100;
	public static final int WHAT_STOP_PLAY_IMAGE = 101;
	public static final int WHAT_PAUSE_PLAY_IMAGE = 102;
	public static final int WHAT_RESUME_PLAY_IMAGE = 103;
	public static final int WHAT_STOP_PLAY_VIEW = 104;
	public static final int WHAT_QUIT_HANDLER_THREAD = 105;
	

    /**
     * Bound to the looper of the thread that builds the fragment, the one allowed to touch views
     * and dialogs; other threads send it WHAT_* messages instead of calling UI methods directly.
     */
    Handler mHandler = new Handler() 
    {
        public void handleMessage(Message msg) 
        {
        	// Messages handled on an interrupted thread are ignored.
        	if (Thread.currentThread().isInterrupted()){
        		
    		}
    		else {
    			switch (msg.what) {
    			case WHAT_SHOW_PROGRESS_DIALOG:
    				if (!isAdded()) break;
    				// One progress dialog is created lazily and reused; it is shown only while the
    				// activity is not finishing.
    				if (pd == null) {
						pd = new ProgressDialog(getActivity());
						pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						pd.setMessage(getString(R.string.STR_IDX_LOADING));
                        pd.setCanceledOnTouchOutside(false);
					}
					if (getActivity()!=null && !getActivity().isFinishing()) {
						pd.show();
					}
					break;
				case WHAT_HIDE_PROGRESS_DIALOG:
					if (pd != null) {
						// hide keeps the dialog for reuse; onDestroyView dismisses it.
						pd.hide();
					}
					break;
				case WHAT_LOAD_URL:
                    // The show request is queued behind this message, so the spinner appears after
                    // the load has been started.
                    mHandler.sendEmptyMessage(WHAT_SHOW_PROGRESS_DIALOG);
                	hideKeyboard();
					String mUrlString = msg.getData().getString("url");
					if (!mUrlString.startsWith("http")) {
						mUrlString = "http://" + mUrlString;
					}
					if (wv != null) {
						wv.loadUrl(mUrlString);
                    }
                    // The top bar shows the normalized URL at once; onPageFinished later replaces
                    // it with the final one.
                    mBrowserTopBarContext.setUrl(mUrlString);
                    break;
                default:
                    break;
                }
            }
    		super.handleMessage(msg);
        }
    };
    /*==============================================*/
    /*            MAIN FUNCTIONS ZONE               */
    /*==============================================*/
    public void loadurl(String url) {
          Bundle bund = new Bundle();
          bund.putString("url", url);
          Message msg = mHandler.obtainMessage(WHAT_LOAD_URL);
          msg.setData(bund);
          msg.sendToTarget();
    }
    
    public void goBackPage() {
        // The spinner shown here is hidden by onPageFinished or by progress reaching 90.
        mHandler.sendEmptyMessage(WHAT_SHOW_PROGRESS_DIALOG);
        wv.goBack();
    }
    
    public void goForwardPage() {
        mHandler.sendEmptyMessage(WHAT_SHOW_PROGRESS_DIALOG);      
        wv.goForward();
    }
    
    /**
     * Returns false once releaseViewer has cleared wv, so the back key falls through to the
     * activity.
     */
    public boolean canGoBack() {
    	if (wv != null) {
    		return wv.canGoBack();
    	}
    	else {
    		return false;
    	}
    }
    
    public boolean canGoForward() {
    	if (wv != null) {
    		return wv.canGoForward();	
    	}
    	else {
    		return false;
    	}

    }
    
  @Override
  public void onGlobalLayout() {
	  if(getFragmentManager() != null) {
		  // Only a real size change counts; the stored size starts at 0 by 0, so the first
		  // measured layout passes. Example: a change from 1280x720 to 720x1280 restarts
		  // streaming, rebuilds the annotation bitmap at the new size if annotating, and marks the
		  // view ready.
		  if(mViewerLayout.getWidth() != viewerWidth || mViewerLayout.getHeight() != viewerHeight) {
              if(mPresenterManager.getScreenLayoutSize() == 1){
                  // Keep the URL text clear of the refresh button
                  mBrowserTopBarContext.setUrlTextPadding(10, 0, mBrowserTopBarContext.getRefreshButtonWidth() + 3, 0);
              }
			  viewerWidth = mViewerLayout.getWidth();
			  viewerHeight = mViewerLayout.getHeight();
			  reLoadView();
			  if(mDrawingButtonStatus == 0) startAnnotation();
			  mIsBrowserViewReady=true;
		  }
	  }
	  
  }


	@Override
	public void onRequestFullFrame() {


	}
    
    @Override
    public void onResolutionChanged(int width, int height) {
    	
    }
    
    @Override
    public void onStartPlayImage(byte splitArea) {
    	// Goes through the handler thread like every other start request.
    	startPlayImage(splitArea);
    }
    
    @Override
    public void onStopPlayImage() {
    	// Runs the stop on the calling thread; the spinner is hidden by onStopPlayImageDone, or at
    	// once if the call throws.
    	mHandler.sendEmptyMessage(WHAT_SHOW_PROGRESS_DIALOG);
    	try {
    		mWPSClientAdapter.StopPlayImage();
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    		mHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
    	}
    }
    
    @Override
    public void onSendIBError() {
    	
    }
    
    @Override
    public void onConnectClose() {
    	mRotating = false;
    	// The stop is posted only if the handler thread has published its handler.
    	if (mWPSHandler != null)
    		mWPSHandler.sendEmptyMessage(WHAT_STOP_PLAY_IMAGE);
    }
    
	@Override
	public void onLoginDone(String displayName,WPSManager.STATUS status, int ResultID) {
		((MainActivity)getActivity()).refreshUI(15);
		// After login, a pending autoplay or conference request starts play with the current split
		// area; both flags are cleared even if the start throws.
		if ((mAutoPlay || ((WP_MainActivity)getActivity()).isConferenceControlPlay) && mWPSClientAdapter.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED
		) {
			try {
				startPlayImage(mWPSClientAdapter.getCurrentSplitArea());
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			mAutoPlay = false;
			((WP_MainActivity)getActivity()).isConferenceControlPlay = false;
		}
	}
	
	@Override
	public void onStartPlayImageDone(boolean isSuccess, Exception e, int ResultID) {
		mHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
		if (!isSuccess)
		{
    		// On failure the stream is stopped and mRotating cleared, so later layout changes can
    		// restart it.
    		mWPSHandler.sendEmptyMessage(WHAT_STOP_PLAY_IMAGE); // if error occurs, stops playimage.
    		mRotating = false;
			return;
		}
		
		// A restart caused by a layout change skips the UI refresh.
		if (!mRotating) // Refresh UI only when no rotation is in progress.
			((MainActivity)getActivity()).refreshUI(15);
        mRotating = false;
	}
	
	@Override
	public void onStopPlayImageDone(boolean isSuccess, Exception e) {
		mHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
    	mRotating = false;
	}
	
	@Override
	public void onLogOutDone() {
    	mRotating = false;
	}
	
	@Override
	public void setDontStopPlayImageBeforeOnDestroyView() {
		mStopPlayImageOnDestroyView = false;
	}
	
    @Override
	public void startPlayImage(byte ImageOption) {
		// Needs mWPSHandler to exist; the byte travels under "split", and the handler falls back
		// to the adapter's current split area when it is missing.
		Message msg = mWPSHandler.obtainMessage(WHAT_START_PLAY_IMAGE_VIEW);
		Bundle data = new Bundle();

		data.putByte("split", ImageOption);
		msg.setData(data);
		msg.sendToTarget();
	}
	
	/**
	 * Same request with "showPD" false, so the handler skips the spinner; reLoadView uses it for
	 * quiet restarts.
	 */
	public void startPlayImageNotShowPD(byte ImageOption) {
		Message msg = mWPSHandler.obtainMessage(WHAT_START_PLAY_IMAGE_VIEW);
		Bundle data = new Bundle();

		data.putByte("split", ImageOption);
		data.putBoolean("showPD", false);
		msg.setData(data);
		msg.sendToTarget();
	}

	@Override
	public void startLongClickPlayImage() {
		// A long click shows the spinner, stops the view with StartSend cleared, then restarts
		// with split area 0.
		mHandler.sendEmptyMessage(WHAT_SHOW_PROGRESS_DIALOG);  
		stopPlayViewAndResetStartSend();
		startPlayImage((byte)0);
	}
    
	@Override
	public void stopPlayImage() {
    	// The status is set to STOP before the message is posted, so reLoadView and onResume stop
    	// treating the connection as playing before the handler thread acts; when disconnected
    	// nothing happens.
    	if (mWPSClientAdapter.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED ) {
    		mWPSClientAdapter.setStatus(WPSManager.STATUS.STATUS_STOP);
			mWPSHandler.sendEmptyMessage(WHAT_STOP_PLAY_IMAGE);
    	}
	}
	
	public void pausePlayImage() {
		mWPSHandler.sendEmptyMessage(WHAT_PAUSE_PLAY_IMAGE);
	}
	
	public void resumePlayImage() {
			mWPSHandler.sendEmptyMessage(WHAT_RESUME_PLAY_IMAGE);
	}

	public void stopPlayView() {
		mWPSHandler.sendEmptyMessage(WHAT_STOP_PLAY_VIEW);
	}
	
	public void stopPlayViewAndResetStartSend() {
		Message msg = mWPSHandler.obtainMessage(WHAT_STOP_PLAY_VIEW);
		Bundle data = new Bundle();
		// A false "StartSend" makes the handler also call setIsStartSend(false) after stopping the
		// view.
		data.putBoolean("StartSend", false);
		msg.setData(data);
		msg.sendToTarget();
	}	
	
	/**
	 * Owns the looper behind mWPSHandler. The handler is assigned here and read by other threads.
	 * WHAT_QUIT_HANDLER_THREAD quits this thread's own looper; later messages are not handled.
	 */
	class CustomThread extends Thread {
		@Override
		public void run() {
			// The looper must be prepared before a Handler is created on this thread.
			Looper.prepare();

			mWPSHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					Bundle msgData = msg.getData();
					switch (msg.what) {
						case WHAT_START_PLAY_IMAGE_VIEW:
							// While screen mirroring runs, start and resume requests are dropped.
							if (((MainActivity)mActivity).inScreenMirroring()) {
								Log.i("AWSENDER", "WebViewerFragment startPlayImage ScreenMirroringService is running");
								return ;
							}
							byte ImageOption=0;
							boolean showPD = true;
							if (msgData != null) {
								// Without a "split" entry the adapter's current split area is
								// used; "showPD" defaults to true.
								ImageOption = msgData.getByte("split", mWPSClientAdapter.getCurrentSplitArea());
								showPD = msgData.getBoolean("showPD", true);
							}
							if(showPD)
								mHandler.sendEmptyMessage(WHAT_SHOW_PROGRESS_DIALOG);
							try {
								// The wait and the one-second sleep block this thread, so stop or
								// pause commands queued behind a start are handled only after it;
								// the fragment is checked again because it may have gone
								// meanwhile.
								if (mWPSClientAdapter.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED ) {
									while (!mIsBrowserViewReady);//wait until view set.
									Thread.sleep(1000);
									if(!isAdded()) return;
									mWPSClientAdapter.cleanImageBuffer();
									mWPSClientAdapter.mopStartPlayImage(mViewerLayout, 2, 0, ImageOption);
								}
							} catch (Exception e) {
								e.printStackTrace();
								mHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
							}
							break;
							
						case WHAT_STOP_PLAY_IMAGE:
							// The spinner is hidden by onStopPlayImageDone, or here if the stop
							// throws.
							mHandler.sendEmptyMessage(WHAT_SHOW_PROGRESS_DIALOG);
							try {
								mWPSClientAdapter.StopPlayImage();
							} catch (Exception e) {
								e.printStackTrace();
								mHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
							}
							break;
						case WHAT_PAUSE_PLAY_IMAGE:
							mWPSClientAdapter.PausePlayImage();
							break;
						case WHAT_RESUME_PLAY_IMAGE:
							if (((MainActivity)mActivity).inScreenMirroring()) {
								Log.i("AWSENDER", "WebViewerFragment startPlayImage ScreenMirroringService is running");
								return ;
							}
							mWPSClientAdapter.ResumePlayImage();
							break;
						case WHAT_STOP_PLAY_VIEW:
							// StartSend defaults to true, so only stopPlayViewAndResetStartSend
							// clears the adapter's start-send flag.
							boolean StartSend=true;
							if (msgData != null)
								StartSend = msgData.getBoolean("StartSend", true);
							mWPSClientAdapter.StopPlayView();
							if (!StartSend)
								mWPSClientAdapter.setIsStartSend(false);
							break;
						case WHAT_QUIT_HANDLER_THREAD:
							// After quit, Looper.loop returns and run ends.
							Looper.myLooper().quit();
							break;
					}
				}
			};
			Looper.loop();
		}
	}

	/**
	 * With a zero duration, start calls onFinish right away, so lifting the pen resumes play at
	 * once.
	 */
	CountDownTimer mCountDownToResumePlayImageForAnnotation = new CountDownTimer(0, 0) {

        public void onTick(long arg0) {

        }

		public void onFinish() {
			resumePlayImage();
		}
	};

	/**
	 * Ticks are ignored; only the finish after one second matters.
	 */
	CountDownTimer mCountDownToResumePlayImage = new CountDownTimer(1000, 1000) {

		public void onTick(long arg0) {
			
		}

		public void onFinish() {
			resumePlayImage();
		}
	};

	MyPaintingView.OnAnnotationDone mOnAnnotationDoneListener = new MyPaintingView.OnAnnotationDone() {
		
		@Override
		public void onAnnotationDone(boolean isChanged) {

		}
	};
	
	/**
	 * Drawing pauses the stream on touch down and resumes it on touch up; down also hides the
	 * footer annotation bar.
	 */
	MyPaintingView.OnTouchDownOrUpListener mMyPaintingViewTouchListener = new MyPaintingView.OnTouchDownOrUpListener() {
		
		@Override
		public boolean onTouchUp() {
			mCountDownToResumePlayImageForAnnotation.start();
			return false;
		}
		
		@Override
		public boolean onTouchDown() {
	        pausePlayImage();
	        mCountDownToResumePlayImageForAnnotation.cancel();
			mBrowserTopBarContext.showRefreshButton();
	        mFooterBar.hideAnnotationBar();
			return false;
		}
	};
	
	@Override
	public void startAnnotation() { 
		// An existing painting view is reused after its old bitmap is recycled.
		if (mMyPaintingView != null) {
			mMyPaintingView.recycleBitmap();
		} else {
			mMyPaintingView = MyPaintingView.getInstance(getActivity());
		}
		
		
		// Needs mViewerLayout to have a nonzero size, since createBitmap rejects zero dimensions;
		// onGlobalLayout calls this only after a measurement.
		Bitmap bitmap = Bitmap.createBitmap(mViewerLayout.getWidth(),
				mViewerLayout.getHeight(), Bitmap.Config.ARGB_4444);
		mMyPaintingView.setBitmap(bitmap);
		
		mMyPaintingView.setVisibility(View.VISIBLE);
		mMyPaintingView.setOnAnnotationDoneListener(mOnAnnotationDoneListener);
		mMyPaintingView.setOnTouchDownUpListener(mMyPaintingViewTouchListener);
		// The drawing layout ends up holding only the painting view.
		DrawingLayout.removeView(mMyPaintingView);
		DrawingLayout.removeAllViews();
		DrawingLayout.addView(mMyPaintingView);
		DrawingLayout.setVisibility(View.VISIBLE);

		mDrawingButtonStatus = 0;
	}

	@Override
	public void finishAnnotation(boolean isSave) { 
		// Teardown errors are logged, and the finally block still marks annotation as finished.
		try {
			if (mMyPaintingView != null) {
				mMyPaintingView.setOnAnnotationDoneListener(null);
				mMyPaintingView.setOnTouchDownUpListener(null);
				mMyPaintingView.clearColor(true);
				mMyPaintingView.recycleBitmap();
				mMyPaintingView.setVisibility(View.GONE);
				DrawingLayout.removeView(mMyPaintingView);
			}
			DrawingLayout.setVisibility(View.GONE);
			DrawingLayout.removeAllViews();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			mDrawingButtonStatus = 1;
		}
	}

	@Override
	public void saveAnnotation() { 
		// The snapshot and image write run in the background; an empty result string signals that
		// no bitmap was captured.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected void onPreExecute() {
				mHandler.sendEmptyMessage(WHAT_SHOW_PROGRESS_DIALOG);
				super.onPreExecute();
			}

			@Override
			protected void onPostExecute(String path) {
				mHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
				if (!path.isEmpty())Toast.makeText(getActivity(),
						  getString(R.string.STR_IDX_SAVE_TO) + " " +path, Toast.LENGTH_SHORT).show();
				else Toast.makeText(getActivity(),  getString(R.string.STR_IDX_SAVE_ERROR), Toast.LENGTH_SHORT).show();
				super.onPostExecute(path);
			}

        @Override
		protected String doInBackground(Void... params) {
			Bitmap bm = VirtualFBImpl.getInstance().saveView(getActivity(),mViewerLayout);
			if (bm != null) {
		        // The file is named by the current time in milliseconds plus ".jpg", and the
		        // returned path is the annotation folder plus that name.
		        String name = Long.toString(System.currentTimeMillis()) + ".jpg";
		        Log.d("AWSENDER","WebViewerFragment::saveAnnotation bm="+bm + ", name="+name);
		         
		        Uri uri = Storage.addImage(getActivity().getContentResolver(),
                        MOPGlobal.MyAnnotationFolder, name, bm, bm.getWidth(), bm.getHeight());
		        UIUtils.broadcastNewPicture(getActivity(), uri);
		        return (MOPGlobal.MyAnnotationFolder+name);
			}
			return "";
        }
			
		}.execute();
	}

	@Override
	public int getFooterBarStatus() {
		return mFooterBarStatus;
	}

	@Override
	public int getDrawingButtonStatus() {
		return mDrawingButtonStatus;
	}

	@Override
	public void setAutoPlay() {
        mAutoPlay = true;
	}
	
    public void reLoadView() {
        // Layout changes during a restart are ignored until a done callback clears mRotating.
        if(mRotating) return; // skip processing when rotation still processing.

        if (mMyPaintingView != null)
            mMyPaintingView.clearColor(true);

   	    // Restarts only when the connection is active and no autoplay is pending, since onResume
   	    // starts play in that case.
   	    if (mWPSClientAdapter.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED
                && mWPSClientAdapter.getStatus() != WPSManager.STATUS.STATUS_STOP && !mAutoPlay) {
   	    	if (isAdded()) {
                mRotating = true;
                stopPlayView();
                startPlayImageNotShowPD(mWPSClientAdapter.getCurrentSplitArea());

            }
    	}

		Log.d("AWSENDER",  String.format("WebViewerFragment Load Size %d x %d", mViewerLayout.getHeight(), mViewerLayout.getWidth()) );

    }

    /**
     * The first favorite whose URL equals the top bar URL lights the star; with no match the star
     * is cleared and the page title restored.
     */
    private void checkCurrentUrlFavoriteState(){
		if (mFavoriteList != null) {
			for (Map.Entry<String, String> entry : mFavoriteList.entrySet()) {
				if (entry.getValue().equals(mBrowserTopBarContext.getUrl())) {
					isFavorite = true;
					mBrowserTopBarContext.setFavorite(true);
					return;
				}
			}
		}
		isFavorite = false;
		mBrowserTopBarContext.setFavorite(false);
		mBrowserTopBarContext.setUrlTitle(mOrgUrlTitle);
	}

	/**
	 * On Browser Tools BarButton Listener
	 */
	View.OnClickListener mBrowserOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.privous_page) {
				if (canGoBack()) {
					goBackPage();
				}

			} else if (v.getId() == R.id.next_page) {
				if (canGoForward())
					goForwardPage();

			} else if (v.getId() == R.id.url_clear_text) {
				mBrowserTopBarContext.clearUrlText();
			} else if (v.getId() == R.id.imgbtn_browser_refresh) {
				loadurl(mBrowserTopBarContext.getUrl());
			} else if (v.getId() == R.id.imgbtn_browser_bookfav) {
				// about:blank cannot be added to favorites.
				if (mBrowserTopBarContext.getUrl().contains("about:blank")){
					return;
				}
				// The star toggles first; adding opens the dialog, whose cancel reverts it, while
				// removing drops one entry with this URL, so a URL saved under two titles keeps
				// the other entry.
				isFavorite = !isFavorite;
				mBrowserTopBarContext.setFavorite(isFavorite);
				if (isFavorite) {	//isFavorite==true add favorite
					mBrowserTopBarContext.setUrlTitle(mOrgUrlTitle);
					/* Show AddFavoriteDialog*/
					showAddFavoriteDialog(mBrowserTopBarContext.getUrlTitle(),mBrowserTopBarContext.getUrl() );
				} else {	// remove favorite
                    mFavoriteList.values().remove(mBrowserTopBarContext.getUrl());
					mBrowserTopBarContext.setUrlTitle(mOrgUrlTitle);
				}
			} else if (v.getId() == R.id.favorite) {
				// The dialog receives this map object, and the star is re-evaluated when it
				// closes.
				mBrowserFavoriteDialog = new BrowserFavoriteDialog(getActivity(),mFavoriteList);
				mBrowserFavoriteDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						checkCurrentUrlFavoriteState();
					}
				});
				mBrowserFavoriteDialog.setOnBrowserFavoriteListener(new BrowserFavoriteDialog.OnBrowserFavoriteListener() {
					@Override
					public void onFavoriteItemClick(String url) {
						loadurl(url);
					}
				});
				if(!getActivity().isFinishing())
					mBrowserFavoriteDialog.show();
			}
		}
	};

	/**
	 *  Load Browser Tools bar URL to webview
	 */
	ABSBrowserTopBar.OnLoadUrlListener mOnLoadUrlListener = new ABSBrowserTopBar.OnLoadUrlListener() {
		@Override
		public void onLoadUrl(String url) {
			loadurl(url);
		}
	};

	/**
	 * Listener of pressing Browser Top Bar flipper switch button for phone layout
	 */
	PhoneBrowserTopBar.OnBrowserFlipperSwicthListener BrowserFlipperSwicthListener = new PhoneBrowserTopBar.OnBrowserFlipperSwicthListener() {
		@Override
		public void onDisplaySwitch(int WhichView) {
			// View 1 shows the keyboard and hides the menu button; any other view shows the button
			// again.
			if (WhichView==1){
				showKeyboard();
				mActionBar.setMenuButtonVisibility(View.GONE);
			}else{
				mActionBar.setMenuButtonVisibility(View.VISIBLE);
			}
		}
	};

    /**
     * Listener to consume Back Key press at Fragment phase
     */
	MainActivity.OnBackKeyPressListener mOnBackKeyPressListener = new MainActivity.OnBackKeyPressListener() {
		@Override
		public boolean onBackKeyPress() {
			// The back key walks the WebView history first and is passed on only when there is
			// none.
			if (canGoBack()) {
				goBackPage();
				return true;
			} else {
				return false;
			}
		}
	};

	/**
	 * Load favorite list from XML utilities
	 */
	private void loadFavoriteList(){

		Object obj = ((MainActivity) getActivity())
				.mSettings.getAll().get(getActivity().getString(R.string.PREF_SETTING_BROWSER));
		// The home page preference, or the current top bar URL when unset, decides the initial
		// star state.
		String defaultUrl = obj!=null? obj.toString() : mBrowserTopBarContext.getUrl();				// If there is no home page setting, use the current URL instead

		/*
		 * Load favoriteList from xml and store*/
		mFavoriteList = mXmlUtil.read(FAVORITE_XML_TAG);
		// A null result from the file means no list yet, so an empty map is used.
		if (mFavoriteList != null){
			for (Map.Entry<String, String> entry :
					mFavoriteList.entrySet()) {
				if (entry.getValue().equals(defaultUrl)){
					isFavorite = true;
					mBrowserTopBarContext.setFavorite(true);
					break;
				}
			}
		}else{	// If there is no favorite xml, start with an empty list
			mFavoriteList = new HashMap<String, String>();
		}
		// Snapshot compared in onDestroyView to decide whether the file needs rewriting.
		mFavoriteListOld = new HashMap<String, String>(mFavoriteList);
	}

	/**
	 * Check if there has another URL added in to or deleted from the favorite list
	 * @return	return true if there is any differences otherwise return false
	 */
	private boolean checkIfNeedUpdateFavorite(){
		return !isMapsAreEqual(mFavoriteListOld,mFavoriteList);
	}

	/**
	 * Compare two map of favorite list and find different links in the list
	 * @param map1	compared map
	 * @param map2	current map
	 */
	private boolean isMapsAreEqual(Map<String, String> map1, Map<String, String> map2) {
		// Any key in map2 whose value differs from map1's, or any map1 key missing from map2,
		// makes the maps unequal; a NullPointerException also counts as unequal.
		try {
			for (String key : map2.keySet()) {
				// Values are compared by reference; the snapshot copy holds the same String
				// objects, so untouched entries compare equal.
				if (map1.get(key) != map2.get(key)) {
					return false;
				}
			}
			for (String key : map1.keySet()) {
				if (!map2.containsKey(key)) {
					return false;
				}
			}
			return true;

		} catch (NullPointerException exception) {
			return false;
		}
	}

	/**
	 * Initial Add Favorite Dialog
	 * @param title	default title in Title EditText
	 * @param url	URL shown in the URL text view
	 */
	private void showAddFavoriteDialog(final String title, String url) {
		// A fresh view is inflated on every call and set as the dialog's content below.
		final View addFavoriteView = getActivity().getLayoutInflater().inflate(R.layout.browser_add_favorite_dialog, null);
		final TextView urlTV = (TextView) addFavoriteView.findViewById(R.id.url_TV);
		final EditText titleET = (EditText) addFavoriteView.findViewById(R.id.title_ET);
		final TextView cancelTV = (TextView) addFavoriteView.findViewById(R.id.cancel_TV);
		final TextView saveTV = (TextView) addFavoriteView.findViewById(R.id.save_TV);
		urlTV.setText(url);
		titleET.setText(title);
		titleET.setSelected(true);
		// The dialog takes 90% of the display width, e.g. 1080 gives 972.
		int width = (int)(mPresenterManager.getDisplayWidth() * 0.9f);

		// The dialog object is reused across calls; one already showing is dismissed before the
		// new content is shown.
		if (mAddFavoriteDialog !=null){
			if (mAddFavoriteDialog.isShowing()){
				mAddFavoriteDialog.dismiss();
			}
		}else {
			mAddFavoriteDialog = new Dialog(getActivity());
			mAddFavoriteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			mAddFavoriteDialog.setContentView(addFavoriteView);
		    mAddFavoriteDialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		    mAddFavoriteDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		    mAddFavoriteDialog.setCanceledOnTouchOutside(false);
		}
		if (mAddFavoriteDialog!=null && isAdded()) {
			mAddFavoriteDialog.setContentView(addFavoriteView);
			mAddFavoriteDialog.getWindow().setLayout(width,ViewGroup.LayoutParams.WRAP_CONTENT);
			mAddFavoriteDialog.show();
		}
	    // Listeners are attached to the newly inflated buttons.
	    cancelTV.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isFavorite = false;
				mBrowserTopBarContext.setFavorite(false);
				mAddFavoriteDialog.dismiss();
			}
		});
	    saveTV.setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
                isFavorite = true;
                mBrowserTopBarContext.setFavorite(true);
                mBrowserTopBarContext.setUrlTitle(titleET.getText().toString());
				// The map is keyed by title, so saving under an existing title replaces that
				// entry's URL.
				mFavoriteList.put(mBrowserTopBarContext.getUrlTitle(), mBrowserTopBarContext.getUrl());
				mAddFavoriteDialog.dismiss();
	    	}
		});
	    // The back key cancels through the Cancel button, clearing the star.
	    mAddFavoriteDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
	        @Override
	        public void onCancel(DialogInterface dialog) {
	            cancelTV.performClick();
	        }
	    });
	}

	/**
	 * Initial Certification Dialog
	 * @param handler	the function that decide that whether trust the SSL Certificate or not
	 */
	private void showCertificateDialog(final SslErrorHandler handler) {
		// Same flow as the inline SSL handler: refuse when detached, otherwise let the user
		// proceed or cancel.
		if (getActivity() == null || !isAdded()) {
			// when onReceivedSslError() is called after pause()
			handler.cancel();
			return;
}

		mCertificateDialog = new AlertDialog.Builder(getActivity())
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(getResources().getString(R.string.STR_IDX_BROWSER_CERTIFICATE_DIALOG_TITLE))
				.setMessage(getResources().getString(R.string.STR_IDX_BROWSER_CERTIFICATE_DIALOG_MESSAGE))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						handler.proceed();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						handler.cancel();
					}
				})
				.create();
		mCertificateDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				handler.cancel();
			}
		});
		mCertificateDialog.setCanceledOnTouchOutside(false);
		mCertificateDialog.show();
	}

	/**
	 * Resize the Add Favorite dialog while rotate
	 */
	private class RotateReceiver extends BroadcastReceiver {

		public void registerReceiver() {
			// Registered on the activity for the rotate action only.
			getActivity().registerReceiver(this,new IntentFilter(INTENT_ROTATE));
		}

		public void unregisterReceiver() {
			getActivity().unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (INTENT_ROTATE.equals(intent.getAction())){
				if (mAddFavoriteDialog != null){
					if (mAddFavoriteDialog.isShowing()) {
						// The width is recomputed from the new display width, keeping the 90%
						// ratio after rotation.
						int width = (int)(mPresenterManager.getDisplayWidth() * 0.9f);
						mAddFavoriteDialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
					}
				}
			}
		}
	}
}
