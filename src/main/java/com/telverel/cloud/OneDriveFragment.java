/*
 * Shows a OneDrive folder listing in a dialog and lets the user browse folders and open files.
 * Requests go to the shared OneDriveUtil instance, and results come back through the
 * OneDriveListener callbacks: onGetListDone fills the CloudDriveAdapter, and onDownloadDone opens
 * a viewer. mCurrentPath and mPreviousFolderTitle track where the user is browsing and are passed
 * to the viewer in a Bundle, so a later instance created with those arguments reloads the same
 * folder. The loading spinner and the footer and title updates are driven by numbered messages to
 * the base class mHandler.
 */
package com.telverel.cloud;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.telverel.file.DialogFragmentBase;
import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.R;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;

public class OneDriveFragment extends DialogFragmentBase implements OneDriveListener, View.OnClickListener, AdapterView.OnItemClickListener {
	private CloudDriveAdapter mFileAdapter;
	private OneDriveUtil mDriveUtil;
	/**
	 * Set to ROOT_PATH in onCreate, then extended by "/" plus the title each time a folder is
	 * opened.
	 */
	private String mCurrentPath = "";
	/**
	 * One opened folder title per level below root, pushed on entry and popped on back.
	 */
	private ArrayList<String> mPreviousFolderTitle = new ArrayList<String>();
	private static final String ROOT_PATH = "drive/root:";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("AWSENDER", "OneDriveFragment::onCreate");
		mCurrentPath = ROOT_PATH;
		// The listener is registered before the thread starts, so callbacks for the requests it
		// issues reach this fragment.
		mDriveUtil = OneDriveUtil.getInstance(this.getActivity());
		mDriveUtil.setListener(this);

		Thread th = new Thread() {
			@Override
			public void run() {
				try {
					// Arguments come from the Bundle built in showFileViewer and restore the last
					// folder. Root is requested with null, and any other path gets a leading
					// slash, e.g. "drive/root:/Docs" becomes "/drive/root:/Docs".
					if (getArguments() != null) {
						mCurrentPath = getArguments().getString("CloudFolderPath");
						ArrayList<String> mArray = getArguments().getStringArrayList("CloudFolderTitle");
						// Copies the list, so later adds and removes leave the argument list
						// untouched.
						mPreviousFolderTitle = new ArrayList<String>(mArray);
						if (mCurrentPath.equalsIgnoreCase(ROOT_PATH))
							mDriveUtil.backToUpperListRequest(null);
						else
							mDriveUtil.backToUpperListRequest("/" + mCurrentPath);
					} else {
						// With no arguments, the dialog closes if fragment 22 is already current;
						// otherwise browsing starts with a login request.
						mPreviousFolderTitle = new ArrayList<String>();
						// 22: this OneDrive list is already the current fragment
						if (((MainActivity)getActivity()).getCurrentFragmentID() == 22) {
							OneDriveFragment.this.dismissAllowingStateLoss();
						} else {
							mDriveUtil.loginRequest();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		th.start();

		super.onCreate(savedInstanceState);

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.i("AWSENDER", "FileFolderDetailFragment:: onCreateDialog");
		// onDestroyView releases the listener, so a dialog re-created later registers this
		// fragment again.
		if (!mDriveUtil.isListenerExist())
			mDriveUtil.setListener(this);
		this.setListHeight(0.8f);
		this.setListWidth(0.9f);
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.d("AWSENDER", "OneDriveFragment::onActivityCreated");
		// 0: show the loading spinner
		if (isAdded())
			mHandler.sendEmptyMessage(0);

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		Log.d("AWSENDER", "OneDriveFragment::onResume start");
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		mDriveUtil.releaseListener();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		Log.d("AWSENDER", "OneDriveFragment::onDestroy");
		if (mFileAdapter != null)
			mFileAdapter.releaseAdapter();

		mFileAdapter = null;
		mListView.setAdapter(null);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final DriveFileInfo fi = mFileAdapter.getItemInfo(position);

		// Folders are listed by file_id, while the path and title stack grow by title. E.g. at
		// "drive/root:", opening "Docs" gives "drive/root:/Docs".
		if (fi.isDir) {
			GetDriveList(fi.file_id, false);
			mCurrentFolderTitle = fi.title;
			mCurrentPath = mCurrentPath + "/" + fi.title;
			mPreviousFolderTitle.add(mCurrentFolderTitle);
			// 2: update the footer
			mHandler.sendEmptyMessage(2);
		} else {
			GetFileAndShow(fi);
		}

	}

	/**
	 * The spinner is shown first, and the listing arrives later in onGetListDone. With up true,
	 * ROOT_PATH is sent as null and other paths are passed unchanged.
	 */
	public void GetDriveList(String path, boolean up) {
		if (isAdded())
			mHandler.sendEmptyMessage(0);
		try {
			if (up) {
				if (path.equalsIgnoreCase(ROOT_PATH))
					mDriveUtil.backToUpperListRequest(null);
				else
					mDriveUtil.backToUpperListRequest(path);
			} else {
				mDriveUtil.makeDirListRequest(path);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reuses a local copy in MOPGlobal.AWINDOneDriveFolder when it matches; otherwise starts a
	 * download that finishes in onDownloadDone.
	 */
	private void GetFileAndShow(DriveFileInfo fi) {
		final File dest_folder = new File(MOPGlobal.AWINDOneDriveFolder + "/");
		final String fileName = fi.title;
		final Long fileSize = fi.fileSize;
		final Boolean isPhoto = fi.isPhoto;
		
		if (isAdded())
			mHandler.sendEmptyMessage(0);
		Thread th = new Thread() {
			@Override
			public void run() {
				try {
					// mkdirs returns true only when it created the folder, so the media scan
					// broadcast is sent once, on creation.
					if (dest_folder.mkdirs()) {
						Log.d("AWSENDER", "The OneDrive folder does not exist, this app is going to create a folder [" + MOPGlobal.AWINDOneDriveFolder + "]");
						
						// Update mediascanner to recognize the folder was created.
				        Intent intent = new Intent( Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(dest_folder) );
				        getActivity().sendBroadcast( intent );
					}
					
					File f = new File(dest_folder, fileName);
					boolean isNeedDownload = false;

					// Size is the only match test. A 1000-byte local file against a 1024-byte
					// server file is downloaded again, and equal lengths are reused.
					if (!f.exists() || (f.exists() && (f.length() != fileSize))) {
						isNeedDownload = true;
					} else if (f.exists() && (f.length() == fileSize)) {
						isNeedDownload = false;
					}
					if (isNeedDownload) {
						try {
							mDriveUtil.downloadFileRequest(fi);
						} catch (Exception e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(1);
						}
					} else {
						// 1: dismiss the loading spinner
						mHandler.sendEmptyMessage(1);
						showFileViewer(f.getAbsolutePath(), fileName, isPhoto);
					}

					Log.i("AWSENDER", "OneDriveFragment::GetFileAndShow file=" + dest_folder + "/"
							+ fileName + ", isNeedDownload=" + isNeedDownload);

				} catch (Exception e) {
					Log.e("AWSENDER", "Something went wrong: " + e);
					mHandler.sendEmptyMessage(1);
					OneDriveFragment.this.dismissAllowingStateLoss();
				}
			}
		};
		th.start();
	}

	@Override
	public void onGetListDone(boolean isSuccess, Exception ex,
			ArrayList<DriveFileInfo> list) {
		Log.d("AWSENDER", "OneDriveFragment::onGetListDone status=" + isSuccess);
		mHandler.sendEmptyMessage(1);
		// A hidden title group is treated as being at the root folder.
		boolean isRootFolder = (mTitleGroup.getVisibility() == View.VISIBLE) ? false
				: true;

		if (isSuccess && list != null) {
			mListView.setVisibility(View.VISIBLE);
			mListView.setCacheColorHint(0);
			mListView.setSelector(R.drawable.selector_disable_highlight);
			if (list.size() > 0) {
				// The adapter is created once, and later listings only swap its items.
				if (mFileAdapter == null) {
					mFileAdapter = new CloudDriveAdapter(list, false,
							isRootFolder);
				} else {
					mFileAdapter.setItems(list);
				}

				mListView.setAdapter(mFileAdapter);
				mFileAdapter.notifyDataSetChanged();
			} else {
				if (mFileAdapter != null) {
					mFileAdapter.clearItems();
					mFileAdapter.notifyDataSetChanged();
				}
				// Stores this folder as the parent ID that backKeyPressImpl reads, so Back works
				// from an empty folder.
				mDriveUtil.setParentID("/" + mCurrentPath);
				MOPGlobal.MessageBox(this.getActivity(), getString(R.string.STR_IDX_NO_FILE_FOUND), "", null);
			}
		} else {
			// A failed request or a null list closes the dialog.
			this.dismissAllowingStateLoss();
		}
	}

	/**
	 * Packs the browse state and cloud type into a Bundle, clears the presenter fragments, then
	 * opens the photo or document viewer and closes this dialog.
	 */
	private void showFileViewer(final String localPath, final String serverName, boolean isPhoto) {
		Bundle b = new Bundle();

		b.putBoolean("isCloud", true);
		// 19: OneDrive cloud type
		b.putInt("CloudType", 19);
		b.putString("CloudFolderPath", mCurrentPath);
		b.putStringArrayList("CloudFolderTitle", mPreviousFolderTitle);
		mPresenterManager.removeAllFragments(this.getActivity());

		if (isPhoto == true) {
			b.putString("filePath", localPath);
			b.putBoolean("isCloud", true);
			// 1: photo viewer
			((MainActivity)OneDriveFragment.this.getActivity()).getPresenterManager().showDetailFragment(1, 19, b);
		} else {
			b.putString("path", localPath);
			b.putString("folder_path", new File(localPath).getParent());
			// 0: document viewer
			((MainActivity)OneDriveFragment.this.getActivity()).getPresenterManager().showDetailFragment(0, 19, b);
		}
		OneDriveFragment.this.dismissAllowingStateLoss();

	}

	@Override
	public void onAuthDone(boolean isSuccess, Exception ex) {
		Log.d("AWSENDER", "OneDriveFragment::onAuthDone status=" + isSuccess
				+ ", path=" + mCurrentPath);
	}

	@Override
	public void onDownloadDone(boolean isSuccess, String file, Exception ex) {
		Log.d("AWSENDER", "OneDriveFragment::onDownloadDone status=" + isSuccess
				+ ", file=" + file);

		// The test is by suffix and case-sensitive, so ".JPG" or ".gif" opens in the document
		// viewer.
		boolean isPhoto = (file.endsWith(".jpg") || file.endsWith(".png")) ? true : false;

		if (isSuccess)
			showFileViewer(file, file, isPhoto);
		else if (ex != null)
			Toast.makeText(this.getActivity(), ex.getLocalizedMessage(),
					Toast.LENGTH_LONG).show();

		// The spinner is hidden whether or not the download succeeded.
		mHandler.sendEmptyMessage(1);
	}

	/**
	 * Derives the parent folder from getParentID and lists it, returning true when it navigated.
	 * E.g. "/drive/root:/Docs/Sub" gives parentPath "/drive/root:/Docs", nextUp "drive/root:/Docs"
	 * and title "Docs". From "/drive/root:/Docs", nextUp is "drive/root:" and the root branch
	 * runs.
	 */
	private boolean backKeyPressImpl() {
		Log.i("AWSENDER", "OneDriveFragment::backKeyPressImpl mCurrentPath = " + mCurrentPath);
		
		if (!mCurrentFolderTitle.equalsIgnoreCase("/" + ROOT_PATH) && !mCurrentFolderTitle.isEmpty()) {
			String nextUp = mDriveUtil.getParentID();
			int position = nextUp.lastIndexOf('/');
			String parentPath = nextUp.substring(0, position);
			position = parentPath.indexOf('/');
			nextUp = parentPath.substring(position + 1);
			mCurrentPath = nextUp;
			try {
				// Titles are URL-decoded; if decoding fails, the raw last segment is used.
				mCurrentFolderTitle = URLDecoder.decode(
						nextUp.substring(nextUp.lastIndexOf('/') + 1), "UTF-8");
			} catch (Exception e) {
				Log.w("AWSENDER", "OneDriveFragment::backKeyPressImpl folder title cannot be decoded to UTF-8, new path = " + mCurrentPath + "\n" + e.getLocalizedMessage());
				mCurrentFolderTitle = nextUp.substring(nextUp
						.lastIndexOf('/') + 1);
			}

			// At root the title stack is cleared and message 3 is sent. Otherwise parentPath, with
			// its leading slash, is listed, one title is popped and the footer is updated.
			if (nextUp.equalsIgnoreCase(ROOT_PATH)) {
				GetDriveList(ROOT_PATH, true);
				mPreviousFolderTitle.clear();
				// 3: update the title
				mHandler.sendEmptyMessage(3);
			} else {
				GetDriveList(parentPath, true);
				mPreviousFolderTitle.remove(mPreviousFolderTitle.size() - 1);
				mHandler.sendEmptyMessage(2);
			}

			return true;
		}

		Log.i("AWSENDER", "OneDriveFragment::backKeyPressImpl mCurrentFolderTitle = " + mCurrentFolderTitle);
		return false;
	}

	@Override
	public void onClick(View v) {
		// Both the back button and the title group step up one folder, and the return value is
		// ignored.
		switch (v.getId()) {
		case R.id.back:
		case R.id.titleGroup:
			backKeyPressImpl();
			break;
		default:
			break;
		}
	}

}
