/*
 * Adapter that shows folders as grid cells or list rows, for photo, document or video folders,
 * chosen by the constants passed to the constructor. getView inflates a layout for the view type,
 * then fills the name, count and image according to the folder type. Photo folders load a picture
 * through Glide with a smaller thumbnail shown first, while document and video folders show a
 * fixed folder icon. Counts for document and video folders come from the per-folder lists given to
 * setFolderFileList, which must line up with info by position. Some rows tied to the external
 * storage root show the device model instead of the folder name.
 */
package com.telverel.file;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telverel.file.photo.PhotoFileGetter;
import com.telverel.mirrorop.presenter.R;
import com.telverel.wifidocutil.CusImageView;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

public class ContentAdapterFolder extends BaseAdapter {
	private Context ctx;
	public static final int VIEW_TYPE_GRIDE_VIEW = 0;
	public static final int VIEW_TYPE_LIST_VIEW = 1;
	public static final int PHOTO_FOLDER = 0;
	public static final int DOCUMENT_FOLDER = 1;
	public static final int VIDEO_FOLDER = 2;
	private int mFolderType = PHOTO_FOLDER;
	private int mViewType = VIEW_TYPE_GRIDE_VIEW;
	private List<FolderInfoList> info;
	/**
	 * This field is static, so every instance uses the inflater from the most recently constructed
	 * adapter.
	 */
	private static LayoutInflater inflater = null;
	int mGalleryItemBackground;	
	private ArrayList<ArrayList<Object>> mFolderFileList;
	private ArrayList<Object> mFolderThumbList;

	private ImageLoader imageLoader;
	
	public ContentAdapterFolder(Context context, List<FolderInfoList> info, int foldType, int viewType) {
		this.ctx = context;
		this.info = info;
		this.mFolderType = foldType;
		this.mViewType= viewType;
		
		try
		{
			inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			TypedArray a = ctx.obtainStyledAttributes(R.styleable.HelloGallery);
			mGalleryItemBackground = a.getResourceId(0, 0);
			a.recycle();
		} catch (Exception e){
			Log.w("AWSENDER", "ContentAdapterFolder::ContentAdapterFolder " +  e);
		}
	}
	
	private static class ViewHolder {
		public TextView tv;
		public ImageView image;
		public TextView count;
	}
	
	@Override
	public int getCount() {
		if (info == null){
			return 0;
		}else{
			return info.size();
		}
	}

	@Override
	public Object getItem(int pos) {
		// Returns the position itself, boxed, not the FolderInfoList entry.
		return pos;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if ( convertView == null ) {
			holder = new ViewHolder();
			// Only the list layout has a count view; in grid mode holder.count stays null, and the
			// count steps below are skipped.
			if (mViewType == VIEW_TYPE_GRIDE_VIEW) {
				convertView = inflater.inflate(R.layout.folder_item_gride, null);
				holder.tv = (TextView)convertView.findViewById(R.id.pageText);
				holder.image = (CusImageView) convertView.findViewById(com.artifex.solib.R.id.image);
				
			} else if (mViewType == VIEW_TYPE_LIST_VIEW) {
				convertView = inflater.inflate(R.layout.vitali_folder_item_list, null);
				holder.tv = (TextView)convertView.findViewById(com.artifex.solib.R.id.text);
				holder.image = (ImageView) convertView.findViewById(com.artifex.solib.R.id.icon);
				holder.count = (TextView)convertView.findViewById(R.id.count);
			}
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Runs on every bind, for new and reused views alike, so the size is set again each time.
		setThumbnailLayout(convertView, holder.image);
		// The first row gets the background with rounded top corners, and every other row gets the
		// plain selector.
		if (position == 0) {
			convertView.setBackgroundResource(R.drawable.vitali_dialog_top_corner_selector);
		} else {
			convertView.setBackgroundResource(R.drawable.vitali_selector_file_field_bg);
		}
		
		holder.tv.setMaxLines(1);
		holder.image.setBackgroundColor(0x00000000);
		
		final FolderInfoList entry = info.get(position);
		
		if (mFolderType == PHOTO_FOLDER) {
			holder.tv.setText(entry.folder_name);
			if (holder.count != null) {
				holder.count.setText(entry.folder_count);
			}
			
			if (info.get(position).folder_path != null && !info.get(position).folder_path.isEmpty()){
				String str = info.get(position).folder_path;
				// Compares the parent part of the path, everything before the last slash, with the
				// storage root, so a path one level under the root shows Build.MODEL instead of
				// the folder name.
				if (str.substring(0, str.lastIndexOf("/")).equalsIgnoreCase(Environment.getExternalStorageDirectory().toString())){
				    holder.tv.setText(Build.MODEL);
				}
			}
			
			String thumbnailID = info.get(position).thumbnailID;
			
			// The ID is resolved to both a thumbnail path and the full file path; Glide shows the
			// thumbnail request while the full image loads into the same view.
			String thumbnailPath = PhotoFileGetter.getThumbnailPathWithID(ctx, thumbnailID, false);
			String filePath = PhotoFileGetter.getFilePathWithID(ctx, thumbnailID, false);
			Glide.with(ctx)
					.load(filePath)
					.thumbnail( 	Glide.with(ctx).
															load(thumbnailPath)
										)
					.into(holder.image);
			
		}else if (mFolderType == DOCUMENT_FOLDER) {
			String [] paths = info.get(position).folder_path.split("/");
			String lastone = paths[paths.length - 1];
			holder.image.setTag(info.get(position).folder_path);
			holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
			holder.image.setImageDrawable(ctx.getResources().getDrawable(R.drawable.icon_folder));
			holder.tv.setText(info.get(position).folder_name);
			if (holder.count != null) {
				// Reads mFolderFileList at the same position, so setFolderFileList must be called
				// with a list aligned to info before any list-mode rows are bound.
				holder.count.setText(""+mFolderFileList.get(position).size());
			}
			if (info.get(position).folder_path != null && !info.get(position).folder_path.isEmpty()){
				String str = info.get(position).folder_path;
				// Unlike the photo branch, this compares the whole path, so only the root folder
				// itself shows Build.MODEL.
				if (str.equalsIgnoreCase(Environment.getExternalStorageDirectory().toString())){
				    holder.tv.setText(Build.MODEL);
				}
			}
		} else if (mFolderType == VIDEO_FOLDER) {
			holder.image.setImageDrawable(ctx.getResources().getDrawable(R.drawable.icon_folder));
			holder.tv.setText(info.get(position).folder_name);
			if (holder.count != null) {
				holder.count.setText(""+mFolderFileList.get(position).size());
			}
		}
		
		return convertView;


	}
	/**
	 * Only photo folders are resized, and both the icon container and the image get the same
	 * dimension, cut to whole pixels by the int cast. The inflated layout must contain iconLayout
	 * as a LinearLayout.
	 */
	private void setThumbnailLayout(View view, ImageView thumnail) {
		if (mFolderType == PHOTO_FOLDER) {
			int listThumbnailLayoutSize = (int)ctx.getResources().getDimension(R.dimen.VITALI_FOLDER_LIST_THUMBNAIL_LAYOUT_SIZE);
			int listThumbnailSize = (int)ctx.getResources().getDimension(R.dimen.VITALI_FOLDER_LIST_THUMBNAIL_LAYOUT_SIZE);
			LinearLayout iconLayout = (LinearLayout) view.findViewById(R.id.iconLayout);
			iconLayout.getLayoutParams().width = listThumbnailLayoutSize;
			iconLayout.getLayoutParams().height = listThumbnailLayoutSize;
			thumnail.getLayoutParams().width = listThumbnailSize;
			thumnail.getLayoutParams().height = listThumbnailSize;

		}
	}
	public void setFolderFileList(ArrayList<ArrayList<Object>> list) {
		this.mFolderFileList = list;
	}
}
