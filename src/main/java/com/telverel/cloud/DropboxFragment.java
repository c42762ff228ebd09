package com.telverel.cloud;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.telverel.file.DialogFragmentBase;
import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that browses the linked Dropbox account (fragment 17) and opens a picked file in a viewer
 * after downloading it to the Dropbox folder. It keeps the current Dropbox path and the stack of
 * folder titles so that a viewer can reopen it in the same place.
 */
public class DropboxFragment extends DialogFragmentBase implements AdapterView.OnItemClickListener, View.OnClickListener
{
	/**
	 * The root is the empty path. Deeper levels are Dropbox display paths such as "/Docs/2020".
	 */
	private static final String ROOT_DIR = "";

	private DropboxUtil mDropboxUtil = null;
	private DropboxAdapter mFileAdapter = null;
	private String mCurrentPath = ROOT_DIR;
	private ArrayList<String> mPreviousFolderTitle = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Arguments come from a viewer going back and restore the folder path and title stack.
		if (getArguments() != null && getArguments().getString("CloudFolderPath") != null) {
			mCurrentPath = getArguments().getString("CloudFolderPath");
			mPreviousFolderTitle = new ArrayList<String>(getArguments().getStringArrayList("CloudFolderTitle"));
		}

		mDropboxUtil = DropboxUtil.getInstance(getActivity());
		// A client exists once the account is linked; otherwise the stored token builds one.
		if (mDropboxUtil.getClient() == null) {
			mDropboxUtil.CheckAuth();
		}
		if (mDropboxUtil.getClient() == null) {
			Log.d(MOPGlobal.szLogTag, "DropboxFragment::onCreate no Dropbox client");
			Toast.makeText(getActivity(), "Please link Dropbox first.", Toast.LENGTH_SHORT).show();
			this.dismissAllowingStateLoss();
		} else {
			GetDropboxList(mCurrentPath);
		}
		Log.i(MOPGlobal.szLogTag, "DropboxFragment::onCreate path = " + mCurrentPath);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		setListHeight(0.8f);
		setListWidth(0.9f);
		// Shows the title of the deepest restored folder.
		if (!mPreviousFolderTitle.isEmpty()) {
			mCurrentFolderTitle = mPreviousFolderTitle.get(mPreviousFolderTitle.size() - 1);
			mHandler.sendEmptyMessage(WHAT_SHOW_FOLDER_TITLE_BAR);
		}
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public void onDestroy()
	{
		if (mFileAdapter != null) {
			mFileAdapter.releaseAdapter();
		}
		mFileAdapter = null;
		mListView.setAdapter(null);
		super.onDestroy();
	}

	/**
	 * Lists the folder at path, following the cursor until Dropbox has no more entries. Only
	 * folders and the file types DropboxUtil knows are kept, since DropboxAdapter needs a MIME type
	 * for every file.
	 */
	private void GetDropboxList(final String path)
	{
		Log.i(MOPGlobal.szLogTag, "DropboxFragment::GetDropboxList path = " + path);
		final DbxClientV2 client = mDropboxUtil.getClient();
		AsyncTask<Void, Void, List<Metadata>> aTask = new AsyncTask<Void, Void, List<Metadata>>() {
			@Override
			protected void onPreExecute() {
				if (isAdded()) {
					mHandler.sendEmptyMessage(WHAT_SHOW_PROGRESS_DIALOG);
				}
			}

			@Override
			protected List<Metadata> doInBackground(Void... params) {
				try {
					List<Metadata> entries = new ArrayList<Metadata>();
					ListFolderResult result = client.files().listFolder(path);
					while (true) {
						for (Metadata entry : result.getEntries()) {
							if (entry instanceof FolderMetadata || mDropboxUtil.getMimeType(entry.getName()) != null) {
								entries.add(entry);
							}
						}
						if (!result.getHasMore()) {
							return entries;
						}
						result = client.files().listFolderContinue(result.getCursor());
					}
				} catch (Exception e) {
					Log.e(MOPGlobal.szLogTag, "DropboxFragment::GetDropboxList " + e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<Metadata> entries) {
				mHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
				if (entries == null) {
					dismissAllowingStateLoss();
					return;
				}
				mCurrentPath = path;
				if (mFileAdapter != null) {
					mFileAdapter.releaseAdapter();
				}
				mFileAdapter = new DropboxAdapter(entries, mDropboxUtil, path, false, path.equals(ROOT_DIR));
				mListView.setAdapter(mFileAdapter);
				//prevent show black background when listview scrolling
				mListView.setCacheColorHint(0x00000000);
				//prevent show highlight when listview scrolling
				mListView.setSelector(R.drawable.selector_disable_highlight);
				if (entries.isEmpty() && getActivity() != null) {
					MOPGlobal.MessageBox(getActivity(), getString(R.string.STR_IDX_NO_FILE_FOUND), "", null);
				}
			}
		};
		aTask.execute();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		Metadata entry = mFileAdapter.getItem(position);
		if (entry instanceof FolderMetadata) {
			GetDropboxList(entry.getPathDisplay());
			mCurrentFolderTitle = entry.getName();
			mPreviousFolderTitle.add(mCurrentFolderTitle);
			mHandler.sendEmptyMessage(WHAT_SHOW_FOLDER_TITLE_BAR);
		} else {
			GetFileAndShow((FileMetadata) entry);
		}
	}

	/**
	 * Downloads the file into the Dropbox folder unless a copy of the same size is there, then
	 * opens it: photos in viewer 1, documents in viewer 0.
	 */
	private void GetFileAndShow(final FileMetadata item)
	{
		final File localPath = new File(MOPGlobal.AWINDDropboxFolder);
		final String mime = mDropboxUtil.getMimeType(item.getName());
		final boolean isPhoto = DropboxUtil.MIME_IMAGE_JPEG.equals(mime) || DropboxUtil.MIME_IMAGE_PNG.equals(mime);
		Log.i(MOPGlobal.szLogTag, "DropboxFragment::GetFileAndShow file=" + item.getPathDisplay() + ", size=" + item.getSize());
		if (isAdded()) {
			mHandler.sendEmptyMessage(WHAT_SHOW_PROGRESS_DIALOG);
		}

		Thread thread = new Thread() {
			@Override
			public void run() {
				File foutFile = new File(localPath, item.getName());
				try {
					if (localPath.mkdirs()) {
						//To make the file can be searched from file explorer in time
						getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(localPath)));
					}
					if (!foutFile.getCanonicalPath().startsWith(localPath.getCanonicalPath() + File.separator)) {
						throw new IOException("Invalid file name: " + item.getName());
					}
					if (!foutFile.exists() || foutFile.length() != item.getSize()) {
						FileOutputStream fos = new FileOutputStream(foutFile);
						boolean done = mDropboxUtil.getFile(item.getPathDisplay(), fos);
						fos.close();
						if (!done) {
							foutFile.delete();
							throw new IOException("Download failed: " + item.getPathDisplay());
						}
						getActivity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(foutFile)));
					}

					Bundle args = new Bundle();
					args.putBoolean("isCloud", true);
					// 17: Dropbox cloud type
					args.putInt("CloudType", 17);
					args.putString("CloudFolderPath", mCurrentPath);
					args.putStringArrayList("CloudFolderTitle", mPreviousFolderTitle);
					if (isPhoto) {
						args.putString("filePath", foutFile.getPath());
						((MainActivity) getActivity()).getPresenterManager().showDetailFragment(1, 17, args);
					} else {
						args.putString("path", foutFile.getPath());
						args.putString("folder_path", localPath.getPath());
						((MainActivity) getActivity()).getPresenterManager().showDetailFragment(0, 17, args);
					}
				} catch (Exception e) {
					Log.e(MOPGlobal.szLogTag, "DropboxFragment::GetFileAndShow " + e);
				} finally {
					mHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
					dismissAllowingStateLoss();
				}
			}
		};
		thread.start();
	}

	/**
	 * Goes up one folder. Returns false at the root or while a listing is loading.
	 */
	private boolean backKeyPressImpl()
	{
		Log.i(MOPGlobal.szLogTag, "DropboxFragment::backKeyPressImpl mCurrentPath = " + mCurrentPath);
		if (mCurrentPath.equals(ROOT_DIR) || (mProgressBar != null && mProgressBar.isShown())) {
			return false;
		}
		String parentPath = mCurrentPath.substring(0, mCurrentPath.lastIndexOf('/'));
		if (!mPreviousFolderTitle.isEmpty()) {
			mPreviousFolderTitle.remove(mPreviousFolderTitle.size() - 1);
		}
		if (parentPath.equals(ROOT_DIR) || mPreviousFolderTitle.isEmpty()) {
			mPreviousFolderTitle.clear();
			mHandler.sendEmptyMessage(WHAT_HIDE_FOLDER_TITLE_BAR);
		} else {
			mCurrentFolderTitle = mPreviousFolderTitle.get(mPreviousFolderTitle.size() - 1);
			mHandler.sendEmptyMessage(WHAT_SHOW_FOLDER_TITLE_BAR);
		}
		GetDropboxList(parentPath);
		return true;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
		case R.id.back:
		case R.id.titleGroup:
			backKeyPressImpl();
			break;
		}
	}
}
