/*
 * Shows the pages of one document as a grid of thumbnails inside a dialog, and lets the user jump
 * to a page or go back to the folder. onCreate reads the document path, page index and page count
 * from the arguments. Each onResume starts a background thread that builds one thumbnail path per
 * page. It then swaps in a new grid adapter on the UI thread and selects the current page, showing
 * the progress bar before and hiding it after through the base handler. Scroll callbacks track the
 * visible range, pause loading on large jumps and evict cached images far from view.
 */
package com.telverel.file;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.telverel.file.photo.ContentAdapterPhoto;
import com.telverel.file.photo.DialogPhotoFolderListFragment;
import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop.presenter.R;
import com.telverel.wifidocutil.Cus_ArrayList;
import com.telverel.wifidocutil.Cus_Vector;

import java.util.ArrayList;

public class DialogDocThumbnailListFragment extends DialogFragmentBase implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, View.OnClickListener {
    /**
     * Rebuilt on every onResume; the scroll and page-save callbacks read whichever adapter is
     * current.
     */
    public ContentAdapterPhoto photoAdapter = null;

    int JpgNumCount = 0;

    Thread freeBitmap = null, displayBitmap = null,
            galleryLoadingThread = null;
    public boolean galleryThumbGenning = false;

    FileGetter mFileGetter;
    Context m_context;

    boolean flagToStopThread = false;
    boolean flagToDisplayThread = false;

    Bundle bundle = null;

    FreeBitmap freeBM;
    Intent serviceIntent = null, m_Intent;
    Cus_ArrayList<FileInfoList> fileList = new Cus_ArrayList<FileInfoList>();

    int selectPicPosition = 0;

    /**
     * Positions of the first and last visible grid items, set by onScroll and read when the grid
     * goes idle and by onPageSaveDone.
     */
    int first = 0, last = 0;

    String folderPath;
    private String mFilePath = "", mFileName = "", mFolderPath = "";

    private Cus_Vector<String> m_vecThumbPhoto = new Cus_Vector<String>();

    /**
     * mPageIdx is the page preselected and scrolled to; mPageCount is how many thumbnail paths
     * genThumb creates.
     */
    private int mPageIdx = 0, mPageCount = 0;

    private final int smallPageW = 130;
    private final int smallPageH = 130;

    /**
     * needToRefresh is set when a scroll jumps more than one screen; tempFirst holds the first
     * visible position at the last idle, the baseline for that check.
     */
    boolean needToRefresh = false;
    int tempFirst = 0;

    /**
     * Used only by onClick, to return to the cloud folder this document came from.
     */
    private boolean mIsCloud;
    private int mCloudType;
    private String mCloudFolderPath;
    private ArrayList<String> mCloudFolderTitle;

    public DialogDocThumbnailListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i("AWSENDER","DialogPhotoListFragment::onCreate()");
        // Arguments are read before super.onCreate; the base onCreate then inflates its default
        // folder layout, which onCreateDialog later replaces.
        if (getArguments() != null) {
            String[] titleArray;
            int size;

            bundle = getArguments();
            mFolderPath = bundle.getString("folder_path");
            mFilePath = bundle.getString("path");
            Log.i("AWSENDER", "DialogDocThumbnailListFragment: onCreate: Doc Folder Path = "+ mFolderPath);
            Log.i("AWSENDER", "DialogDocThumbnailListFragment: onCreate: Doc File Path = "+ mFilePath);
            // The title is the text after the last '/': "/sdcard/docs/report.pdf" gives
            // "report.pdf", and a path with no '/' gives the whole path.
            titleArray = mFilePath.split("/");
            size = titleArray.length;
            mFileName = titleArray[size - 1];
            mPageIdx = bundle.getInt("page_idx", 0);
            mPageCount = bundle.getInt("page_count", 0);

            mIsCloud = bundle.getBoolean("IsCloud");
            mCloudType = bundle.getInt("CloudType");
            mCloudFolderPath = bundle.getString("CloudFolderPath");
            mCloudFolderTitle = bundle.getStringArrayList("CloudFolderTitle");
        }
        mFileGetter = new FileGetter(getActivity(), DialogPhotoFolderListFragment.mimeTypeArray, 1);
        // Calling super.onCreate here fetches the presenter manager that setListHeight and
        // setListWidth need in onCreateDialog.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        Log.i("AWSENDER","onActivityCreated");
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.i("AWSENDER", "onCreateDialog");
        // Inflating the grid layout rebinds every widget field that the base onCreate set, so
        // gridview becomes non-null here and mTitle must be set after this call.
        initUI(R.layout.vitali_doc_pics_gride_view);
        mTitle.setText(mFileName);
        // Frame height is 0.8 of the display height and width is 0.9 of the display width, the
        // same ratios the base reapplies on a rotate broadcast.
        setListHeight(0.8f);
        setListWidth(0.9f);
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        Log.i("AWSENDER","onDestroy");
        if(null != m_vecThumbPhoto) {
            m_vecThumbPhoto.clear();
        }

        if(null != fileList) {
            fileList.clear();
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        Log.i("AWSENDER", "onResume");
        // The list is rebuilt on a new thread on each resume; super.onResume then registers the
        // base rotate receiver.
        new Thread(new Runnable() {
            public void run() {
                CreatePhotoList();
            }
        }).start();
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        Log.i("AWSENDER","onDestroyView");
        if(null != photoAdapter)
        {
            // The adapter is released together with the view it was bound to; the next onResume
            // builds a new one.
            photoAdapter.release();
        }
        super.onDestroyView();
    }

    private void getOriginalPathFunc() {
        Log.d("AWSENDER", "getOriginalPathFunc()");
        // Only genThumb runs here; the page paths are derived from mPageCount and not read from
        // disk.
        genThumb();
    }

    private void genThumb()
    {
        Log.d("AWSENDER", "genThumb()");
        m_vecThumbPhoto.clear();
        if(m_vecThumbPhoto.size() <= 0)
        {
            // Creates one path per page in the office thumbnail folder: mPageCount 3 gives
            // page-0000.jpg, page-0001.jpg and page-0002.jpg, and 0 leaves the grid empty.
            for(int i = 0; i < mPageCount; i++)
            {
                m_vecThumbPhoto.addElement(MOPGlobal.OfficeThumbFolder + formatName("" + i));
            }
        }
    }

    private String formatName(String name)
    {
        // Pads a page number to four digits: "7" becomes "page-0007.jpg", "42" becomes
        // "page-0042.jpg", "1234" becomes "page-1234.jpg", and five or more digits get no padding.
        int nameLength = name.length();
        if(nameLength == 1)
        {
            name = "page-000" + name + ".jpg";
        }
        else if(nameLength == 2)
        {
            name = "page-00" + name + ".jpg";
        }
        else if(nameLength == 3)
        {
            name = "page-0" + name + ".jpg";
        }
        else
        {
            name = "page-" + name + ".jpg";
        }
        return name;
    }

    private void CreatePhotoList() {
        Log.w("AWSENDER", "CreatePhotoList()");
        Log.d("AWSENDER", "CreatePhotoList():: mPageIdx = " + mPageIdx);
        // The show message goes through the base handler because this method runs on the
        // background thread started in onResume.
        mHandler.sendEmptyMessage(WHAT_SHOW_PROGRESS_DIALOG);

        getOriginalPathFunc();
        Log.i("AWSENDER", "m_vecThumbPhoto size = " + m_vecThumbPhoto.size());

        // When the fragment is detached, nothing is posted, and that includes the hide message.
        if (isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (m_vecThumbPhoto != null && getActivity() != null) {
                            // Only the old loader is released: the adapter's own release() would empty
                            // m_vecThumbPhoto, which the new adapter shows.
                            if (photoAdapter != null) {
                                photoAdapter.imageLoader.release();
                            }
                            // The new adapter wraps the same vector that genThumb just filled.
                            photoAdapter = new ContentAdapterPhoto(getActivity(),m_vecThumbPhoto,null,0,1);
                            photoAdapter.setCurrentSelectedItem(mPageIdx);
                            photoAdapter.setThumbSubTitleVisibility(View.VISIBLE);
                            photoAdapter.startToLoadImage();
                            gridview.setAdapter(photoAdapter);
                            // Scrolls the grid so that the preselected page is on screen when the
                            // dialog opens.
                            gridview.setSelection(mPageIdx);
                        }
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }finally {
                        // Sent in finally so the progress bar is hidden and the grid shown even if
                        // adapter setup throws.
                        mHandler.sendEmptyMessage(WHAT_HIDE_PROGRESS_DIALOG);
                    }

                }
            });
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        first = firstVisibleItem;
        // For example, firstVisibleItem 12 with 9 visible gives last = 20.
        last = firstVisibleItem + visibleItemCount - 1;
        // A jump counts as large when it moves further than one screen: from tempFirst 0 to first
        // 30 with 9 visible, 30 > 9, so loading stops until the grid goes idle.
        if (Math.abs(firstVisibleItem - tempFirst) > visibleItemCount) {
            if(photoAdapter != null) {
                photoAdapter.stopToLoadImage();
            }
            needToRefresh = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        String tmp;

        // Eviction and refresh run only once scrolling has stopped, not on every frame.
        if (scrollState == SCROLL_STATE_IDLE) {
            long freeHeapSize = Debug.getNativeHeapFreeSize();
            long heapSize = Debug.getNativeHeapSize();
            long useHeapSize = heapSize - freeHeapSize;
            Log.w("AWSENDER", "freeHeapSize = " + freeHeapSize + " heapSize = " + heapSize + " useHeapSize = " + useHeapSize);

            // Drop cached thumbnails more than 10 items away from the visible range
            for (int i = 0; i < first - 10; i++) {
                tmp = photoAdapter.data.get(i);
                photoAdapter.imageLoader.clearCacheFromUrl(tmp);
            }

            // With last = 20 and 50 pages, the cached entries 30 to 49 are cleared; when last + 10
            // reaches the page count, nothing is cleared.
            for (int i = last + 10; i < m_vecThumbPhoto.size(); i++) {
                tmp = photoAdapter.data.get(i);
                photoAdapter.imageLoader.clearCacheFromUrl(tmp);
            }

            // After a large jump, loading restarts and the grid redraws so that the new range is
            // fetched.
            if (needToRefresh) {
                needToRefresh = false;
                photoAdapter.startToLoadImage();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        photoAdapter.notifyDataSetChanged();
                    }
                });
            }

            // Stored only at idle, so a long fling is compared against where the grid last rested.
            tempFirst = first;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startPhotoViewerFragment(position);
    }

    public void startPhotoViewerFragment(int position) {
        Log.i("AWSENDER","DialogPhotoListFragment::startPhotoViewerFragment position = "+position);
        // If the detail pane already shows a gallery viewer for a file in this same folder, it is
        // just moved to the tapped page and no new fragment is opened.
        if(((MainActivity) getActivity()).getCurrentFragmentID() == 0) {
            Fragment df = (Fragment) getFragmentManager().findFragmentById(R.id.detailLayout);
            if(df != null) {
                GalleryViewerFragment galleryF = (GalleryViewerFragment)df;
                String curPath = galleryF.m_szCurMediaPath;
                // The viewer's folder is its current media path up to the last '/', compared with
                // the folder passed in the arguments.
                String folderPath = curPath.substring(0, curPath.lastIndexOf("/"));
                if(mFolderPath.equals(folderPath)) {
                    galleryF.setSelection(position);
                    dismiss();
                    return;
                }
            }
        }

        // Otherwise the presenter opens detail type 0 with this document, its folder and the
        // tapped page index.
        Bundle bundle = new Bundle();
        bundle.putString("path", mFilePath);
        bundle.putString("folder_path", mFolderPath);
        bundle.putInt("page_idx", position);
        mPresenterManager.showDetailFragment(0,
                ((MainActivity) getActivity()).getCurrentFragmentID(), bundle);
        dismiss();
    }

    public void onPageSaveDone(int idx) {
        // Refreshes only when the saved page is the last visible item, so saves of other pages
        // cause no redraw.
        if(idx == last) {
            photoAdapter.startToLoadImage();
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    photoAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // The back arrow and the title bar both act as back.
        if (view.getId() == R.id.back || view.getId() == R.id.titleGroup) {
            // Cloud documents return to the cloud folder view of the type from the arguments;
            // local ones return to detail type 10 with the folder path.
            if (mIsCloud) {
                Bundle bundle = new Bundle();
                bundle.putString("CloudFolderPath", mCloudFolderPath);
                bundle.putStringArrayList("CloudFolderTitle", mCloudFolderTitle);

                mPresenterManager.showDetailFragment(mCloudType,
                        ((MainActivity) getActivity()).getCurrentFragmentID(), bundle);
            } else {
                Bundle bundle = new Bundle();
                bundle.putString("path", mFolderPath);
                mPresenterManager.showDetailFragment(10,
                        ((MainActivity) getActivity()).getCurrentFragmentID(), bundle);
            }
            dismiss();
        }
    }

    /**
     * Passes every constructor argument to CursorLoader unchanged and adds no behaviour.
     */
    class PhotoCursorLoader extends CursorLoader {

        public PhotoCursorLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            super(context, uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    /**
     * When run as a thread, stops image loading and frees all loader memory; does nothing if no
     * adapter exists yet.
     */
    class FreeBitmap extends Thread {
        public void run() {
            if(photoAdapter!=null ) {
                photoAdapter.stopToLoadImage();
                photoAdapter.imageLoader.releaseAllMemory();
            }
        }
    }
}
