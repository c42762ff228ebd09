/*
 * Loads thumbnails and scaled bitmaps for image views off the UI thread and keeps them in a map
 * keyed by URL or path. DisplayImage either shows a cached bitmap at once or pushes a request onto
 * a stack. A single background loader thread pops the newest request, builds the bitmap according
 * to the photo type chosen at construction, and posts it to the UI thread, where an optional
 * listener is notified. Rotation angles per URL are kept in a shared map that the bitmap helper
 * reads.
 */
package com.telverel.file;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.ImageView;

import com.telverel.file.photo.ContentAdapterPhoto;
import com.telverel.file.video.VideoInfoList;
import com.telverel.mirrorop.presenter.R;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

public class ImageLoader
{
	private int size = 0;
	private Context mContext;
	/**
	 * Shared between the UI thread, the loader thread and the threads started by addBitmapToCach,
	 * hence the synchronized wrapper; keys are the URL or original path carried by each request.
	 */
	public Map<String, Bitmap> cache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	/**
	 * Latest angle requested for each URL, updated by DisplayImage and passed to bitmapGen; it is
	 * a plain map, and releaseAllMemory sets it to null.
	 */
	public HashMap<String,Integer> cacheRotateAngle = new HashMap<String, Integer>();
	public ArrayList<ImageId> m_imageIdArrayList = new ArrayList<ImageId>();
	public ArrayList<VideoInfoList> m_imageIdArrayListVideo = new ArrayList<VideoInfoList>();
	public ArrayList<String> urlList = new ArrayList<String>();
	ExifInterface exifReader;
	String TAG = "AWSENDER";
	ContentAdapterPhoto.PhotoGenDone m_photoGenDoneListener = null;
	/**
	 * Selects both which list the constructor fills and how the loader builds bitmaps; types 3 and
	 * 5 produce video thumbnails.
	 */
	int m_PhotoType = 0;
	int m_cache_num = 0;
	/**
	 * Last bitmap built or fetched by the loader thread; it can be the same object as a cache
	 * entry.
	 */
	Bitmap mBmp = null;
	private BitmapUtil mBitmapUtil = null;;
	/**
	 * mList must hold ImageId items for types 2 and 4 and VideoInfoList items for types 3 and 5,
	 * or the cast throws; only the string branch tolerates a null list. The field initializer
	 * creates the loader thread but does not start it; the first queued request starts it.
	 */
	public ImageLoader(Context context, int typed,  List<?> mList , int photoType)
	{
		photoLoaderThread.setPriority(4);
		size = typed;
		mContext = context;
		m_PhotoType = photoType;
		mBitmapUtil = BitmapUtil.getInstance();
		if (m_PhotoType == 2
				|| m_PhotoType == 4) {
			for (int i = 0; i < mList.size(); i++) {
				m_imageIdArrayList.add((ImageId) mList.get(i));
			}
		} else if (m_PhotoType == 3
				|| m_PhotoType == 5) {
			for (int i = 0; i < mList.size(); i++) {
				m_imageIdArrayListVideo.add((VideoInfoList) mList.get(i));
			}
		} else {
			if (mList != null) {
				for (int i = 0; i < mList.size(); i++)
					urlList.add((String) mList.get(i));
			}
		}
	}
    public void DisplayImage(String url,  Activity activity, ImageView imageView , int imageWidth, int imageHeight , List<?> mList , int position , int selectedPosition , int angle)
    {
    	// The angle is recorded even when the bitmap is already cached, in which case the cached
    	// bitmap is shown as it is and the new angle only affects later decodes.
    	if(cacheRotateAngle.containsKey(url))
    	{
    		if(cacheRotateAngle.get(url) !=  angle)
    		{
    			cacheRotateAngle.remove(url);
    			cacheRotateAngle.put(url, new Integer(angle));
    		}
    	}
    	else
    	{
    		cacheRotateAngle.put(url, new Integer(angle));
    	}
    	if(cache.containsKey(url))
    	{   	
    		imageView.setImageBitmap(cache.get(url));
    	}else
    	{      
            // For type 1 only the selected position is decoded; with position 3 and
            // selectedPosition 5, nothing is queued and the view keeps its current image.
            if (m_PhotoType == 1)
            {
            	if (position == selectedPosition) {

            		Log.i(TAG,"ImageLoader::PhotoLoader the position is selected so let's gen it ");
            		queuePhoto(url, activity, imageView, imageWidth, imageHeight, position, angle);
            	} else {
            		Log.w(TAG,"ImageLoader::PhotoLoader the position is not selected");
            	}
            }
            else
            {
                queuePhoto(url, activity, imageView, imageWidth, imageHeight, position, angle);
            }
    	}
    }
	private void queuePhoto(String url, Activity activity,  ImageView imageView, int imageWidth ,  int imageHeight ,int position , int angle)
	{
		// Dropping older requests for the same view keeps a reused view from being painted with a
		// stale image after its newer request.
		photosQueue.Clean(imageView);
		PhotoToLoad p = new PhotoToLoad(url, imageView, imageWidth , imageHeight , position , angle);
		synchronized(photosQueue.photosToLoad)
		{
		    // The stack makes the newest request the next one popped, so the most recently
		    // requested view loads first.
		    photosQueue.photosToLoad.push(p);
		    photosQueue.photosToLoad.notifyAll();
		}
		// The thread is started only from the NEW state; once it has ended after release(), it is
		// not started again and later requests stay queued.
		if(photoLoaderThread.getState() == Thread.State.NEW)
		    photoLoaderThread.start();
	}   
	   public void clearCache()
	    {
	        int k = 0;
	        // remove(k--) keeps the index on the element that slides into place, so every non-null
	        // entry is released and removed; the final clear also drops null entries.
	        for(k=0 ; k < photosQueue.photosToLoad.size() ; k++)
	        {
	            if( photosQueue.photosToLoad.get(k) != null)
	            {
	                photosQueue.photosToLoad.get(k).releaseImageView();
	                photosQueue.photosToLoad.remove(k--);
	            }
	        }
	        photosQueue.photosToLoad.clear();
	        // Only bitmaps whose keys appear in urlList or as original paths in the ImageId list
	        // are recycled before removal; other entries, such as video thumbnails, are just
	        // dropped by the final clear.
	        if(cache.size() >0)
	        {
	        	if(urlList != null)
	        	{
		            for(k = 0 ; k < urlList.size()  ; k++)
		            {
		                String tmpUrl = urlList.get(k);
		                if(cache.get(tmpUrl) != null)
		                {
		                    cache.get(tmpUrl).recycle();     
		                    cache.remove(tmpUrl);
		                }
		            }
	            }
	        	if (m_imageIdArrayList != null) {
	    			for (k = 0 ; k < m_imageIdArrayList.size() ; k++) 
	    			{
	    				String tmpUrl = m_imageIdArrayList.get(k).originalPath;
	    				if (cache.get(tmpUrl) != null) {
	    					cache.get(tmpUrl).recycle();
	    					cache.remove(tmpUrl);
	    				}
	    			}
	        	}
	        }
	        
	        cache.clear();
	    }
	   public void clearPhotoQueue()
	    {
	        photosQueue.photosToLoad.clear();
	    }
	   public void clearPhotoQueue(int num)
	   {
		   // Index 0 is the oldest request, so this removes from the bottom until num remain. With
		   // 10 queued and num 3, the 7 oldest lose their views and the 3 newest stay; if num is
		   // at least the size, nothing is removed.
		   for(int k =0 ; k < photosQueue.photosToLoad.size()-num; )
	        {
	            photosQueue.photosToLoad.get(k).releaseImageView();
	            photosQueue.photosToLoad.remove(k);
	        }
	   }
	    public boolean clearCacheFromUrl(String url)
	    {
	        boolean bFind = false;
	        if(cache.get(url)!=null)
	        {
	        	Log.d(TAG, "ImageLoader::clearCacheFromUrl clearCacheFromUrl url = " + url );
	        	// The bitmap is recycled before removal, so any view still drawing it must be
	        	// given another image first; the method returns true only when an entry was
	        	// present and removed.
	        	cache.get(url).recycle();
	        	if(cache.remove(url)!=null)
	        	{
	        		bFind = true;
	        	}
	        }
	        return bFind;
	    }
	   /**
	    * After this call cacheRotateAngle, urlList and the ImageId list are null, so DisplayImage
	    * must not be called on this instance again; the loader thread keeps running until
	    * release().
	    */
	   public void releaseAllMemory()
	    {
	        clearPhotoQueue();
	        clearCache();
	        if(mBmp != null)
	        {
	        	Log.e(TAG, "ImageLoader::mBmp is not null , recycle action");
	        	mBmp.recycle();
	        	mBmp = null;
	        }
	        else
	        {
	        	Log.w(TAG, "ImageLoader::mBmp is null , doesn't do recycle action");
	        }
	        if(m_imageIdArrayList!=null)
	        {
	            m_imageIdArrayList.clear();
	        }
	        if(cacheRotateAngle!=null)
	        {
	            cacheRotateAngle.clear();
	        }
	        if(urlList!=null)
	        {
	            urlList.clear();
	        }
	        
	        m_imageIdArrayList=null;
	        cacheRotateAngle = null;
	        urlList = null;
	    }
	/**
	 * One pending display request: the source to load from, the target view, the requested size,
	 * the list position used for ImageId lookups and the rotation angle.
	 */
	private class PhotoToLoad {
		public String url;
		public ImageView imageView;
		public int imageWidth;
		public int imageHeight;
		public int position;
		public int angle;

		public PhotoToLoad(String u, ImageView i, int width, int height,
				int p, int a) {
			url = u;
			imageView = i;
			imageWidth = width;
			imageHeight = height;
			position = p;
			angle = a;
		}

		/**
		 * Blanks the target view and drops the reference so that a discarded request no longer
		 * holds the view.
		 */
		public void releaseImageView() {
			if (imageView != null) {
				imageView.setImageBitmap(null);
			}
			imageView = null;
		}

		public String getUrl() {
			return url;
		}
	}
	class PhotosQueue
    {
        private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();
        public void Clean(ImageView view)
        {
        	Log.i(TAG, "ImageLoader::PhotosQueue Clean");
        	// This runs under the stack lock. An exception here is logged and the new request is
        	// still queued.
        	try
        	{
        	  synchronized(photosToLoad)
        	  {
	            for(int j=0 ;j<photosToLoad.size();)
	            {
	                if(photosToLoad.get(j).imageView==view)
	                    photosToLoad.remove(j);
	                else
	                    ++j;
	            }
        	  }
        	}catch(Exception ee)
        	{
        		 Log.e(TAG, "ImageLoader::PhotosQueue Clean" + ee);
        	}
        }
    }
	 /**
	  * Returns the MediaStore micro thumbnail for the given image id, or null when none exists;
	  * the caller handles the null.
	  */
	 private Bitmap getThumbnailBitmap(Context context, int id) {
	        // Best-effort tweak of a hidden decoder option; ignored where it does not exist
	        try
	        {
		        Field field = BitmapFactory.Options.class
	                       .getField("inNativeAlloc");
		        field.setBoolean(null, true);
	        }
	        catch (Exception e)
	        {
                           
	        }
	     
	        return MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
	 }
	/**
	 * Synchronized because it writes the shared exifReader field and can be called from the loader
	 * thread and from addBitmapToCach threads. position indexes the ImageId list and must be
	 * within its range.
	 */
	synchronized public Bitmap getThumbByID(int position, int angle) {
		int id = m_imageIdArrayList.get(position).imgId;
		Bitmap bitmap = null;
		try {
			bitmap = getThumbnailBitmap(mContext, id);
			// Falls back to decoding the original file at 90 by 90 when MediaStore has no
			// thumbnail.
			if (bitmap == null)
				bitmap = mBitmapUtil.bitmapGen(m_imageIdArrayList.get(position).originalPath, 90, 90, angle, cacheRotateAngle);
		} catch (OutOfMemoryError ex) {
			Log.e(TAG, "getBitmapById getThumbnailBitmap" + ex);
			return null;
		}

		try {
			exifReader = new ExifInterface(
					m_imageIdArrayList.get(position).originalPath);
		} catch (IOException e) {
			e.printStackTrace();
			// Without readable EXIF data, the thumbnail is returned unrotated.
			return bitmap;
		}
		int orienttag = exifReader.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
		// Tag values 3, 6 and 8 map to 180, 90 and 270 degrees, so tag 6 rotates the thumbnail by
		// 90. Any other value apart from 0 and 1, including the -1 returned when the tag is
		// missing, still calls ChangePicOrientation with 0.
		if ((orienttag != 0) & (orienttag != 1)) {
			int rotate = 0;
			if (orienttag == 8)
				rotate = 270;
			else if (orienttag == 3)
				rotate = 180;
			else if (orienttag == 6)
				rotate = 90;
			bitmap = mBitmapUtil.ChangePicOrientation(bitmap, rotate);
		}
		return bitmap;
	}
   
  

    /**
     * Prefetches a bitmap into the cache on a new thread per call, without displaying it; types
     * other than 1, 2 and 4 produce nothing and only log.
     */
    public void addBitmapToCach(final String url , final int imageWidth ,  final int imageHeight , final int position , final int angle)
    {
    	Thread reSize = new Thread() 
		 {

			@Override
			public void run()
			{
				Bitmap bm = null;
				if (cache.containsKey(url))  
					return;
				if (m_PhotoType == 2)
					bm = getThumbByID(position, angle);
				else if (m_PhotoType == 4)
					bm = mBitmapUtil.bitmapGen(url,  imageWidth ,  imageHeight , angle , cacheRotateAngle);
				else if (m_PhotoType == 1)
					bm = mBitmapUtil.bitmapGen(url, 0, 0, angle , cacheRotateAngle);
	    		
				if(bm != null)
		    		cache.put(url, bm);
		    	else
		    		Log.e(TAG, "ImageLoader::addBitmapToCach url = " + url + " is null" );
			}

		}; reSize.start();
   }
    public void setPhotoGenDoneListener(ContentAdapterPhoto.PhotoGenDone listener)
	{
		m_photoGenDoneListener = listener;
	}
   
    /**
     * Runs on the UI thread through runOnUiThread, since the view may only be changed there. The
     * listener is notified only after a non-null bitmap is set; a null bitmap leaves the view's
     * current image.
     */
    class BitmapDisplayer implements Runnable
    {
        Bitmap bitmap;
        ImageView imageView;
        String url = "";
        public BitmapDisplayer(Bitmap b, ImageView i , String u)
        {
        	bitmap=b;
        	imageView=i;
        	url = u;
        }
        public void run()
        {
            if(bitmap != null)
            {   
            	imageView.setImageBitmap(bitmap);
            	if(m_photoGenDoneListener != null)
            	{
        			m_photoGenDoneListener.onPhotoGenDone(url, imageView);
        		}            	
            }
            else
            	Log.d(TAG, "ImageLoader:: bitmap is null");
            
            
        }
    }
    PhotosLoader photoLoaderThread = new PhotosLoader("Photo loader");
    PhotosQueue photosQueue=new PhotosQueue();
    /**
     * Single worker that serves the stack; it sleeps 100 ms whenever the stack is empty, so a new
     * request can wait up to that long before it is popped.
     */
    class PhotosLoader extends Thread
    {  
    	boolean run = true;  	   
    	public PhotosLoader(String name)
        {  
        	run = true;
        	setName(name); 
        }
    	/**
    	 * Ends the loop after the current request; the check after decoding also keeps a finished
    	 * bitmap from being posted.
    	 */
    	public void kill()
    	{
    		run = false;
    	}
        public void run()
        {
        	// An InterruptedException from the sleep, or any exception outside the per-request
        	// handler, ends the thread without logging.
        	try
        	{
    			while(run)
    			{			
    				if(photosQueue.photosToLoad.size()==0)
    				{
    					TimeUnit.MILLISECONDS.sleep(100);
    					continue;
    				}
    				if(photosQueue.photosToLoad.size()!=0)
    
	                {  
	                    try
	                    {  
	                    	PhotoToLoad photoToLoad;  
	                    	synchronized(photosQueue.photosToLoad)
	                        {
	                            // The pop uses the same lock that queuePhoto and Clean take.
	                            photoToLoad=photosQueue.photosToLoad.pop();
	                        }  
	                        if(cache.containsKey(photoToLoad.url))
	                        {
	                        	Log.i(TAG,"ImageLoader:: the bitmap " + photoToLoad.url +" is already in cache");
	                        	mBmp = cache.get(photoToLoad.url);
	                        }
	                        else
	                        {
	                        	   // Only types 1, 4, 3 and 5 store the result in the cache; type
	                        	   // 0 and type 2 results are displayed but not kept, so the same
	                        	   // request decodes again next time.
	                        	   if (m_PhotoType == 2)
	                        	   {
	                        		   mBmp = getThumbByID(photoToLoad.position, 0);
	                        	   }
	                        	   else if (m_PhotoType == 4)
	                        	   {
	                        		   mBmp = mBitmapUtil.bitmapGen(photoToLoad.url,  photoToLoad.imageWidth ,  photoToLoad.imageHeight , 800 , cacheRotateAngle);
	                        		  
	                        		   if(mBmp != null)
	        		                       	cache.put(photoToLoad.url, mBmp);
	        		               	else
	        		               		Log.w(TAG,  "ImageLoader url = " +  photoToLoad.url + " bm is null ");
	                        	   }
	                        	   else if(m_PhotoType == 0)
	                        	   {
	                        		   mBmp = mBitmapUtil.bitmapGen(photoToLoad.url, photoToLoad.imageWidth, photoToLoad.imageHeight, 0 , cacheRotateAngle);
	                        	   }
	                        	   else if(m_PhotoType == 1)
	                        	   {
	                        		   mBmp = mBitmapUtil.bitmapGen(photoToLoad.url, photoToLoad.imageWidth, photoToLoad.imageHeight, 800 , cacheRotateAngle);
	                        		   if(mBmp != null)
	                        		   		cache.put(photoToLoad.url, mBmp);
	                        		   	else
	                        		   		Log.w(TAG,  "ImageLoader url = " +  photoToLoad.url + " bm is null ");
	                        	   }
	                        	   else if(m_PhotoType == 3 
	                        			  ||m_PhotoType == 5)
	                        	   {
	                        		   mBmp = ThumbnailUtils.createVideoThumbnail(photoToLoad.url,MediaStore.Images.Thumbnails.MICRO_KIND);
	                        		   if(mBmp != null)
		                        	   {
		                        		   cache.put(photoToLoad.url, mBmp);
	                        		   }
	                        		   else
	                        		   {
		                        		   Log.w(TAG,  "ImageLoader url = " +  photoToLoad.url + " bm is null ");
		                        		   // A failed video thumbnail shows a default drawable
		                        		   // that is not cached, so the URL is tried again on its
		                        		   // next request.
		                        		   mBmp=BitmapFactory.decodeResource(mContext.getResources(),R.drawable.vitali_video_list_default);
	                        		   }    		    	  	
	                        	   }	                        	
	                        }
	                      
	                        if(run!=true)
	                        	return;
	                        // The view's context is cast to Activity to post to the UI thread; a
	                        // view from another kind of context throws ClassCastException, which
	                        // the catch below logs.
	                        BitmapDisplayer bd = new BitmapDisplayer(mBmp, photoToLoad.imageView, photoToLoad.url);
	                        ((Activity)photoToLoad.imageView.getContext()).runOnUiThread(bd);  
	                    }
	                    catch(Exception e1)
	                    {
	                    	// A failure in one request is logged and the loop moves on to the
	                    	// next.
	                    	Log.e(TAG, "ImageLoader::PhotosLoader " + e1);
	                    }
	                    catch(OutOfMemoryError ex)
	                    {
	                    	Log.e(TAG, "ImageLoader::PhotosLoader OutOfMemoryError " + ex);
	                    	// On memory exhaustion the map is emptied without recycling, leaving
	                    	// those bitmaps to the garbage collector once no view uses them.
	                    	cache.clear();
	                    }
	                 }
	                 Log.d(TAG, "ImageLoader::PhotosLoader cache size = " + cache.size());
    			}
			}catch(Exception ee)
			{
				
			}
        }  
    }
    /**
     * Stops the loader and recycles the cached bitmaps; because the thread is not restarted, this
     * instance can no longer load new images.
     */
    public void release()
    {
    	Log.i(TAG, "ImageLoader::setPhotoGenDoneListener release photo loader");
    	if(photoLoaderThread != null)
    	{
    		photoLoaderThread.kill();
    	}
    	
    	clearCache();
    	
    }
}
