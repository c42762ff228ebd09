/*
 * Shows a document as a swipeable gallery of page images that an ExportFileAsImage renders into
 * the Office thumbnail and play folders. initThreadFunction clears those folders and starts the
 * export. It then blocks on mLoadSemaphore until a listener callback reports a failure or the
 * first saved page, and fills the two per-page path lists from the page count. CreatePhotoList
 * binds the play-folder list to the gallery. onPhotoItemSelected requests pages that are missing
 * from disk and trims the image cache around the current page. onPickerClick and onSaveDone both
 * work with the fragment numbered 11.
 */
package com.telverel.file;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.telverel.actionbar.ActionBar;
import com.telverel.file.photo.ContentAdapterPhoto;
import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.R;
import com.telverel.mirrorop.presenter.WP_MainActivity;
import com.telverel.wifidocutil.Cus_Vector;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class DocViewerFragment extends GalleryViewerFragment implements MainActivity.OnVitaliActionBarListener {

	/**
	 * Thumbnail path for each page, where index i is page i. It is saved and restored across
	 * recreation, and initThreadFunction recreates it when releaseViewer has set it to null.
	 */
	protected Cus_Vector<String> m_vecThumbPhoto = new Cus_Vector<String>();
	/**
	 * Full-size path for each page, using the same indexing. This is the data list that
	 * CreatePhotoList hands to ContentAdapterPhoto.
	 */
	protected Cus_Vector<String> m_vecPhotoViewer = new Cus_Vector<String>();
	private boolean isOriginal = true;
	private String mFolderPath = "";
	
	private boolean mIsCloud = false;
	private int mCloudType;
	private String mCloudFolderPath;
	private ArrayList<String> mCloudFolderTitle;
	
	private boolean mIsReleaseDone = true;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			m_vecThumbPhoto = (Cus_Vector<String>) savedInstanceState.getParcelable("thumbVec");
			m_vecPhotoViewer = (Cus_Vector<String>) savedInstanceState.getParcelable("photoVec");
		}
		
		if( getBundle() != null ) {
			Bundle bundle = getBundle();
			mFolderPath = bundle.getString("folder_path", "");
			
			mIsCloud = bundle.getBoolean("isCloud");
			mCloudType = bundle.getInt("CloudType");
			mCloudFolderPath = bundle.getString("CloudFolderPath");
			mCloudFolderTitle = bundle.getStringArrayList("CloudFolderTitle");
			
			// The bundle's "page_idx" (default 0) is used only while no page is set (-1), so an
			// index kept from an earlier view wins.
			if( m_nPlayingPhotoIdx == -1) {
				m_nPlayingPhotoIdx = bundle.getInt("page_idx", 0);
			}
		}
		
		((MainActivity)getActivity()).setOnVitaliActionBarListener(this);
		mActionBar = (ActionBar) ((MainActivity)getActivity()).getPresenterActionBar();		
		
		super.onActivityCreated(savedInstanceState);
		
		// The activity flag is cleared after use, so it clears firstStartFragment for this one
		// creation only.
		if(((WP_MainActivity)getActivity()).isConferenceControlPlay){
			super.firstStartFragment = false;
			((WP_MainActivity)getActivity()).isConferenceControlPlay = false;
		}
	}

	public void onSaveInstanceState(Bundle outState) {

		outState.putParcelable("thumbVec", m_vecThumbPhoto);
		outState.putParcelable("photoVec", m_vecPhotoViewer);

		super.onSaveInstanceState(outState);
	}

	public void onDestroyView() {
		// The index is reset only when the fragment is detached, which makes the next
		// onActivityCreated take "page_idx" from the bundle again.
		if (isDetached()) {
			m_nPlayingPhotoIdx = -1;
		}
		super.onDestroyView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void releaseViewer() {
		Log.i("AWSENDER", "DocViewerFragment::releaseViewer() START");

		mIsReleaseDone = false;
		
		if (m_vecThumbPhoto != null) {
			m_vecThumbPhoto.clear();
		}
		m_vecThumbPhoto = null;
		mHandler.sendEmptyMessage(1);
		
		mIsReleaseDone = true;
		
		super.releaseViewer();		
				
		// Removes the rendered page images once the viewer is released.
		MOPGlobal.delFile(MOPGlobal.OfficeThumbFolder);
		MOPGlobal.delFile(MOPGlobal.OfficePlayFolder);
		MOPGlobal.delFile(MOPGlobal.OfficePlayFolder_Big);
		
		Log.i("AWSENDER", "DocViewerFragment::releaseViewer() END");
	} 

	@Override
	public void initThreadFunction() {

		Log.i("AWSENDER", "DocViewerFragment::initThreadFunction");

		super.initThreadFunction();

		// Takes the permit here so the acquire further down blocks until a listener callback
		// releases it.
		try {
			mLoadSemaphore.acquire();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Stays 0 if no callback sets a count; in that case neither branch below runs and the
		// gallery refreshes with no pages.
		m_numPage = 0;
		
		
		// Old pages must go, because onPhotoItemSelected treats an existing file as a ready page.
		// Stale files from another document would otherwise be shown.
		MOPGlobal.delFile(MOPGlobal.OfficeThumbFolder);
		MOPGlobal.delFile(MOPGlobal.OfficePlayFolder);
		MOPGlobal.delFile(MOPGlobal.OfficePlayFolder_Big);
		
		// give the file deletion some time to finish
		for(int i=0; i< 3; i++ ){
			try {
				TimeUnit.MILLISECONDS.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		mGenPages = new ExportFileAsImage(getActivity(), m_szCurMediaPath);
		
		mGenPages.setImageFormat(1)
		.setImageQuality(100)
		.setMaxSize(bigPageW, bigPageH)
		.setThumbSize(smallPageW, smallPageH)
		.setListener(new ExportFileAsImage.Listener(){
			@Override
			public void onLoadComplete(int pages) {
				Log.d("AWSENDER", "DocViewerFragment::onLoadComplete pages = " + pages);
				
				m_numPage = pages;
				
				// A negative count means the load failed, so the waiting thread is freed. A
				// positive count waits for page 0 in onSaveDone. The permit check keeps repeated
				// callbacks from adding more than one permit.
				if (pages < 0 && mLoadSemaphore.availablePermits() < 1) {
					mLoadSemaphore.release();
				}
			}

			@Override
			public void onSaveDone(int page) {
			    // The first saved page unblocks initThreadFunction, so the gallery appears without
			    // waiting for the rest of the pages.
			    if (page == 0 && mLoadSemaphore.availablePermits() < 1) {
					mLoadSemaphore.release();
			    }
			    
				if (isAdded()) {
					try {
						// Tag 11 matches the fragment number that onPickerClick passes to
						// showDetailFragment; that fragment is told about each saved page.
						String tag = String.valueOf(11);			
						Fragment fragment = (Fragment) getFragmentManager().findFragmentByTag(tag);
						
						if (fragment != null && fragment.isAdded()) {
							((com.telverel.file.DialogDocThumbnailListFragment)fragment).onPageSaveDone(page);
						}
					}
					catch(Exception e) {
						Log.d("AWSENDER",  "DocViewerFragment::onSaveDone page " + page + ", get thumbnail dialog failed.\n" + e.getLocalizedMessage());
					}
				}
			}

			@Override
			public void onDone(String szFileName, Boolean bSuccess) {
			    if (mLoadSemaphore.availablePermits() < 1) {
					mLoadSemaphore.release();
			    }
			}	
			
			@Override
			public void onPasswordRequired() {
				// Encrypted files are refused, and the permit is still released so
				// initThreadFunction does not stay blocked.
				MOPGlobal.MessageAndFinish(getActivity(), getString(R.string.STR_IDX_WARNING), getString(R.string.STR_IDX_NOT_SUPPORT_ENCRYPTED));
				
			    if (mLoadSemaphore.availablePermits() < 1) {
					mLoadSemaphore.release();
			    }
			}
		});

		mGalleryHandler.sendEmptyMessage(6);

		try {
			// Waits for a callback, then returns the permit at once, leaving one permit available
			// for the next load.
			mLoadSemaphore.acquire();
			mLoadSemaphore.release();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		Log.d("AWSENDER", "DocViewerFragment::initThreadFunction File = " + m_szCurMediaPath + ", numPages = " + m_numPage);

		if (m_numPage > 0) {
			if( m_vecThumbPhoto == null )
				m_vecThumbPhoto = new Cus_Vector<String>();
			
			if( m_vecPhotoViewer == null )
				m_vecPhotoViewer = new Cus_Vector<String>();
			
			// Lists that are both non-empty (for example, restored state) are kept. Otherwise
			// names are appended for pages 0 to m_numPage-1; 3 pages give formatName of "0", "1"
			// and "2" in both folders.
			if( m_vecThumbPhoto.size() > 0 && m_vecPhotoViewer.size() > 0 ) {
				//Do nothing
				
			}else {
				for (int i = 0; i < m_numPage; i++) {
					m_vecThumbPhoto.addElement(MOPGlobal.OfficeThumbFolder + formatName("" + i) );
					m_vecPhotoViewer.addElement(MOPGlobal.OfficePlayFolder + formatName("" + i));
				}
			}

		} else if (m_numPage < 0) {
			// Reached when onLoadComplete reported a negative count.
			MOPGlobal.MessageAndFinish( getActivity(), getString(R.string.STR_IDX_ERROR), getString(R.string.STR_IDX_WIFIDOC_ERROR_LOADFILE) );
		}
		
		mGalleryHandler.sendEmptyMessage(5);
		photoViewerGalleryRefresh(false);
	}

	@Override
	public void onPhotoItemSelected(int position) {

		Log.i("AWSENDER", "DocViewerFragment::onPhotoItemSelected position = " + position);
		
		// check if current page is ready
		if (mGenPages != null && m_numPage > 0) {
			// Pages are rendered on demand: if the selected page's full-size file is not on disk
			// yet, it is generated now.
			File f = new File(m_photoViewerAdapter.data.get((int)position));
			if (!f.exists()) {
				int idx = position;
				mGenPages.genPage(idx);
			}
		}
		
		if (m_photoViewerAdapter != null ) {
			// Keeps only nearby images cached. For position 5 this clears indices 0 to 2 and 7
			// onward, leaving 3 to 6.
			for(int i=0; i<position-2; i++)
				m_photoViewerAdapter.imageLoader.clearCacheFromUrl(m_photoViewerAdapter.data.get(i));
			for(int i=position+2; i<m_photoViewerAdapter.data.size(); i++)
				m_photoViewerAdapter.imageLoader.clearCacheFromUrl(m_photoViewerAdapter.data.get(i));
		}

		isOriginal = true;

		photoViewerGalleryRefresh(true);
		// The title is one-based: position 0 with 10 pages shows "1 of 10".
		mActionBar.setTitleText((position +1 ) + " of " + m_photoViewerAdapter.getCount());
		mActionBar.setActionBarVisibility(View.VISIBLE);
		
		super.onPhotoItemSelected(position);
	}

	@Override
	protected boolean CreatePhotoList() throws Exception {
		Log.v("AWSENDER", "DocViewerFragment:: CreatePhotoList()");

		m_photoViewerAdapter = new ContentAdapterPhoto(
				this.getActivity(), m_vecPhotoViewer, null,
				1,
				1, galleryWidth,
				galleryHeight);

		if (m_photoViewerGallery != null) {

			if( mDrawingButtonStatus != 0)
				mPresenterFooterBar.setFooterBarVisiblity(View.VISIBLE);
			
			m_photoViewerGallery.setVisibility(View.VISIBLE);

			m_photoViewerAdapter.startToLoadImage();
			m_photoViewerGallery.setAdapter(m_photoViewerAdapter);
			m_photoViewerGallery.setSelection(m_nPlayingPhotoIdx);
			photoViewerGalleryRefresh(false);
			

			m_photoViewerAdapter
					.setPhotoGenDoneListener(new ContentAdapterPhoto.PhotoGenDone() {

						@Override
						public void onPhotoGenDone(String fileName, ImageView iv) {
							if (fileName.equals(MOPGlobal.OfficePlayFolder
									+ formatName("" + m_nPlayingPhotoIdx))) {
								photoViewerGalleryRefresh(false);
							}
						}
					});
		} else {
			Log.e("AWSENDER", "DocViewerFragment::CreatePhotoList photoViewerGallery is null!!");
		}

		return true;
	}
	
	/**
	 * A missing file is logged and rethrown. The stream is closed in finally whether decoding
	 * succeeds or throws. BitmapFactory returns null for data it cannot decode.
	 */
	protected Bitmap decodeJpgStream(String filePath, BitmapFactory.Options option) throws FileNotFoundException {
		Bitmap bmp = null;

		File f = new File(filePath);		
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.e("AWSENDER", "the file doesn't exists file = " + f.getPath());
			throw e;
		}
			
		try {
			bmp = BitmapFactory.decodeStream(fis, null, option);
		} finally {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return bmp;
	}
	
	@Override
	public void onPickerClick() {
		// Passes the document, folder, current page and page count to fragment 11, and adds the
		// cloud keys only for cloud files.
		int parentID = ((MainActivity)getActivity()).getCurrentFragmentID();
		
		Bundle bundle = new Bundle();
		bundle.putString("path", m_szCurMediaPath);
		bundle.putString("folder_path", mFolderPath);
		bundle.putInt("page_idx", m_nPlayingPhotoIdx);
		bundle.putInt("page_count", m_numPage);
		
		if (mIsCloud) {
			bundle.putBoolean("IsCloud", true);
			bundle.putString("CloudFolderPath", mCloudFolderPath);
			bundle.putStringArrayList("CloudFolderTitle", mCloudFolderTitle);
			bundle.putInt("CloudType", mCloudType);
		}
		
		mPresenterManager.showDetailFragment(11, parentID, bundle);
	}	
}
