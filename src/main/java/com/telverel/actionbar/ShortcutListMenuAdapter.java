package com.telverel.actionbar;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * Adapter of the shortcut strip under the menu button. Each item shows the icon of the function
 * view at the same position of the list; the views of the list are not re-parented, their
 * drawables are copied. The item click is handled by the caller, which replays the click on the
 * function view.
 */
public class ShortcutListMenuAdapter extends BaseAdapter {
	private static final int ICON_SIZE_DP = 56;
	private static final int ICON_PADDING_DP = 4;

	private final Context mContext;
	private final List mFunctionList;

	public ShortcutListMenuAdapter(Context context, List functionList) {
		mContext = context;
		mFunctionList = functionList;
	}

	@Override
	public int getCount() {
		return mFunctionList.size();
	}

	@Override
	public Object getItem(int position) {
		return mFunctionList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView icon;
		if (convertView instanceof ImageView) {
			icon = (ImageView) convertView;
		} else {
			float density = mContext.getResources().getDisplayMetrics().density;
			int size = (int) (ICON_SIZE_DP * density);
			int padding = (int) (ICON_PADDING_DP * density);
			icon = new ImageView(mContext);
			icon.setLayoutParams(new ViewGroup.LayoutParams(size, size));
			icon.setPadding(padding, padding, padding, padding);
			icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}

		Drawable drawable = ((ImageView) mFunctionList.get(position)).getDrawable();
		if (drawable != null && drawable.getConstantState() != null) {
			drawable = drawable.getConstantState().newDrawable(mContext.getResources());
		}
		icon.setImageDrawable(drawable);
		return icon;
	}
}
