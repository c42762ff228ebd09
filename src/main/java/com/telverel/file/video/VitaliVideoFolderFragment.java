/*
 * Shows a dialog listing the folders that hold videos, and opens a folder's video list when one is
 * tapped. When the activity is ready, GenFolderTask scans the folders through VideoSearch in the
 * background and gathers each folder's videos without reading lengths. Back on the UI thread, it
 * either closes the dialog with a notice when nothing was found or fills mListView with a
 * ContentAdapterFolder. Handler messages 0 and 1 bracket the work, and the task is cancelled when
 * the view is destroyed.
 */
package com.telverel.file.video;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telverel.file.ContentAdapterFolder;
import com.telverel.file.DialogFragmentBase;
import com.telverel.file.FolderInfoList;
import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.R;

import java.util.ArrayList;

public class VitaliVideoFolderFragment extends DialogFragmentBase {
    private ListView videolist;
    private ArrayList<FolderInfoList> folderList;
    private boolean isPlay=false;

    VideoSearch videosear = null;
    ContentAdapterFolder lst_adapter = null;
    /**
     * One copied video list per folder, in the same order as folderList, handed to the folder
     * adapter.
     */
    private ArrayList mFolderFileList = new ArrayList();

    /**
     * An AsyncTask can execute only once, so this single instance allows one search per fragment.
     * A second execute would throw IllegalStateException.
     */
    private GenFolderTask mGenFolderTask = new GenFolderTask();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The cast requires the hosting activity to be a MainActivity.
        mPresenterManager = ((MainActivity)getActivity()).getPresenterManager();
        super.onCreate(savedInstanceState);

         if ( this.getArguments() != null ) {
            isPlay = this.getArguments().getBoolean("isPlay");
        }
    }

    public void onResume()
    {
        super.onResume();
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setListHeight(0.8f);
        setListWidth(0.9f);
        return super.onCreateDialog(savedInstanceState);
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        videosear = VideoSearch.getInstance(getActivity());

        folderList = new ArrayList<>();
        searchFolderVideo();
    }

    @Override
    public void onDestroyView() {
        // Cancelling with true interrupts a running scan. A cancelled task gets onCancelled
        // instead of onPostExecute, so it never fills a view that is being torn down.
        mGenFolderTask.cancel(true);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {

        if(folderList!=null)
            folderList.clear();
        super.onDestroy();
    }

    private void searchFolderVideo() {
        mGenFolderTask.execute();
    }

    private class GenFolderTask extends AsyncTask<Void, Void, ArrayList<FolderInfoList>> {
        @Override
        protected ArrayList<FolderInfoList> doInBackground(Void... voids) {

            // Sent before the scan starts; message 1 is sent at the end of onPostExecute.
            mHandler.sendEmptyMessage(0);
            ArrayList<FolderInfoList> ret = videosear.getFolderList();

            // Collect a copy of each folder's video list for the folder adapter
            for (int i = 0; i < ret.size(); ++i) {
                // false skips reading lengths, which would open every file. The copy is needed
                // because VideoSearch clears and refills the same list on each call. Without it,
                // every entry would end up as the last folder's videos.
                ArrayList<VideoInfoList> files = videosear.getVideoList(ret.get(i).folder_path, false);
                mFolderFileList.add(new ArrayList<>(files));
            }

            return ret;
        }

        protected void onPostExecute(ArrayList<FolderInfoList> result) {
            folderList = result;
            // An empty scan closes this dialog and shows a notice with just an exit button.
            // isAdded guards getActivity and getString, which need the fragment to be attached
            // when the task ends.
            if (folderList.size() == 0) {
                try {
                    if (isAdded()) {
                        dismiss();
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.STR_IDX_REMINDER))
                                .setMessage(getString(R.string.STR_IDX_NO_DOC_IN_DEVICE))
                                .setNegativeButton(getString(R.string.STR_IDX_EXIT), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                } catch (Exception ex) {
                    Log.e("AWSENDER", "VitaliVideoFolderFragment::error" + ex);
                }
            } else {
                // Any exception while building the adapter or sizing the list closes this dialog
                // and shows the exception message instead.
                try {
                    lst_adapter = new ContentAdapterFolder(getActivity(), folderList, 2, 1);
                    lst_adapter.setFolderFileList(mFolderFileList);
                    mListView.setAdapter(lst_adapter);
                    mListView.setOnItemClickListener(videogridlistener);
                    mListView.setCacheColorHint(0);
                    mListView.setSelector(R.drawable.selector_disable_highlight);

                    mPresenterManager.setListViewHeightBasedOnChildren(mListView);
                } catch (Exception e) {
                    if (isAdded()) {
                        dismiss();
                        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(getString(R.string.STR_IDX_ERROR))
                                .setMessage(e.getMessage())
                                .setNegativeButton(getString(R.string.STR_IDX_EXIT), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    }
                }
            }

            mHandler.sendEmptyMessage(1);
            super.onPostExecute(result);
        }

        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }
    }

    private AdapterView.OnItemClickListener videogridlistener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            Bundle bundle = new Bundle();
            // position is used directly as an index into folderList, the list the adapter was
            // built from.
            bundle.putString("folder_path", folderList.get(position).folder_path);
            bundle.putBoolean("isPlay", false);
            // Opens detail fragment 13 with the chosen folder path and isPlay false, then this
            // dialog closes.
            mPresenterManager.showDetailFragment(
                    13,
                    ((MainActivity)getActivity()).getCurrentFragmentID(),
                    bundle
            );

            dismiss();
        }
    };

}
