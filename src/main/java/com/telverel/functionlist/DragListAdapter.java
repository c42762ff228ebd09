/*
 * Feeds rows of a FunctionListItem to a ListView, each row showing an icon, a title, a drag handle
 * and a check button. Toggling the check button writes the new state back into the shared
 * FunctionListItem through setItemChecked. DragListView uses insert and remove to take an item out
 * at drag start and put it back at the drop point. Titles are translated to string resources only
 * when the default language at construction is Chinese.
 */
package com.telverel.functionlist;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telverel.mirrorop.presenter.R;

import java.util.Locale;

public class DragListAdapter extends BaseAdapter {
	LayoutInflater mInflater;
	FunctionListItem mItemList;
	Context mContext;
	Locale mLocale;
	String language;
	boolean mIsClickShare = false;

	public static class ViewHolder {
		public RelativeLayout layout;
		public String title;
		public Boolean status;
		public ImageView img_icon;
		public ImageView img_drag;
		public TextView item_title;
		public ImageButton img_check;
	}

	public DragListAdapter(Context context, FunctionListItem list, boolean isClickShare) {
		mContext = context;
		mItemList = list;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mLocale = Locale.getDefault();
		language = mLocale.getLanguage();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view_item = null;
		ViewHolder holder = null;
		{
			// A new row is inflated on every call and convertView is ignored. The click listener
			// below therefore always holds the position this row was built for, even after a drag
			// shifts items and the list redraws.
			view_item = mInflater.inflate(R.layout.vitali_function_list_item, null);
			holder = new ViewHolder();
			holder.layout = (RelativeLayout) view_item.findViewById(R.id.function_item_layout);
			holder.img_icon = (ImageView) view_item.findViewById(R.id.img_function_item_icon);
			holder.img_drag = (ImageView) view_item.findViewById(R.id.img_function_drag_flag);
			holder.item_title = (TextView) view_item.findViewById(R.id.tv_function_item_title);
			holder.img_check = (ImageButton) view_item.findViewById(R.id.imgbtn_function_item_check);
			
			holder.layout.setBackgroundColor(mContext.getResources().getColor(R.color.VitaliHomeBackground));
			holder.img_check.setImageResource(R.drawable.vitali_btn_checkmark_selector);
			holder.img_drag.setImageResource(R.drawable.vitali_btn_rowreorder);
			holder.title = mItemList.GetItemInfo(position).item_title;
			holder.status = mItemList.GetItemInfo(position).item_status;
			
			// An icon id of 0 means DragListItem matched no function name, so the image view keeps
			// its layout default.
			if (mItemList.GetItemInfo(position).item_icon_id != 0)
				holder.img_icon.setImageResource(mItemList.GetItemInfo(position).item_icon_id);

			holder.item_title.setText(setlanguage(holder.title));
			holder.img_check.setSelected(holder.status);

			holder.img_check.setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View arg0) {
						Log.d("AWSENDER", "DragListAdapter onClickListener position = " + position +  ", status=" + arg0.isSelected());

						// The selection is flipped first and then read back, so the stored status
						// always equals what the button now shows.
						arg0.setSelected(!arg0.isSelected());
						setItemChecked(position, arg0.isSelected());
					}
				}
			);
			
			view_item.setTag(holder);
		}

		return view_item;
	}

	public int getPosition(String id) {
		return mItemList.getPosition(id);
	}

	public void insert(int index, DragListItem item) {
		mItemList.add(index, item);
	}

	public void remove(String title) {
		// getPosition returns -1 for an unknown title, so the check below makes removing a missing
		// title do nothing.
		int items_index = getPosition(title);

		if (items_index >= 0) {
			mItemList.remove(items_index);
		}
	}
	
	public void remove(DragListItem item) {
		mItemList.remove(item);
	}

	public int getCount() {
		return mItemList.getCount();
	}


	public long getItemId(int position) {
		return 0;
	}

	public DragListItem getItem(int position) {
		return mItemList.GetItemInfo(position);
	}

	public FunctionListItem getListItem( ) {
		return mItemList;
	}
	
	public void setItemChecked(int position, boolean status) {
		mItemList.setChecked(position ,status); 
	}	
	
	/**
	 * The language is read once in the constructor, so only a new adapter sees a locale change.
	 * Titles other than the seven listed keep their stored text, and the comparison is exact and
	 * case-sensitive.
	 */
	private String setlanguage(String title) {
		if(language.trim().equals("zh"))   {
			  if (title.equals("ScreenMirroring")) {			  
				  title = mContext.getResources().getString(R.string.STR_SETTING_SCREEN_MRRORING);
			  }	else if (title.equals("Document")) {
				  title = mContext.getResources().getString(R.string.STR_IDX_TITLE_DOCUMENT);
			  } else if (title.equals("Photo")) {
				  title = mContext.getResources().getString(R.string.STR_IDX_TITLE_PICTURE);
			  } else if (title.equals("Camera")) {
				  title = mContext.getResources().getString(R.string.STR_IDX_TITLE_CAMERA);
			  } else if (title.equals("Video")) {
				  title = mContext.getResources().getString(R.string.STR_IDX_TITLE_VIDEO);
			  } else if (title.equals("Browser")) {
				  title = mContext.getResources().getString(R.string.STR_IDX_TITLE_BROWSER);
			  } else if (title.equals("Setting")) {
				  title = mContext.getResources().getString(R.string.STR_IDX_TITLE_SETTING);
			  }		
		}
		
		return title;
	}
}
