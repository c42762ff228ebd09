/*
 * Queries the Android media store for photos. getPhotoFolderList finds distinct buckets under a
 * set of public directories, plus one named after the app. For each bucket, getPhotoIDFromBucketID
 * supplies the newest image's id, the image count and the path. Static helpers turn media ids into
 * thumbnail or file paths, as plain paths or file URIs. An instance runs PhotoRetrieveTask, which
 * lists one bucket's images and streams them as GalleryPhotoEvent batches over RxBus, the last one
 * flagged finished; starting a new task cancels the instance's previous one.
 */
package com.telverel.file.photo;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.telverel.file.FileGetter;
import com.telverel.file.FileInfoList;
import com.telverel.file.FolderInfoList;
import com.telverel.util.FileUtils;
import com.telverel.util.RxBus;
import com.telverel.util.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoFileGetter {
    /**
     * Newest first; used only for the photo listing in startPhotoListTask.
     */
    private static final String PHOTO_SORT = "date_modified DESC";
    private static final String TAG = PhotoFileGetter.class.getSimpleName();
    
    private static final Uri EXTERNAL_URI = MediaStore.Files.getContentUri("external");
    private static final Uri INTERNAL_URI = MediaStore.Files.getContentUri("internal");
    /**
     * Each directory becomes a path-prefix LIKE clause in getPhotoFolderList.
     */
    private static final String[] PHOTO_FOLDERS = { 
            Environment.DIRECTORY_DCIM, 
            Environment.DIRECTORY_DOCUMENTS,
            Environment.DIRECTORY_DOWNLOADS,
            Environment.DIRECTORY_MOVIES, 
            Environment.DIRECTORY_PICTURES, 
            Environment.DIRECTORY_PODCASTS,
            };
    /**
     * Matched exactly against the MIME column by addImageSelection.
     */
    private static final String[] PHOTO_MIME = { "image/jpeg", "image/png", "image/jpg" };
    /**
     * Used only by getFilePathWithID.
     */
    private static String[] FILE_PROJECTION  = new String[] {
            MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DATE_MODIFIED,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.Files.FileColumns.MIME_TYPE
    };

    /**
     * Runs the same bucket query on the external and then the internal files table and appends
     * both results to one list, external entries first.
     */
    public static ArrayList<FolderInfoList> getPhotoFolderList(Context cnt){
        ArrayList<FolderInfoList> fileList = new ArrayList<FolderInfoList>();
        // Prefixing the first column with DISTINCT makes the generated SELECT return one row per
        // bucket id and name pair instead of one per file.
        String[] projection = {
                "DISTINCT " + MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME
        };
        String photoSelect;
        Cursor imgCursor;
        // Tracks whether a clause is already written, so that " OR " goes only between clauses.
        boolean addJoin = false;
        
        String appName = Utility.getApplicationName(cnt);
        
        StringBuilder driveSelectBuilder = new StringBuilder();
        ArrayList<String> driveArgs = new ArrayList<>();
        if (appName != null && !appName.isEmpty()) {
            addJoin = true;
            driveSelectBuilder.append(MediaStore.Files.FileColumns.DATA + " LIKE ? ");
            // The trailing % turns the directory path into a prefix match, for example
            // "/storage/emulated/0/Pictures%".
            driveArgs.add(Environment.getExternalStoragePublicDirectory(appName).getAbsolutePath() + "%");
        }
        
        // With a non-empty app name this gives seven clauses ("_data LIKE ? OR ..."), and six
        // without it, each with one argument in the same order.
        for(String typeStr : PHOTO_FOLDERS) {
            if(addJoin) {
                driveSelectBuilder.append(" OR ");
            }
            else {
                addJoin = true;
            }
            driveSelectBuilder.append(MediaStore.Files.FileColumns.DATA + " LIKE ? ");
            driveArgs.add(Environment.getExternalStoragePublicDirectory(typeStr).getAbsolutePath() + "%");
        }

        photoSelect = driveSelectBuilder.toString();
        Log.d(TAG, "PhotoFileGetter :: " + "external file photoSelect = " + photoSelect);
        Log.d(TAG, "PhotoFileGetter :: " + "external file photoArgs = " + driveArgs.toString());
        
        // External file
        imgCursor = cnt.getContentResolver().query(
                EXTERNAL_URI, projection, photoSelect,
                (String[]) driveArgs.toArray(new String[driveArgs.size()]),
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ASC");
        
        Log.d(TAG, "PhotoFileGetter :: " + "external file count = " + imgCursor.getCount());

        addToList( cnt, imgCursor, fileList);
        imgCursor.close();


        // Internal file
        imgCursor = cnt.getContentResolver().query(
                INTERNAL_URI, projection, photoSelect,
                (String[]) driveArgs.toArray(new String[driveArgs.size()]),
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ASC");
        
        Log.d(TAG, "PhotoFileGetter :: " + "internal file count = " + imgCursor.getCount());

        addToList( cnt, imgCursor, fileList);
        imgCursor.close();
        
        return fileList;
    }
    
    /**
     * Turns bucket rows into folders, skipping rows with a null bucket id or name, names starting
     * with "." and buckets with no matching image. The cursor is closed here.
     */
    private static void addToList(Context cnt, Cursor imgCursor, ArrayList<FolderInfoList> fileList){
        FolderInfoList folder;
        int idColumn;
        int idx = 0;
        idColumn = imgCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
        idx = imgCursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
        while (imgCursor.moveToNext()) {
            String tempID = imgCursor.getString(idColumn);
            if(tempID != null)
            {
                folder = new FolderInfoList();
                folder.folder_name = imgCursor.getString(idx);
                if(folder.folder_name != null && !folder.folder_name.startsWith(".")){
                    folder.id = tempID;
                    // Passes null for the cursor; the method opens its own query.
                    FolderInfoList temp = getPhotoIDFromBucketID(cnt, folder.id, null);              //Get Thumbnail ID here
                    // The bucket query does not filter by MIME type, so this lookup is what drops
                    // folders holding no JPEG or PNG.
                    if(temp != null)
                    {
                        folder.thumbnailID = temp.thumbnailID;
                        folder.folder_count = temp.folder_count;
                        folder.folder_path = temp.folder_path;
                        if(folder.thumbnailID != null)
                        {
                            fileList.add(folder);
                        }
                    }
                }
            }
        }
        imgCursor.close();
    }
    
    
    /**
     * Finds the images in one bucket, newest first. The first row gives the cover id and path, and
     * the row count gives the folder count. The cursor parameter is overwritten and not read.
     * Returns null for a null id or when nothing matches.
     */
    public static FolderInfoList getPhotoIDFromBucketID(Context cnt, String id, Cursor imgCursor ) {
        int idColumn, pathColumn;
        
        if( id == null )
        {
            return null;
        }
        
        FolderInfoList temp = null;
        
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.DATA
        };
        
        StringBuilder imgSelectBuilder = new StringBuilder();
        ArrayList<String> imgArgs = new ArrayList<String>();
                
        String imgSelect;
        imgSelectBuilder.append(MediaStore.Images.Media.BUCKET_ID + " = ? ");
        imgArgs.add(id);
        // The selection becomes "bucket_id = ? AND (mime_type = ? OR mime_type = ? OR mime_type =
        // ?)" with the id followed by the three MIME strings.
        addImageSelection(imgSelectBuilder, imgArgs);

        imgSelect = imgSelectBuilder.toString();
        
        imgCursor = cnt.getContentResolver().query(
                EXTERNAL_URI, projection, imgSelect,
                (String[]) imgArgs.toArray(new String[imgArgs.size()]),
                MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        
        if(imgCursor != null && imgCursor.getCount() != 0) {
            imgCursor.moveToFirst();
            idColumn = imgCursor.getColumnIndex(MediaStore.Images.Media._ID);
            pathColumn = imgCursor.getColumnIndex(MediaStore.Images.Media.DATA);
            temp = new FolderInfoList();
            temp.thumbnailID = imgCursor.getString(idColumn);
            // The count is the number of matching images, stored as a decimal string, for example
            // "12".
            temp.folder_count = String.valueOf(imgCursor.getCount());
            // This is the full path of the newest image, not of the directory.
            temp.folder_path = imgCursor.getString(pathColumn);
            
            imgCursor.close();
            return temp;
        }
        else
        {
            if (imgCursor != null) {
                imgCursor.close();
            }
            return null;
        }
    }
    
    /**
     * Accepts either a file or a directory; a directory uses the image that
     * FileUtils.getFirstImage returns. Returns the thumbnail as a file URI, or null when the
     * directory has no image.
     */
    public static String getThumbnailPath(Context cnt, String filePath) {
        File fileOrFolder = new File(filePath);
        File image = fileOrFolder;

        // A folder path is resolved to its first image
        if (fileOrFolder.isDirectory()) {
            image = FileUtils.getFirstImage(fileOrFolder.getAbsolutePath());
            if (image == null) {
                Log.w(FileGetter.class.getSimpleName(), "There is not image under " + filePath);
                return null;
            }
        }

        long ID = FileUtils.getImageContentID(cnt, image.getAbsolutePath());
        return getThumbnailPathWithID(cnt, String.valueOf(ID), true);
    }
    
    /**
     * Looks up the MINI_KIND thumbnail for a media id; returns its path, or a file URI when uri is
     * true, and null when no thumbnail row exists.
     */
    private static String getThumbnailPath(Context cnt, long origId, boolean uri) {
        Cursor thumbCursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(cnt.getContentResolver(),origId, MediaStore.Images.Thumbnails.MINI_KIND, null);
        String image = null;
        if(thumbCursor != null && thumbCursor.getCount() > 0) {
            thumbCursor.moveToFirst();
            int imageColumn = thumbCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
            image = thumbCursor.getString(imageColumn);
            thumbCursor.close();
            return
                    uri ? Uri.fromFile(new File(image)).toString() : image;
        }
        else {  
            if (thumbCursor != null) {
                thumbCursor.close();
            }
            return null;
        }
    }
    
    public static String getThumbnailPathWithID(Context cnt,String ID, boolean uri) {
        Log.d(TAG, "getThumbnailPathWithID: " + ID);
        // ID must be a decimal string; Long.parseLong throws NumberFormatException for null or
        // other text.
        return getThumbnailPath(cnt, Long.parseLong(ID), uri); 

    }



    /**
     * Appends a bracketed OR group over PHOTO_MIME and adds one argument per type. With three
     * types it writes "AND (mime_type = ? OR mime_type = ? OR mime_type = ?)".
     */
    private static void addImageSelection(StringBuilder builder, ArrayList<String> value){
        for(int i = 0; i < PHOTO_MIME.length; i++)
        {
            if(i == 0)
            {
                builder.append("AND (");
            }
            else
            {
                builder.append(" OR ");
            }
            builder.append(MediaStore.Images.Media.MIME_TYPE + " = ?");
            value.add(PHOTO_MIME[i]);
            if(i == PHOTO_MIME.length - 1)
            {
                builder.append(")");
            }
        }
    }
    
    /**
     * Looks up one row by _id in the external files table and returns its data path, or a file URI
     * when uri is true; returns null when no row matches.
     */
    public static String getFilePathWithID(Context cnt,String ID, boolean uri) {
        String image = null;
        Cursor fileCursor = cnt.getContentResolver().query(EXTERNAL_URI,
                FILE_PROJECTION,MediaStore.Images.Media._ID + " = "
                        + "?",new String[] {ID},null);
        if (fileCursor != null && fileCursor.getCount() > 0) {
            fileCursor.moveToFirst();
            int imageColumn = fileCursor
                    .getColumnIndex(MediaStore.Images.Media.DATA);
            image = fileCursor.getString(imageColumn);
            fileCursor.close();
            return uri ? Uri.fromFile(new File(image)).toString() : image;
        } else {
            if (fileCursor != null) {
                fileCursor.close();
            }
            Log.w(FileGetter.class.getSimpleName(), "no thumbnail");
            return null;
        }

    }

    /**
     * Only the most recent task of this instance is kept, so stopPhotoListTask can cancel it.
     */
    private PhotoRetrieveTask mPhotoTask;

    /**
     * Cancels any earlier task from this instance, builds the bucket and MIME selection, and
     * starts a new task.
     */
    public void startPhotoListTask(Context cnt, String id) {
        if(mPhotoTask != null) {
            mPhotoTask.cancel(true);
        }

        String[] photoProjection = {
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media._ID
        };
        StringBuilder builder = new StringBuilder(MediaStore.Images.Media.BUCKET_ID + " = ?");
        ArrayList<String> photoArgs = new ArrayList<String>();
        photoArgs.add(id);
        addImageSelection(builder, photoArgs);
        
        String photoSelect = builder.toString();

        mPhotoTask = new PhotoRetrieveTask(cnt,
                photoProjection, photoSelect, photoArgs, PHOTO_SORT);
        // Runs on the thread pool instead of the default serial executor, so it does not wait
        // behind other AsyncTasks.
        mPhotoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void stopPhotoListTask() {
        if(mPhotoTask != null) {
            mPhotoTask.cancel(true);
        }
    }

    /**
     * The progress type is declared but never published; batches go out over RxBus instead.
     */
    private class PhotoRetrieveTask extends AsyncTask<Void,
            List<FileInfoList>, List<FileInfoList>> {

        /**
         * Size of each batch posted in the middle of a scan.
         */
        private static final int REPORT_COUNT = 5000;

        private String[] projection;
        private String select;
        private List<String> args;
        private String mOrder;
        private Context mContext;

        public PhotoRetrieveTask(Context cnt, String[] projection,
                                 String select, List<String> args, String order) {
            super();
            this.projection = projection;
            this.select = select;
            this.args = args;
            this.mOrder = order;
            this.mContext = cnt;
        }

        @Override
        protected List<FileInfoList> doInBackground(Void... params) {
            Cursor imgCursor = mContext.getContentResolver().query(EXTERNAL_URI,
                    projection, select, args.toArray(new String[args.size()]),
                    mOrder);

            Log.d("AWSENDER", "File Getter :: " + "external file count = " + imgCursor.getCount());

            List<FileInfoList> externalList = addToFileList( imgCursor );
            imgCursor.close();

            RxBus.getDefault().post(new GalleryPhotoEvent(false, externalList));

            imgCursor = mContext.getContentResolver().query(INTERNAL_URI,
                    projection, select, args.toArray(new String[args.size()]),
                    mOrder);

            Log.d("AWSENDER", "File Getter :: " + "internal file count = " + imgCursor.getCount());

            List<FileInfoList> internalList = addToFileList( imgCursor );
            imgCursor.close();

            return internalList;
        }

        /**
         * Builds one entry per row. The name is the text after the last "/" and the type is the
         * text after the last "."; for example "/sdcard/DCIM/a.jpg" gives "a.jpg" and "jpg". A
         * path without a dot gives the whole path as its type.
         */
        private List<FileInfoList> addToFileList(Cursor imgCursor){
            FileInfoList temp;
            int dataColumn,idColumn;
            File imageFile;
            String strImage,imageName,type;
            List<FileInfoList> tempPhotoList = new ArrayList<FileInfoList>();
            dataColumn = imgCursor.getColumnIndex(MediaStore.Images.Media.DATA);
            idColumn = imgCursor.getColumnIndex(MediaStore.Images.Media._ID);

            // Checking isCancelled on each row lets cancel stop a long scan; the rows read so far
            // are still returned.
            while(imgCursor.moveToNext() && !isCancelled()) {
                strImage = imgCursor.getString(dataColumn);
                int slash = strImage.lastIndexOf(".");
                imageName = strImage.substring(strImage.lastIndexOf("/") + 1);
                imageFile = new File(strImage);
                temp = new FileInfoList();
                temp.ID= imgCursor.getString(idColumn);
                temp.filePath = imageFile.getAbsolutePath();
                temp.name = imageName;
                type = strImage.substring(slash+ 1);
                temp.type = type;
                tempPhotoList.add(temp);

                // Report photos in batches
                if(tempPhotoList.size() >= REPORT_COUNT) {
                    // A fresh list is started after each post, so a batch that has been handed to
                    // subscribers is not changed afterwards.
                    RxBus.getDefault().post(new GalleryPhotoEvent(false, tempPhotoList));
                    tempPhotoList = new ArrayList<FileInfoList>();
                }
            }
            return tempPhotoList;
        }

        @Override
        protected void onPostExecute(List<FileInfoList> tempList) {
            // Only called when the task finishes without being cancelled, so a cancelled task
            // never posts the finished event.
            RxBus.getDefault().post(new GalleryPhotoEvent(true, tempList));
        }
    }

}
