package com.telverel.file;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.Log;
import android.widget.ImageView;

import com.telverel.annotation.MyPaintingView;

import java.io.FileOutputStream;

/**
 * Helpers to fit, crop, scale, overlay and save bitmaps of annotated views.
 */
public class ViewModule
{
	final private static String TAG = "ViewModule";

	private static final boolean DEBUG = true;

	/**
	 * Indices into the array returned by calculateDrawableRatio.
	 */
	public final static int DRAWABLE_LEFT = 0;

	public final static int DRAWABLE_TOP = 1;

	public final static int DRAWABLE_WIDTH = 2;

	public final static int DRAWABLE_HEIGHT = 3;

	public final static int DRAWABLE_BITMAP_RATIO = 4;

	public final static int DRAWABLE_IMAGE_VIEW_RATIO = 5;

	/**
	 * This method is used to create bitmap from the painting view
	 * 
	 * @param backgroundView
	 * @param scaleWidth
	 * @param scaleHeight
	 * @param left
	 * @param top
	 * @param width
	 * @param height
	 * @param cropOrNot
	 * @return Bitmap
	 */
	public Bitmap loadBitmapFromView(MyPaintingView backgroundView, int scaleWidth, int scaleHeight, int left, int top,
			int width, int height, Boolean cropOrNot)
	{
		if (DEBUG)
			Log.d(TAG, "view: width= " + backgroundView.getWidth() + " height= " + backgroundView.getHeight());
		if (DEBUG)
			Log.d(TAG, "drawable left= [" + left + "] drawable top= [" + top + "] crop width= [" + width
					+ "] crop height= [" + height + "]");
		Bitmap bitmap = backgroundView.getBitmap();
		// Sizes are first clamped to the bitmap. If the region still runs past an edge, the same
		// margin is cut on both sides. Bitmap 1000 wide, left 100, width 950 gives width 800,
		// covering 100 to 900.
		if (cropOrNot)
		{
			if (width > bitmap.getWidth())
			{
				width = bitmap.getWidth();
			}
			if (height > bitmap.getHeight())
			{
				height = bitmap.getHeight();
			}
			bitmap = Bitmap.createBitmap(bitmap, left, top, (width + left) > bitmap.getWidth() ? bitmap.getWidth()
					- (left * 2) : width, (height + top) > bitmap.getHeight() ? bitmap.getHeight() - (top * 2) : height);
			if (DEBUG)
				Log.d(TAG, "crop bitmap: width= " + bitmap.getWidth() + " height= " + bitmap.getHeight());
		}
		Bitmap modBmp = Bitmap.createScaledBitmap(bitmap, scaleWidth, scaleHeight, true);
		if (DEBUG)
			Log.d(TAG, "scale up bitmap: width= " + modBmp.getWidth() + " height= " + modBmp.getHeight());
		// Only the intermediate crop is recycled. Without cropping, bitmap is the view's own and
		// is left alone.
		if (cropOrNot && modBmp != bitmap)
		{
			bitmap.recycle();
		}
		return modBmp;
	}

	/**
	 * This method is used to get the width and height of drawable zoomable
	 * image need the ratio to compute
	 * 
	 * @param bitmap
	 * @param imageView
	 * @return float array as following index 0 --> left 1 --> top 2 --> width 3
	 *         --> height 4 --> ratio img 5 --> ratio view;
	 */
	public float[] calculateDrawableRatio(Bitmap bitmap, ImageView imageView)
	{
		// A zero height gives an infinite or NaN ratio in float division.
		float ratioImg = (float) bitmap.getWidth() / bitmap.getHeight();
		float ratioView = (float) imageView.getWidth() / imageView.getHeight();
		// 0 left
		// 1 top
		// 2 width
		// 3 height
		// 4 ratioImg
		// 5 ratioView
		float[] drawableRatio = new float[6];
		drawableRatio[DRAWABLE_LEFT] = 0;
		drawableRatio[DRAWABLE_TOP] = 0;
		if (DEBUG)
			Log.d(TAG, "bitmap ratio: " + ratioImg);
		if (DEBUG)
			Log.d(TAG, "background ratio: " + ratioView);

		// A wider image fills the width with bars above and below. Image 2000x1000 in view
		// 1000x1000 gives height 500 and top 250. A narrower 500x1000 image gives width 500 and
		// left 250.
		if (ratioImg > ratioView)
		{
			// line remain top, and bottom
			float drawableHeight = imageView.getHeight();
			drawableHeight = (ratioView / ratioImg) * drawableHeight;
			float remainPixelHeight = imageView.getHeight() - drawableHeight;
			drawableRatio[DRAWABLE_HEIGHT] = drawableHeight;
			drawableRatio[DRAWABLE_TOP] = remainPixelHeight / 2;
			drawableRatio[DRAWABLE_WIDTH] = imageView.getWidth();
		}
		else
		{
			float drawableWidth = imageView.getWidth();
			drawableWidth = (ratioImg / ratioView) * drawableWidth;
			float remainPixel = imageView.getWidth() - drawableWidth;
			drawableRatio[DRAWABLE_LEFT] = remainPixel / 2;
			drawableRatio[DRAWABLE_WIDTH] = drawableWidth;
			drawableRatio[DRAWABLE_HEIGHT] = imageView.getHeight();
		}
		drawableRatio[DRAWABLE_BITMAP_RATIO] = ratioImg;
		drawableRatio[DRAWABLE_IMAGE_VIEW_RATIO] = ratioView;
		return drawableRatio;
	}

	/**
	 * This method is used to overlay two bitmap
	 * 
	 * @param bmp1
	 * @param bmp2
	 * @param left
	 * @param top
	 * @return Bitmap
	 */
	public Bitmap overlay(Bitmap bmp1, Bitmap bmp2, int left, int top)
	{
		// The result takes bmp1's size and config; any part of bmp2 outside it is clipped.
		Bitmap bmOverlay = Bitmap.createBitmap(bmp1.getWidth(), bmp1.getHeight(), bmp1.getConfig());
		Canvas canvas = new Canvas(bmOverlay);
		canvas.drawBitmap(bmp1, new Matrix(), null);
		canvas.drawBitmap(bmp2, left, top, null);
		return bmOverlay;
	}

	public void writeFile(Bitmap b, String target)
	{
		FileOutputStream out = null;
		try
		{
			// Writes a JPEG at quality 85 under /sdcard. Any failure is only printed, so callers
			// get no signal.
			out = new FileOutputStream("/sdcard/" + target);
			b.compress(Bitmap.CompressFormat.JPEG, 85, out);
			out.flush();
			out.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
}
