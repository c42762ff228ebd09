/*
 * Turns raw pixel buffers into Android bitmaps scaled to fit a target box, letterboxes bitmaps
 * onto a black canvas, and copies a rectangle of pixels into a larger frame buffer. bitmapGen asks
 * calculateInSampleSize for one float divisor that makes the whole image fit inside the target;
 * transformBitmap and CopyImageBuffer work on their own. A static field holds the most recently
 * constructed instance, which getInstance hands out.
 */
package com.telverel.mirrorop2sdk.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.Log;

import com.telverel.util.Size;

import java.nio.ByteBuffer;

public class BitmapUtil {
    private final int JPEG_QUALITY = 85;
    /**
     * Assigned by every constructor call, not only by getInstance, so the last BitmapUtil created
     * becomes the shared one.
     */
    private static BitmapUtil sBitmapUtil;
    public final int DEFAULT_JPEG_SIZE = 500;
    public final int DEFAULT_SCALE_WIDTH = 1280;
    public final int DEFAULT_SCALE_HEIGHT = 800;

    ExifInterface exifReader;

    public BitmapUtil() {
        sBitmapUtil = this;
    }

    /**
     * The first call constructs an instance, which registers itself in the constructor, so later
     * calls return that same object.
     */
    public static BitmapUtil getInstance() {
        if (sBitmapUtil != null)
            return sBitmapUtil;
        else
            return new BitmapUtil();
    }

    /**
     * Reads btybuf as srcWidth by srcHeight pixels, ARGB_8888 when bitDepth is 32 and RGB_565
     * otherwise, then divides both sides by one divisor so the aspect ratio is kept. Example:
     * 1920x1080 into 1280x800 gives ratios 1.5 and 1.35, divisor 1.5, output 1280x720. Returns
     * null on out-of-memory or any exception; the source bitmap is left unrecycled.
     */
    public synchronized Bitmap bitmapGen(ByteBuffer btybuf, int dstWidth, int dstHeight, int srcWidth, int srcHeight, int bitDepth) {
        float inSampleSize = calculateInSampleSize(dstWidth, dstHeight, srcWidth, srcHeight);
        Log.i(Global.szLogTag, "inSampleSize = " + inSampleSize);

        Bitmap returnBitmap = null;
        Bitmap srcBitmap = null;
        // Casts truncate; a divisor below 1, from a source smaller than the target, enlarges the
        // image.
        int outWidth = (int) (srcWidth / inSampleSize);
        int outHeight = (int) (srcHeight / inSampleSize);
        try {
            srcBitmap = Bitmap.createBitmap(srcWidth, srcHeight, (bitDepth == 32) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
            srcBitmap.copyPixelsFromBuffer(btybuf);
            returnBitmap = Bitmap.createScaledBitmap(srcBitmap, outWidth, outHeight, true);

            Log.i(Global.szLogTag, "ImageLoader::bitmapGen() the bitmap final size is " + returnBitmap.getWidth() + "*" + returnBitmap.getHeight());
        } catch (OutOfMemoryError err) {
            System.gc();
            Log.e(Global.szLogTag, "ImageLoader::bitmapGen() GenBitmap outOfMemory ");
            return null;
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(Global.szLogTag, "ImageLoader::bitmapGen() GenBitmap Exception " + ex);
            return null;
        }
        if (null == srcBitmap) {
            return null;
        } else {

            Log.d(Global.szLogTag, "ImageLoader::bitmapGen() width =" + srcBitmap.getWidth() + " height = " + srcBitmap.getHeight());
            return returnBitmap;
        }
    }

    /**
     * Draws srcBitmap centred on a black ARGB_8888 canvas of dstWidth by dstHeight. Portrait or
     * square sources are scaled to full height with proportional width; landscape sources are
     * scaled to exactly the target size, so their proportions change. Example: 600x800 into
     * 1280x800 scales by 1.0 and is drawn at x=340, y=0.
     */
    public Bitmap transformBitmap(Bitmap srcBitmap, int dstWidth, int dstHeight) {
        Bitmap returnBitmap = null;
        Bitmap dstBitmap = null;
        Log.e(Global.szLogTag, "ImageLoader:: bitmap W: " + srcBitmap.getWidth() + " H: " + srcBitmap.getHeight());
        if (srcBitmap.getHeight() >= srcBitmap.getWidth()) {
            float resizeScale = dstHeight * 1.0f / srcBitmap.getHeight();
            dstBitmap = Bitmap.createScaledBitmap(srcBitmap, Math.round(srcBitmap.getWidth() * resizeScale), dstHeight, true);
        } else {
            dstBitmap = Bitmap.createScaledBitmap(srcBitmap, dstWidth, dstHeight, true);
        }
        returnBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        Canvas tmpCanvas = new Canvas(returnBitmap);
        tmpCanvas.drawColor(Color.BLACK);
        // center the scaled image on the black canvas
        tmpCanvas.drawBitmap(dstBitmap, (dstWidth - dstBitmap.getWidth()) / 2, (dstHeight - dstBitmap.getHeight()) / 2, null);
        // The caller's srcBitmap is recycled unless createScaledBitmap returned it unchanged, so
        // callers must not touch it afterwards; the intermediate scaled copy is always freed since
        // returnBitmap is a new object.
        if (srcBitmap != dstBitmap) {
            srcBitmap.recycle();
        }
        if (returnBitmap != dstBitmap) {
            dstBitmap.recycle();
        }
        return returnBitmap;
    }

    /**
     * Returns the larger of the width and height ratios, so dividing both source sides by it keeps
     * the image inside the target. A zero target width or height yields 1, meaning no scaling.
     */
    public static float calculateInSampleSize(int dstWidth, int dstHeight, int srcWidth, int srcHeight) {
        if (dstWidth * dstHeight == 0) {
            return 1.0f;
        }
        Log.d(Global.szLogTag, "ImageLoader::calculateInSampleSize() imageWidth = " + srcWidth + " imageHeight = " + srcHeight + " reqWidth = " + dstWidth + " reqHeight = " + dstHeight);
        float ratioWidth = srcWidth * 1.0f / dstWidth;
        float ratioHeight = srcHeight * 1.0f / dstHeight;
        return ((ratioWidth >= ratioHeight) ? ratioWidth : ratioHeight);
    }

    /**
     * Copies rows packed back to back in src into rectangle inRect of a dst frame that is
     * inSize.cx pixels wide; bounds are inclusive. Example: 32-bit pixels, inRect (10,2)-(19,3),
     * cx 100: chunkWidth 40 bytes, bpr 400, first row at byte 840, second at 1240, reading src
     * from 0 then 40. bitDepth should be a multiple of 8.
     */
    public void CopyImageBuffer(byte[] src, byte[] dst, Rect inRect, Size inSize, int bitDepth) {
        int chunkWidth = (inRect.right - inRect.left + 1) * (bitDepth / 8);
        int bpr, idx = 0, i;
        int srcIdx = 0;

        bpr = inSize.cx * (bitDepth / 8);

        idx = (inRect.left + inRect.top * inSize.cx) * (bitDepth / 8);

        // copy the packed rows of src into the rectangle inside dst
        for (i = inRect.top; i <= inRect.bottom; i++) {
            System.arraycopy(src, srcIdx, dst, idx, chunkWidth);
            idx += bpr;
            srcIdx += chunkWidth;
        }
    }
}
