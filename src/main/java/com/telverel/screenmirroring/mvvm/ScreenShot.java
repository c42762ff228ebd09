package com.telverel.screenmirroring.mvvm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;

import com.telverel.mirrorop.presenter.MOPGlobal;

/**
 * RGBA_8888 copies of the screen from a second virtual display on the same projection, used for
 * thumbnails. The listener runs on a thread of its own and must acquire and close the images.
 * Android 14 and later give one virtual display per projection; there the display is refused and
 * no images arrive, while the capture that opened the projection's display goes on.
 */
@TargetApi(value = 21)
public class ScreenShot {

    public interface ImageReaderListener {
        void onImageAvailable(ImageReader reader, int imageWidth, int imageHeight);
    }

    private ImageReader mImageReader = null;
    private VirtualDisplay mVirtualDisplay = null;
    private HandlerThread mHandlerThread = null;

    /**
     * The images have the real display size divided by textureOrder (1 = full size).
     */
    public void openScreenShot(Activity activity, int textureOrder, MediaProjection mediaProjection,
                               final ImageReaderListener imageReaderListener) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        int order = Math.max(1, textureOrder);
        final int width = metrics.widthPixels / order;
        final int height = metrics.heightPixels / order;

        mHandlerThread = new HandlerThread("ScreenShot");
        mHandlerThread.start();
        mImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                imageReaderListener.onImageAvailable(reader, width, height);
            }
        }, new Handler(mHandlerThread.getLooper()));

        try {
            mVirtualDisplay = mediaProjection.createVirtualDisplay("ScreenShot", width, height,
                    metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                    mImageReader.getSurface(), null, null);
        } catch (SecurityException e) {
            Log.w(MOPGlobal.szLogTag, "ScreenShot::openScreenShot no second display on this projection, no thumbnails: " + e);
        }
        Log.d(MOPGlobal.szLogTag, "ScreenShot::openScreenShot " + width + "x" + height + " display: " + mVirtualDisplay);
    }

    public void closeScreenShot() {
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mImageReader != null) {
            mImageReader.setOnImageAvailableListener(null, null);
            mImageReader.close();
            mImageReader = null;
        }
        if (mHandlerThread != null) {
            mHandlerThread.quitSafely();
            mHandlerThread = null;
        }
    }
}
