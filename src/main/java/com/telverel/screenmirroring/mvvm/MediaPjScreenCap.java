/*
 * Captures the device screen through Android media projection and hands H.264 frames to a
 * ScreenCapListener. getCapResolution fixes the capture size, then onStart asks the user for
 * capture permission. onActivityResult receives the grant and, on a new thread holding the
 * instance lock, replaces any old projection and ProjectionThread. That thread polls ScreenCap for
 * encoded frames, and its ScreenShot callback sends throttled thumbnails. onSuspend stops the
 * polling loop, while onRelease (synchronized on the same lock) stops it and closes the capture,
 * projection and encoder; mReleased keeps a late grant from restarting capture after release.
 */
package com.telverel.screenmirroring.mvvm;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import com.telverel.mirrorop.presenter.MOPGlobal;
import com.telverel.mirrorop.presenter.MainActivity;
import com.telverel.mirrorop2sdk.util.BaseStationProperty;
import com.telverel.mirrorop2sdk.util.BitmapUtil;
import com.telverel.mirrorop2sdk.util.SenderUtil;
import com.telverel.screenmirroring.wps.ScreenCap;
import com.telverel.util.WPSException;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class MediaPjScreenCap extends ImageCapModel implements MainActivity.ActivityResultListener {
    private static final String TAG = "AWSENDER_VM";
    /**
     * Passed to startActivityForResult and checked in onActivityResult, so results for other
     * requests are ignored.
     */
    private static final int REQUEST_CODE_PLAY = 1119;

    /**
     * Set only by getCapResolution and read when the ProjectionThread is built, so they stay 0 if
     * no resolution was negotiated before the grant.
     */
    private int mCapWidth = 0;
    private int mCapHeight = 0;

    private BaseStationProperty mBaseStationProperty;
    private Activity mActivity = null;

    private MediaProjectionManager mMediaProjectionManager = null;
    private MediaProjection mMediaProjection = null;
    private Intent mMPIntent = null;

    private ScreenCapListener mScreenCapListener = null;

    private MediaCodec mEncoder = null;
    private VirtualDisplay mVirtualDisplay = null;
    private Surface mSurface = null;
    private ProjectionThread mProjectionThread = null;
    /**
     * Read by the grant thread inside the lock; set by onRelease so a permission result arriving
     * after release starts nothing.
     */
    private volatile boolean mReleased = false;
    private byte mSplit = (byte)-128; //0x80

    private SenderUtil mSenderUtil = null;
    private BitmapUtil mBitmapUtil = null;

    @TargetApi(value = 21)
    public MediaPjScreenCap(Activity activity) {
        super();

        mActivity = activity;
        mMediaProjectionManager = (MediaProjectionManager) mActivity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        ((MainActivity)activity).registerActivityResult(this);

        mSenderUtil = SenderUtil.getInstance();
        mBitmapUtil = BitmapUtil.getInstance();
    }

    @Override
    public int onInit(MirroringProperties mirroringProps) {
        return super.onInit(mirroringProps);
    }

    @Override
    public void getCapResolution(int nWidth, int nHeight, byte colorLv, boolean bForceChange, IntBuffer pCapWidth, IntBuffer pCapHeight, IntBuffer pWidth2, IntBuffer pHeight2) {
        // Uses the requested size when forced or when the configured virtual-display size is
        // larger in either dimension. For example, with a 1280x720 configuration, a 1920x1080
        // request gives 1280x720, while a 1024x768 request gives 1024x768 because 1280 > 1024.
        if (bForceChange || mMirroringProps.vdWidth > nWidth || mMirroringProps.vdHeight > nHeight) {
            mCapWidth = nWidth;
            mCapHeight = nHeight;
        }
        else {
            mCapWidth = mMirroringProps.vdWidth;
            mCapHeight = mMirroringProps.vdHeight;
        }

        //resolutions must be multiple of 16, else artifacts may be shown!
        if ((mCapWidth % 16) != 0) {
            // Rounds down, never up, for example a height of 1080 (1080 % 16 = 8) becomes 1072,
            // while 720 is kept.
            mCapWidth -= (mCapWidth % 16);
        }

        if ((mCapHeight % 16) != 0) {
            mCapHeight -= (mCapHeight % 16);
        }

        // Absolute puts at index 0 leave each buffer's position unchanged; all four outputs get
        // the same rounded size.
        pCapWidth.put(0, mCapWidth);
        pCapHeight.put(0, mCapHeight);
        pWidth2.put(0, mCapWidth);
        pHeight2.put(0, mCapHeight);
    }

    @Override
    @TargetApi(value = 21)
    public int onStart(byte byColorDepth, ScreenCapListener screenCapListener) {
        // The listener is stored before the permission dialog so onActivityResult can report a
        // refusal through it; clearing mReleased lets a later grant proceed.
        mScreenCapListener = screenCapListener;
        mReleased = false;

        // While a thread is still running no new permission request is made, yet 0 is still
        // returned.
        if (mProjectionThread == null || !mProjectionThread.isRunning()) {
            Intent screenCaptureIntent = mMediaProjectionManager.createScreenCaptureIntent();
            mActivity.startActivityForResult((screenCaptureIntent), REQUEST_CODE_PLAY);
        }

        return 0;
    }

    @Override
    public int onSuspend() {
        Log.d(TAG, "MediaPjScreenCap:: onSuspend mirroring");
        // Stops and joins the thread but keeps its captures open; onRelease or the next granted
        // start closes them.
        if (mProjectionThread != null) {
            try {
                mProjectionThread.stopProjection();
                mProjectionThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "MediaPjScreenCap:: onSuspend mirroring done");

        return 0;
    }

    @Override
    @TargetApi(value = 21)
    public synchronized void onRelease() {
        // Sets mReleased before tearing down, and holds the instance lock, so a grant thread
        // either finishes first or sees the flag and quits.
        super.onRelease();
        mReleased = true;

        releaseProjectionThread();

        if (mMediaProjection != null) {
            mMediaProjection.stop();
        }

        mMediaProjection = null;

        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
        }

        mEncoder = null;
    }

    private void releaseProjectionThread() {
        // The thread is stopped and joined before release() so the polling loop never uses a
        // closed ScreenCap; if join is interrupted, release() is skipped but the reference is
        // still cleared.
        if (mProjectionThread != null) {

            try {
                mProjectionThread.stopProjection();
                mProjectionThread.join();
                mProjectionThread.release();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        mProjectionThread = null;
    }

    @TargetApi(value = 21)
    private int startProjection() {
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mCapWidth, mCapHeight);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, mMirroringProps.vdBitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, 60);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10000);
            Log.d(TAG, "MediaPjScreenCap:: created video format: " + format);
            mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);

            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mSurface = mEncoder.createInputSurface();

            mEncoder.setCallback(new MediaCodec.Callback() {
                @Override
                public void onInputBufferAvailable(MediaCodec codec, int index) {
                    Log.d(TAG, "MediaPjScreenCap:: onInputBufferAvailable");
                }

                @Override
                public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                    Log.d(TAG, "MediaPjScreenCap:: onOutputBufferAvailable");

                    ByteBuffer sendData = null;
                    ImageBlock imageBlock = new ImageBlock();

                    // Logs only when the millisecond clock happens to be a multiple of 150,
                    // sampling the output size.
                    if (System.currentTimeMillis() % 150 == 0) {
                        Log.d(TAG, "MediaPjScreenCap::(Random log report) Get media data with data size: " + info.size);
                    }

                    try {
                        ByteBuffer outBuffer = mEncoder.getOutputBuffer(index);

                        if (outBuffer != null) {
                            // After rewind the copy runs from index 0 up to the limit offset +
                            // size, into a buffer of the codec buffer's capacity; flip leaves
                            // sendData readable over exactly the copied bytes.
                            outBuffer.position(info.offset);
                            outBuffer.limit(info.offset + info.size);

                            sendData = ByteBuffer.allocate(outBuffer.capacity());
                            outBuffer.rewind();
                            sendData.put(outBuffer); // copy
                            outBuffer.rewind();

                            sendData.flip();

                            imageBlock.pFB = sendData;

                            try {
                                mScreenCapListener.onScreenChanged(imageBlock, null);
                            } catch (WPSException e) {
                                e.printStackTrace();
                            }
                        }

                        // The output buffer goes back to the codec even when no data was sent, as
                        // MediaCodec needs it back to keep producing output.
                        codec.releaseOutputBuffer(index,false);
                    }
                    catch (IllegalStateException e) {
                        Log.e(TAG, "mEncoder.getOutputBuffer Exception: ", e);
                    }
                }

                @Override
                public void onError(MediaCodec codec, MediaCodec.CodecException e) {
                    Log.d(TAG, "MediaPjScreenCap:: onError");
                }

                @Override
                public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                    Log.d(TAG, "MediaPjScreenCap:: onOutputFormatChanged");
                }
            });

            mEncoder.start();
            Log.d(TAG, "MediaPjScreenCap:: Created input surface: " + mSurface);

            // The virtual display matches the encoder size, so each frame drawn on the surface
            // becomes encoder input.
            mVirtualDisplay = mMediaProjection.createVirtualDisplay("MirrorOpDisplay",
                    mCapWidth, mCapHeight,
                    1,
                    1,
                    mSurface,
                    null, null);
            Log.d(TAG, "MediaPjScreenCap:: Created virtual display: " + mVirtualDisplay);
        }
        catch (Exception e) {
            Log.e(TAG, "MediaPjScreenCap:: Exception: ", e);

            return -1;
        }

        return 0;
    }

    @Override
    @TargetApi(value = 21)
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // A refused or cancelled dialog is reported through onStartError with the result code and
        // nothing starts.
        if (reqCode == REQUEST_CODE_PLAY){
            if (resultCode != Activity.RESULT_OK) {
                mScreenCapListener.onStartError(resultCode);
                return;
            }

            mMPIntent = data;

            // The projection setup and the ProjectionThread constructor, which sleeps 500 ms, run
            // here rather than on the UI thread, under the same lock as onRelease.
            new Thread() {
                @Override
                public void run() {
                    synchronized (MediaPjScreenCap.this) {
                        if (mReleased) {
                            return;
                        }

                        // Any previous thread and projection are torn down first, so only one
                        // ProjectionThread feeds the listener at a time.
                        releaseProjectionThread();

                        if (mMediaProjection != null) {
                            mMediaProjection.stop();
                        }

                        mMediaProjection = null;
                        mMediaProjection = mMediaProjectionManager.getMediaProjection(Activity.RESULT_OK, mMPIntent);


                        if (mMediaProjection == null) {
                            // a toast needs a looper thread
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast toast = Toast.makeText(mActivity, "Failed to start media projection.", Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            });
                            Log.e(TAG, "MediaPjScreenCap:: onActivityResult: media projection is null");
                            return;
                        }

                        //VIDEO THREAD
                        mProjectionThread = new MediaPjScreenCap.ProjectionThread(mCapWidth, mCapHeight, mMirroringProps.vdBitRate, mMediaProjection, mScreenCapListener);

                        // Fetched once and cached; its receiver flag decides whether empty polls
                        // resend the latest key frame.
                        if (mBaseStationProperty == null) {
                            mBaseStationProperty = ((MainActivity)mActivity).getBaseStationProperty();
                        }
                        //isAndroidReceiverType
                        if(mBaseStationProperty.bAndroidReceiver){
                            mProjectionThread.setReceiverType(true);
                        }else{
                            mProjectionThread.setReceiverType(false);
                        }

                        mProjectionThread.start();
                    }
                }
            }.start();
        }
    }

    @Override
    public int getBitPerPixel() {
        // Matches the 4 bytes per pixel used to size the frame buffer in ProjectionThread.run.
        return 32;
    }

    @Override
    public int getCodecFormat() {
        return 7;
    }

    @Override
    public int getPixelFormat() {
        return 2;
    }

    @Override
    public boolean selfHandleOrientation() {
        return true;
    }

    /**
     * Owns one ScreenCap and one ScreenShot: the constructor opens both, run polls encoded frames
     * until stopped, and release closes them after the loop has ended.
     */
    class ProjectionThread extends Thread {
        private ScreenCap mScreenCap;
        private ScreenShot mScreenShot;
        private MediaProjection mMP = null;
        private ScreenCapListener mSCListener = null;
        private int mWidth = 0;
        private int mHeight = 0;
        private int mBitRate = 0;
        private ByteBuffer mDestBuf = null;
        private volatile boolean bPlaying = false;
        private boolean isAndroidReceiver = false;
        /**
         * Touched only by the ImageReader callback, to space thumbnail sends by the configured
         * interval.
         */
        private long lastUpdateTime = 0;
        private long currentTime = 0;
        private int interval = 0;
        /**
         * Limits how many empty polls resend the latest key frame to an Android receiver.
         */
        private final int MAX_FRAME_TO_RECEIVER_BUFFER = 30;
        private int emptyFrameCount = 0;

        public ProjectionThread(int width, int height, int bitRate, MediaProjection mediaProjection,
                                ScreenCapListener screenCapListener) {
            mWidth = width;
            mHeight = height;
            mBitRate = bitRate;
            mMP = mediaProjection;
            mSCListener = screenCapListener;

            try {
                mScreenCap = new ScreenCap();
                // If this or any later step throws, mScreenCap becomes null and run() leaves its
                // loop at once.
                mScreenCap.openVdCap(width, height, bitRate, 1, mediaProjection);

                //create screen shot
                final int nTextureOrder = 1;
                mScreenShot = new ScreenShot();
                mScreenShot.openScreenShot(mActivity, nTextureOrder, mediaProjection,
                        new ScreenShot.ImageReaderListener() {
                            @TargetApi(value = 19)
                            @Override
                            public void onImageAvailable(ImageReader reader, int imageWidth, int imageHeight) {
                                // A thumbnail goes out only when the interval is positive and more
                                // than that many ms have passed. For example, with interval 1000
                                // and the last send at 5000, a call at 5800 skips and one at 6100
                                // sends.
                                currentTime =  System.currentTimeMillis();
                                interval= mSenderUtil.getThumbnailInterval();

                                Image image = null;
                                Bitmap bitmap = null;

                                try {
                                    // Older queued images are dropped; the finally block closes
                                    // the image each time so the reader can keep delivering.
                                    image = reader.acquireLatestImage();

                                    //check interval time for thumbnail send
                                    if (interval > 0 && currentTime - lastUpdateTime > interval && image != null) {

                                        //Check thumbnail flag
                                        if(mSenderUtil.isThumbnailOn()) {
                                            //Create bitmap
                                            final Image.Plane[] planes = image.getPlanes();
                                            final ByteBuffer buffer = planes[0].getBuffer();
                                            final int pixelStride = planes[0].getPixelStride();
                                            // Row stride may exceed the visible width. For
                                            // example, width 1080, pixel stride 4 and row stride
                                            // 4352 give 32 bytes, or 8 extra pixels, so the bitmap
                                            // is 1088 wide and copyPixelsFromBuffer reads rows
                                            // aligned.
                                            final int rowPadding = planes[0].getRowStride() - pixelStride * imageWidth;

                                            bitmap = Bitmap.createBitmap(imageWidth + rowPadding / pixelStride,
                                                    imageHeight,
                                                    Bitmap.Config.ARGB_8888);
                                            bitmap.copyPixelsFromBuffer(buffer);


                                            //Send thumbnail
                                            int width = mSenderUtil.getThumbnailWidth() > 0 ?
                                                    mSenderUtil.getThumbnailWidth() : 320;
                                            int height = mSenderUtil.getThumbnailHeight() > 0 ?
                                                    mSenderUtil.getThumbnailHeight() : 180;

                                            Bitmap thumbnail = mBitmapUtil.transformBitmap(bitmap, width, height);
                                            mSenderUtil.sendImageThumbnail(thumbnail);
                                        }

                                        // Updated even when thumbnails are off, so turning them on
                                        // waits at most one interval.
                                        lastUpdateTime = currentTime;
                                    }
                                }

                                catch(Exception e) {
                                    e.printStackTrace();
                                }

                                finally {
                                    if (bitmap != null) {
                                        bitmap.recycle();
                                    }

                                    if (image != null) {
                                        image.close();
                                    }
                                }
                            }
                        });

                // An interrupt during this sleep lands in the catch and disables the capture loop.
                Thread.sleep(500);

            } catch (Exception e) {
                Log.e(TAG, "MediaPjScreenCap:: Exception: ", e);
                mScreenCap = null;
            }

        }

        @Override
        public void run() {
            ImageBlock imageBlock = new ImageBlock();

            //allocate frame buffer (32 bits per pixel)
            int maxLen = mWidth*mHeight*32/8;
            // Example: 1280x720 needs 1280*720*4 = 3,686,400 bytes; a large enough existing buffer
            // is reused instead.
            if (mDestBuf == null || mDestBuf.capacity() < maxLen ) {
                mDestBuf = null;
                mDestBuf = ByteBuffer.allocate((mWidth*mHeight*32)/8);
            }
            else {
                mDestBuf.clear();
                mDestBuf.rewind();
            }

            int len;

            bPlaying = true;
            while (bPlaying && mScreenCap != null) {
                // renewScreenCapFlag is static and shared: set here, by the empty-poll branch, and
                // cleared on release, it triggers one key-frame request.
                if(MOPGlobal.renewScreenCapFlag==true){
                    mScreenCap.requestKeyFrame();
                    MOPGlobal.renewScreenCapFlag = false;
                }

                // The same mDestBuf is passed on every frame and overwritten by the next call, so
                // the listener must use the data before returning.
                len = mScreenCap.getVdH264(mDestBuf, isAndroidReceiver);

                if (len > 0) {
                    mDestBuf.rewind();
                    imageBlock.pFB = mDestBuf;

                    try {
                        mSCListener.onScreenChanged(imageBlock, null);
                    } catch (WPSException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    // The count is never reset, so an Android receiver gets the latest key frame
                    // on at most 31 empty polls (counts 0 to 30), with a key-frame request at
                    // counts 0 and 1; other receivers simply poll again.
                    if (isAndroidReceiver && emptyFrameCount <= MAX_FRAME_TO_RECEIVER_BUFFER) {
                        if (emptyFrameCount <= 1) {
                            //renew first frame
                            MOPGlobal.renewScreenCapFlag = true;
                        }
                        imageBlock.pFB = mScreenCap.getLastestKeyFrame();
                        if (imageBlock.pFB != null) {
                            try {
                                imageBlock.pFB.rewind();
                                Log.e(TAG, "MediaPjScreenCap:: try to send I frame! pFB: " + imageBlock.pFB.capacity() + " byte[" + 4 + "]: " + imageBlock.pFB.get(4) + " emptyFrameCount: " + emptyFrameCount);
                                mSCListener.onScreenChanged(imageBlock, null);
                            } catch (WPSException e) {
                                e.printStackTrace();
                            }
                        }
                        emptyFrameCount++;
                    }
                }
            }
            //clear the mDestBuf
            mDestBuf = null;
        }

        public void stopProjection()
        {
            // The loop sees this only after its current getVdH264 call returns, so callers join to
            // wait for it.
            bPlaying = false;
        }

        public void release()
        {
            if (mScreenCap!=null) {
                mScreenCap.closeVdCap();
            }
                mScreenCap = null;

            if (mScreenShot != null) {
                mScreenShot.closeScreenShot();
            }
            mScreenShot = null;
            // make sure request key frame is false before exit-->since it is static variable
            MOPGlobal.renewScreenCapFlag = false;
        }

        public boolean isRunning()
        {
            return bPlaying;
        }

        public void setReceiverType(boolean isAndroid){
            Log.e(TAG, "MediaPjScreenCap:: isAnroidReceiverType: "+isAndroid);
            isAndroidReceiver = isAndroid;
        }
    }
}
