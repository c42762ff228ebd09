/*
 * Finds video files by extension through a FileGetter and turns them into folder and per-video
 * lists for the video dialogs. getVideoList builds a VideoInfoList for each file, with album and
 * title taken from the path and, if requested, a length read by FFmpegMediaMetadataRetriever. The
 * folder and video lists are fields reused across calls. Each call clears and refills them, so a
 * returned list changes on the next call unless the caller copies it.
 */
package com.telverel.file.video;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.text.format.Time;
import android.util.Log;

import com.telverel.file.FileGetter;
import com.telverel.file.FileInfoList;
import com.telverel.file.FolderInfoList;
import com.telverel.mirrorop.presenter.R;

import java.util.ArrayList;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class VideoSearch {
    private ArrayList<FolderInfoList> folderList = new ArrayList<>();
    private ArrayList<VideoInfoList> infoList = new ArrayList<>();
    private ArrayList<FileInfoList> fileList = new ArrayList<>();

    /**
     * Sentinel that getFirstFolder returns when the scan finds no folder; getVideoList answers
     * this same string with an empty list.
     */
    String NoVideoStatus = "NoVideo";
    private Activity videocon;
    private FileGetter mFileGetter;
    private static VideoSearch sVideoSearch;

    String[] videoType = {".mjpeg", ".avi", ".mpg", ".mpeg", ".m2t", ".tts",
            ".mp4", ".mp4v", ".mpeg4", ".m4v",
            ".mov", ".dvr", ".dvr-ms", ".asf", ".wma", ".wmv",
            ".mkv", ".vob"};

    private VideoSearch(Activity context) {
        videocon = context;
        mFileGetter = new FileGetter(videocon, videoType, 2);
    }

    public static VideoSearch getInstance(Activity context) {
        if ( sVideoSearch == null ) {
            return new VideoSearch(context);
        }
        else return sVideoSearch;
    }

    public String getFirstFolder(){

        // Refreshes folderList through FileGetter before reading it, so each call reflects the
        // current scan.
        getVideoFolderList();

        if(folderList.isEmpty())
            return NoVideoStatus;
        else {
            Log.i("AWSENDER", "First Folder Path= " + folderList.get(0).folder_path);
            return folderList.get(0).folder_path;
        }
    }

    public ArrayList<FolderInfoList> getFolderList() {
        getVideoFolderList();
        return folderList;
    }

    public Bitmap getThumbnail(String filePath, int kind){

        Bitmap b = ThumbnailUtils.createVideoThumbnail(filePath, kind);
        // createVideoThumbnail returns null when it cannot produce a frame, so the bundled default
        // video image is used instead.
        if(b==null){
            b = BitmapFactory.decodeResource(videocon.getResources(), R.drawable.vitali_video_default);
        }

        return b;
    }

    protected ArrayList<FolderInfoList> getVideoFolderList() {
        // Empties the list handed out by the previous call before the field is pointed at
        // FileGetter's new result.
        folderList.clear();
        folderList = mFileGetter.getFolderList();

        return folderList;
    }

    public ArrayList<VideoInfoList> getVideoList(String folderPath){
        return getVideoList(folderPath, true);
    }

    public ArrayList<VideoInfoList> getVideoList(String folderPath, boolean withDuration){

        fileList.clear();
        infoList.clear();

        if(folderPath == NoVideoStatus)
            return infoList;

        VideoInfoList v;
        fileList = mFileGetter.getFileList(folderPath);

        // Files whose path has no '/' or no '.' are skipped, so infoList can be shorter than
        // fileList.
        for(int i=0; i<fileList.size(); ++i){
            v = new VideoInfoList();
            int index1 = fileList.get(i).filePath.lastIndexOf("/");
            int index2 = fileList.get(i).filePath.lastIndexOf(".");
            if( (index1 >= 0) && (index2 >= 0) ) {
                v.ID = fileList.get(i).ID;
                v.filePath = fileList.get(i).filePath;
                v.name = fileList.get(i).name;
                v.size = fileList.get(i).size;
                v.type = fileList.get(i).type;
                // Album is the name of the parent folder, title the file name without extension
                int startIndex = fileList.get(i).filePath.substring(0, index1).lastIndexOf("/");
                // For /sdcard/Movies/clip.mp4, index1 is 14, startIndex is 7 and index2 is 19.
                // That gives album Movies and title clip.
                v.album = fileList.get(i).filePath.substring(startIndex + 1, index1);
                v.title = fileList.get(i).filePath.substring(index1 + 1, index2);

                // Reading metadata opens each file. Callers that only need names pass false to
                // skip this step.
                if (withDuration) {
                    FFmpegMediaMetadataRetriever retriever = null;
                    try {
                        retriever = new FFmpegMediaMetadataRetriever();
                        retriever.setDataSource(fileList.get(i).filePath);
                        String time = retriever.extractMetadata("duration");
                        // The retriever reports duration in milliseconds as text, so 125500
                        // becomes 125.5 seconds. A missing value makes parseLong throw; the catch
                        // then sets the length to 0.
                        v.time = Long.parseLong(time) / 1000.0f;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        v.time = 0;
                    } finally {
                        // The retriever is released whether reading succeeded or failed.
                        if (retriever != null)
                            retriever.release();
                    }

                    if (v.time < 0)
                        v.time = 0;
                    v.duration = getTime(v.time);
                } else {
                    v.time = 0;
                    v.duration = "";
                }
                infoList.add(v);
            }
        }

        return infoList;
    }

    // Formats a duration in seconds as HH:MM:SS
    public String getTime(float time) {
        // Seconds and hours come from the truncated total, and minutes wrap at 60. For example,
        // 3725.4 gives 5 s, 2 min and 1 h, printed as 01:02:05.
        int totalSecs = (int) time;
        int second = totalSecs % 60;
        int minute = (int) (time / 60) % 60;
        int hour = (totalSecs / 3600);

        Time t = new Time();
        // The date fields are zero; only hour, minute and second are used by the %T format.
        t.set(second, minute, hour, 0, 0, 0);
        return t.format("%T");
    }

}
