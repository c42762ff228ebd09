/*
 * Shows every adapter item as a child in one row and scrolls that row sideways. A data change, an
 * invalidation or a new adapter sets mDataChanged, and the next onMeasure rebuilds all children
 * before measuring them. onLayout then places the children shifted left by mScrollOffset, which
 * drags, flings and setSelection change. The gesture detector sees each touch before the children
 * do. A running fling advances through repeated layout passes: each pass reads the Scroller and
 * posts another pass until the fling finishes.
 */
package com.telverel.actionbar;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

/**
 * A horizontally scrolling strip of adapter views laid out left to right. Drag and fling scroll
 * it, and a tap on an item reaches the OnItemClickListener with that item's position.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter = null;
	/**
	 * Set whenever the children no longer match the adapter; onMeasure clears it after rebuilding
	 * them.
	 */
	private boolean mDataChanged = false;
	/**
	 * Pixels the row is shifted left; onLayout clamps it into 0..mMaxScrollOffset, so a drag may
	 * push it out of range until the next layout.
	 */
	private int mScrollOffset = 0;
	/**
	 * Total child width minus visible width, never below 0; it also bounds flings.
	 */
	private int mMaxScrollOffset = 0;
	/**
	 * Read as a child index, which equals the adapter position since there is one child per item.
	 */
	private int mSelectedPosition = INVALID_POSITION;
	private final Scroller mScroller;
	private final GestureDetector mGestureDetector;
	private final Rect mHitRect = new Rect();

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			mDataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			// Unlike onChanged, an invalidated data set also returns the row to its left edge.
			mScrollOffset = 0;
			mDataChanged = true;
			requestLayout();
			invalidate();
		}
	};

	/**
	 * Lays the strip out again while a fling is still moving.
	 */
	private final Runnable mFlingRunnable = new Runnable() {
		@Override
		public void run() {
			requestLayout();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, mOnGesture);
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		mScroller.forceFinished(true);
		mScrollOffset = 0;
		mSelectedPosition = INVALID_POSITION;
		mDataChanged = true;
		requestLayout();
		invalidate();
	}

	@Override
	public View getSelectedView() {
		if (mSelectedPosition >= 0 && mSelectedPosition < getChildCount()) {
			return getChildAt(mSelectedPosition);
		}
		return null;
	}

	/**
	 * Selects position and scrolls it to the left edge as far as the strip allows.
	 */
	@Override
	public void setSelection(int position) {
		mSelectedPosition = position;
		mScroller.forceFinished(true);
		int offset = 0;
		// Sums the widths of the children before position; children not yet measured report 0.
		for (int i = 0; i < position && i < getChildCount(); i++) {
			offset += getChildAt(i).getMeasuredWidth();
		}
		// onLayout clamps this, so selecting the last item of a 600 px row in a 400 px view ends
		// at offset 200.
		mScrollOffset = offset;
		requestLayout();
	}

	/**
	 * Rebuilds the children from the adapter, offering each old child as the convert view.
	 */
	private void fillChildren() {
		// The old children are kept before removal so the adapter can reuse the view at the same
		// index as its convertView.
		View[] oldChildren = new View[getChildCount()];
		for (int i = 0; i < oldChildren.length; i++) {
			oldChildren[i] = getChildAt(i);
		}
		removeAllViewsInLayout();
		if (mAdapter == null) {
			return;
		}
		for (int i = 0; i < mAdapter.getCount(); i++) {
			View child = mAdapter.getView(i, i < oldChildren.length ? oldChildren[i] : null, this);
			LayoutParams params = child.getLayoutParams();
			if (params == null) {
				params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			}
			// Adding in layout requests no new layout, which would otherwise repeat since this
			// runs inside onMeasure.
			addViewInLayout(child, -1, params, true);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mDataChanged) {
			fillChildren();
			mDataChanged = false;
		}
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int innerHeight = Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom());
		int totalWidth = 0;
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams params = child.getLayoutParams();
			// Fixed widths are exact; wrap and match widths get UNSPECIFIED, so each child takes
			// its natural width.
			int childWidthSpec = (params.width >= 0)
					? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int childHeightSpec;
			// Fixed heights are exact; an unbounded parent gives no limit; MATCH_PARENT in an
			// exact parent fills the inner height; anything else is capped by it.
			if (params.height >= 0) {
				childHeightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
			} else if (heightMode == MeasureSpec.UNSPECIFIED) {
				childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			} else if (params.height == LayoutParams.MATCH_PARENT && heightMode == MeasureSpec.EXACTLY) {
				childHeightSpec = MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY);
			} else {
				childHeightSpec = MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.AT_MOST);
			}
			child.measure(childWidthSpec, childHeightSpec);
			totalWidth += child.getMeasuredWidth();
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		setMeasuredDimension(
				resolveSize(totalWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(maxHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// While a fling runs, each layout pass takes its next position from the Scroller.
		if (mScroller.computeScrollOffset()) {
			mScrollOffset = mScroller.getCurrX();
		}

		int totalWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			totalWidth += getChildAt(i).getMeasuredWidth();
		}
		int visibleWidth = (right - left) - getPaddingLeft() - getPaddingRight();
		mMaxScrollOffset = Math.max(0, totalWidth - visibleWidth);
		// Children 600 px wide in a 400 px view give a maximum of 200; an offset of 250 becomes
		// 200, and the fling stops at that edge.
		if (mScrollOffset < 0 || mScrollOffset > mMaxScrollOffset) {
			mScrollOffset = Math.max(0, Math.min(mScrollOffset, mMaxScrollOffset));
			mScroller.forceFinished(true);
		}

		// Children are centred vertically in the strip.
		int innerHeight = (bottom - top) - getPaddingTop() - getPaddingBottom();
		int childLeft = getPaddingLeft() - mScrollOffset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			// With innerHeight 100, a 60 px child starts 20 px below the top padding; a taller
			// child is held at the top instead of rising above it.
			int childTop = getPaddingTop() + Math.max(0, (innerHeight - height) / 2);
			child.layout(childLeft, childTop, childLeft + width, childTop + height);
			childLeft += width;
		}

		// Posting another layout keeps the fling moving frame by frame until the Scroller
		// finishes.
		if (!mScroller.isFinished()) {
			post(mFlingRunnable);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handled = mGestureDetector.onTouchEvent(ev);
		// Returns true if either the parent or the detector handled the event; onDown returning
		// true keeps the rest of the gesture coming here.
		return super.dispatchTouchEvent(ev) || handled;
	}

	private final GestureDetector.SimpleOnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// A touch stops a running fling where it is.
			mScroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// distanceX is positive when the finger moves left, which moves the row left; onLayout
			// clamps the result.
			mScrollOffset += (int) distanceX;
			requestLayout();
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// The velocity is negated because a leftward swipe has negative velocity but must
			// raise the offset; the limits are again 0..mMaxScrollOffset.
			mScroller.fling(mScrollOffset, 0, (int) -velocityX, 0, 0, mMaxScrollOffset, 0, 0);
			requestLayout();
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				child.getHitRect(mHitRect);
				// Hit rects and event coordinates are both relative to this view, so the scroll
				// shift is already included.
				if (mHitRect.contains((int) e.getX(), (int) e.getY())) {
					performItemClick(child, i, mAdapter.getItemId(i));
					return true;
				}
			}
			return false;
		}
	};
}
