/*
 * Supplies list rows for DriveFileInfo entries: each row shows the entry title and an icon chosen
 * from the directory flag or, failing that, from the MIME type. The adapter keeps the caller's
 * list object itself rather than a copy, so setItems, clearItems and releaseAdapter empty that
 * same list for everyone who holds it. The most recently constructed instance is kept in a static
 * field until releaseAdapter clears it. Call releaseAdapter last, because afterwards the adapter
 * holds no list at all.
 */
package com.telverel.cloud;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telverel.mirrorop.presenter.R;

import java.util.ArrayList;

public class CloudDriveAdapter extends BaseAdapter {

    /**
     * The constructor always replaces this initial empty list with its argument, so no row is ever
     * built from it.
     */
    private ArrayList<DriveFileInfo> drive_list = new ArrayList<DriveFileInfo>();

    private static CloudDriveAdapter mCloudDriveAdapter;
    private int mBackground;
    private int mIcon_folder;
    private int mIcon_doc;
    private int mIcon_xls;
    private int mIcon_ppt;
    private int mIcon_txt;
    private int mIcon_pdf;
    private int mIcon_img;
    private boolean mIsClickShareApp;
    private boolean mIsRoot;

    /**
     * Stores the passed list by reference, so later changes the caller makes to it show up in
     * getCount and getView after the next refresh. isRoot decides whether the first row gets the
     * rounded top background.
     */
    public CloudDriveAdapter(ArrayList<DriveFileInfo> intent, boolean isShareApp, boolean isRoot) {
        mCloudDriveAdapter = this;
        drive_list = intent;
        mIsRoot = isRoot;

        mBackground = R.drawable.vitali_selector_file_field_bg;
        mIcon_folder = R.drawable.icon_folder;
        mIcon_doc = R.drawable.icon_doc;
        mIcon_xls = R.drawable.icon_xsl;
        mIcon_ppt = R.drawable.icon_ppt;
        mIcon_txt = R.drawable.icon_txt;
        mIcon_pdf = R.drawable.icon_pdf;
        mIcon_img = R.drawable.icon_img;
    }

    public CloudDriveAdapter getInstance() {
        return mCloudDriveAdapter;
    }

    @Override
    public int getCount() {
        return drive_list.size();
    }

    @Override
    public Object getItem(int position) {
        return drive_list.get(position);
    }

    /**
     * Same lookup as getItem but typed, so callers can read the entry without a cast. An
     * out-of-range position throws IndexOutOfBoundsException.
     */
    public DriveFileInfo getItemInfo(int position){
        return drive_list.get(position);
    }


    /**
     * Clears the list currently held before swapping, unless the same list is passed again. The old list object is emptied for anyone
     * else still holding it.
     */
    public void setItems(ArrayList<DriveFileInfo> driveList){
        // Without the identity check, setItems(currentList) would empty currentList and then keep
        // it, leaving zero rows.
        if(drive_list != null && drive_list != driveList)
            drive_list.clear();

        drive_list = driveList;
    }

    public void clearItems(){
        if(drive_list != null)
            drive_list.clear();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater)parent.getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call, so the background and icon set below always start
        // from the layout defaults.
        View vi = inflater.inflate(R.layout.vitali_folder_item_list, null);


        vi.setBackgroundResource(mBackground);
        // Only the first row of a root listing gets the top-corner background. For example,
        // position 0 with isRoot false keeps the normal selector.
        if(position == 0 && mIsRoot)
			vi.setBackgroundResource(R.drawable.vitali_dialog_top_corner_selector);

        ((TextView) vi.findViewById(com.artifex.solib.R.id.text)).setText(drive_list.get(position).title);
        final ImageView imgView = ((ImageView) vi.findViewById(com.artifex.solib.R.id.icon));
        // Directories take priority over MIME type. File types are compared ignoring case, so
        // "IMAGE/PNG" still gets the image icon. Google Docs native types share the Word, Excel
        // and PowerPoint icons. A type matching none of the branches keeps whatever icon the
        // layout defines.
        if (drive_list.get(position).isDir)
            imgView.setImageResource(mIcon_folder);
        else if (drive_list.get(position).mime_Type.equalsIgnoreCase("image/jpeg") ||
                drive_list.get(position).mime_Type.equalsIgnoreCase("image/png") ) {

            imgView.setImageResource(mIcon_img);
        }
        else if (drive_list.get(position).mime_Type.equalsIgnoreCase("text/plain"))
            imgView.setImageResource(mIcon_txt);
        else if (drive_list.get(position).mime_Type.equalsIgnoreCase("application/pdf"))
            imgView.setImageResource(mIcon_pdf);
        else if (drive_list.get(position).mime_Type.equalsIgnoreCase("application/msword") ||
                drive_list.get(position).mime_Type.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.wordprocessingml.document")||
                drive_list.get(position).mime_Type.equalsIgnoreCase("application/vnd.google-apps.document"))
            imgView.setImageResource(mIcon_doc);

        else if (drive_list.get(position).mime_Type.equalsIgnoreCase("application/vnd.ms-excel") ||
                drive_list.get(position).mime_Type.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")||
                drive_list.get(position).mime_Type.equalsIgnoreCase("application/vnd.google-apps.spreadsheet"))
            imgView.setImageResource(mIcon_xls);

        else if (drive_list.get(position).mime_Type.equalsIgnoreCase("application/vnd.ms-powerpoint") ||
                drive_list.get(position).mime_Type.equalsIgnoreCase("application/vnd.openxmlformats-officedocument.presentationml.presentation") ||
                drive_list.get(position).mime_Type.equalsIgnoreCase("application/vnd.google-apps.presentation"))
            imgView.setImageResource(mIcon_ppt);
        return vi;
    }

    /**
     * Empties the held list, which is also the caller's list when it came from the constructor or
     * from setItems, then drops the reference. The adapter must not be shown again afterwards.
     */
    public void releaseAdapter() {
        mCloudDriveAdapter = null;

        if(drive_list != null)
            drive_list.clear();

        drive_list = null;
    }

}
