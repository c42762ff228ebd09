/*
 * Java bridge to two native libraries for connecting and logging in to a base station, streaming
 * video and audio, querying station data, forwarding messages and running discovery; most methods
 * are native and return int results. The static block loads both libraries when the class first
 * loads and only logs a missing one. A lazily created singleton owns a Timer that periodically
 * JPEG-encodes the latest bitmap given to sendImageThumbnail and passes it to native
 * sendThumbnail. releaseUtil stops that timer, calls native release and clears the singleton.
 */
package com.telverel.mirrorop2sdk.util;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class SenderUtil {


    private static SenderUtil mSenderUtil = null;
    private final static String TAG = Global.szLogTag;
    private final int JPEG_QUALITY = 85;
    public final int DEFAULT_JPEG_WIDTH = 320;
    public final int DEFAULT_JPEG_HEIGHT = 180;
    static {
        try {
            System.loadLibrary("mirrorop2");
            System.loadLibrary("MirrorOp2JNI");
        } catch (UnsatisfiedLinkError e) {
            Log.e(Global.szLogTag, "Exception: ", e);
        }
    }
    public native int getThumbnailWidth();

    public native int getThumbnailHeight();

    public native int getThumbnailInterval();

    public native boolean isThumbnailOn();

    /**
     * Not synchronized; builds a new instance on first use or after releaseUtil has cleared the
     * field.
     */
    public static SenderUtil getInstance() {
        if (mSenderUtil == null) {
            mSenderUtil = new SenderUtil();
        }
        return mSenderUtil;
    }

    private SenderUtil() {
        Log.i(TAG, "SenderUtil new SenderUtil()");
        mSenderUtil = this;
    }
    private Bitmap mThumbnailBmp = null;
    /**
     * Timer period in milliseconds; 10 seconds until a positive native interval is read, and set
     * to 0 by stopImageThumbnail.
     */
    private int mThumbnailInterval = 10 * 1000;
    private Timer mThumbnailTimer = null;
    /**
     * stopImageThumbnail takes the same lock as the timer task, so a send already running finishes
     * and the timer is cancelled before native release runs; afterwards getInstance creates a
     * fresh object.
     */
    public int releaseUtil() {
        stopImageThumbnail();
        int rtv = release();
        mSenderUtil = null;
        return rtv;
    }

    /**
     * Stores bmp as the next thumbnail and starts a timer if none exists, firing first with no
     * delay. A running timer is restarted only when thumbnails are on, the native interval is
     * positive and differs from the current period. Example: running every 10000 ms, native now
     * reports 5000, so it is stopped, which recycles the previous pending bitmap, and rescheduled
     * at 5000 ms.
     */
    public synchronized void sendImageThumbnail(Bitmap bmp) {

        int interval = getThumbnailInterval();
        if(isThumbnailOn() && interval > 0 && mThumbnailInterval != interval && mThumbnailTimer != null) {
            stopImageThumbnail();
        }
        // Overwrites any unsent bitmap without recycling it, so only the latest one is ever sent.
        mThumbnailBmp = bmp;

        if(mThumbnailTimer == null) {
            if (interval > 0)
                mThumbnailInterval = interval;
            else
                mThumbnailInterval = 10 * 1000;
            mThumbnailTimer = new Timer();
            mThumbnailTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Locks the outer instance so the task never reads mThumbnailBmp while
                    // sendImageThumbnail or stopImageThumbnail is changing it.
                    synchronized (SenderUtil.this) {
                    try {
                        // Skips this tick when thumbnails are off or nothing new was stored; the
                        // timer keeps running.
                        if (!isThumbnailOn() || mThumbnailBmp == null)
                            return;
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        mThumbnailBmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, byteArrayOutputStream);
                        byte[] thumbData = byteArrayOutputStream.toByteArray();
                        sendThumbnail(mThumbnailBmp.getWidth(), mThumbnailBmp.getHeight(),
								thumbData.length, thumbData);
                        // Cleared only after a successful send, so later ticks send nothing until
                        // a new bitmap arrives; after an exception the same bitmap is tried again
                        // on the next tick.
                        mThumbnailBmp = null;
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                    }
                }
            }, 0, mThumbnailInterval);
        }
    }

    /**
     * Also recycles any pending bitmap, so a caller must not reuse a bitmap it passed in that has
     * not been sent yet.
     */
    public synchronized void stopImageThumbnail() {
        Log.i(TAG, "SenderUtil::stopImageThumbnail");
	    mThumbnailInterval = 0;
        if(mThumbnailTimer != null) {
            mThumbnailTimer.cancel();
            mThumbnailTimer = null;
        }
        if(mThumbnailBmp != null) {
            mThumbnailBmp.recycle();
            mThumbnailBmp = null;
        }
    }

    public native int init();

    private native int release();

    public native int connect(String ip, int port, int protocolType, int protocolVersion);

    public native int setStatusListener(Object listener);

    public native int Login(String name, String code);
	public native int Disconnect();

    public native boolean IsConnected();

    public native int openStream();

    public native int startSend(int videoWidth, int videoHeight, byte codecId,
                               int bitsPerSample, int samplePerSec, int channelCount, int maxFPS, int maxBitrate);

    public native int stopSend();


    public native int GetBaseStationProperty(BaseStationProperty BaseStationProperty);

	public native int GetBaseStationCapability(BaseStationCapability BaseStationCapability);
	public native int GetBaseStationStatus(BaseStationStatus BaseStationStatus);

	public native int SetSenderProperty(SenderProperty SenderProperty);

	public native int sendVideo(byte[] pData, int nType, int size, int nLen, int nTs, int cmd);
	public native void sendThumbnail(int imgWidth, int imgHeight, int thumbLen, byte[] thumbData);

	public native int sendAudio(byte[] pData, int nBitrate, int nSize);

	public native int ForwardMessage(int nClientId, int nLen, String msgData);
    public native int enableWebSlide(boolean bEnable);

    public native int changeLayout(byte layout);

	public native int StartDiscovery(Object discoveryObj);
	public native int StopDiscovery();

}
