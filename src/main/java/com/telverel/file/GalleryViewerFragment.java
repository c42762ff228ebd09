/*
 * Shows a set of photos or document pages in a zoomable gallery with a thumbnail strip and an
 * optional drawing layer, and streams the current page to a receiver through mWPSClientAdapter.
 * Touches, page selections, annotation callbacks and timers all end in sendImageFile or
 * sendImageBuffer, either directly or through a 100 ms debounce timer. Those calls leave at most
 * one pending action in PlayContentOfCurrentPageThread. That background loop either reads the page
 * file from disk or copies the visible region of the displayed bitmap, optionally merged with the
 * annotation, into the static mImageBuffer, then calls startPlayImageFile or startPlayImageBuffer.
 * Gallery view updates are posted to mGalleryHandler so they run on the thread that created the
 * fragment. onActivityCreated starts the thread and timers, and releaseViewer closes or cancels
 * them.
 */
package com.telverel.file;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telverel.actionbar.ActionBar;
import com.telverel.annotation.IAnnotation;
import com.telverel.annotation.MyPaintingView;
import com.telverel.annotation.PaletteConfig;
import com.telverel.file.photo.ContentAdapterPhoto;
import com.telverel.footerbar.IFooterBarStatus;
import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.Storage;
import com.telverel.mirrorop.presenter.UIUtils;
import com.telverel.mirrorop.presenter.WP_MainActivity;
import com.telverel.util.ImageUtilJni;
import com.telverel.util.VirtualFBImpl;
import com.telverel.wpstool.WPSInterface;
import com.telverel.wpstool.WPSListener;
import com.telverel.wpstool.WPSManager;
import com.telverel.zoomgallery.ZoomGallery;
import com.telverel.zoomgallery.ZoomImageView;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class GalleryViewerFragment extends ViewerFragment 
	implements WPSInterface, IAnnotation, WPSListener, IFooterBarStatus{
	
    /**
     * Message codes handled by mGalleryHandler; WHAT_KEEP_RATIO always chains into
     * WHAT_CREATE_PHOTO_LIST.
     */
    public static final int WHAT_KEEP_RATIO = 0;
	public static final int WHAT_REFRESH_THUMBNAIL = 1;	
	public static final int WHAT_REFRESH_PHOTOGALLERY = 2;	
	public static final int WHAT_HIDE_THUMBNAIL_LAYOUT = 3;	
	public static final int WHAT_SHOW_THUMBNAIL_LAYOUT = 4;	
	public static final int WHAT_CREATE_PHOTO_LIST = 5;
	public static final int WHAT_GEN_FILE_ALL_PAGES = 6;
	
	ImageButton btn_Draw = null;
	Button btn_BackToDocAndPhoto = null;
	/**
	 * Stays -1 until onPhotoItemSelected or setSelection sets it; every page path and every
	 * getBitmapRoatationAngle lookup is keyed by this index.
	 */
	protected int m_nPlayingPhotoIdx = -1;		//目前頁號
	/**
	 * onActivityCreated overwrites these with 80 or 100 depending on the display area.
	 */
	protected int smallPageW = 130, smallPageH = 130;		// 小頁面的尺寸
	/**
	 * Saved as "pageW" and "pageH" in onSaveInstanceState.
	 */
	protected int bigPageW = 1920, bigPageH = 1080;		// 大頁面的尺寸

    protected long timeOut = 5000;
    
	/**
	 * Size in source-image pixels of the region currently visible, written by
	 * calculatePositionWidthHeight and used as the dimensions of the buffer that is sent.
	 */
	int drawableWidth = 0;
	int drawableHeight = 0;
	/**
	 * Minimum difference, in the units MyPaintingView passes to onScroll, that counts as a
	 * two-finger page turn.
	 */
	private static final int SWIPE_MIN_DISTANCE = 50;
	/**
	 * These zoom and offset values are written by calculatePositionWidthHeight and read by the
	 * send thread in the same pass of its loop.
	 */
	float basicScale = 0;
	double transX = 0, transY = 0;
	float scale = 0;
	float sourceLeft = 0, sourceTop = 0, sourceWidth = 0, sourceHeight = 0;
	int currentImageWidth = 0, currentImageHeight = 0;
	int sourceImageX = 0, sourceImageY = 0;

    protected RelativeLayout mThumbGalleryLayout = null;
    protected LinearLayout zoomgalleryLayout = null;
    protected LinearLayout mViewerBackgroundLayout = null;
    
    protected Bundle bundle = null;		// bundle holding the file path
    private Activity mActivity = null;
    protected Gallery m_thumbPhotoGallery = null;
    protected ZoomGallery m_photoViewerGallery = null;
    protected ContentAdapterPhoto m_thumbPhotoAdapter = null;
    protected ContentAdapterPhoto m_photoViewerAdapter = null;
    InitViewerThread m_initViewerThread = null;
	/**
	 * Filled from the "path" bundle entry and split into m_folderName and m_curFileName in
	 * onActivityCreated.
	 */
	public String m_szCurMediaPath = "";
	public String m_curFileName = "";
	public String m_folderName = ""; 		// folder of the current file
    /**
     * Comes from the "numPages" bundle entry; it bounds the two-finger page turn in
     * mPaintingViewScrollListener.
     */
    int m_numPage = 0;

    ActionBar mActionBar;
	public LinearLayout DrawingLayout;
	protected FrameLayout PaletteLayout;
	protected LinearLayout PalettePanel;
	/**
	 * Renders the annotation layer to a bitmap and overlays it on the page bitmap when the drawing
	 * layer is sent.
	 */
	ViewModule viewModule = new ViewModule();
	
	PlayContentOfCurrentPageThread mPlayContentThread = null;
	/**
	 * Debounce timer created in onActivityCreated; releaseViewer sets it to null.
	 */
	protected ActionCountDownTimer mCountDownGestureSendImageTimer = null;
	
	/**
	 * One-shot 500 ms timer started after CreatePhotoList; when it finishes, it refreshes the main
	 * gallery.
	 */
	protected CountDownTimer m_timerToRefershGallery = null;
	protected FrameLayout viewerLayout = null;
	protected LinkedBlockingQueue<Rect> m_RectQueue = null;
	
	/**
	 * Its preferred bitmap config is chosen in onCreate from mBpp.
	 */
	protected BitmapFactory.Options bmOption = new BitmapFactory.Options();
	
	protected int galleryWidth = 0, galleryHeight = 0;
	
	float mImageDistortionRate = 1.5f;
	/**
	 * Set by setAutoPlay; onResume and onLoginDone each send the page once and then reset it.
	 */
	protected boolean mAutoPlay = false;
	/**
	 * True after onCreate, and set to false by the first debounced buffer send; otherwise it is
	 * only logged.
	 */
	boolean firstStartFragment = true;
	boolean mDoKeepRatio = true;
	/**
	 * Static, so every instance shares one pixel buffer; it is grown on demand and set to null by
	 * releaseViewer.
	 */
	public static ByteBuffer mImageBuffer = null;

	/**
	 * onDestroyView sets this to true, and setDontStopPlayImageBeforeOnDestroyView sets it to
	 * false.
	 */
	private boolean mStopPlayImageOnDestroyView = true;
	private AlertDialog mSearchReceiverAlertDialog = null;
	MyPaintingView mMyPaintingView = null;
	int fragmentID = 0;
	/**
	 * 0 while the drawing layer is active (startAnnotation), 1 after finishAnnotation, and 2
	 * before either has run; while it is 0, layout changes and setSelection rebuild the annotation
	 * bitmap.
	 */
	int mDrawingButtonStatus = 2;
	/**
	 * 0 while thumbnails are shown, 1 while they are hidden, and 2 before either message;
	 * getFooterBarStatus returns it.
	 */
	int mFooterBarStatus = 2;

	ProgressDialog pd = null;
	
	/**
	 * Keeps a reference to the last state written in onSaveInstanceState.
	 */
	Bundle m_rotateBundle = null;
	
	BitmapUtil mBitmapUtil = null;
	/**
	 * Set when a two-finger swipe turns the page; the painting view's touch-up then sends the new
	 * page file and clears it. While it is set, mMyPaintingViewTouchListener does not start the
	 * resume send.
	 */
	boolean mTwoFingerChangePageStart = false;
	/**
	 * Set in onPhotoItemSelected when a page-file send is queued, and cleared by the play thread
	 * once it handles that file; while it is true, a gallery touch-up queues no buffer send.
	 */
	boolean toChangeGalleryPage = false;
	/**
	 * Export job; it is cancelled when the activity is created again and in releaseViewer, and the
	 * handler runs it only while the fragment is added.
	 */
	ExportFileAsImage mGenPages = null;
	
	/**
	 * Single-permit semaphore; releaseViewer returns the permit if it is held, so nothing stays
	 * blocked after release.
	 */
	final Semaphore mLoadSemaphore = new Semaphore(1);
	final Semaphore mSelectSemaphore = new Semaphore(1);
	/**
	 * Lets a two-finger swipe on the drawing layer turn pages and then restores the palette's
	 * drawing mode.
	 */
	MyPaintingView.OnPaintingViewScrollListener mPaintingViewScrollListener = new MyPaintingView.OnPaintingViewScrollListener() {
		
		PaletteConfig mPalettecConfig = PaletteConfig.getInstance(getActivity());
		// 400 ms after a page turn, this timer clears the drawing and reapplies the palette mode.
		CountDownTimer eraseTimer = new CountDownTimer(400, 400) {
			
			@Override
			public void onTick(long millisUntilFinished) {
			}
			
			@Override
			public void onFinish() {
				mMyPaintingView.clearColor(false);
				// restore the drawing mode chosen in the palette
				int status = mPalettecConfig.getPenOrEraserOrHighlighter();
				// Palette status 0 selects pen, 1 one-pen mode, 3 highlighter and 4 one-pen
				// highlighter; any other value, such as 2, leaves the current mode unchanged.
				if (status == 0) {
					mMyPaintingView.setPenMode();
				}
				else if (status == 1) {
					mMyPaintingView.setOnePenMode();
				}
				else if (status == 3) {
					mMyPaintingView.setHighLighter();
				}
				else if (status == 4) {
					mMyPaintingView.setOnPenHighLighter();
				}
			}
		};
		
		// Armed by onTouchPointerDown and disarmed after each page turn, so a multi-finger gesture
		// turns at most one page until another pointer goes down.
		boolean flag = false;
		@Override
		public boolean onScroll(float paramFloat1, float paramFloat2) {
			// With a single page there is nothing to turn to, so the swipe is consumed.
			if (m_photoViewerAdapter.getCount() == 1)
				return true;
			if (!flag)
					return true;
			
			// A first value larger than the second by more than 50 means next page; for example,
			// 300 and 200 give a difference of 100.
			if (paramFloat1 - paramFloat2 > SWIPE_MIN_DISTANCE) 
			{
				m_nPlayingPhotoIdx++;
	        	// On the last page the index is clamped back; for example, with m_numPage 5, index
	        	// 4 becomes 5 and then 4 again, and nothing is sent.
	        	if (m_nPlayingPhotoIdx >= m_numPage)
	        		m_nPlayingPhotoIdx = m_numPage - 1;
	    		else
	    		{
	    			Log.w("AWSENDER", "GalleryViewerFragment::onScroll next page " + m_nPlayingPhotoIdx + " m_numPage = " + m_numPage);
	    			eraseTimer.start();
	    			
	    			flag = false;
					m_photoViewerGallery.setSelection(m_nPlayingPhotoIdx);
					
		            // The refresh goes through mGalleryHandler, so the adapter reloads on the
		            // handler's thread after this callback returns.
		            photoViewerGalleryRefresh(false);
		            // Marks the turn so onTouchUp sends the new page file once the fingers lift.
		            mTwoFingerChangePageStart = true;
	    		}
			}
			else if (paramFloat2 - paramFloat1 > SWIPE_MIN_DISTANCE) {
	        	m_nPlayingPhotoIdx--;
	        	if (m_nPlayingPhotoIdx < 0)
	        		m_nPlayingPhotoIdx = 0;
	        	else
	    		{
	        		Log.w("AWSENDER", "GalleryViewerFragment::onScroll pre page " + m_nPlayingPhotoIdx + " m_numPage = " + m_numPage);
	        		eraseTimer.start();
	    			
	    			flag = false;
					m_photoViewerGallery.setSelection(m_nPlayingPhotoIdx);
					
		            photoViewerGalleryRefresh(false);
		            mTwoFingerChangePageStart = true;
	    		}
	        }
			return true;
		}
		@Override
		public void onDown() {
			Log.d("AWSENDER", "GalleryViewerFragment onDown");
		}
		
		@Override
		public void onTouchUp() {
			Log.d("AWSENDER", "GalleryViewerFragment mPaintingViewScrollListener onTouchUp mTwoFingerChangePageStart = " + mTwoFingerChangePageStart);
			
			// The same status mapping as eraseTimer, applied on every touch-up so a gesture never
			// leaves the view in another mode.
			int status = mPalettecConfig.getPenOrEraserOrHighlighter();
			if (status == 0) {
				mMyPaintingView.setPenMode();
			}
			else if (status == 1) {
				mMyPaintingView.setOnePenMode();
			}
			else if (status == 3) {
				mMyPaintingView.setHighLighter();
			}
			else if (status == 4) {
				mMyPaintingView.setOnPenHighLighter();
			}
				
			// Only a touch-up that ends a two-finger page turn sends anything from here.
			if (!mTwoFingerChangePageStart) {
				return;
			}
			if (mWPSClientAdapter.getStatus() != WPSManager.STATUS.STATUS_STOP) {
				String path = "";
				// Document pages are numbered JPEGs under OfficePlayFolder, so index 7 gives
				// "page-0007.jpg"; other viewers send the opened file itself.
				if (GalleryViewerFragment.this instanceof DocViewerFragment)
					path = MOPGlobal.OfficePlayFolder + formatName(m_nPlayingPhotoIdx+"");
				else
					path = m_folderName + m_curFileName;
				
				sendImageFile(false, false, path,
						mWPSClientAdapter.getCurrentSplitArea(), m_photoViewerAdapter.getBitmapRoatationAngle(m_nPlayingPhotoIdx));
			}
			mTwoFingerChangePageStart = false;
		}
		
		@Override
		public void onTouchPointerDown() {
			Log.d("AWSENDER", "GalleryViewerFragment onTouchPointerDown");
			flag = true;
		}
		
		@Override
		public void onTouchPointerUp() {
			Log.d("AWSENDER", "GalleryViewerFragment onTouchPointerUp");
		}
	};
	
	/**
	 * Zero-length timer; start() delivers onFinish through the main looper after the current touch
	 * event has been handled, and onTouchDown cancels it.
	 */
	final CountDownTimer countDownToResumePlayImage = new CountDownTimer(0, 0) {
		
		@Override
		public void onTick(long paramLong) {
			
		}
		
		@Override
		public void onFinish() {
			String path = "";
			if (GalleryViewerFragment.this instanceof DocViewerFragment)
				path = MOPGlobal.OfficePlayFolder + formatName(m_nPlayingPhotoIdx+"");
			else
				path = m_folderName + m_curFileName;
	    	// Sends the displayed bitmap, with the annotation merged in if the drawing layer is
	    	// visible.
	    	sendImageBuffer(false, false, 
	    			mWPSClientAdapter.getCurrentSplitArea(), m_photoViewerAdapter.getBitmapRoatationAngle(m_nPlayingPhotoIdx));
		}
	};
	/**
	 * Hooks finger down and up on the drawing layer to pause and resume sending the annotated
	 * page.
	 */
	MyPaintingView.OnTouchDownOrUpListener mMyPaintingViewTouchListener = new MyPaintingView.OnTouchDownOrUpListener() {
		
		@Override
		public boolean onTouchUp() {
			Log.i("AWSENDER", "mMyPaintingViewTouchListener::onTouchUp mTwoFingerChangePageStart = " + mTwoFingerChangePageStart);
			// A touch-up that ends a page turn is left to mPaintingViewScrollListener.onTouchUp.
			if (mTwoFingerChangePageStart)
				return false;
			if (mWPSClientAdapter.getStatus() != WPSManager.STATUS.STATUS_STOP) {
				if (countDownToResumePlayImage != null)
					countDownToResumePlayImage.start();
			}
			return false;
		}
		
		@Override
		public boolean onTouchDown() {
			if (countDownToResumePlayImage != null)
				countDownToResumePlayImage.cancel();
			// The annotation bar is hidden while the user draws.
			mPresenterFooterBar.hideAnnotationBar();
			return false;
		}
	};
	
	MyPaintingView.OnAnnotationDone mOnAnnotationDoneListener = new MyPaintingView.OnAnnotationDone() {
		
		@Override
		public void onAnnotationDone(boolean hasAnnotation) {
			// Only a finished stroke that left a mark is sent, and only while the session is not
			// stopped.
			if (hasAnnotation && mWPSClientAdapter.getStatus() != WPSManager.STATUS.STATUS_STOP) {
				sendImageBuffer(false, false, 
						mWPSClientAdapter.getCurrentSplitArea(), m_photoViewerAdapter.getBitmapRoatationAngle(m_nPlayingPhotoIdx));
			}
		}
	};
	
    /**
     * Created without an explicit looper, so it is bound to the thread that constructs the
     * fragment and every gallery and layout change below runs there.
     */
    Handler mGalleryHandler = new Handler()
    {
		@Override
        public void handleMessage(Message msg)
        {
            if (!Thread.currentThread().isInterrupted())
            {
                Bundle bundle = msg.getData();
                switch (msg.what)
                {
                case WHAT_KEEP_RATIO:
                	// KeepZoomImageGalleryRatio only logs and clears mDoKeepRatio; the photo list
                	// is then rebuilt by the chained message.
                	KeepZoomImageGalleryRatio(16, 9);
                	mGalleryHandler.sendEmptyMessage(WHAT_CREATE_PHOTO_LIST);
                	break;
                case WHAT_REFRESH_THUMBNAIL:
                    try
                    {
                        if (m_thumbPhotoAdapter != null) {
                        	Log.i("AWSENDER", "thumbGalleryRefresh");
                        	// Restarts thumbnail loading before notifying, so the strip redraws
                        	// with fresh images.
                        	m_thumbPhotoAdapter.startToLoadImage();
                            m_thumbPhotoAdapter.notifyDataSetChanged();
                        }
                    }
                    catch (NullPointerException e)
                    {
                        Log.w("AWSENDER", "ViewerFragment::thumbGalleryRefresh " + e);
                    }
                    catch (Exception e)
                    {
                        Log.e("AWSENDER", "ViewerFragment::thumbGalleryRefresh " + e);
                    }
                    break;
                case WHAT_REFRESH_PHOTOGALLERY:
                	// Set through photoViewerGalleryRefresh; when it is missing it defaults to
                	// false.
                	boolean clearCache = bundle.getBoolean("clear_cache", false);
                	try
                    {
                        if (m_photoViewerAdapter != null)
                        {
                            // The adapter is given the gallery's current size before loading,
                            // because the size changes after layout and rotation.
                            m_photoViewerAdapter.setGalleryWidthAndHeight(m_photoViewerGallery.getWidth(), m_photoViewerGallery.getHeight());
                            
                        	if (clearCache) {
                        		// Dropping the cache forces already loaded pages, such as a
                        		// rotated one, to decode again.
                        		m_photoViewerAdapter.imageLoader.clearCache();
                        	}
                        	m_photoViewerAdapter.startToLoadImage();
                            m_photoViewerAdapter.notifyDataSetChanged();
                            
                        }
                    }
                    catch (NullPointerException e)
                    {
                        Log.w("AWSENDER", "ViewerFragment::photoViewerGalleryRefresh " + e);
                    }
                    catch (Exception e)
                    {
                        Log.e("AWSENDER", "ViewerFragment::photoViewerGalleryRefresh " + e);
                    }
                    break;
                case WHAT_HIDE_THUMBNAIL_LAYOUT:
                	mFooterBarStatus = 1;
                	mThumbGalleryLayout.setVisibility(View.GONE);
                    // The footer bar is swapped with the thumbnails only when getScreenLayoutSize
                    // returns 0.
                    if (mPresenterManager.getScreenLayoutSize() == 0) {
                    	mPresenterFooterBar.show();
                    }
                	break;
                case WHAT_SHOW_THUMBNAIL_LAYOUT:
                	mFooterBarStatus = 0;
                	mThumbGalleryLayout.setVisibility(View.VISIBLE);
                	if (mPresenterManager.getScreenLayoutSize() == 0) {
                		mPresentSplitDialog.dismiss();
                    	mPresenterFooterBar.hide();
                    }
                	break;
                case WHAT_CREATE_PHOTO_LIST:
                	try {
                		// In this class CreatePhotoList returns true without building anything;
                		// the delayed refresh follows 500 ms later.
                		CreatePhotoList();
                		m_timerToRefershGallery.start();
					} catch (Exception e) {
						e.printStackTrace();
					}
                	
                	break;
                case WHAT_GEN_FILE_ALL_PAGES:
                	// An export prepared after the viewer was left is not run.
                	if (mGenPages != null && isAdded())
                		mGenPages.run();
                	
                	break;
                default:
                    break;
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Debounce for gestures: each call replaces the pending action and restarts the 100 ms
     * countdown, so only the last action in a burst reaches the play thread.
     */
    class ActionCountDownTimer extends CountDownTimer {
    	private int mAction = 0;
    	private String mFilePath = "";
    	private boolean mWaitingCursor = false, mBSMessage = false;
    	private byte mSplitArea = 0;
    	public ActionCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onTick(long millisUntilFinished) {
		}
		public void setAction(int action, byte splitArea, boolean waitingCursor, boolean isBSMessage) {
			mAction = action;
			mWaitingCursor = waitingCursor;
			mBSMessage = isBSMessage;
			mSplitArea = splitArea;
		}
		public void setFilePath(String filePath) {
			mFilePath = filePath;
		}
		@Override
		public void onFinish() {
			// Nothing is sent once releaseViewer has cleared the play thread.
			if (mPlayContentThread != null) {
				// Both branches queue the same action; only the file action also forwards
				// mFilePath. The rotation angle is looked up when the timer fires, not when the
				// send was requested.
				if (mAction == PlayContentOfCurrentPageThread.SEND_CURRENT_IMAGE_FILE) {
					mPlayContentThread.setFilePath(mFilePath);
					mPlayContentThread.send(
							mAction, mSplitArea, m_photoViewerAdapter.getBitmapRoatationAngle(m_nPlayingPhotoIdx), mWaitingCursor, mBSMessage);
				}
				else {
					mPlayContentThread.send(
							mAction, mSplitArea, m_photoViewerAdapter.getBitmapRoatationAngle(m_nPlayingPhotoIdx), mWaitingCursor, mBSMessage);
				}
			}
		}
    }
    
    /**
     * Derives which part of the image is on screen from the view's scale and translation. Example:
     * a 1000 px wide image at scale 2 is 2000 px wide; with transX -500 and sourceWidth 1000,
     * ratio is 0.5, drawableWidth is 500 and sourceImageX is 500/2000*1000 = 250.
     */
    private synchronized void calculatePositionWidthHeight(ZoomImageView curImageView) {
		Log.i("AWSENDER", "GalleryViewerFragment::calculatePositionWidthHeight");
    	
		basicScale= curImageView.getBasedScaleRate();
    	transX = curImageView.getTranslateX();
    	transY = curImageView.getTranslateY();
    	scale = curImageView.getScale();
    	sourceLeft = curImageView.getStartDrawableWithRespectToImageViewX();
    	sourceTop = curImageView.getStartDrawableWithToRespectToImageViewY();
    	sourceWidth = curImageView.getDrawableToPixelWidth();
    	sourceHeight = curImageView.getDrawableToPixelHeight();
    	currentImageWidth = (int)(curImageView.getImageWidth() * scale);
    	currentImageHeight = (int)(curImageView.getImageHeight() * scale);
    	// Fraction of the scaled image width that the visible source width covers.
    	float ratio = sourceWidth / currentImageWidth;
    	// Panned or wider than the view, so only part of the image width is visible; otherwise the
    	// whole width is used from x 0.
    	if(transX < 0.0 || currentImageWidth > curImageView.getWidth()) {
    		drawableWidth = (int)(ratio * curImageView.getImageWidth());
    		sourceImageX = (int)((float) Math.abs(transX) / currentImageWidth * curImageView.getImageWidth());
    	}
    	else {
    		drawableWidth = curImageView.getImageWidth();
    		sourceImageX = 0;
    		
    	}
    	if(transY < 0.0 || currentImageHeight > curImageView.getHeight()) {
    		// The height follows the aspect of the visible source rect; for example, drawableWidth
    		// 500 with source 1000 by 800 gives 500/1.25 = 400.
    		drawableHeight = (int)(drawableWidth / (sourceWidth / sourceHeight));
    		sourceImageY = (int)((float) Math.abs(transY) / currentImageHeight * curImageView.getImageHeight());
    	}
    	else {
    		drawableHeight = curImageView.getImageHeight();
    		sourceImageY = 0;
    	}
    }
    
    /**
     * Background sender that polls for one pending action and turns the current page into either a
     * file send or a raw pixel buffer send.
     */
    class PlayContentOfCurrentPageThread extends Thread {
    	public static final int SEND_ORIGINAL_IMAGE_ONLY = 0;	// send the displayed image only
		public static final int SEND_ORIGINAL_IMAGE_WITH_ANNOTATION = 1;	// send the displayed image with annotation
		public static final int SEND_CURRENT_IMAGE_FILE = 2;		// send the current image file
		/**
		 * Holds at most one action, because send clears the queue before adding, so the latest
		 * request always wins.
		 */
		private Queue<Integer> mQueueSendContent = new ConcurrentLinkedQueue<Integer>();
    	/**
    	 * close() only clears run; the loop stops after its current pass, and the buffer branch
    	 * also checks run before its expensive steps.
    	 */
    	private boolean run = false, mWaitingCursor = false, mBSMessage = false;
    	private String mFilePath = "";
    	private int mRotateAngle = 0;
    	private byte mSplit = 0;
    	PlayContentOfCurrentPageThread(String name) {
			super();
			setName(name);
			mQueueSendContent.clear();
			run = true;
		}
    	/**
    	 * Replaces any pending action and stores its parameters in fields that the loop reads when
    	 * it polls.
    	 */
    	public void send(int action, byte splitArea, int rotateAngle, boolean waitingCursor, boolean isBSMessage) {
    		mQueueSendContent.clear();
    		mQueueSendContent.add(action);
    		mWaitingCursor = waitingCursor;
    		mBSMessage = isBSMessage;
    		mSplit = splitArea;
    		mRotateAngle = rotateAngle;
		}
    	public void clearAction() {
    		mQueueSendContent.clear();
    	}
    	public void setFilePath(String filePath) {
    		mFilePath = filePath;
    	}
    	public void close() {
    		run = false;
    	}
		@Override
		public void run() {
        	// While the queue is empty, the loop sleeps 100 ms and polls again.
        	while(run)
        	{
				try {
					synchronized (mQueueSendContent) {
						if (mQueueSendContent.isEmpty()) {
							TimeUnit.MILLISECONDS.sleep(100);
							continue;
						}
						int mCurrentAction = mQueueSendContent.poll();
						if(mCurrentAction == SEND_CURRENT_IMAGE_FILE) {
							Log.i("AWSENDER", "PlayContentOfCurrentPageThread::SEND_CURRENT_IMAGE_FILE file path = " + mFilePath + " mRotateAngle = " + mRotateAngle);
							// Clears the page-change mark so gallery touch-ups may queue buffer
							// sends again.
							toChangeGalleryPage = false;
							File sourceFile = new File(mFilePath);
							int counter = 0;
							
							// sleep in DocViewer because file is not ready yet
							if(GalleryViewerFragment.this instanceof DocViewerFragment) {
								// Waits for a document page being rendered: up to 5 retries of 300
								// ms, about 1.5 s, until the file exists and is not empty.
								while(!sourceFile.exists() || sourceFile.length() == 0) {
									if(counter >= 5)
										break;			
									try {
										TimeUnit.MILLISECONDS.sleep(300);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									counter++;
								}
							}
							if(sourceFile.exists()) {
								if(GalleryViewerFragment.this instanceof DocViewerFragment) {
									startPlayImageFile(sourceFile.getAbsolutePath(), mWaitingCursor, mBSMessage, mSplit);
								} else {
									// getBitmapFile decodes and rotates the file and has already
									// copied its pixels into mImageBuffer.
									Bitmap bitmap = getBitmapFile(mFilePath, mRotateAngle);
									// Bits per pixel from row bytes; for example, 1920x1080
									// ARGB_8888 has 7680 row bytes, and 7680*1080*8/(1920*1080) =
									// 32, while RGB_565 gives 16.
									int bpp = (bitmap.getRowBytes() * bitmap.getHeight() * 8)/(bitmap.getWidth() * bitmap.getHeight());
									
									if (bpp == 32) {
										// For 32-bit pixels the channel order is swapped in place
										// before sending.
										ImageUtilJni.BGRAtoRGBA(mImageBuffer.array(), bitmap.getWidth(), bitmap.getHeight());
									}
									startPlayImageBuffer(mImageBuffer, bitmap.getWidth(), bitmap.getHeight(), bpp,
											mWaitingCursor, mBSMessage, mSplit);
								}
							}
							else {
								Log.w("AWSENDER", "PlayContentOfCurrentPageThread::SEND_CURRENT_IMAGE_FILE " + mFilePath + " doesn't exist!!");
							}
						}
						else {	// send buffer
							// Buffer branch: takes the ZoomImageView of the selected gallery item;
							// a null bitmap skips the action.
							ZoomImageView curImageView = (ZoomImageView)m_photoViewerGallery.getSelectedView().findViewById(com.artifex.solib.R.id.image);
							
							if(curImageView.getBitmap() == null)
								continue;
							
							calculatePositionWidthHeight(curImageView);	
							int bpp = (curImageView.getBitmap().getRowBytes() * curImageView.getBitmap().getHeight() * 8)/(curImageView.getBitmap().getWidth() * curImageView.getBitmap().getHeight());
							
							// Bytes needed for the whole displayed bitmap, row padding included.
							int numberOfCurImageViewBitmap = curImageView.getBitmap().getRowBytes() * curImageView.getBitmap().getHeight();
							if(mImageBuffer == null) {
								Log.i("AWSENDER", "PlayContentOfCurrentPageThread:: mImageBuffer == null");
								// The first allocation is a fixed 8,000,000 bytes, whatever the
								// bitmap size.
								mImageBuffer = ByteBuffer.allocate(8000000);
							}
							else {
								Log.i("AWSENDER", "PlayContentOfCurrentPageThread:: mImageBuffer capacity = " + mImageBuffer.capacity() + " number of curImageView.getBitmap() = " + numberOfCurImageViewBitmap + " bpp = " + bpp);
								// Grows to the exact size when too small; for example, 1920x1080
								// at 4 bytes is 8,294,400 bytes, which exceeds 8,000,000 and
								// forces a new buffer.
								if (mImageBuffer.capacity() < numberOfCurImageViewBitmap) {
									mImageBuffer.clear();
									mImageBuffer = null;
									System.gc();
									mImageBuffer = ByteBuffer.allocate(numberOfCurImageViewBitmap);
								}
							}
	            		
							if (!run) {
							return;
							}
							
	
							// The position is reset to 0 so the copy starts at the front of the
							// buffer.
							mImageBuffer.clear();
							mImageBuffer.rewind();
							if(mCurrentAction == SEND_ORIGINAL_IMAGE_ONLY) {
								Log.i("AWSENDER", "PlayContentOfCurrentPageThread::SEND_ORIGINAL_IMAGE_ONLY " + "byte count = " + curImageView.getBitmap().getByteCount() + " Density = " + curImageView.getBitmap().getDensity() + " height = "+ curImageView.getBitmap().getHeight());
								curImageView.getBitmap().copyPixelsToBuffer(mImageBuffer);
							}
							else if(mCurrentAction == SEND_ORIGINAL_IMAGE_WITH_ANNOTATION) {			
								Log.i("AWSENDER", "PlayContentOfCurrentPageThread::SEND_ORIGINAL_IMAGE_WITH_ANNOTATION");
								// A positive translation means the image is smaller than the view
								// and offset inside it, which changes how the annotation is
								// cropped.
								boolean isZoomOut = false;		
								if(transX > 0.0 || transY > 0.0)
									isZoomOut = true;
								// The annotation is rendered at the visible region's size and
								// drawn onto the page at the same source offset.
								Bitmap annoBitmap = viewModule.loadBitmapFromView(mMyPaintingView, drawableWidth, drawableHeight, (int)sourceLeft, (int)sourceTop, (int)sourceWidth, (int)sourceHeight, isZoomOut);
								Bitmap mergedBitmap = viewModule.overlay(curImageView.getBitmap(), annoBitmap, sourceImageX, sourceImageY);
								mergedBitmap.copyPixelsToBuffer(mImageBuffer);
								mergedBitmap.recycle();
								annoBitmap.recycle();
							}
	    			
							// When zoomed, the native call moves the visible block (top, left,
							// bottom, right, inclusive) to the start of the buffer so it reads as
							// a drawableWidth by drawableHeight image; for example, left 250 with
							// width 500 gives right 749. Only the unzoomed 32-bit case is
							// channel-swapped here.
							if (basicScale != scale) {
								ImageUtilJni.moveImageBlockToStartingPoint(mImageBuffer.array(), curImageView.getBitmap().getWidth(), curImageView.getBitmap().getHeight(), sourceImageY, sourceImageX, sourceImageY + drawableHeight - 1, sourceImageX + drawableWidth - 1, bpp);
							}
							else if (bpp == 32) {
								ImageUtilJni.BGRAtoRGBA(mImageBuffer.array(), drawableWidth, drawableHeight);
							}
							
							if (!run) {
								return;
							}
	
							// Sends only the visible region's dimensions, not the full bitmap's.
							startPlayImageBuffer(mImageBuffer, drawableWidth, drawableHeight, bpp,
									mWaitingCursor, mBSMessage, mSplit);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
        	}
		}
    }
    
    
    
    /**
     * Runs initThreadFunction off the UI thread, then posts message 1 to mHandler, which pairs
     * with the 0 posted before the thread starts.
     */
    class InitViewerThread extends Thread {

        public void InitViewerThread()
        {
        }

		@Override
		public void run()
		{
	    	initThreadFunction();
            mHandler.sendEmptyMessage(1);
		}
    }
    
    /**
     * The isEnd and result fields are implicitly public static final, so they are fixed constants,
     * not per-thread state.
     */
    interface ViewerInitThread
    {
	boolean isEnd = false;
	int result = 0;

	boolean isThreadEnd();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	Log.i("AWSENDER", "GalleryViewerFragment::onCreateView");
    	// The inflated layout is stored in the inherited view field before the superclass call.
    	view = inflater.inflate(R.layout.viewer, container, false);
        
        DrawingLayout = (LinearLayout) view.findViewById(R.id.DrawingLayout);

        PaletteLayout = (FrameLayout) view.findViewById(R.id.PaletteLayout);
        PalettePanel = (LinearLayout) view.findViewById(R.id.PalettePanel);
        maxPaletteButton = (ImageButton) view.findViewById(R.id.maxPalette);
        mViewerBackgroundLayout = (LinearLayout) view.findViewById(R.id.viewerBackgroundLayout);
        zoomgalleryLayout = (LinearLayout)view.findViewById(R.id.zoomgallerylayout);
        viewerLayout = (FrameLayout)view.findViewById(R.id.viewerLayout);
        mThumbGalleryLayout = (RelativeLayout) view.findViewById(R.id.thumbgalleryLayout);
        m_thumbPhotoGallery = (Gallery) view.findViewById(R.id.docgallery);
        m_photoViewerGallery = (ZoomGallery) view.findViewById(R.id.zoom_gallery);
        // The drawing layer stays hidden until startAnnotation.
        DrawingLayout.setVisibility(View.GONE);

        m_thumbPhotoGallery.setAnimationDuration(0);
        	
        m_photoViewerGallery.setVerticalFadingEdgeEnabled(false);
        m_photoViewerGallery.setHorizontalFadingEdgeEnabled(false);
        m_photoViewerGallery.setSpacing(1);
        m_photoViewerGallery.setAnimationDuration(100);
    	
        return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    /**
     * Sets up the viewer once the activity exists: the send thread, the debounce timer, paths from
     * the bundles, thumbnail size, init thread, refresh timer and gesture listeners.
     */
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.i("AWSENDER", "GalleryViewerFragment::onActivityCreated() savedInstanceState = " + savedInstanceState);
        super.onActivityCreated(savedInstanceState);
        
        mActivity = this.getActivity();
        
        // Initial thread.
        if(mPlayContentThread != null)
        	mPlayContentThread.close();
        mPlayContentThread = null;
        mPlayContentThread = new PlayContentOfCurrentPageThread("play content thread");
        mPlayContentThread.start();
        
        if (mGenPages != null)
        	mGenPages.cancel();
        mGenPages = null;
        
        // A 100 ms duration with a 100 ms interval makes a single delayed onFinish.
        mCountDownGestureSendImageTimer = new ActionCountDownTimer(100, 100);
        
        // The path comes from getBundle and then from getArguments, and the arguments win;
        // numPages is read only from getBundle.
        if (getBundle() != null)
        {
            this.bundle = getBundle();
            if (this.bundle.getString("path") != null)
                m_szCurMediaPath = this.bundle.getString("path");
            m_numPage = this.bundle.getInt("numPages");
        }
        if (getArguments() != null) {
	        this.bundle = getArguments();
	        if (this.bundle.getString("path") != null)
	                m_szCurMediaPath = this.bundle.getString("path");
        }
        
        m_thumbPhotoGallery.setCallbackDuringFling(false);
        m_thumbPhotoGallery.setSpacing(3);
        m_thumbPhotoGallery.setBackgroundResource(R.color.Transparent);        
    	m_thumbPhotoGallery.setVisibility(View.VISIBLE);
    	getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
    			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

		// A display area of at most 384,000 pixels gets 80 px thumbnails; for example, 800x480 is
		// exactly 384,000 and gets 80, while 1280x720 gets 100.
		if ((int) Math.ceil(dm.widthPixels) * (int) Math.ceil(dm.heightPixels) <= 640 * 600) {
                	smallPageH = 80;
                	smallPageW = 80;
		} else {
                	smallPageH = 100;
                	smallPageW = 100;
		}


		if (m_szCurMediaPath.length() != 0) {
                	
                    // Example: "/sdcard/a/b.jpg" gives the file "b.jpg" and the folder
                    // "/sdcard/a/"; a path without "/" after index 0 leaves both unchanged.
                    if (m_szCurMediaPath.lastIndexOf("/") > 0) {
                    	m_curFileName = m_szCurMediaPath.substring(m_szCurMediaPath.lastIndexOf("/") + 1);
                    	m_folderName = m_szCurMediaPath.substring(0, m_szCurMediaPath.lastIndexOf("/") + 1);
                    }
                	
                	m_initViewerThread = new InitViewerThread();
                	mHandler.sendEmptyMessage(0);
                	m_initViewerThread.start();

		} else {
		
            Log.e("AWSENDER", "ViewerFragment m_szCurMediaPath is null");
            MOPGlobal.MessageAndFinish(getActivity(), getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_WIFIDOC_ERROR_LOADFILE));

		}
		// The interval is longer than the duration, so there is no tick, only onFinish after 500
		// ms.
		m_timerToRefershGallery = new CountDownTimer(500, 1000) {
            
            @Override
            public void onTick(long millisUntilFinished) {
            }

			@Override
			public void onFinish() {
				photoViewerGalleryRefresh(false);
			}
        };
        
        // Finger down cancels a pending debounced send; finger up queues a buffer send unless a
        // page-file send is pending. Returning false lets the gallery still handle the gesture.
        m_photoViewerGallery.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mCountDownGestureSendImageTimer.cancel();
					break;
				case MotionEvent.ACTION_UP:
					Log.d("AWSENDER", "GalleryViewerFragment::OnTouchListener status = " + mWPSClientAdapter.getStatus() + "mPlayContentThread = " + mPlayContentThread);
					if (mWPSClientAdapter.getStatus() != WPSManager.STATUS.STATUS_STOP) {
						if (!toChangeGalleryPage) {
							sendImageBufferUsingCountDownTimer(false, false, mWPSClientAdapter.getCurrentSplitArea());
						}
					}
					break;

				default:
					break;
				}
				return false;
			}
		});
        
        m_photoViewerGallery.setOnZoomImageViewScaleListener(new ZoomGallery.onZoomImageViewScrollListener() {
			
			@Override
			public int onScroll(MotionEvent paramMotionEvent1,
					MotionEvent paramMotionEvent2, float paramFloat1,
					float paramFloat2) {
				return 0;
			}
		});
        
        m_photoViewerGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				onPhotoItemSelected(position);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
        
        m_photoViewerGallery.setOnSingleTapListener(new ZoomGallery.OnTapListener() {
			
			@Override
			public boolean onSingleTapConfirm(MotionEvent paramMotionEvent) {
				return false;
			}
		});
        
        m_photoViewerGallery.setOnDoubleTapListener(new ZoomGallery.OnDoubleTapListener() {
			
			@Override
			public boolean onDoubleTap(MotionEvent paramMotionEvent) {
				Log.d("AWSENDER", "GalleryViewerFragment onDoubleTap x = " + paramMotionEvent.getX() + ", y = " + paramMotionEvent.getY());
				return false;
			}

		});
        
        // Registers this fragment as a layout listener; releaseViewer removes it.
        zoomgalleryLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}
    
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
		Log.i("AWSENDER", "GalleryViewerFragment onSaveInstanceState");
		
		// Index, page size, folder, page count and previous orientation are kept so the viewer can
		// be rebuilt after recreation.
		outState.putInt("index", m_nPlayingPhotoIdx);
		outState.putInt("pageW", bigPageW);	// bitmap
		outState.putInt("pageH", bigPageH);	// bitmap
		outState.putString("folderName", m_folderName);
        outState.putInt("numPage", m_numPage);
        outState.putInt("preOrientation", m_preOrientation);
        m_rotateBundle = outState;
        
        super.onSaveInstanceState(outState);
    }
    
    private void initEnviroment()
    {
	}
    
    /**
     * Hook run on InitViewerThread; it does nothing here.
     */
    public void initThreadFunction() {
    	
    }
    
    protected boolean CreatePhotoList() throws Exception
    {
    	
		return true;
    }
    

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * mBpp selects the decode config; values other than 16 and 32 leave the default config.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
		if(mBpp == 16)
        	bmOption.inPreferredConfig = Bitmap.Config.RGB_565;
        else if(mBpp == 32)
        	bmOption.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		firstStartFragment = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        Log.i("AWSENDER", "GalleryViewerFragment::onDestroy");
        // The painting view's callbacks are detached so strokes no longer reach this fragment once
        // it is destroyed.
        if(mSearchReceiverAlertDialog != null)
			mSearchReceiverAlertDialog.dismiss();
        if(mMyPaintingView != null) {
			mMyPaintingView.setOnAnnotationDoneListener(null);
			mMyPaintingView.setPaintViewOnScrollListener(null);
			mMyPaintingView.setOnTouchDownUpListener(null);
        }
        // releaseViewer already ran in onDestroyView; here it mostly finds the references already
        // null.
        releaseViewer();

        super.onDestroy();
    }

    @Override
    public void onDestroyView()
    {
    	Log.i("AWSENDER", "GalleryViewerFragment::onDestroyView");
    	finishAnnotation(false);
    	mPresenterFooterBar.closeAnnotationBar();
    	// The footer bar is hidden only when the activity reports fragment ID 3 or 8.
    	if(((MainActivity) getActivity()).getCurrentFragmentID() == 3
        		|| ((MainActivity) getActivity()).getCurrentFragmentID() == 8) {
        	((MainActivity) getActivity()).getPresenterFooterBar().hide();
        }
    	
    	// Zero widths make the next onGlobalLayout treat the size as new and post WHAT_KEEP_RATIO.
    	galleryWidth = 0;
    	galleryHeight = 0;
    	
    	mStopPlayImageOnDestroyView = true;
        releaseViewer();
     	
        super.onDestroyView();
    }

    @Override
    public void onDetach()
    {
    	Log.i("AWSENDER", "GalleryViewer::onDetach");
        super.onDetach();
    }

    @Override
    public void onLowMemory()
    {
        Log.e("AWSENDER", "ViewerFragment::onLowMemory");
        super.onLowMemory();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view,savedInstanceState);
    }
    
    @Override
    public void onResume()
    {
		Log.i("AWSENDER", "GalleryViewerFragment::onResume");
		
		// The photo list is rebuilt on every resume, via the handler.
		mGalleryHandler.sendEmptyMessage(WHAT_CREATE_PHOTO_LIST);
		
        fragmentID = 0;
        // fragmentID 1 marks a PhotoViewerFragment, which shows the rotate button; all others use
        // 0.
        if(this instanceof PhotoViewerFragment)
        	fragmentID = 1;
        
		if(fragmentID == 0) {
			((MainActivity) getActivity()).getPresenterFooterBar().setRotateButtonVisibility(View.GONE);
		}
		else
			((MainActivity) getActivity()).getPresenterFooterBar().setRotateButtonVisibility(View.VISIBLE);
		(((MainActivity) getActivity())).refreshUI(fragmentID);
		
		mMyPaintingView = MyPaintingView.getInstance(getActivity());
        
		// A pending auto play sends the current page file once with the waiting cursor, then
		// clears the flag.
		if(mAutoPlay) {
			sendImageFile(true, false, this instanceof DocViewerFragment ? MOPGlobal.OfficePlayFolder + formatName(m_nPlayingPhotoIdx+"") : m_folderName + m_curFileName,
					mWPSClientAdapter.getCurrentSplitArea(), 0);
			mAutoPlay = false;
		}

	    super.onResume();
    }

	/**
	 * Debounced file send: each call cancels the pending one and restarts the 100 ms countdown
	 * with the new path.
	 */
	public synchronized void sendImageFileUsingCountDownTimer(boolean waitingCursor, boolean isBSMessage, String filePath, byte splitArea) {
    	try {
    		mCountDownGestureSendImageTimer.cancel();
    		mCountDownGestureSendImageTimer.setFilePath(filePath);
    		mCountDownGestureSendImageTimer.setAction(PlayContentOfCurrentPageThread.SEND_CURRENT_IMAGE_FILE, splitArea, waitingCursor, isBSMessage);
    		mCountDownGestureSendImageTimer.start();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Debounced buffer send; the action includes the annotation only if the drawing layer is
     * visible when the call is made.
     */
    public synchronized void sendImageBufferUsingCountDownTimer(boolean waitingCursor, boolean isBSMessage, byte splitArea) { 
    	try {
    		mCountDownGestureSendImageTimer.cancel();
    		
    		int action = PlayContentOfCurrentPageThread.SEND_ORIGINAL_IMAGE_ONLY;
    		if (DrawingLayout.getVisibility() == View.VISIBLE) {
    			action = PlayContentOfCurrentPageThread.SEND_ORIGINAL_IMAGE_WITH_ANNOTATION;
    		}
    		mCountDownGestureSendImageTimer.setAction(action, splitArea, waitingCursor, isBSMessage);
    		mCountDownGestureSendImageTimer.start();
    		firstStartFragment = false;
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Immediate buffer send; it is skipped while screen mirroring runs, and it cancels any
     * debounced send so that one cannot fire after this one.
     */
    public synchronized void sendImageBuffer(boolean waitingCursor, boolean isBSMessage, byte splitArea, int rotateAngle) {
    	if (((MainActivity)mActivity).inScreenMirroring()) {
        	Log.i("AWSENDER", "GalleryViewerFragment sendImageBuffer ScreenMirroringService is running");
            return;
        }
        try {
    		mCountDownGestureSendImageTimer.cancel();
    		if (DrawingLayout.getVisibility() == View.VISIBLE) {
    			mPlayContentThread.send(
    					PlayContentOfCurrentPageThread.SEND_ORIGINAL_IMAGE_WITH_ANNOTATION, splitArea, rotateAngle, waitingCursor, isBSMessage);
    		}
    		else {
    			mPlayContentThread.send(
    					PlayContentOfCurrentPageThread.SEND_ORIGINAL_IMAGE_ONLY, splitArea, rotateAngle, waitingCursor, isBSMessage);
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

	/**
	 * Immediate file send with the same mirroring check; the path is set on the thread before the
	 * action is queued.
	 */
	public synchronized void sendImageFile(boolean waitingCursor, boolean isBSMessage, String filePath, byte splitArea, int rotateAngle) {
		if (((MainActivity)mActivity).inScreenMirroring()) {
            Log.i("AWSENDER", "GalleryViewerFragment sendImageFile ScreenMirroringService is running");
            return;
        }
		try {
			mCountDownGestureSendImageTimer.cancel();
			mPlayContentThread.setFilePath(filePath);
			mPlayContentThread.send(
					PlayContentOfCurrentPageThread.SEND_CURRENT_IMAGE_FILE, splitArea, rotateAngle, waitingCursor, isBSMessage);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * Sends the page file when the view is at its base scale and no annotation is shown; otherwise
     * it sends the visible buffer, since the file would not show the zoom or drawing.
     */
    @Override
	public void startPlayImage(byte splitArea) {
    	
    	String path = "";
    	if(this instanceof DocViewerFragment)
    		path = MOPGlobal.OfficePlayFolder + formatName(m_nPlayingPhotoIdx+"");
		else
			path = m_folderName + m_curFileName;
    	
    	mMyPaintingView = MyPaintingView.getInstance(getActivity());
		ZoomImageView curImageView = (ZoomImageView)m_photoViewerGallery.getSelectedView().findViewById(com.artifex.solib.R.id.image);
		
		Log.i("AWSENDER", "view.getScale() = " + curImageView.getScale() + " view.getBasedScaleRate() = " + curImageView.getBasedScaleRate() + " visibility = " + DrawingLayout.getVisibility());
		// File transmission
		if(curImageView.getScale() == curImageView.getBasedScaleRate() && DrawingLayout.getVisibility() == View.GONE) 
			sendImageFile(true, false, path, splitArea, m_photoViewerAdapter.getBitmapRoatationAngle(m_nPlayingPhotoIdx));
		else	// zoomed or annotated: send the displayed buffer
			sendImageBuffer(true, false, splitArea, m_photoViewerAdapter.getBitmapRoatationAngle(m_nPlayingPhotoIdx));
	}	
    
    @Override
	public void startLongClickPlayImage() {
		// Long click always plays in split area 0.
		mWPSClientAdapter.setIsStartSend(false);
		startPlayImage((byte) 0);
	}
    
    /**
     * Zero-pads the page number to four digits: "7" gives "page-0007.jpg", "123" gives
     * "page-0123.jpg", "12345" stays "page-12345.jpg", and an empty string gives "page-.jpg".
     */
    protected String formatName(String pageNum) { // format the file name to a standardized naming convention

    	int digit = pageNum.length();
    	if(digit == 1)
    		return "page-000" + pageNum + ".jpg";
    	else if(digit == 2)
    		return "page-00" + pageNum + ".jpg";
    	else if(digit == 3)
    		return "page-0" + pageNum + ".jpg";
    	else
    		return "page-" + pageNum + ".jpg";
    }
	
	protected void thumbGalleryRefresh() {
    	mGalleryHandler.sendEmptyMessage(WHAT_REFRESH_THUMBNAIL);
	}
	
	/**
	 * Packs the clear-cache choice into the message so the handler can read it on its own thread.
	 */
	public void photoViewerGalleryRefresh(boolean clearCache) {
		Bundle bundle = new Bundle();
    	bundle.putBoolean("clear_cache", clearCache);
    	Message msg = mGalleryHandler.obtainMessage(WHAT_REFRESH_PHOTOGALLERY);
    	msg.setData(bundle);
    	msg.sendToTarget();
	}
	
	@Override
	protected void releaseViewer() {
		try {
			Log.i("AWSENDER", "GalleryViewerFragment::releaseViewer()");
			if (mGenPages != null)
        		mGenPages.cancel();
        	
	    	// Gives back the load permit if it is taken, so a loader waiting on it is not left
	    	// blocked.
	    	if (mLoadSemaphore.availablePermits() < 1)
	    		mLoadSemaphore.release();
	    	
			if(m_thumbPhotoAdapter != null) {
				m_thumbPhotoAdapter.release();
			}
			if(m_photoViewerAdapter != null) {
				m_photoViewerAdapter.release();
			}
			releaseAllPhoto();
			
			if(mThumbGalleryLayout != null) {
				mThumbGalleryLayout.removeAllViews();
			}
			if(zoomgalleryLayout != null)
	        {
	    	    zoomgalleryLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	        }
			// close() only stops the loop; the reference is dropped right after.
			if(mPlayContentThread != null)
				mPlayContentThread.close();
	        mPlayContentThread = null;
	        if(viewerLayout != null)
	        	viewerLayout.removeAllViews();
			if (mCountDownGestureSendImageTimer != null)
				mCountDownGestureSendImageTimer.cancel();
	        // The buffer is static, so this also clears it for any other instance.
	        if(mImageBuffer != null)
	        	mImageBuffer.clear();
	        mImageBuffer = null;

			if(PaletteLayout != null) {
				PaletteLayout.removeAllViews();
			}
			if(DrawingLayout != null) {
				DrawingLayout.removeAllViews();
			}
			if(PalettePanel != null) {
				PalettePanel.removeAllViews();
			}
	        
			finishAnnotation(false);
			
			System.gc();

			// After this, the send methods reach a null timer, and their catch blocks end the
			// call.
			mCountDownGestureSendImageTimer = null;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("AWSENDER", "GalleryViewer " + e);
		}
		
		super.releaseViewer();
	}
	
	/**
	 * Stops loading, then empties and releases both image loaders; adapters that are null are
	 * skipped.
	 */
	public void releaseAllPhoto() {
		if(m_photoViewerAdapter != null)
		{
			m_photoViewerAdapter.stopToLoadImage();
	    	m_photoViewerAdapter.imageLoader.clearCache();
	    	m_photoViewerAdapter.imageLoader.release();
		}

		if(m_thumbPhotoAdapter != null)
		{
			m_thumbPhotoAdapter.stopToLoadImage();
	    	m_thumbPhotoAdapter.imageLoader.clearCache();
	    	m_thumbPhotoAdapter.imageLoader.release();
		}
	}
	
	protected void hideThumbnailLayout() {
    	mGalleryHandler.sendEmptyMessage(WHAT_HIDE_THUMBNAIL_LAYOUT);
    }
	
	protected void showThumbnailLayout() {
    	mGalleryHandler.sendEmptyMessage(WHAT_SHOW_THUMBNAIL_LAYOUT);
    }

  /**
   * Keeps the main gallery, thumbnail strip and adapters on the same index, then sends the page
   * file if a session is connected and not stopped.
   */
  public void onPhotoItemSelected(int position) {
	  Log.d("AWSENDER", "GalleryViewerFgrament::onPhotoItemSelected()");
	  m_nPlayingPhotoIdx = position;
      if(m_photoViewerAdapter != null) {
    	  m_photoViewerAdapter.setCurrentSelectedItem(position);
      }
      if(m_thumbPhotoGallery != null) {
    	  m_thumbPhotoGallery.setSelection(m_nPlayingPhotoIdx);
      }
      if(m_thumbPhotoAdapter != null) {
    	  m_thumbPhotoAdapter.setCurrentSelectedItem(position);
    	  m_thumbPhotoAdapter.notifyDataSetChanged();
      }
      
    	if (mWPSClientAdapter.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED &&
    			mWPSClientAdapter.getStatus() != WPSManager.STATUS.STATUS_STOP) { 
    		Log.d("AWSENDER", "GalleryViewerFragment::onPhotoItemSelected() mPlayContentThread=" + mPlayContentThread + 
    	    		", firstStartFragment=" + firstStartFragment);
    		if(mPlayContentThread != null) {
			    		// A pending gesture send is cancelled and the page change is marked, so
			    		// the touch-up of the swipe does not send the old page's buffer.
			    		mCountDownGestureSendImageTimer.cancel();
			    		toChangeGalleryPage = true;
						
			    		String path = "";
    					if(GalleryViewerFragment.this instanceof DocViewerFragment)
    						path = MOPGlobal.OfficePlayFolder + formatName(m_nPlayingPhotoIdx+"");
    					else
    						path = m_folderName + m_curFileName;
            	    	sendImageFile(false, false, path,
            	    			mWPSClientAdapter.getCurrentSplitArea(), m_photoViewerAdapter.getBitmapRoatationAngle(m_nPlayingPhotoIdx));
	    		}
	    	} 
  }
  
  public void onThumbItemSelected(int position) {

  }
  
  /**
   * Stores the new orientation for the current page and drops the cache so that page decodes again
   * rotated.
   */
  public void rotateCurrentImageView(int currentOrientation) {
	  if(m_photoViewerAdapter != null) {
		  m_photoViewerAdapter.setImageRotate(m_nPlayingPhotoIdx, currentOrientation);
		  m_photoViewerAdapter.imageLoader.clearCache();
		  m_photoViewerAdapter.startToLoadImage();
		  m_photoViewerAdapter.notifyDataSetChanged();	  
	  }
  }
  
  public ContentAdapterPhoto getPhotoAdapter() {
	  return m_photoViewerAdapter;
  }
  
  /**
   * An active annotation is rebuilt before the page switches; the index is updated after the
   * gallery selection.
   */
  public void setSelection(int position) {
	  if (mDrawingButtonStatus == 0) {
		  startAnnotation();
	  }
	  m_photoViewerGallery.setSelection(position);
	  m_nPlayingPhotoIdx = position;
  }

	@Override
	public void onGlobalLayout() {
		// Acts only on a width change while the fragment is attached; the new size is recorded so
		// the next pass compares against it.
		if (getFragmentManager() != null && zoomgalleryLayout.getWidth() != galleryWidth) {
			if(zoomgalleryLayout.getWidth() != galleryWidth) {
				mGalleryHandler.sendEmptyMessage(WHAT_KEEP_RATIO);
			}
			galleryWidth = zoomgalleryLayout.getWidth();
			galleryHeight = zoomgalleryLayout.getHeight();
			
			// The annotation bitmap is sized from viewerLayout, so it is recreated at the new
			// size.
			if (mDrawingButtonStatus == 0) {
				startAnnotation();
			}
		}
		super.onGlobalLayout();
	}
	
	/**
	 * Only logs the sizes and clears mDoKeepRatio; the arguments do not affect anything else.
	 */
	private void KeepZoomImageGalleryRatio(int longEdge, int shortEdge) {
		Log.i("AWSENDER", "GalleryViewerFragment::KeepZoomImageGalleryRatio deviceWidth = " + longEdge + " deviceHeight = " + shortEdge + "" +
				"local width = " + zoomgalleryLayout.getWidth() + " local height = " + zoomgalleryLayout.getHeight());
		mDoKeepRatio = false;
	}
	
	/**
	 * Resizes a view and centers it in zoomgalleryLayout; for example, a 1000x600 layout and an
	 * 800x450 view give 100 and 75. topMargin (from widths) is passed as the left margin and
	 * leftMargin (from heights) as the top margin. A zero width or height changes nothing.
	 */
	private void changeViewSize(View view, int width, int height) {
		if(width * height != 0) {
			ViewGroup.LayoutParams params = view.getLayoutParams();
			params.width = width;
			params.height = height;
			view.setLayoutParams(params);
			
			int layoutWidth = zoomgalleryLayout.getWidth();
			int layoutHeight = zoomgalleryLayout.getHeight();
			
			int topMargin = (layoutWidth - width) / 2;
			int leftMargin = (layoutHeight - height) / 2;

			LinearLayout.LayoutParams marginParams = (LinearLayout.LayoutParams) view.getLayoutParams();
			marginParams.setMargins(topMargin, leftMargin, 0, 0);
			view.setLayoutParams(marginParams);
		}
	}

	/**
	 * Decodes the file with bitmapGen using 1920 and 1080 as arguments, rotates it unless the
	 * angle is a multiple of 360 (for example, 90 rotates and 360 does not), grows mImageBuffer to
	 * fit, and copies the pixels in. The caller uses the returned bitmap for dimensions.
	 */
	public Bitmap getBitmapFile(String path, int rotateAngle)
	{
		if(mBitmapUtil == null)
			mBitmapUtil = BitmapUtil.getInstance();
		
		Bitmap bmp = mBitmapUtil.bitmapGen(path, 1920, 1080, 0, null);
		if (rotateAngle % 360 != 0) {
			bmp = mBitmapUtil.ChangePicOrientation(bmp, rotateAngle);
		}

		int numberOfCurImageViewBitmap = bmp.getRowBytes() * bmp.getHeight();
	    if((mImageBuffer == null) || (mImageBuffer.capacity() < numberOfCurImageViewBitmap))
		{
	    	mImageBuffer = null;
	    	mImageBuffer = ByteBuffer.allocate(numberOfCurImageViewBitmap);
		}
	    mImageBuffer.clear();
	    mImageBuffer.rewind();

	    bmp.copyPixelsToBuffer(mImageBuffer);

	    return bmp;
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
	public void saveAnnotation() {
		// Captures viewerLayout off the UI thread, stores it as a JPEG named by the current
		// milliseconds in MyAnnotationFolder, and shows the saved path in a toast; messages 0 and
		// 1 bracket the work.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected void onPreExecute() {
				mHandler.sendEmptyMessage(0);
				super.onPreExecute();
			}
			
			@Override
			protected void onPostExecute(String result) {
				mHandler.sendEmptyMessage(1);
				Toast.makeText(getActivity(), getString(R.string.STR_IDX_SAVE_TO) + " " + result, Toast.LENGTH_SHORT).show();
				super.onPostExecute(result);
			}
			
			@Override
			protected String doInBackground(Void... params) {
				Bitmap bitmap = VirtualFBImpl.getInstance().saveView(getActivity(), viewerLayout);
				String fileName = Long.toString(System.currentTimeMillis()) + ".jpg";
				Uri uri = Storage.addImage(getActivity().getContentResolver(),
						MOPGlobal.MyAnnotationFolder, fileName, bitmap, bitmap.getWidth(), bitmap.getHeight());
				// Broadcast new image
				UIUtils.broadcastNewPicture(getActivity(), uri);
				return MOPGlobal.MyAnnotationFolder + fileName;
			}
		}.execute();
	}
	
	@Override
	public void startAnnotation() {
		if (mMyPaintingView != null) {
			mMyPaintingView.recycleBitmap();
		}
		else
			mMyPaintingView = MyPaintingView.getInstance(getActivity());
		// The bitmap matches viewerLayout's current size, so the layout must already be measured;
		// a zero size makes createBitmap throw.
		Bitmap bmp = Bitmap.createBitmap(viewerLayout.getWidth(), viewerLayout.getHeight(), Bitmap.Config.ARGB_4444);
		mMyPaintingView.setBitmap(bmp);
		mMyPaintingView.setVisibility(View.VISIBLE);
		mMyPaintingView.setOnAnnotationDoneListener(mOnAnnotationDoneListener);		
		mMyPaintingView.setOnTouchDownUpListener(mMyPaintingViewTouchListener);
		mMyPaintingView.setPaintViewOnScrollListener(mPaintingViewScrollListener);
		
		// The painting view is detached first, then the layer is emptied, so it ends up the only
		// child of DrawingLayout.
		DrawingLayout.removeView(mMyPaintingView);
		DrawingLayout.removeAllViews();
		DrawingLayout.addView(mMyPaintingView);
		
		DrawingLayout.setVisibility(View.VISIBLE);
		mDrawingButtonStatus = 0;
	}

	@Override
	public void finishAnnotation(boolean sendImage) {
		try {
			if (mMyPaintingView != null) {
				mMyPaintingView.setOnAnnotationDoneListener(null);
				mMyPaintingView.setOnTouchDownUpListener(null);	
				mMyPaintingView.setPaintViewOnScrollListener(null);
				mMyPaintingView.clearColor(true);
				mMyPaintingView.recycleBitmap();
				mMyPaintingView.setVisibility(View.GONE);
				DrawingLayout.removeView(mMyPaintingView);
			}
			DrawingLayout.setVisibility(View.GONE);
			DrawingLayout.removeAllViews();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The status becomes 1 even if cleanup threw.
			mDrawingButtonStatus = 1;
		}
		
		// The cleaned page is resent only on request and only while the session is neither
		// disconnected nor stopped.
		if (sendImage && 
				mWPSClientAdapter.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED &&
    			mWPSClientAdapter.getStatus() != WPSManager.STATUS.STATUS_STOP) {
			sendImageBuffer(false, false, mWPSClientAdapter.getCurrentSplitArea(), m_photoViewerAdapter.getBitmapRoatationAngle(m_nPlayingPhotoIdx));
		}
	}

	@Override
	public void setDontStopPlayImageBeforeOnDestroyView() {
		mStopPlayImageOnDestroyView = false;
	}

	@Override
	public void stopPlayImage() {
		stopPlayImage(true);
	}

	@Override
	public void onStartPlayImage(byte splitArea) {
		startPlayImage(splitArea);
	}
	
	@Override
	public void onRequestFullFrame() { 
	}
	
	@Override
	public void onConnectClose() {
		if(isAdded()) {
			((MainActivity) getActivity()).refreshUI(fragmentID);
		}
	}
	
	@Override
	public void onSendIBError() {
	}
	
	@Override
	public void onLoginDone(String IP, WPSManager.STATUS code, int errorID) {	
        // The title shows a 1-based position, for example "3 of 10" for index 2 of 10 pages.
        mActionBar.setTitleText((m_nPlayingPhotoIdx + 1) + " of " + m_photoViewerAdapter.getCount());
        
        // Playback starts after login when auto play or conference play is pending, or when the
        // status is STOP; both flags are then cleared.
        if(mAutoPlay || ((WP_MainActivity)getActivity()).isConferenceControlPlay
        		|| mWPSClientAdapter.getStatus() == WPSManager.STATUS.STATUS_STOP) {	// if it's stop, then force to start sending
        	try {
        		startPlayImage(mWPSClientAdapter.getCurrentSplitArea());
			} catch (Exception e) {
				e.printStackTrace();
			}
        	mAutoPlay = false;
        	((WP_MainActivity)getActivity()).isConferenceControlPlay = false;
        }
	}

	@Override
	public void onStartPlayImageDone(boolean isSuccess, Exception e, int errorID) {
		((MainActivity) getActivity()).refreshUI(fragmentID);
	}

	@Override
	public void onStopPlayImageDone(boolean isSuccess, Exception e) {
	}

	@Override
	public void onStopPlayImage() {
	}
	
	@Override
	public void onLogOutDone() {
        mActionBar.setTitleText((m_nPlayingPhotoIdx + 1) + " of " + m_photoViewerAdapter.getCount());
	}

	@Override
	public void setAutoPlay() {
		mAutoPlay = true;
	}

	@Override
	public void onResolutionChanged(int width, int height) {
	}
	
	/**
	 * Both play entry points return without sending while screen mirroring is active.
	 */
	@Override
	protected synchronized void startPlayImageFile(String filePath, boolean waitingCursor, boolean isBSMessage, byte splitArea) {
		if (((MainActivity)mActivity).inScreenMirroring()) {
            Log.i("AWSENDER", "GalleryViewerFragment sendImageFile ScreenMirroringService is running");
            return;
        }
		super.startPlayImageFile(filePath, waitingCursor, isBSMessage, splitArea);
	}
	
	@Override
	protected synchronized void startPlayImageBuffer(ByteBuffer uncompressedBuffer, int width, int height, int bpp, 
			boolean waitingCursor, boolean isBSMessage, byte splitArea) {
		
		if (((MainActivity)mActivity).inScreenMirroring()) {
            Log.i("AWSENDER", "GalleryViewerFragment sendImageFile ScreenMirroringService is running");
            return;
        }
		super.startPlayImageBuffer(uncompressedBuffer, width, height, bpp, waitingCursor, isBSMessage, splitArea);
	}
}
