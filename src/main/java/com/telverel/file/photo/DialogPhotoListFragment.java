/*
 * Shows the photos of one folder as a grid inside a dialog and opens a viewer for the photo that
 * is tapped. onCreate reads the folder from the arguments and subscribes to GalleryPhotoEvent on
 * the main thread, and each batch is added to photoAdapter. onCreateDialog builds the header
 * (name, count and cover image), creates the adapter and only then starts the PhotoFileGetter task
 * that posts those events. So the adapter exists before any batch can arrive. onDestroy stops the
 * task and disposes the subscription, so later events do not reach the adapter.
 */
package com.telverel.file.photo;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telverel.file.DialogFragmentBase;
import com.telverel.file.FileInfoList;
import com.telverel.file.FolderInfoList;
import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.PresenterManager;
import com.telverel.mirrorop.presenter.R;
import com.telverel.util.RxBus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;

public class DialogPhotoListFragment extends DialogFragmentBase 
    implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, View.OnClickListener {

    /**
     * Given to PhotoListAdapter and read by grid position in startPhotoViewerFragment, which also
     * passes the whole list to the viewer.
     */
    private ArrayList<FileInfoList> fileList = new ArrayList<>();
    
    /**
     * Filled in onCreate from PresenterManager.getInstance and used for every navigation out of
     * this dialog.
     */
    private PresenterManager mPresenterManager = null;
    
    private FolderInfoList mFolder = null;
    private PhotoListAdapter photoAdapter = null;
    
    /**
     * The folder list dialog stores the selected FolderInfoList under this key, and onCreate reads
     * it back.
     */
    public static final String BUNDLE_FOLDER = "com.barco.DialogPhotoListFragment.folder";

    private PhotoFileGetter mGetter;
    private Disposable mSubscription;
    private static final String TAG = "DialogPhotoListFragment";
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("AWSENDER", "DialogPhotoListFragment::onCreate()");

		// Without arguments the dialog is dismissed and mFolder stays null; onCreateDialog checks
		// for that before starting the query.
		if( getArguments() != null ) {
		    mFolder = getArguments().getParcelable(BUNDLE_FOLDER);
		} else {
		    dismiss();
		}

        mPresenterManager = PresenterManager.getInstance(this.getActivity());
        // Events are posted from the worker thread; observeOn moves delivery to the main thread so
        // the adapter is only touched there.
        mSubscription = RxBus.getDefault().toObservable(GalleryPhotoEvent.class)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<GalleryPhotoEvent>() {
                    @Override
                    public void accept(GalleryPhotoEvent event) throws Exception {
                        // Every event, including the final one flagged as finished, carries a
                        // batch; the flag is not read here, so each batch is simply appended.
                        photoAdapter.addPhotos(event.getmPhotos());
                    }
                });

        super.onCreate(savedInstanceState);
    }
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.i("AWSENDER", "onActivityCreated");
		super.onActivityCreated(savedInstanceState);
	}
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.i("AWSENDER", "onCreateDialog");
        initPhotoListUI();
        initAdapter();
        if(mFolder != null)
        {
            mGetter = new PhotoFileGetter();
            // The query is keyed by the folder's bucket id and runs asynchronously; results come
            // back only through the RxBus subscription above.
            mGetter.startPhotoListTask(getActivity(), mFolder.id);
        }
        
        return super.onCreateDialog(savedInstanceState);
    }

    private void initPhotoListUI(){
        initUI(R.layout.vitali_pics_gride_view);
        if(mFolder.folder_name != null)
        {
            mTitle.setText(mFolder.folder_name);
        }
        if(mFolder.folder_count != null)
        {
            mCount.setText(mFolder.folder_count);
        }
        String folderThumbnailPath = null;
        // Cover lookup tries the mini thumbnail first, then falls back to the image file itself;
        // both ask for plain paths because decodeFile takes a file path, not a URI.
        folderThumbnailPath = PhotoFileGetter.getThumbnailPathWithID(getActivity(), mFolder.thumbnailID, false);
        
        if(folderThumbnailPath == null || folderThumbnailPath.isEmpty())
        {
            folderThumbnailPath = PhotoFileGetter.getFilePathWithID(getActivity(), mFolder.thumbnailID, false);
        }
        if(folderThumbnailPath != null)
        {
            Bitmap cover = BitmapFactory.decodeFile(folderThumbnailPath);
            mThumbnail.setImageBitmap(cover);
        }
        // folder_path holds the path of the folder's newest image, so cutting at the last slash
        // gives its directory. For example, "/storage/emulated/0/a.jpg" gives
        // "/storage/emulated/0"; when that equals the external storage root, the title becomes the
        // device-storage label.
        if(mFolder != null && mFolder.folder_path != null && !mFolder.folder_path.isEmpty() 
                            && mFolder.folder_path.substring(0, mFolder.folder_path.lastIndexOf("/"))
                                   .equalsIgnoreCase( Environment.getExternalStorageDirectory().toString()))
        {
            mTitle.setText(getActivity().getResources().getString(R.string.STR_IDX_DEVICE_STORAGE));
        }
        setThumbnailLayout(mRootView, mThumbnail);
		setListHeight(0.8f);
		setListWidth(0.9f);
    }

    private void initAdapter()
    {
        photoAdapter = new PhotoListAdapter(getActivity(),fileList);
        gridview.setAdapter(photoAdapter);
    }
    
    private void setThumbnailLayout(View rootView, ImageView cover){
        // getDimension returns pixels as a float; the cast drops the fraction.
        int layoutSize = (int) getActivity().getResources().getDimension(R.dimen.VITALI_FOLDER_LIST_THUMBNAIL_LAYOUT_SIZE);
        int imgSize = (int) getActivity().getResources().getDimension(R.dimen.VITALI_FOLDER_LIST_THUMBNAIL_IMG_SIZE);
        
        LinearLayout iconL = (LinearLayout) rootView.findViewById(R.id.iconLayout);
        // The icon box is made square by changing its existing layout params; the root view gets
        // new params, full width and layoutSize tall.
        iconL.getLayoutParams().width = layoutSize;
        iconL.getLayoutParams().height = layoutSize;
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, layoutSize);
        rootView.setLayoutParams(param);
        
        // The cover image is sized inside that box by changing its existing params.
        cover.getLayoutParams().width = imgSize;
        cover.getLayoutParams().height = imgSize;
    }
    
	@Override
	public void onDestroy() {
	    Log.i("AWSENDER", "onDestroy");
		if(mGetter != null)
		{
		    mGetter.stopPhotoListTask();
		}
		// Disposing stops any events still in flight from the worker thread from reaching an
		// adapter whose dialog is destroyed.
		mSubscription.dispose();
		super.onDestroy();
	}
	
    @Override
    public void onResume() {
        Log.i("AWSENDER", "onResume");
        super.onResume();
    }
    
    @Override
    public void onDestroyView() {
        Log.i("AWSENDER", "onDestroyView");
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        startPhotoViewerFragment(position);
    }

    public void startPhotoViewerFragment( int position ) {
        
        Log.i("AWSENDER", "DialogPhotoListFragment::startPhotoViewerFragment position = "+ position);
        
        // All fragments are removed before the viewer is shown.
        mPresenterManager.removeAllFragments(this.getActivity());  
        
        Bundle bundle = new Bundle();
        
        // The same path is stored under both "path" and "filePath".
        bundle.putString("path", fileList.get(position).filePath);
        bundle.putString("filePath", fileList.get(position).filePath);
        bundle.putParcelable("com.barco.PhotoViewerFragment.folder", mFolder);
        // The whole list and the tapped position are passed together, so the viewer gets the
        // folder's photos in grid order.
        bundle.putParcelableArrayList("com.barco.PhotoViewerFragment.photos", fileList);
        bundle.putInt("com.barco.PhotoViewerFragment.photos.position", position);

        mPresenterManager.showDetailFragment( 1, ((MainActivity)getActivity()).getCurrentFragmentID(), bundle);
        
        dismiss();
        
    }

	@Override
	public void onClick( View view ) {
		// Back and the title group share a case: both return to the folder list and close this
		// dialog.
		switch( view.getId() ) {
		case R.id.back:
		case R.id.titleGroup:
            mPresenterManager.showDetailFragment(6, ((MainActivity)getActivity()).getCurrentFragmentID(), null);
            dismiss();
            break;
		}
	}
	
}
