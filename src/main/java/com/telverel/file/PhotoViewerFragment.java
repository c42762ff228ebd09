/*
 * A fragment that shows a list of photos in a full-size gallery and a thumbnail strip, and can run
 * a timed slideshow. onActivityCreated reads the slideshow interval, then fills imageIdArrayList
 * and m_nPlayingPhotoIdx from the launch bundle or the saved state. CreatePhotoList binds both
 * galleries to adapters over that one list. Each time the CountDownTimer finishes, it moves to the
 * next photo, wrapping at the end, and restarts itself while mIsSlideShowOn is true. While the WPS
 * client is neither disconnected nor stopped, a newly shown or rotated image is sent through
 * sendImageBufferUsingCountDownTimer.
 */
package com.telverel.file;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.telverel.actionbar.ActionBar;
import com.telverel.file.photo.ContentAdapterPhoto;
import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.WP_MainActivity;
import com.telverel.wifidocutil.Cus_Vector;
import com.telverel.wpstool.WPSManager;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class PhotoViewerFragment extends GalleryViewerFragment implements PhotoViewerInterface, MainActivity.OnVitaliActionBarListener {
	public static final String BUNDLE_FOLDER = "com.barco.PhotoViewerFragment.folder";
	public static final String BUNDLE_PHOTOS = "com.barco.PhotoViewerFragment.photos";
	public static final String BUNDLE_PHOTOS_POSITION = "com.barco.PhotoViewerFragment.photos.position";
	public Cus_Vector<ImageId> imageIdArrayList = new Cus_Vector<ImageId>();
	/**
	 * Slideshow interval in seconds; it stays 10 unless the preference holds a value, and
	 * onActivityCreated raises it to at least 5.
	 */
	private Integer m_nSlideShowDelay = 10;
	/**
	 * Read by the timer's onFinish and by the posted runnables, so it decides whether the
	 * slideshow keeps going.
	 */
	boolean mIsSlideShowOn = false;
	boolean mIsCameraMode = false;
	boolean mIsCloud = false;
	private FolderInfoList mFolder = null;
	/**
	 * Set by rotatePicture and cleared in onPhotoGenDone, so the rotated image is sent once after
	 * it has been redrawn.
	 */
	private boolean mIsPhotoRotating;
	private CountDownTimer m_timer_autoPlay;

	/**
	 * Put in the bundle as FragmentID when the picker is opened for cloud photos.
	 */
	private int mCloudType; 
	private String mCloudFolderPath;
	private ArrayList<String> mCloudFolderTitle;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.v("AWSENDER", "PhotoViewerFragment:: onViewCreated()");
		mActionBar = (ActionBar)(((MainActivity)getActivity()).getPresenterActionBar());
		super.onViewCreated(view, savedInstanceState); 
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.v("AWSENDER", "PhotoViewerFragment:: onActivityCreated()");
		Object slideShowInterval = ((MainActivity)getActivity()).mSettings.getAll().get(getString(R.string.PREF_IDX_SLIDE_SHOW_INTERVAL_TIME));
		// The preference is parsed as a base-10 integer from its string form; for example "3"
		// gives 3, the floor below raises it to 5, and the timer then runs for 5000 ms.
		m_nSlideShowDelay = (slideShowInterval == null) ? m_nSlideShowDelay : Integer.valueOf(slideShowInterval.toString(), 10);
		Log.d("AWSENDER", "PhotoViewerFragment object a = " + ((slideShowInterval == null) ? "null" : slideShowInterval.toString()) + ", SlideShow delay time = " + m_nSlideShowDelay);
		
		if (m_nSlideShowDelay < 5) {
			m_nSlideShowDelay = 5;
		}
		// The timer is built once with the whole delay in milliseconds; onTick does nothing, so
		// only onFinish acts.
		setSlideShowTimer(m_nSlideShowDelay * 1000, 1000);
		
		// A fragment rebuilt by the framework has no bundle of its own; its saved state holds the list.
		this.bundle = getBundle() != null ? getBundle() : savedInstanceState;
		if (this.bundle != null) {
			/** handle camera mode */
			mIsCameraMode = bundle.getBoolean("cameraMode");
			
			mFolder = (FolderInfoList) bundle.getParcelable(BUNDLE_FOLDER);
			// A "filePath" entry means the list is built fresh, from the passed entries or by
			// scanning from that path. Without it, the list and the index come back from the keys
			// that onSaveInstanceState writes.
			if(bundle.getString("filePath") != null) {
				m_szCurMediaPath = bundle.getString("filePath");
				mAutoPlay = bundle.getBoolean("autoPlay");
				mIsCloud = bundle.getBoolean("isCloud");				
				mCloudType = bundle.getInt("CloudType");
				mCloudFolderPath = bundle.getString("CloudFolderPath");
				mCloudFolderTitle = bundle.getStringArrayList("CloudFolderTitle");
				ArrayList<FileInfoList> mPhotoInfoList = bundle.getParcelableArrayList(BUNDLE_PHOTOS);
				if(imageIdArrayList == null)
				{
					imageIdArrayList = new Cus_Vector<ImageId>();
				}
				if(mPhotoInfoList == null)
				{
					ImageFileToImageIndexUtil mImageFileToImageIndexUtil = new ImageFileToImageIndexUtil(getActivity(),m_szCurMediaPath,mIsCloud);
					imageIdArrayList = mImageFileToImageIndexUtil.getOriginalPathFunc();
					// -1 means no index has been chosen yet, so an index kept on the instance is
					// not overwritten; onDestroyView resets it to -1 only when the fragment is
					// detached.
					if (m_nPlayingPhotoIdx == -1) {
						m_nPlayingPhotoIdx = mImageFileToImageIndexUtil.getSelectedIndex();
					}
				}
				else
				{
					int position = bundle.getInt(BUNDLE_PHOTOS_POSITION, 0);
					int playingIdx = position;
					for(int i = 0 ; i < mPhotoInfoList.size(); i++)
					{
						FileInfoList photoInfoList = mPhotoInfoList.get(i);							
						// An entry whose ID is not an integer is skipped, and the start position moves
						// down with the entries after it; a skipped start entry opens the one before, if any.
						try {
							imageIdArrayList.add(new ImageId(Integer.parseInt(photoInfoList.ID), photoInfoList.filePath));
						} catch (Exception e) {
							e.printStackTrace();
							// Example: position 3, and the entries at 1 and 3 fail to parse. At
							// i=1, playingIdx drops to 2. At i=3, since 2>0, it drops to 1, which
							// is where original entry 2 now sits.
							if (i < position || (i == position && playingIdx > 0)) {
								playingIdx--;
							}
						}
					}
					m_nPlayingPhotoIdx = playingIdx;
				}
			}
			else {
				if (m_nPlayingPhotoIdx == -1) {
					m_nPlayingPhotoIdx = bundle.getInt("selectedPicPosition");
				}
				// The cast depends on this key holding the Cus_Vector that onSaveInstanceState
				// stored.
				imageIdArrayList = (Cus_Vector<ImageId>) bundle.getParcelable("idArrayList");
			}
			Log.i("AWSENDER", "PhotoViewerFragment::m_nPlayingPhotoIdx = " + m_nPlayingPhotoIdx);
		}
		((MainActivity)getActivity()).setOnVitaliActionBarListener(this);
		super.onActivityCreated(savedInstanceState); 
		
		/* --- conference control --- */
		if(((WP_MainActivity)getActivity()).isConferenceControlPlay){
			mAutoPlay = true;
			((WP_MainActivity)getActivity()).isConferenceControlPlay = false;
		}
		/* --- */
	}

	@Override
	public  void onResume(){
		Log.i("AWSENDER", "PhotoViewerFragment::onResume");		
		super.onResume();
	}

	@Override
	public synchronized void stopPlayImage(boolean isMainActivityOnStop) {
		super.stopPlayImage(isMainActivityOnStop);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saves the list and index under the keys that the else branch of onActivityCreated reads
		// back.
		outState.putParcelable("idArrayList", imageIdArrayList);
		outState.putInt("selectedPicPosition", m_nPlayingPhotoIdx);
		super.onSaveInstanceState(outState);
	}

	/* waits 3 seconds before the thread goes on */
	@Override
	public void initThreadFunction() {
		Log.i("AWSENDER", "InitThread");
		try {
			TimeUnit.MILLISECONDS.sleep(3000);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}
	}

	@Override
	protected boolean CreatePhotoList() throws Exception {
		Log.v("AWSENDER", "PhotoViewerFragment:: CreatePhotoList()");
		m_RectQueue = new LinkedBlockingQueue<>();

		m_thumbPhotoGallery.setVisibility(View.VISIBLE);
		// Both adapters are built from the same imageIdArrayList and the same starting index, so
		// the thumbnails and the full view start in step.
		m_thumbPhotoAdapter = new ContentAdapterPhoto(getActivity(), imageIdArrayList, null, 2, 10);
		m_thumbPhotoGallery.setAdapter(m_thumbPhotoAdapter);
		m_thumbPhotoGallery.setSelection(m_nPlayingPhotoIdx);
		m_thumbPhotoAdapter.setThumbSubTitleVisibility(View.VISIBLE);
        m_thumbPhotoAdapter.setCurrentSelectedItem(m_nPlayingPhotoIdx);
		
		thumbGalleryRefresh();
		if (m_photoViewerGallery != null) {
			if (mDrawingButtonStatus != 0) {
				mPresenterFooterBar.setFooterBarVisiblity(View.VISIBLE);
			}
			m_photoViewerGallery.setVisibility(View.VISIBLE);
			m_photoViewerAdapter = new ContentAdapterPhoto(this.getActivity(), imageIdArrayList, null, 4
					, 1, galleryWidth, galleryHeight);
			// The page count comes from the full-view adapter and is taken before loading starts.
			m_numPage = m_photoViewerAdapter.getCount();
			m_photoViewerAdapter.startToLoadImage();
			m_photoViewerGallery.setAdapter(m_photoViewerAdapter);			
			m_photoViewerGallery.setSelection(m_nPlayingPhotoIdx);
			
			m_photoViewerAdapter.setPhotoGenDoneListener(new ContentAdapterPhoto.PhotoGenDone() {
				@Override
				public void onPhotoGenDone(String idx, ImageView image) {
					// While a rotation is pending, the freshly drawn image is sent only when the
					// WPS client is connected and not stopped; the flag is cleared either way.
					photoViewerGalleryRefresh(false);
					if (mIsPhotoRotating) {
						Log.v("AWSENDER", "onPhotoGenDone: Image Path = " + idx);
						if ((mWPSClientAdapter.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED) && (mWPSClientAdapter.getStatus() != WPSManager.STATUS.STATUS_STOP)) 
						{
							sendImageBufferUsingCountDownTimer(false, false, mWPSClientAdapter.getCurrentSplitArea());
						}
						mIsPhotoRotating = false;
					}
				}
			});
		} else {
			Log.e("AWSENDER", "PhotoViewerFragment::CreatePhotoList photoViewerGallery is null!!");
		}
		return true;
	}

	@Override
	public void releaseViewer() {
		Log.i("AWSENDER", "PhotoViewerFragment::releaseViewer");
		if (imageIdArrayList != null) {
			// The list is emptied before the reference is dropped, and any running slideshow is
			// stopped before the parent releases its state.
			imageIdArrayList.clear();
		}
		imageIdArrayList = null;
		if (isSlideShowMode()) {
			stopSlideShow();
		}
		mIsSlideShowOn = false;
		super.releaseViewer();
	}

	@Override
	public void onThumbItemSelected(int pos) {
		try {
			if(m_thumbPhotoAdapter != null){
				// Evicts cached thumbnails lying more than two places outside the visible range.
				// For example, with visible 10..15 of 30 items, it clears 0..7 and 17..29 and
				// keeps 8..16.
				for(int i = 0; i < m_thumbPhotoGallery.getFirstVisiblePosition()-2; i ++){
					m_thumbPhotoAdapter.imageLoader.clearCacheFromUrl(m_thumbPhotoAdapter.photoImageId.get(i).originalPath);
				}
				for(int i = m_thumbPhotoGallery.getLastVisiblePosition()+2; i < m_thumbPhotoAdapter.getCount(); i ++){
					m_thumbPhotoAdapter.imageLoader.clearCacheFromUrl(m_thumbPhotoAdapter.photoImageId.get(i).originalPath);
				}
			}
		} catch (Exception e) {
			// A failure during eviction is only printed, so the selection still reaches the
			// parent.
			e.printStackTrace();
		}
		super.onThumbItemSelected(pos);
	}
	
	@Override
	public void onPhotoItemSelected(int pos){
		Log.i("AWSENDER", "PhotoViewerFragment::onPhotoItemSelected " + pos +"/"+ m_photoViewerAdapter.getCount());
		if(m_photoViewerAdapter != null){
			// Keeps only the full-size images from pos-2 to pos+1 in the cache. For example, pos 5
			// clears 0..2 and 7 onward, keeping 3..6.
			for(int i = 0; i < pos-2; i ++){
				m_photoViewerAdapter.imageLoader.clearCacheFromUrl(m_photoViewerAdapter.photoImageId.get(i).originalPath);
			}
			for(int i = pos+2; i < m_photoViewerAdapter.getCount(); i ++){
				m_photoViewerAdapter.imageLoader.clearCacheFromUrl(m_photoViewerAdapter.photoImageId.get(i).originalPath);
			}
		}
		m_curFileName = imageIdArrayList.get(pos).originalPath;
		// Splits at the last '/': "/a/b/c.jpg" gives the folder "/a/b/" and the name "c.jpg". A
		// path with no slash gives an empty folder and the whole string as the name.
		m_folderName = m_curFileName.substring(0, m_curFileName.lastIndexOf("/")+1);
		m_curFileName = m_curFileName.substring(m_curFileName.lastIndexOf("/")+1);
		// The title is 1-based: position 0 of 12 shows "1 of 12".
		mActionBar.setTitleText(pos+1 + " of " +m_photoViewerAdapter.getCount());
		mActionBar.setActionBarVisibility(View.VISIBLE);
		super.onPhotoItemSelected(pos);
	}
	
	@Override
	public void onDestroyView() {
		if (isDetached()) {
			// When the fragment is detached, the index is forgotten, so the next onActivityCreated
			// takes it from the bundle again.
			m_nPlayingPhotoIdx = -1;
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		if (m_timer_autoPlay != null) {
			// Cancelled so that no onFinish fires after the fragment is gone.
			m_timer_autoPlay.cancel();
		}
		super.onDestroy();
	}

	@Override
	public void rotatePicture() {
		// Set before rotating so the onPhotoGenDone callback knows to send the redrawn image.
		mIsPhotoRotating = true;
		rotateCurrentImageView(-90);
	}
	
	@Override
	public void startSlideShow() {
		changeAutoPlayStatus(true);
		finishAnnotation(false);
		((MainActivity)getActivity()).refreshUI(1);
	}

	@Override
	public void stopSlideShow() {
		changeAutoPlayStatus(false);
	}

	@Override
	public boolean isSlideShowMode() {
		return mIsSlideShowOn;
	}

	@Override
	public boolean isCameraMode() {
		return mIsCameraMode;
	}
	
	@Override
	public void setCameraMode(boolean cameraMode) {
		mIsCameraMode = cameraMode;
	}
	
	private boolean changeAutoPlayStatus(boolean status) {
		// The flag is set on the caller's thread before the UI work is posted; the runnable reads
		// the flag when it runs, so it acts on the latest value.
		mIsSlideShowOn = status;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mIsSlideShowOn) {
					Log.v("AWSENDER", "PhotoViewerFragment:: AutoPlayOnClick, set to on");

					if (m_timer_autoPlay != null) {
						// Preloads the photo after the current one, wrapping around: index 11 of
						// 12 caches index 0.
						int cacheIdx = m_nPlayingPhotoIdx + 1 >= m_photoViewerAdapter.getCount() ? 0 : m_nPlayingPhotoIdx + 1;

						m_photoViewerAdapter.addBitmapToCatch(cacheIdx);
						m_timer_autoPlay.start();
					}
					Toast.makeText(getActivity(), getString(R.string.STR_IDX_SLIDESHOWON), Toast.LENGTH_SHORT).show();
				} else {
					Log.v("AWSENDER", "PhotoViewerFragment:: AutoPlayOnClick, set to off");

					if (m_timer_autoPlay != null) {
						m_timer_autoPlay.cancel();
					}
					photoViewerGalleryRefresh(false);
					// Turning the slideshow off empties the whole image cache of the full-view
					// loader.
					m_photoViewerAdapter.imageLoader.clearCache();
					System.gc();
					Toast.makeText(getActivity(), getString(R.string.STR_IDX_SLIDESHOWOFF), Toast.LENGTH_SHORT).show();
				}
			}
		});
		return true;
	}

	private void setSlideShowTimer(int millisInFuture, int countDownInterval) {
		Log.v("AWSENDER", "PhotoViewerFragment:: setTimer2()");

		m_timer_autoPlay = new CountDownTimer(millisInFuture, countDownInterval) {
			@Override
			public void onFinish() {
				// Checked so that a finish arriving after the slideshow is turned off does not
				// advance the photo.
				if (mIsSlideShowOn) {

					Log.v("AWSENDER", "PhotoViewerFragment:: setTimer2(), onFinish(), autoPlayFlag: " + mIsSlideShowOn);
					mHandler.sendEmptyMessage(1);
					playNextPhoto();

					int cacheIdx;

					cacheIdx = m_nPlayingPhotoIdx + 1 >= m_photoViewerAdapter.getCount() ? 0 : m_nPlayingPhotoIdx + 1;
					m_photoViewerAdapter.addBitmapToCatch(cacheIdx);
					// The timer restarts itself on every cycle, giving one fixed interval between
					// photos.
					m_timer_autoPlay.start();
				}
			}

			@Override
			public void onTick(long millisUntilFinished) {
			}
		};
	}

	private void playNextPhoto() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (pd != null) {
					pd.dismiss();
					pd = null;
				}

				// Pre-increment with wrap-around: from the last index, 11 of 12, it goes to 0.
				if (++m_nPlayingPhotoIdx >= m_photoViewerAdapter.getCount()) {
					m_nPlayingPhotoIdx = 0;
				}
				m_photoViewerGallery.setSelection(m_nPlayingPhotoIdx);
				// Both galleries get the same index so the thumbnail strip follows the full view.
				m_thumbPhotoGallery.setSelection(m_nPlayingPhotoIdx);
				m_timer_autoPlay.cancel();

				if ((mWPSClientAdapter.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED) && (mWPSClientAdapter.getStatus() != WPSManager.STATUS.STATUS_STOP)) 
				{
					sendImageBufferUsingCountDownTimer(true, false, mWPSClientAdapter.getCurrentSplitArea());				
				}
			}
		});
	}
	
	@Override
	public void onPickerClick(){
		int currentFragmentID = ((MainActivity)this.getActivity()).getCurrentFragmentID();
		
		// Cloud photos reuse this fragment's bundle with the cloud type added. Local photos open
		// detail fragment 7 with the folder when mFolder is known, and fragment 6 with no bundle
		// otherwise.
		if (mIsCloud == true) {
			bundle.putInt("FragmentID", mCloudType);
			mPresenterManager.showDetailFragment(16, currentFragmentID, bundle);
		} else {
			Bundle pickBundle = new Bundle();
			if (mFolder == null) {
				mPresenterManager.showDetailFragment(6, currentFragmentID, null);
			} else {
				pickBundle.putParcelable("com.barco.DialogPhotoListFragment.folder", mFolder);
				mPresenterManager.showDetailFragment(7, currentFragmentID, pickBundle);
			}
		}
	} 
}
