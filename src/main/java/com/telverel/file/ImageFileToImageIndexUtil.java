/*
 * Turns one image path into a list of ImageId entries for the images in the same folder, and
 * records where that image sits in the list. The constructor splits the path and builds a photo
 * FileGetter. For local files, getOriginalPathFunc asks the FileGetter for the folder's files and
 * picks the matching index.
 */
package com.telverel.file;

import android.app.Activity;
import android.util.Log;

import com.telverel.file.photo.DialogPhotoFolderListFragment;
import com.telverel.wifidocutil.Cus_ArrayList;
import com.telverel.wifidocutil.Cus_Vector;

public class ImageFileToImageIndexUtil {
	
	private String mFilePath = "";
	private String mFileName = "";
	private String mFolderName;
	private Activity mActivity = null;
	private Cus_Vector<ImageId> mImageIdArrayList = new Cus_Vector<ImageId>();
	private int mSelectedIndex = 0;
	private boolean mIsCloud = false;
	Cus_ArrayList<FileInfoList> fileList = new Cus_ArrayList<FileInfoList>();
	FileGetter mFileGetter;
	
	public ImageFileToImageIndexUtil(Activity activity, String filePath, boolean is_cloud) {
		mFilePath = filePath;
		// For "/a/b/c.jpg" the last slash is at 4, so mFileName is "/c.jpg" with its slash and
		// mFolderName is "/b". A path with no slash makes substring(-1) throw.
		int fnameIndex = filePath.lastIndexOf("/");
		
		mFileName = filePath.substring(fnameIndex);
		String tmpStr = filePath.substring(0, fnameIndex);
		mFolderName = tmpStr.substring(tmpStr.lastIndexOf("/"));
		mActivity = activity;
		mFileGetter = new FileGetter(mActivity,DialogPhotoFolderListFragment.mimeTypeArray,FileGetter.SEARCH_PHOTO);
		
		mIsCloud = is_cloud;		
	}
	
	
	public int getSelectedIndex() {
		return mSelectedIndex;
	}
	
	public Cus_Vector<ImageId> getOriginalPathFunc(){
	    mImageIdArrayList.clear();
		fileList.clear();
		
        if (!mIsCloud) {
       		String foldpath = mFilePath.substring(0,mFilePath.lastIndexOf("/"));
       		fileList = mFileGetter.getFileList(foldpath);
        }
        
        if (fileList.size() != 0 && !mIsCloud) {
            
			for(int i = 0;i < fileList.size();i++){
				ImageId id = new ImageId(Integer.valueOf(fileList.get(i).ID), fileList.get(i).filePath);
				mImageIdArrayList.add(id);
				// Matching is a case-insensitive substring test, so the last matching entry wins.
				// If none matches, mSelectedIndex keeps its earlier value.
				if (fileList.get(i).filePath.toLowerCase().contains(mFileName.toLowerCase())) {
				    mSelectedIndex = i;
				}
			}
			
        } else {
            // Cloud files, or an empty folder listing, give a one-entry list holding the path with
            // id 0. The list was cleared, so the index is 0.
            ImageId id = new ImageId(0, mFilePath);
            mImageIdArrayList.add(id);
            mSelectedIndex = mImageIdArrayList.indexOf(id);
        }
        
        Log.d("AWSENDER", "ImageFileToImageIndexUtil::getOriginalPathFunc path="+mFilePath+", list size="+fileList.size()+", index="+mSelectedIndex);
        
        return mImageIdArrayList;
	}

}
