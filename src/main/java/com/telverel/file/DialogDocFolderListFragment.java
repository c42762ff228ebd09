/*
 * Shows, as a dialog, the folders on the device that hold at least one file with a supported
 * document extension, and opens the file list of a tapped folder. A background task asks
 * FileGetter for candidate folders, drops the empty ones and collects each kept folder's files
 * into mFolderFileList, at the same index as in m_folderInfoList. Both lists go to a
 * ContentAdapterFolder. The folder list is saved with the instance state, so a restored dialog
 * skips the folder scan and only refetches the files of each saved folder. If no folder qualifies,
 * the dialog closes and an alert says so.
 */
package com.telverel.file;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.R;
import com.telverel.wifidocutil.Cus_ArrayList;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class DialogDocFolderListFragment extends DialogFragmentBase implements
		AdapterView.OnItemClickListener {

	static final String INTENT_BUNDLE_FIRSTTIME_START = "DOCFOLDER";
	static final String INTENT_BUNDLE_FOLDER_INFO = "FOLDER_INFO";

	FileGetter mFileGetter;

	/**
	 * Shared with the file list dialog, so both filter files by the same extensions.
	 */
	public static final String[] supportDocTypes = new String[] { ".txt",
			".xls", ".doc", ".ppt", ".pdf", ".docx", ".pptx", ".xlsx", ".pps" };

	Cus_ArrayList<FolderInfoList> m_folderInfoList = null;

	File folderNamesFile;

	public ContentAdapterFolder folderAdapter = null;

	View view = null;

	private SharedPreferences m_Settings;

	public SharedPreferences.Editor m_editor = null;

	boolean m_bAppFirstStart = true;

	/**
	 * Holds one list of files per entry of m_folderInfoList, at the same index; the adapter reads
	 * these lists through setFolderFileList.
	 */
	private ArrayList mFolderFileList = new ArrayList();

	/**
	 * Created once with the fragment; startGetGridItemsList runs it and onDestroyView cancels it.
	 */
	private GenFolderTask mGenFolderTask = new GenFolderTask();

	private class GenFolderTask extends
			AsyncTask<Void, Void, Cus_ArrayList<FolderInfoList>> {

		@Override
		protected Cus_ArrayList<FolderInfoList> doInBackground(Void... arg0) {
			// 0 shows the progress indicator, 1 hides it
			mHandler.sendEmptyMessage(0);
			// Runs on a worker thread; the old list is emptied before the fresh one from
			// getFolderList replaces it.
			if (m_folderInfoList != null)
				m_folderInfoList.clear();

			// get doc folder list
			m_folderInfoList = mFileGetter.getFolderList();
			// to add doc files of each doc folder
			for (int i = 0; i < m_folderInfoList.size(); i++) {
				Cus_ArrayList<FileInfoList> file_lists = mFileGetter
						.getFileList(m_folderInfoList.get(i).folder_path);
				/*
				 * Remove the doc folder which have no any doc file in.
				 */
				if (file_lists.size() == 0) {
					m_folderInfoList.remove(i);
					i--;
					continue;
				}
				// Copied into a plain ArrayList, so the stored entry is a separate list from the
				// one getFileList returned.
				ArrayList alist = new ArrayList(file_lists);
				mFolderFileList.add(alist);
			}

			return m_folderInfoList;
		}

		@Override
		protected void onPostExecute(Cus_ArrayList<FolderInfoList> result) {
			// Runs on the UI thread. An empty result first closes this dialog, then shows an alert
			// whose exit button only closes the alert.
			if (m_folderInfoList != null && m_folderInfoList.size() == 0) {
				if (isAdded()) {
					dismiss();
					new AlertDialog.Builder(getActivity())
							.setTitle(getString(R.string.STR_IDX_REMINDER))
							.setMessage(
									getString(R.string.STR_IDX_NO_DOC_IN_DEVICE))
							.setNegativeButton(
									getString(R.string.STR_IDX_EXIT),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();
				}
			} else {
				CreatePhotoList();
			}
			// The indicator is hidden after either outcome.
			mHandler.sendEmptyMessage(1);
			super.onPostExecute(result);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		m_Settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		m_editor = m_Settings.edit();
		// Created here, before either load path below uses it.
		mFileGetter = new FileGetter(getActivity(), supportDocTypes, 0);
		if (savedInstanceState != null) {
			m_bAppFirstStart = savedInstanceState
					.getBoolean(INTENT_BUNDLE_FIRSTTIME_START);
			// A restored, non-empty list skips the background scan. An absent list, or one
			// restored empty, triggers a fresh scan.
			m_folderInfoList = savedInstanceState
					.getParcelable(INTENT_BUNDLE_FOLDER_INFO);
		}
		if (m_folderInfoList == null)
			m_folderInfoList = new Cus_ArrayList<FolderInfoList>();
		if (m_folderInfoList.size() == 0) {
			/* Load the folder list in the background. */
			startGetGridItemsList();
		} else {
			// Restored folders only rebuild their file lists, on the calling thread, with one copy
			// per folder at the matching index.
			for (int i = 0; i < m_folderInfoList.size(); i++)
				mFolderFileList.add(new ArrayList(mFileGetter
						.getFileList(m_folderInfoList.get(i).folder_path)));
			CreatePhotoList();
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.i("AWSENDER", "FileFolderDetailFragment:: onCreateDialog");
		setListHeight(0.8f);
		setListWidth(0.9f);
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		Log.i("fragment", "onAttach ");
		super.onAttach(activity);
	}

	@Override
	public void onDestroy() {
		try {
			Log.i("AWSENDER", "FileFolderDetailFragment::onDestroy()");
			if (m_folderInfoList != null)
				m_folderInfoList.clear();
		} catch (Exception ex) {
			Log.w("AWSENDER", "FileFolderDetailFragment::onDestroy()");
		}
		System.gc();
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		Log.i("AWSENDER", "FileFolderDetailFragment::onDestroyView ");
		// cancel(true) may interrupt a running scan; a cancelled AsyncTask skips onPostExecute, so
		// neither the adapter nor the alert is created after the view is gone.
		mGenFolderTask.cancel(true);
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		Log.i("AWSENDER", "FileFolderDetailFragment::onDetach");
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Saved as false, so a restored dialog reads that it is not on its first start.
		outState.putBoolean(INTENT_BUNDLE_FIRSTTIME_START, false);
		outState.putParcelable(INTENT_BUNDLE_FOLDER_INFO, m_folderInfoList);
		super.onSaveInstanceState(outState);
	}

	public synchronized void startGetGridItemsList() {
		Log.i("AWSENDER", "start to get doc folder item list");
		mGenFolderTask.execute(new Void[] {});
	}

	protected void CreatePhotoList() {
		if (isAdded()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (m_folderInfoList != null && getActivity() != null) {
							Log.i("AWSENDER",
									"FileFolderDetailFragment:: m_folderInfoList.size() = "
											+ m_folderInfoList.size());
							// Each call builds a new adapter over the current folders and their
							// file lists, replacing any earlier one.
							folderAdapter = new ContentAdapterFolder(
									DialogDocFolderListFragment.this
											.getActivity(), m_folderInfoList,
									1, 1);
							folderAdapter.setFolderFileList(mFolderFileList);
							mListView.setAdapter(folderAdapter);
							mListView.setCacheColorHint(0);
							mListView
									.setSelector(R.drawable.selector_disable_highlight);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Bundle bundle = new Bundle();
		// The position indexes m_folderInfoList, the list the adapter was built on; the folder's
		// path goes to the file list dialog under "path", the key its onCreate reads.
		bundle.putString("path", m_folderInfoList.get(position).folder_path);
		// 10: file list of the chosen folder
		mPresenterManager
				.showDetailFragment(
						10,
						((MainActivity) getActivity()).getCurrentFragmentID(),
						bundle);
		dismiss();

	}

}
