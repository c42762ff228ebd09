package com.telverel.util;

import java.nio.ByteBuffer;

/**
 * Pixel helpers for frames on their way to the receiver, all working in place on the caller's
 * buffer. Plain Java: the project ships no native library for them.
 */
public class ImageUtilJni {

	/**
	 * Swaps bytes 0 and 2 of each 4-byte pixel, so R,G,B,A memory order becomes B,G,R,A (and back).
	 */
	public static void BGRAtoRGBA(byte[] buf, int width, int height) {
		swapRedBlue(buf, width * height);
	}

	/**
	 * Packs the inclusive block top..bottom x left..right of an imgWidth x imgHeight image at the
	 * start of buf, row after row, so it can be sent as a (right-left+1) x (bottom-top+1) image.
	 * A 32 bpp block also gets its R and B bytes swapped, as BGRAtoRGBA does for a whole image,
	 * because the caller sends it as B,G,R,X without another pass. Rows or columns past the image
	 * edge are left as they were.
	 */
	public static void moveImageBlockToStartingPoint(byte[] buf, int imgWidth, int imgHeight, int top, int left,
			int bottom, int right, int bpp) {
		int pixelBytes = bpp / 8;
		int blockWidth = right - left + 1;
		int copyBytes = Math.min(blockWidth, imgWidth - left) * pixelBytes;
		int lastRow = Math.min(bottom, imgHeight - 1);
		// The destination never lies after the source, so copying rows in order is safe.
		for (int row = top; row <= lastRow; row++) {
			System.arraycopy(buf, (row * imgWidth + left) * pixelBytes, buf, (row - top) * blockWidth * pixelBytes,
					copyBytes);
		}
		if (bpp == 32) {
			swapRedBlue(buf, blockWidth * (lastRow - top + 1));
		}
	}

	/**
	 * Mirrors an NV21 frame left to right.
	 */
	public static void mirrorYUV420(byte[] nv21, int width, int height) {
		for (int y = 0; y < height; y++) {
			int row = y * width;
			for (int i = 0, j = width - 1; i < j; i++, j--) {
				byte t = nv21[row + i];
				nv21[row + i] = nv21[row + j];
				nv21[row + j] = t;
			}
		}
		// V,U pairs: each pair moves as one, keeping its V,U order.
		for (int y = 0; y < height / 2; y++) {
			int row = width * height + y * width;
			for (int i = 0, j = width / 2 - 1; i < j; i++, j--) {
				for (int k = 0; k < 2; k++) {
					byte t = nv21[row + 2 * i + k];
					nv21[row + 2 * i + k] = nv21[row + 2 * j + k];
					nv21[row + 2 * j + k] = t;
				}
			}
		}
	}

	/**
	 * Turns an NV21 frame clockwise by 90, 180 or 270 degrees; other angles leave it as it is.
	 * After 90 or 270 the same bytes hold a height x width frame.
	 */
	public static void rotateYUV420(byte[] nv21, int width, int height, int degrees) {
		if (degrees != 90 && degrees != 180 && degrees != 270) {
			return;
		}
		int ySize = width * height;
		byte[] src = new byte[ySize * 3 / 2];
		System.arraycopy(nv21, 0, src, 0, src.length);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				nv21[rotatedIndex(x, y, width, height, degrees)] = src[y * width + x];
			}
		}
		int cw = width / 2;
		int ch = height / 2;
		for (int y = 0; y < ch; y++) {
			for (int x = 0; x < cw; x++) {
				int to = ySize + rotatedIndex(x, y, cw, ch, degrees) * 2;
				int from = ySize + (y * cw + x) * 2;
				nv21[to] = src[from];
				nv21[to + 1] = src[from + 1];
			}
		}
	}

	/** Index of point (x, y) of a w x h grid after turning it clockwise by degrees. */
	private static int rotatedIndex(int x, int y, int w, int h, int degrees) {
		if (degrees == 90) {
			return x * h + (h - 1 - y);
		} else if (degrees == 180) {
			return (h - 1 - y) * w + (w - 1 - x);
		}
		return (w - 1 - x) * h + y;
	}

	/**
	 * Converts R,G,B,A pixels to 16-bit BGR565 (blue in the high 5 bits, little-endian) in place;
	 * the result is the first width*height*2 bytes. Works on the array or, when it is null, on the
	 * direct buffer.
	 */
	public static void RGBA8888ToBGR565(byte[] buf, ByteBuffer direct, int width, int height) {
		int pixels = width * height;
		for (int i = 0; i < pixels; i++) {
			int r = (buf != null ? buf[4 * i] : direct.get(4 * i)) & 0xff;
			int g = (buf != null ? buf[4 * i + 1] : direct.get(4 * i + 1)) & 0xff;
			int b = (buf != null ? buf[4 * i + 2] : direct.get(4 * i + 2)) & 0xff;
			int v = ((b >> 3) << 11) | ((g >> 2) << 5) | (r >> 3);
			if (buf != null) {
				buf[2 * i] = (byte) v;
				buf[2 * i + 1] = (byte) (v >> 8);
			} else {
				direct.put(2 * i, (byte) v);
				direct.put(2 * i + 1, (byte) (v >> 8));
			}
		}
	}

	private static void swapRedBlue(byte[] buf, int pixels) {
		for (int i = 0; i < pixels * 4; i += 4) {
			byte t = buf[i];
			buf[i] = buf[i + 2];
			buf[i + 2] = t;
		}
	}
}
