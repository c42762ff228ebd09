package com.telverel.util;

import android.hardware.Camera;

/**
 * Hands the camera one NV21 buffer for the next preview frame (the preview runs with
 * setPreviewCallbackWithBuffer, so each run() lets exactly one frame through). The buffer is
 * reused while the preview size stays the same.
 */
public class VirtualFBCamPre implements Runnable {
	private Camera mCamera = null;
	private int mWidth = 0;
	private int mHeight = 0;
	private byte[] mBuffer = null;

	public void setCamera(Camera camera) {
		mCamera = camera;
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public void setHeight(int height) {
		mHeight = height;
	}

	@Override
	public void run() {
		Camera camera = mCamera;
		if (camera == null || mWidth <= 0 || mHeight <= 0)
			return;
		// NV21: a full-size Y plane and a quarter-size interleaved VU plane, 12 bits per pixel.
		int size = mWidth * mHeight * 3 / 2;
		if (mBuffer == null || mBuffer.length != size)
			mBuffer = new byte[size];
		try {
			camera.addCallbackBuffer(mBuffer);
		} catch (RuntimeException e) {
			// the camera was released meanwhile; the waiting side times out
			e.printStackTrace();
		}
	}
}
