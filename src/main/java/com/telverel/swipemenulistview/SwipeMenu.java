package com.telverel.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons behind one row, in the order they were added. The index passed to
 * SwipeMenuListView.OnMenuItemClickListener is the position in this list.
 */
public class SwipeMenu {
	private final List<SwipeMenuItem> mItems = new ArrayList<SwipeMenuItem>();

	public void addMenuItem(SwipeMenuItem item) {
		mItems.add(item);
	}

	List<SwipeMenuItem> getMenuItems() {
		return mItems;
	}
}
