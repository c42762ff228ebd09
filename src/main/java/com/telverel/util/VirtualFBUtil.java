package com.telverel.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.view.Surface;

import java.util.List;

/**
 * Camera helpers for VirtualFBSurfaceView: display and camera orientation, bitmap rotation, focus
 * support and the mapping between view coordinates and the camera's -1000..1000 area coordinates.
 */
public class VirtualFBUtil {

	/** The display rotation in degrees (0, 90, 180 or 270). */
	public static int getDisplayRotation(Activity activity) {
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		switch (rotation) {
			case Surface.ROTATION_90: return 90;
			case Surface.ROTATION_180: return 180;
			case Surface.ROTATION_270: return 270;
			default: return 0;
		}
	}

	/**
	 * The clockwise rotation that makes the camera's image upright on a display rotated by
	 * degrees. The front camera's image is mirrored, so its sensor angle counts the other way.
	 */
	public static int getDisplayOrientation(int degrees, int cameraId) {
		CameraInfo info = new CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
			return (360 - (info.orientation + degrees) % 360) % 360;
		}
		return (info.orientation - degrees + 360) % 360;
	}

	public static void setCameraDisplayOrientation(Activity activity, int cameraId, Camera camera) {
		camera.setDisplayOrientation(getDisplayOrientation(getDisplayRotation(activity), cameraId));
	}

	/**
	 * Mirrors (horizontally) and then rotates clockwise by degrees. A new bitmap replaces and
	 * recycles the given one; with nothing to do the given one is returned.
	 */
	public static Bitmap rotateAndMirror(Bitmap bitmap, int degrees, boolean mirror) {
		if (bitmap == null || (degrees % 360 == 0 && !mirror))
			return bitmap;
		Matrix matrix = new Matrix();
		if (mirror)
			matrix.postScale(-1, 1);
		if (degrees % 360 != 0)
			matrix.postRotate(degrees);
		try {
			Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			if (result != bitmap) {
				bitmap.recycle();
			}
			return result;
		} catch (OutOfMemoryError e) {
			// keep the unrotated image rather than none
			e.printStackTrace();
			return bitmap;
		}
	}

	public static boolean isFocusAreaSupported(Camera.Parameters params) {
		return params != null && params.getMaxNumFocusAreas() > 0
				&& isSupported(Camera.Parameters.FOCUS_MODE_AUTO, params.getSupportedFocusModes());
	}

	public static boolean isSupported(String value, List<String> supported) {
		return supported != null && supported.indexOf(value) >= 0;
	}

	/**
	 * Fills matrix with the mapping from camera area coordinates (-1000..1000 on both axes) to
	 * view pixels, for the given display orientation and mirroring.
	 */
	public static void prepareMatrix(Matrix matrix, boolean mirror, int displayOrientation,
			int viewWidth, int viewHeight) {
		matrix.setScale(mirror ? -1 : 1, 1);
		matrix.postRotate(displayOrientation);
		matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
		matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
	}

	public static int clamp(int x, int min, int max) {
		if (x > max)
			return max;
		if (x < min)
			return min;
		return x;
	}

	public static void rectFToRect(RectF rectF, Rect rect) {
		rect.left = Math.round(rectF.left);
		rect.top = Math.round(rectF.top);
		rect.right = Math.round(rectF.right);
		rect.bottom = Math.round(rectF.bottom);
	}
}
