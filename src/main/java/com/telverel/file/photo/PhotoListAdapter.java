/*
 * Displays photo entries as image rows, binding each FileInfoList to a reused row view. Each row
 * loads the full file with Glide and shows the cached thumbnail from PhotoFileGetter while it
 * loads. addPhotos appends more entries and redraws the list.
 */
package com.telverel.file.photo;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telverel.file.FileInfoList;
import com.telverel.mirrorop.presenter.R;
import com.telverel.wifidocutil.CusImageView;
import com.bumptech.glide.Glide;

import java.util.List;

public class PhotoListAdapter extends ArrayAdapter<FileInfoList> {
    private static final String TAG = "PhotoListAdapter";
    private Context mContext;
    private List<FileInfoList> mPhotos;

    public PhotoListAdapter(@NonNull Context context, @NonNull List<FileInfoList> photos) {
        super(context, R.layout.vitali_pic_item, photos);
        mPhotos = photos;
        mContext = context;
    }

    public int getCount() {
        return mPhotos.size();
    }

    @Nullable
    public FileInfoList getItem(int position) { return mPhotos.get(position); }

    /**
     * Appends entries to mPhotos, which getCount and getItem read directly. notifyDataSetChanged
     * then makes the attached list view ask for the new count and rebind its visible rows.
     */
    public void addPhotos(List<FileInfoList> list) {
        mPhotos.addAll(list);
        notifyDataSetChanged();
    }

    @NonNull
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        ViewHolder holder;
        View v;
        // A null view means no row is being reused, so a new row is inflated and a fresh
        // ViewHolder is stored as its tag. Otherwise the holder saved on the reused row is taken
        // back.
        if ( view == null ) {
            holder = new ViewHolder();
            v = LayoutInflater.from(getContext()).inflate(R.layout.vitali_pic_item, null);
            v.setTag(holder);
        } else {
            holder = (ViewHolder)view.getTag();
            v = view;
        }
        holder.image = (CusImageView)v.findViewById(com.artifex.solib.R.id.image);

        holder.text = (TextView)v.findViewById(R.id.pageText);
        // The page label is hidden on every row, so only the image shows.
        holder.text.setVisibility(View.GONE);

        FileInfoList f = mPhotos.get(position);
        // A null entry clears the row's image.
        if ( f != null ) {
            // Show the cached thumbnail while the full image loads
            String thumbnailPath = PhotoFileGetter.getThumbnailPathWithID(mContext, f.ID, false);
            // Glide drops any request still pending on this view, so a reused row does not end up
            // showing the image of the entry it held before.
            Glide.with(mContext).load(f.filePath).thumbnail(Glide.with(mContext).load(thumbnailPath)).into(holder.image);
        } else {
            Glide.with(mContext).load((String) null).into(holder.image);
        }

        return v;
    }

    public class ViewHolder {
        public ImageView image;
        public TextView text;
    }
}
