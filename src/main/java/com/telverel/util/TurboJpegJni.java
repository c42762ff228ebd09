package com.telverel.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.telverel.mirrorop.presenter.MOPGlobal;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * JPEG encoding of raw pixels, and NV21 to RGB conversion, on Android's Bitmap. Pixel formats: 2 =
 * R,G,B,X bytes, 3 = B,G,R,X bytes, 6 = RGB565 in Android's memory order (little-endian).
 */
public class TurboJpegJni {

    /**
     * Returns the length of the JPEG written at dst[0], or -1 when the format is not one of the
     * above or the JPEG is longer than dstCapacity.
     */
    public static int EncodeJpeg(int width, int height, int pixelFormat, byte[] src, int quality, byte[] dst, int dstCapacity) {
        Bitmap bitmap;
        if (pixelFormat == 6) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(src, 0, width * height * 2));
        } else if (pixelFormat == 2 || pixelFormat == 3) {
            // JPEG keeps no alpha: each pixel is made opaque, and format 3 has red and blue swapped.
            int red = (pixelFormat == 3) ? 2 : 0;
            int[] colors = new int[width * height];
            for (int i = 0, p = 0; i < colors.length; i++, p += 4) {
                colors[i] = 0xFF000000 | (src[p + red] & 0xFF) << 16 | (src[p + 1] & 0xFF) << 8 | (src[p + 2 - red] & 0xFF);
            }
            bitmap = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
        } else {
            Log.e(MOPGlobal.szLogTag, "TurboJpegJni::EncodeJpeg pixel format " + pixelFormat + " not supported");
            return -1;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        bitmap.recycle();
        if (out.size() > Math.min(dstCapacity, dst.length)) {
            Log.e(MOPGlobal.szLogTag, "TurboJpegJni::EncodeJpeg " + out.size() + " bytes do not fit in " + dstCapacity);
            return -1;
        }
        System.arraycopy(out.toByteArray(), 0, dst, 0, out.size());
        return out.size();
    }

    /**
     * NV21 (a Y plane, then interleaved V and U at half resolution) to RGB565 at 16 bpp, pixel
     * format 6, the only output the callers ask for (BT.601 video range).
     */
    public static void YuvToRgb(int width, int height, byte[] nv21, int bpp, byte[] out, int pixelFormat) {
        if (bpp != 16 || pixelFormat != 6) {
            Log.e(MOPGlobal.szLogTag, "TurboJpegJni::YuvToRgb " + bpp + " bpp, format " + pixelFormat + " not supported");
            return;
        }
        int frameSize = width * height;
        for (int j = 0, k = 0; j < height; j++) {
            for (int i = 0; i < width; i++, k++) {
                int y = Math.max((nv21[k] & 0xFF) - 16, 0) * 1192;
                int uv = frameSize + (j >> 1) * width + (i & ~1);
                int v = (nv21[uv] & 0xFF) - 128;
                int u = (nv21[uv + 1] & 0xFF) - 128;
                int r = Math.min(Math.max(y + 1634 * v, 0), 262143) >> 10;
                int g = Math.min(Math.max(y - 833 * v - 400 * u, 0), 262143) >> 10;
                int b = Math.min(Math.max(y + 2066 * u, 0), 262143) >> 10;
                int rgb565 = (r >> 3) << 11 | (g >> 2) << 5 | (b >> 3);
                out[2 * k] = (byte) rgb565;
                out[2 * k + 1] = (byte) (rgb565 >> 8);
            }
        }
    }
}
