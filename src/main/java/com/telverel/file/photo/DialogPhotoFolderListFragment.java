/*
 * Shows a dialog listing the photo folders found on the device and, on a tap, hands the chosen
 * folder on and closes. When the activity is created it asks the media scanner to rescan external
 * storage. Each resume cancels any running GenFolderTask and starts a new one, which asks
 * PhotoFileGetter for folders on a worker thread. A non-empty result replaces mFolderInfoList and
 * fills the list; an empty one closes the dialog and shows an alert. mGenFolderTask is shared by
 * onResume, startToGetPhotoGrid and onDestroyView, so at most one task per fragment is live.
 */
package com.telverel.file.photo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.telverel.file.ContentAdapterFolder;
import com.telverel.file.DialogFragmentBase;
import com.telverel.file.FolderInfoList;
import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.R;

import java.util.ArrayList;
import java.util.List;

public class DialogPhotoFolderListFragment extends DialogFragmentBase
									implements AdapterView.OnItemClickListener {
	/**
	 * Holds file-name extensions with their leading dot, not MIME type strings.
	 */
	public static final String[] mimeTypeArray = { ".jpg", ".jpeg", ".png" };
	/**
	 * Replaced as a whole by a non-empty task result; onItemClick reads it by list position, so it
	 * has to stay the same list the adapter was built from.
	 */
	List<FolderInfoList> mFolderInfoList = new ArrayList<FolderInfoList>();
	ContentAdapterFolder folderAdapter = null;
	/**
	 * Starts as an instance that has not run, so onDestroyView and startToGetPhotoGrid can cancel
	 * it without a null check.
	 */
	private GenFolderTask mGenFolderTask = new GenFolderTask();
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The rescan is only requested here; the folder query runs later from onResume, and it can
		// run before the scan finishes.
		scanExternalStorage();
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("AWSENDER", "PhotoFolderDetailFragment::onCreate()");
		super.onCreate(savedInstanceState);
	}
	
	@Override
    public void onResume() {
        super.onResume();
        
        startToGetPhotoGrid();
    }

	private void scanExternalStorage() {
	    // From KitKat on, only the system may send ACTION_MEDIA_MOUNTED, so newer devices use a
	    // scanner connection on the storage root instead.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        String[] paths = new String[] { Environment.getExternalStorageDirectory().toString() };
	        MediaScannerConnection.scanFile(getActivity(), paths, null, null);
	    } else {
	        getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
	                    Uri.parse("file://mnt/")));
	    }	
	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        
        // The dialog asks for 80% height and 90% width; these are set before the super call that
        // builds the dialog.
        setListHeight(0.8f);
        setListWidth(0.9f);
        
        return super.onCreateDialog(savedInstanceState);
    }
    
	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroyView() {
		// Cancelling with interrupt keeps a late result from filling a list whose view is gone.
		mGenFolderTask.cancel(true);
		
		super.onDestroyView();
	}
	
	/**
	 * Restarts the async task that retrieves photo folders from the device.
	 *
	 */
	
	public void startToGetPhotoGrid() {
	        // An AsyncTask can run only once, so each restart cancels the old task and makes a new
	        // one.
	        if (mGenFolderTask != null) {
	            mGenFolderTask.cancel(true);
	        }
	        mGenFolderTask = new GenFolderTask();
	        mGenFolderTask.execute();
	}
	
	protected void CreatePhotoList(){
        // The result arrives on the main thread and may come after the fragment is detached, so
        // nothing is built then.
        if (mFolderInfoList != null && getActivity() != null && isAdded()) {
            folderAdapter = new ContentAdapterFolder(getActivity(), mFolderInfoList, 0, 1);
            mListView.setAdapter(folderAdapter);
            mListView.setCacheColorHint(0);
            mListView.setSelector(R.drawable.selector_disable_highlight);
        }
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Bundle bundle = new Bundle();
		// The position maps straight into mFolderInfoList because the adapter was built from that
		// list.
		FolderInfoList selectedFolder = mFolderInfoList.get(position);
		bundle.putParcelable(DialogPhotoListFragment.BUNDLE_FOLDER,selectedFolder);
		
		mPresenterManager.showDetailFragment( 7, ((MainActivity)getActivity()).getCurrentFragmentID(), bundle);
		
		dismiss();
	}
	
	private class GenFolderTask extends AsyncTask<Void, Void, List<FolderInfoList> > {
		@Override
        protected List<FolderInfoList> doInBackground(Void... params) {
	        // Sent from the worker thread before the query; onPostExecute sends message 1 once the
	        // result is handled.
	        mHandler.sendEmptyMessage(0);
	        return PhotoFileGetter.getPhotoFolderList(getActivity());
        }
			
		protected void onPostExecute(List<FolderInfoList> photoFolderList) {
			// With no folders, the dialog is closed first and the alert is then built on the
			// activity; any exception here is logged and not rethrown.
			if(photoFolderList.size() == 0) {
				try {
					if (isAdded()){
						dismiss();
						
						new AlertDialog.Builder(getActivity())
							.setTitle(getString(R.string.STR_IDX_REMINDER))
							.setMessage(getString(R.string.STR_IDX_NO_JPG_IN_DEVICE))
							.setNegativeButton(getString(R.string.STR_IDX_EXIT),
								new DialogInterface.OnClickListener() {
									// Left empty: the button's default action closes the alert,
									// and that is all Exit needs to do.
									public void onClick( DialogInterface dialog, int which ) {
										
									}
							}).show();
					}
				}
				catch (Exception e) {
					Log.e("AWSENDER", "PhotoFolderFragment::startToGetPhotoGrid() " + e);
				}
			}
			else {
				// The field now points to the task's list, so later clicks index into the same
				// data the adapter shows.
				mFolderInfoList = photoFolderList;
				CreatePhotoList();
			}
			
			mHandler.sendEmptyMessage(1);
			
			super.onPostExecute(photoFolderList);
		}
	}
}
