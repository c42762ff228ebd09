/*
 * Watches the external image MediaStore and pushes each new camera or screenshot photo to the
 * connected receiver. The content observer reads the newest row, filters it by folder, extension
 * and the last path sent, remembers it in m_szCurMediaPath and posts a PlayImageRunnable to a
 * dedicated handler thread. That runnable checks the connection state and decodes the file with
 * retries, a sample size and EXIF rotation so it fits MOPGlobal.noMaskBuffer, or falls back to a
 * quick-guide drawable. StartPlayImage then copies the pixels into that buffer and hands it to the
 * WPS client adapter for one split area. A "send" start command replays the last path with force.
 */
package com.telverel.shotAndShow;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.PresenterManager;
import com.telverel.mirrorop.presenter.R;
import com.telverel.wpstool.WPSClientAdapter;
import com.telverel.wpstool.WPSManager;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class CheckNewAddedPhotoService extends Service {
	Context context;
	private String m_szCurMediaPath = "";
	public boolean running = false;
	
	private NotificationManager mNotificationManager;
	Notification notification;

	private SharedPreferences m_Settings;
	SharedPreferences.Editor editor;
	private PhotosObserver instUploadObserver = new PhotosObserver();
	
	private String m_savedNewPhotoPath = "";
	
	ExifInterface exifReader;
	
	private int ExifInfoHeight = 1111;
	private int ExifInfoWidth = 1111;
	
	/**
	 * Started in onCreate and quit in onDestroy; posted runnables run one at a time on its looper,
	 * and quitting drops any still queued.
	 */
	HandlerThread mPlayImageThread = new HandlerThread("PlayImageThread");
	Handler mPlayImageHandler = null;
	
	public LinkedBlockingQueue<String> filePathQueue = null;
	
	private int SERVICE_NOTIFICATION_ID = 2;

	String contentTitle = null;
	String contentText1 = null;
	String contentText2 = null;
	String contentText3 = null;
	Intent notificationIntent = null;
	PendingIntent contentIntent = null;

	/**
	 * Shared decode options: getBitmapFromFilePath sets inScaled and inSampleSize before each
	 * decode and raises inSampleSize further when the result is too large for the buffer.
	 */
	BitmapFactory.Options options = new BitmapFactory.Options();
	
	byte[] DEV_STATUS = new byte[2];
	int bitmapBpp =0;
	
	protected final static int MSG_FINISH_LOAD = 0;
	protected final static int MSG_FAILED_LOAD = 1;
	
	private int mBpp = 16;
	
	private WPSClientAdapter mWPSAdapterClient = null;
	private PresenterManager mPresenterManager = null;
	
	private final Binder mBinder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
	};
	
	@Override
	public IBinder onBind(Intent arg0) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		Log.i("AWSENDER", "CheckNewAddedPhotoService:: onCreate");
		super.onCreate();
		filePathQueue = new LinkedBlockingQueue<String>();
		m_Settings = PreferenceManager.getDefaultSharedPreferences(this);
	    editor = m_Settings.edit();
	    mWPSAdapterClient = WPSClientAdapter.getInstance(this);
	    mPresenterManager = PresenterManager.getInstance(this);
	    options.inSampleSize = 1;	    
	    mPlayImageThread.start();
	    mPlayImageHandler = new Handler(mPlayImageThread.getLooper());
	    setNotificationContent();	    
	    getApplicationContext().getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, instUploadObserver);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		try {
			String action = intent.getStringExtra("action");
			// The split area comes from the intent's "split" extra, defaulting to the adapter's
			// current area; a null intent throws here and is only logged.
			byte splitarea = intent.getByteExtra("split", mWPSAdapterClient.getCurrentSplitArea());
			Log.d("AWSENDER", "CheckNewAddedPhotoService:: onStartCommand action = " + action);
			
			if(action != null){
				// "send" replays the last detected photo with force, so it goes out even when the
				// adapter is stopped; if no photo has been seen yet the path is empty and the
				// quick-guide image is sent.
				if(action.equals("send")){	
					 PlayImageRunnable r = new PlayImageRunnable(m_szCurMediaPath, splitarea);
					 r.setForcePlay(true);
    			 	 mPlayImageHandler.post(r);
				}
			}
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
		    Log.e("AWSENDER", "CheckNewAddedPhotoService::splitscreen onStartCommand " + e);
	    }
		
		// START_NOT_STICKY: after the system kills the service it is not recreated unless a new
		// start intent arrives.
		return START_NOT_STICKY;
	}

	@Override
	public void onStart(Intent intent, int startid) {
		Log.i("AWSENDER", "CheckNewAddedPhotoService:: onStart");
	    super.onStart(intent, startid);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("AWSENDER", "onDestroy");
		running = false;
		getApplicationContext().getContentResolver().unregisterContentObserver(instUploadObserver);
		mPlayImageThread.quit();
		mNotificationManager.cancel(SERVICE_NOTIFICATION_ID);
	}

	/**
	 * Returns true in every case; a null bitmap is only logged and nothing is sent.
	 */
	protected boolean StartPlayImage(Bitmap bm, byte AreaIndex) {
		Log.d("AWSENDER", "CheckNewAddedPhotoService:: StartPlayMedia() ");
		if (bm != null) {
			
			((Buffer) MOPGlobal.noMaskBuffer).clear();
			// clear() resets position and limit so the copy writes from the start of the shared
			// buffer; copyPixelsToBuffer needs the pixel bytes to fit its capacity, which the fit
			// loop in getBitmapFromFilePath keeps for decoded files.
			bm.copyPixelsToBuffer(MOPGlobal.noMaskBuffer);

			// Bits per pixel from the row stride: a 1280x720 ARGB_8888 bitmap has 5120 row bytes,
			// so 5120*720*8/(1280*720) = 32; RGB_565 gives 2560 row bytes and 16.
			bitmapBpp = bm.getRowBytes() * bm.getHeight() * 8 / (bm.getWidth() * bm.getHeight());
			
			// color format need to convert
			if(bitmapBpp == 32){
				byte[] bufferBBB = MOPGlobal.noMaskBuffer.array();
				// Swaps byte 0 and byte 2 of every 4-byte pixel, exchanging the red and blue
				// positions in the RGBA bytes the bitmap copied out; 16-bit buffers are sent
				// unchanged.
				for (int i = 0; i < bm.getWidth() * bm.getHeight() * bitmapBpp / 8; i=i+4) {
					byte temp = bufferBBB[i];
					bufferBBB[i] = bufferBBB[i+2];
					bufferBBB[i+2] = temp;
				}
			}

			mWPSAdapterClient.PlayImageBuffer(MOPGlobal.noMaskBuffer, bm.getWidth(), bm.getHeight(), bitmapBpp, AreaIndex, true);
		}
		else{
			Log.i("AWSENDER", "CheckNewAddedPhotoService:: bm decode false");
		}
		return true;
	}
	
	private class Media {
		private File file;
		private String type;

		public Media(File file, String type) {
			this.file = file;
			this.type = type;
		}
	}

	/**
	 * Takes the first row of the query sorted by DATE_ADDED descending, so the most recently added
	 * image, and returns its file path and MIME type, or null when there are no rows.
	 */
	private Media readFromMediaStore(Context context, Uri uri) {
		Log.i("AWSENDER", "CheckNewAddedPhotoService::readFromMediaStore uri = " + uri.getPath());

		Cursor c = context.getContentResolver().query(uri, null, null,
				null, MediaStore.Images.ImageColumns.DATE_ADDED + " DESC");
		Media  p = null;
		if (c.moveToNext()) {
			String path = c.getString(c
					.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA));
			String type = c
					.getString(c
							.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.MIME_TYPE));
			p = new Media(new File(path), type);
		}
		c.close();
		return p;
	}
	
	public Bitmap genQuickGuidBitmap() {
		Log.i("AWSENDER", "CheckNewAddedPhotoService genQuickGuidBitmap");
		BitmapFactory.Options opts = new BitmapFactory.Options(); 
	
		// RGB_565 for 16 bpp, ARGB_8888 otherwise; inScaled false keeps the drawable at its stored
		// pixel size instead of scaling it to screen density.
		if(mBpp == 16){
			opts.inPreferredConfig = Bitmap.Config.RGB_565;
		} else{
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		}
		opts.inSampleSize = 1;
		opts.inScaled = false;
		
		// Returns null when the adapter is missing or disconnected, and StartPlayImage then sends
		// nothing.
		return (mWPSAdapterClient != null && mWPSAdapterClient.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED) ? 
				 BitmapFactory.decodeResource(getResources(), R.drawable.wp_shot_show_quickguide_720, opts) : null;
	}
	
	private String getRealPathFromURI(Uri contentUri) {
       
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    
	}
	
	private Bitmap getBitmapFromFilePath(String url){
		Bitmap rs = null;
		Log.i("AWSENDER", "CheckNewAddedPhotoService::getBitmapFromFilePath url = " + url);

		try {
			exifReader = new ExifInterface(url);
		} catch (IOException e) {
			e.printStackTrace();
			exifReader = null;
		}
		// When EXIF can't be read or lacks the tags both sizes are -1, whose product 1 never
		// exceeds the target area, so calculateInSampleSize returns 1 and the first decode is at
		// full size.
		ExifInfoHeight = exifReader != null ? exifReader.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, -1) : -1;
		ExifInfoWidth = exifReader != null ? exifReader.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, -1) : -1;
		
		File file = new File(url);
		int prBmCount = 0;
		// wait 0.5s before each decode attempt, up to 12 tries, so a newly added photo can finish being written
		
		do {
			try {
				TimeUnit.MILLISECONDS.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}	
			options.inScaled = false;
			options.inSampleSize = calculateInSampleSize(ExifInfoWidth, ExifInfoHeight, 1280, 720);
			prBmCount ++;
			rs = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		}
		while(prBmCount < 12 && rs == null);
		/* decode resize and cal exif process*/
		if (rs != null) {
			int bpp = rs.getRowBytes() * rs.getHeight() * 8
					/ (rs.getWidth() * rs.getHeight()) ;
	
			try{ 
			// Fit loop: while width*height*(bpp/8) exceeds the buffer capacity, the sample size
			// grows by one and the file is decoded again; an OutOfMemoryError aborts with null
			// after a short pause and a GC request.
			if (rs.getWidth() * rs.getHeight() * (bpp / 8) > MOPGlobal.noMaskBuffer.capacity()) {
				do {
					try {
						options.inSampleSize += 1;
						rs = BitmapFactory.decodeFile(url, options);
						bpp = rs.getRowBytes() * rs.getHeight() * 8
								/ (rs.getWidth() * rs.getHeight()) ;
					} catch (OutOfMemoryError e) {
						Log.w("tag", "CheckNewAddedPhotoService:: GenBitmap outOfMemory ");
						
						//avoid OOM then crash , sleep a sometime to let it auto clear
						try {
							TimeUnit.MILLISECONDS.sleep(500);
						} catch (InterruptedException ex) {
							e.printStackTrace();
						}

						System.gc();
						return null;
					}
				}
				while ( rs.getWidth() * rs.getHeight() * (bpp / 8) > MOPGlobal.noMaskBuffer.capacity());
			}
			
			 int wpOrientation = exifReader != null ? exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1) : -1;
	
			// Only EXIF orientations 3, 6 and 8 are rotated; others are sent as decoded.
			if (wpOrientation == 3 || wpOrientation == 6 || wpOrientation == 8) {
				rs = ChangePicOrientation(wpOrientation, rs);
			}
			}catch(Exception e){
				Log.e("AWSENDER", "CheckNewAddedPhotoService::getBitmapFromFilePath() return null " + e);
				return null;
			}
			return rs;
		}
		return null;
	}
	
	public Bitmap ChangePicOrientation(int wpOrientation, Bitmap bmt) {
		Log.i("AWSENDER", "CheckNewAddedPhotoService:: ChangePicOrientation");
		Bitmap resizedBM = null;
		
		/* rotate the picture according to its exif orientation */
		Matrix matrix = new Matrix();
		matrix.setRotate(0);

		float w = 0, h = 0;

		if (bmt.getWidth() > bmt.getHeight()) {
			w = bmt.getWidth();
			h = bmt.getHeight();
		} else if (bmt.getWidth() < bmt.getHeight()) {
			w = bmt.getHeight();
			h = bmt.getWidth();
		} else {
			w = bmt.getWidth();
			h = bmt.getHeight();
		}
		
		matrix.postScale(w, h);

		// EXIF 3, 6 and 8 map to 180, 90 and 270 degree clockwise turns.
		if (wpOrientation == 3) {
			matrix.setRotate(180);
		} else if (wpOrientation == 6) {
			matrix.setRotate(90);
		} else if (wpOrientation == 8) {
			matrix.setRotate(270);
		}

		try {
			if (bmt != null) {
				resizedBM = Bitmap.createBitmap(bmt, 0, 0, bmt.getWidth(),
						bmt.getHeight(), matrix, true);
			}
			// On success the source bitmap is recycled and the rotated copy returned; if creation
			// yields null or runs out of memory the unrotated source is returned.
			if (resizedBM != null) {
				bmt.recycle();
				bmt = resizedBM;
			} else {
				Log.i("AWSENDER", "CheckNewAddedPhotoService:: ChangePicOrientation, resizedBM == null.");
			}
		} catch (OutOfMemoryError e) {
			Log.i("AWSENDER", "CheckNewAddedPhotoService:: ChangePicOrientation, create resized bitmap out of memory.");
		}
		
		return bmt;
	}
	
	class PlayImageRunnable implements Runnable {

		String mPath = "";
		byte mSplit = 0;
		boolean isForcePlay  = false;
		
		public PlayImageRunnable(String path, byte splitNum) {
			mPath = path;
			mSplit = splitNum;
			isForcePlay = false;
		}

		public void setPathAndSPlit(String path, byte splitNum) {
			mPath = path;
			mSplit = splitNum;
		}

		public void setForcePlay(boolean isForce) {
			isForcePlay = isForce;
		}

		public void run() {
			Log.i("AWSENDER", "PlayImageRunnable:: PlayImageRunnable, mPath = " + mPath + " split = " 
			+ mSplit + ", Play = " + isForcePlay + ", Status =" + mWPSAdapterClient.getStatus().toString());
	
			// Forced sends only need a connection; normal ones also need the adapter not to be
			// stopped, so new photos are skipped while it is stopped.
			if ((isForcePlay && mWPSAdapterClient.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED)
					|| (mWPSAdapterClient.getStatus() != WPSManager.STATUS.STATUS_DISCONNECTED
						&& mWPSAdapterClient.getStatus() != WPSManager.STATUS.STATUS_STOP)) {
			
				Bitmap bm = null;
				
				try{
					// An empty path, as from a "send" before any photo, and any exception while
					// decoding both fall back to the quick-guide bitmap.
					if (mPath.length() > 0) {
						bm = getBitmapFromFilePath(mPath);
					} else {
						bm = genQuickGuidBitmap();
					}
				}catch (Exception e) {
					e.printStackTrace();
					bm = genQuickGuidBitmap();
				}
					StartPlayImage(bm, mSplit);
				}
			else{
				Log.w("AWSENDER", "ShotAndShow mode is pause so don't send image out");
			}
		}
	}
	
	/**
	 * Builds the ongoing, non-clearable notification and a PendingIntent for ShotAndShowFragment,
	 * and fetches mNotificationManager, which onDestroy uses to cancel SERVICE_NOTIFICATION_ID.
	 */
	public void setNotificationContent() {
		contentTitle = getString(R.string.app_title_name) + " " + getString(R.string.STR_IDX_SCREEN_IS_RUNNING);
    	contentText1 = getString(R.string.STR_IDX_SCREEN_TAP_TO_RETURN_TO) + " " + getString(R.string.app_title_name);
    	contentText2 = getString(R.string.STR_IDX_NOTIFICATION_SENDING_PHOTO);
    	contentText3 = getString(R.string.STR_IDX_NOTIFICATION_SENDING_PHOTO_FINISHED);
    	
	    notification = new Notification(R.drawable.notification, getString(R.string.app_title_name) + " " + getString(R.string.STR_IDX_SCREEN_IS_RUNNING), System.currentTimeMillis());
    	notification.flags = Notification.FLAG_ONGOING_EVENT;
    	notification.flags |= Notification.FLAG_NO_CLEAR;
    	
    	mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

    	notificationIntent = new Intent(this, ShotAndShowFragment.class);
    	contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

	}

	private class PhotosObserver extends ContentObserver {		
		public PhotosObserver() {
			// With no Handler, onChange runs on the thread that delivers the notification, so the
			// slow decode is posted to mPlayImageHandler instead of running here.
			super(null);
		}

		
		@Override
		public boolean deliverSelfNotifications() {
			Log.d("AWSENDER", "CheckNewAddedPhotoService::PhotosObserver deliverSelfNotifications()");
			return super.deliverSelfNotifications();
		}

		@Override
		public void onChange(final boolean selfChange, Uri uri) {
			// The default onChange(boolean, Uri) forwards to onChange(boolean), where the
			// filtering runs, so the URI itself is not used.
			super.onChange(selfChange, uri);
			
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			
			Media m = readFromMediaStore(getApplicationContext(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			if (m == null) {
				return;
			}
			Log.i("AWSENDER", "CheckNewAddedPhotoService::PhotosObserver::onChange " + m.file.getPath() + " exist = " + m.file.exists() + " selfChange = " + selfChange);
			
			int lstIdxSlash;
			String dirName;
			String fileNameExtInFolder;
			String szPath = m.file.getPath();
		
			// Example "/storage/emulated/0/DCIM/Camera/IMG_1.jpg": dirName
			// "/storage/emulated/0/DCIM/Camera", fileNameExtInFolder "IMG_1.jpg", and fileNameOnly
			// holds the extension "jpg".
			lstIdxSlash = szPath.lastIndexOf("/");
			dirName = szPath.substring(0, lstIdxSlash);
			fileNameExtInFolder = szPath.substring(lstIdxSlash + 1);
			String fileNameOnly = szPath.substring(szPath.lastIndexOf(".")+1);
			if (fileNameExtInFolder.toLowerCase().equals("flashannotate.jpg")) {
				Log.w("AWSENDER", "CheckNewAddedPhotoService::PhotosObserver::onChange it's samsung note flash temp photo skip it!!!!!!!!");
				return;
			}
			// Only folders whose lowercased path contains the configured screenshot or camera path
			// or one of the listed keywords are sent; all others are ignored.
			if (dirName.toLowerCase().contains(MOPGlobal.m_ScreenShotPath.toLowerCase())
					|| dirName.toLowerCase().contains(MOPGlobal.m_CameraPath.toLowerCase())
					|| dirName.toLowerCase().contains("dcim") || dirName.toLowerCase().contains("camera") 
					|| dirName.toLowerCase().contains("picture") || dirName.toLowerCase().contains("screenshots")
					|| dirName.toLowerCase().contains("screencap")) {
			
				// A path equal to the last one sent is skipped, so repeated notifications for one
				// photo send it once.
				if(m_szCurMediaPath.equals(m.file.getPath())){
					Log.w("AWSENDER","CheckNewAddedPhotoService::PhotosObserver::onChange the photo is the same as previous so skip it!!!!!");
					return;
				}
				if(!(fileNameOnly.contains("png") || fileNameOnly.contains("jpg")|| fileNameOnly.contains("jpeg"))){
					return;
				}
				// Stored before posting so that a later "send" command replays this photo.
				m_szCurMediaPath = m.file.getPath();
			    PlayImageRunnable r = new PlayImageRunnable(m_szCurMediaPath, mWPSAdapterClient.getCurrentSplitArea());
			    r.setForcePlay(false);
			    mPlayImageHandler.post(r);
			}
		}
	}
	
	public void stopPlayDoc() {
		Log.i("AWSENDER", "CheckNewAddedPhotoService:: stopPlayDoc()");
		mWPSAdapterClient.StopPlayImage();
	}

	public static int calculateInSampleSize(int bmWidth, int bmHeight,
			int reqWidth, int reqHeight) {
		/* calculate inSampleSize, avoid OOM */
		Log.d("AWSENDER","bmWidth = "+bmWidth+" bmHeight = "+bmHeight+" reqWidth = "+reqWidth+" reqHeight = "+reqHeight);
		
		int inSampleSize = 1;
		
		// 4000x3000 against 1280x720: 12,000,000 > 921,600, landscape so round(3000/720) =
		// round(4.17) = 4, already even. 3264x2448 gives round(3.4) = 3, raised to 4. Portrait
		// 3000x4000 uses the width: round(3000/1280) = 2.
		if (bmWidth * bmHeight > reqWidth * reqHeight) {
			// Calculate ratios of height and width to requested height and width
			if (bmWidth > bmHeight) {
				inSampleSize = Math.round((float) bmHeight / (float) reqHeight);
			}
			else
				inSampleSize = Math.round((float) bmWidth / (float) reqWidth);

			// round an odd inSampleSize up to the next even value
			if (inSampleSize >= 1 && inSampleSize % 2 != 0)
				inSampleSize += 1;
		}
		return inSampleSize;
	}
	
}
