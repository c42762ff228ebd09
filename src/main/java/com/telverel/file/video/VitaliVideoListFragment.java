/*
 * Shows a dialog listing the videos in the folder given by the folder_path argument, and opens the
 * tapped video. onCreate reads the arguments, takes the folder name for the title and records the
 * instance in a static field. onActivityCreated starts a background task that reads the folder's
 * videos with their lengths through VideoSearch. The task then binds a ContentAdapterPhoto to the
 * base class's list view and shows the count. Tapping a row passes its path and position on
 * through the presenter manager; the back button or the title returns through detail fragment 12.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.telverel.file.DialogFragmentBase;
import com.telverel.file.photo.ContentAdapterPhoto;
import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.R;

import java.util.ArrayList;

public class VitaliVideoListFragment extends DialogFragmentBase implements View.OnClickListener {

    /**
     * Set to the most recently created instance in onCreate and returned by getInstance.
     */
    private static VitaliVideoListFragment sVideoListFragment;
    private String folder_path;
    private ListView videolist;
    public int mTempIndex=-1;
    private String mFolderName = "";
    private ArrayList<VideoInfoList> videoInfo;
    private int listIndex = 0;
    private boolean isPlay = false;

    VideoSearch videosear = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        sVideoListFragment = this;
        super.onCreate(savedInstanceState);

        if ( this.getArguments() != null ) {
            folder_path = this.getArguments().getString("folder_path");
            isPlay = this.getArguments().getBoolean("isPlay");

            // The last path segment becomes the title: /sdcard/Movies gives Movies. A trailing
            // slash gives the same result because split drops trailing empty strings.
            String[] tmpArray = folder_path.split("/");
            mFolderName = tmpArray[tmpArray.length-1];
        }
        Log.i("AWSENDER", "VideoList onCreate, folder=" + folder_path);

        videosear = VideoSearch.getInstance(getActivity());

        videoInfo = new ArrayList<>();
    }

    public void onResume()
    {
        super.onResume();
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The title group shown here also works as a back control in onClick.
        mTitleGroup.setVisibility(View.VISIBLE);
        mTitle.setText(mFolderName);
        setListHeight(0.8f);
        setListWidth(0.9f);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onClick(View view) {

        int i = view.getId();
        // The back button and the title group behave the same: each opens detail fragment 12 and
        // closes this dialog.
        if (i == R.id.back) {
            mPresenterManager.showDetailFragment(
                    12,
                    ((MainActivity)getActivity()).getCurrentFragmentID(),
                    null);
            dismiss();
        } else if (i == R.id.titleGroup) {
            mPresenterManager.showDetailFragment(
                    12,
                    ((MainActivity)getActivity()).getCurrentFragmentID(),
                    null);
            dismiss();
        }
    }

    private void setThumbnailLayout( View v, ImageView mThumb ) {
        int TABLE_THUMBNAIL_LAYOUT_SIZE = (int)getActivity().getResources().getDimension(R.dimen.VITALI_FOLDER_LIST_THUMBNAIL_LAYOUT_SIZE);
        int TABLE_THUMBNAIL_IMG_SIZE = (int)getActivity().getResources().getDimension(R.dimen.VITALI_FOLDER_LIST_THUMBNAIL_IMG_SIZE);

        LinearLayout mLayout = (LinearLayout)v.findViewById(R.id.iconLayout);
        mLayout.getLayoutParams().width = TABLE_THUMBNAIL_LAYOUT_SIZE;
        mLayout.getLayoutParams().height = TABLE_THUMBNAIL_LAYOUT_SIZE;
        v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, TABLE_THUMBNAIL_LAYOUT_SIZE));
        mThumb.getLayoutParams().width = TABLE_THUMBNAIL_IMG_SIZE;
        mThumb.getLayoutParams().height = TABLE_THUMBNAIL_IMG_SIZE;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initVideoList();
    }

    public void refreshUI(){
        listIndex = 0;
        mTempIndex = -1;
    }

    /**
     * Returns the fragment stored by the latest onCreate, or null if none has been created.
     */
    public static VitaliVideoListFragment getInstance(){
        return sVideoListFragment;
    }

    private void selectVideo(int index) {
        Log.i("AWSENDER", "VideoList onClick video="+videoInfo.get(index).title);

        Bundle bundle;
        bundle = new Bundle();
        // index is used directly as an index into videoInfo, the list the adapter was built from,
        // and is also passed on as position.
        bundle.putString("file_path", videoInfo.get(index).filePath);
        bundle.putInt("position", index);

        mPresenterManager.showDetailFragment(
                14,
                ((MainActivity)getActivity()).getCurrentFragmentID(),
                bundle);
        dismiss();
    }

    private void initVideoList() {
        new AsyncTask<Void, Void, ArrayList<VideoInfoList>>() {
            @Override
            protected ArrayList<VideoInfoList> doInBackground(Void... voids) {
                mHandler.sendEmptyMessage(0);
                // Lengths are read too, which opens every file, so this runs off the UI thread.
                // The result is VideoSearch's own list object, not a copy.
                return videosear.getVideoList(folder_path);
            }

            // Runs on the UI thread after the scan. Unlike the folder dialog, an empty result is
            // not handled specially: the list stays empty and the count shows 0.
            protected void onPostExecute(ArrayList<VideoInfoList> result) {

                videoInfo = result;

                try {
                    ContentAdapterPhoto lst_adapter = new ContentAdapterPhoto(getActivity(), videoInfo, null, 5, 0);
                    lst_adapter.startToLoadImage();
                    lst_adapter.setThumbSubTitleVisibility(View.VISIBLE);
                    mListView.setAdapter(lst_adapter);
                    mListView.setOnItemClickListener(videolistlistener);
                    mListView.setCacheColorHint(0);
                    mListView.setSelector(R.drawable.selector_disable_highlight);
                    lst_adapter.setFolderThumbnail(mThumbnail);

                    // Joining with an empty string turns the count into text. setText given a
                    // plain int would treat it as a string resource ID.
                    mCount.setText("" + videoInfo.size());

                } catch (Exception e) {
                    // Failures appear in an error dialog while this dialog stays open. isAdded
                    // guards the calls that need an attached fragment.
                    if (isAdded()) {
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

                // Pairs with message 0, sent when the task began.
                mHandler.sendEmptyMessage(1);
                super.onPostExecute(result);
            }

            protected void onProgressUpdate(Void... values) {
                super.onProgressUpdate(values);
            }
        }.execute();
    }

    private AdapterView.OnItemClickListener videolistlistener = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectVideo(position);
        }
    };
}
