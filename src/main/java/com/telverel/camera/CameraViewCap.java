/*
 * Captures frames from a virtual frame-buffer surface view on a background thread. Each frame is
 * placed, resized and centred, into a buffer of the negotiated capture size and handed to a
 * screen-capture listener. getCapResolution works out the capture and output sizes from the
 * preview frame size, the mirroring properties, the video quality and the protocol type. It stores
 * the capture size that the onStart thread and getBitmapByDeviceResolution later rely on, so it
 * must run before onStart. onSuspend and onRelease stop the loop through the shared volatile flag
 * and wait for the thread to end.
 */
package com.telverel.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceView;

import com.telverel.mirrorop2sdk.util.BitmapUtil;
import com.telverel.mirrorop2sdk.util.SenderUtil;
import com.telverel.screenmirroring.mvvm.ImageBlock;
import com.telverel.screenmirroring.mvvm.ImageCapModel;
import com.telverel.screenmirroring.mvvm.MirroringProperties;
import com.telverel.util.Size;
import com.telverel.util.VirtualFBSurfaceView;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class CameraViewCap extends ImageCapModel {

	private Activity mActivity = null;

	private Thread mCamPlayThread = null;

	private int mCapWidth = 0;
	private int mCapHeight = 0;
	private int mBpp = 16;
	private byte mSplit = (byte) 0x80;

	private SurfaceView mSurfaceView = null;

	private BitmapUtil mBitmapUtil = null;

	private ScreenCapListener mScreenCapListener = null;

	/**
	 * mOutBuffer holds the raw pixels of the latest bitmap, mOutBmpBuf holds the centred output
	 * sent to the listener, and mTempBuf stages the input between them; each is reused and only
	 * grows.
	 */
	private ByteBuffer mOutBuffer = null;
	private ByteBuffer mOutBmpBuf = null;
	private ByteBuffer mTempBuf = null;

	/**
	 * Written by the caller's thread and read by the capture thread, hence volatile.
	 */
	private volatile boolean bIsRunning = false;
	private SenderUtil mSenderUtil = null;
	int interval = 0;
	
	CameraViewCap(Activity activity, SurfaceView surfaceView) {
		
		mActivity = activity;
		mSurfaceView = surfaceView;
		Bitmap bitmap = ((VirtualFBSurfaceView) mSurfaceView).getBitmap();
		  // Derives bits per pixel from the bitmap's memory layout, e.g. 640x480 with 1280 row
		  // bytes gives 1280*480*8/(640*480) = 16; with no bitmap the default of 16 stays.
		  if (bitmap != null) 
		  	  mBpp = bitmap.getRowBytes() * bitmap.getHeight()* 8 /	 (bitmap.getWidth()*bitmap.getHeight());
		 
		mBitmapUtil = new BitmapUtil();
		mSenderUtil = SenderUtil.getInstance();
	}

	/**
	 * Copies a frame into mOutBmpBuf, centred inside a buffer of the returned size, and leaves
	 * mOutBmpBuf rewound for the caller. The frame is first repacked through a bitmap when it is
	 * larger than the capture size, or smaller in both sides with reScale set. With reScale the
	 * output is exactly the capture size; otherwise it keeps the capture aspect ratio around the
	 * input.
	 */
	private Size getBitmapByDeviceResolution(ByteBuffer pFrameData,
			int lWidth, int lHeight, int bpp, boolean reScale) {

		int mW = mCapWidth;
		int mH = mCapHeight;
		float mSourceAspectRatio = 1.0f * mW / mH;
		int width = lWidth;
		int height = lHeight;
		Bitmap bitmap = null;
		// pack to bitmap; from here on the input size is the bitmap's size
		if (lWidth > mW || lHeight > mH || (lWidth < mW && lHeight < mH && reScale)) {
			bitmap = mBitmapUtil.bitmapGen(pFrameData, mW,mH,lWidth, lHeight,bpp);
			lWidth = bitmap.getWidth();
			lHeight = bitmap.getHeight();
			width = lWidth;
			height = lHeight;
		}
		// set image width / height to different resolution
		if (!reScale) {
			if (width > height) {
				height = (int) (width / mSourceAspectRatio);
				if (height < lHeight) {
					height = lHeight;
					width = (int) (height * mSourceAspectRatio);
					if (width >= mW)
						width = mW;
				}
			} else {
				width = (int) (height * mSourceAspectRatio);
				if (width < lWidth) {
					height = (int) (lWidth / mSourceAspectRatio);
					if (height < mH) {
						width = lWidth;
					} else {
						width = lWidth;
						height = mH;
					}
				}
			}
		} else {
			width = mW;
			height = mH;
		}

		// aligning image width / height to 2
		if (mW > width) {
			int r = (mW - width) % 2;
			if (r != 0) {
				width += 1;
			}
		}
		if (mH > height) {
			if ((mH - height) % 2 != 0) {
				height += 1;
			}
		}
		Size outSize = new Size(width, height);
		// Create buffer for image size
		int out_buf_size = width * height * bpp / 8;
		int in_buf_size = lWidth * lHeight * bpp / 8;
		// image position
		int x_off = (width - lWidth) / 2;
		int y_off = (height - lHeight) / 2;

		if (mTempBuf == null || mTempBuf.capacity() < in_buf_size) {
			mTempBuf = ByteBuffer.allocate(in_buf_size);
		}
		((Buffer) mTempBuf).clear();
		((Buffer) mTempBuf).rewind();
		if (bitmap != null) {
			bitmap.copyPixelsToBuffer(mTempBuf);
		} else {
			((Buffer) pFrameData).rewind();
			mTempBuf.put(pFrameData.array(), 0, in_buf_size);
		}

		((Buffer) mTempBuf).rewind();

		// Rect right and bottom are inclusive, hence the minus one.
		Rect inRect = new Rect(x_off, y_off, x_off + lWidth - 1, y_off + lHeight - 1);
		// Create the byte array to hold the data
		if (mOutBmpBuf == null || mOutBmpBuf.capacity() < out_buf_size) {
			mOutBmpBuf = ByteBuffer.allocate(out_buf_size);
		}

		((Buffer) mOutBmpBuf).clear();
		((Buffer) mOutBmpBuf).rewind();
		Log.v("AWSENDER_VM", "CameraViewCap:: mBitmapUtil.CopyImageBuffer");
		mBitmapUtil.CopyImageBuffer(mTempBuf.array(), mOutBmpBuf.array(), inRect, outSize, bpp);
		Log.v("AWSENDER_VM", "CameraViewCap:: mBitmapUtil.CopyImageBuffer done");
		((Buffer) mOutBmpBuf).rewind();
	 
		// The repacked bitmap is only needed for the copy above, so it is freed before returning.
		if (bitmap != null)
		 bitmap.recycle();
		return outSize;
	}

	/************************************************
     * ImageCapModel interface
     ***********************************************/
    @Override	
	public int onInit(MirroringProperties props) {
		super.onInit(props);
		 		 
		return 0;
	}

	@Override
	public void getCapResolution(int lInWidth, int lInHeight,
			byte videoQuality, boolean force_reScale, IntBuffer bmp_Width,
			IntBuffer bmp_Height, IntBuffer out_Width, IntBuffer out_Height) {

		int deviceWidth = VirtualFBSurfaceView.getPreviewFrameWidth();
		int deviceHeight = VirtualFBSurfaceView.getPreviewFrameHeight();

		int cap_w = lInWidth;
		int cap_h = lInHeight;
		int img_w = 0;
		int img_h = 0;
		// Shrinks the capture size to the smallest that still covers the preview frame while
		// keeping its aspect ratio; 1920x1080 over 1280x720 gives 1280x720.
		if (force_reScale == false && deviceWidth <= cap_w && deviceHeight <= cap_h && (videoQuality < 0x01 || videoQuality > 0x04)) {
			if ((float) cap_w / deviceWidth < (float) cap_h / deviceHeight) {
				cap_h = cap_h * deviceWidth / cap_w;
				cap_w = deviceWidth;
			} else {
				cap_w = cap_w * deviceHeight / cap_h;
				cap_h = deviceHeight;
			}
		}

		// Scales down by the enlarge and hard-scalar factors, then the masks round each side down
		// to a multiple of 16, e.g. 1000 becomes 992.
		img_w = cap_w
				/ (mMirroringProps.mEnlargeFactor * mMirroringProps.mHardScalarQuality);
		img_h = cap_h
				/ (mMirroringProps.mEnlargeFactor * mMirroringProps.mHardScalarQuality);
		img_w = (short) ((short) (img_w) & (short) 0xFFF0);
		img_h = (short) ((short) (img_h) & (short) 0xFFF0);
		// the scaled size is already 16-aligned
		if (img_w == cap_w / (mMirroringProps.mEnlargeFactor * mMirroringProps.mHardScalarQuality)
				&& img_h == cap_h / (mMirroringProps.mEnlargeFactor * mMirroringProps.mHardScalarQuality))
			mMirroringProps.mResizeFactor = 1.0f / mMirroringProps.mHardScalarQuality;
		else
			mMirroringProps.mResizeFactor = mMirroringProps.mEnlargeFactor;

		IntBuffer new_w = IntBuffer.allocate(1);
		IntBuffer new_h = IntBuffer.allocate(1);

		// Fits the preview aspect ratio inside the scaled size; e.g. 1280x720 over a 1280x720
		// preview keeps 1280x720.
		if ((float) img_w / deviceWidth < (float) img_h / deviceHeight) {
			new_w.put(0, img_w);
			new_h.put(0, deviceHeight * img_w / deviceWidth);
		} else {
			new_h.put(0, img_h);
			new_w.put(0, deviceWidth * img_h / deviceHeight);
		}

		out_Width.put(0, img_w);
		out_Height.put(0, img_h);
		new_w.put(0, new_w.get(0) & 0xFFF0);
		new_h.put(0, new_h.get(0) & 0xFFF0);
		// The output size never ends up smaller than the 16-aligned fitted size.
		if (out_Width.get(0) < new_w.get(0)) {
			out_Width.put(0, new_w.get(0));
		}
		if (out_Height.get(0) < new_h.get(0)) {
			out_Height.put(0, new_h.get(0));
		}
		// Quality levels 1 to 4 halve every size, again rounded down to a multiple of 16.
		if (videoQuality >= 0x01 && videoQuality <= 0x04) {
			new_w.put(0, new_w.get(0) / 2 & 0xFFF0);
			new_h.put(0, new_h.get(0) / 2 & 0xFFF0);
			out_Width.put(0, out_Width.get(0) / 2 & 0xFFF0);
			out_Height.put(0, out_Height.get(0) / 2 & 0xFFF0);
		}

		// Saved for the capture thread, which sizes its first buffer and each frame rectangle from
		// these values.
		mCapWidth = new_w.get(0);
		mCapHeight = new_h.get(0);
		
		bmp_Width.put(0, new_w.get(0));
		bmp_Height.put(0, new_h.get(0));

		if (mMirroringProps.mProtocolType == 30)
		{
			out_Width.put(0, mCapWidth);
			out_Height.put(0, mCapHeight);
		} else if (mMirroringProps.mProtocolType == 20) {
			// use the longer side for both width and height
			out_Width.put(0, (bmp_Width.get(0)>bmp_Height.get(0)?bmp_Width.get(0):bmp_Height.get(0)));
			out_Height.put(0, (bmp_Width.get(0)>bmp_Height.get(0)?bmp_Width.get(0):bmp_Height.get(0)));
		}
	}
	
	@Override
	public int getBitPerPixel() {
		return mBpp;
	}
	@Override
	public int getCodecFormat() {
		return 4;
	}

	@Override
	public int getPixelFormat() {
		return 6;
	}

	@Override
	public boolean selfHandleOrientation() {
		return true;
	}
	@Override
	public int onStart(final byte split, final ScreenCapListener capListener) {

		mScreenCapListener = capListener;
		mSplit = split;

		// The thread pulls a bitmap per pass, may send a thumbnail, copies the pixels into
		// mOutBuffer, repacks them into mOutBmpBuf at capture size, and passes that buffer to the
		// listener.
		mCamPlayThread = new Thread() {
			long currentTime = 0,lastUpdateTime = 0;
			public void run() {

				Bitmap bitmap = null;
				Log.d("AWSENDER_VM","CameraViewCap:: CameraPlayThread::start");
				interval = mSenderUtil.getThumbnailInterval();
				
				// Sized from the capture size set by getCapResolution; grown below when a bitmap
				// needs more room.
				mOutBuffer = ByteBuffer.allocate(mCapWidth * mCapHeight * mBpp
						/ 8);
				while (bIsRunning) {
					try {
						
						currentTime = System.currentTimeMillis();
						Log.v("AWSENDER_VM","CameraViewCap:: CameraPlayThread::getBitmap start");
						
						// The previous frame's bitmap is freed before the next one is fetched, so
						// at most one is held at a time.
						if(bitmap != null)
							bitmap.recycle();
						bitmap = ((VirtualFBSurfaceView) mSurfaceView).getBitmap();
						// A missing bitmap skips the pass and the loop retries at once.
						if (bitmap == null) {
							Log.d("AWSENDER_VM","CameraViewCap:: CameraPlayThread::getBitmap is null");
							continue;
						}	
						// Throttles thumbnails to one per interval in milliseconds. The timestamp
						// advances even when thumbnails are off, and sizes fall back to 320x180
						// when none are set.
						if( interval > 0 && (currentTime - lastUpdateTime ) > interval)
						{	if( mSenderUtil.isThumbnailOn())
							{	
								Log.d("AWSENDER_VM","CameraViewCap:: CameraPlayThread::send thumbnail");
								int thWidth = mSenderUtil.getThumbnailWidth()>0?mSenderUtil.getThumbnailWidth():320;
		 						int thHeight = mSenderUtil.getThumbnailHeight()>0?mSenderUtil.getThumbnailHeight():180;
		 						Bitmap tempMap = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
								Bitmap tp = mBitmapUtil.transformBitmap(tempMap, thWidth, thHeight);
		 						mSenderUtil.sendImageThumbnail(tp);
							}
							lastUpdateTime = currentTime;
						}	
						Log.v("AWSENDER_VM","CameraViewCap:: CameraPlayThread::getBitmap end");
						Log.v("AWSENDER_VM","CameraViewCap:: CameraPlayThread::copyPixelsToBuffer start");
						((Buffer) mOutBuffer).rewind();
						
						int ding = bitmap.getByteCount() ;
						    
						if ( ding > mOutBuffer.capacity())
							mOutBuffer = ByteBuffer.allocate(ding);
							
						bitmap.copyPixelsToBuffer(mOutBuffer);
						((Buffer) mOutBuffer).rewind();
						
						// reScale is true, so the output is always exactly mCapWidth x mCapHeight.
						getBitmapByDeviceResolution(
									mOutBuffer, VirtualFBSurfaceView.getPreviewFrameWidth(),
									VirtualFBSurfaceView.getPreviewFrameHeight(),
									mBpp, true);
						
						Log.v("AWSENDER_VM","CameraViewCap:: CameraPlayThread::copyPixelsToBuffer end");
						// Checked again after the slow copy so no frame is delivered once the
						// capture has been suspended.
						if(!bIsRunning)
						{
							Log.d("AWSENDER_VM","CameraViewCap:: CameraPlayThread::Exit");
							break;
						}
						
						ImageBlock imgBlock = new ImageBlock();
						// The same mOutBmpBuf is refilled on the next pass.
						imgBlock.pFB = mOutBmpBuf;
						imgBlock.lBytes = mOutBmpBuf.limit();
						imgBlock.rectIB = new Rect(0, 0, mCapWidth - 1, mCapHeight - 1);
						mScreenCapListener.onScreenChanged(imgBlock, null);

						Log.v("AWSENDER_VM",String.format("CameraViewCap:: CameraPlayThread::Capture camera size = %d x %d x %d",
								mCapWidth, mCapHeight, mBpp));

					} catch (Exception e) {
						// Any failure drops only the current frame; the loop keeps running.
						e.printStackTrace();
					}
				}
				if (bitmap != null) {
					bitmap.recycle();
				}
				if (mOutBuffer != null)
					((Buffer) mOutBuffer).clear();
				mOutBuffer = null;
			}
		};

		// Set before start so the thread's first loop check sees it; the other order could let the
		// thread exit at once.
		bIsRunning = true;
		mCamPlayThread.start();

		return 0;
	}

	@Override
	public int onSuspend() {

		Log.v("AWSENDER_VM","CameraViewCap:: onSuspend");
		// Clearing the flag ends the loop, and join waits until the thread has released its bitmap
		// and buffer.
		bIsRunning = false;
		if (mCamPlayThread != null) {
			try {
				mCamPlayThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mCamPlayThread = null;
		}
		Log.v("AWSENDER_VM","CameraViewCap:: onSuspend done");
		return 0;
	}	

	@Override
	public void onRelease() {
		super.onRelease();
		// Returns early when nothing is running, e.g. after onSuspend has already stopped the
		// thread.
		if (!bIsRunning)
			return;

		bIsRunning = false;
		if (mCamPlayThread != null) {
			try {
				mCamPlayThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			mCamPlayThread = null;
		}
	}
}
