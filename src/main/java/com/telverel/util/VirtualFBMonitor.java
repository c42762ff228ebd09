/*
 * Captures the pixels of a stored view into a reusable direct byte buffer each time run executes,
 * scaling the view's drawing cache to a shared target size and, for one pixel format, converting
 * it to a two-byte layout in place. Callers set the target size through setWidth and setHeight,
 * hand over the view through the constructor or setContentView, run the monitor, then read the
 * result with getter, getCurrentWidth and getCurrentHeight. One ReentrantLock guards the view and
 * the buffer across run, setContentView and freeByteBuffer, while the size fields are static and
 * so shared by every instance. After freeByteBuffer, run returns without capturing until a view is
 * set again.
 */
package com.telverel.util;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

public class VirtualFBMonitor implements Runnable {
    private static final String TAG = "VirtualFBMonitor";
    /**
     * Direct buffer reused across runs; its capacity only grows, and each run sets its limit to
     * the byte count of the current frame.
     */
    private ByteBuffer mBuffer;
    /**
     * Held as Object but cast to View in run, so anything stored here must be a View for a capture
     * to work.
     */
    private Object mObject;
    /**
     * Static, so a size set through any instance applies to all; run scales to it, and a zero or
     * negative value makes the scaling throw, which run catches and logs.
     */
    private static int mWidth;
    private static int mHeight;
    /**
     * Guards mObject and mBuffer; run also synchronizes on this same object before locking it.
     */
    private final ReentrantLock mLock = new ReentrantLock();
    /**
     * Size of the last captured frame, zero until a run gets as far as scaling.
     */
    private int cacheBitmapWidth = 0;
    private int cacheBitmapHeight = 0;

    /**
     * The lock is brand new here, so tryLock succeeds and the view is stored.
     */
    public VirtualFBMonitor(Object object) {
        if (mLock.tryLock()) {
            Log.d("AWSENDER_SDK", "VirtualFBMonitor: mObject is : ["
                    + mObject + "]");
            mObject = null;
            mObject = object;
            Log.d("AWSENDER_SDK", "VirtualFBMonitor: mObject is : ["
                    + mObject + "]");
            mLock.unlock();
        }
    }

    /**
     * Logs only when the value changes, but always stores it.
     */
    public void setWidth(int width) {
        if (mWidth != width) {
            Log.d(TAG, "width " + width);
        }
        mWidth = width;
    }

    public void setHeight(int height) {
        if (mHeight != height) {
            Log.d(TAG, "height " + height);
        }
        mHeight = height;
    }

    public static int getWidth() {
        return mWidth;
    }

    public static int getHeight() {
        return mHeight;
    }

    /**
     * Uses tryLock, so if run or freeByteBuffer holds the lock on another thread at that moment,
     * the call returns without replacing the view.
     */
    public synchronized void setContentView(Object object) {
        if (mLock.tryLock()) {
            Log.d(TAG, "The caching object [" + object
                    + "] is set to null, do this to reduce the number of references");
            mObject = null;
            mObject = object;
            mLock.unlock();
        }
    }

    /**
     * Returns the shared buffer itself, whose contents the next run overwrites.
     */
    public synchronized ByteBuffer getter() {
        Log.d(TAG, "get buffer: " + mBuffer);
        return mBuffer;
    }

    public synchronized int getCurrentWidth() {
        Log.d(TAG, "get Current Width=" + cacheBitmapWidth);
        return cacheBitmapWidth;
    }

    public synchronized int getCurrentHeight() {
        Log.d(TAG, "get Current Height=" + cacheBitmapHeight);
        return cacheBitmapHeight;
    }

    /**
     * Blocks until any capture in progress finishes, then clears the view so the next run returns
     * early.
     */
    public void freeByteBuffer() {
        mLock.lock();
        mObject = null;
        if (mBuffer != null && mBuffer.capacity() > 0) {
            Log.d(TAG, "The destination buffer is marked as being recyclable");
            // clear only resets position and limit; dropping the reference lets the direct memory
            // be reclaimed once nothing else holds the buffer.
            mBuffer.clear();
            mBuffer = null;
        }
        mLock.unlock();
    }

    @Override
    public void run() {
        Log.d("AWSENDER_SDK", "run(): Thread number : "
                + Thread.currentThread());
        synchronized (mLock) {
            mLock.lock();
            if (mObject == null) {
                Log.d("AWSENDER_SDK", "VirtualFBMonitor:: View is null");
                mLock.unlock();
                return;
            }

            // Each run turns the drawing cache on here and destroys it at the end, so
            // getDrawingCache builds a fresh bitmap of the current content every time.
            if (!((View) mObject).isDrawingCacheEnabled()) {
                ((View) mObject).setDrawingCacheEnabled(true);
            }

            Bitmap drawingCacheBitmap = null;
            try {
                drawingCacheBitmap = ((View) mObject).getDrawingCache();

                if (drawingCacheBitmap != null) {
                    // Integer division of row bytes by width picks out four-byte pixels: a
                    // 100-pixel-wide bitmap with 400 row bytes passes, while a two-byte format
                    // with 200 row bytes gives 2 and skips the capture.
                    if (drawingCacheBitmap.getRowBytes() / drawingCacheBitmap.getWidth() == 4) {
                        // The scaled copy has exactly the static target size, so the cached width
                        // and height set below equal mWidth and mHeight.
                        drawingCacheBitmap = Bitmap.createScaledBitmap(
                                drawingCacheBitmap, mWidth, mHeight, true);
                        Log.d(TAG, "drawingCacheBitmap size = "
                                + drawingCacheBitmap.getWidth()
                                + "*"
                                + drawingCacheBitmap.getHeight()
                                + " view size = "
                                + mWidth
                                + "*"
                                + mHeight);
                        cacheBitmapWidth = drawingCacheBitmap.getWidth();
                        cacheBitmapHeight = drawingCacheBitmap.getHeight();
                        // Reallocates only when the capacity is too small; a buffer sized for 1920
                        // by 1080 (8,294,400 bytes) is reused for a 1280 by 720 frame needing
                        // 3,686,400.
                        if (mBuffer == null
                                || mBuffer.capacity() < cacheBitmapWidth
                                * cacheBitmapHeight * 4) {
                            if (mBuffer != null && mBuffer.capacity() > 0) {
                                Log.d(TAG, "The buffer: [" + mBuffer
                                        + "] is marked as being recyclable");
                                mBuffer.clear();
                                mBuffer = null;
                            }
                            Log.d(TAG, "allocate a direct buffer: "
                                    + mBuffer);
                            mBuffer = ByteBuffer
                                    .allocateDirect(cacheBitmapWidth
                                            * cacheBitmapHeight * 4);
                        }
                        // The limit bounds the copy to this frame's bytes, and rewind makes the
                        // copy start at position zero.
                        mBuffer.limit(cacheBitmapWidth * cacheBitmapHeight
                                * 4);
                        mBuffer.rewind();
                        Log.w(TAG, "mBuffer size = " + mBuffer.capacity()
                                + " mBuffer limit = " + mBuffer.limit()
                                + " drawingCacheBitmap size = "
                                + drawingCacheBitmap.getWidth()
                                * drawingCacheBitmap.getHeight() * 4
                                + " CacheWidth = " + cacheBitmapWidth
                                + " CacheHeight = " + cacheBitmapHeight);
                        // Leaves the buffer position just after the copied bytes; only the format
                        // 4 branch below rewinds afterwards.
                        drawingCacheBitmap.copyPixelsToBuffer(mBuffer);
                        // Pixel format 4: convert the RGBA8888 pixels to 16-bit BGR565
                        if (VirtualFBImpl.m_format == 4) {
                            // The buffer was made with allocateDirect, so the native call receives
                            // the buffer and a null array, and its result stays in that same
                            // buffer.
                            ImageUtilJni.RGBA8888ToBGR565(mBuffer
                                            .isDirect() ? null : mBuffer.array(),
                                    mBuffer.isDirect() ? mBuffer : null,
                                    drawingCacheBitmap.getWidth(),
                                    drawingCacheBitmap.getHeight());
                            // Two bytes per pixel now: for 1280 by 720 the limit drops from
                            // 3,686,400 to 1,843,200, and rewind readies the buffer for reading
                            // from the start.
                            mBuffer.limit(mWidth * mHeight * 2);
                            mBuffer.rewind();
                        }
                    }
                } else {
                    Log.w("AWSENDER_SDK",
                            "VirtualFBMonitor:: getDrawingCache() return null");
                }
                // Frees the scaled copy, or the cache bitmap itself when the four-byte check
                // failed.
                if (drawingCacheBitmap != null) {
                    drawingCacheBitmap.recycle();
                }
            } catch (OutOfMemoryError e) {
                Log.e("AWSENDER_SDK", "VirtualFBMonitor:: OutOfMemoryError"
                        + e);
                e.printStackTrace();
            } catch (Exception e) {
                Log.e("AWSENDER_SDK", "VirtualFBMonitor:: " + e);
                e.printStackTrace();
            }

            ((View) mObject).setDrawingCacheEnabled(false);
            ((View) mObject).destroyDrawingCache();
            // Reached after success, a null cache or a caught error, so the lock taken above is
            // released on each of those paths.
            mLock.unlock();
        }
    }
}
