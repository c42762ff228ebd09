/*
 * Extends ListView so rows can be reordered by dragging their handle. A press near the handle
 * snapshots the row, floats the bitmap in its own window and takes the item out of the adapter.
 * onTouchEvent then moves the overlay and auto-scrolls on each move. Release removes the overlay
 * and reinserts the item at the computed destination, while cancel returns it to its source.
 * dragSrcPosition, dragDestPosition and dragItemObj carry the drag between these steps, and the
 * adapter must be a DragListAdapter.
 */
package com.telverel.functionlist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.telverel.mirrorop.presenter.R;

public class DragListView extends ListView {
	private WindowManager windowManager;
	private WindowManager.LayoutParams windowParams;

	private int dragSrcPosition;
	private int dragDestPosition;
	private int dragPoint; // at what offset inside the item did the user grab it
	private int dragOffset; // the difference between screen coordinates and coordinates in this view
	private ImageView dragImageView; // an image of the dragged item
	private int downScrollBounce;
	private int upScrollBounce;
	private DragListItem dragItemObj;
	private int scaledTouchSlop;
	private Context mContext;

	public DragListView(Context context) {
		this(context, null);
	}

	public DragListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public DragListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		scaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		
		mContext = context;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			final int x = (int) ev.getX();
			final int y = (int) ev.getY();
			
			// Source and destination both start at the touched row; an empty area gives
			// INVALID_POSITION and no drag starts.
			dragSrcPosition = dragDestPosition = pointToPosition(x, y);
			
			if (dragDestPosition == AdapterView.INVALID_POSITION) {
				return super.onInterceptTouchEvent(ev);
			}
			
			View item = getChildAt(dragSrcPosition - getFirstVisiblePosition());
			
			dragPoint = y - item.getTop();
			dragOffset = (int) (ev.getRawY() - y);
			
			View dragHandle = item.findViewById(R.id.img_function_drag_flag);
			
			if (dragHandle != null) {
				// Check if it has been touched (at the position for the widget to be dragged)
				if (x > dragHandle.getLeft() - 10) {
					// The scroll bands are the top and bottom thirds of the view, each pushed past
					// the touch point by the slop so a drag starting inside a band does not scroll
					// at once. With height 900, slop 16 and y 100, upScrollBounce is min(84, 300)
					// = 84 and downScrollBounce is max(116, 600) = 600.
					upScrollBounce = Math.min(y - scaledTouchSlop, getHeight() / 3);
					downScrollBounce = Math.max(y + scaledTouchSlop, getHeight() * 2 / 3);
					
					item.setDrawingCacheEnabled(true);
					// Work on a copy of the drawing cache
					Bitmap bitmap = Bitmap.createBitmap(item.getDrawingCache());
					item.setDrawingCacheEnabled(false);
					
					startDrag(bitmap, y);
				}
			}
			return super.onInterceptTouchEvent(ev);
		}
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Only an active drag, meaning an overlay is present and the destination is valid, is
		// consumed here. Every other event goes to normal ListView handling.
		if ((dragImageView != null) && (dragDestPosition != AdapterView.INVALID_POSITION)) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				
				break;
			case MotionEvent.ACTION_MOVE:
				onDrag((int) ev.getY());
				break;
			case MotionEvent.ACTION_UP:
				int position = (int) ev.getY();
				stopDrag();
				onDrop(position);
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancel puts the item back where it was taken from, undoing the removal in
				// startDrag.
				stopDrag();
				((DragListAdapter) getAdapter()).insert(dragSrcPosition, dragItemObj);
				((DragListAdapter) getAdapter()).notifyDataSetChanged();
				break;
			default:
				break;
			}
			return true;
		}
		
		return super.onTouchEvent(ev);
	}
	
	private void startDrag(Bitmap bitmap, int y) {
		stopDrag();
		
		windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		windowParams = new WindowManager.LayoutParams();
		windowParams.gravity = Gravity.TOP;
		windowParams.x = 0;
		// Places the overlay at the row's top in screen coordinates. Touch y 150 with row top 120
		// gives dragPoint 30, and rawY 400 gives dragOffset 250, so y = 150 - 30 + 250 = 370.
		windowParams.y = y - dragPoint + dragOffset;

		windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		windowParams.format = PixelFormat.TRANSLUCENT;
		windowParams.windowAnimations = 0;
		
        ImageView v = new ImageView(getContext());
        v.setImageBitmap(bitmap);     
        
        windowManager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(v, windowParams);
        dragImageView = v;
		
        DragListAdapter adapter = (DragListAdapter) getAdapter();
        dragItemObj = adapter.getItem(dragSrcPosition);

        // The item stays out of the adapter for the whole drag, so positions and getCount during
        // onDrag and onDrop describe the list without it.
        adapter.remove(dragItemObj);
        adapter.notifyDataSetChanged();
	}
	
	private void onDrag(int y) {
		if (dragImageView != null) {
			windowParams.alpha = 0.8f;
			windowParams.y = y - dragPoint + dragOffset;
			windowManager.updateViewLayout(dragImageView, windowParams);
		}
		
		int tempPosition = pointToPosition(0, y);
		if (tempPosition != AdapterView.INVALID_POSITION) {
			dragDestPosition = tempPosition;
		}
		
		int scrollSpeed = 0;
		// A positive speed sets the destination row 8 pixels below its current top, moving the
		// content down to show earlier rows; a negative speed does the opposite.
		if (y < upScrollBounce) {
			scrollSpeed = 8;
		} else if (y > downScrollBounce) {
			scrollSpeed = -8;
		}
		
		// Above the second visible row's top the destination snaps to 0. Below the last visible
		// row's top it snaps to the last adapter index.
		if (y < getChildAt(1).getTop()) {
			dragDestPosition = 0;
		} else if (y > getChildAt(getChildCount() - 1).getTop()) {
			dragDestPosition = getAdapter().getCount() - 1;
		}
		
		int scrollToPosition = dragDestPosition - getFirstVisiblePosition();
		if (scrollToPosition < 0) {
			scrollToPosition = 0;
		} else if (scrollToPosition > getChildCount() - 1) {
			scrollToPosition = getChildCount() - 1;
		}
		
		if (scrollSpeed != 0) {
			setSelectionFromTop(dragDestPosition, getChildAt(scrollToPosition).getTop() + scrollSpeed);
		}
	}
	
	private void stopDrag() {
		if (dragImageView != null) {
			windowManager.removeView(dragImageView);
			dragImageView = null;
		}
	}
	
	private void onDrop(int y) {
		int tempPosition = pointToPosition(0, y);
		if (tempPosition != AdapterView.INVALID_POSITION) {
			dragDestPosition = tempPosition;
		}

		if (y < getChildAt(1).getTop()) {
			dragDestPosition = 0;
		} else if (y > getChildAt(getChildCount() - 1).getTop()) {
			// Unlike onDrag, the bottom case uses getCount rather than getCount() - 1, so the item
			// is appended after the last remaining one. The check below allows 0 through getCount,
			// the range List.add accepts.
			dragDestPosition = getAdapter().getCount();
		}

		if ((dragDestPosition >= 0) && (dragDestPosition <= getAdapter().getCount())) {
			DragListAdapter adapter = (DragListAdapter) getAdapter();

			adapter.insert(dragDestPosition, dragItemObj);
			adapter.notifyDataSetChanged();
		}
		
		int scrollToPosition;
		if (this.getFirstVisiblePosition() + this.getChildCount() - 1 < dragDestPosition) {
			scrollToPosition = this.getChildCount() - 1;
			this.setSelectionFromTop(dragDestPosition,
					this.getChildAt(scrollToPosition).getTop() - 8);
		}
	}
}
