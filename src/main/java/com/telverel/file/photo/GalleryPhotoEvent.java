/*
 * Carries one batch of photo entries from the background retrieval to RxBus subscribers; the flag
 * is true only on the batch that onPostExecute posts at the end.
 */
package com.telverel.file.photo;

import com.telverel.file.FileInfoList;

import java.util.List;

public class GalleryPhotoEvent {
    boolean mIsFinished = false;
    List<FileInfoList> mPhotos = null;

    public GalleryPhotoEvent(boolean isFinished, List<FileInfoList> photos){
        mIsFinished = isFinished;
        mPhotos = photos;
    }
    public boolean ismIsFinished() {
        return mIsFinished;
    }
    public void setmIsFinished(boolean mIsFinished) {
        this.mIsFinished = mIsFinished;
    }
    public List<FileInfoList> getmPhotos() {
        return mPhotos;
    }
    public void setmPhotos(List<FileInfoList> mPhotos) {
        this.mPhotos = mPhotos;
    }
}
