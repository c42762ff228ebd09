/*
 * Gallery in which the selected item's ZoomImageView, found by R.id.image, can be pinch-zoomed,
 * double-tap zoomed, panned and flung within the view's bounds. A gesture is handed to the Gallery
 * to change items when the image fits or sits at a horizontal edge. onTouchEvent feeds a
 * ScaleGestureDetector, whose callbacks zoom relative to the scale and finger span captured when
 * the pinch begins. Double taps are timed in onDown, and flings past an edge page by passing a
 * DPAD key to onKeyDown.
 */
package com.telverel.zoomgallery;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Gallery;

import com.artifex.solib.R;

@TargetApi(8)
public class ZoomGallery extends Gallery implements ScaleGestureDetector.OnScaleGestureListener
{
	private ScaleGestureDetector scaleGestureScanner;
	private ZoomImageView imageView;
	/**
	 * DPAD key chosen in onFling and passed to onKeyDown to move to a neighbouring item.
	 */
	int kEvent;
	/**
	 * Event time of the last single down. It is set to -1 after a double tap, so the next down
	 * starts a new pair instead of pairing with the second tap.
	 */
	long lastTouchTime = 0;
	
	onZoomImageViewScrollListener zoomImageScrollListener = null;
	OnTapListener tapListener = null;
	OnDoubleTapListener doubletapListener =null;
	OnSlideNextListener SlideNextListener = null;
	OnSlidePreListener SlidePreListener = null;
	OnScaleListener	ScaleListener = null;
	boolean isFling = false;
	float flingVelocityX = 0;
	float flingVelocityY = 0;
	
	/**
	 * Image scale and finger span recorded in onScaleBegin; onScale multiplies the first by the
	 * ratio of the current span to the second.
	 */
	@SuppressWarnings("unused")
	float originalScale = 0;
	@SuppressWarnings("unused")
	float baseSpan = 0;

	public void setOnZoomImageViewScaleListener(onZoomImageViewScrollListener tl) 
	{
		zoomImageScrollListener =tl;
	}
	
	//设置Scale事件监听器
	public void setOnScaleListener(OnScaleListener tl) 
	{
		ScaleListener =tl;
	}
	
		// 设置双击事件监听器
	public void setOnDoubleTapListener(OnDoubleTapListener tl)
	{
		doubletapListener = tl;
	}
	
	//设置手势滑动监听器
	public void setOnSlideNextListener(OnSlideNextListener tl) 
	{
		SlideNextListener = tl;
	}
	
	public void setOnSlidePreListener(OnSlidePreListener tl) 
	{
		SlidePreListener =tl;
	}
	
	//设置触摸监听器
	public void setOnSingleTapListener(OnTapListener tl) 
	{
		tapListener =tl;
	}	
	
	public interface OnScaleListener 
	{
		public boolean onScale();
		public boolean onScaleBegin();
		public boolean onScaleEnd(float scalenumber);
	}
	
	public interface OnTapListener 
	{
		boolean onSingleTapConfirm(MotionEvent e);
	}
	
	public interface OnTouchUpListener 
	{
		void OnTouchUp(Rect rect, Bitmap bitmap);
	}
	
	public interface onZoomImageViewScrollListener 
	{
		int onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3);
	}
	
	public interface OnDoubleTapListener 
	{
		boolean onDoubleTap(MotionEvent e);
	}
	
	public interface OnSlideNextListener 
	{
		boolean onSlideNext();
	}
	
	public interface OnSlidePreListener 
	{
		boolean onSlidePre();
	}
	
	//long press 消息监听
	public interface OnLongPressListener
	{
		boolean onLongPress(MotionEvent arg0);
	}
	
	public ZoomGallery(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		scaleGestureScanner = new ScaleGestureDetector(context, this);
	}

	public ZoomGallery(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	    scaleGestureScanner = new ScaleGestureDetector(context, this);
	}

	public ZoomGallery(Context context) 
	{
		super(context);
		scaleGestureScanner = new ScaleGestureDetector(context, this);
	}
	
    /**
     * The Gallery's distances are the previous position minus the current one, so they are
     * positive when the finger moves left or up. They are negated below to become image
     * translations. This method always returns false.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2,float distanceX, float distanceY) 
    {
    	if (zoomImageScrollListener != null)
    		zoomImageScrollListener.onScroll(e1, e2, distanceX, distanceY);
	    
    	View view = this.getSelectedView().findViewById(R.id.image);
	    if (view instanceof ZoomImageView){
	    	imageView=(ZoomImageView)view;
	    	
	    	float [] values = new float[9];
		    imageView.getImageMatrix().getValues(values);
		    
		    // Total drag since the gesture began. Paging the Gallery needs more than a third of
		    // the width, for example 360 pixels on a 1080-pixel view.
		    float distance = e1.getX()-e2.getX();
		    float width = imageView.getScale()*imageView.getImageWidth();
		    float height = imageView.getScale()*imageView.getImageHeight();
		    if((int)width<=this.getWidth() && (int)height<=this.getHeight())
		    {
		    	  // 图像当前尺寸比View小
		    	  super.onScroll(e1, e2, distanceX, distanceY);
		    	  return false;
		  	}

		    // 判断是否先惯性停靠在左右边缘
			float scrollRight, scrollLeft, TransX = values[2], TransY = values[5], scrollBottom, scrollTop, edge_bottom, edge_right;
		
			// Bounds of the scaled image. A 2000-pixel-wide image in a 1080-pixel view gives
			// edge_right 920, so TransX ranges from -920 (right edges aligned) to 0 (left edges
			// aligned).
			scrollRight = width + TransX;
			scrollTop = TransY;
			scrollBottom = height + TransY;
			scrollLeft = TransX;
			distanceX = -distanceX;
			distanceY = -distanceY;
			edge_bottom = height - this.getHeight();
			edge_right = width - this.getWidth();
			
			// the Gallery itself gets the original, un-negated distances
			if(scrollRight < this.getWidth() && scrollBottom > this.getHeight())
			{
				// Here the image's right edge is inside the view while the image still overflows
				// at the bottom. A long drag pages the Gallery and freezes the image; a short one
				// cancels only the horizontal move, so the vertical pan still applies.
				if(Math.abs(distance) > this.getWidth()/3)
				{
	        	  super.onScroll(e1, e2, -distanceX, -distanceY);
	        	  distanceX = 0;
	        	  distanceY = 0;
				}else
	        	  distanceX = 0;  
			}
			else if(distanceX > 0 )
			{
				// 手势右滑
				if(TransX >= 0) 
				{
					// At the left edge the image stays put horizontally, and only a long drag
					// scrolls the Gallery. Otherwise the move is clipped to -TransX: TransX -30
					// with a 50-pixel move becomes 30 and lands exactly at 0.
					if(Math.abs(distance) > this.getWidth()/3)
			        {
						super.onScroll(e1, e2, -distanceX, -distanceY);
			        }
					distanceX = 0;
				}
				else if(TransX + distanceX >= 0)
					distanceX = 0 - TransX;
			}
			else if(distanceX < 0) 
            {
				// 手势左滑
		        if(TransX <= -edge_right)
		        {
		            // Clipped the same way at the right edge: with edge_right 920, TransX -900 and
		            // a -50 move become -20, landing at -920.
		            if(Math.abs(distance) > this.getWidth()/3)
		            {
		            	super.onScroll(e1, e2, -distanceX, -distanceY);
		            }
		            distanceX = 0;
		          
		        }
		        else if(TransX + distanceX <= -edge_right)
		          distanceX = -edge_right - TransX;
            }
		          
			//对Y方向的惯性滑动边缘进行检测
            if(distanceY > 0)
            {
		          // 手势下拉
            	if(TransY >= 0)
				{
						// 图片的上边已经贴住View的边界
				    distanceY = 0;
				}
				else if(TransY + distanceY >= 0)
					distanceY = 0 - TransY; // 设置以防不够滑动
            }
            else if(distanceY < 0)
            {
				// 手势上滑
		        if(TransY <= -edge_bottom)
		        {
				    // 图片的下边界已经贴住View的下边界
		        	distanceY = 0;
		        }
		        else if(TransY + distanceY <= -edge_bottom)
					distanceY = -edge_bottom - TransY;
            }

            // By this point distanceY has been clipped so that TransY stays between -edge_bottom
            // and 0; vertical drags never page the Gallery.
            imageView.postTranslate(distanceX, distanceY);
	    }
	    else
	    {
	    	// 传递给Gallery做滑动
	    	super.onScroll(e1, e2, distanceX, distanceY);
	    }
	    return false;
    }
    
    /**
     * True when the finger ended to the right of where it started; onFling maps that case to
     * KEYCODE_DPAD_LEFT.
     */
    private boolean isScrollingLeft(final MotionEvent e1, final MotionEvent e2)
    {
        return e2.getX() > e1.getX(); 
    }
 
    public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY)
    {  	
    	// 计算惯性滑动速度，是否触发切屏
    	float v = velocityX;
    	// Ignores flings slower than a third of the width in pixels per second (360 for a
    	// 1080-pixel view), and any fling with two or more pointers, as at the end of a pinch.
    	if(Math.abs(v) < this.getWidth()/3 || e1.getPointerCount() >= 2 || e2.getPointerCount() >= 2)
        {
    		return false;
        }
    	else if(isScrollingLeft(e1, e2))
		{
			kEvent = KeyEvent.KEYCODE_DPAD_LEFT;
		}
		else
		{
			kEvent = KeyEvent.KEYCODE_DPAD_RIGHT;
		}
    	
        flingVelocityX = velocityX;
        flingVelocityY = velocityY;
    	
    	View view = this.getSelectedView().findViewById(R.id.image);
    	if (view instanceof ZoomImageView) 
    	{
			imageView=(ZoomImageView)view;
			float width = imageView.getScale() * imageView.getImageWidth();
			float height = imageView.getScale() * imageView.getImageHeight();
			float TransX, TransY;
			float [] values = new float[9];
			
		    imageView.getImageMatrix().getValues(values);
		    TransY = values[5];
		    TransX = values[2];
		    
		    float scrollBottom = TransY + height;
		    float scrollRight = TransX + width;
		    
		    float count;
			// Vertical margin that centres the image: a 1200-pixel-high image in a 1920-pixel view
			// gives 360.
			float dh = (this.getHeight() - height)/2;
			
			if((int)(imageView.getScale()*imageView.getImageWidth())>this.getWidth() && (int)(imageView.getScale()*imageView.getImageHeight())>this.getHeight())
			{
				if(TransY > 0)
				{
					imageView.postTranslateDur(-TransY, 200.0F);
				}
				else if(scrollBottom < this.getHeight())
				{
					imageView.postTranslateDur(this.getHeight()-scrollBottom, 200.0F);
				}
				else
				{
					// A sixth of the velocity stands for the fling's travel. If that travel would
					// pull an edge inside the view and the raw speed exceeds 100, onKeyDown gets
					// kEvent instead. For example, TransX -50 and velocityX 600 give 100, and -50
					// + 100 > 0 pages.
					velocityX = velocityX/6;
					velocityY = velocityY/6;
					
					if((scrollRight + velocityX < this.getWidth() || TransX + velocityX > 0) && Math.abs(v) > 100)
					{
						return onKeyDown(kEvent, null);
					}
					else
					{
						imageView.postTranslateXY(velocityX, velocityY);
					}
				}
			}
			else
			{
				  
				// For an image that does not overflow both ways, a tenth of the velocity is tested
				// against the same edges; velocityX -1500 gives -150.
				count = velocityX/10;
					if((scrollRight + count < this.getWidth() || TransX + count > 0) && Math.abs(v) > 100)
					{
						  return onKeyDown(kEvent, null);
					}
					
					// 竖直图片收缩到View中
					if(TransY < dh)
					{
						// Both branches move the image so its top lands at dh: dh 360 and TransY
						// 300 shift it down by 60.
						imageView.postTranslateDur(dh - TransY, 200.0F);
					}
					else if(scrollBottom > this.getHeight()-dh)
					{
						imageView.postTranslateDur(dh - TransY, 200.0F);
					}
			 }
    	}
        // super.onFling is never called, so the Gallery never flings on its own; true is returned
        // even when the item has no ZoomImageView.
        return true;
    }


	// 缩放手势被触发事件
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		scaleGestureScanner.onTouchEvent(event);
		switch(event.getAction()){
		
		case MotionEvent.ACTION_DOWN:
			isFling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Multi-finger moves are consumed here, so a pinch never scrolls the Gallery.
			if (event.getPointerCount()>=2)
			{
				return true;
			}
			break;
		default:
			break;
		}	
		return super.onTouchEvent(event);
	}

	
	@Override
	public boolean onScale(ScaleGestureDetector detector) 
	{
		View view = this.getSelectedView().findViewById(R.id.image);
		// Span ratio since the pinch began: a base span of 200 and a current span of 300 give 1.5,
		// so an original scale of 2 zooms to 3, never below getBasedScaleRate().
		float mscale = detector.getCurrentSpan() / baseSpan;

		// 以下部分是控制缩放的中心点
		float px = detector.getFocusX();
		
    	float py = detector.getFocusY();
		if(ScaleListener != null)
		{
			ScaleListener.onScale();
		}
		
		if(view  instanceof ZoomImageView)
		{
			imageView=(ZoomImageView)view;
			Matrix m = imageView.getImageMatrix();

			if(originalScale * mscale >= imageView.getBasedScaleRate())
			{
				imageView.zoomTo(originalScale * mscale, px, py, true);
			}
			else
			{
				imageView.zoomTo(imageView.getBasedScaleRate(), px, py, true);
			}
			
			return true;
		}
		return false;
		
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector)
	{
		View view = this.getSelectedView().findViewById(R.id.image);

		if(ScaleListener != null)
		{
			ScaleListener.onScaleBegin();
		}
		if(view  instanceof ZoomImageView)
		{
			imageView=(ZoomImageView)view;
			
			originalScale = imageView.getScale();
			baseSpan = detector.getCurrentSpan();

			return true;
		}
		// Returns false without a ZoomImageView, so the detector does not report the rest of the gesture.
		return false;
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) 
	{
		if(ScaleListener != null)
		{
			// Reads the imageView field that onScaleBegin stored at the start of this pinch.
			ScaleListener.onScaleEnd(imageView.getScale());
		}
	}

	
	@Override
	public boolean onSingleTapUp(MotionEvent event)
	{
		
		if(tapListener != null)
			tapListener.onSingleTapConfirm(event);
		
		return super.onSingleTapUp(event);
	}

		// 由于long press的时候触发down事件，所以在此处判断双击
	@Override
	public boolean onDown(MotionEvent e)
	{
		long now = e.getEventTime();

		// A down within 250 ms of the previous recorded down, such as times 1000 and 1200, toggles
		// the zoom between getBasedScaleRate() and mMaxZoom around the tap point. It returns true
		// without calling super.onDown.
		if(now-lastTouchTime<250)
		{
			lastTouchTime = -1;
			View view = this.getSelectedView().findViewById(R.id.image);
			
			float px = e.getX();
		    float py = e.getY();
			
			if(doubletapListener != null)
				doubletapListener.onDoubleTap(e);
			if (view instanceof ZoomImageView)
			{
				imageView=(ZoomImageView)view;
				Matrix  m = imageView.getImageMatrix();
				Log.d("AWSENDER", "ZoomGallery onDoubleTap Scale = " + imageView.getScale() + ", BasedScale = " + imageView.getBasedScaleRate() + ", MaxZoom = " + imageView.mMaxZoom);
				if(imageView.getScale() > imageView.getBasedScaleRate())
				{
					imageView.zoomTo(imageView.getBasedScaleRate(), px, py, true);
				}
				else
				{
					imageView.zoomTo(imageView.mMaxZoom, px, py, true);
				}
			}
			return true;
		}
		else
		{
			lastTouchTime = now;
		}
		return super.onDown(e);
	}
	
    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect)
    {
    	super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }
	

	@Override
	public void onLongPress(MotionEvent e) 
	{
		if(tapListener != null)
			tapListener.onSingleTapConfirm(e);
		super.onLongPress(e);
	}
}
