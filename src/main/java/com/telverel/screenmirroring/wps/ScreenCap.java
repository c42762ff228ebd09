package com.telverel.screenmirroring.wps;

import android.annotation.TargetApi;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.os.Bundle;
import android.util.Log;
import android.view.Surface;

import com.telverel.mirrorop.presenter.MOPGlobal;

import java.nio.ByteBuffer;

/**
 * H.264 capture of the screen: a MediaCodec AVC encoder whose input surface is a virtual display
 * of the MediaProjection. getVdH264 copies one encoded unit (Annex-B) to the start of the caller's
 * buffer. Used by MediaPjScreenCap and, as MOPGlobal.mRecorder, by ScreenMirroringThread.
 */
@TargetApi(value = 21)
public class ScreenCap {
    private static final int FRAME_RATE = 60;
    /** Key frames come on request (requestKeyFrame), not by time. */
    private static final int I_FRAME_INTERVAL_SEC = 10000;
    private static final long DEQUEUE_TIMEOUT_US = 100000;

    private int mWidth = 0;
    private int mHeight = 0;
    private int mBitRate = 0;
    private int mDpi = 1;
    private MediaProjection mMediaProjection = null;

    private MediaCodec mEncoder = null;
    private Surface mSurface = null;
    private VirtualDisplay mVirtualDisplay = null;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    /** SPS/PPS from the encoder's codec-config output. */
    private byte[] mConfig = null;
    private byte[] mLastKeyFrame = null;

    public ScreenCap() {
    }

    public ScreenCap(int width, int height, int bitRate, int dpi, MediaProjection mediaProjection) {
        mWidth = width;
        mHeight = height;
        mBitRate = bitRate;
        mDpi = dpi;
        mMediaProjection = mediaProjection;
    }

    public void openVdCap(int width, int height, int bitRate, int dpi, MediaProjection mediaProjection) throws Exception {
        mMediaProjection = mediaProjection;
        openVdCap(width, height, bitRate, dpi);
    }

    /**
     * Uses the projection given to the constructor. A dpi of 0 or less keeps the constructor's
     * density. On failure everything opened so far is released and the exception is rethrown.
     */
    public synchronized void openVdCap(int width, int height, int bitRate, int dpi) throws Exception {
        mWidth = width;
        mHeight = height;
        mBitRate = bitRate;
        if (dpi > 0) {
            mDpi = dpi;
        }
        mConfig = null;
        mLastKeyFrame = null;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, mWidth, mHeight);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL_SEC);
            mEncoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            mSurface = mEncoder.createInputSurface();
            mEncoder.start();
            mVirtualDisplay = mMediaProjection.createVirtualDisplay("ScreenCap", mWidth, mHeight, mDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, mSurface, null, null);
            Log.i(MOPGlobal.szLogTag, "ScreenCap::openVdCap " + mWidth + "x" + mHeight + " bitrate " + mBitRate);
        } catch (Exception e) {
            Log.e(MOPGlobal.szLogTag, "ScreenCap::openVdCap failed " + mWidth + "x" + mHeight + ": " + e);
            closeVdCap();
            throw e;
        }
    }

    public int getVdH264(ByteBuffer dst) {
        return getVdH264(dst, false);
    }

    /**
     * Waits up to 100 ms for the next encoded unit and writes it at dst[0] (limit = its length).
     * Returns its length, or 0 when nothing came. Android receivers get SPS/PPS in front of each
     * key frame instead of as a unit of their own, and that key frame is kept for
     * getLastestKeyFrame.
     */
    public synchronized int getVdH264(ByteBuffer dst, boolean androidReceiver) {
        if (mEncoder == null) {
            return -1;
        }
        int index;
        try {
            index = mEncoder.dequeueOutputBuffer(mBufferInfo, DEQUEUE_TIMEOUT_US);
        } catch (IllegalStateException e) {
            Log.e(MOPGlobal.szLogTag, "ScreenCap::getVdH264 " + e);
            return -1;
        }
        if (index < 0) {
            return 0;
        }

        int len = 0;
        ByteBuffer out = mEncoder.getOutputBuffer(index);
        if (out != null && mBufferInfo.size > 0) {
            out.position(mBufferInfo.offset);
            out.limit(mBufferInfo.offset + mBufferInfo.size);
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                mConfig = new byte[mBufferInfo.size];
                out.get(mConfig);
                if (!androidReceiver) {
                    len = copyUnit(dst, null, ByteBuffer.wrap(mConfig));
                }
            } else {
                boolean keyFrame = (mBufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
                len = copyUnit(dst, (keyFrame && androidReceiver) ? mConfig : null, out);
                if (keyFrame && androidReceiver && len > 0) {
                    mLastKeyFrame = new byte[len];
                    System.arraycopy(dst.array(), dst.arrayOffset(), mLastKeyFrame, 0, len);
                }
            }
        }
        mEncoder.releaseOutputBuffer(index, false);
        return len;
    }

    private int copyUnit(ByteBuffer dst, byte[] prefix, ByteBuffer unit) {
        int len = unit.remaining() + (prefix != null ? prefix.length : 0);
        if (len > dst.capacity()) {
            Log.w(MOPGlobal.szLogTag, "ScreenCap::getVdH264 unit of " + len + " bytes does not fit, dropped");
            return 0;
        }
        dst.clear();
        if (prefix != null) {
            dst.put(prefix);
        }
        dst.put(unit);
        dst.flip();
        return len;
    }

    /** The last key frame (with SPS/PPS) sent to an Android receiver, or null. */
    public synchronized ByteBuffer getLastestKeyFrame() {
        return (mLastKeyFrame != null) ? ByteBuffer.wrap(mLastKeyFrame) : null;
    }

    public synchronized void requestKeyFrame() {
        if (mEncoder != null) {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            try {
                mEncoder.setParameters(params);
            } catch (IllegalStateException e) {
                Log.e(MOPGlobal.szLogTag, "ScreenCap::requestKeyFrame " + e);
            }
        }
    }

    /** Releases the display and the encoder; the projection stays with its owner. */
    public synchronized void closeVdCap() {
        if (mVirtualDisplay != null) {
            mVirtualDisplay.release();
            mVirtualDisplay = null;
        }
        if (mEncoder != null) {
            try {
                mEncoder.stop();
            } catch (IllegalStateException e) {
                Log.w(MOPGlobal.szLogTag, "ScreenCap::closeVdCap " + e);
            }
            mEncoder.release();
            mEncoder = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
    }

    public int getRecorderWidth() {
        return mWidth;
    }

    public int getRecorderHeight() {
        return mHeight;
    }
}
