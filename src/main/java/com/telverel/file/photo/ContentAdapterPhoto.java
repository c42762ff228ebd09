/*
 * Builds gallery and list rows for photos and videos in six modes, selected by the type constants.
 * Each constructor uses the type to decide whether the data list is stored as photoImageId,
 * videoImageId or data. getCount, getItem and getView pick one of those fields from the same type.
 * Decoding and display are handed to an ImageLoader built from the same list and type, and getView
 * only asks it to draw after startToLoadImage has turned displayFlag on. Per-position rotation
 * angles are kept in rotateAngle and passed to the loader in the viewer modes. release stops
 * loading and frees the loader, the lists and the zoom view.
 */
package com.telverel.file.photo;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telverel.file.ImageId;
import com.telverel.file.ImageLoader;
import com.telverel.file.video.VideoInfoList;
import com.telverel.mirrorop.presenter.R;
import com.telverel.wifidocutil.CusImageView;
import com.telverel.zoomgallery.ZoomImageView;

import java.util.List;

public class ContentAdapterPhoto extends BaseAdapter{
	
	/**
	 * The inflater is static, so all adapters share it, and each constructor reassigns it from its
	 * own activity.
	 */
	private static LayoutInflater inflater = null;
    /**
     * rotateAngle holds one angle in degrees per position. setImageRotate keeps each value
     * strictly between -360 and 360.
     */
    public  int[] rotateAngle = null;
    public List<String> names;
	public List<String> items;
	private Activity activity;
	public List<String> data;
	public List<VideoInfoList> videoImageId;
	public List<ImageId> photoImageId;  
    public ImageLoader imageLoader ;
    private int m_Type = 0;
    private int mThumbVisibility = View.GONE;
    private boolean displayFlag = false;
    private Boolean lowNumFlag;

    // ZoomImageView size setting	   
    int  m_GalleryWidth = 0;
    int  m_GalleryHeight = 0;

    /**
     * This 1920x1080 bound is passed to ImageLoader only in PHOTO_ID_VIEWER mode; the file viewer
     * passes 0, 0 instead.
     */
    int  mPhotoUpBoundWidth = 1920;
    int  mPhotoUpBoundHeight = 1080;

    public static final int PHOTO_FILE_THUMBNAILS = 0;
	public static final int PHOTO_FILE_VIEWER = 1;
	public static final int PHOTO_ID_THUMBNAILS = 2;
	public static final int VIDEO_ID_THUMBNAILS = 3;
	public static final int PHOTO_ID_VIEWER = 4;
	public static final int VIDEO_FILE_VIEWER = 5;
	
	/**
	 * mSelectedTimes stays 0 until setCurrentSelectedItem is first called. Until then no row is
	 * drawn activated, even though mSelectedPosition starts at 0.
	 */
	int  mSelectedPosition = 0;
	int  mSelectedTimes = 0;

    private static final String AWSENDER = "AWSENDER";
    
    PhotoGenDone m_photoGenDoneListener = null;

    ZoomImageView zoomImageView = null;
    
    /**
     * setPhotoGenDoneListener passes this callback straight to the ImageLoader; the adapter does
     * not keep it.
     */
    public interface PhotoGenDone 
    {
		
	   public void onPhotoGenDone (String tag, final ImageView imageView);

    }
    
    public ContentAdapterPhoto(Activity a, List<?> data, List<String> items,
    		int type, int flag) throws Exception
    {
    	
    	if (this.m_Type == PHOTO_ID_VIEWER || this.m_Type == PHOTO_FILE_VIEWER)
    		throw new Exception("it only support thumbnails");

        activity = a;
        this.items = items;
        this.m_Type = type;
    	
        // With a null list, no loader or rotation array is created; only a warning is logged.
        if(data != null)
        {
        	rotateAngle = new int[data.size()];
        	
        	imageLoader = new ImageLoader(activity.getApplicationContext(),flag,data,type);
        
        	// These casts are unchecked, so a list with the wrong element type only fails later,
        	// with ClassCastException when an item is read.
        	if(m_Type == PHOTO_ID_THUMBNAILS)
                this.photoImageId = (List<ImageId>) data;
        	else if(m_Type == VIDEO_ID_THUMBNAILS || m_Type == VIDEO_FILE_VIEWER)
        		this.videoImageId = (List<VideoInfoList>) data;
            else
            	this.data = (List<String>)data;        	
        }
        else
        {
            Log.w(AWSENDER, "ContentAdapterPhoto:: data list is null.");
        }
        
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
         
        // The first HelloGallery attribute is read as a resource id, with 0 if it is unset. The
        // TypedArray is recycled straight away.
        TypedArray a_typed = a.obtainStyledAttributes(R.styleable.HelloGallery);
        mGalleryItemBackground = a_typed.getResourceId(0, 0);
        a_typed.recycle();

		// Both constructors set lowNumFlag. getView unboxes it for PHOTO_ID_THUMBNAILS, so it
		// must be set before those rows are drawn.
		getDisplayMetrics(activity);
    }
    
    // Constructor with ZoomImageView size setting
   
    public ContentAdapterPhoto(Activity   a,
    		                   List<?>    data,
    		                   List<String>  items,
    		                   int        type,
    		                   int        flag,
    		                   int        itemWidth,
    		                   int        itemHeight)
    {
    	
        activity = a;
        // These sizes are applied to each ZoomImageView that getView creates in the viewer modes.
        this.m_GalleryWidth = itemWidth;
        this.m_GalleryHeight = itemHeight;

        this.items = items;
        this.m_Type = type;
    	
        
        if(data != null)
        {
        	imageLoader = new ImageLoader(activity.getApplicationContext(),flag,data,type);
            rotateAngle = new int[data.size()];
            
        	// In this constructor both photo-id types go into photoImageId; every other type, the
        	// video types included, goes into data.
        	if(m_Type == PHOTO_ID_THUMBNAILS || m_Type == PHOTO_ID_VIEWER)
        		this.photoImageId = (List<ImageId>) data;
            else
            	this.data = (List<String>)data;        	
        }
        else
        {
            Log.w(AWSENDER, "ContentAdapterPhoto:: data list is null.");
        }
        
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
         
        TypedArray a_typed = a.obtainStyledAttributes(R.styleable.HelloGallery);
        mGalleryItemBackground = a_typed.getResourceId(0, 0);
        a_typed.recycle();

        getDisplayMetrics(activity);
    }
      
    /**
     * The new size only affects rows that getView creates after this call.
     */
    public void setGalleryWidthAndHeight(int itemWidth,int itemHeight)
    {
    	
    	this.m_GalleryWidth = itemWidth;
        this.m_GalleryHeight = itemHeight;

    }
    
    public void setImageRotate(int index ,int angle)
    {	
    	// An empty array, as left by an empty list at construction, is sized again from the list
    	// that matches the type.
    	if (rotateAngle.length == 0)
    		if(m_Type == PHOTO_ID_THUMBNAILS || m_Type == PHOTO_ID_VIEWER)
    			rotateAngle = new int[photoImageId.size()];
    		else
    			rotateAngle = new int[data.size()];
    	
    	try 
    	{
    		// For example, 270 plus 180 gives 450 % 360 = 90. Java's % keeps the sign, so -90
    		// stays -90. An index out of range is logged and ignored.
    		rotateAngle[index] =  rotateAngle[index] + angle;
    		rotateAngle[index] = rotateAngle[index] % 360;
    					
    		Log.i(AWSENDER, "ContentAdapterPhoto::setImageRotate index = " + index + " angle = " + rotateAngle[index]);
    	}
    	catch (Exception e)
    	{
    		Log.e(AWSENDER, "ImageLoader setImageRotate " + e);
    	}
    }
    
    
    public void setPhotoGenDoneListener(PhotoGenDone l)
    {	
    	imageLoader.setPhotoGenDoneListener(l);
    }
    	
    public void setThumbSubTitleVisibility(int visibility)
    {
    	mThumbVisibility = visibility;
    }
    
    /**
     * Loading is off by default, so rows are built without images until this is called.
     */
    public void startToLoadImage()
	{
		displayFlag = true ;
	}
	
	public void stopToLoadImage()
	{
		displayFlag = false ;
	}
	
    public int getCount() 
    {
    	if(m_Type == PHOTO_ID_THUMBNAILS || m_Type == PHOTO_ID_VIEWER)   
    		return photoImageId.size();
    	else if(m_Type == VIDEO_ID_THUMBNAILS || m_Type == VIDEO_FILE_VIEWER)
    		return videoImageId.size();
    	else
    		return data.size();
    }

    public Object getItem(int position) 
    {
    	if(m_Type == PHOTO_ID_THUMBNAILS || m_Type == PHOTO_ID_VIEWER)   
    		return photoImageId.get(position);
    	else if(m_Type == VIDEO_ID_THUMBNAILS || m_Type == VIDEO_FILE_VIEWER)
    		return videoImageId.get(position);
    	else
    		return data.get(position);
    	
    }

    public long getItemId(int position) 
    {
        return position;
    }
    
  
    public void addBitmapToCatch(int position)
	{
    	// The file viewer caches without a size bound; PHOTO_ID_VIEWER caches within 1920x1080.
    	// Every other type does nothing.
    	if(m_Type== PHOTO_FILE_VIEWER)
			imageLoader.addBitmapToCach(data.get(position), 0, 0, 0, 0);
    	else if (m_Type== PHOTO_ID_VIEWER)
    		imageLoader.addBitmapToCach(photoImageId.get(position).originalPath, mPhotoUpBoundWidth, mPhotoUpBoundHeight, 0, 0);
    	
	}
    
    public int getBitmapRoatationAngle(int position)
	{
    	// After release sets rotateAngle to null, or while the array is empty, every position
    	// reports 0.
    	if(rotateAngle != null && rotateAngle.length > 0)
    	return rotateAngle[position];
    	else
    		return 0;
	}
    
    public void setCurrentSelectedItem(int position)
    {
    	Log.i(AWSENDER, "ContentAdapterPhoto::setCurrentSelectedItem() position = " + position);
    	mSelectedPosition = position;
    	// Each call raises the count, so from the first call on, the row at mSelectedPosition is
    	// drawn activated.
    	mSelectedTimes++;
    }
    
    int mGalleryItemBackground;
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
	{
    	           
        View vi=convertView;
        // A new holder and a freshly inflated view are made on every call; convertView is only
        // returned in PHOTO_ID_VIEWER mode.
        ViewHolder holder = new ViewHolder();
        
    	try
    	{
    	if(m_Type == PHOTO_FILE_THUMBNAILS)
        {
        	vi = inflater.inflate(R.layout.vitali_galleryitem, null);
        	holder.text = "";
            holder.tv = (TextView) vi.findViewById(R.id.pageText);            
            holder.image = (CusImageView)vi.findViewById(R.id.image);
            
            if (position == mSelectedPosition && mSelectedTimes > 0)
            {
            	vi.setActivated(true);
            	vi.setSelected(true);
            }
            else
            {
            	vi.setActivated(false);
            	vi.setSelected(false);
            }                
         	vi.setTag(holder);

            String[] tmp = data.get(position).split("/"); 
           
            // For example, "/sdcard/a/b.jpg" splits into "", "sdcard", "a", "b.jpg", so
            // holder.text becomes "b.jpg".
            holder.text = tmp[tmp.length-1];
            
            holder.image.setTag("filethumb");
            holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        	// The label is 1-based: position 0 is shown as "P.1".
        	holder.tv.setText("P." + (position + 1));
        	holder.tv.setVisibility(mThumbVisibility);
        	
        	 if(displayFlag )    	
            imageLoader.DisplayImage(data.get(position), activity, holder.image
            		, 0, 0, null, position, mSelectedPosition, 0);
        }
        else if(m_Type == PHOTO_ID_THUMBNAILS)
        {
        	if(lowNumFlag==true)
        	{
        		// This layout is used only for the exact display widths that getDisplayMetrics
        		// lists.
        		vi = inflater.inflate(R.layout.vitali_pic_item_for_wvga, null);
        	}
        	else
        	{
        		vi = inflater.inflate(R.layout.vitali_pic_item, null);
        	}	

            if (position == mSelectedPosition && mSelectedTimes > 0)
                vi.setActivated(true);
            else
            	vi.setActivated(false);
        	

        	holder.text = "";
            holder.tv =(TextView)vi.findViewById(R.id.pageText);
         
            holder.image = (CusImageView)vi.findViewById(R.id.image);
        
         	holder.image.setTag("photothumb");
         	holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			holder.tv.setText("P." + (position + 1));
			holder.tv.setVisibility(mThumbVisibility);                    

			vi.setTag(holder);                          

            if(displayFlag)
           	imageLoader.DisplayImage(photoImageId.get(position).originalPath, activity, holder.image
           			, 0, 0, photoImageId, position, mSelectedPosition, 0);
            
        }
        else if(m_Type == PHOTO_FILE_VIEWER)
        {
        	vi = inflater.inflate(R.layout.vitali_zoom_view, null);                       
        	holder.text = "";
            holder.pb = (ProgressBar) vi.findViewById(R.id.progressBar_loading);
       
            ZoomImageView ziv = (ZoomImageView) vi.findViewById(R.id.image);
            zoomImageView = ziv;
            // Setting ZoomImageView size	
            ziv.setSize(m_GalleryWidth,m_GalleryHeight); 

            ziv.setBackgroundResource(R.color.Transparent);

            imageLoader.clearPhotoQueue(2);
            holder.image = ziv;
            holder.pb.setVisibility(View.VISIBLE);
           	vi.setTag(holder);

                     
            
           	// An array left empty at construction is sized here so that rotateAngle[position] can
           	// be read.
           	if (rotateAngle.length == 0)
           		rotateAngle = new int[data.size()];
           	
            if(displayFlag)
           	imageLoader.DisplayImage(data.get(position), activity, ziv
           			, 0, 0, null, position, mSelectedPosition, rotateAngle[position]);
        }
		else if(m_Type == PHOTO_ID_VIEWER)
        {
        	vi = inflater.inflate(R.layout.vitali_zoom_view, null);                       
        	holder.text = "";
            holder.pb = (ProgressBar) vi.findViewById(R.id.progressBar_loading);
           
            // A recycled view is returned as it is, so it keeps the image it already shows and is
            // not bound to the new position.
            if(convertView != null)
            {
            	return convertView;
            }	
            
            ZoomImageView ziv = (ZoomImageView) vi.findViewById(R.id.image);
            zoomImageView = ziv;
            // Setting ZoomImageView size
            ziv.setSize(m_GalleryWidth,m_GalleryHeight); 
            
            ziv.setBackgroundResource(R.color.Transparent);

            imageLoader.clearPhotoQueue(2);

            holder.image = ziv;
            holder.pb.setVisibility(View.VISIBLE);
           	vi.setTag(holder);

           	if (rotateAngle.length == 0)
           		rotateAngle = new int[photoImageId.size()];
           	
            // Unlike the file viewer, this call passes the 1920x1080 bound as well as the
            // position's current rotation.
            if(displayFlag)
           	imageLoader.DisplayImage(photoImageId.get(position).originalPath, activity, ziv
           			, mPhotoUpBoundWidth, mPhotoUpBoundHeight, photoImageId, position, mSelectedPosition, rotateAngle[position]);
        }
		else if(m_Type == VIDEO_ID_THUMBNAILS)
		{		
			vi = inflater.inflate(R.layout.pic_item, null);
			holder.text = "";
			holder.tv = (TextView)vi.findViewById(R.id.pageText);
			holder.image = (CusImageView) vi.findViewById(R.id.image);
			holder.image.setTag("videothumb");
			holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);

			
			holder.tv.setText(videoImageId.get(position).title);
        	holder.tv.setVisibility(mThumbVisibility);
        	holder.tv.setSingleLine();
			
            if (position == mSelectedPosition && mSelectedTimes > 0)
                vi.setActivated(true);
            else
            	vi.setActivated(false);
            
            vi.setTag(holder);
			
            if(displayFlag)
           	imageLoader.DisplayImage(videoImageId.get(position).filePath, activity, holder.image
           			, 0, 0, videoImageId, position, mSelectedPosition, 0);
            	
		}
		else if(m_Type == VIDEO_FILE_VIEWER)
		{		

			vi = inflater.inflate(R.layout.vitali_video_list_view, null);                       
        	holder.text = "";
        	
         	holder.tv = (TextView) vi.findViewById(R.id.tv_thumbnail_title);
        	holder.image = (ImageView) vi.findViewById(R.id.img_thumbnail);
			holder.txtv = (TextView) vi.findViewById(R.id.tv_thumbnail_info);

			holder.image.setTag("videothumb");
        	holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			
        	holder.tv.setText(videoImageId.get(position).title);
        	holder.tv.setVisibility(mThumbVisibility);
			holder.tv.setSingleLine();

			holder.txtv.setText(videoImageId.get(position).duration);
        	holder.txtv.setVisibility(mThumbVisibility);
			
			vi.setTag(holder);
			
            if(displayFlag)
           	imageLoader.DisplayImage(videoImageId.get(position).filePath, activity, holder.image
           			, 0, 0, videoImageId, position, mSelectedPosition, 0);
            
            
            if (position == mSelectedPosition && mSelectedTimes > 0)
                vi.setActivated(true);
            else
            	vi.setActivated(false);
            
		}
    	}
    	catch (Exception e)
    	{
    		// Any exception while building a row is logged, and getView returns null for that
    		// position.
    		e.printStackTrace();
    		Log.w(AWSENDER, "ContentAdapterPhoto::getView " + e);
    		return null;
    	}
    	
        return vi;
    }
    
    public class ZoomImageViewHolder
	{
		public ZoomImageView ziv = null;
	}

    public class ViewHolder {
        public String text;      
        public ImageView image;
        public TextView tv;
        public TextView txtv;
        public ProgressBar pb;
    }
    
    /**
     * The matrix fits the bitmap inside w by h without stretching it, then centres it. For
     * example, a 200x100 bitmap in 400x400 gives s = min(2, 4) = 2, a 400x200 result, and a
     * translation of (0, 100).
     */
    public Matrix getBgMatrix(int w, int h, Bitmap bm) {
        float scaleW = (float)w/bm.getWidth();
        float scaleH = (float)h/bm.getHeight();
        float s = Math.min(scaleW, scaleH);
        float scaledWidth = s*bm.getWidth();
        float scaledHeight = s*bm.getHeight();
            Matrix matrix = new Matrix();
        matrix.setScale(s, s);
            matrix.postTranslate((w-scaledWidth)/2, (h-scaledHeight)/2);
            return matrix;
     }
    
    public void release()
    {
    	// Loading is turned off first, so any getView call after release asks the loader for
    	// nothing.
    	stopToLoadImage();
    	
		if (zoomImageView != null)
		  zoomImageView.setImageBitmap(null);
		  
		if (imageLoader != null)
			imageLoader.releaseAllMemory();
		
		rotateAngle = null;
		
		// The lists are cleared in place, and the constructors stored the caller's references, so
		// the caller's data and items lists are emptied too.
		if(data != null) {
			  data.clear();
		  }
		  
		  if(items != null)
		  {
			  items.clear();
		  }
		  
		  if(imageLoader != null)
		  {
			  imageLoader.release();
			  imageLoader.clearCache(); 
		  }
		  
    }
    
    public void setFolderThumbnail(ImageView img){
    	
    	// For PHOTO_ID_THUMBNAILS the first photo is drawn, so an empty list throws here.
    	// VIDEO_FILE_VIEWER shows the folder icon, and other types leave img unchanged.
    	switch(m_Type){
    	
    	case PHOTO_ID_THUMBNAILS:	
    		imageLoader.DisplayImage(photoImageId.get(0).originalPath, activity, img, 0, 0, photoImageId, 0, mSelectedPosition, 0);
    		
    		break;
    	   		   			
    	case VIDEO_FILE_VIEWER:
    		img.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(),R.drawable.icon_folder)); //hint icon

    		break;
    	
    	}
    }
    
	private void getDisplayMetrics(Activity act){
		
		DisplayMetrics metrics = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		// Only these exact widths set lowNumFlag to true; any other width, such as 720, sets it to
		// false. widthPixels is the current display width, so the result depends on orientation.
		switch(metrics.widthPixels){
		case 480:
			lowNumFlag = true;
			break;
		case 540:
			lowNumFlag = true;
			break;
		case 800:
			lowNumFlag = true;
			break;
		case 854:
			lowNumFlag = true;
			break;  
		case 960:
			lowNumFlag = true;
			break;  
		default:
			lowNumFlag = false;
			break;
		
		}
		
	}
    
}
