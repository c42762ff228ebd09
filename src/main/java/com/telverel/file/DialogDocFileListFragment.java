/*
 * Shows, as a dialog, the files of one folder that match the folder dialog's document extensions,
 * and hands a tapped file to the presenter. The folder path arrives in the arguments. Each resume
 * rescans it on a worker thread and swaps the result onto the list view on the UI thread. Tapping
 * a file opens the document viewer with the file and folder paths. Back or the title returns to
 * the folder list with the original arguments, and either way the dialog dismisses itself.
 */
package com.telverel.file;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.R;
import com.telverel.wifidocutil.Cus_ArrayList;

public class DialogDocFileListFragment extends DialogFragmentBase implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Replaced as a whole by each scan, never edited in place, so positions in onItemClick index
	 * the same list the adapter was built on.
	 */
	private Cus_ArrayList<FileInfoList> file_lists;
	String mFolderPath = "";
	String mFolderName = "";

	/**
	 * The arguments as received, kept so onClick can pass them back to the folder list; null when
	 * none were given.
	 */
	Bundle bundle = null;

	FileGetter mFileGetter = null;
	ContentAdapterFile mAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		file_lists = new Cus_ArrayList<FileInfoList>();
		mFileGetter = new FileGetter(getActivity(),
				DialogDocFolderListFragment.supportDocTypes, 0);
		if (getArguments() != null) {
			bundle = getArguments();
			mFolderPath = bundle.getString("path");
			// The last path segment names the folder: "/storage/emulated/0/Docs" splits to ["",
			// "storage", "emulated", "0", "Docs"] and gives "Docs". Without arguments, both the
			// path and the name stay empty.
			String[] pathItems = mFolderPath.split("/");
			mFolderName = pathItems[pathItems.length - 1];
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Log.i("AWSENDER", "FileListlFragment:: onCreateDialog");
		mTitleGroup.setVisibility(View.VISIBLE);
		mTitle.setText(mFolderName);
		// The storage root shows the device model in place of its last segment; the comparison
		// ignores case.
		if (mFolderPath != null && !mFolderPath.isEmpty()) {
			if (mFolderPath.equalsIgnoreCase(Environment
					.getExternalStorageDirectory().toString())) {
				mTitle.setText(Build.MODEL);
			}
		}
		// The sizes are set before the base class builds the dialog.
		setListHeight(0.8f);
		setListWidth(0.9f);
		return super.onCreateDialog(savedInstanceState);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onResume() {
		Log.i("AWSENDER", "onResume");
		// The scan runs off the UI thread and repeats on every resume, so files added while the
		// dialog was hidden appear when it returns.
		new Thread(new Runnable() {
			@Override
			public void run() {
				CreatePhotoList();
			}
		}).start();

		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		Log.w("AWSENDER", "FileListFragment::onDestroyView");
		if (mAdapter != null) {
			// Bitmaps held by the adapter are released together with the view; the next scan
			// builds a new adapter.
			mAdapter.releaseBitmap();
		}
		super.onDestroyView();

	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position,
			long id) {
		String filePath = file_lists.get(position).filePath;

		startDocViewerFragment(filePath);
	}

	private void startDocViewerFragment(String filePath) {
		Log.i("AWSENDER", "FileListFragment::startDocViewerFragment filePath = "
				+ filePath);
		// A fresh bundle, separate from the stored arguments, carries both the chosen file and the
		// folder it came from.
		Bundle bundle = new Bundle();

		bundle.putString("path", filePath);
		bundle.putString("folder_path", mFolderPath);

		// 0: document viewer
		mPresenterManager
				.showDetailFragment(
						0,
						((MainActivity) getActivity()).getCurrentFragmentID(),
						bundle);
		dismiss();
	}

	protected void CreatePhotoList() {
		Log.v("AWSENDER", "FileListFragment::CreatePhotoList()");
		// 0 shows the progress indicator, 1 hides it
		mHandler.sendEmptyMessage(0);
		// Stays null if the scan throws, and then the shown list is left unchanged while the
		// indicator is still hidden below.
		Cus_ArrayList<FileInfoList> scanned = null;
		try {
			// A copy: FileGetter refills the same list on every scan, and the shown adapter must not
			// change under the list view.
			Cus_ArrayList<FileInfoList> copy = new Cus_ArrayList<FileInfoList>();
			copy.addAll(mFileGetter.getFileList(mFolderPath));
			scanned = copy;
		} catch (Exception e) {
			e.printStackTrace();
		}
		final Cus_ArrayList<FileInfoList> newList = scanned;
		// Nothing is posted once the fragment is detached, because getActivity() would then return
		// null.
		if(isAdded())
		{
			getActivity().runOnUiThread(new Runnable() {
	
				@Override
				public void run() {
					try {
						if (file_lists != null && newList != null && getActivity() != null) {
							file_lists = newList;
							mAdapter = new ContentAdapterFile(
									DialogDocFileListFragment.this.getActivity(),
									file_lists);
							mListView.setAdapter(mAdapter);
							mListView.setCacheColorHint(0);
							mListView.setSelector(R.drawable.selector_disable_highlight);
							mCount.setText("" +  file_lists.size());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}finally{
						// Placed in finally so the indicator is hidden even when the adapter setup
						// throws.
						mHandler.sendEmptyMessage(1);
					}
				}
			});
		}
		

	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		switch (id) {
		// The back button and the title both lead back to the folder list.
		case R.id.back:
		case R.id.titleGroup:
			// 9: back to the folder list
			mPresenterManager.showDetailFragment(
					9,
					((MainActivity) getActivity()).getCurrentFragmentID(),
					bundle);
			dismiss();
			break;
		}

	}

}
