/*
 * Streams a sender's picture and sound to a receiving device through a shared SenderUtil session,
 * and the adapter is kept as a lazily created singleton. Login connects on a pool thread with a
 * polled timeout, reads the receiver's property and capability, logs in and opens a stream. The
 * Play methods then call startSend whenever the frame configuration changes, and push frames with
 * sendVideo. Raw pixels, image files and a view's framebuffer are fitted to the receiver's
 * preferred size, centred into a zeroed output buffer, JPEG-encoded and sent together with a
 * thumbnail, while PlayAVCImageBuffer sends already encoded data as it is. The mVideoCurr fields,
 * the reusable buffers and the start flags are shared by the caller's thread and the background
 * tasks, and Disconnect, StopSend and the On callbacks reset them.
 */
package com.telverel.mirrorop2sdk.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.telverel.mirrorop2sdk.util.BaseStationCapability;
import com.telverel.mirrorop2sdk.util.BaseStationProperty;
import com.telverel.mirrorop2sdk.util.BaseStationStatus;
import com.telverel.mirrorop2sdk.util.BitmapUtil;
import com.telverel.mirrorop2sdk.util.SenderProperty;
import com.telverel.mirrorop2sdk.util.SenderUtil;
import com.telverel.util.FbJni;
import com.telverel.util.Size;
import com.telverel.util.TurboJpegJni;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Most public methods call mSenderUtil directly, and release nulls it together with the singleton
 * reference, so a new getInstance call is needed after release.
 */
public class SenderAdapter {

    /**
     * Audio codec format values stored by SetAudioProperties and passed to every startSend;
     * ACD_PCM is the default held in mAudioCurrCodecFormat.
     */
    public static final int ACD_UNKNOWN = 0;// No audio

    public static final int ACD_PCM = 100;// No compression

    public static final int ACD_FLAC = 101;// Lossless audio data compression

    /**
     * Frame type passed as the last argument of sendVideo; every send in this class passes
     * FT_UNKNOWN or 0.
     */
    public static final int FT_UNKNOWN = 0x00;// No frame
    public static final int FT_I_FRAME = 0x01;// I frame
    public static final int FT_P_FRAME = 0x02;// P frame
    /**
     * Static, so a value set through setJpegQuality applies to every later encode, including those
     * of a new instance after release.
     */
    private static int JPEG_QUALITY = 85;
    private final String TAG = "AWSENDER_SDK";
    /**
     * Held by PlayViewTask while it processes each captured frame; being static, it is shared by
     * all instances.
     */
    private static Object mLock = new Object();
    /**
     * Created on the first getInstance call and cleared by release.
     */
    private static SenderAdapter mSenderAdapter = null;
    public SenderUtil mSenderUtil;
    private BaseStationProperty mBaseStationProperty = null;
    private BaseStationCapability mBaseStationCapability = null;
    private BaseStationStatus mBaseStationStatus = null;
    private BitmapUtil mBitmapUtil = null;
    /**
     * mIsStartSend becomes true once startSend has run for the recorded mVideoCurr configuration.
     * mDeviceReqForStart is set from outside and lets the -6528316 startSend result pass as if it
     * were success.
     */
    private boolean mIsStartSend = false;
    private boolean mDeviceReqForStart = false;

    /**
     * Last configuration passed to startSend; each Play path compares its frame against these
     * values to decide whether a new startSend is needed, and the send handler reuses them.
     */
    private int mVideoCurrWidth = 0;
    private int mVideoCurrHeight = 0;
    private int mVideoCurrCodecFormat = 0;
    private int mVideoCurrLength = 0;
    private byte mVideoCurrSplit = 0;
    /**
     * Audio settings sent with every startSend; SetAudioProperties only updates them, so a change
     * takes effect at the next session start.
     */
    private int mAudioCurrSampleRate = 44100;
    private int mAudioCurrChannel = 2;
    private int mAudioCurrBitsPerSample = 16;
    private int mAudioCurrCodecFormat = ACD_PCM;
    /**
     * mNativeBuf is a direct buffer registered with FbJni for framebuffer capture. mTempBuf,
     * mOutBmpBuf and mJpegBuf are heap buffers reused across frames and reallocated only when a
     * frame needs more capacity.
     */
    private ByteBuffer mNativeBuf = null;
    private ByteBuffer mTempBuf = null;
    private ByteBuffer mOutBmpBuf = null;
    private ByteBuffer mJpegBuf = null;
    /**
     * Clearing mIsViewPlaying ends the PlayViewTask loop, and mIsViewPause makes the loop idle
     * without capturing.
     */
    private PlayViewTask mPlayViewTask = null;
    private boolean mIsViewPlaying = false;
    private boolean mIsViewPause = false;
    private int mDeviceMaxWidth = 0;
    private int mDeviceMaxHeight = 0;
    /**
     * Carries the failure code out of startSendAndGenOutputBitmap, which reports failure only by
     * returning null.
     */
    private int mErrorCode = 0;
    private boolean mIsSameSizeAsReceiver = false;
    private boolean mIsConnected = false;
    /**
     * A single background looper that runs the sendVideo requests queued by the private sendVideo
     * method one after another.
     */
    private Handler mSendVideoHandler = null;
    private HandlerThread mSendVideoHandlerThread = null;
    /**
     * Latest thumbnail bitmap, replaced by each Play call and recycled by releaseTempBitmap.
     */
    private Bitmap mBitmap = null;

    /**
     * Builds the station info holders up front and starts the send thread.
     */
    private SenderAdapter() {
        mSenderUtil = SenderUtil.getInstance();
        Log.i(TAG, "SenderAdapter SenderAdapter()");
        if (mSenderUtil == null) {
            Log.e(TAG, "SenderAdapter SenderAdapter() mSenderUtil = null");
        }
        mBaseStationProperty = new BaseStationProperty();
        mBaseStationCapability = new BaseStationCapability();
        mBaseStationStatus = new BaseStationStatus();
        mBitmapUtil = BitmapUtil.getInstance();

        mSendVideoHandlerThread = new HandlerThread("SendVideoHandlerThread");
        mSendVideoHandlerThread.start();
        mSendVideoHandler = new Handler(mSendVideoHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The message carries no data: the handler sends whatever mJpegBuf,
                // mVideoCurrLength and the mVideoCurr size and codec hold at the moment it runs.
                if (mSenderUtil.sendVideo(mJpegBuf.array(), mVideoCurrLength, mVideoCurrWidth, mVideoCurrHeight, mVideoCurrCodecFormat, 0) < 0) {
                    Log.e(TAG, "SendVideoHandler: [sendVideo] fail");
                }
            }
        };
    }

    /**
     * Lazily creates the singleton; after release it returns a new adapter with a new send thread.
     */
    public static SenderAdapter getInstance() {
        if (mSenderAdapter == null) {
            mSenderAdapter = new SenderAdapter();
        }
        return mSenderAdapter;
    }

    public int init() {
        return mSenderUtil.init();
    }

    /**
     * Releases the native session first, then drops the buffers, the singleton reference and the
     * send thread. Quitting the looper discards any request still queued.
     */
    public int release() {
        Log.e(TAG, "SendAdapter: release");
        int ret = mSenderUtil.releaseUtil();
        if (mNativeBuf != null) {
            mNativeBuf.clear();
        }
        if (mTempBuf != null) {
            mTempBuf.clear();
        }
        if (mJpegBuf != null) {
            mJpegBuf.clear();
        }
        mNativeBuf = null;
        mTempBuf = null;
        mJpegBuf = null;
        mSenderAdapter = null;
        mSenderUtil = null;
        mBaseStationProperty = null;
        mBaseStationCapability = null;
        mSendVideoHandlerThread.quit();
        mSendVideoHandlerThread.interrupt();
        mSendVideoHandlerThread = null;
        mSendVideoHandler = null;

        releaseTempBitmap();
        System.gc();
        return ret;
    }

    /**
     * Asks the native layer directly, whereas IsSenderAdapterConnected returns the flag that Login
     * and the close callbacks maintain.
     */
    public boolean IsConnected() {
        return mSenderUtil.IsConnected();
    }

    public boolean IsSenderAdapterConnected() {
        return mIsConnected;
    }

    public int StartDiscovery(Object objStatusListener) {
        return mSenderUtil.StartDiscovery(objStatusListener);
    }

    public int StopDiscovery() {
        return mSenderUtil.StopDiscovery();
    }

    /**
     * Clearing mBaseStationCapability makes the next play call fetch the capability again, and
     * setting mIsConnected to false makes the next Login reconnect from scratch.
     */
    public int Disconnect() {
        mIsConnected = false;
        mIsSameSizeAsReceiver = false;
        mBaseStationCapability = null;
        mSenderUtil.stopImageThumbnail();
        return mSenderUtil.Disconnect();
    }

    /**
     * Returns 0 instead of forwarding when release has cleared mSenderUtil.
     */
    public int ForwardMessage(int nRecipientID, int nDataSize, String strMessage) {
        if(mSenderUtil == null){
            Log.e(TAG, "SenderAdapter ForwardMessage mSenderUtil is null");
            return 0;
        }
        return mSenderUtil.ForwardMessage(nRecipientID, nDataSize, strMessage);
    }

    public int StopSend() {
        int ret = 0;
        // When a view is playing, StopPlayView resets the playback state. The start flags are
        // always cleared.
        if (mIsViewPlaying) {
            StopPlayView();
        }
        mIsStartSend = false;
        mDeviceReqForStart = false;
        // stopSend is called only while the native link is up; otherwise ret stays 0.
        if (mSenderUtil.IsConnected()) {
            ret = mSenderUtil.stopSend();
        }
        mIsSameSizeAsReceiver = false;
        mSenderUtil.stopImageThumbnail();
        releaseTempBitmap();
        return ret;
    }

    public void ResumePlayView() {
        mIsViewPause = false;
    }

    /**
     * Also drops any queued send request, so nothing goes out while paused; the task loop sees the
     * flag on its next iteration.
     */
    public void PausePlayView() {
        mIsViewPause = true;
        mSendVideoHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Clears the loop flag, then cancels the task with interruption and polls every 200 ms until
     * the task reports FINISHED. An interrupt of the calling thread ends the wait early. When
     * there is no task, only the flag is cleared.
     */
    public void StopPlayView() {
        mIsViewPlaying = false;
        if (mPlayViewTask != null) {
            Log.d(TAG, "stopPlayView PlayViewTask.cancel = " + mPlayViewTask.cancel(true));
            if (mPlayViewTask.getStatus() != AsyncTask.Status.FINISHED) {
                while (mPlayViewTask.getStatus() != AsyncTask.Status.FINISHED) {
                    try {
                        TimeUnit.MILLISECONDS.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                    Log.w(TAG, "StopSend: stream is blocking.......... " + mPlayViewTask.getStatus().toString());
                }
            }
            // The framebuffer capture is freed only after the task has stopped using it, and
            // pending send requests are dropped afterwards.
            FbJni.cleanUpFb();
            mPlayViewTask = null;
            mSendVideoHandler.removeCallbacksAndMessages(null);
        }
    }

    public BaseStationProperty getBaseStationProperty() {
        return mBaseStationProperty;
    }

    public BaseStationCapability getBaseStationCapability() {
        return mBaseStationCapability;
    }

    public int setStatusListener(Object objStatusListener) {
        return mSenderUtil.setStatusListener(objStatusListener);
    }

    public void setIsStartSend(boolean isStartSend) {
        mIsStartSend = isStartSend;
    }

    public void setDeviceReqForStart(boolean deviceReqForStart) {
        mDeviceReqForStart = deviceReqForStart;
    }

    public boolean getDeviceReqForStart() {
        return mDeviceReqForStart;
    }

    public boolean getIsStartSend() {
        return mIsStartSend;
    }

    /**
     * After this callback the next Play call starts a new send session, because mIsStartSend is
     * false again.
     */
    public void OnStopPlayImage(byte ucSplit) {
        mIsSameSizeAsReceiver = false;
        mIsStartSend = false;
        mDeviceReqForStart = false;
        mSenderUtil.stopImageThumbnail();
    }

    /**
     * Does the same as OnStopPlayImage, and also marks the adapter disconnected and drops the
     * capability, so Login reconnects and the capability is fetched again.
     */
    public void OnConnectClose() {
        mIsSameSizeAsReceiver = false;
        mIsStartSend = false;
        mDeviceReqForStart = false;
        mIsConnected = false;
        mBaseStationCapability = null;
        mSenderUtil.stopImageThumbnail();
    }

    /**
     * Only logs the reply.
     */
    public void OnForwardMessage(int nRecipientID, int nDataSize, byte[] strReplyMessage) {
        Log.i(TAG, "SenderAdapter OnForwardMessage nRecipientID = " + nRecipientID + " size = " + nDataSize + " strReplyMessage = " + strReplyMessage);
    }

    public void setIsConnected(boolean isConnected) {
        mIsConnected = isConnected;
    }

    /**
     * @param strIP      : Device's IP address.
     * @param iPort      : Device's listening port.
     * @param nSessionID : Session ID.
     * @param loginName  : Login name.
     * @param loginCode  : Login pin code.
     * @param timeOut    : timeout for connection task.
     * @return int : If it's smaller than 0, it will be an error code.
     */
    public int Login(String strIP, int iPort, int nSessionID, String loginName, String loginCode, int timeOut) {
        // The pin code is masked in the log.
        Log.d(TAG, "Login: ip=" + strIP + " ,port=" + iPort + " ,nSessionID=" + nSessionID + " ,loginName=" + loginName + " ,loginCode=***" + " ,timeOut=" + timeOut);
        int ret = 0;
        mIsSameSizeAsReceiver = false;
        // When already connected, the connect, property and capability steps are skipped, and only
        // the login-code check, Login and openStream run.
        if (!mIsConnected) {
            SenderProperty senderProperty = new SenderProperty();
            senderProperty.OsId = 20;
            Log.i(TAG, "Login: [SetSenderProperty] ");
            ret = mSenderUtil.SetSenderProperty(senderProperty);
            if (ret < 0) {
                Log.e(TAG, "Login: [SetSenderProperty] fail");
                return ret;
            }
            // connect runs on the shared pool while this thread polls in 100 ms steps. For a
            // timeOut of 3000 that is at most 30 checks, and a timeOut of 0 or less skips waiting.
            // Interruptions are swallowed, so the wait continues.
            ConnectionTask mConnectionTask = new ConnectionTask();
            mConnectionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strIP, iPort, nSessionID, 0);
            int timePass = 0;
            while (mConnectionTask.getStatus() != AsyncTask.Status.FINISHED && timePass < timeOut) {
                try {
                    TimeUnit.MILLISECONDS.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                timePass += 100;
            }
            Log.i(TAG, "Login: [connect] ConnectionTask -> " + ((float) timePass) / 1000 + " sec");
            // A task that is still running is cancelled; its result then stays at the initial
            // -1000 unless connect has already returned.
            if (mConnectionTask.getStatus() != AsyncTask.Status.FINISHED) {
                mConnectionTask.cancel(true);
            }
            // A negative result here is -1000 when the task did not finish in time, or -2000 when
            // connect itself failed.
            ret = mConnectionTask.getConnectionResult();
            if (ret < 0) {
                Log.e(TAG, "Login: [connect] fail -> " + ret);
                return ret;
            } else {
                mIsConnected = true;
                Log.i(TAG, "Login: [connect] success");
            }
            Log.i(TAG, "Login: [GetBaseStationProperty] ");
            // Recreated when null; on failure the link is closed before the error is returned, so
            // no half-built session remains.
            if (mBaseStationProperty == null) {
                mBaseStationProperty = new BaseStationProperty();
            }
            ret = mSenderUtil.GetBaseStationProperty(mBaseStationProperty);
            if (ret < 0) {
                Log.e(TAG, "Login: [GetBaseStationProperty] fail");
                Disconnect();
                return ret;
            } else if (mBaseStationProperty != null) {
                Log.i(TAG, "Login: [GetBaseStationProperty] ->\r\n" + mBaseStationProperty.toString());
            }
            Log.i(TAG, "Login: [GetBaseStationCapability] ");
            if (mBaseStationCapability == null) {
                mBaseStationCapability = new BaseStationCapability();
            }
            ret = mSenderUtil.GetBaseStationCapability(mBaseStationCapability);
            if (ret < 0) {
                Log.e(TAG, "Login: [GetBaseStationCapability] fail");
                Disconnect();
                return ret;
            } else if (mBaseStationCapability != null) {
                Log.i(TAG, "Login: [GetBaseStationCapability] ->\r\n" + mBaseStationCapability.toString());
                // The preferred size is stored as the device maximum.
                mDeviceMaxWidth = mBaseStationCapability.usPreferredWidth;
                mDeviceMaxHeight = mBaseStationCapability.usPreferredHeight;
            }
        }
        // For protocol type 20, a station that requires a code combined with an empty loginCode
        // returns -3000 before Login is tried. loginCode must not be null when bLoginCode is true.
        if (mBaseStationProperty != null) {
            if (mBaseStationProperty.bLoginCode == true && loginCode.isEmpty() && mBaseStationProperty.ProtocolType == 20) {
                Log.w(TAG, "Login: -----Need Login Code (UnifiedProtocol)-----");
                return -3000;
            }
        }
        /* do Login */
        Log.i(TAG, "Login: [Login]-> " + loginName + "/***");
        // Any Login failure is reported as -3000, the same code as a missing pin, and the link is
        // disconnected.
        if ((ret = mSenderUtil.Login(loginName, loginCode)) < 0) {
            Log.e(TAG, "Login: [Login] fail");
            Disconnect();
            return -3000;
        }
        /* Open SDK Stream */
        Log.i(TAG, "Login: [openStream] ");
        if ((ret = mSenderUtil.openStream()) < 0) {
            Log.e(TAG, "Login: [openStream] fail");
            Disconnect();
            return ret;
        } else {
            Log.i(TAG, "Login: [openStream] success");
        }
        Log.i(TAG, "Login: success!!!!!!!!!!!!!!!!!!!!!!!");
        // On success ret holds the openStream result, which is zero or more.
        return ret;
    }

    /**
     * Always returns 0; the values are only stored.
     */
    public int SetAudioProperties(int samplingRate, int channel, int bitsPerSample, int codecFormat) {
        mAudioCurrSampleRate = samplingRate;
        mAudioCurrChannel = channel;
        mAudioCurrBitsPerSample = bitsPerSample;
        mAudioCurrCodecFormat = codecFormat;
        return 0;
    }

    /**
     * Passes the data unchanged, and returns 0 without sending when release has cleared
     * mSenderUtil.
     */
    public int SendAudio(byte[] data, int len, int type) {
        if (mSenderUtil == null) {
            return 0;
        }
        return mSenderUtil.sendAudio(data, len, type);
    }

    /* this is only support for H.264 Mode */
    public int PlayAVCImageBuffer(ByteBuffer buf, int dataSize, int usWidth, int usHeight, int codecFormat, byte ucSplit) {
        // startSend is issued when sending has not started or when split, size or codec differ
        // from the recorded configuration. The -6528316 result is tolerated only while
        // mDeviceReqForStart is set; any other failure is returned.
        int ret = 0;
        Log.d(TAG, "PlayAVCImageBuffer: width=" + usWidth + " ,height=" + usHeight + " ,length=" + dataSize + " ,codecFormat=" + codecFormat + " ,ucSplit=" + ucSplit);
        if (!mIsStartSend || mVideoCurrSplit != ucSplit || mVideoCurrWidth != usWidth || mVideoCurrHeight != usHeight || mVideoCurrCodecFormat != codecFormat) {
            if ((ret = mSenderUtil.startSend(usWidth, usHeight, ucSplit, codecFormat, mAudioCurrSampleRate, mAudioCurrChannel, mAudioCurrBitsPerSample, mAudioCurrCodecFormat)) < 0) {
                Log.e(TAG, "PlayAVCImageBuffer: [startSend] fail");
                if (ret != -6528316 || !mDeviceReqForStart) {
                    return ret;
                }
            }
            // The capability is fetched lazily when Disconnect or a close callback has cleared it.
            if (mBaseStationCapability == null) {
                mBaseStationCapability = new BaseStationCapability();
                if ((ret = mSenderUtil.GetBaseStationCapability(mBaseStationCapability)) < 0) {
                    Log.e(TAG, "PlayAVCImageBuffer: [GetBaseStationCapability] fail");
                    mBaseStationCapability = null;
                    return ret;
                }
            }
            Log.i(TAG, "PlayAVCImageBuffer: [GetBaseStationCapability] -> \n" + mBaseStationCapability);
            mIsStartSend = true;
            // The configuration is recorded before the size check. If -1000 is returned because
            // the size differs from the preferred one, a repeated call with the same size skips
            // startSend and sends the frame.
            setVideoCurrConfig(usWidth, usHeight, codecFormat, ucSplit, true);
            if (usWidth != mBaseStationCapability.usPreferredWidth || usHeight != mBaseStationCapability.usPreferredHeight) {
                Log.e(TAG, "PlayAVCImageBuffer: !!!!!!!!!!!!!!!!!!!!!! Device Size Changed, Get Bitmap Again !!!!!!!!!!!!!!!!!!!!!!");
                return -1000;
            }
        }
        // buf must be array-backed, since array() throws for a direct buffer; dataSize bytes from
        // the start of the array are sent.
        buf.rewind();
        ret = mSenderUtil.sendVideo(buf.array(), dataSize, usWidth, usHeight, codecFormat, FT_UNKNOWN);
        if (ret < 0) {
            Log.e(TAG, "PlayAVCImageBuffer: [sendVideo] fail");
        } else {
            Log.i(TAG, "PlayAVCImageBuffer: success!!!!!!!!");
        }
        return ret;
    }

    public int PlayImageBuffer(ByteBuffer buf, int usWidth, int usHeight, int bpp, byte ucSplit, boolean sameSizeAsReceiver) {
        int ret = 0;
        Log.d(TAG, "PlayImageBuffer: width=" + usWidth + " ,height=" + usHeight + " ,bpp=" + bpp + " ,ucSplit=" + ucSplit);
        // Fits the pixels to the receiver and starts the session if needed; null means failure,
        // and mErrorCode then holds the code.
        Size reqResolution = startSendAndGenOutputBitmap(buf, usWidth, usHeight, bpp, ucSplit, sameSizeAsReceiver, "PlayImageBuffer");
        if (reqResolution == null) {
            return mErrorCode;
        }
        // One byte per output pixel is reserved for the JPEG, and EncodeJpeg receives this
        // capacity as its limit; a 1200x600 output reserves 720000 bytes.
        int jpgBufSize = reqResolution.cx * reqResolution.cy;
        // The buffer only grows; when it is reused it is zeroed, so no bytes from a larger earlier
        // frame remain.
        if (mJpegBuf != null) {
            if (mJpegBuf.capacity() < jpgBufSize) {
                mJpegBuf = null;
                mJpegBuf = ByteBuffer.allocate(jpgBufSize);
            } else {
                mJpegBuf.clear();
                mJpegBuf.rewind();
                Log.d(TAG, "SenderAdapter:: do fill");
                Arrays.fill(mJpegBuf.array(), (byte) 0x0);
                mJpegBuf.rewind();
                Log.d(TAG, "SenderAdapter:: PlayImgBuf Arrays.fill done");
            }
        } else {
            mJpegBuf = ByteBuffer.allocate(jpgBufSize);
        }
        // pixel format passed to the JPEG encoder
        int colorFormat = 6;
        if (bpp == 32) {
            colorFormat = 3;
        }
        // The thumbnail size falls back to 320x180 when the session reports zero or a negative
        // value.
        int thumbnailWidth = mSenderUtil.getThumbnailWidth();
        if (thumbnailWidth <= 0) {
            thumbnailWidth = 320;
        }
        int thumbnailHeight = mSenderUtil.getThumbnailHeight();
        if (thumbnailHeight <= 0) {
            thumbnailHeight = 180;
        }
        // The thumbnail is generated from the fitted output in mOutBmpBuf, so it shows the centred
        // frame with its margins.
        mBitmap = mBitmapUtil.bitmapGen(mOutBmpBuf, thumbnailWidth, thumbnailHeight, reqResolution.cx, reqResolution.cy, bpp);
        mSenderUtil.sendImageThumbnail(mBitmap);
        Log.d(TAG, "PlayImageBuffer: [encodeJpeg] ");
        // Encodes the mOutBmpBuf that getBitmapByDeviceResolution filled; the length is stored in
        // mVideoCurrLength, which the send handler also reads.
        mVideoCurrLength = TurboJpegJni.EncodeJpeg(reqResolution.cx, reqResolution.cy, colorFormat, mOutBmpBuf.array(), JPEG_QUALITY, mJpegBuf.array(), mJpegBuf.capacity());
        Log.d(TAG, "PlayImageBuffer: [encodeJpeg] size=" + mVideoCurrLength);
        Log.i(TAG, "PlayImageBuffer: [sendVideo] ");
        // Codec format 4 matches the value that startSendAndGenOutputBitmap passes to startSend.
        ret = mSenderUtil.sendVideo(mJpegBuf.array(), mVideoCurrLength, reqResolution.cx, reqResolution.cy, 4, FT_UNKNOWN);
        if (ret < 0) {
            Log.e(TAG, "PlayImageBuffer: [sendVideo] fail");
        } else {
            Log.i(TAG, "PlayImageBuffer: success!!!!!!!!");
        }
        return ret;
    }

    public int PlayImageFile(String szFileName, byte ucSplit, boolean sameSizeAsReceiver) {
        int ret = 0;
        Log.d(TAG, "PlayImageFile: szFileName=" + szFileName + " ,ucSplit=" + ucSplit);
        // Decoding to RGB_565 gives 2 bytes per pixel, so the fitting and thumbnail steps use bpp
        // 16 and the encoder gets format 6, as in the 16-bit PlayImageBuffer case.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeFile(szFileName, options);
        // An unreadable file returns -1 without touching the session.
        if (bitmap == null) {
            Log.e(TAG, "PlayImageFile: [decodeFile] fail");
            return -1;
        }
        // The pixels are copied into an array-backed buffer, because the fitting code reads them
        // through array().
        ByteBuffer buf = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buf);

        Size reqResolution = startSendAndGenOutputBitmap(buf, bitmap.getWidth(), bitmap.getHeight(), 16, ucSplit, sameSizeAsReceiver, "PlayImageFile");
        if (reqResolution == null) {
            return mErrorCode;
        }
        int jpgBufSize = reqResolution.cx * reqResolution.cy;
        if (mJpegBuf != null) {
            if (mJpegBuf.capacity() < jpgBufSize) {
                mJpegBuf = null;
                mJpegBuf = ByteBuffer.allocate(jpgBufSize);
            } else {
                mJpegBuf.clear();
                mJpegBuf.rewind();
                Log.d(TAG, "SenderAdapter:: do fill");
                Arrays.fill(mJpegBuf.array(), (byte) 0x0);
                mJpegBuf.rewind();
                Log.d(TAG, "SenderAdapter:: PlayImgFile Arrays.fill done");
            }
        } else {
            mJpegBuf = ByteBuffer.allocate(jpgBufSize);
        }
        Log.d(TAG, "PlayImageFile: [encodeJpeg] ");
        int thumbnailWidth = mSenderUtil.getThumbnailWidth();
        if (thumbnailWidth <= 0) {
            thumbnailWidth = 320;
        }
        int thumbnailHeight = mSenderUtil.getThumbnailHeight();
        if (thumbnailHeight <= 0) {
            thumbnailHeight = 180;
        }
        mBitmap = mBitmapUtil.bitmapGen(mOutBmpBuf, thumbnailWidth, thumbnailHeight, reqResolution.cx, reqResolution.cy, 16);
        mSenderUtil.sendImageThumbnail(mBitmap);
        mVideoCurrLength = TurboJpegJni.EncodeJpeg(reqResolution.cx, reqResolution.cy, 6, mOutBmpBuf.array(), JPEG_QUALITY, mJpegBuf.array(), mJpegBuf.capacity());
        Log.d(TAG, "PlayImageFile: [encodeJpeg] size=" + mVideoCurrLength);
        Log.i(TAG, "PlayImageFile: [sendVideo] ");
        ret = mSenderUtil.sendVideo(mJpegBuf.array(), mVideoCurrLength, reqResolution.cx, reqResolution.cy, 4, FT_UNKNOWN);
        if (ret < 0) {
            Log.e(TAG, "PlayImageFile: [sendVideo] fail");
        } else {
            // The decoded bitmap is recycled only after a successful send.
            bitmap.recycle();
            Log.i(TAG, "PlayImageFile: success!!!!!!!!");
        }
        return ret;
    }

    /**
     * Restarts capture from scratch: any running task is stopped, and the framebuffer is rebuilt
     * for videoView before its size and bpp are read.
     */
    public int StartPlayImage(View videoView, int nImageStreamType, float scale, byte ucSplit) {
        Log.d(TAG, "StartPlayImage: format=" + nImageStreamType + " ,scaleFactor=" + scale + " ,split=" + ucSplit);
        mErrorCode = 0;
        StopPlayView();
        FbJni.cleanUpFb();
        FbJni.initViewFb(1, videoView);
        int bpp = FbJni.getFbBpp();
        int width = FbJni.getFbXRes();
        int height = FbJni.getFbYRes();
        Log.d(TAG, "StartPlayImage: width=" + width + ", height=" + height + ", bpp=" + bpp);
        mIsViewPlaying = true;
        mIsViewPause = false;
        mPlayViewTask = new PlayViewTask();
        // ucSplit & 0xFF turns the byte into 0..255 for the Integer array, and the task casts it
        // back, so -128 travels as 128 and returns to -128.
        mPlayViewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{width, height, bpp, nImageStreamType, ucSplit & 0xFF});
        // Blocks the caller in 20 ms steps until the first frame has been handled or the task has
        // ended. mErrorCode stays 0 unless startSendAndGenOutputBitmap failed on that first frame.
        while (!mPlayViewTask.isPlayImageDone() && mPlayViewTask.getStatus() != AsyncTask.Status.FINISHED) {
            try {
                Log.d(TAG, "StartPlayImage: Waiting for [isPlayImageDone] to be TRUE.......................");
                TimeUnit.MILLISECONDS.sleep(20);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.e(TAG, "StartPlayImage: " + e);
                break;
            }
        }
        int ret = mErrorCode;
        Log.i(TAG, "StartPlayImage: [isPlayImageDone] ===> TRUE !!!!!!!!!!!!!!!!");
        return ret;
    }

    /**
     * Computes the output size for the receiver, writes the input centred and zero-padded into
     * mOutBmpBuf, and returns that size. mBaseStationCapability and mBaseStationProperty must be
     * set.
     */
    private Size getBitmapByDeviceResolution(ByteBuffer buf, int width, int height, int bpp, byte split, boolean sameSizeAsReceiver) {

        boolean needCopy = false;
        Bitmap org_bitmap = null;
        int deviceWidth = mBaseStationCapability.usPreferredWidth;
        int deviceHeight = mBaseStationCapability.usPreferredHeight;

        // For protocol type 10, a preferred size above 1920x1080 is scaled down while keeping its
        // ratio. 3840x1920 has ratio 2.0, which is at least 16/9, so it becomes 1920x960;
        // 2048x1536 has a ratio of about 1.33, so it becomes 1440x1080.
        if (mBaseStationProperty.ProtocolType == 10) {
            if ((deviceWidth > 1920 || deviceHeight > 1080)) {
                float fRatio = (float) deviceWidth / deviceHeight;
                float h1440Ratio = (float) 16 / 9;
                if (fRatio >= h1440Ratio) {
                    deviceWidth = 1920;
                    deviceHeight = (int) (deviceWidth / fRatio);
                } else {
                    deviceHeight = 1080;
                    deviceWidth = (int) (fRatio * deviceHeight);
                }
            }
        }

        // The ratio is taken before the split halving, so the halving does not change the ratio
        // used below.
        float fRatio = (float) deviceWidth / deviceHeight;

        // Split values 1 to 4 halve each side and clear its low four bits, so 1920x1080 becomes
        // 960x528.
        if (split >= 1 && split <= 4) {
            deviceWidth = (deviceWidth / 2) & 0xFFF0;
            deviceHeight = (deviceHeight / 2) & 0xFFF0;
        }

        /* Check if (Device > Image) exist */
        if ((width > deviceWidth || height > deviceHeight)
                || (width < deviceWidth && height < deviceHeight && sameSizeAsReceiver)
                || (width < deviceWidth && height < deviceHeight && (split >= 1 && split <= 4))
        ) {
            // The input is rescaled to the device size when it is larger in either direction, or
            // smaller in both while sameSizeAsReceiver or a split of 1 to 4 applies; width and
            // height then follow the generated bitmap.
            org_bitmap = mBitmapUtil.bitmapGen(buf, deviceWidth, deviceHeight, width, height, bpp);
            Log.d(TAG, "SenderAdapter:: mBitmap: " + mBitmap);
            needCopy = true;
            width = org_bitmap.getWidth();
            height = org_bitmap.getHeight();
        }

        // For split 0 or -128 without sameSizeAsReceiver, the output keeps the device ratio but
        // grows to contain the image. With a 1920x960 device (ratio 2.0) and an 800x600 image, the
        // height 800/2=400 is below 600, so the output is 1200x600. A portrait 600x800 image gives
        // a width of 800*2=1600, which is not below 600, so the output is 1600x800.
        int reqWidth = deviceWidth;
        int reqHeight = deviceHeight;
        if ((split == -128 || split == 0)
                && (!sameSizeAsReceiver)
        ) {
            if (width > height) {
                reqHeight = ((int) (width / fRatio));
                // When the image height drives the size in the landscape branch, the width is
                // capped at deviceWidth.
                if (reqHeight < height) {
                    reqHeight = height;
                    reqWidth = ((int) (reqHeight * fRatio));
                    reqWidth = reqWidth < deviceWidth ? reqWidth : deviceWidth;
                } else { reqWidth = width;}                
            } else {
                reqWidth = ((int) (height * fRatio));
                // In the portrait branch, when the ratio width is narrower than the image, the
                // image width is kept and the height follows the ratio, capped at deviceHeight.
                if (reqWidth < width) {
                    reqHeight = ((int) (width / fRatio));
                    if (reqHeight < deviceHeight) {
                        reqWidth = width;
                    } else {
                        reqWidth = width;
                        reqHeight = deviceHeight;
                    }
                } else { reqHeight = height;}
            }
        } else {
            // Any other split, or sameSizeAsReceiver, uses the device size as it is.
            reqWidth = deviceWidth;
            reqHeight = deviceHeight;
        }
        // Makes the margin to the device size even: with deviceWidth 1920 and reqWidth 1199 the
        // difference 721 is odd, so reqWidth becomes 1200.
        if (deviceWidth > reqWidth && (deviceWidth - reqWidth) % 2 != 0) {
            reqWidth++;
        }
        if (deviceHeight > reqHeight && (deviceHeight - reqHeight) % 2 != 0) {
            reqHeight++;
        }
        Size reqResolution = new Size(reqWidth, reqHeight);
        // Byte sizes follow width x height x bpp/8, so a 1200x600 output at 16 bpp needs 1440000
        // bytes. x and y centre the image; an 800x600 image in a 1200x600 output gives x=200 and
        // y=0.
        int tmpBufSize = reqWidth * reqHeight * bpp / 8;
        int orgBufSize = width * height * bpp / 8;
        int x = (reqWidth - width) / 2;
        int y = (reqHeight - height) / 2;

        /* temp ByteBuffer for make sure pixel from bitmap is correct */
        if (mTempBuf == null || mTempBuf.capacity() < orgBufSize) {
            mTempBuf = ByteBuffer.allocate(orgBufSize);
        }
        mTempBuf.clear();
        mTempBuf.rewind();

        // A generated bitmap is copied out with copyPixelsToBuffer. Otherwise orgBufSize bytes are
        // taken from the start of buf.array(), so buf must be array-backed and hold at least that
        // many bytes.
        if (needCopy) {
            org_bitmap.copyPixelsToBuffer(mTempBuf);
        } else {
            buf.rewind();
            mTempBuf.put(buf.array(), 0, orgBufSize);
        }
        mTempBuf.rewind();

        // mOutBmpBuf only grows and is zeroed before each copy, so the margins around the centred
        // image are zero bytes.
        if (mOutBmpBuf == null || mOutBmpBuf.capacity() < tmpBufSize) {
            mOutBmpBuf = ByteBuffer.allocate(tmpBufSize);
        }
        mOutBmpBuf.clear();        
        mOutBmpBuf.rewind();
        Log.d(TAG, "SenderAdapter:: do fill");
        Arrays.fill(mOutBmpBuf.array(), (byte) 0x0);
        mOutBmpBuf.rewind();
        Log.d(TAG, "SenderAdapter:: getBmpByDevRes Arrays.fill done");

        Log.d(TAG, "SenderAdapter:: mBitmapUtil.CopyImageBuffer");
        // The rectangle's right and bottom are the last pixel column and row, x+width-1 and
        // y+height-1.
        mBitmapUtil.CopyImageBuffer(
                mTempBuf.array(), // source image pixel
                mOutBmpBuf.array(), // destination image pixel
                new Rect(x, y, width + x - 1, height + y - 1),
                reqResolution, bpp);
        Log.d(TAG, "SenderAdapter:: mBitmapUtil.CopyImageBuffer done");
        mOutBmpBuf.rewind();
        // The scaled intermediate bitmap is recycled once its pixels are in mTempBuf.
        if (org_bitmap != null) {
            org_bitmap.recycle();
        }
        return reqResolution;
    }

    /**
     * Combines send requests: any queued request is dropped before a single new message is posted,
     * so the handler thread sends only the latest mJpegBuf.
     */
    private void sendVideo() {
        mSendVideoHandler.removeCallbacksAndMessages(null);
        mSendVideoHandler.obtainMessage().sendToTarget();
    }

    /**
     * Records the configuration that the Play paths compare against before deciding to call
     * startSend again.
     */
    public void setVideoCurrConfig(int usWidth, int usHeight, int codecFormat, byte split, boolean isSameSizeAsReceiver) {
        mVideoCurrWidth = usWidth;
        mVideoCurrHeight = usHeight;
        mVideoCurrCodecFormat = codecFormat;
        mVideoCurrSplit = split;
        mIsSameSizeAsReceiver = isSameSizeAsReceiver;
    }

    public byte getVideoCurrSplit() {
        return mVideoCurrSplit;
    }

    /**
     * First step shared by every JPEG play path; it returns the output size, or null with
     * mErrorCode set, and it refreshes mDeviceMaxWidth and mDeviceMaxHeight from the capability.
     */
    private Size startSendAndGenOutputBitmap(ByteBuffer buf, int usWidth, int usHeight, int bpp, byte split, boolean sameSizeAsReceiver, String tag) {
        int ret = 0;
        buf.rewind();
        if (mBaseStationCapability == null) {
            mBaseStationCapability = new BaseStationCapability();
            if ((ret = mSenderUtil.GetBaseStationCapability(mBaseStationCapability)) < 0) {
                Log.e(TAG, "startSendAndGenOutputBitmap: [GetBaseStationCapability] fail ---> " + ret);
                mBaseStationCapability = null;
                mErrorCode = ret;
                return null;
            }
        }
        Log.i(TAG, "startSendAndGenOutputBitmap: [GetBaseStationCapability] ---> \n" + mBaseStationCapability);
        mDeviceMaxWidth = mBaseStationCapability.usPreferredWidth;
        mDeviceMaxHeight = mBaseStationCapability.usPreferredHeight;
        Size reqResolution = getBitmapByDeviceResolution(buf, usWidth, usHeight, bpp, split, sameSizeAsReceiver);
        Log.i(TAG, tag + ": (1) reqResolution ===> " + reqResolution.cx + "," + reqResolution.cy);
        /* if startSend() not done */
        if (!mIsStartSend || mVideoCurrSplit != split || mVideoCurrWidth != reqResolution.cx || mVideoCurrHeight != reqResolution.cy || mVideoCurrCodecFormat != 4) {
            // The -6528316 startSend result passes only while mDeviceReqForStart is set, as in
            // PlayAVCImageBuffer; codec format 4 is used for every JPEG path.
            Log.i(TAG, tag + ": startSend ===> " + reqResolution.cx + "," + reqResolution.cy);
            if ((ret = mSenderUtil.startSend(reqResolution.cx, reqResolution.cy, split, 4, mAudioCurrSampleRate, mAudioCurrChannel, mAudioCurrBitsPerSample, mAudioCurrCodecFormat)) < 0) {
                Log.e(TAG, tag + ": [startSend] fail ---> " + ret);
                if (ret != -6528316 || !mDeviceReqForStart) {
                    mErrorCode = ret;
                    return null;
                }
            }
            // Recorded even when startSend returned the tolerated error.
            setVideoCurrConfig(reqResolution.cx, reqResolution.cy, 4, split, sameSizeAsReceiver);
            if (mBaseStationCapability == null) {
                mBaseStationCapability = new BaseStationCapability();
                if ((ret = mSenderUtil.GetBaseStationCapability(mBaseStationCapability)) < 0) {
                    Log.e(TAG, tag + ": [GetBaseStationCapability] fail ---> " + ret);
                    mBaseStationCapability = null;
                    mErrorCode = ret;
                    return null;
                }
            }
            Log.i(TAG, tag + ": [GetBaseStationCapability] ---> \n" + mBaseStationCapability);
        }

        int deviceWidth = mBaseStationCapability.usPreferredWidth;
        int deviceHeight = mBaseStationCapability.usPreferredHeight;
        Log.i(TAG, tag + ": Device Size ===> " + deviceWidth + "," + deviceHeight);
        /* check if local resolution changed */
        if (split >= 1 && split <= 4) {
            // The halving here is plain division by 2, while getBitmapByDeviceResolution also
            // clears the low four bits of each halved side.
            deviceWidth = deviceWidth / 2;
            deviceHeight = deviceHeight / 2;
        }
        // On a mismatch, the output is computed again with sameSizeAsReceiver forced to true,
        // which makes getBitmapByDeviceResolution use the device dimensions themselves.
        if (deviceWidth != reqResolution.cx || deviceHeight != reqResolution.cy) {
            Log.e(TAG, tag + ": !!!!!!!!!!!!!!!!!!!!!!!! Device Size Changed, Get Bitmap Again !!!!!!!!!!!!!!!!!!!!!!!!");
            buf.rewind();
            sameSizeAsReceiver = true;
            reqResolution = getBitmapByDeviceResolution(buf, usWidth, usHeight, bpp, split, sameSizeAsReceiver);
        }
        // Set whether or not startSend ran during this call.
        mIsStartSend = true;
        Log.i(TAG, tag + ": (2) reqResolution ===> " + reqResolution.cx + "," + reqResolution.cy);
        return reqResolution;
    }

    /**
     * @param split current split
     * @return true means need to show reject, otherwise false.
     */
    public boolean isInConferenceControl(byte split) {
        // Only protocol type 10 queries the station status; other types and a failed query return
        // false. The result is true only when conference control is on, the device has not
        // requested start, and split differs from the current one.
        if (mBaseStationStatus == null) {
            mBaseStationStatus = new BaseStationStatus();
        }
        if (mBaseStationProperty.ProtocolType != 10) {
            Log.e(TAG, "isInConferenceControl with split: [GetBaseStationStatus] not v1 return false");
            return false;
        }
        if (mSenderUtil.GetBaseStationStatus(mBaseStationStatus) < 0) {
            Log.e(TAG, "isInConferenceControl: [GetBaseStationStatus] fail");
            return false;
        }
        Log.d("AWSENDER", "isInConferenceControl: " + mBaseStationStatus.bIsConferenceControl + " / isStartSend: " + getIsStartSend() + " / ucSplit: " + split + " / mCurrentSplitArea: " + getVideoCurrSplit());
        return mBaseStationStatus.bIsConferenceControl == true && getDeviceReqForStart() != true && split != getVideoCurrSplit();
    }

    public boolean isInConferenceControl() {
        // Variant without a split: returns true when conference control is on, the device has
        // requested start, and the current split is not -128.
        if (mBaseStationStatus == null) {
            mBaseStationStatus = new BaseStationStatus();
        }
        if (mBaseStationProperty.ProtocolType != 10) {
            Log.e(TAG, "isInConferenceControl: [GetBaseStationStatus] not v1 return false");
            return false;
        }
        if (mSenderUtil.GetBaseStationStatus(mBaseStationStatus) < 0) {
            Log.e(TAG, "isInConferenceControl: [GetBaseStationStatus] fail");
            return false;
        }
        Log.d("AWSENDER", "isInConferenceControl: " + mBaseStationStatus.bIsConferenceControl);
        return mBaseStationStatus.bIsConferenceControl == true && getDeviceReqForStart() == true && getVideoCurrSplit() != -128;
    }

    public void setJpegQuality(int value) {
        // Takes effect at the next EncodeJpeg call; the value is not range-checked here.
        JPEG_QUALITY = value;
    }

    public void cleanImageBuffer() {
        // Zeroes the reusable buffers without releasing them.
        if (mJpegBuf != null) {
            Arrays.fill(mJpegBuf.array(), (byte) 0x0);
        }
        if (mOutBmpBuf != null) {
            Arrays.fill(mOutBmpBuf.array(), (byte) 0x0);
        }
    }
    
    private void releaseTempBitmap(){
        // Recycles the last thumbnail; StopSend and release call it.
        if(mBitmap!=null){
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    /**
     * Runs the blocking connect off the caller's thread so that Login can time out. ret starts at
     * -1000, which Login reads if the task has not finished, and any negative connect result is
     * replaced by -2000.
     */
    private class ConnectionTask extends AsyncTask<Object, Void, Void> {
        private int ret = -1000;

        @Override
        protected Void doInBackground(Object... params) {
            // The parameters arrive boxed in Login's order: IP, port, session ID, reserved.
            String strIP = (String) params[0];
            int nPort = (int) params[1];
            int nSessionID = (int) params[2];
            int nReserved = (int) params[3];
            Log.i(TAG, "ConnectionTask: [connect] ");
            ret = mSenderUtil.connect(strIP, nPort, nSessionID, nReserved);
            if (ret < 0) {
                Log.e(TAG, "ConnectionTask: [connect] fail");
                ret = -2000;
            } else {
                Log.i(TAG, "ConnectionTask: [connect] success!!!!!!!!!!!!!!!");
            }
            return null;
        }

        public int getConnectionResult() {
            return ret;
        }
    }

    /**
     * Captures the view's framebuffer in a loop and streams each frame as JPEG until
     * mIsViewPlaying is cleared, a frame cannot be fitted, or the link drops. mPlayImageDone
     * becomes true after the first pass that finishes or fails, which releases StartPlayImage.
     */
    private class PlayViewTask extends AsyncTask<Integer, Void, Void> {
        private boolean mPlayImageDone = false;

        @Override
        protected Void doInBackground(Integer... params) {
            int width = params[0];// FrameBuffer width
            int height = params[1];// FrameBuffer height
            int bpp = params[2];// FrameBuffer bpp
            int imageStreamType = params[3];
            byte split = (byte) (int) params[4];// split position
            boolean isFirstTime = true;
            // Bytes per captured frame: a 1080x1920 framebuffer at 32 bpp is 1080*1920*32/8 =
            // 8294400 bytes.
            int orgBufSize = (width * height * bpp / 8);
            if (mNativeBuf != null) {
                mNativeBuf.clear();
            }
            if (mJpegBuf != null) {
                mJpegBuf.clear();
            }
            mNativeBuf = null;
            // The direct buffer is handed to FbJni, and a heap copy buf is kept because the
            // fitting code reads pixels through array().
            mNativeBuf = ByteBuffer.allocateDirect(orgBufSize);
            ByteBuffer buf = ByteBuffer.allocate(orgBufSize);
            FbJni.initBuffer(mNativeBuf);
            while (mIsViewPlaying) {
                // Each frame is processed under the static lock. While paused, the loop sleeps 200
                // ms inside the lock and checks again, and an interrupt from cancel ends the loop.
                synchronized (mLock) {
                    if (mIsViewPause) {
                        Log.w(TAG, "PlayViewTask: Pause view.....");
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                        continue;
                    }
                    Size reqResolution = null;
                    int reqBufSize = 0;
                    // After updateScreen, the capture buffer is copied into buf from position 0.
                    FbJni.updateScreen();
                    mNativeBuf.rewind();
                    buf.rewind();
                    mNativeBuf.get(buf.array(), 0, orgBufSize);
                    // Only the first frame may call startSend; later frames reuse the session and
                    // only refit against the cached capability.
                    if (isFirstTime) {
                        isFirstTime = false;
                        reqResolution = startSendAndGenOutputBitmap(buf, width, height, bpp, split, false, "StartPlayView");
                    } else {
                        /* get bitmap based on requested resolution */
                        reqResolution = getBitmapByDeviceResolution(buf, width, height, bpp, split, false);
                    }
                    if (reqResolution == null) {
                        Log.e(TAG, "PlayViewTask: reqResolution => NULL!!!!!!!!!!");
                        mPlayImageDone = true;
                        break;
                    } else {
                        reqBufSize = reqResolution.cx * reqResolution.cy;
                    }
                    // mJpegBuf is reused the same way as in the one-shot paths: it grows when too
                    // small and is zeroed otherwise.
                    if (mJpegBuf != null) {
                        if (mJpegBuf.capacity() < reqBufSize) {
                            mJpegBuf = null;
                            mJpegBuf = ByteBuffer.allocate(reqBufSize);
                        } else {
                            mJpegBuf.clear();
                            mJpegBuf.rewind();
                            Log.d(TAG, "SenderAdapter:: do fill");
                            Arrays.fill(mJpegBuf.array(), (byte) 0x0);                            
                            mJpegBuf.rewind();
                            Log.d(TAG, "SenderAdapter:: PlayViewTask Arrays.fill done");
                        }
                    } else {
                        mJpegBuf = ByteBuffer.allocate(reqBufSize);
                    }
                    /* get jpeg from check image */
                    mVideoCurrLength = TurboJpegJni.EncodeJpeg(reqResolution.cx, reqResolution.cy, 2, mOutBmpBuf.array(), JPEG_QUALITY, mJpegBuf.array(), mJpegBuf.capacity());
                    Log.d(TAG, "PlayViewTask: [encodeJpeg] size=" + mVideoCurrLength);
                    // A dropped link ends streaming after the frame is encoded; StartPlayImage is
                    // still released, with mErrorCode unchanged.
                    if (!mSenderUtil.IsConnected()) {
                        Log.w(TAG, "IsConnected = false");
                        mPlayImageDone = true;
                        break;
                    }
                    // Checked again because StopPlayView can clear the flag without taking the
                    // lock while this frame is being prepared.
                    if (mIsViewPlaying == true) {
                        int thumbnailWidth = mSenderUtil.getThumbnailWidth();
                        if (thumbnailWidth <= 0) {
                            thumbnailWidth = 320;
                        }
                        int thumbnailHeight = mSenderUtil.getThumbnailHeight();
                        if (thumbnailHeight <= 0) {
                            thumbnailHeight = 180;
                        }
                        mBitmap = mBitmapUtil.bitmapGen(mOutBmpBuf, thumbnailWidth, thumbnailHeight, reqResolution.cx, reqResolution.cy, bpp);
                        // send thumbnail
                        mSenderUtil.sendImageThumbnail(mBitmap);
                        mSenderUtil.sendVideo(mJpegBuf.array(), mVideoCurrLength, reqResolution.cx, reqResolution.cy, 4, FT_UNKNOWN);
                    }
                    mPlayImageDone = true;
                }
            }
            Log.d(TAG, "PlayViewTask: end thread.");
            // The task frees the framebuffer itself on exit, and StopPlayView also calls cleanUpFb
            // after waiting for the task.
            FbJni.cleanUpFb();
            if (buf != null) {
                buf.clear();
            }
            return null;
        }

        public boolean isPlayImageDone() {
            return mPlayImageDone;
        }
    }
}
