package com.telverel.zoomgallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image of one ZoomGallery item. The bitmap is first fitted into the item and centred (the base
 * scale); ZoomGallery then zooms and pans it. The display is scale mScale followed by the
 * translation mTransX/mTransY, in view pixels.
 */
public class ZoomImageView extends ImageView {
	/**
	 * How long a fling coasts, in ms.
	 */
	private static final float FLING_DURATION = 400f;

	/**
	 * Scale a double tap zooms to: three times the base scale of the current bitmap.
	 */
	public float mMaxZoom = 3f;

	private Bitmap mBitmap = null;
	private int mItemWidth = 0, mItemHeight = 0;
	private float mBaseScale = 1f;
	private float mScale = 1f;
	private float mTransX = 0, mTransY = 0;
	private final Matrix mMatrix = new Matrix();
	private Runnable mAnimation = null;

	public ZoomImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public ZoomImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * Size of the gallery item: the view measures itself to it and fits the bitmap into it.
	 */
	public void setSize(int width, int height) {
		mItemWidth = width;
		mItemHeight = height;
		fit();
	}

	/**
	 * A new bitmap (or null) is shown at the base scale, centred.
	 */
	@Override
	public void setImageBitmap(Bitmap bm) {
		mBitmap = bm;
		super.setImageBitmap(bm);
		fit();
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	public int getImageWidth() {
		return mBitmap == null ? 0 : mBitmap.getWidth();
	}

	public int getImageHeight() {
		return mBitmap == null ? 0 : mBitmap.getHeight();
	}

	public float getScale() {
		return mScale;
	}

	public float getBasedScaleRate() {
		return mBaseScale;
	}

	public float getTranslateX() {
		return mTransX;
	}

	public float getTranslateY() {
		return mTransY;
	}

	/**
	 * Left edge of the visible part of the image, in view pixels.
	 */
	public float getStartDrawableWithRespectToImageViewX() {
		return Math.max(0, mTransX);
	}

	/**
	 * Top edge of the visible part of the image, in view pixels.
	 */
	public float getStartDrawableWithToRespectToImageViewY() {
		return Math.max(0, mTransY);
	}

	/**
	 * Width of the visible part of the image, in view pixels.
	 */
	public float getDrawableToPixelWidth() {
		return Math.min(viewWidth(), mTransX + mScale * getImageWidth()) - Math.max(0, mTransX);
	}

	/**
	 * Height of the visible part of the image, in view pixels.
	 */
	public float getDrawableToPixelHeight() {
		return Math.min(viewHeight(), mTransY + mScale * getImageHeight()) - Math.max(0, mTransY);
	}

	/**
	 * The display matrix: values[2] and values[5] are the whole translation.
	 */
	@Override
	public Matrix getImageMatrix() {
		return new Matrix(mMatrix);
	}

	public void postTranslate(float dx, float dy) {
		mTransX += dx;
		mTransY += dy;
		applyMatrix();
	}

	/**
	 * Moves the image by dy over durationMs, slowing down towards the end.
	 */
	public void postTranslateDur(float dy, float durationMs) {
		animateTranslate(0, dy, durationMs, false);
	}

	/**
	 * Lets a fling coast by (dx, dy), stopping where an edge of the image meets the view's edge.
	 */
	public void postTranslateXY(float dx, float dy) {
		animateTranslate(dx, dy, FLING_DURATION, true);
	}

	/**
	 * Sets the scale, keeping the image point under (centerX, centerY) in place. With keepInView,
	 * the image is then moved so that it leaves no gap at an edge, or is centred on an axis where
	 * it is smaller than the view.
	 */
	public void zoomTo(float scale, float centerX, float centerY, boolean keepInView) {
		mTransX = centerX - (centerX - mTransX) * scale / mScale;
		mTransY = centerY - (centerY - mTransY) * scale / mScale;
		mScale = scale;
		if (keepInView) {
			keepInView();
		}
		applyMatrix();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mItemWidth > 0 && mItemHeight > 0) {
			setMeasuredDimension(mItemWidth, mItemHeight);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	private int viewWidth() {
		return getWidth() > 0 ? getWidth() : mItemWidth;
	}

	private int viewHeight() {
		return getHeight() > 0 ? getHeight() : mItemHeight;
	}

	/**
	 * Base scale and position: the whole bitmap inside the view, centred.
	 */
	private void fit() {
		if (mAnimation != null) {
			removeCallbacks(mAnimation);
			mAnimation = null;
		}
		int w = viewWidth();
		int h = viewHeight();
		if (mBitmap != null && w > 0 && h > 0) {
			mBaseScale = Math.min((float) w / mBitmap.getWidth(), (float) h / mBitmap.getHeight());
			mMaxZoom = mBaseScale * 3;
			mScale = mBaseScale;
			mTransX = (w - mScale * mBitmap.getWidth()) / 2;
			mTransY = (h - mScale * mBitmap.getHeight()) / 2;
		} else {
			mBaseScale = 1f;
			mScale = 1f;
			mTransX = 0;
			mTransY = 0;
		}
		applyMatrix();
	}

	private void keepInView() {
		mTransX = keepInView(mTransX, mScale * getImageWidth(), viewWidth());
		mTransY = keepInView(mTransY, mScale * getImageHeight(), viewHeight());
	}

	private static float keepInView(float trans, float size, float view) {
		if (size <= view) {
			return (view - size) / 2;
		}
		return Math.max(view - size, Math.min(0, trans));
	}

	private void applyMatrix() {
		mMatrix.setScale(mScale, mScale);
		mMatrix.postTranslate(mTransX, mTransY);
		setImageMatrix(mMatrix);
	}

	private void animateTranslate(final float dx, final float dy, final float durationMs, final boolean keepInView) {
		if (mAnimation != null) {
			removeCallbacks(mAnimation);
		}
		final long start = SystemClock.uptimeMillis();
		mAnimation = new Runnable() {
			private float mDoneX = 0, mDoneY = 0;

			@Override
			public void run() {
				float t = Math.min(1f, (SystemClock.uptimeMillis() - start) / durationMs);
				float eased = 1f - (1f - t) * (1f - t);
				mTransX += dx * eased - mDoneX;
				mTransY += dy * eased - mDoneY;
				mDoneX = dx * eased;
				mDoneY = dy * eased;
				if (keepInView) {
					keepInView();
				}
				applyMatrix();
				if (t < 1f) {
					postDelayed(this, 16);
				} else {
					mAnimation = null;
				}
			}
		};
		post(mAnimation);
	}
}
