/*
 * Supplies list rows for Dropbox Metadata entries and reuses recycled row views. A FolderMetadata
 * entry gets the folder icon; for a file, DropboxUtil.getMimeType on its name picks the icon. Each
 * row is tagged with a Bundle holding the entry's display path and position, so code handling the
 * row view can read them back. The newest instance sits in a static field until releaseAdapter
 * clears it together with the contents list.
 */
package com.telverel.cloud;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telverel.mirrorop.presenter.R;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.util.List;

public class DropboxAdapter extends BaseAdapter {

	private static final String TAG = "Dropbox adaptor";
	private static DropboxAdapter mDropboxAdapter;
	private List<Metadata> mContents;
	private DropboxUtil mUtil;
	/**
	 * Only used in the constructor's log line.
	 */
	private String mPath;
	private int mBackground;
	private int mIcon_folder;
	private int mIcon_doc;
	private int mIcon_xls;
	private int mIcon_ppt;
	private int mIcon_txt;
	private int mIcon_pdf;
	private int mIcon_img;
	private boolean mIsRoot;
	
	/**
	 * contents must be non-null, because its size is logged immediately. The list is stored by
	 * reference, not copied.
	 */
	public DropboxAdapter(List<Metadata> contents, DropboxUtil util, String path, boolean isShareApp, boolean isRoot) {
		mUtil = util;
		mPath = path;
		mContents = contents;
		mIsRoot = isRoot;
		mDropboxAdapter = this;
		Log.d(TAG, "The number of the dropbox entry is: "+ mContents.size() + " dropbox path: " + mPath);
		mBackground = R.drawable.vitali_selector_file_field_bg;
		mIcon_folder = R.drawable.icon_folder;
		mIcon_doc = R.drawable.icon_doc;
		mIcon_xls = R.drawable.icon_xsl;
		mIcon_ppt = R.drawable.icon_ppt;
		mIcon_txt = R.drawable.icon_txt;
		mIcon_pdf = R.drawable.icon_pdf;
		mIcon_img = R.drawable.icon_img;
	}
	
	/**
	 * Returns null before any adapter is constructed and after releaseAdapter.
	 */
	public static DropboxAdapter getInstance() {
		return mDropboxAdapter;
	}

	@Override
	public int getCount() {
		return mContents.size();
	}

	@Override
	public Metadata getItem(int position) {
		return mContents.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Inflation happens only when no recycled row is passed in, so every per-row setting below
        // has to be reapplied on each call.
        if (vi == null){
            LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vi = inflater.inflate(R.layout.vitali_folder_item_list, null);
		}
        // Recycled views may still carry the top-corner background of the first row
        vi.setBackgroundResource(mBackground);
        if(position == 0 && mIsRoot)
			vi.setBackgroundResource(R.drawable.vitali_dialog_top_corner_selector);
        final ImageView imgView = ((ImageView) vi.findViewById(com.artifex.solib.R.id.icon));
        TextView text = (TextView) vi.findViewById(com.artifex.solib.R.id.text);
        
        final TextView count = (TextView) vi.findViewById(R.id.count);
        // The type check comes first, so a folder named "report.pdf" still gets the folder icon.
        // File types are compared ignoring case. Unlike CloudDriveAdapter, Google Docs native
        // types have no branch here, and an unmatched type sets no icon.
        if (mContents.get(position) instanceof FolderMetadata )
        	imgView.setImageResource(mIcon_folder);
        else if (mUtil.getMimeType(mContents.get(position).getName()).equalsIgnoreCase("image/jpeg")
        		||mUtil.getMimeType(mContents.get(position).getName()).equalsIgnoreCase("image/png")){
            imgView.setImageResource(mIcon_img);
		}
        else if  (mUtil.getMimeType(mContents.get(position).getName()).equalsIgnoreCase("text/plain"))
        	imgView.setImageResource(mIcon_txt);
        else if (mUtil.getMimeType(mContents.get(position).getName()).equalsIgnoreCase("application/pdf"))
        	imgView.setImageResource(mIcon_pdf);
        else if (mUtil.getMimeType(mContents.get(position).getName()).equalsIgnoreCase("application/msword") ||
        		mUtil.getMimeType(mContents.get(position).getName()).equalsIgnoreCase("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) 
        	imgView.setImageResource(mIcon_doc);
        else if (mUtil.getMimeType(mContents.get(position).getName()).equalsIgnoreCase("application/vnd.ms-excel") ||
        		mUtil.getMimeType(mContents.get(position).getName()).equalsIgnoreCase("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"))
        	imgView.setImageResource(mIcon_xls);
        else if (mUtil.getMimeType(mContents.get(position).getName()).equalsIgnoreCase("application/vnd.ms-powerpoint") ||
        		mUtil.getMimeType(mContents.get(position).getName()).equalsIgnoreCase("application/vnd.openxmlformats-officedocument.presentationml.presentation"))
        	imgView.setImageResource(mIcon_ppt);
       
        text.setText(mContents.get(position).getName());

        // Code reading the tag must use the keys "path" and "postion" exactly as spelled here;
        // "path" holds getPathDisplay, the entry's full display path.
        Bundle bundle = new Bundle();
        bundle.putString("path", mContents.get(position).getPathDisplay());
        bundle.putInt("postion", position);
        vi.setTag(bundle);
               
		return vi;
	}
	
	/**
	 * Empties the caller's list, since it was stored by reference, then drops it. getCount has no
	 * list afterwards, so detach the adapter from its view before calling this.
	 */
	public void releaseAdapter() {
		mDropboxAdapter = null;
		
		if(mContents != null)
			mContents.clear();
		
		mContents = null;
	}

}
