/*
 * Holds one function entry: its title, whether it is checked for the home list, and an icon
 * resource chosen from its title.
 */
package com.telverel.functionlist;

import android.content.Context;

import com.telverel.mirrorop.presenter.R;

public class DragListItem {
	
	public DragListItem(Context context, String title, boolean status, boolean isClickShare) {
		item_title = title;
		item_status = status;
		
    	String[] strFunctionName = context.getResources().getStringArray(R.array.function_name_list_item);
    	
    	// The title is compared case-insensitively with entries 0 to 10 of
    	// function_name_list_item, in order, and the first match picks the icon. A title found at
    	// entry k needs entries 0 to k to exist, and a title matching none needs all eleven.
    	if (strFunctionName[0].toLowerCase().equals(title.toLowerCase()))
    		item_icon_id = R.drawable.vitali_ico_mirroring;
    	else if (strFunctionName[1].toLowerCase().equals(title.toLowerCase())) {
    		item_icon_id = R.drawable.vitali_ico_doc;
    	}
    	else if (strFunctionName[2].toLowerCase().equals(title.toLowerCase()))
    		item_icon_id = R.drawable.vitali_ico_photo;
    	else if (strFunctionName[3].toLowerCase().equals(title.toLowerCase()))
    		item_icon_id = R.drawable.vitali_ico_camera;
    	else if (strFunctionName[4].toLowerCase().equals(title.toLowerCase())) {
    		item_icon_id = R.drawable.vitali_ico_video;
    	} else if (strFunctionName[5].toLowerCase().equals(title.toLowerCase()))
    		item_icon_id = R.drawable.vitali_ico_browser;
    	else if (strFunctionName[6].toLowerCase().equals(title.toLowerCase()))
    		item_icon_id = R.drawable.vitali_ico_snapshot;
    	else if (strFunctionName[7].toLowerCase().equals(title.toLowerCase()))
    	    item_icon_id = R.drawable.vitali_ico_dropbox;
    	else if (strFunctionName[8].toLowerCase().equals(title.toLowerCase()))
    	    item_icon_id = R.drawable.vitali_ico_googledrive;
    	else if (strFunctionName[9].toLowerCase().equals(title.toLowerCase()))
        	item_icon_id = R.drawable.vitali_ico_onedrive;
    	else if (strFunctionName[10].toLowerCase().equals(title.toLowerCase()))
        	item_icon_id = R.drawable.vitali_ico_setting;
    	else
    		item_icon_id = 0;
	}
	
	/**
	 * Package-private and read directly by DragListAdapter and FunctionListItem; setChecked
	 * changes item_status in place.
	 */
	String item_title;
	boolean item_status;
	/**
	 * 0 when no name matched; DragListAdapter then sets no image.
	 */
	int item_icon_id;		
}
