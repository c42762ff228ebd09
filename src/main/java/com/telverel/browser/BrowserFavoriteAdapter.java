/*
 * Adapts a title-to-URL map into a list of favorites that shows one title per row. The map's
 * entries are copied once, in the constructor, into two parallel lists that share indexes. getItem
 * returns a title and URL pair from those lists, and remove deletes from both, so they stay the
 * same length.
 */
package com.telverel.browser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telverel.mirrorop.presenter.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BrowserFavoriteAdapter extends BaseAdapter {

	private LayoutInflater mLayoutInflater;
	/**
	 * Parallel to mUrlList: index i in both lists describes the same favorite.
	 */
	private List<String> mUrlTitleList = new ArrayList<String>();
	private List<String> mUrlList = new ArrayList<String>();
	private Context mContext;

	public static class ViewHolder {
		public TextView tv;
		public TextView count;
		public ImageView image;
		public String text;
	}

	/**
	 * Each map key becomes a title and its value the URL, in the HashMap's iteration order, so row
	 * order is not insertion order. A null map yields an empty adapter; later changes to the map
	 * are not seen.
	 */
	public BrowserFavoriteAdapter(Context context, HashMap<String, String> map) {
		mLayoutInflater = LayoutInflater.from(context);
		mContext = context;
		if (map != null) {
			Set set = map.entrySet();
			Iterator i = set.iterator();
			while (i.hasNext()) {
				Map.Entry me = (Map.Entry) i.next();
				mUrlTitleList.add((String)me.getKey());
				mUrlList.add((String)me.getValue());
			}
		}
	}

	public int getCount() {
		return mUrlTitleList.size();
	}

	/**
	 * Builds a new two-element array on each call: index 0 is the title, index 1 the URL.
	 */
	public Object getItem(int position) {
		Object object = new String[] { mUrlTitleList.get(position),
				mUrlList.get(position) };
		return object;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Recycled row views keep their holder in the view tag, so the child lookups run only when a
	 * row is first inflated. Only the title text is set per position.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mLayoutInflater.inflate(
					R.layout.browser_favorite_list_item, null);
			viewHolder.tv = (TextView) convertView
					.findViewById(R.id.text);
			viewHolder.image = (ImageView) convertView
					.findViewById(R.id.icon);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}


		viewHolder.tv.setText(mUrlTitleList.get(position));

		return convertView;
	}

	/**
	 * Removes the same index from both lists to keep them aligned; the caller must call
	 * notifyDataSetChanged afterwards.
	 */
	public void remove(int position) {
		mUrlTitleList.remove(position);
		mUrlList.remove(position);
	}
}
