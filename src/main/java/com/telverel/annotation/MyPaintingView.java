/*
 * A transparent view that records finger strokes into an offscreen bitmap and paints that bitmap
 * on every draw pass. setBitmap must run before the first touch, because touch handling draws
 * through the canvas it creates. A single finger builds a smoothed path. A second finger sends
 * scroll callbacks, and when one of two fingers lifts, the path restarts from the finger that
 * remains. The preset methods switch between pen, eraser and highlighter by changing the paint's
 * transfer mode and alpha. Stroke width is scaled by a factor taken from screen density and size.
 */
package com.telverel.annotation;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class MyPaintingView extends View implements GestureDetector.OnGestureListener{

	static MyPaintingView sMyPaintingView;
	
    public  Bitmap mBitmap;
    private Canvas mCanvas;
    private Path mPath;
    private Paint mBitmapPaint;
    
    private Paint mPaint;
    
    public OnTouchDownOrUpListener mTouchDownOrUpListener = null;
    public OnPaintingViewScrollListener mPaintingViewScrollListener = null;
    private OnAnnotationDone mOnAnnotationDone = null;
    
	/**
	 * Multipliers for the screen-size category. SCREEN_UNDERDEFINE stays in effect when the layout
	 * size matches none of the four cases in initFunc.
	 */
	static final float SCREEN_SMALL = 0.0f;
	static final float SCREEN_NORMAL = 1.0f;
	static final float SCREEN_LARGE = 1.5f;
	static final float SCREEN_XLARGE = 2.0f;
	
	static final float SCREEN_UNDERDEFINE = 2.5f;
    
    private int ARGB_A = 255;
    private int ARGB_R = 255;
    private int ARGB_G = 0;
    private int ARGB_B = 0;
    private float strokeWidth_num_1 = 5;
    private float strokeWidth_num_2 = 12;
    private float strokeWidth_num_3 = 18;
    private float strokeWidth_num_4 = 20;
    /**
     * The unscaled width. initFunc gives the paint this value as is, while changeStrokeWidth
     * applies strokeWidth*strokeTimes.
     */
    private float strokeWidth = strokeWidth_num_1;
    private boolean onePenMode = false;
    
    int mFingerCount = 0;
    
    /**
     * The last point accepted into the path. It serves as the control point for the next quadratic
     * segment.
     */
    private float mX, mY;
    private static final float TOUCH_TOLERANCE = 4;
    
    boolean isDrawingMode = false;
    
    /**
     * mFinger1X holds the x of pointer 0 when a second finger goes down, and it is sent to
     * onScroll as the start x. mFinger2X is only ever reset.
     */
    float mFinger1X =0.0f,mFinger2X=0.0f;
    
    private int dpi = 0;
    private float strokeTimes=1.0f;
    private float mScreenSize = SCREEN_UNDERDEFINE ;
    private int screenLayout = 0;
    
    private MyPaintingView(Context context) {
        super(context);
        mContext = context;
        initFunc();
        setBackgroundColor(Color.TRANSPARENT);
    }
    
    /**
     * Only the context from the first call is used. Later calls return the existing view whatever
     * context they pass.
     */
    public static MyPaintingView getInstance(Context context) {
    	
		if (sMyPaintingView == null) {
			sMyPaintingView = new MyPaintingView(context);
		} 
		return sMyPaintingView;
	}
    
    Context mContext = null;
    
    /**
     * The canvas wraps the given bitmap, so the bitmap must be mutable or the Canvas constructor
     * throws. Clearing with CLEAR mode starts the bitmap fully transparent.
     */
    public void setBitmap(Bitmap bitmap)
    {
        mBitmap = bitmap;
        mCanvas = new Canvas(mBitmap);
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }
    
    public void recycleBitmap()
    {
    	if(mBitmap != null)
    		mBitmap.recycle();
    }
    
    /**
     * Every touch event is fed to this detector first. Of the listener methods below, only onDown
     * returns true.
     */
    private GestureDetector gestureScanner = new GestureDetector(this); 
    
    public void initFunc()
    {
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        mPath = new Path();
        mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setARGB(ARGB_A, ARGB_R, ARGB_G, ARGB_B);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(strokeWidth);
        
        dpi=this.getResources().getDisplayMetrics().densityDpi;
        screenLayout = mContext.getResources().getConfiguration().screenLayout;
        // The mask keeps only the size bits of the screen layout, so the switch can match the
        // SCREENLAYOUT_SIZE constants.
        screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;
        
        switch (screenLayout) {
    	case Configuration.SCREENLAYOUT_SIZE_SMALL:
    		mScreenSize = SCREEN_SMALL;
    		break;
    	case Configuration.SCREENLAYOUT_SIZE_NORMAL:
    		mScreenSize = SCREEN_NORMAL;
    		break;
    	case Configuration.SCREENLAYOUT_SIZE_LARGE:
    		mScreenSize = SCREEN_LARGE;
    		break;
    	case Configuration.SCREENLAYOUT_SIZE_XLARGE:
    		mScreenSize = SCREEN_XLARGE;
    		break;
    	}
        
        
        // Density decides first. For example, 480 dpi gives 3.0 and 200 dpi gives 1.5. At 160 dpi
        // or less the screen size decides: normal gives 1.0, large 1.5, xlarge 2.0, and an
        // unmatched size gives 2.5.
        if(dpi>160 & dpi<=240){
        	strokeTimes=1.5f;
        }else if(dpi>240 & dpi<=320){
        	strokeTimes=2.0f;
        }else if(dpi>320){
        	strokeTimes=3.0f;
        }else{
        	strokeTimes = SCREEN_NORMAL*mScreenSize;
        }
        
        
		// A small screen at low density yields 0 × 0.0 = 0, which would make every scaled stroke
		// zero-width.
		if(strokeTimes ==0){  //avoid the result of computation is zero
			strokeTimes = 1.0f;
		}
    }
    
    public void setOnAnnotationDoneListener(OnAnnotationDone listener)
    {
    	mOnAnnotationDone = listener;
    }
    
    public void setOnTouchDownUpListener(OnTouchDownOrUpListener listener){
    	
    	mTouchDownOrUpListener = listener;
    }
    
   public void setPaintViewOnScrollListener(OnPaintingViewScrollListener listener){
    	
	   mPaintingViewScrollListener = listener;
    }
    
    /**
     * Erases every stroke to transparent, redraws, tells the listener whether capture finished,
     * and then requests garbage collection.
     */
    public void clearColor(boolean isCaptureDone)
    {
    	if(mBitmap!=null && !mBitmap.isRecycled()){
    		mBitmap.eraseColor(Color.TRANSPARENT);// 使圖片內容都成為透明色(不是黑色)
    	}
    	invalidate();

    	if(mOnAnnotationDone != null)
            mOnAnnotationDone.onAnnotationDone(isCaptureDone);
    	
    	System.gc(); 
    	
    	
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
    	Log.i("MyPaintingView","onSizeChanged");
    	super.onSizeChanged(w, h, oldw, oldh);
    }
    
    @Override
    protected void onDraw(Canvas canvas) 
    {
    	// Skipping a recycled bitmap avoids drawing one whose pixels were released by
    	// recycleBitmap.
    	if(mBitmap != null && !mBitmap.isRecycled())
    	{
    		canvas.drawColor(Color.TRANSPARENT);
    		canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
    	}
    }
    
    /**
     * Starts a fresh path at the touch point and draws it straight onto the offscreen bitmap.
     */
    private void touch_start(float x, float y) {
        mPath.reset();
        mPath.moveTo(x, y);
        mX = x;
        mY = y;
        mCanvas.drawPath(mPath, mPaint);
    }
    private void touch_move(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        // Moves under 4 px on both axes are skipped to cut down jitter. Otherwise the curve ends
        // at the midpoint, with the old point as control. Example: from (10,10) to (20,14), dx=10,
        // so quadTo ends at (15,12).
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
        	
            mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
            mX = x;
            mY = y;
        }
        // The whole path so far is redrawn on every move, even when the move was too small to
        // extend it.
        mCanvas.drawPath(mPath, mPaint);
    }
    /**
     * Closes the path at the last point and commits it. The reset keeps the next stroke from
     * drawing this one again.
     */
    private void touch_up() {
        mPath.lineTo(mX, mY);
        // commit the path to our offscreen
        mCanvas.drawPath(mPath, mPaint);
        // kill this so we don't double draw
        mPath.reset();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) 
    {
    	gestureScanner.onTouchEvent(event);
    	
        float x = event.getX();
        float y = event.getY();
        
        mFingerCount = event.getPointerCount();
        
        // The mask strips the pointer index bits, so the POINTER_DOWN and POINTER_UP cases below
        // can match.
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
            	
                if(mTouchDownOrUpListener!=null){
        			
        			mTouchDownOrUpListener.onTouchDown();
        		}
                
            	// In one-pen mode each new stroke wipes all earlier strokes first.
            	if(onePenMode)
                {
            		// clean the canvas
                	if(mBitmap!=null)
                		mBitmap.eraseColor(Color.TRANSPARENT);
                    invalidate();
                }
            
            	isDrawingMode =true;
            	
                if(event.getPointerCount()==1){
                    touch_start(x, y);
                    invalidate();
                }
                
                break;
                
            case MotionEvent.ACTION_MOVE:
            	
                if(event.getPointerCount()== 1){
                	
                	touch_move(x, y);
                    invalidate();
                }else{// more than one finger: scroll
                	
                	if(mPaintingViewScrollListener != null){
                		
                		// x comes from pointer 0, so the scroll distance is how far that pointer
                		// moved since the second finger went down.
                		mPaintingViewScrollListener.onScroll(mFinger1X,x);
                	}
                }
                
                break;
            case MotionEvent.ACTION_UP:
            	
                touch_up();
                invalidate();
                // Resets the count so getFingerCount reports 0 once every finger has lifted.
                mFingerCount = 0;
                
                isDrawingMode =false;
                
                if(mTouchDownOrUpListener!=null){
        			
        			mTouchDownOrUpListener.onTouchUp();
        		}
                
                if(mPaintingViewScrollListener!=null){
        			
        			mPaintingViewScrollListener.onTouchUp();
        		}

                mFinger1X =0.0f;
                mFinger2X =0.0f;
                
                break;
                
            case MotionEvent.ACTION_POINTER_DOWN:
            	
                    mFinger1X = event.getX();
                    if(mPaintingViewScrollListener!=null){
            			
                    	mPaintingViewScrollListener.onTouchPointerDown();
                    }
               
            	break;
            case MotionEvent.ACTION_POINTER_UP:
            	
                if(mPaintingViewScrollListener!=null){
        			
                	mPaintingViewScrollListener.onTouchPointerUp();
        		}
                
                // During POINTER_UP the lifting pointer is still counted, so 2 means one finger
                // remains. If index 0 is lifting the survivor is index 1, and otherwise index 0.
                // The path then restarts where the survivor is.
                if(event.getPointerCount() == 2){
                	int index = (event.getActionIndex() == 0) ? 1 : 0;
                	touch_start(event.getX(index), event.getY(index));
                }
            	
                break;
        }
        return true;
    }
    
    public void eraser()
    {
    	// CLEAR makes every pixel under the stroke transparent, which removes earlier ink.
    	mPaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
    }
    
    public void pencil()
    {
    	// SRC makes stroke pixels replace the destination, alpha included, so a half-transparent
    	// highlighter does not blend with ink below it.
    	mPaint.setXfermode(new PorterDuffXfermode(Mode.SRC));
    }
    
    /**
     * Maps palette color codes to RGB, and any unknown code becomes red. The current alpha is
     * kept.
     */
    public void changePenColor(int color)
    {
    	if (color == PaletteConfig.COLOR_BLUE_NUM) {
			
			ARGB_R = 0;
			ARGB_G = 255;
			ARGB_B = 255;
		} else if(color == PaletteConfig.COLOR_RED_NUM){
			
			ARGB_R = 255;
			ARGB_G = 0;
			ARGB_B = 0;
		} else if(color == PaletteConfig.COLOR_YELLOW_NUM){
			
			ARGB_R = 255;
			ARGB_G = 255;
			ARGB_B = 0;
		} else {
			
			ARGB_R = 255;
			ARGB_G = 0;
			ARGB_B = 0;
		}
    	mPaint.setARGB(ARGB_A, ARGB_R, ARGB_G, ARGB_B);
    }
    
    public void setAlpha(boolean isHighLight)
    {
    	// 128 gives the highlighter roughly half opacity. Any other call restores full opacity.
    	if(isHighLight)
    		ARGB_A = 128;
    	else
    		ARGB_A = 255;
    	
    	mPaint.setARGB(ARGB_A, ARGB_R, ARGB_G, ARGB_B);
    }
    
    public void setOnePenMode(boolean isOnePen)
    {
    	onePenMode = isOnePen;
    }
    
    public interface OnTouchDownOrUpListener {
    	
    	public boolean onTouchDown();
    	public boolean onTouchUp();
    }
    
    public interface OnAnnotationDone
    {
    	public void onAnnotationDone(boolean isCaptureDone);
    }
    
    public  interface OnPaintingViewScrollListener{
        	boolean onScroll(float downX, float upX);
        	void onDown();
        	void onTouchPointerDown();
        	void onTouchPointerUp();
        	void onTouchUp();
        }
    
    public Bitmap getBitmap()
    {
    	return this.mBitmap;
    }
    
	@Override
	public boolean onDown(MotionEvent event) {
		return true;
	}

	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent event) {
		
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent event) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}
	
	/**
	 * The circle radius is a quarter of the pressure, and pressure is clamped to at least 1.
	 * Example: pressure 0.4 becomes 1, giving radius 0.25.
	 */
	private void drawPoint(float x, float y, float pressure, Paint paint)
    {
        int px = (int) x;
        int py = (int) y;
        float dotSize = pressure;
        if (dotSize < 1)
        {
            dotSize = 1; // minimum dot size
        }
        float penSize = dotSize;
        
        mCanvas.drawCircle(px, py, penSize/4, paint);
    }
    
    public void changeStrokeWidth(int number)
    {
    	// Only 1 to 4 change the width. Any other number keeps the previous width but still
    	// reapplies the scale. Example: 2 at 480 dpi gives 12 × 3 = 36.
    	switch(number)
        {
        case 1:
        	strokeWidth = strokeWidth_num_1;
            break;
        case 2:
        	strokeWidth = strokeWidth_num_2;
            break;
        case 3:
        	strokeWidth = strokeWidth_num_3;
            break;
        case 4:
        	strokeWidth = strokeWidth_num_4;
            break;
        default:
                break;
        }
    	Log.i("myPaintView","strokeWidth = "+strokeWidth);
    	
    	mPaint.setStrokeWidth(strokeWidth*strokeTimes);
    }
    
    /**
     * Each preset sets the transfer mode, alpha and one-pen flag together. Only this one uses
     * CLEAR.
     */
    public void setEraser()
    {
    	eraser();
        setAlpha(false);
        setOnePenMode(false);
    }
    
    public void setPenMode()
    {
    	pencil();
		setAlpha(false);
		setOnePenMode(false);
    }
    
    public void setOnePenMode()
    {
    	pencil();
        setAlpha(false);
        setOnePenMode(true);
    }
    
    public void setHighLighter()
    {
    	pencil();
		setAlpha(true);
		setOnePenMode(false);
    }
    
    public void setOnPenHighLighter()
    {
    	pencil();
        setAlpha(true);
        setOnePenMode(true);
    }
    
    /**
     * The pointer count of the latest touch event, reset to 0 after the final lift.
     */
    public int getFingerCount()
    {
    	return mFingerCount;
    }
    
}
