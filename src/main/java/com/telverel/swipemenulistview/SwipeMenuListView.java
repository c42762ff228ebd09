package com.telverel.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import java.util.List;

/**
 * ListView whose rows slide sideways under the finger to uncover the buttons that the
 * SwipeMenuCreator put in the row's SwipeMenu. A row released past half of its menu width stays
 * open, otherwise it slides back. Only one row is open at a time: a touch anywhere but on its
 * buttons closes it and does nothing else. Tapping a button calls the OnMenuItemClickListener
 * with the row's adapter position, its menu and the button index; the row then closes unless the
 * listener returns true.
 */
public class SwipeMenuListView extends ListView {
	/** Swipe to the left; the menu sits at the right edge. */
	public static final int DIRECTION_LEFT = 1;
	/** Swipe to the right; the menu sits at the left edge. */
	public static final int DIRECTION_RIGHT = -1;

	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private SwipeMenuCreator mMenuCreator;
	private OnMenuItemClickListener mOnMenuItemClickListener;
	private int mDirection = DIRECTION_LEFT;
	private final int mTouchSlop;

	private float mDownX, mDownY;
	private MenuRow mTouchRow;		// row under the current gesture
	private MenuRow mOpenRow;		// row whose menu is shown
	private int mStartOffset;		// mTouchRow's offset when the gesture began
	private boolean mSwiping;
	private boolean mClosingGesture;	// the gesture only closes mOpenRow

	public SwipeMenuListView(Context context) {
		this(context, null);
	}

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		mMenuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mOnMenuItemClickListener = listener;
	}

	/** DIRECTION_LEFT (1) or DIRECTION_RIGHT (-1). */
	public void setSwipeDirection(int direction) {
		mDirection = direction < 0 ? DIRECTION_RIGHT : DIRECTION_LEFT;
	}

	/** The list shows each row of adapter inside a row that also holds its menu. */
	@Override
	public void setAdapter(ListAdapter adapter) {
		mOpenRow = null;
		super.setAdapter(adapter == null ? null : new MenuAdapter(adapter));
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			mSwiping = false;
			mTouchRow = rowAt(ev);
			mStartOffset = mTouchRow != null ? mTouchRow.mOffset : 0;
			if (mOpenRow != null && (mOpenRow != mTouchRow || !mOpenRow.isOnMenu(ev.getX()))) {
				mOpenRow.setOffset(0);
				mOpenRow = null;
				mClosingGesture = true;
				return true;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// A button of an open menu has the gesture; a sideways move takes it back.
			if (isSideSwipe(ev)) {
				mSwiping = true;
				return true;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (mClosingGesture) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
				mClosingGesture = false;
			return true;
		}
		if (!mSwiping && action == MotionEvent.ACTION_MOVE && isSideSwipe(ev)) {
			mSwiping = true;
			// The list's own press and long press of this gesture are called off.
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		if (!mSwiping) {
			return super.onTouchEvent(ev);
		}
		if (action == MotionEvent.ACTION_MOVE) {
			mTouchRow.setOffset(mStartOffset + (int) ((mDownX - ev.getX()) * mDirection));
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mSwiping = false;
			boolean open = mTouchRow.mOffset * 2 > mTouchRow.mMenuWidth;
			mTouchRow.setOffset(open ? mTouchRow.mMenuWidth : 0);
			mOpenRow = open ? mTouchRow : null;
		}
		return true;
	}

	private boolean isSideSwipe(MotionEvent ev) {
		float dx = Math.abs(ev.getX() - mDownX);
		return mTouchRow != null && mTouchRow.mMenuWidth > 0 && dx > mTouchSlop
				&& dx > Math.abs(ev.getY() - mDownY);
	}

	private MenuRow rowAt(MotionEvent ev) {
		int position = pointToPosition((int) ev.getX(), (int) ev.getY());
		if (position == INVALID_POSITION)
			return null;
		View child = getChildAt(position - getFirstVisiblePosition());
		return child instanceof MenuRow ? (MenuRow) child : null;
	}

	/**
	 * The adapter's row view with the menu behind it. The menu lies just outside the row's edge
	 * while closed, so it is neither drawn nor touched.
	 */
	private class MenuRow extends FrameLayout {
		final SwipeMenu mMenu = new SwipeMenu();
		final LinearLayout mMenuView;
		View mContent;
		int mPosition;
		int mMenuWidth;
		int mOffset;

		MenuRow(Context context) {
			super(context);
			if (mMenuCreator != null)
				mMenuCreator.create(mMenu);
			mMenuView = new LinearLayout(context);
			mMenuView.setOrientation(LinearLayout.HORIZONTAL);
			List<SwipeMenuItem> items = mMenu.getMenuItems();
			for (int i = 0; i < items.size(); i++) {
				final int index = i;
				ImageView button = new ImageView(context);
				button.setImageDrawable(items.get(i).getIcon());
				button.setScaleType(ImageView.ScaleType.CENTER);
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						boolean keepOpen = mOnMenuItemClickListener != null
								&& mOnMenuItemClickListener.onMenuItemClick(mPosition, mMenu, index);
						if (!keepOpen) {
							setOffset(0);
							if (mOpenRow == MenuRow.this)
								mOpenRow = null;
						}
					}
				});
				mMenuView.addView(button, new LinearLayout.LayoutParams(items.get(i).getWidth(),
						LayoutParams.MATCH_PARENT));
				mMenuWidth += items.get(i).getWidth();
			}
			addView(mMenuView, new LayoutParams(mMenuWidth, LayoutParams.MATCH_PARENT,
					mDirection == DIRECTION_LEFT ? Gravity.RIGHT : Gravity.LEFT));
		}

		void bind(View content, int position) {
			if (content != mContent) {
				if (mContent != null)
					removeView(mContent);
				mContent = content;
				addView(content, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
			mPosition = position;
			setOffset(0);
		}

		void setOffset(int offset) {
			mOffset = Math.max(0, Math.min(offset, mMenuWidth));
			mContent.setTranslationX(-mDirection * mOffset);
			mMenuView.setTranslationX(mDirection * (mMenuWidth - mOffset));
		}

		boolean isOnMenu(float x) {
			x -= getLeft();
			return mDirection == DIRECTION_LEFT ? x >= getWidth() - mOffset : x <= mOffset;
		}
	}

	/** Hands every call to the given adapter and wraps each row view in a MenuRow. */
	private class MenuAdapter implements WrapperListAdapter {
		private final ListAdapter mAdapter;

		MenuAdapter(ListAdapter adapter) {
			mAdapter = adapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MenuRow row = convertView instanceof MenuRow ? (MenuRow) convertView : null;
			View content = mAdapter.getView(position, row != null ? row.mContent : null, parent);
			if (row == null)
				row = new MenuRow(getContext());
			else if (row == mOpenRow)
				mOpenRow = null;
			row.bind(content, position);
			return row;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return mAdapter;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return mAdapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return mAdapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mAdapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mAdapter.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mAdapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mAdapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return mAdapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return mAdapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return mAdapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return mAdapter.isEmpty();
		}
	}
}
